/*
 * Adapts a NotiSoundData to SoundInfo, adding paths, a download URL, a gift id, an interval and a
 * changeable setting type. The id and title calls pass through to the wrapped object, so replacing
 * it with setNotiSoundData also changes what getSoundId and getTitle return.
 */
package com.elrotec.android.bell365hybrid.data;

import android.content.Context;
import android.media.RingtoneManager;

import com.pelvolix.android.bellsori_firstlove09.R;

/**
 * Notification sound entry. The id and title live in the wrapped NotiSoundData rather than in
 * fields here. type is 2, and settingType starts at TYPE_NOTIFICATION but can be changed.
 */
public class NotiSoundInfo implements SoundInfo {

	private Context context;
	private String savedFilePath;
	private String downloadUrl;
	private int    type = 2;
	/**
	 * This is separate from the wrapped record's own giftId. getGiftId reads only this field, and
	 * setGiftId stores its value untrimmed.
	 */
	private String giftId;
	/**
	 * The constructor creates it empty. setNotiSoundData may replace it, even with null; after
	 * that, id and title read as empty strings and their setters do nothing.
	 */
	private NotiSoundData notiSoundData;
	private int    settingType;
	private String servicePath;
	private String sec;

	public NotiSoundInfo() {
		notiSoundData = new NotiSoundData();
		settingType = RingtoneManager.TYPE_NOTIFICATION;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

    @Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

    @Override
	public String getGiftId() {
		return giftId;
	}

    @Override
	public String getMediaLocationQueryUrl(String soundId) {
	    // Same pattern as the ringtone entry, using the notification query resource. Without a
	    // context it returns an empty string.
	    return context == null ? "" : String.format(context.getString(R.string.url_noti_download_url_query), soundId);
	}

	public NotiSoundData getNotiSoundData() {
		return notiSoundData;
	}

    @Override
	public String getSavedFilePath() {
		return savedFilePath;
	}

	public String getSec() {
		return sec;
	}

    @Override
	public String getServicePath() {
		return servicePath;
	}

    @Override
	public int getSettingType() {
		return settingType;
	}

	@Override
	public String getSoundId() {
		return notiSoundData != null ? notiSoundData.getItemId() : "";
	}

    @Override
	public String getTitle() {
		return notiSoundData != null ? notiSoundData.getName() : "";
	}

    @Override
	public int getType() {
		return type;
	}

    @Override
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

    @Override
	public void setGiftId(String giftId) {
		this.giftId = giftId;
	}

	public void setNotiSoundData(NotiSoundData notiSoundData) {
		this.notiSoundData = notiSoundData;
	}

    @Override
	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

	/**
	 * Stored as given, so a null stays null. The ringtone entry turns null into an empty string
	 * instead.
	 */
	public void setSec(String sec) {
		this.sec = sec;
	}

    @Override
	public void setServicePath(String servicePath) {
		this.servicePath = servicePath;
	}

	public void setSettingType(int settingType) {
		this.settingType = settingType;
	}

	@Override
	public void setSoundId(String soundId) {
		if (notiSoundData != null) {
			notiSoundData.setItemId(soundId);
		}
	}

	@Override
	public void setTitle(String title) {
		if (notiSoundData != null) {
			this.notiSoundData.setName(title);
		}
	}
}
