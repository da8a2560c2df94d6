/*
 * A single shared instance downloads audio from a URL on a background thread and plays it with
 * MediaPlayer, or plays a file already on the device. For streaming, downloadAudioIncrement writes
 * the whole response to a cache file. It then posts work to its handler, which copies that file to
 * a numbered playingMedia file, builds and starts a player from the copy, and deletes the download
 * file. Progress reaches the caller as Message codes on the callback handler (0, 1, 2, 3 and
 * R.id.received_failed), while a self-rescheduling one-second runnable moves the SeekBar and the
 * elapsed-time text. The three-argument startStreaming and startDownloading read context and
 * callbackHandler, so one of the overloads that sets them must be called first. The interrupted
 * flag is shared by both download loops.
 */
package com.elrotec.android.bell365hybrid.media;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrotec.android.ui.DialogUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMediaPlayer {
	
	private static final String TAG = "[DownloadMediaPlayer]";
	
	private static final int INTIAL_KB_BUFFER = 10 * 12;	//KiloByteSize
	
	/**
	 * Created eagerly; every caller of getInstance shares this one player, its files, handlers and
	 * flags.
	 */
	private static DownloadMediaPlayer 				downloadMediaPlayer = new DownloadMediaPlayer();
	
	private ImageButton 							playButton;
	private SeekBar									progressBar;
	private TextView								textPlayed;
	private Dialog									progressDialog;

	private MediaPlayer 							mediaPlayer;
	private int 									totalKbRead = 0;
	/**
	 * Created with the no-argument constructor while the singleton is built, so it is bound to
	 * that thread's Looper; all player and view updates are posted through it.
	 */
	private final Handler 							handler = new Handler();
	private Handler 								callbackHandler = null;
	private Context 								context;

	private long 									mediaLengthInKb, mediaLengthInSeconds;
	
	/**
	 * The file the current download writes to; startMediaPlayer and transferBufferToMediaPlayer
	 * copy from it, and fireDataFullyLoaded or cancelDownloadAutio delete it.
	 */
	private File 									downloadingMediaFile;
	/**
	 * Polled after each chunk by both download loops and checked again before their success
	 * messages.
	 */
	private boolean 								isInterrupted;
	
	/**
	 * Suffix for the playingMedia<n>.dat copies; each copy takes the current value and then
	 * increments it.
	 */
	private int 									counter = 0;
	
	public static DownloadMediaPlayer getInstance(){
		return downloadMediaPlayer;
	}
	
	/**
	 * Keeps whatever progress bar an earlier call set, then starts with zero lengths.
	 */
	public void startStreaming(Context context, Handler callbackHandler, String mediaUrl) throws IOException {
		this.context = context;
		this.callbackHandler = callbackHandler;
		startStreaming(mediaUrl, 0, 0);
	}
	
	public void startStreaming(Context context, Handler callbackHandler, String mediaUrl, SeekBar progressBar) throws IOException {
		this.context = context;
		this.callbackHandler = callbackHandler;
		this.progressBar = progressBar;
		startStreaming(mediaUrl, 0, 0);
	}

	/**
	 * Any current player is released before the thread starts. An IOException inside the thread is
	 * dropped here, while failures caught inside downloadAudioIncrement have already sent
	 * R.id.received_failed.
	 */
	public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
		this.mediaLengthInKb = mediaLengthInKb;
		this.mediaLengthInSeconds = mediaLengthInSeconds;
		closeMediaPlayer();
		Runnable r = new Runnable() {
			public void run() {
				try {
					downloadAudioIncrement(mediaUrl);
				} catch (IOException e) {
				}
			}
		};
		// Each call starts a new thread; an earlier download thread keeps running until it sees
		// the interrupted flag.
		new Thread(r).start();
	}

	/**
	 * Plays on the calling thread; nothing is downloaded and the interrupted flag is not
	 * consulted.
	 */
	public void startLocal(Context context, Handler callbackHandler, String path, SeekBar progressBar){
		this.context = context;
		this.callbackHandler = callbackHandler;
		this.progressBar = progressBar;
		startSaveFileMediaPlayer(path);
	}

	/**
	 * 개별 음원 다운로드.
	 */
	public void startDownloading(final int songId, final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
		this.mediaLengthInKb = mediaLengthInKb;
		this.mediaLengthInSeconds = mediaLengthInSeconds;
		closeMediaPlayer();
		Runnable r = new Runnable() {
			public void run() {
				try {
					downloadAudio(songId, mediaUrl);
				} catch (IOException e) {
					// The caller hears of a failed connection or download too.
					Message.obtain(callbackHandler, R.id.received_failed).sendToTarget();
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Sends what 0 on start, and R.id.received_failed on error, which ends it there. Otherwise,
	 * when not interrupted, it then sends 1 and starts playback. The data goes to
	 * downloadingMedia.dat in the cache directory, which is emptied first. The interrupted flag is
	 * only checked after a chunk is written, so at least one read always happens. The flag must be
	 * reset with setInterrupted(false) before a new download, or the loop stops after its first
	 * chunk.
	 */
	public void downloadAudioIncrement(String mediaUrl) throws IOException {
		// Both counters restart at zero on each call.
		int totalBytesRead = 0, incrementalBytesRead = 0;
		
		// Sent before connecting, so the caller sees 0 even when the connection fails next.
		Message.obtain(callbackHandler, 0).sendToTarget();

		InputStream inputStream = null;
		File cacheFile = null;
		FileOutputStream out = null;
		
		try {
			URLConnection urlConn = new URL(mediaUrl).openConnection();
			
			urlConn.connect();
			inputStream = urlConn.getInputStream();
			// Fixed name in the cache directory; it is stored in downloadingMediaFile before
			// writing, so cancelDownloadAutio can delete it mid-download.
			cacheFile = new File(context.getCacheDir(), "downloadingMedia.dat");
			downloadingMediaFile = cacheFile;
			if(cacheFile.exists()){
				cacheFile.delete();
			}
			out = new FileOutputStream(cacheFile);
			
			// 2 KB chunks; a read returning -1 at end of stream, or 0, ends the loop.
			byte buf[] = new byte[2 * 1024];
			
			do {
				int numread = inputStream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				incrementalBytesRead += numread;
				// Integer division by 1000, e.g. 4096 bytes gives 4.
				totalKbRead = totalBytesRead / 1000;
			} while (!isInterrupted());
			
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including the connection and cache-file setup above, reports
			// R.id.received_failed and closes the dialog; the finally block still closes the
			// streams before the return.
			Message.obtain(callbackHandler, R.id.received_failed).sendToTarget();
			DialogUtils.closeDialog(progressDialog);
			return;
		}finally{
			if(out != null){
				out.close();
			}
			if(inputStream != null){
				inputStream.close();
			}
		}

		DialogUtils.closeDialog(progressDialog);
		if (!isInterrupted()) {
			Message.obtain(callbackHandler, 1).sendToTarget();
			// Both calls only post runnables to handler, which runs them in order, so the copy of
			// the download file made for playback happens before fireDataFullyLoaded deletes it.
			testMediaBuffer();
			fireDataFullyLoaded();
		}
	}

	/**
	 * Stores the song as <songId>.dat in the private "classics" directory. On success it sends
	 * what 1. If interrupted, the partial file is deleted and no message is sent. Connection
	 * errors are thrown before any file is touched; a read or write error deletes the partial file
	 * and is thrown as well.
	 */
	public void downloadAudio(int songId, String mediaUrl) throws IOException {
		int incrementalBytesRead = 0;

		URLConnection urlConn = new URL(mediaUrl).openConnection();

		urlConn.connect();
		InputStream inputStream = urlConn.getInputStream();
		
		// Replaces an earlier file for the same song id.
		downloadingMediaFile = new File(context.getDir("classics", Context.MODE_PRIVATE), "" + songId + ".dat");
		if(downloadingMediaFile.exists()){
			downloadingMediaFile.delete();
		}
		// Created outside the try; if opening fails, the exception goes to startDownloading's
		// catch, which reports R.id.received_failed.
		FileOutputStream out = new FileOutputStream(downloadingMediaFile);

		try {
			byte buf[] = new byte[2 * 1024];

			do {

				int numread = inputStream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
				incrementalBytesRead += numread;
				totalKbRead = incrementalBytesRead / 1000;

			} while (!isInterrupted());
		} catch (Exception e) {
			downloadingMediaFile.delete();
			// startDownloading turns this into R.id.received_failed.
			throw e;
		}finally{
			if(out != null){
				out.close();
			}
			if(inputStream != null){
				inputStream.close();
			}
		}

		// Reached only after a finished or interrupted loop; an exception skips this line.
		DialogUtils.closeDialog(progressDialog);
		if (!isInterrupted()) {
			Message message = new Message();
			message.what = 1;
			// callbackHandler is not null-checked here, so it must have been set by an earlier
			// call.
			callbackHandler.sendMessage(message);
		}else{
			downloadingMediaFile.delete();
		}
	}

	/**
	 * Deletes whichever file the last download targeted, a cache file or a classics file; it does
	 * not set the interrupted flag, so a running download loop continues.
	 */
	public void cancelDownloadAutio(){
		if((downloadingMediaFile != null) && downloadingMediaFile.exists()){
			downloadingMediaFile.delete();
		}
	}

	/**
	 * Runs on the handler's thread; the player is unaffected because it reads the playingMedia
	 * copy.
	 */
	private void fireDataFullyLoaded() {
		Runnable updater = new Runnable() {
			public void run() {
				downloadingMediaFile.delete();
			}
		};
		handler.post(updater);
	}

	/**
	 * Returns a prepared player; the listeners are attached before prepare. On completion it moves
	 * the bar to the final position, sends what 3 when a callback handler exists, and one second
	 * later shows the full duration.
	 */
	private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				setPlayedDuration();
				Message message = new Message();
				if(callbackHandler != null){
					message.what = 3;
					callbackHandler.sendMessage(message);	
				}
				// 1초 후 재생 끝 시간 표시.
				handler.postDelayed(playEndNotification, 1000);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener after an error,
				// so an error ends like a finished track.
				return false;
			}
		});
		FileInputStream fis = new FileInputStream(mediaFile);
		try {
			mPlayer.setDataSource(fis.getFD());
		} finally {
			// The player keeps its own copy of the descriptor.
			fis.close();
		}
		mPlayer.prepare();
		return mPlayer;
	}

	/**
	 * Shows the track length, not the last polled position, so the final display matches the
	 * duration; it does nothing if the player was cleared in the meantime.
	 */
	Runnable playEndNotification = new Runnable() {

		@Override
		public void run() {
			if (mediaPlayer != null) {
				try {
					
					if (progressBar != null) {
						progressBar.setProgress(mediaPlayer.getDuration());
					}
					// For example, 185000 ms shows 03:05.
					String fileDuration = getSongDurationTime(mediaPlayer.getDuration());
					if (textPlayed != null) {
						textPlayed.setText(fileDuration);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Called on each one-second tick while playing and once on completion; it also posts the text
	 * update.
	 */
	private void setPlayedDuration() {
		if (progressBar != null&& mediaPlayer != null ) {
			try {
				int progressEndTime = mediaPlayer.getCurrentPosition();
				progressBar.setProgress(progressEndTime);
			} catch (IllegalStateException e) {
			}

			fireDataPlayingUpdate();
		}
	}
	
	private void fireDataPlayingUpdate() {
		Runnable updater = new Runnable() {
			public void run() {
				// Shown when there is no player or its state rejects the position query.
				String updateTime = "00:00";
				try {
					if (mediaPlayer != null) {
						updateTime = getSongDurationTime(mediaPlayer.getCurrentPosition());
					}
				} catch (IllegalStateException e) {
				}
				if (textPlayed != null) {
					textPlayed.setText(updateTime);
				}
			}
		};
		handler.post(updater);
	}
	
	/**
	 * With no player yet, it starts one from the downloaded file and sends what 2. Any exception,
	 * a failed start included, ends this without a message. With a player, new data is swapped in
	 * only when 1000 ms or less remain. For example, a duration of 30000 at position 29200 leaves
	 * 800, so the swap happens.
	 */
	private void testMediaBuffer() {
		Runnable updater = new Runnable() {
			public void run() {
				if (mediaPlayer == null) {
					try {
						startMediaPlayer();
						Message msg = new Message();
						msg.what = 2;
						callbackHandler.sendMessage(msg);
					} catch (Exception e) {
						return;
					}
				} else {
					int mediaLeft = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
					/*
					 * If less than 1 second remains, move the buffered data
					 * into the player
					 */
					if (mediaLeft <= 1000) {
						transferBufferToMediaPlayer();
					}
				}
			}
		};
		handler.post(updater);
	}

	/**
	 * Copies the download file to the next playingMedia file, swaps in a player built from that
	 * copy, and deletes the copy from the previous swap; every exception is swallowed.
	 */
	private void transferBufferToMediaPlayer() {
		try {
			boolean wasPlaying = mediaPlayer.isPlaying();
			mediaPlayer.getCurrentPosition();
			mediaPlayer.seekTo(0);

			// With counter at 1, oldFile is playingMedia0.dat, the copy the current player uses,
			// and bufferedFile is playingMedia1.dat; counter ends at 2.
			File oldFile = new File(context.getCacheDir(), "playingMedia" + (counter - 1) + ".dat");
			
			File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");

			bufferedFile.deleteOnExit();
			
			moveFile(downloadingMediaFile, bufferedFile);
			
			mediaPlayer.pause();
			// The new player is built before the old one is released, so if creation throws,
			// mediaPlayer still refers to the unreleased old player.
			MediaPlayer oldPlayer = mediaPlayer;
			mediaPlayer = createMediaPlayer(bufferedFile);
			oldPlayer.release();
			mediaPlayer.seekTo(0);
			// Restarts if it was playing before, or if the whole new file is 1000 ms or shorter,
			// e.g. a 900 ms file.
			boolean atEndOfFile = mediaPlayer.getCurrentPosition() + 1000 >= mediaPlayer.getDuration();
			if (wasPlaying || atEndOfFile) {
				mediaPlayer.start();
			}
			
			// Deleted only after the player that read it has been released.
			oldFile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops any download loop after its current chunk and releases the player; the flag stays set
	 * afterwards.
	 */
	public void interrupt() {
		setInterrupted(true);
		stopMediaPlayer();
	}

	/**
	 * Restarts the one-second progress loop, which stops itself whenever a tick finds the player
	 * not playing.
	 */
	public void start() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
			}

			startPlayProgressUpdater();
			fireDataPlayingUpdate();
		}
	}
	
	public void pause() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
			} catch (IllegalStateException e) {
			}
		}
	}
	
	/**
	 * Replaces the reference without releasing the previous player.
	 */
	public void setMediaPlayer(MediaPlayer mPlayer) {
		this.mediaPlayer = mPlayer;
	}

	public MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}

	/**
	 * Plays a copy, not the download file itself, so the download file can be deleted afterwards.
	 * An IOException leaves mediaPlayer unchanged and is thrown on.
	 */
	private void startMediaPlayer() throws IOException {
		// The copy takes the current counter value, e.g. playingMedia0.dat on the first playback.
		File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
					
		moveFile(downloadingMediaFile, bufferedFile);

		mediaPlayer = createMediaPlayer(bufferedFile);
		mediaPlayer.seekTo(0);
		mediaPlayer.start();
		
		// The bar's maximum is set from the prepared duration before the updater starts moving it.
		initPlayProgressUpdater();
		startPlayProgressUpdater();
		fireDataPlayingUpdate();
	}

	/**
	 * Plays the given file in place. No copy is made and the file is not deleted. A file that
	 * cannot be played is reported as R.id.received_failed.
	 */
	public void startSaveFileMediaPlayer(String path) {
		// Any current player is released first, so local playback replaces a streamed one.
		closeMediaPlayer();
		File bufferedFile;
		try {
			bufferedFile = new File(path);
			
			mediaPlayer = createMediaPlayer(bufferedFile);
			mediaPlayer.start();
			
			Message msg = new Message();
			msg.what = 2;
			// Unlike testMediaBuffer, this path tolerates a missing callback handler.
			if(callbackHandler != null){
				callbackHandler.sendMessage(msg);	
			}
			
			initPlayProgressUpdater();
			startPlayProgressUpdater();
			fireDataPlayingUpdate();
		} catch (IOException e) {
			if(callbackHandler != null){
				callbackHandler.sendEmptyMessage(R.id.received_failed);
			}
		}
	}
	
	/**
	 * Releases the player in every path and clears the field, so no call reaches a released
	 * player.
	 */
	private void stopMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					try {
						mediaPlayer.prepare();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}finally{
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Used before each new download or local play; release frees the player in any state.
	 */
	private void closeMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Moves 10000 ms back, and only while playing; a paused player is left where it is.
	 */
	public void preSeek(){
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				int pos = mediaPlayer.getCurrentPosition() - 10000;
				mediaPlayer.seekTo(pos);
			}
		}
	}

	/**
	 * Moves 10000 ms forward under the same playing-only rule.
	 */
	public void nextSeek(){
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				int pos = mediaPlayer.getCurrentPosition() + 10000;
				mediaPlayer.seekTo(pos);
			}
		}
	}
	
	public void setProgressDialog(Dialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public Dialog getProgressDialog() {
		return progressDialog;
	}

	public void setInterrupted(boolean isInterrupted) {
		this.isInterrupted = isInterrupted;
	}

	public boolean isInterrupted() {
		return this.isInterrupted;
	}

	/**
	 * Copies rather than moves: oldLocation stays in place and newLocation is overwritten, so
	 * callers delete the source themselves.
	 */
	public void moveFile(File oldLocation, File newLocation) throws IOException {
		
		if (!oldLocation.exists( )) {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}
		
		BufferedInputStream reader = new BufferedInputStream( new FileInputStream(oldLocation) );
		BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
		
		try {
			byte[] buff = new byte[8192];
			int len;
			while ((len = reader.read(buff, 0, buff.length)) != -1) {
				writer.write(buff, 0, len);
			}
		} catch (IOException e) {
			// The original cause is replaced by a message naming both paths.
			throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}finally {
	        if (reader != null){
				try {
		            // The writer is closed first so its buffered bytes are flushed into
		            // newLocation.
		            writer.close();
					reader.close();
				} catch (IOException e) {
				}
	        }
	    }
	}

	/**
	 * Truncates to whole seconds, and values of 1000 or less give 00:00. For example, 61500 ms
	 * gives 61 s, shown as 01:01, and 3600000 ms gives 60:00 because hours are not split out.
	 */
	public static String getSongDurationTime(long milliseconds){
		if(milliseconds <= 1000){
			return "00:00";
		}
		String timeString = "00:00";
		long second = (milliseconds / 1000);
		long minute = second / 60;
		second = second % 60;
		
		timeString = String.format("%02d", minute) + ":" + String.format("%02d", second); 
		
		return timeString;
	}
	
	/**
	 * Each tick updates the bar and text and then calls this again, which schedules the next tick
	 * only while the player is playing, so pausing or completion ends the loop within a second.
	 */
	public void startPlayProgressUpdater() {
		boolean playing = false;
		if (mediaPlayer != null) {
			try {
				playing = mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
			}

			Runnable notification = new Runnable() {
				public void run() {
					setPlayedDuration();
					startPlayProgressUpdater();
				}
			};

			if (playing) {
				handler.postDelayed(notification, 1000);
			}
		}
	}
	
	/**
	 * The bar is in milliseconds, matching getCurrentPosition in setPlayedDuration.
	 */
	private void initPlayProgressUpdater() {
		if (progressBar != null && mediaPlayer != null) {
			progressBar.setMax(mediaPlayer.getDuration());
		}
	}
	
}
