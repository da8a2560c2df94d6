/*
 * Holds one ringtone's id, title, download and saved paths, gift id, service path and interval,
 * and exposes them through the SoundInfo getters and setters. The only derived value is the media
 * location query URL, which needs a context set first.
 */
package com.elrotec.android.bell365hybrid.data;

import android.content.Context;
import android.media.RingtoneManager;

import com.pelvolix.android.bellsori_firstlove09.R;

/**
 * Ringtone entry. type defaults to 1 and getSettingType always returns TYPE_RINGTONE. The
 * INTERVAL constants are compared against sec to choose a title suffix.
 */
public class BellInfo implements SoundInfo {

    /**
     * These are compared with sec, which for a path-style link comes from the text after the
     * underscore. Front and rear add a title suffix; refrain adds none.
     */
    public final static String INTERVAL_FRONT     = "16";
    public final static String INTERVAL_REAR      = "18";
    public final static String INTERVAL_REFRAIN   = "14";

	private Context context;
	private String savedFilePath;
	private String bellId;
	private String title;
	private String downloadUrl;
	private int    type           = 1;
	private String giftId;
	private String servicePath;
	private String sec;

	public BellInfo() {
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
		// Without a context this returns an empty string instead of throwing; otherwise soundId
		// fills the placeholder of the resource string.
		return context == null ? "" : String.format(context.getString(R.string.url_bell_download_url_query), soundId);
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
		return RingtoneManager.TYPE_RINGTONE;
	}

    @Override
	public String getSoundId() {
		return bellId;
	}

    @Override
	public String getTitle() {
		return title;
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

    @Override
	public void setSavedFilePath(String savedFilePath) {
		this.savedFilePath = savedFilePath;
	}

	public void setSec(String sec) {
		// A null value is stored as an empty string, so a later getSec().equals(...) cannot hit a
		// null.
		this.sec = sec == null ? "" : sec ;
	}

    @Override
	public void setServicePath(String servicePath) {
		this.servicePath = servicePath;
	}

    @Override
	public void setSoundId(String bellId) {
		this.bellId = bellId;
	}

    @Override
	public void setTitle(String title) {
		// A null title is replaced by a fixed default string, so after setTitle getTitle is never
		// null; a title that was never set stays null.
		this.title = title == null ? "벨365" : title;
	}
}
