/*
 * Handles a ringtone download link. It reads the bell id, interval, gift id and return URL from
 * the link, looks up the ringtone entry and fills it in. It then sends the entry to the callback
 * handler and starts the download. url, context and callback must all be set before execute.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.BellInfo;
import com.elrotec.android.bell365hybrid.media.BellDownloader;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;

public class BellDownloadUrlLoadingHandler  implements UrlLoadingHandler {

	private static final String TAG = "[BellDownloadUrlLoadingHandler]";

	private Context     context;
	private Handler     callback;
	private String      url;
	private String      mobileWebUrl;

	public BellDownloadUrlLoadingHandler() {
	}

	public BellDownloadUrlLoadingHandler(Context context) {
		this.context = context;
	}

	public BellDownloadUrlLoadingHandler(Context context, Handler callback) {
		this.context = context;
		this.callback = callback;
	}

	public BellDownloadUrlLoadingHandler(Context context, Handler callback,
			String url) {
		this.context = context;
		this.callback = callback;
		this.url = url;
	}

	public BellDownloadUrlLoadingHandler(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public boolean execute() {
	    Uri uri = Uri.parse(url);
		String bellId = uri.getQueryParameter("bell_id");
		String sec = uri.getQueryParameter("sec");
		String tgsId = uri.getQueryParameter("tgs_id");
		String returnUrl = uri.getQueryParameter("return_url");

		if(returnUrl != null) {
		    // The one-argument URLDecoder.decode uses the platform's default charset.
		    mobileWebUrl = URLDecoder.decode(returnUrl);
		}

		if(bellId == null) {
			// the path has the form <bellId>_<sec>
			bellId = uri.getPath().replace("/", "");
			String[] arr = bellId.split("_");
			// Without an underscore, sec stays INTERVAL_REFRAIN. "/123_16" gives bellId "123" and
			// sec "16".
			sec = BellInfo.INTERVAL_REFRAIN;

			if(arr != null && arr.length > 1) {
				bellId = arr[0];
				sec = arr[1];
			}
		}

		// The result is cast to BellInfo, so the lookup must return that type for type 1. A null
		// result makes execute return false before any message is sent or download started.
		BellInfo preInfo = (BellInfo)Bell365Mp3Info.getInstance().getRingtoneMp3MediaFullPath(context, bellId, 1);

		if(preInfo == null) {
			return false;
		}

		// sec holds the query value or the path-derived value. setSec turns null into an empty
		// string, so the equals checks below never meet a null.
		preInfo.setSec(sec);
		preInfo.setGiftId(tgsId);
		// The service path is the whole URL path with every slash removed, underscore part
		// included; for example, "/123_16" becomes "123_16".
		preInfo.setServicePath(uri.getPath().replace("/", ""));

	    // Only the front and rear intervals append a suffix. Refrain or any other value keeps the
	    // title as it was looked up.
	    if(preInfo.getSec().equals(BellInfo.INTERVAL_FRONT)) {
	    	preInfo.setTitle( preInfo.getTitle() + "(앞부분)");
	    } else if(preInfo.getSec().equals(BellInfo.INTERVAL_REAR)) {
	    	preInfo.setTitle(preInfo.getTitle() + "(뒷부분)");
	    }

	    // The callback receives the request message before startDownload is called.
	    Message msg = Message.obtain(callback);
	    msg.what = R.id.request_bell_download;
	    msg.obj  = preInfo;
	    msg.sendToTarget();

	    BellDownloader.getInstance().startDownload(context, callback, preInfo);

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
	    if(context == null) {
	        throw new NullPointerException("context is null");
	    }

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
