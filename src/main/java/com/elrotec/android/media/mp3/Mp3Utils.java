/*
 * Registers an audio file as music in the external MediaStore audio table and asks the media
 * scanner to scan it. Rows are matched by exact title. A MediaPlayer is prepared on the file only
 * to read its duration for a new row.
 */
package com.elrotec.android.media.mp3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class Mp3Utils {
	private static final String TAG = "[BellUtils]";

	/**
	 * Registers filePath as music under title. An existing row with that title only gets DATA and
	 * IS_MUSIC updated, while a new row gets full metadata. Either way the scanner is asked to
	 * scan the file.
	 */
	public static void setMp3InPhone(final Context context, final String title, final String filePath) {
		Uri newUri = null;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		File mp3File = new File(filePath);

        // Prepared only so getDuration can be read. setDataSource or prepare failures are printed,
        // and the method carries on to the zero fallback below.
        MediaPlayer mediaplayer = new MediaPlayer();

        try                                        
        {

            mediaplayer.setDataSource(filePath);                                                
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
		// Put before the branch, so both the update and the insert write it, e.g. /sdcard/a.mp3 is
		// stored as /mnt/sdcard/a.mp3.
		values.put(MediaStore.MediaColumns.DATA, "/mnt" + mp3File.getAbsolutePath());

        
		// Only the first row with a matching title is used, and its file path is not compared with
		// filePath.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"title=?", new String[] { String.valueOf(title) }, null);

		Uri audioUrl = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
		
		if (cursor != null && cursor.getCount() != 0) {
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);
			
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			
	 			// For a found row with _ID 7, the URI becomes EXTERNAL_CONTENT_URI with "/7"
	 			// appended. The update is keyed by both this URI and an _ID selection.
	 			newUri = Uri.withAppendedPath(audioUrl, "" + id);

				context.getContentResolver().update(newUri, values, 
						MediaStore.MediaColumns._ID + "=?",
						new String[] { String.valueOf(id) });
		
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File)));
			}
		} else {
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
			values.put(MediaStore.MediaColumns.SIZE, mp3File.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");

	        try{
	            // When prepare failed, getDuration may throw, and 0 is stored instead.
	            values.put("duration", mediaplayer.getDuration());                        
	        }catch(Exception e){
	            values.put("duration", 0);
	        }
	        
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File)));
		}
		// The cursor and the player are let go on every path.
		if (cursor != null) cursor.close();
		mediaplayer.release();
	} 
}
