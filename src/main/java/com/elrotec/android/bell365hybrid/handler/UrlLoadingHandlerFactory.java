/*
 * Picks a UrlLoadingHandler for a URL by checking it against scheme prefixes read from string
 * resources. The first match decides which handler is built, and a URL that matches none of them
 * gets null. The three-argument overload also sets the result's callback, because every handler is
 * built here without one.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.os.Handler;

import com.pelvolix.android.bellsori_firstlove09.R;

public class UrlLoadingHandlerFactory {

    private static final String TAG = "[UrlLoadingHandlerFactory]";

    /**
     * Created eagerly, so the null check in getInstance is only a fallback.
     */
    private static UrlLoadingHandlerFactory schemeHandlerFactory = new UrlLoadingHandlerFactory();

    private UrlLoadingHandlerFactory() {
    }

    public static UrlLoadingHandlerFactory getInstance() {
        if (schemeHandlerFactory == null) {
            schemeHandlerFactory = new UrlLoadingHandlerFactory();
        }
        return schemeHandlerFactory;
    }

    /**
     * Relies on the two-argument overload returning a handler; an unmatched URL yields null and
     * setCallback would then be called on it.
     */
    public UrlLoadingHandler getSchemeHandler(Context context, Handler callback, String url) {
        UrlLoadingHandler urlLoadingHandler = getSchemeHandler(context, url);
        urlLoadingHandler.setCallback(callback);
        return urlLoadingHandler;
    }

    /**
     * The checks run in a fixed order and the first prefix that matches wins, so if one scheme
     * string starts with another, the one tested earlier takes the URL.
     */
    public UrlLoadingHandler getSchemeHandler(Context context, String url) {
        String scheme_bell_preview_play = context.getString(R.string.scheme_bell_preview_play);
        String scheme_noti_preview_play = context.getString(R.string.scheme_noti_preview_play);
        String scheme_bell_download = context.getString(R.string.scheme_bell_download);
        String scheme_noti_download = context.getString(R.string.scheme_noti_download);
        String scheme_market_launch = context.getString(R.string.scheme_market_launch);
        String scheme_tstore_recharge = context.getString(R.string.scheme_tstore_recharge);
        String scheme_mp3_download = context.getString(R.string.scheme_mp3_download);
        String scheme_mp3_preview_play = context.getString(R.string.scheme_mp3_preview_play);
        UrlLoadingHandler urlLoadingHandler = null;

        if (url.startsWith(scheme_bell_download)) {
            urlLoadingHandler = new BellDownloadUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_noti_download)) {
            urlLoadingHandler = new NotiDownloadUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_bell_preview_play)) {
            urlLoadingHandler = new BellPreviewPlayUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_noti_preview_play)) {
            urlLoadingHandler = new NotiPreviewPlayUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_market_launch)) {
            urlLoadingHandler = new MarketUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_tstore_recharge)) {
            // Built without a Handler, and its execute posts to that Handler, so this handler
            // needs the three-argument overload or a later setCallback.
            urlLoadingHandler = new TstorePurcharseUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_mp3_preview_play)) {
            urlLoadingHandler = new Mp3PreviewPlayUrlLoadingHandler(context, url);
        } else if (url.startsWith(scheme_mp3_download)) {
            urlLoadingHandler = new Mp3DownloadUrlLoadingHandler(context, url);
        } else if (url.endsWith(".mp3")) {
            // The fallback that catches any URL ending in ".mp3"; it is case-sensitive, so
            // "song.MP3" returns null.
            urlLoadingHandler = new Mp3UrlLoadingHandler(context, url);
        } else {
            urlLoadingHandler = null;
        }
        return urlLoadingHandler;
    }
}
