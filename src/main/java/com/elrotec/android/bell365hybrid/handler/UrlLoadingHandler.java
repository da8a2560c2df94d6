/*
 * execute reports its results as messages to the Handler given in setCallback, so setCallback has
 * to come first. getMobileWebUrl is read afterwards for the next page.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.os.Handler;

/**
 * Handler for one of the app's URL schemes, picked by UrlLoadingHandlerFactory.
 */
public interface UrlLoadingHandler {

	/**
	 * Runs the job for the URL; results reach the callback as messages.
	 */
	boolean execute();

	/**
	 * The page the WebView shows afterwards (the return_url), or null.
	 */
	String getMobileWebUrl();

	void setCallback(Handler callback);
}
