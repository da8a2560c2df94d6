/*
 * Holds one MP3 entry's id, title, singer, file details, paths and gift id, and implements
 * SoundInfo with a fixed type and setting type of 0. The class is Serializable but the Context is
 * transient. After deserialization context is null, and getMediaLocationQueryUrl returns an empty
 * string until setContext is called again.
 */
package com.elrotec.android.bell365hybrid.data;

import android.content.Context;

import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.Serializable;

public class Mp3Info implements SoundInfo, Serializable {

	private transient Context context;
	private String savedFilePath;
	private String mp3Id;
	private String mp3EncryptionUrl;
	private String fileName;
	private String singer;
	/**
	 * fileType chooses the query URL branch. "P" and "D" are recognised in either case, and any
	 * other value gives an empty URL.
	 */
	private String fileType;
	private String title;
	private int fileSize;
	private String downloadUrl;
	private String giftId;
	private String servicePath;

	public Mp3Info() {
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

	public String getFileName() {
		return fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public String getMp3EncryptionUrl() {
		return mp3EncryptionUrl;
	}

    @Override
	public int getSettingType() {
		// Returns 0 whatever the fields hold. The ringtone and notification entries return
		// RingtoneManager TYPE_ constants, and 0 matches none of them.
		return 0;
	}

	public String getSinger() {
		return singer;
	}

    @Override
	public String getSoundId() {
		return mp3Id;
	}

    @Override
	public String getTitle() {
		return title;
	}

    @Override
	public int getType() {
		return 0;
	}

    @Override
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setMp3EncryptionUrl(String mp3EncryptionUrl) {
		this.mp3EncryptionUrl = mp3EncryptionUrl;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

    @Override
	public void setSoundId(String mp3Id) {
		this.mp3Id = mp3Id;
	}

    @Override
	public void setTitle(String title) {
		this.title = title;
	}

    @Override
	public void setGiftId(String giftId) {
		this.giftId = giftId;
	}

    @Override
	public String getGiftId() {
		return giftId;
	}

    @Override
	public void setServicePath(String servicePath) {
		this.servicePath = servicePath;
	}

    @Override
	public String getServicePath() {
		return servicePath;
	}

    @Override
	public String getMediaLocationQueryUrl(String soundId) {
	    String url = "";

		if(context != null)  {
			// fileType is read before the comparison, so it must be set whenever context is set.
			// Both branches use the same resource and pass soundId, then fileType as typed, as the
			// two format arguments. For example, "p" is passed on as lower-case "p".
			if(this.fileType.equalsIgnoreCase("P")) {
				url= context.getString(R.string.url_mp3_preview_n_download);
				url= String.format(url, soundId, fileType);
			} else if(this.fileType.equalsIgnoreCase("D")) {
				url= context.getString(R.string.url_mp3_preview_n_download);
				url= String.format(url, soundId, fileType);
			}
		}
		return url;
	}

    @Override
	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

    @Override
	public String getSavedFilePath() {
		return this.savedFilePath;
	}
}
