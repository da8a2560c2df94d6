/*
 * Query-string keys are kept as string constants so every request uses one spelling. Several keys
 * differ from their constant names; NOTI_ID, for example, is "smsbell_id".
 */
package com.elrotec.android.bell365hybrid.net.http;

public class Bell365QueryParameter {
	public static final String MEMBER_ID = "member_id";
	public static final String BELL_ID = "bell_id";
	public static final String RING_ID = "ring_id";
	public static final String NOTI_ID = "smsbell_id";
	
	public static final String GIFT_ID = "tgs_id";
	
	public static final String BELL_SEC = "sec";
	
	public static final String BILL_CODE = "bill_code";
	public static final String RETURN_URL = "return_url";
	public static final String PRICE = "price";
	
}
