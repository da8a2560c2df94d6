/*
 * Names each supported app market with an upper-case string constant, six in all, for comparing
 * market identifiers.
 */
package com.elrotec.android.bell365hybrid.util;

/**
 * 마켓과 관련된 데이터를 정의한다.  
 */
public class AndroidMarket {
	public static final String GOOGLE = "GOOGLE";
	public static final String OZ = "OZ";
	public static final String OLLEH = "OLLEH";
	public static final String NAVER = "NAVER";
	public static final String TSTORE = "TSTORE";
	public static final String SAMSUNG = "SAMSUNG";
}
