/*
 * Lists the stored media files of one type, chosen by the "menu_index" extra (1, 2 or 3, default
 * 1), and drops entries when item actions report back. onCreate sets the title, builds the
 * MediaFileManagerHandler and MediaFileManager, binds views, shows a progress dialog, then posts
 * the load 200 ms later on the main thread. The loaded list is appended to mediaInfos, the list
 * given to the adapter, and MEDIA_INFO_LOADING_END shows either the list or the empty text and
 * closes the dialog. Removal requests come back through mediaFileUpdateRequestHandler, which the
 * MediaFileManagerHandler receives at creation.
 */
package com.elrotec.android.bell365hybrid;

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

import com.elrotec.android.bell365hybrid.adapter.MediaFileAdapter;
import com.elrotec.android.bell365hybrid.handler.MediaFileManagerHandler;
import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.elrotec.android.bell365hybrid.util.MediaFileManager;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.util.ArrayList;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class MediaFileManageActivity extends RoboActivity {
	private static final String TAG = "[MediaFileManageActivity]";
	
	/**
	 * Dialog id passed to showDialog and dismissDialog, and matched in onCreateDialog to build the
	 * progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	
	private MediaFileAdapter mediaAdapter = null;
	private ListView mediaListView = null;
	private MediaFileManager mediaFileManager = null;
	private TextView noHaveMediaFileTextView = null;
	
	@InjectView(R.id.title_media_file_manage) private TextView titleTextView;
	/**
	 * Values 1, 2 and 3 select the title and the empty-state label. Only 3 switches loading to the
	 * mp3 list.
	 */
	private int mediaType = 1;
	private ProgressDialog progressDialog = null;
	private MediaFileManagerHandler mediaFileManagerHandler = null;
	/**
	 * The same list object is handed to the adapter in bindUiEvent, and loaded items are appended
	 * to it, so notifyDataSetChanged is enough to show them.
	 */
	private ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
	/**
	 * MEDIA_INFO_LOADING_END means loading finished: show the list or the empty-state text, then
	 * close the progress dialog. MEDIA_INFO_UPDATE_START shows the dialog again.
	 */
	Handler mediaInfoLoadingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case MediaInfo.MEDIA_INFO_LOADING_END:
            	// With no files, the list is hidden and the type-specific empty text set in
            	// bindUiEvent is shown.
            	if (mediaInfos.size() > 0) {
            		mediaAdapter.notifyDataSetChanged();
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
	
	/**
	 * Must run after mediaFileManagerHandler is assigned, because the adapter's callback is set
	 * from that field here.
	 */
	private void bindUiEvent() {
		mediaListView = (ListView)findViewById(R.id.media_file_list);
		mediaAdapter = new MediaFileAdapter(this, -1, mediaInfos);
		mediaAdapter.setCallback(mediaFileManagerHandler);
		mediaListView.setAdapter(mediaAdapter);

		noHaveMediaFileTextView = (TextView)findViewById(R.id.media_file_no_have);
		
		// 1: 벨소리, 2: 알림음, 3: Mp3
		switch (mediaType) {
		case 1:
			noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "벨소리"));
			break;
		case 2:
			noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "알림음"));
			break;
		case 3:
			noHaveMediaFileTextView.setText(getString(R.string.message_no_have_media_info, "Mp3"));
			break;
		default:
			noHaveMediaFileTextView.setText(R.string.label_media_file_menu_list);
		}
		
	    final ImageButton backButton = (ImageButton)findViewById(R.id.back_btn); 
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
				// Goes back to the main screen, reusing it when it is already on top, with the
				// extra "is_load_home" set to true.
				final Intent intent = new Intent(MediaFileManageActivity.this, Bell365HybridMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("is_load_home", true);
				startActivity(intent);
				finish();
	    	}
	    });
	}
	
	private void initTitle() {
		// Any other type leaves the title text from the layout unchanged.
		if( mediaType == 1){
			titleTextView.setText("벨소리");
		} else if( mediaType == 2 ){
			titleTextView.setText("알림음");
		} else if( mediaType == 3){
			titleTextView.setText("Mp3");
		}
	}
	
	private ArrayList<MediaInfo> loadMediaFile(int menuIndex) {
		ArrayList<MediaInfo> mediaInfoList = null;
		// Type 3 reads the app's mp3 list. Types 1 and 2 are passed to getMediaFileInfos as the
		// type to query.
		if (menuIndex==3) {
				mediaInfoList = mediaFileManager.getBell365Mp3FileInfos();
		} else {
			mediaInfoList = mediaFileManager.getMediaFileInfos(menuIndex);
		}
		
		return mediaInfoList;
	}
	
	Handler mediaFileUpdateRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // These messages carry, in msg.obj, the MediaInfo to remove from the list.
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
	    
		final Intent intent = getIntent();
	    // A missing extra means type 1.
	    mediaType = intent.getIntExtra("menu_index", 1);
	    initTitle();
	    // Built before bindUiEvent because the adapter receives this handler as its callback.
	    mediaFileManagerHandler = new MediaFileManagerHandler(this, mediaFileUpdateRequestHandler);
		mediaFileManager = new MediaFileManager(this);
		bindUiEvent();
		
		showDialog(PROGRESS_DIALOG);
		// The delay lets the progress dialog appear before loading starts. The load itself still
		// runs on the main thread through this handler.
		mediaInfoLoadingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<MediaInfo> mediaInfoList = loadMediaFile(mediaType);
				mediaInfos.addAll(mediaInfoList);
				
            	// Sent as a message so the list-or-empty decision and the dialog dismissal stay in
            	// one place in handleMessage.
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
		// Back on key-down finishes the screen at once. Every other key or action gets the default
		// handling.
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
	public void onPause() {
		super.onPause();
		// Stops any preview playing in the shared player when the screen is left.
		DownloadMediaPlayer.getInstance().interrupt();
	}
	
	/**
	 * Runs on the main thread, called from mediaFileUpdateRequestHandler; it removes the entry
	 * from the adapter and redraws the list.
	 */
	public void updateMediaFileList(MediaInfo v) {
		mediaAdapter.remove(v);
		mediaAdapter.notifyDataSetChanged();
	}
}
