/*
 * Registers an audio file in the external MediaStore audio table and can make it the device
 * default for a RingtoneManager sound type. Both overloads follow the same path. A MediaPlayer is
 * prepared on the file only to read its duration, and a ContentValues row is built. The table is
 * then queried by exact title: an existing row's id is reused, and a missing title leads to an
 * insert. A scan-file broadcast is sent for the file, and RingtoneManager points the chosen
 * default at the resulting content URI.
 */
package com.elrotec.android.media.bell;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class BellUtils {
	private static final String TAG = "[BellUtils]";
	
	/**
	 * Always makes the result the default ringtone. When a row titled bellName already exists, its
	 * URI is used and the values built here are never written to it. Otherwise the values are
	 * inserted as a new row.
	 */
	public static void setBellInPhone(final Context context, final String bellName, final String bellPath) {
		
		Uri newUri = null;
		File bellFile = new File(bellPath);

        // The player is only used to read the duration, once prepared. If setDataSource or prepare
        // fails, the catch below stores 0 when getDuration throws.
        MediaPlayer mediaplayer = new MediaPlayer();

        try                                        
        {

            mediaplayer.setDataSource(bellPath);                                                
            mediaplayer.prepare();
        }
        catch( IllegalArgumentException e )                
        {
            e.printStackTrace();
        }
        catch( IllegalStateException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        // The stored path is the absolute path with "/mnt" in front, e.g. /sdcard/b.mp3 is stored
        // as /mnt/sdcard/b.mp3.
        values.put(MediaStore.MediaColumns.DATA, "/mnt" + bellFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, bellName);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, bellName);
		values.put(MediaStore.MediaColumns.SIZE, bellFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        try{
            values.put("duration", mediaplayer.getDuration());                        
        }catch(Exception e){
            values.put("duration", 0);
        }
        // Released right after the duration is read, since nothing later uses the player.
        mediaplayer.release();
		// The row is flagged as a ringtone only, with the alarm, notification and music flags
		// false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
		// The match is on title alone, so the file path of a found row is never compared with
		// bellPath.
		Cursor cursor = context.getContentResolver().query(
			uri, null,
			"title=?", new String[] { String.valueOf(bellName) }, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			// For a found row with _ID 42, the URI becomes EXTERNAL_CONTENT_URI with "/42"
			// appended.
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
	 	} else {
	 		newUri = context.getContentResolver().insert(uri, values);
	 	}
		if (cursor != null) cursor.close();
	
		// Sent on both branches, after the row is chosen, so the scanner rescans the file on disk.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bellFile)));
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
	}

	/**
	 * Registers bellPath for one type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM) and sets
	 * that type's default when isActualDefaultRingtoneUri is true. A bellType outside these three
	 * sets no type flag and no default. content starts as the table URI and is replaced by the URI
	 * of the updated or inserted row.
	 */
	public static void setBellInPhone(final Context context, final String bellName, final String bellPath, final int bellType, final boolean isActualDefaultRingtoneUri) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		File bellFile = new File(bellPath);

        MediaPlayer mediaplayer = new MediaPlayer();

        try                                        
        {

            mediaplayer.setDataSource(bellPath);                                                
            mediaplayer.prepare();
        }
        catch( IllegalArgumentException e )                
        {
            e.printStackTrace();
        }
        catch( IllegalStateException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"title=?", new String[] { String.valueOf(bellName) }, null);

		Uri audioUrl = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
		Uri content = uri;
		// Existing row: values only carries flags to set, so update leaves the row's other columns
		// as they are.
		if (cursor != null && cursor.getCount() != 0) {
			switch (bellType) {
			case RingtoneManager.TYPE_RINGTONE:
				// Only the requested type's flag is written true here. The other types' flags are
				// not written, so the row keeps them, e.g. an alarm row made a ringtone stays an
				// alarm too.
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				break;
			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
			}

			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				
				// The row's current notification and ringtone flags are carried into values as
				// true. For example, a row with IS_RINGTONE=1 updated for TYPE_ALARM ends with
				// both flags set.
				if (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) == 1) {
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				}
				
				if (cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)) == 1) {
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				}
				
				content = Uri.withAppendedPath(audioUrl, "" + id);

				// The cursor is closed before update, and any exception from update is dropped.
				// content already names the row, so the default can still be set below.
				try {
					cursor.close();

					context.getContentResolver().update(content, values, 
							MediaStore.MediaColumns._ID + "=?",
							new String[] { String.valueOf(id) });
				} catch (Exception ex) {
				}
		
				// Sent only when moveToFirst succeeds, which a non-zero count implies.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bellFile)));
			}
		} else {
			// No row has this title, so a full row is built with the requested type's flag true
			// and the other two false.
			if (cursor != null) cursor.close();
			// Below FROYO (API 8) the raw absolute path is stored. From FROYO on, "/mnt" is prefixed as
			// in the three-argument overload.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				values.put(MediaStore.MediaColumns.DATA, bellFile.getAbsolutePath());
			} else {
				values.put(MediaStore.MediaColumns.DATA, "/mnt" + bellFile.getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.SIZE, bellFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, bellName);
			values.put(MediaStore.MediaColumns.TITLE, bellName);
	        try{
	            values.put("duration", mediaplayer.getDuration());                        
	        }catch(Exception e){
	            values.put("duration", 0);
	        }
			
			switch (bellType) {
			case RingtoneManager.TYPE_RINGTONE:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				break;
			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
			}
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
			// content takes the URI that insert returns for the new row.
			content = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bellFile)));
		}
		// Released after both branches, once the duration is no longer needed.
		mediaplayer.release();
		
		// The default is set only when asked and only for the three known types, using content
		// from whichever branch ran.
		if (isActualDefaultRingtoneUri) {
			switch (bellType) {
			case RingtoneManager.TYPE_RINGTONE:
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, content);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, content);
				break;
			case RingtoneManager.TYPE_ALARM:
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, content);
				break;
			}
		}
	}
}
