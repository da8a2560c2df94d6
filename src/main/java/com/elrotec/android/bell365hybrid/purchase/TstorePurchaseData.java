/*
 * Holds the values of one T store purchase result and turns them into a URL-encoded UTF-8 form
 * body for sending. Callers fill the fields through the setters, then the request code reads
 * getHttpEntity(). toString() renders the same seven fields as name=value text joined by '&'. Only
 * tid, purchasedResult and returnUrl start with a value, and four of the setters turn null into an
 * empty string.
 */
package com.elrotec.android.bell365hybrid.purchase;

import com.elrotec.android.net.ReqData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * TStore 구매결과를 전송하기 위해 필요한 정보를 관리한다.<br/>
 * 다양한 데이터타입이 존재하지만 검증을 위해 객체정보를 모두=값 형태로 전환한다.
 */
public class TstorePurchaseData implements ReqData {
	@SuppressWarnings("unused")
	private static final String TAG = "[TstorePurchaseData]";
	private String tid = "";								// * 티스토어 시스템의 유니크 결제 값
	private String ctn;									// * 사용자 핸드폰번호
	private String billCode;								// * 상품의 코드 번호 
	private String memberId; 								// * MSTORE ID
	/**
	 * Defaults to "Y", so the form sends result=Y unless setPurchasedResult is called.
	 */
	private String purchasedResult = "Y"; 					// * 결과가져와야 함
	private int price;										// 가격
	private String logIndex;								// 구매 로그 고유번호
	/**
	 * returnUrl and path are kept for callers but are written into neither the form body nor
	 * toString().
	 */
	private String returnUrl = ""; 							// 전송 url
	private String path; 									// 컨텐츠 저장 패스
	
	public TstorePurchaseData() {
	}

	public String getBillCode() {
		return billCode;
	}

	public String getCtn() {
		return ctn;
	}

	@Override
	public HttpEntity getHttpEntity() {
		// Builds seven pairs in a fixed order; price goes out as its decimal text, e.g. 3000
		// becomes price=3000. If creating the entity throws, the stack trace is printed and null
		// is returned, so callers must handle a null entity.
		HttpEntity httpEntity = null;
		
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("tid", tid));
		nvp.add(new BasicNameValuePair("ctn", ctn));
		nvp.add(new BasicNameValuePair("bill_code", billCode));
		nvp.add(new BasicNameValuePair("member_id", memberId));
		nvp.add(new BasicNameValuePair("price", Integer.toString(price)));
		nvp.add(new BasicNameValuePair("result", purchasedResult));
		nvp.add(new BasicNameValuePair("log_index", logIndex));
						

		try {
			httpEntity = new UrlEncodedFormEntity(nvp, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpEntity;
	}

	public String getLogIndex() {
		return logIndex;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getPath() {
		return path;
	}

	public int getPrice() {
		return price;
	}

	public String getPurchasedResult() {
		return purchasedResult;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public String getTid() {
		return tid;
	}

	public void setBillCode(String billCode) {
		// billCode, path, returnUrl and tid hold no null once their setter has run; ctn, memberId,
		// logIndex and purchasedResult are stored exactly as given.
		this.billCode = (billCode == null) ? "" : billCode;
	}

	public void setCtn(String ctn) {
		this.ctn = ctn;
	}

	public void setLogIndex(String logIndex) {
		this.logIndex = logIndex;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setPath(String path) {
		this.path = (path == null) ? "" : path;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPurchasedResult(String purchasedResult) {
		this.purchasedResult = purchasedResult;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = (returnUrl == null) ? "" : returnUrl;
	}

	public void setTid(String tid) {
		this.tid = (tid == null) ? "" : tid;
	}

	@Override
	public String toString() {
		// The field order differs from getHttpEntity, with log_index before result here. Values
		// are not URL-encoded, and a null field prints as "null".
		StringBuffer buff = new StringBuffer();
		buff.append("tid=" + tid).append("&")
				.append("ctn=" + ctn).append("&")
				.append("bill_code=" + billCode).append("&")
				.append("member_id=" + memberId).append("&")
				.append("price=" + price).append("&").append("log_index=" + logIndex).append("&")
				.append("result=" + purchasedResult);
		return buff.toString();
	}
}
