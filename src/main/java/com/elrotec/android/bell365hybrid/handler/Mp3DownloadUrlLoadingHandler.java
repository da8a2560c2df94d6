/*
 * Turns a URL into a download request. It reads the bell_id and return_url query parameters, then
 * starts a new thread that asks Bell365Mp3Info for the sound's SoundInfo with mode "D". The result
 * goes to the callback handler as request_file_download with the SoundInfo, or as
 * fail_receive_mp3_full_path when the lookup returns null. execute returns before that thread
 * finishes. The decoded return_url is cached in mobileWebUrl and also filled lazily by
 * getMobileWebUrl.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;

// CHECKSTYLE:OFF
public class Mp3DownloadUrlLoadingHandler implements UrlLoadingHandler {
    private static final String TAG = "[Mp3DownloadUrlLoadingHandler]";
    private Context context = null;
    private Handler callback = null;
    /**
     * Must be set before execute or getMobileWebUrl, since both parse it.
     */
    private String url = null;
    // return_url 값에서 추출
    private String mobileWebUrl = null;

    public Mp3DownloadUrlLoadingHandler() {
    }

    public Mp3DownloadUrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Mp3DownloadUrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public boolean execute() {
        Uri parseUri = Uri.parse(url);
        // Declared final so the anonymous Runnable below can capture it.
        final String soundId = parseUri.getQueryParameter("bell_id");
        String returnUrlStr = parseUri.getQueryParameter("return_url");
        if (returnUrlStr != null) {
            // getQueryParameter already decodes once and this decodes again, so a%252Fb in the URL
            // becomes a%2Fb and then a/b.
            mobileWebUrl = URLDecoder.decode(returnUrlStr);
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // When bell_id is absent the thread ends without posting anything, so the callback
                // hears nothing for that URL.
                if (soundId != null) {
                    SoundInfo msi = Bell365Mp3Info.getInstance().getMusicMp3MediaFullPath(context, soundId, "D");                    
                    // The null result is still put into msg.obj, so the fail message carries a
                    // null object.
                    if (msi == null) {
                        Message msg = callback.obtainMessage(R.id.fail_receive_mp3_full_path);
                        msg.obj = msi;
                        msg.sendToTarget();
                    } else {                        
                        Message msg = callback.obtainMessage(R.id.request_file_download);
                        msg.obj = msi;
                        msg.sendToTarget();
                    }                    
                }
            }
        }).start();

        // True only means the lookup thread was started, not that the lookup succeeded.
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
        // Requires a context to be set and throws NullPointerException otherwise.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Parses only when neither execute nor setMobileWebUrl has filled the field; a value
        // already present is returned unchanged.
        if (mobileWebUrl == null) {
            Uri parseUri = Uri.parse(url);
            String returnUrlStr = parseUri.getQueryParameter("return_url");
            if (returnUrlStr != null) {
                mobileWebUrl = URLDecoder.decode(returnUrlStr);
            }
        }
        return mobileWebUrl;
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
// CHECKSTYLE:ON
