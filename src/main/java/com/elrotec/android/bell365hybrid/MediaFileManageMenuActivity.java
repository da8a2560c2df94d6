/*
 * Settings menu. Three entries open MediaFileManageActivity with menu_index 1, 2 or 3, a checkbox
 * stores whether pushes are wanted, and the app version and market are shown. onCreate also
 * requests a version notice with AQuery, which calls receiveVersionQuery by name when done. That
 * callback fills popupMessage and updateUrl, which the update dialog and its positive button then
 * use. The push flag goes to the same preference file and key that GCMIntentService reads before
 * handling a message.
 */
package com.elrotec.android.bell365hybrid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrotec.android.util.AndroidUtil;
import com.pelvolix.android.bellsori_firstlove09.R;

import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class MediaFileManageMenuActivity extends RoboActivity implements DialogInterface.OnClickListener {
	private static final String TAG = "[MediaFileManageMenuActivity]";
	private String[] mediaFileManageMenu = {"벨소리","문자알림음","MP3"};
	private ListView mediaFileManageMenuListView = null;

	@InjectView(R.id.bell_setting_menu) private TextView bellSettingTextView;
	@InjectView(R.id.noti_setting_menu) private TextView notiSettingTextView;
	@InjectView(R.id.mp3_setting_menu) private TextView mp3SettingTextView;
	@InjectView(R.id.checkbox_push) private CheckBox pushCheckBox;
	@InjectView(R.id.current_version_name) private TextView currentVersionNameTextView;
	@InjectView(R.id.current_market_name) private TextView currentMarketName;
	@InjectView(R.id.btn_back) private ImageButton backButton;
	@InjectView(R.id.btn_home) private ImageButton homeButton;
	
	/**
	 * Filled only by receiveVersionQuery. Until a valid notice arrives it is null and the update
	 * dialog has no message.
	 */
	private String popupMessage;
	private String updateUrl;
	private String versionCodeText;
	private int recentVersionCode;
	
	private void bindUiEvent() {
		bellSettingTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaFileManageMenuActivity.this, MediaFileManageActivity.class);
				// Each entry passes its own index, matching the 1, 2 and 3 cases in
				// MediaFileManageActivity.
				intent.putExtra("menu_index", 1);
				startActivity(intent);						
			}
		});
		
		notiSettingTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaFileManageMenuActivity.this, MediaFileManageActivity.class);
				intent.putExtra("menu_index", 2);
				startActivity(intent);						
			}
		});
		
		mp3SettingTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaFileManageMenuActivity.this, MediaFileManageActivity.class);
				intent.putExtra("menu_index", 3);
				startActivity(intent);						
			}
		});
		
	    // 이전화면으로 이동
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 이전화면으로 이동한다.
				finish();
			}
		});
	    // Home화면으로 이동
	    homeButton.setOnClickListener(new View.OnClickListener(){

	    	@Override
	    	public void onClick(View v) {
				final Intent intent = new Intent(MediaFileManageMenuActivity.this, Bell365HybridMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("is_load_home", true);
				startActivity(intent);
				finish();
	    	}
	    });
	    
		// 푸시 토글 설정
		final SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name),Context.MODE_PRIVATE);
		// An unset preference shows as checked, the same default GCMIntentService uses.
		pushCheckBox.setChecked(pref.getBoolean(getString(R.string.key_push_yn), true));
		pushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// SharedPreferences에 푸시 수신 여부 저장
    			SharedPreferences.Editor editor = pref.edit();
    			editor.putBoolean(getString(R.string.key_push_yn), isChecked);
    			// commit writes synchronously, so the next push handled sees the new value.
    			editor.commit();
			}
			
		});

	    currentVersionNameTextView.setText(AndroidUtil.getPackageVersion(this));
	    currentMarketName.setText(Bell365HybridApp.CURRENT_MARKET);
	}
	
    /**
     * Both buttons report to this activity's onClick. The positive one opens the updateUrl field.
     */
    private android.app.AlertDialog showAppUpdateDialog(String updateUrl) {
    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    	builder.setTitle(R.string.label_recent_update_info);
    	builder.setMessage(popupMessage);
    	builder.setPositiveButton(R.string.label_now_update, this);
    	builder.setNegativeButton(R.string.label_cancel, this);
    	return builder.show();
    }
    
    /**
     * Public and taking a View, the signature a layout's onClick attribute needs. It shows the
     * dialog whether or not a notice has arrived.
     */
    public void updateButtonOnClickListener(View v) {
    	showAppUpdateDialog(updateUrl);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_file_setting_menu);
		bindUiEvent();
		// AQuery fetches this URL as a JSONObject and then invokes receiveVersionQuery on this
		// activity, looked up by its name.
		new AQuery(this).ajax(getString(R.string.url_copy_version_query), JSONObject.class, this, "receiveVersionQuery");
	}

	/**
	 * The intro's rule: no answer, a missing key, or a title, comment or link_url that is "N" in any
	 * case or blank means no update, and popupMessage and updateUrl stay unset.
	 */
	public void receiveVersionQuery(String url, JSONObject json, AjaxStatus status) {
		if (json == null) {
			return;
		}
		try {
			String title = json.getString("title");
			String comment = json.getString("comment");
			String linkUrl = json.getString("link_url");
			if (!isNoNotice(title) && !isNoNotice(comment) && !isNoNotice(linkUrl)) {
				popupMessage = comment;
				updateUrl = linkUrl;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * null, "n", "N" and "  " all count as no notice; "No" does not, since only the whole string
	 * "N" matches, ignoring case.
	 */
	private static boolean isNoNotice(String value) {
		return value == null || value.equalsIgnoreCase("N") || value.trim().equals("");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button can open anything, and only when a notice supplied updateUrl.
		// Every other button just dismisses.
		if (which == android.app.AlertDialog.BUTTON_POSITIVE) {
    		dialog.dismiss();
    		if (updateUrl != null) {
    			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                startActivity(intent);
    		}
    	} else {
	        dialog.dismiss();
    	}
	}
}
