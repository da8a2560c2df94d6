/*
 * Performs one HTTP GET or POST and hands the body back either through a Handler message or as the
 * return value. The target is reqFullUrl or, when that is null or empty, a URI built from scheme,
 * host, port, path and fragment. These fields are set through constructors or setters before run
 * or getHttpResponse is called. Each request carries a cookie header from cookieValue or, failing
 * that, from the WebView CookieManager. A 200 response yields R.id.received_succeeded with the
 * body, while other statuses and exceptions yield R.id.received_failed carrying reqData.
 */
package com.elrotec.android.net;

import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 네트워크 통신 thread<br/>
 * 
 * http 응답코드 확인 후 handler시 사용<br/>
 *   
 */
public class NetworkThread extends Thread {
	private static final String TAG = "[NetworkThread]";
	
	/**
	 * Passed to AndroidHttpClient.newInstance for both the cookie HEAD request and the main
	 * request.
	 */
	private static final String USER_AGENT = "OllehNotiSound";
	private String cookieValue;
	private Handler handler;
	/**
	 * Compared exactly with "POST". Any other value, including "post", sends a GET.
	 */
	private String httpMethod = "GET";
	private String reqFullUrl;
	private ReqData reqData;
	private String scheme, host, path, fragment;
	private int port;

	public NetworkThread() {}

	public NetworkThread(String reqFullUrl) {
		super();
		this.reqFullUrl = reqFullUrl;
	}

	public NetworkThread(String reqFullUrl, ReqData reqData, Handler handler) {
		super();
		this.reqFullUrl = reqFullUrl;
		this.reqData = reqData;
		this.handler = handler;
	}

	/**
	 * Component form, used only while reqFullUrl stays null or empty.
	 */
	public NetworkThread(String scheme, String host, int port, String path, ReqData reqData, String fragment) {
		super();
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
		this.reqData = reqData;
		this.fragment = fragment;
	
	}
	
	/**
	 * get Cookie value of web
	 * @param webUrl 웹 페이지 URL
	 */
	private static String getCookie(String webUrl) {
		// WebView cookies are read first. Only when none are stored is a HEAD request sent; on a
		// 200, each Set-Cookie header is copied into the CookieManager and the merged value is
		// read back. On an IOException, result keeps the value read first.
		String result = CookieManager.getInstance().getCookie(webUrl);

		if (result == null || result.length() == 0) {
            HttpHead httpHeader = new HttpHead(webUrl);
   
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(USER_AGENT);
        	try {
            	HttpResponse httpResponse = httpClient.execute(httpHeader);

            	if (httpResponse.getStatusLine().getStatusCode() == 200) {
            		for (Header cookie : httpResponse.getHeaders("set-cookie")) {
            			CookieManager.getInstance().setCookie(webUrl, cookie.getValue());
            		}

            		CookieSyncManager.getInstance().sync();
            		result = CookieManager.getInstance().getCookie(webUrl);
            	}
			} catch (IOException ex) {
			}
			
			// Reached after an IOException too, since that exception is caught just above.
			httpClient.close();
		}
	
		return result;
	}

	private static String getEncoding(HttpEntity entity) {
		// Always UTF-8, whatever content type the entity declares.
		return "UTF-8";
	}

	/**
	 * An explicit cookieValue wins, and an empty string counts as unset, which triggers the
	 * CookieManager lookup.
	 */
	private void setHttpCookie(HttpRequestBase httpMethod, URI uri) {
		if (getCookieValue() != null && !getCookieValue().equals("")) {
			httpMethod.setHeader("cookie", getCookieValue());
		} else {
			httpMethod.setHeader("cookie", getCookie(uri.toString()));
		}
	}

	public String getCookieValue() {
		return cookieValue;
	}

	public String getFragment() {
		return fragment;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getHost() {
		return host;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public String getHttpResponse() {
		String result = "";
		AndroidHttpClient httpClient = null;
		try {
			URI url = null;
			
			if (reqFullUrl == null || reqFullUrl.equals("")) {
				url = new URI(scheme, null, host, port, path, null, fragment);
			} else {
				url = new URI(reqFullUrl);
			}
		
			HttpRequestBase httpMethod = null;
		
			// POST needs reqData to be non-null, because getReqData() is dereferenced here.
			// Otherwise the exception path sends received_failed.
			if (getHttpMethod().equals("POST")) {
				httpMethod = new HttpPost(url);
				
				httpMethod.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				
				if (getReqData().getHttpEntity() != null) {
					((HttpPost) httpMethod).setEntity(getReqData().getHttpEntity());
				}
				
				setHttpCookie(httpMethod, url);
			} else {
				httpMethod = new HttpGet(url);
				setHttpCookie(httpMethod, url);
			}
			
			// Created only after the request is built, so the finally block must check it for null
			// when URI parsing failed.
			httpClient = AndroidHttpClient.newInstance(USER_AGENT);
			HttpResponse httpResponse = httpClient.execute(httpMethod);
		
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole body is buffered in memory before being decoded.
				entity.writeTo(baos);
				baos.flush();
				baos.close();

				// With a handler, the body travels in the message and the method returns "".
				// Without one, the body is the return value.
				if (handler != null) {
					Message message = Message.obtain(handler, R.id.received_succeeded);
					message.obj = baos.toString(getEncoding(entity));
					message.sendToTarget();
				} else {
					result = baos.toString(getEncoding(entity));
				}
			} else {
				// The body of a non-200 response is read but not used. The failure message carries
				// reqData, not the response.
				HttpEntity entity = httpResponse.getEntity();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				entity.writeTo(baos);
				baos.flush();
				baos.close();
				
				if (handler != null) {
					Message message = Message.obtain(handler, R.id.received_failed);
					message.obj = getReqData();
					message.sendToTarget();
				}
			}
		} catch (Exception ex) {
			// Without a handler, failures produce no message and the method just returns "".
			if (handler != null) {
				Message message = Message.obtain(handler, R.id.received_failed);
				message.obj = getReqData();
				message.sendToTarget();
			}
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Overwrites the component fields, but a non-empty reqFullUrl still takes precedence in
	 * getHttpResponse().
	 */
	public String getHttpResponse(String scheme, String host, int port,
			String path, ReqData reqData, String fragment) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
		this.reqData = reqData;
		this.fragment = fragment;
		
		return getHttpResponse();
	}

	public String getPath() {
		return path;
	}

	public int getPort() {
		return port;
	}

	public ReqData getReqData() {
		return reqData;
	}
	
	public String getReqFullUrl() {
		return reqFullUrl;
	}
	
	/**
	 * Returns the same field as getReqFullUrl.
	 */
	public String getReqUrl() {
		return reqFullUrl;
	}

	public String getScheme() {
		return scheme;
	}
	
	@Override
	public void run() {
		// The return value is discarded, so a caller running this as a thread sees the result only
		// through the handler.
		getHttpResponse();
	}

	public void setCookieValue(String cookieValue) {
		this.cookieValue = cookieValue;
	}

	public void setFragment(String fragment) {
		this.fragment = fragment;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setReqData(ReqData reqData) {
		this.reqData = reqData;
	}

	public void setReqFullUrl(String reqUrl) {
		this.reqFullUrl = reqUrl;
	}

	/**
	 * Writes the same field as setReqFullUrl.
	 */
	public void setReqUrl(String reqUrl) {
		this.reqFullUrl = reqUrl;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
}
