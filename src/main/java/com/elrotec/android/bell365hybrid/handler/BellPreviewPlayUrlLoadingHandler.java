/*
 * Handles a ringtone preview link. The URL path, with slashes removed, is used as the sound id,
 * and the return_url parameter is kept for getMobileWebUrl. execute shows a loading dialog and
 * passes the lookup to a background thread, which reports back only through the callback handler.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;

public class BellPreviewPlayUrlLoadingHandler  implements UrlLoadingHandler {

	private static final String TAG = "[BellPreviewPlayUrlLoadingHandler]";

	private Context context;
	private Handler callback;
	private String url;
	private String mobileWebUrl;

	public BellPreviewPlayUrlLoadingHandler() {
	}

	public BellPreviewPlayUrlLoadingHandler(Context context) {
		this.context = context;
	}

	public BellPreviewPlayUrlLoadingHandler(Context context, Handler callback) {
		this.context = context;
		this.callback = callback;
	}

	public BellPreviewPlayUrlLoadingHandler(Context context, Handler callback,
			String url) {
		this.context = context;
		this.callback = callback;
		this.url = url;
	}

	public BellPreviewPlayUrlLoadingHandler(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	/**
	 * The progress dialog is shown on the calling thread, and then the lookup runs on a new
	 * thread. true is returned before the lookup finishes. A result reaches callback's thread as
	 * received_mp3_full_path; when no info is found, received_failed is posted so the dialog is
	 * closed. context and callback must both be set.
	 */
	@Override
	public boolean execute() {
		Uri uri = Uri.parse(url);
		// Every slash is removed, so "/abc/123" becomes "abc123". The id is final so the
		// background thread can read it.
		final String soundId = uri.getPath().replace("/", "");
		String returnUrl = uri.getQueryParameter("return_url");

		if (returnUrl != null) {
			mobileWebUrl = URLDecoder.decode(returnUrl);
		}

		DefaultProgressDialog.getInstance().show(context,
				context.getString(R.string.message_loading_wait));

		// The thread reads the context and callback fields when it runs. Calling setContext or
		// setCallback before it finishes changes what it uses.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Type 1 is passed, as in the download handler, so the preview uses the same
				// ringtone lookup.
				SoundInfo preInfo = Bell365Mp3Info.getInstance()
						.getRingtoneMp3MediaFullPath(context, soundId, 1);
				if (preInfo != null) {
					Message msg = callback
							.obtainMessage(R.id.received_mp3_full_path);
					msg.obj = preInfo;
					msg.sendToTarget();
				} else {
					callback.sendEmptyMessage(R.id.received_failed);
				}
			}
		}).start();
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
	    // This throws even when the return URL is already known, so a context is needed just to
	    // read it.
	    if(context == null) {
            throw new NullPointerException("context is null");
        }

        // If execute has not stored a return URL yet, url is parsed here. The result stays null
        // when the link has no return_url.
        if(mobileWebUrl == null) {
            String returnUrl = Uri.parse(url).getQueryParameter("return_url");

            if(returnUrl != null) {
                mobileWebUrl = URLDecoder.decode(returnUrl);
            }
        }

        return mobileWebUrl ;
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

	public void setMobileWebUrl(String mobileWebUrl) {
        this.mobileWebUrl = mobileWebUrl;
    }

	public void setUrl(String url) {
		this.url = url;
	}

}
