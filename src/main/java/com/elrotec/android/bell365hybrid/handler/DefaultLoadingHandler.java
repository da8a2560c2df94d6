/*
 * Fallback handler that does nothing: execute reports the link as not handled, and getMobileWebUrl
 * returns null. It only keeps the context, callback and URL it is given, for the getters.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.os.Handler;

public class DefaultLoadingHandler  implements UrlLoadingHandler {

	private Context context;
	private Handler callback;
	private String url;

	public DefaultLoadingHandler() {
	}

	public DefaultLoadingHandler(Context context, Handler callback, String url) {
		this.context = context;
		this.callback = callback;
		this.url = url;
	}

	public DefaultLoadingHandler(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public boolean execute() {
		// false means the link is not handled here; no field is read.
		return false;
	}

	public Handler getCallback() {
		return callback;
	}

	public Context getContext() {
		return context;
	}

	@Override
    public String getMobileWebUrl() {
	    return null;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void setCallback(Handler callback) {
		this.callback = callback;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
