/*
 * Acts on one local media item, passed as a MediaInfo in Message.obj, according to the message's
 * what code. Code 0 previews the file if it is on disk. Code 1 makes its content URI the default
 * ringtone, notification or alarm sound. Code 2 shows a details dialog, and code 3 deletes the
 * item. Deletion removes the MediaStore row through the content resolver when the item has a
 * positive media id. It then asks the media scanner to rescan the path and finally deletes the
 * file itself. On both delete branches the callback handler receives update_media_file before the
 * file delete is attempted.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.elrotec.android.ui.DialogUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;

// CHECKSTYLE:OFF
public class MediaFileManagerHandler extends Handler {
    @SuppressWarnings("unused")
    private static final String TAG = "[MediaFileManagerHandler]";
    /**
     * Used for dialogs, toasts, string lookups, RingtoneManager and the content resolver; the
     * no-argument constructor leaves it null, so build with the two-argument constructor before
     * any message is handled.
     */
    private Context context = null;
    /**
     * Receives update_media_file with the affected MediaInfo so the owner can refresh its list
     * after a delete.
     */
    private Handler callback = null;

    public MediaFileManagerHandler() {}

    public MediaFileManagerHandler(Context context, Handler callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // The codes are plain ints 0 to 3; any other value reaches only the default branch and the
        // superclass call.
        switch (msg.what) {
            case 0:
                MediaInfo info = (MediaInfo)msg.obj;
                File f = new File(info.getPath());
                // The existence check keeps the player from being handed a missing path; a missing
                // file shows the file-not-found dialog instead.
                if(f.exists()) {
                    // 미리 듣기 재생 (직접 파일 호출)
                    Bell365Mp3Info.getInstance().startLocalSoundPreviewPlay(context, null, info.getPath());
                } else {
                    DialogUtils.showDialog(context, R.string.label_notification, R.string.message_file_not_found, R.string.label_confirm);
                }
                break;
            case 1:
                MediaInfo infoSet = (MediaInfo)msg.obj;
                Uri uri = Uri.parse(infoSet.getUri());

                // The flags are tested in order ringtone, notification, alarm and the first equal
                // to 1 wins, so isRingtone 0, isNotification 1, isAlarm 1 sets only the
                // notification sound; if none is 1 the ringtone slot is used.
                if (infoSet.getIsRingtone() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE,
                            uri);
                } else if (infoSet.getIsNotification() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_NOTIFICATION,
                            uri);
                } else if (infoSet.getIsAlarm() == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_ALARM,
                            uri);
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE,
                            uri);
                }
                // Reached after whichever branch ran, so the same success dialog follows every
                // setting type.
                DialogUtils.showDialog(context, R.string.label_setting_dialog, R.string.message_setting_success, R.string.label_confirm);
                break;
            case 2:
                MediaInfo detailInfo = (MediaInfo)msg.obj;
                // The title, file size and added date fill the placeholders of
                // message_media_detail_info in that order.
                String detailInfoStr = context.getString(R.string.message_media_detail_info
                        , detailInfo.getTitle(), detailInfo.getFileSize(), detailInfo.getAddedDate());
                DialogUtils.showDialog(context, context.getString(R.string.label_detail_info), detailInfoStr, context.getString(R.string.label_confirm));
                break;
            case 3:
                MediaInfo deleteInfo = (MediaInfo)msg.obj;
                // DB 에서 삭제
                if (deleteInfo.getMediaId() > 0) {
                    deleteMediaInfoAndFile(deleteInfo);
                } else {
                    // DB 에 미디어 ID 가 없는 경우 목록만 갱신
                    callback.obtainMessage(R.id.update_media_file, deleteInfo).sendToTarget();
                }
                // 실제 파일 삭제
                File deleteFile = new File(deleteInfo.getPath());
                // File.delete returns false when the file is already gone or cannot be removed,
                // and that case shows a long toast.
                if (!deleteFile.delete()) {
                    String notDeleteString = context.getString(R.string.message_not_delete_media_file);
                    Toast.makeText(context, notDeleteString, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * Deletes the MediaStore row whose _ID matches the item under the item's content URI; for
     * media id 42 the selection is "_id=42". A positive row count shows a dialog with the title
     * and triggers a rescan of the path, while zero rows shows a short toast instead. Either way,
     * the method ends by posting update_media_file to the callback.
     */
    private void deleteMediaInfoAndFile(MediaInfo deleteItem) {
        Uri deleteUri = Uri.parse(deleteItem.getUri());
        int delete = context.getContentResolver().delete(deleteUri, MediaStore.MediaColumns._ID + "=" + deleteItem.getMediaId(), null);
        if (delete > 0) {
            String deleteString = context.getString(R.string.message_deleted);
            deleteString = String.format(deleteString, deleteItem.getTitle());
            // Asks the scanner to rescan the deleted file's path once the row is gone.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(deleteItem.getPath()))));
            DialogUtils.showDialog(context, context.getString(R.string.label_notification), deleteString, context.getString(R.string.label_confirm));
        } else {
            String notDeleteString = context.getString(R.string.message_not_delete_contact_admin);
            notDeleteString = String.format(notDeleteString, deleteItem.getTitle());
            Toast.makeText(context, notDeleteString, Toast.LENGTH_SHORT).show();
        }
        // 미디어 파일 갱신
        callback.obtainMessage(R.id.update_media_file, deleteItem).sendToTarget();
    }
}
// CHECKSTYLE:ON
