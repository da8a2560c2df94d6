/*
 * Defines three fixed path names that select service URLs by name: the service menu, the archive
 * and the SMS callback.
 */
package com.elrotec.android.bell365hybrid.service;

/**
 * 서비스 url path 이름을 정의한다.
 */
public class NotiSoundServicePath {
	public static final String SERVICE_MENU = "service_menu";
	public static final String MY_ARCHIVE = "my_archive";
	public static final String SMS_CALLBACK = "sms_callback";
}
