/*
 * Binds a list of MediaInfo to row_media_info rows showing a 1-based number and the title, with
 * alternating backgrounds for even and odd positions. Tapping a row opens a four-item menu, and
 * the choice goes to the Handler given through setCallback as a Message whose obj is that row's
 * MediaInfo. The first three items send what values 0, 1 and 2 at once; the fourth shows a confirm
 * dialog and sends what 3 only if confirmed. The callback is used without a null check, so it has
 * to be set before the user picks a menu item.
 */
package com.elrotec.android.bell365hybrid.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrotec.android.bell365hybrid.media.MediaInfo;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.util.ArrayList;

public class MediaFileAdapter extends ArrayAdapter<MediaInfo> {

	// =====================================================================================================================
	// Constants
	// =====================================================================================================================
	private static final String TAG = "[MediaFileAdapter]";

	// =====================================================================================================================
	// Fields
	// =====================================================================================================================
	private Context context;
	/**
	 * The same list is passed to ArrayAdapter, so getView reads the items the adapter holds.
	 */
	private ArrayList<MediaInfo> mediaInfos = null;
	/**
	 * An item's index picks the what code sent to the callback, so reordering this array changes
	 * what the Handler receives.
	 */
	private final CharSequence[] items = {"미리듣기", "기본음 설정하기", "상세 정보", "삭제하기"};
	private AlertDialog alert;
	private Handler callback;
	private MediaInfo curMediaInfo;

	// =====================================================================================================================
	// Methods
	// =====================================================================================================================
	public MediaFileAdapter(Context context, int textViewResourceId, ArrayList<MediaInfo> mediaInfos) {
		// getView inflates row_media_info itself instead of using the resource ID passed here.
		super(context, textViewResourceId, mediaInfos);
		this.context = context;
		this.mediaInfos = mediaInfos;
	}

	private void showSettingDialog(final Context context, final MediaInfo mediaInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_setting_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// A new Message is built for each choice; in the delete case it is captured and
				// sent only from the confirm button.
				Message message = new Message();
				switch (item) {
					case 0: // 미리듣기
						message.what = 0;
						message.obj = mediaInfo;
						callback.sendMessage(message);
						break;
					case 1: // 기본음 설정하기
						message.what = 1;
						message.obj = mediaInfo;
						callback.sendMessage(message);
						break;
					case 2: // 상세정보
						message.what = 2;
						message.obj = mediaInfo;
						callback.sendMessage(message);
						break;
					case 3: // 삭제하기
						// The item's title is put into the message_delete_confirm format so the
						// user sees which entry will be deleted.
						String confirmText = context.getString(R.string.message_delete_confirm, mediaInfo.getTitle());
						AlertDialog alertDialog = new AlertDialog.Builder(context)
								.setTitle(R.string.label_notification)
								.setMessage(confirmText)
								.setPositiveButton(R.string.label_confirm,
										   new AlertDialog.OnClickListener() {
											   public void onClick(DialogInterface dialog, int which) {
												   message.what = 3;
												   message.obj = mediaInfo;
												   callback.sendMessage(message);
											   }
										   }
								)
								.setNegativeButton(R.string.label_cancel,
										   new AlertDialog.OnClickListener() {
											   // Cancel sends nothing, so the Handler never sees a
											   // delete for this item.
											   public void onClick(DialogInterface dialog, int which) {
												   // do nothing
											   }
										   }
								)
								.create();
						alertDialog.show();
						break;
					default:
						break;
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	public Handler getCallback() {
		return callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and a new one is inflated only when convertView is
		// null.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_media_info, null);
		}

		final MediaInfo mediaInfo = mediaInfos.get(position);

		// The first row, at position 0, gets the even background and shows "1"; position 1 gets
		// the odd background and shows "2".
		if ((position % 2) == 0) {
			v.setBackgroundResource(R.drawable.list_selector_media_even);
		} else {
			v.setBackgroundResource(R.drawable.list_selector_media_odd);
		}

		TextView numberTextView = (TextView) v.findViewById(R.id.media_order_number);
		numberTextView.setText(Integer.toString(position + 1));

		TextView titleTextView = (TextView) v.findViewById(R.id.ringtone_title);
		titleTextView.setText(mediaInfo.getTitle());

		// 메뉴 표시
		v.setOnClickListener(new View.OnClickListener() {

			// The listener is set again on every bind, so a recycled row opens the menu for the
			// item it shows now.
			@Override
			public void onClick(View view) {
				view.setClickable(false);
				showSettingDialog(context, mediaInfo);
				view.setClickable(true);
			}
		});

		return v;
	}

	public void setCallback(Handler callback) {
		this.callback = callback;
	}
}
