/*
 * Builds lists of MediaInfo entries for audio files. It reads them either from the MediaStore,
 * filtered by the ringtone, notification or alarm flag, or from the app's own mp3 folder on disk.
 * getMediaFileInfos first checks that RingtoneManager reports any rows, then queries the external
 * and then the internal audio tables through loadMediaInfos and joins the results.
 * getBell365Mp3FileInfos lists files directly and fills only title, size, path, uri and date. All
 * three methods need the Context from the one-argument constructor.
 */
package com.elrotec.android.bell365hybrid.util;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.elrotec.android.bell365hybrid.io.filter.Mp3FileNameFilter;
import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * ring,alarm,notification 저장소로부터 data를 가져온다.
 */
public class MediaFileManager {
	@SuppressWarnings("unused")
	private static final String TAG = "[MediaFileManager]"; //디버그 TAG
	
	private Context context = null;
	
	public MediaFileManager() {}
	
	public MediaFileManager(Context context) {
		this.context = context;
	}
	
	/** 해당 데이터를 저장소로부터 가져온다. 
	 * @param type 종류
	 * @param uri 해당 데이터 URI
	 * @return 리스트
	 */
	private ArrayList<MediaInfo> loadMediaInfos(int type, Uri uri) {
		ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
		String selection = null;
		// A type other than these three leaves selection null, so every row of the given table is
		// returned.
		if (type == RingtoneManager.TYPE_RINGTONE) {
			selection = "is_ringtone=1";
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			selection = "is_notification=1";
		} else if (type == RingtoneManager.TYPE_ALARM) {
			selection = "is_alarm=1";
		}
	
		// The date column is rewritten in SQL from Unix seconds to yyyy-MM-dd text under the name
		// date_added, so the row loop reads a ready-made date string.
		String[] projection = {
			BaseColumns._ID,
        	MediaStore.MediaColumns.TITLE,
        	MediaStore.MediaColumns.DATA,
        	MediaStore.MediaColumns.SIZE,
        	"strftime('%Y-%m-%d', date_added, 'unixepoch') AS 'date_added'",
        	MediaStore.Audio.Media.IS_RINGTONE,
        	MediaStore.Audio.Media.IS_NOTIFICATION,
        	MediaStore.Audio.Media.IS_ALARM 
        };
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, 
					projection, 
					selection, 
					null, 
					"date_added DESC");
			
			cursor.getColumnNames();
		
			int isRing = 0;
			int isNoti = 0;
			int isAlarm = 0;
			int mediaId = 0;
			StringBuffer sbTitle = new StringBuffer();
			StringBuffer sbUri = new StringBuffer();
			StringBuffer sbPath = new StringBuffer();
			StringBuffer sbSize = new StringBuffer();
			StringBuffer sbDate = new StringBuffer();
			
			while (cursor.moveToNext()) {
				isRing = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
	            isNoti = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
	            isAlarm = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
	            
	            mediaId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
	            
	            sbTitle.append(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
	            sbPath.append(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
	            sbUri.append(Uri.withAppendedPath(uri, Integer.toString(mediaId)));
	            // Size is bytes divided by 1024 with integer division, printed with group
	            // separators, e.g. 1,572,864 bytes gives "1,536k".
	            sbSize.append(String.format("%,dk", (cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))/1024)));
	            sbDate.append(cursor.getString(cursor.getColumnIndex("date_added")));
	            
	            MediaInfo info = new MediaInfo();	            
	            info.setMediaId(mediaId);
	            info.setTitle(sbTitle.toString());
	            info.setPath(sbPath.toString());
	            info.setFileSize(sbSize.toString());
	            info.setUri(sbUri.toString());
	            info.setIsRingtone(isRing);
	            info.setIsNotification(isNoti);
	            info.setIsAlarm(isAlarm);
	            info.setAddedDate(sbDate.toString());
	            list.add(info);            
	            
	            // The buffers are reused across rows and emptied after each MediaInfo is built, so
	            // no row carries text from the previous one.
	            sbTitle.delete(0, sbTitle.length());
	            sbUri.delete(0, sbUri.length());
	            sbPath.delete(0, sbPath.length());
	            sbSize.delete(0, sbSize.length());
	            sbDate.delete(0, sbDate.length());
			}	
		} finally {
			// The cursor is closed even when reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * mp3 저장소로부터 해당 앱의 mp3 파일 정보를 가져온다.
	 * @return 리스트
	 */
	public ArrayList<MediaInfo> getBell365Mp3FileInfos() {
		
		ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
		String localPath = context.getString(R.string.path_mp3_repo);
			
		SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd");
    	Calendar cal = new GregorianCalendar();
    	
    	File mp3Repo = new File(localPath);
    	File[] files = mp3Repo.listFiles(new Mp3FileNameFilter());
    	// 저장소 폴더가 없으면 listFiles()는 null을 돌려준다
    	if (files == null) {
    		return list;
    	}
			
		for (File file : files) {
			MediaInfo info = new MediaInfo();
			info.setTitle(file.getName());
			// Uses the same kilobyte format as the MediaStore path.
			info.setFileSize(String.format("%,dk", (file.length()/1024)));
			info.setPath(file.getPath());
			// Uri holds the plain file path, not a content uri. mediaId and the ringtone,
			// notification and alarm flags are left unset.
			info.setUri(file.getPath());
							
			cal.setTimeInMillis(file.lastModified());
			// The date is the file's last-modified time, formatted in the device's default time
			// zone.
			info.setAddedDate(sDate.format(cal.getTime()));
			list.add(info);
		}
		
		return list;
	}
	
	/**
	 * type에 따라 해당 데이터를 가져온다.<br/>
	 * RingtoneManager.TYPE_RINGTONE;RingtoneManager.TYPE_NOTIFICATION;RingtoneManager.TYPE_ALARM;
	 * @param type 종류
	 * @return 리스트
	 */
	public ArrayList<MediaInfo> getMediaFileInfos(int type) {
		RingtoneManager rm = new RingtoneManager(context);
		Cursor c = rm.getCursor();
	
		ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
		// When RingtoneManager reports no rows, the MediaStore is not queried and an empty list is
		// returned. The cursor is closed either way.
		if (c.getCount() > 0) {	    	
	    	c.getColumnNames();    		    		
    		c.close();
    		    		
    		// external, internal
    		Uri extUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    		Uri intUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    		
    		// External entries come first in the result, then internal ones.
    		ArrayList<MediaInfo> extList = loadMediaInfos(type, extUri);
    		if (extList != null) {
    			list.addAll(extList);
    		}
    		
    		ArrayList<MediaInfo> intList = loadMediaInfos(type, intUri);
			if (intList != null) {
				list.addAll(intList);
    		}
		} else {
			c.close();
		}
    		
		return list;
	}
	
	
}
