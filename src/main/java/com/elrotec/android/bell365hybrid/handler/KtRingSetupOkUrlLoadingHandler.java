/*
 * Handles a colour ring setup confirmation link. It takes the text after "OFFSET=", decodes it as
 * a URL, reads ring_id and formats a redirect URL from it. That URL is sent to the callback and
 * kept for getMobileWebUrl.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;


public class KtRingSetupOkUrlLoadingHandler implements UrlLoadingHandler{

	private static final String TAG = "KtRingSetupOkUrlLoadingHandler";

	private String url;
	private String mobileWebUrl;
	private Context context;
	private Handler callback;

	public KtRingSetupOkUrlLoadingHandler(Context context, String url) {
		this.context = context;
		this.url     = url;
	}

	@Override
	public boolean execute() {
		boolean result = true;
		// If "OFFSET=" is missing, indexOf gives -1, so start is 6 and the substring begins at the
		// seventh character instead of failing.
		int start = url.indexOf("OFFSET=") + "OFFSET=".length();
		String temp = url.substring(start);

		if(temp != null && !temp.equals("")) {
			temp = URLDecoder.decode(temp);
			Uri uri = Uri.parse(temp);
			String id = uri.getQueryParameter("ring_id");
			mobileWebUrl = String.format(context.getString(R.string.url_kt_coloring_ok_to_redirect), id);

		    // callback must be set through setCallback first, because the constructor does not
		    // take one.
		    Message msg = callback.obtainMessage(R.id.kt_colorring_setup_ok);
            msg.obj = mobileWebUrl;
            msg.sendToTarget();
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public String getMobileWebUrl() {
	    if(context == null)
	        throw new NullPointerException("context is null");

		return mobileWebUrl;
	}

	@Override
	public void setCallback(Handler callback) {
		this.callback = callback;
	}
}
