/*
 * Holds the data for one media item: an id, a title, a file path, a URI, a size and an added date
 * kept as strings, and four int flags for music, alarm, notification and ringtone use, each
 * starting at 0. The getters and setters do no checks. getTitle is the only getter that changes a
 * value, turning a null title into an empty string, and toString lists every field one per line.
 */
package com.elrotec.android.bell365hybrid.media;

public class MediaInfo{
	
	public static final int MEDIA_INFO_LOADING_START= 100;
	public static final int MEDIA_INFO_LOADING_END	= 200;
	public static final int MEDIA_INFO_UPDATE_START = 300;
	public static final int MEDIA_INFO_UPDATE_END	= 400;
	
	private int mediaId;
	private String title;
	private String path;
	private String uri;
	private String fileSize;
	private String addedDate;
	/**
	 * Int flags rather than booleans; the setters accept any int.
	 */
	private int isMusic = 0;
	private int isAlarm = 0;
	private int isNotification = 0;
	private int isRingtone = 0;
	
	public MediaInfo(){}
	
	/**
	 * Leaves path, addedDate and the four flags at their defaults, null and 0.
	 */
	public MediaInfo(int mediaId, String title, String uri, String fileSize){
		this.mediaId = mediaId;
		this.title = title;
		this.uri = uri;
		this.fileSize = fileSize;
	}
	
	public String getAddedDate() {
		return addedDate;
	}

	public String getFileSize() {
		return fileSize;
	}

	public int getIsAlarm() {
		return isAlarm;
	}

	public int getIsMusic() {
		return isMusic;
	}

	public int getIsNotification() {
		return isNotification;
	}

	public int getIsRingtone() {
		return isRingtone;
	}

	public int getMediaId() {
		return mediaId;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		// Callers can show or compare titles without a null check; toString still prints the raw
		// field, which appears as null.
		return (title == null) ? "" : title;
	}

	public String getUri() {
		return uri;
	}

	public void setAddedDate(String addedDate) {
		this.addedDate = addedDate;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setIsAlarm(int isAlarm) {
		this.isAlarm = isAlarm;
	}

	public void setIsMusic(int isMusic) {
		this.isMusic = isMusic;
	}

	public void setIsNotification(int isNotification) {
		this.isNotification = isNotification;
	}

	public void setIsRingtone(int isRingtone) {
		this.isRingtone = isRingtone;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString(){
		// Writes each field as name=value on its own line, with no trailing newline.
		StringBuffer buffer = new StringBuffer();
		buffer.append("mediaId=" + mediaId)
		.append("\n").append("title=" + title)
		.append("\n").append("path=" + path)
		.append("\n").append("uri=" + uri)
		.append("\n").append("fileSize=" + fileSize)
		.append("\n").append("addedDate=" + addedDate)
		.append("\n").append("isMusic=" + isMusic)
		.append("\n").append("isAlarm=" + isAlarm)
		.append("\n").append("isNotification=" + isNotification)
		.append("\n").append("isRingtone=" + isRingtone);
		
		return buffer.toString();
	}
	
}
