/*
 * Mp3-only version of the media file screen. It reuses the activity_media_file_manage layout,
 * fills an Mp3FileAdapter from MediaFileManager.getBell365Mp3FileInfos, and removes entries when
 * Mp3FileManageHandler reports back through mediaFileUpdateRequestHandler. onCreate builds the
 * handler and manager first, binds views, shows the progress dialog and posts the load 200 ms
 * later. Loaded items are appended to mediaInfos, the list given to the adapter, and
 * MEDIA_INFO_LOADING_END picks list or empty text and closes the dialog. Pausing interrupts the
 * shared DownloadMediaPlayer.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotec.android.bell365hybrid.adapter.Mp3FileAdapter;
import com.elrotec.android.bell365hybrid.handler.Mp3FileManageHandler;
import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.elrotec.android.bell365hybrid.util.MediaFileManager;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.util.ArrayList;

public class Mp3FileManageActivity extends Activity {
	
	private static final String TAG = "[Mp3FileManageActivity]";
	/**
	 * Dialog id used by showDialog and dismissDialog and matched in onCreateDialog.
	 */
	protected static final int PROGRESS_DIALOG = 0;

	private Mp3FileAdapter mp3Adapter = null;
	private ListView mediaListView = null;
	private TextView noHaveMediaFileTextView = null;
	private MediaFileManager mediaFileManager = null;
	
	private Mp3FileManageHandler mp3FileManagerHandler = null;
	private ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
	
	private void bindUiEvent() {
		mediaListView = (ListView)findViewById(R.id.media_file_list);
		mp3Adapter = new Mp3FileAdapter(this, -1, mediaInfos);
		// The callback is the handler created in onCreate, so this method must run after that
		// assignment.
		mp3Adapter.setCallback(mp3FileManagerHandler);
		mediaListView.setAdapter(mp3Adapter);

		noHaveMediaFileTextView = (TextView)findViewById(R.id.media_file_no_have);
		// The empty-state text is always the mp3 wording, because this screen loads only mp3
		// files.
		noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "Mp3"));
		
	    ImageButton backButton = (ImageButton)findViewById(R.id.back_btn); 
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 이전화면으로 이동한다.
				finish();
			}
		});
	    final ImageButton btnHome = (ImageButton)findViewById(R.id.btn_home);
	    btnHome.setOnClickListener(new View.OnClickListener(){

	    	@Override
	    	public void onClick(View v) {
				// Goes back to the main screen, reusing it when already on top, with
				// "is_load_home" set to true.
				final Intent intent = new Intent(Mp3FileManageActivity.this, Bell365HybridMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("is_load_home", true);
				startActivity(intent);
				finish();
	    	}
	    });
	}

	/**
	 * MEDIA_INFO_LOADING_END ends loading: show the list or the empty text, then close the progress
	 * dialog. MEDIA_INFO_UPDATE_START shows the dialog again.
	 */
	Handler mediaInfoLoadingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case MediaInfo.MEDIA_INFO_LOADING_END:
            	// An empty result hides the list and shows the mp3 empty text.
            	if (mediaInfos.size() > 0) {
            		mp3Adapter.notifyDataSetChanged();
            		mediaListView.setVisibility(View.VISIBLE);
            		noHaveMediaFileTextView.setVisibility(View.GONE);
            	} else {
            		noHaveMediaFileTextView.setVisibility(View.VISIBLE);
            		mediaListView.setVisibility(View.GONE);
            	}
            	dismissDialog(PROGRESS_DIALOG);
                break;
            case MediaInfo.MEDIA_INFO_UPDATE_START:
            	showDialog(PROGRESS_DIALOG);
        	break;
            default:
                break;
			}
			super.handleMessage(msg);
		}
	}; 
	
	Handler mediaFileUpdateRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // These messages carry, in msg.obj, the MediaInfo to remove.
            case R.id.update_media_file:
            	MediaInfo mediaInfo = (MediaInfo)msg.obj;
            	updateMediaFileList(mediaInfo);
                break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_file_manage);
		
		mp3FileManagerHandler = new Mp3FileManageHandler(this, mediaFileUpdateRequestHandler);
		mediaFileManager = new MediaFileManager(this);
		
		bindUiEvent();
		
		showDialog(PROGRESS_DIALOG);
		// The delay lets the progress dialog appear first. Loading then runs on the main thread.
		mediaInfoLoadingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<MediaInfo> mediaInfoList = mediaFileManager.getBell365Mp3FileInfos();
				mediaInfos.addAll(mediaInfoList);
            	// Sent as a message so the list-or-empty choice and the dialog dismissal stay in
            	// handleMessage.
            	mediaInfoLoadingHandler.sendEmptyMessage(MediaInfo.MEDIA_INFO_LOADING_END);
			}
		}, 200L);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
        case PROGRESS_DIALOG:
        	dialog = ProgressDialog.show(this, "", getString(R.string.message_loading_wait), true);
            break;
        default:
        	dialog = super.onCreateDialog(id);
            break;
        }
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down finishes at once. Other keys and actions get the default handling.
		switch( event.getAction() ) {
		case KeyEvent.ACTION_DOWN:
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
			}
		case KeyEvent.ACTION_UP:
		default:
			return super.onKeyDown(keyCode, event);
	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any preview playing in the shared player.
		DownloadMediaPlayer.getInstance().interrupt();
	}
	
	/**
	 * Runs on the main thread via mediaFileUpdateRequestHandler; it drops the entry from the
	 * adapter and redraws.
	 */
	public void updateMediaFileList(MediaInfo v) {
		mp3Adapter.remove(v);
		mp3Adapter.notifyDataSetChanged();
	}
}
