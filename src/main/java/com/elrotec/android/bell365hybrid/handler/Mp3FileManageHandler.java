/*
 * Handles preview, detail and delete actions for a local file, taking a MediaInfo from Message.obj
 * by what code. Code 0 plays a preview if the file exists, and code 2 shows a details dialog. Code
 * 3 deletes only the file on disk; there is no code 1, so that value falls to the default branch.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.elrotec.android.ui.DialogUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;

// CHECKSTYLE:OFF
public class Mp3FileManageHandler extends Handler {
    @SuppressWarnings("unused")
    private static final String TAG = "[Mp3FileManageHandler]";
    /**
     * Used for string lookups, dialogs and toasts; the two-argument constructor must set it before
     * messages arrive.
     */
    private Context context = null;
    /**
     * Notified with update_media_file only after a successful file delete.
     */
    private Handler callback = null;

    public Mp3FileManageHandler() {
    }

    public Mp3FileManageHandler(Context context, Handler callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                MediaInfo info = (MediaInfo)msg.obj;
                File f = new File(info.getPath());
                // A missing file shows the file-not-found dialog rather than starting playback.
                if(f.exists()) {
                    // 미리 듣기 재생 (직접 파일 호출)
                    Bell365Mp3Info.getInstance().startLocalSoundPreviewPlay(context, null, info.getPath());
                } else {
                    DialogUtils.showDialog(context, R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
                }
                break;
            case 2:
                MediaInfo detailInfo = (MediaInfo)msg.obj;
                String detailInfoStr = context.getString(R.string.message_media_detail_info
                        , detailInfo.getTitle(), detailInfo.getFileSize(), detailInfo.getAddedDate());
                DialogUtils.showDialog(context, context.getString(R.string.label_detail_info), detailInfoStr, context.getString(R.string.label_confirm));
                break;
            case 3:
                MediaInfo deleteInfo = (MediaInfo)msg.obj;
                // 실제 파일 삭제
                File deleteFile = new File(deleteInfo.getPath());
                // Only a successful delete shows the toast and tells the owner to refresh; a
                // failed delete produces no message or toast and leaves the list unchanged.
                if (deleteFile.delete()) {
                    String deleteString = context.getString(R.string.message_deleted);
                    // Substitutes the item's title into the format placeholder of message_deleted.
                    deleteString = String.format(deleteString, deleteInfo.getTitle());
                    Toast.makeText(context, deleteString, Toast.LENGTH_LONG).show();
                    callback.obtainMessage(R.id.update_media_file, deleteInfo).sendToTarget();
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
// CHECKSTYLE:ON
