/*
 * Hands the URL to whichever installed activity can view audio/mp3 content through an ACTION_VIEW
 * intent. The work happens synchronously with no worker thread or callback messages. The callback
 * is only stored and returned by its accessors.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

// CHECKSTYLE:OFF
public class Mp3UrlLoadingHandler implements UrlLoadingHandler {
    private Context context = null;
    private Handler callback = null;
    private String url = null;

    public Mp3UrlLoadingHandler() {
    }

    public Mp3UrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Mp3UrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public boolean execute() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both parts together, since calling setData and setType separately
        // would clear the other value.
        intent.setDataAndType(Uri.parse(url), "audio/mp3");
        try {
            // Needs a non-null context; when no app can handle the intent, the exception is
            // swallowed.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 재생할 수 있는 앱이 없으면 무시
        }
        // True whether or not an app was found to play the URL.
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
        // This handler has no return_url to report.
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
// CHECKSTYLE:ON
