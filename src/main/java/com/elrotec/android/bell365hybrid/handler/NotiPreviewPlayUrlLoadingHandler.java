/*
 * Previews a notification sound named by the URL path. The path is stripped of slashes to give the
 * sound id, and return_url is decoded and cached. The loading dialog is shown on the calling
 * thread before a worker thread performs a type 2 Bell365Mp3Info lookup. The worker posts
 * received_mp3_full_path with the SoundInfo, or received_failed when the lookup returns null. Both
 * context and callback must be set before execute, since the dialog and the worker use them.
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
public class NotiPreviewPlayUrlLoadingHandler implements UrlLoadingHandler {
    private static final String TAG = "[NotiPreviewPlayUrlLoadingHandler]";
    private Context context = null;
    private Handler callback = null;
    private String url = null;
    // return_url 값에서 추출
    private String mobileWebUrl = null;

    public NotiPreviewPlayUrlLoadingHandler() {
    }

    public NotiPreviewPlayUrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public NotiPreviewPlayUrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    public NotiPreviewPlayUrlLoadingHandler(Context context, Handler callback) {
        this.context = context;
        this.callback = callback;
    }



    @Override
    public boolean execute() {
        // Query parameters are not part of the path, so a URL with path /abc/ and a return_url
        // query yields the sound id abc.
        Uri parseUriNoti = Uri.parse(url);
        // URL 경로가 사운드 아이디
        final String soundId = parseUriNoti.getPath().replace("/", "");

        String returnUrlStr = parseUriNoti.getQueryParameter("return_url");
        if (returnUrlStr != null) {
            // Decodes the parameter a second time after getQueryParameter has decoded it once.
            mobileWebUrl = URLDecoder.decode(returnUrlStr);
        }

        // The callback closes it; a null lookup sends received_failed.
        DefaultProgressDialog.getInstance().show(context, context.getString(R.string.message_loading_wait));

        // Runs the lookup off the calling thread; both outcomes post a message, so the callback
        // can always close the dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 노티 파일의 재생 경로 조회
                SoundInfo msi = Bell365Mp3Info.getInstance()
                        .getRingtoneMp3MediaFullPath(context, soundId, 2);

                if (msi != null) {
                    Message msg = callback.obtainMessage(R.id.received_mp3_full_path);
                    msg.obj = msi;
                    msg.sendToTarget();
                } else {
                    callback.sendEmptyMessage(R.id.received_failed);
                }
            }
        }).start();
        // True means only that the worker was started.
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
        // Fills the field from the URL only when execute or setMobileWebUrl has not already set
        // it.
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
