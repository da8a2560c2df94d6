/*
 * An interface with no logic: each sound is read and updated through paired accessors for its
 * identity, its title and its file locations. getType and getSettingType return int codes whose
 * meanings this interface does not define.
 */
package com.elrotec.android.bell365hybrid.data;

/**
 * A sound the store offers: a ringtone (BellInfo), a notification sound (NotiSoundInfo) or an
 * MP3 (Mp3Info). The handlers query, download and set sounds through this type.
 */
public interface SoundInfo {

	String getDownloadUrl();

	String getGiftId();

	/**
	 * The server URL that answers where this sound can be downloaded.
	 */
	String getMediaLocationQueryUrl(String soundId);

	String getSavedFilePath();

	String getServicePath();

	int getSettingType();

	String getSoundId();

	String getTitle();

	int getType();

	void setDownloadUrl(String downloadUrl);

	void setGiftId(String giftId);

	void setSavedFilePath(String savedFilePath);

	void setServicePath(String servicePath);

	void setSoundId(String soundId);

	void setTitle(String title);
}
