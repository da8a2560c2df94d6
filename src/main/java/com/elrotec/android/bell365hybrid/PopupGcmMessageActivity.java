/*
 * Reads the message, push id, link type and link URL from the extras named in CommonUtilities and
 * shows them on a title-less, transparent window. Confirm routes the link the way
 * GCMIntentService's notification does: "pageLink" opens the intro activity with the URL and push
 * extras, and any other type opens the URL with ACTION_VIEW. Here the URL is used as received,
 * with no scheme added.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.pelvolix.android.bellsori_firstlove09.R;

/**
 * Shows a push message as a dialog over a transparent window. Confirm follows the link, if there
 * is one, and any dismissal closes the activity.
 */
public class PopupGcmMessageActivity extends Activity {
	private static final String TAG = "[PopupGcmMessageBroadcastReceiver]";

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Layers the platform Theme_Panel style over the declared theme, with force on, so its
		// attributes win.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_gcm_message);
		
		String message = getIntent().getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		// A missing push id reads as 0.
		final int pushId = getIntent().getIntExtra(CommonUtilities.EXTRA_PUSH_ID, 0);
		final String linkType = getIntent().getStringExtra(CommonUtilities.EXTRA_LINK_TYPE);
		final String linkUrl= getIntent().getStringExtra(CommonUtilities.EXTRA_LINK_URL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.label_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A push without a link has nothing to open: confirm only closes it.
				if (linkUrl == null) {
					dialog.dismiss();
					return;
				}
				Intent intent = null;
				// Matches "pageLink" in any letter case. CLEAR_TOP with SINGLE_TOP reuses an intro
				// that is already on top instead of stacking another.
				if (linkType != null && linkType.equalsIgnoreCase("pageLink")) {
		            intent = new Intent(PopupGcmMessageActivity.this, Bell365HybridIntro.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            intent.setData(Uri.parse(linkUrl));
		            intent.putExtra(getString(R.string.key_push_id), pushId);
		            intent.putExtra(getString(R.string.key_is_connected_push_url), true);
				} else {
	            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
	            }
				// The target is started before dismissing, because dismissing finishes this
				// activity through the listener below.
				startActivity(intent);

				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		// Fires for button presses and back-key cancels alike, so the transparent activity never
		// stays open without its dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
