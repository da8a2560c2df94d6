/*
 * Downloads a sound to local storage as an MP3 and reports the outcome through the caller's
 * Handler. startDownload stores the context and handler on the singleton, creates the content
 * folders, and then calls downloadAudio on a new thread. That call picks a folder from the setting
 * type, rejects any file name that would resolve outside it, copies the stream to disk and writes
 * the title tag. Because context, handler and the file field are shared singleton state, a second
 * startDownload replaces the handler that running downloads report to.
 */
package com.elrotec.android.bell365hybrid.media;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.pelvolix.android.bellsori_firstlove09.R;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BellDownloader {

    private static final String TAG = "[BellDownloader]";

    private static BellDownloader bellDownloader = new BellDownloader();

    private Context context;
    private Handler handler;
    @SuppressWarnings("unused")
    private SoundInfo soundInfo;
    private File downloadingMediaFile;
    @SuppressWarnings("unused")
    private int totalKbRead = 0;

    private BellDownloader() {

    }

    public static BellDownloader getInstance() {
        if (bellDownloader == null) {
            bellDownloader = new BellDownloader();
        }
        return bellDownloader;
    }

    /**
     * Expects context and handler to be set already, as startDownload does. Failures after the
     * file is opened become received_failed; earlier IO errors are thrown to the caller.
     */
    public void downloadAudio(SoundInfo soundInfo) throws Exception {
        int totalKbRead = 0;
        URL url = new URL(soundInfo.getDownloadUrl());
        URLConnection urlConnection = url.openConnection();
        urlConnection.connect();

        // download the file
        InputStream input = urlConnection.getInputStream();
        if (input == null) {
            sendHandlerMessage(R.id.received_failed, null);
        } else {
            String repoPath = this.context.getString(R.string.path_bell_repo);
            String filename = soundInfo.getTitle();
            // The setting type selects the bell, notification or alarm folder; any other value keeps
            // the bell folder.
            switch (soundInfo.getSettingType()) {
                case RingtoneManager.TYPE_RINGTONE:
                    repoPath = this.context.getString(R.string.path_bell_repo);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    repoPath = this.context.getString(R.string.path_notification_repo);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    repoPath = this.context.getString(R.string.path_alrams_repo);
                    break;
                default:
                    break;
            }
            // The title becomes the file name, for example repo "/sdcard/bell" and title "Song"
            // give "/sdcard/bell//Song.mp3". Canonicalising in isInsideFolder collapses the double
            // slash.
            String savedFilePath = repoPath + "//" + filename + ".mp3";

            // A title such as "../x" canonicalises outside repoPath, so the download is abandoned
            // with received_failed before any file is written.
            if (!isInsideFolder(repoPath, new File(savedFilePath))) {
                input.close();
                sendHandlerMessage(R.id.received_failed, null);
                return;
            }

            soundInfo.setSavedFilePath(savedFilePath);

            this.downloadingMediaFile = new File(savedFilePath);
            // An earlier download with the same title is deleted and replaced.
            if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }

            FileOutputStream output;
            try {
                output = new FileOutputStream(downloadingMediaFile);
            } catch (IOException e) {
                // The file can't be created: the input is closed here too.
                input.close();
                throw e;
            }
            try {
                byte data[] = new byte[2048];
                int count;
                // Copies in 2048-byte chunks until read returns 0 or -1.
                while ((count = input.read(data)) > 0) {
                    // writing to file
                    output.write(data, 0, count);

                    totalKbRead = totalKbRead + count;

                    // Keeps the running total in thousands of bytes, so 5000 bytes read gives 5.
                    this.totalKbRead = totalKbRead / 1000;
                }

                // Retagging happens only after the whole stream is copied, and the success message
                // is sent only after the tag is committed.
                AudioFile audioFile = AudioFileIO.read(this.downloadingMediaFile);
                audioFile.getTag().setTitle(soundInfo.getTitle());
                audioFile.commit();
                sendHandlerMessage(R.id.received_succeeded, soundInfo);

            } catch (Exception e) {
                // Any error while copying or tagging posts received_failed, and the partly written
                // file is left in place.
                sendHandlerMessage(R.id.received_failed, null);
            } finally {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, then checks for a prefix ending in the separator so a
     * sibling folder such as "/a/bell2" doesn't pass as inside "/a/bell".
     */
    private static boolean isInsideFolder(String folderPath, File file) throws IOException {
        String base = new File(folderPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Creates each folder with a single-level mkdir in parent-first order, so each folder exists
     * before its child is made. It removes any .nomedia file from the three repository folders so
     * the Android media scanner indexes their sounds.
     */
    public void initContentPath() {
        // 벨365 컨텐츠 Home 폴더 확보
        File bell365Folder = new File(this.context.getString(R.string.path_bell365));
        if (!bell365Folder.exists()) {
            bell365Folder.mkdir();
        }

        // 벨365 Home 밑에 미디어용 폴더 확보
        File mediaFolder = new File(this.context.getString(R.string.path_media));
        if (!mediaFolder.exists()) {
            mediaFolder.mkdir();
        }

        // Mp3 확장 데이터용 폴더 확보
        File audioFolder = new File(this.context.getString(R.string.path_audio));
        if (!audioFolder.exists()) {
            audioFolder.mkdir();
        }
        
        // Mp3 벨 콘텐츠를 위한 Repository 폴더 확보
        File bellFolder = new File(this.context.getString(R.string.path_bell_repo));
        if (!bellFolder.exists()) {
            bellFolder.mkdir();
        }
        if (bellFolder.exists()) {
            File imageNoMediaFile = new File(this.context.getString(R.string.path_bell_repo) + "/.nomedia");
            if (imageNoMediaFile.exists()) {
                imageNoMediaFile.delete();
            }
        }
        
        // Mp3 메시지톤 콘텐츠를 위한 Repository 폴더 확보
        File notificationFolder = new File(this.context.getString(R.string.path_notification_repo));
        if (!notificationFolder.exists()) {
            notificationFolder.mkdir();
        }
        if (notificationFolder.exists()) {
            File imageNoMediaFile = new File(this.context.getString(R.string.path_notification_repo) + "/.nomedia");
            if (imageNoMediaFile.exists()) {
                imageNoMediaFile.delete();
            }
        }
        
        // Mp3 기타 알림음 콘텐츠를 위한 Repository 폴더 확보
        File alarmFolder = new File(this.context.getString(R.string.path_alrams_repo));
        if (!alarmFolder.exists()) {
            alarmFolder.mkdir();
        }
        if (alarmFolder.exists()) {
            File imageNoMediaFile = new File(this.context.getString(R.string.path_alrams_repo) + "/.nomedia");
            if (imageNoMediaFile.exists()) {
                imageNoMediaFile.delete();
            }
        }
    }

    /**
     * Posts through the handler stored by startDownload; a null obj leaves message.obj unset.
     */
    public void sendHandlerMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        if (obj != null) {
            message.obj = obj;
        }
        this.handler.sendMessage(message);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stores the context and handler before the folders are created, because initContentPath and
     * the worker both read them from fields.
     */
    public void startDownload(Context context, Handler handler, final SoundInfo soundInfo) {
        this.context = context;
        this.handler = handler;
        this.soundInfo = soundInfo;
        initContentPath();

        Runnable downloader = new Runnable() {
            @Override
            public void run() {

                try {
                    downloadAudio(soundInfo);
                } catch (Exception e) {
                    // Exceptions from downloadAudio, such as a failed connection or file creation,
                    // reach the handler as received_failed.
                    sendHandlerMessage(R.id.received_failed, null);
                }
            }
        };
        new Thread(downloader).start();
    }
}
