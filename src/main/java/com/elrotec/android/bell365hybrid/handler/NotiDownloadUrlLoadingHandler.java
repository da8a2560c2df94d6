/*
 * Starts a notification-sound download for a URL on the calling thread. The URL path with its
 * slashes removed becomes the service path. smsbell_id names the sound, tgs_id gives a gift id,
 * and return_url is decoded and cached. A type 2 Bell365Mp3Info lookup gives a NotiSoundInfo,
 * which is tagged with new NotiSoundData, the gift id, the notification setting type and the
 * service path. execute then posts request_noti_download, shows the progress dialog and repeats
 * the lookup for the download URL before passing everything to BellDownloader with the callback.
 * It returns true only when both lookups succeed and the download was started.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.NotiSoundData;
import com.elrotec.android.bell365hybrid.data.NotiSoundInfo;
import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.elrotec.android.bell365hybrid.media.BellDownloader;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;

// CHECKSTYLE:OFF
public class NotiDownloadUrlLoadingHandler implements UrlLoadingHandler {
    private static final String TAG = "[NotiDownloadUrlLoadingHandler]";
    private Context context = null;
    private Handler callback = null;
    private String url = null;
    // return_url 값에서 추출
    private String mobileWebUrl = null;

    public NotiDownloadUrlLoadingHandler() {
    }

    public NotiDownloadUrlLoadingHandler(Context context) {
        this.context = context;
    }

    public NotiDownloadUrlLoadingHandler(Context context, Handler callback) {
        this.context = context;
        this.callback = callback;
    }

    public NotiDownloadUrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public NotiDownloadUrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public boolean execute() {
        Uri parseUriNoti = Uri.parse(url);
        // Every slash is removed, not just the leading one, so /noti/ becomes noti and /a/b
        // becomes ab.
        String servicePath = parseUriNoti.getPath().replace("/", "");
        // May be null when smsbell_id is absent; it is passed to the lookup as is.
        final String soundId = parseUriNoti.getQueryParameter("smsbell_id");
        String giftId = parseUriNoti.getQueryParameter("tgs_id");
        String returnUrlStr = parseUriNoti.getQueryParameter("return_url");
        if (returnUrlStr != null) {
            mobileWebUrl = URLDecoder.decode(returnUrlStr);
        }
        boolean isResult = false;
        // The cast relies on the type 2 lookup returning a NotiSoundInfo. The notification setting
        // type is stored below.
        NotiSoundInfo msi = (NotiSoundInfo)Bell365Mp3Info.getInstance().getRingtoneMp3MediaFullPath(context, soundId, 2);

        // A null first lookup returns false without posting a message or showing the dialog.
        if (msi == null) {
            isResult = false;
        } else {
            // Carries the sound id, its title and the gift id; the same gift id is also set on msi
            // itself.
            NotiSoundData notiSoundData = new NotiSoundData();
            notiSoundData.setItemId(soundId);
            notiSoundData.setName(msi.getTitle());
            notiSoundData.setGiftId(giftId);
            msi.setGiftId(giftId);
            msi.setNotiSoundData(notiSoundData);
            msi.setSettingType(RingtoneManager.TYPE_NOTIFICATION);
            msi.setServicePath(servicePath); // URL 경로에서 추출한 서비스 경로
            // 다운로드 시작을 콜백에 알림
            Message msg = Message.obtain(callback);
            msg.what = R.id.request_noti_download;
            msg.obj = msi;
            msg.sendToTarget();
            // Shown only after the first lookup has succeeded and the request message has been
            // queued.
            DefaultProgressDialog.getInstance().show(context);

            // 노티 파일의 다운로드 경로 조회
            SoundInfo si = Bell365Mp3Info.getInstance().getRingtoneMp3MediaFullPath(context,
                    msi.getNotiSoundData().getItemId(), 2);
            // The second lookup uses the item id stored in notiSoundData, which equals soundId. A
            // null result returns false even though request_noti_download was already posted and
            // the dialog is showing.
            if (si == null) {
                isResult = false;
            } else {
                msi.setDownloadUrl(si.getDownloadUrl());
                // The download receives the same callback together with msi, which now carries its
                // download URL.
                BellDownloader.getInstance().startDownload(context, callback, msi);
                isResult = true;
            }
        }

        return isResult;

    }

    public Handler getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getMobileWebUrl() {
        // Unlike the other preview handlers, this one has no context check; it parses return_url
        // only when the field is still null.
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
