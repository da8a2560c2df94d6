/*
 * A process-wide downloader saves a remote sound file into the MP3 repository folder and reports
 * the outcome through an Android Handler. startDownload stores the context and handler, creates
 * the folder chain, and then runs downloadAudio on a new thread. downloadAudio and
 * sendHandlerMessage read those stored fields, so startDownload must run first. Success and
 * failure arrive as messages tagged with the received_succeeded and received_failed ids.
 */
package com.elrotec.android.bell365hybrid.media.mp3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Bell365Mp3Downloader {
	private static final String TAG = "[BellDownloader]";
	private static Bell365Mp3Downloader mp3Downloader = new Bell365Mp3Downloader();
	
	private Context context;
	private Handler handler;
	
	private long startPosition = 0;
	private int totalKbRead = 0;
	
	private SoundInfo soundInfo;
	private File downloadingMediaFile = null;
	
	private Bell365Mp3Downloader() {}
	/**
	 * The static field is already filled when the class loads, so the null check here only matters
	 * if that field is ever cleared.
	 */
	public static Bell365Mp3Downloader getInstance() {
		if(mp3Downloader == null) mp3Downloader = new Bell365Mp3Downloader();
		return mp3Downloader;
	}
	
	/**
	 * Blocks the calling thread until the whole body is copied. Errors from the URL or connection
	 * propagate to the caller, while read and write errors become a failed message.
	 */
	public void downloadAudio(SoundInfo soundInfo) throws Exception{
		URL url = new URL(soundInfo.getDownloadUrl());
		URLConnection cn = url.openConnection();
		cn.connect();
		InputStream stream = cn.getInputStream();
		if(stream == null) {
			sendHandlerMessage(R.id.received_failed, null);
		} else {

			String title = soundInfo.getTitle();
			String mp3FileName = context.getString(R.string.path_mp3_repo) + "//" 
					+ title + ".mp3";
			
			File mp3FileCandidate = new File(mp3FileName);
			// The title comes from the server and could hold ".." segments. The resolved path must
			// stay under the repository folder, or nothing is written.
			if(!isInsideFolder(new File(context.getString(R.string.path_mp3_repo)), mp3FileCandidate)) {
				stream.close();
				sendHandlerMessage(R.id.received_failed, null);
				return;
			}
			
			// The path is recorded before any bytes arrive, so the success message carries the
			// final location.
			soundInfo.setSavedFilePath(mp3FileName);
			
			downloadingMediaFile = mp3FileCandidate;
			if(downloadingMediaFile.exists()) downloadingMediaFile.delete();
			
			FileOutputStream ofileOutStream;
			try {
				ofileOutStream = new FileOutputStream(downloadingMediaFile);
			} catch(IOException e) {
				// The file can't be created: the stream is closed here too.
				stream.close();
				throw e;
			}
			try {
				byte buf[] = new byte[2048];
				int totalRead = 0;
				do {
					int numread = stream.read(buf);
					// read returns -1 at end of stream. A zero result is also treated as the end.
					if (numread <= 0) {
						// end of stream: the whole file has been written
						sendHandlerMessage(R.id.received_succeeded, soundInfo);
						break;
					}
					ofileOutStream.write(buf, 0, numread); 
		            totalRead += numread;
		            // Integer division by 1000, so 2500 bytes read gives 2.
		            totalKbRead = totalRead / 1000;
				} while (true);
			} catch(Exception e) {
				sendHandlerMessage(R.id.received_failed, null);
			} finally {
				if(ofileOutStream != null) ofileOutStream.close();
				if(stream != null) stream.close();
		    }
		}
	}
	
	/**
	 * Both paths are canonicalised first, so "." and ".." segments are resolved before the prefix
	 * check.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as /repo2/a.mp3 from matching the base
		// /repo.
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * mkdir creates only the last path element, so the folders are created parent first, in this
	 * order.
	 */
	public void initContentPath() {
		File bell365Path = new File(context.getString(R.string.path_bell365)); 
		if(!bell365Path.exists()) bell365Path.mkdir();
	   
	    File mediaPath = new File(context.getString(R.string.path_media)); 
	    if(!mediaPath.exists()) mediaPath.mkdir(); 

	    File audioPath = new File(context.getString(R.string.path_audio)); 
	    if(!audioPath.exists()) audioPath.mkdir(); 
	    
	    File mp3RepoPath = new File(context.getString(R.string.path_mp3_repo)); 
	    if(!mp3RepoPath.exists()) mp3RepoPath.mkdir(); 
	    
	    if(mp3RepoPath.exists()){
	    	// Deleting ".nomedia" lets the Android media scanner index the saved files.
	    	File nomediaFile = new File(context.getString(R.string.path_mp3_repo)+ "/.nomedia"); 
	    	if(nomediaFile.exists()) nomediaFile.delete();
	    }
	
	}
	
	public void sendHandlerMessage(int what, Object obj) {
		Message message = new Message();
		message.what = what;
		// With a null obj, message.obj keeps its default.
		if(obj != null) message.obj = obj;
		handler.sendMessage(message);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void startDownload(Context context, Handler handler, final SoundInfo soundInfo, long startPosition) {
		this.context = context;
		this.handler = handler;
		this.soundInfo = soundInfo;
		this.startPosition = startPosition;
		initContentPath();
		Runnable r = new Runnable() {
			public void run() {
				try {
					downloadAudio(soundInfo);
				} catch(Exception e) {
					// Any exception from downloadAudio, including a bad URL, becomes a failed
					// message on the handler.
					sendHandlerMessage(R.id.received_failed, null);
				}
			}
		};
		new Thread(r).start();
	}
}
