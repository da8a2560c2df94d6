/*
 * Resolves a sound id to its download details and runs preview playback inside a dialog. Both
 * lookup methods fetch a query URL built by a data object and join the response lines. They split
 * the result on '|' and fill that object, returning null on any error or when the shared interrupt
 * flag is set. The preview methods wrap DownloadMediaPlayer playback in a dialog whose close
 * button and dismissal both interrupt the player. Dismissal also notifies the caller's handler.
 */
package com.elrotec.android.bell365hybrid.media.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elrotec.android.bell365hybrid.data.BellInfo;
import com.elrotec.android.bell365hybrid.data.Mp3Info;
import com.elrotec.android.bell365hybrid.data.NotiSoundInfo;
import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.elrotec.android.security.StringEncrypter;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Bell365Mp3Info {
	private static final String TAG ="[Bell365Mp3Info]";
	
	private static Bell365Mp3Info bell365Mp3Info = new Bell365Mp3Info();
	/**
	 * volatile lets a flag set on another thread be seen by the read loops.
	 */
	private volatile boolean isInterrupt = false;
	
	private Bell365Mp3Info() {}
	
	public static Bell365Mp3Info getInstance() {
		return bell365Mp3Info;
	}
	
	/**
	 * Returns null for a missing id, for any network or parse error, and for an interrupted
	 * lookup.
	 */
	public SoundInfo getMusicMp3MediaFullPath( Context context, String bellId, String downloadType) {
		if( bellId == null) {
			Toast.makeText(context, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
			return null;
		}
		
		Mp3Info mp3 =  new Mp3Info();	
		mp3.setContext(context);
		mp3.setFileType(downloadType);
		
		String queryUrl = mp3.getMediaLocationQueryUrl(bellId);
		
		BufferedReader br = null;
		try {
			URL url = new URL(queryUrl);
			URLConnection uc = url.openConnection();
			br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String result = null;
			// Lines are joined with no separator, so line breaks in the response are dropped.
			while((result = br.readLine()) != null) {
				sb.append(result);
				// Checked once per line. The thrown exception is caught below and the result
				// becomes null.
				if(isInterrupt()) throw new InterruptedException();
			}
			// response: title|singer|size|filename|encrypted download url
			String postData = sb.toString();
			// "|" must be escaped because split takes a regex. A reply with fewer than five fields
			// fails on indexing and yields null.
			String postDataToken[] = postData.split("\\|");

			String securityKey = context.getString(R.string.security_key);
			String securityIV = context.getString(R.string.security_iv);
			StringEncrypter encrypter = new StringEncrypter(securityKey, securityIV);
			
			String title = postDataToken[0];
			String singer = postDataToken[1];
			String size = postDataToken[2];
			String filename = postDataToken[3];
			// Only the URL field is encrypted. It is decrypted with the key and IV held in string
			// resources.
			String downloadLocation = encrypter.decrypt(postDataToken[4]);

			mp3.setSoundId(bellId);
			mp3.setTitle(title);
			mp3.setSinger(singer);
			// A non-numeric size throws NumberFormatException, which also yields null.
			mp3.setFileSize(Integer.parseInt(size));
			mp3.setFileName(filename);
			mp3.setDownloadUrl(downloadLocation);
			
			// A second check discards a result when the interrupt arrives after the last line is
			// read.
			if(isInterrupt()) throw new InterruptedException();
		} catch (Exception e) {
			mp3 = null;
		} finally {
			closeReader(br);
		}
		
		return mp3;
	}
	
	/**
	 * downType 1 selects a ringtone and 2 a notification sound. Any other value returns null with
	 * no toast and no request.
	 */
	public SoundInfo getRingtoneMp3MediaFullPath(Context context, String bellId, int downType) {
		if( bellId == null) {
			Toast.makeText(context, R.string.message_unknown_bell_id, Toast.LENGTH_SHORT).show();
			return null;
		}
		
		SoundInfo soundInfo = null;
		if(downType == 1) {
			BellInfo bellInfo = new BellInfo();
			soundInfo = bellInfo;
			bellInfo.setContext(context);
		} else if(downType == 2) {
			NotiSoundInfo notiSoundInfo = new NotiSoundInfo();
			soundInfo = notiSoundInfo;
			notiSoundInfo.setContext(context);
		} else {
			return soundInfo;
		}
		
		String queryUrl = soundInfo.getMediaLocationQueryUrl(bellId);		
		
		BufferedReader br = null;
		try {
			URL url = new URL(queryUrl);
			URLConnection uc = url.openConnection();
			br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String result = null;
			while((result = br.readLine()) != null) {
				sb.append(result);
				if(isInterrupt()) throw new InterruptedException();
			}
			// response: download url|title
			String postData = sb.toString();
			// Two fields, URL then title. Unlike the music lookup, the URL is used as sent.
			String[] postDataToken = postData.split("\\|");
			
			String downloadLoc = postDataToken[0];
			String title = postDataToken[1];
			soundInfo.setSoundId(bellId);
			soundInfo.setDownloadUrl(downloadLoc);
			soundInfo.setTitle(title);

			if(isInterrupt()) throw new InterruptedException();
		} catch (Exception e) {
			soundInfo = null;
		} finally {
			closeReader(br);
		}
		return soundInfo;
	}
	
	
	// Closing the reader closes the connection's stream too.
	private static void closeReader(BufferedReader br) {
		try {
			if (br != null) br.close();
		} catch (IOException e) {
		}
	}
	
	public boolean isInterrupt() {
		return isInterrupt;
	}
	
	/**
	 * Neither lookup method clears this flag. Once true, every later lookup returns null until it
	 * is set back to false.
	 */
	public void setInterrupt(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
	}
	
	/**
	 * The dialog is shown before playback starts. The player's interrupted flag is cleared first
	 * so startLocal is not stopped at once. callback may be null.
	 */
	public Dialog startLocalSoundPreviewPlay(Context context, final Handler callback, String filePath) {
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View previewDlgView = factory.inflate(R.layout.dialog_sound_play_popup, null);
		SeekBar progressBar = (SeekBar) previewDlgView.findViewById(R.id.bell_preview_play_progressbar);
		
		AlertDialog.Builder playAlertDialog = new AlertDialog.Builder(context);
		playAlertDialog.setView(previewDlgView);
		// dismiss also triggers the dismiss listener, so interrupt runs a second time there.
		playAlertDialog.setPositiveButton(R.string.label_dialog_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DownloadMediaPlayer.getInstance().interrupt();
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = playAlertDialog.create();
		dialog.setTitle(R.string.labal_preview_play_title);
		dialog.show();
		
		dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				DownloadMediaPlayer.getInstance().interrupt();
				if(callback != null) Message.obtain(callback, R.id.dismissed_previewplay_dialog).sendToTarget();
			}
		});
		
		DownloadMediaPlayer.getInstance().setInterrupted(false);
		DownloadMediaPlayer.getInstance().startLocal(context, callback, filePath, progressBar);
		return dialog;
	}
	
	public Dialog startMp3Download(Context context, Handler callback, Mp3Info mp3Info) {		
		
		String filePath = context.getString(R.string.path_mp3_repo) + "/" + mp3Info.getTitle() + ".mp3";
		File mp3File = new File(filePath);
		
		boolean startDownload = false;
		int savePoint = 0;
		if(mp3File.length() < mp3Info.getFileSize()) startDownload = true;
		if(mp3File.exists() && startDownload) savePoint = (int)mp3File.length();
		
		return null;
	}
	
	/**
	 * Unlike the local variant, the dialog is returned unshown, and the caller must show it. If
	 * startStreaming throws IOException, the built dialog is still returned.
	 */
	public Dialog startSoundPreviewPlay(Context context, final Handler callback, SoundInfo soundInfo) {
		Dialog dialog = null;
		
		LayoutInflater factory;
		View previewDlgView;
		SeekBar progressBar;
		AlertDialog.Builder previewPlayDialog;
		try {
			factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			previewDlgView = factory.inflate(R.layout.dialog_sound_play_popup, null);
			progressBar = (SeekBar) previewDlgView.findViewById(R.id.bell_preview_play_progressbar);
			
			previewPlayDialog = new AlertDialog.Builder(context);
			previewPlayDialog.setView(previewDlgView);
			previewPlayDialog.setPositiveButton(R.string.label_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DownloadMediaPlayer.getInstance().interrupt();
					dialog.dismiss();
				}
			});
			
			dialog = previewPlayDialog.create();
			dialog.setTitle(R.string.labal_preview_play_title);
			
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					DownloadMediaPlayer.getInstance().interrupt();
					Message.obtain(callback, R.id.dismissed_previewplay_dialog).sendToTarget();
				}
			});
			
			DownloadMediaPlayer.getInstance().startStreaming( context, callback, soundInfo.getDownloadUrl(), progressBar);
			
		} catch(IOException ie) {
			ie.printStackTrace();
		}
		return dialog;
	}
}
