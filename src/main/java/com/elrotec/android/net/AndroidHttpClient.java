/*
 * Wraps one DefaultHttpClient per instance. newInstance sets the client's User-Agent and route
 * planner, execute passes requests straight through, and close shuts the connection manager down,
 * so close belongs after the last request.
 */
package com.elrotec.android.net;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

/**
 * Apache HttpClient sending a fixed User-Agent, routed through the JVM's ProxySelector like the
 * app's HttpURLConnection requests.
 */
public class AndroidHttpClient {

	private final DefaultHttpClient client;

	private AndroidHttpClient(String userAgent) {
		client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		// ProxySelector.getDefault() is read once here and the planner keeps that selector, so a
		// default set later with ProxySelector.setDefault does not reach this client.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
