package com.elrotec.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elrotec.android.security.Encrypter;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 폰에 대한 정보 제공
 */
public class PhoneInfo {
	/**
	 * Every lookup below throws NullPointerException while this is null.
	 */
	private Context context;
	/**
	 * Needed only by the encrypt and decrypt methods, which throw NullPointerException when it is
	 * unset.
	 */
	private Encrypter encrypter;

	/**
	 * 인스턴스 생성
	 */
	public PhoneInfo() {

	}

	/**
	 * 인스턴스 생성
	 *
	 * @param context
	 */
	public PhoneInfo(Context context) {
		this.context = context;
	}

	/**
	 * 인스턴스 생성
	 *
	 * @param context
	 * @param encrypter
	 */
	public PhoneInfo(Context context, Encrypter encrypter) {
		this.context = context;
		this.encrypter = encrypter;
	}

	/**
	 *
	 * @return 접두사가 0이며 구분자가 없는 형태의 현재 폰 번호 반환
	 */
	public String getClearPhoneNumber() {
		if (getContext() == null) {
			throw new NullPointerException("need context for get phone number");
		}

		String phoneNum = "";

		TelephonyManager tMgr = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tNum = tMgr.getLine1Number();
		// A null line number yields an empty string.
		if (tNum != null) {
			// The lazy prefix lets the group take the trailing 10 digits where possible:
			// "+821012345678" gives "1012345678", and the method returns "01012345678".
			Pattern pattern = Pattern.compile("^.*?(\\d{9,10})$");
			Matcher matcher = pattern.matcher(tNum);
			String localNum = "";
			// The ^ anchor allows at most one match. With no match localNum stays empty, so the
			// result is just "0".
			while (matcher.find()) {
				localNum = matcher.group(1);
			}

			phoneNum = "0" + localNum;
		}

		return phoneNum;
	}

	/**
	 *
	 * @return 현재 Context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 *
	 * @param encryptedDeviceId
	 * @return 인자로 넘어온 암호화 되어있는 디바이스 아이디를 복호화하여 반환
	 * @throws Exception
	 */
	public String getDecryptedDeviceId(String encryptedDeviceId)
			throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get device id");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get encrypted device id");
		}

		// The context check applies here too, even though decryption only uses the encrypter.
		return getEncrypter().decrypt(encryptedDeviceId);
	}

	/**
	 *
	 * @param encryptedPhoneNumber
	 * @return 인자로 넘어온 암호화 되어있는 폰 번호를 복호화하여 반환
	 * @throws Exception
	 */
	public String getDecryptedPhoneNumber(String encryptedPhoneNumber)
			throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get phone number");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get decrypted phone number");
		}
		return encrypter.decrypt(encryptedPhoneNumber);
	}

	/**
	 *
	 * @return 현재 디바이스 아이디 반환
	 */
	public String getDeivceId() {
		if (getContext() == null) {
			throw new NullPointerException("need context for get device id");
		}

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Encrypter 를 이용하여 암호화된 디바이스 아이디를 인코딩 없이 반환
	 *
	 * @return
	 * @throws Exception
	 */
	public String getEncryptedDeviceId() throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get device id");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get encrypted device id");
		}

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Returns the raw device id encrypted, with no URL encoding.
		return getEncrypter().encrypt(telephonyManager.getDeviceId());
	}

	/**
	 *
	 * @param encodeQuery
	 *            쿼리스트링에 쓰기 위해 URL 인코딩하여 반환해야 할 경우 true 으로 설정
	 * @return Encrypter 를 이용하여 암호화된 디바이스 아이디를 반환, encodeQuery 가 true 이면
	 *         URL 인코딩하여 반환
	 * @throws Exception
	 */
	public String getEncryptedDeviceId(boolean encodeQuery) throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get device id");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get encrypted device id");
		}

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String encryptedDeviceId = getEncrypter().encrypt(
				telephonyManager.getDeviceId());

		if (encodeQuery) {
			// The one-argument encode uses the platform default charset.
			return URLEncoder.encode(encryptedDeviceId);
		} else {
			return encryptedDeviceId;
		}
	}

	/**
	 * Encrypter 를 이용하여 암호화된 폰 번호를 인코딩 없이 반환
	 *
	 * @return
	 * @throws Exception
	 */
	public String getEncryptedPhoneNumber() throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get phone number");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get encrypted phone number");
		}

		TelephonyManager tMgr = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Encrypts the raw line number, not the 0-prefixed form from getClearPhoneNumber().
		return encrypter.encrypt(tMgr.getLine1Number());
	}

	/**
	 * Encrypter 를 이용하여 암호화된 폰 번호를 반환, encodeQuery 가 true 이면 URL 인코딩하여 반환
	 *
	 * @param encodeQuery
	 *            쿼리스트링에 쓰기 위해 URL 인코딩하여 반환해야 할 경우 true
	 * @return
	 * @throws Exception
	 */
	public String getEncryptedPhoneNumber(boolean encodeQuery) throws Exception {
		if (getContext() == null) {
			throw new NullPointerException("need context for get phone number");
		} else if (getEncrypter() == null) {
			throw new NullPointerException(
					"need encrypter for get encrypted phone number");
		}

		TelephonyManager tMgr = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String encryptedTNumber = encrypter.encrypt(tMgr.getLine1Number());

		if (encodeQuery) {
			return URLEncoder.encode(encryptedTNumber);
		} else {
			return encryptedTNumber;
		}
	}

	/**
	 *
	 * @return 현재 Encrypter
	 */
	public Encrypter getEncrypter() {
		return encrypter;
	}

	/**
	 *
	 * @return 현재 전화번호 반환
	 */
	public String getPhoneNumber() {
		if (getContext() == null) {
			throw new NullPointerException("need context for get phone number");
		}

		TelephonyManager tMgr = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Raw value, possibly with a country code or null; use getClearPhoneNumber() for the
		// 0-prefixed form.
		return tMgr.getLine1Number();
	}

	/**
	 * Must be called before any lookup when the no-argument constructor is used.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Required before any encrypt or decrypt call unless the constructor already supplied it.
	 */
	public void setEncrypter(Encrypter encrypter) {
		this.encrypter = encrypter;
	}

}
