/*
 * Prepares a preview of a sound named by a URL. It reads the bell_id and return_url query
 * parameters and shows the loading dialog on the calling thread. A new thread then asks
 * Bell365Mp3Info for the sound's SoundInfo with mode "P". It posts received_mp3_full_path with
 * that SoundInfo, or an empty received_failed otherwise. execute returns immediately, and the
 * decoded return_url is cached for getMobileWebUrl.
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

// CHECKSTYLE:OFF
public class Mp3PreviewPlayUrlLoadingHandler implements UrlLoadingHandler {
    private static final String TAG = "[Mp3PreviewPlayUrlLoadingHandler]";
    private Context context = null;
    private Handler callback = null;
    private String url = null;
    // return_url 값에서 추출
    private String mobileWebUrl = null;

    public Mp3PreviewPlayUrlLoadingHandler() {
    }

    public Mp3PreviewPlayUrlLoadingHandler(Context context) {
        this.context = context;
    }

    public Mp3PreviewPlayUrlLoadingHandler(Context context, Handler callback) {
        this.context = context;
        this.callback = callback;
    }

    public Mp3PreviewPlayUrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Mp3PreviewPlayUrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public boolean execute() {
        Uri parseUri = Uri.parse(url);
        // Final so the worker Runnable can capture it.
        final String soundId = parseUri.getQueryParameter("bell_id");
        String returnUrlStr = parseUri.getQueryParameter("return_url");
        if (returnUrlStr != null) {
            // The value is decoded a second time after getQueryParameter's own decoding, turning
            // a%2Fb into a/b.
            mobileWebUrl = URLDecoder.decode(returnUrlStr);
        }


        // Shown on the calling thread before the worker starts, so execute must run on the UI
        // thread with a non-null context. The callback closes it on either message.
        DefaultProgressDialog.getInstance().show(context, context.getString(R.string.message_loading_wait));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing bell_id skips the lookup and falls through to received_failed.
                if (soundId != null) {
                    SoundInfo msi = Bell365Mp3Info.getInstance().getMusicMp3MediaFullPath(context, soundId, "P");
                    // A null result is reported as received_failed.
                    if (msi != null) {
                        Message msg = callback.obtainMessage(R.id.received_mp3_full_path);
                        msg.obj = msi;
                        msg.sendToTarget();
                        // Returning here stops the success path from also reaching the failure
                        // message below.
                        return;
                    }
                }
                // Sent for both a missing id and a null lookup, so the dialog is closed on every
                // outcome.
                callback.sendEmptyMessage(R.id.received_failed);
            }
        }).start();

        // Reports only that the worker was started.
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
        // Throws NullPointerException when no context has been set.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Parses return_url only if execute or the setter has not already filled the field.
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
