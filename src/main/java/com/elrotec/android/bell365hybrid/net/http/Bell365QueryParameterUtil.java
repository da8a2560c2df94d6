/*
 * Wraps a URL string parsed by Android's Uri to read query parameters; setUrl must be called
 * first.
 */
package com.elrotec.android.bell365hybrid.net.http;

import android.net.Uri;

public class Bell365QueryParameterUtil {	
	private String url;
	private Uri uri = null;	
	
    /**
     * Returns "" before setUrl is called. After that, it returns whatever Uri.getQueryParameter
     * gives, which is null for an absent key.
     */
    public String getQueryParameter(String key) {
    	String value = "";
    	if (uri != null) {
    		value = uri.getQueryParameter(key);
    	}
    	return value;
    }	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
		this.uri = Uri.parse(url);
	}
	
	
}
