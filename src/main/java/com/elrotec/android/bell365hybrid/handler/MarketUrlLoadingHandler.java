/*
 * Passes the link to the system as an ACTION_VIEW intent and reports it as handled. It sends
 * nothing to the callback and has no return URL.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public class MarketUrlLoadingHandler implements UrlLoadingHandler {

	private Context context;
	private Handler callback;
	private String url;

	public MarketUrlLoadingHandler() {
	}

	public MarketUrlLoadingHandler(Context context, Handler callback, String url) {
		this.context = context;
		this.callback = callback;
		this.url = url;
	}

	public MarketUrlLoadingHandler(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public boolean execute() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// startActivity throws ActivityNotFoundException when no activity accepts the URI, and
		// execute then does not return true.
		context.startActivity(intent);
		return true;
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
