/*
 * Gives web code access to device values through a held Context. It returns the raw device id and
 * phone number from AndroidUtil, and encrypted forms of both from the application's phone info.
 * The raw getters replace null with an empty string, and the encrypted getters return an empty
 * string when the lookup throws.
 */
package com.elrotec.android.bell365hybrid.util;

import android.content.Context;

import com.elrotec.android.bell365hybrid.Bell365HybridApp;
import com.elrotec.android.util.AndroidUtil;

/**
 * 웹에서 하이브리드 앱에서 화면 조작 이외의 로직을 수행하고자 할때,<br/>
 * 본 클래스를 사용하도록한다.
 */
public class AndroidBridge {
	@SuppressWarnings("unused")
	private static final String TAG = "[AndroidBridge]";
	private Context context; // * 해당 context
		
	public AndroidBridge(Context context) {
		setContext(context);
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * device id를 리턴한다. 
	 * @see AndroidUtil#getDeviceId(Context)
	 */
	public String getDeviceId() {
		String deviceId = AndroidUtil.getDeviceId(getContext());
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}
	
	public String getEncryptDeviceId(boolean ua) {
		// The application context must be a Bell365HybridApp. The cast sits outside the try, so
		// only exceptions from getPhoneInfo() or the encryption call fall back to the empty
		// string.
		Bell365HybridApp app = (Bell365HybridApp) getContext().getApplicationContext();
		String encryptDeviceId = "";
		try {
			// The ua flag is passed through unchanged.
			encryptDeviceId = app.getPhoneInfo().getEncryptedDeviceId(ua);
		} catch (Exception ignore) {}
		return encryptDeviceId;
	}
	
	public String getEncryptPhoneNumber(boolean ua) {
		Bell365HybridApp app = (Bell365HybridApp) getContext().getApplicationContext();
		String encryptPhoneNumber = "";
		try {
			encryptPhoneNumber = app.getPhoneInfo().getEncryptedPhoneNumber(ua);
		} catch (Exception ignore) {}
		return encryptPhoneNumber;
	}
	
	/**
	 * my phone 번호를 리턴한다. 
	 * @see AndroidUtil#getPhoneNum(Context)
	 */
	public String getPhoneNum() {
		String phoneNum = AndroidUtil.getPhoneNum(getContext());
		if (phoneNum == null) {
			phoneNum = "";
		}
		
		return phoneNum;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
}
