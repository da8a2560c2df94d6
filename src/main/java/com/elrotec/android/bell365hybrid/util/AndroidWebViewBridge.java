package com.elrotec.android.bell365hybrid.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elrotec.android.bell365hybrid.RingPaymentActivity;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.pelvolix.android.bellsori_firstlove09.R;

/**
 * 웹에서 하이브리드 앱에서 화면 조작 이외의(Bridge)로직을 수행하고자 할때, 본 클래스를 사용하도록한다.
 */
public class AndroidWebViewBridge {
	private static final String TAG = "[AndroidWebViewBridge]";

	private WebView webview; // * 해당 WebView
	private Activity activity; // * 해당 액티비티

	public AndroidWebViewBridge(Activity activity, WebView wv) {
		webview = wv;
		this.activity = activity;
	}
		
	/**
	 * 액티비티를 종료한다.
	 */
	public void activityFinish() {
		if (activity != null) {
			activity.finish();
		}
	}
	
	/**
	 * progress dialog를 닫는다.(Circle)
	 */
	public void dismissCircleProgressDialog() {
		// The dialog is a shared instance, so this closes whatever show() opened, from either
		// method below.
		DefaultProgressDialog cpd = DefaultProgressDialog.getInstance();
		cpd.closeDialog();
	}
	
	/**
	 * Home(Main) 페이지를 로딩한다.
	 */
	public void homeLoad() {
		// R.string.url_main must contain one format specifier for the "y" argument.
		String url = String.format(activity.getString(R.string.url_main), "y");
		webview.loadUrl(url);
	}

	/**
	 * app Market으로 이동한다. 
	 */
	public void launchMarket(String appId) {
		// Does nothing without an activity; otherwise the activity finishes right after the market
		// intent is sent.
		if(activity != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + appId));
			activity.startActivity(intent);
			activity.finish();
		}
	}
	
	/**
	 * 링페이먼츠 Activity를 띄운다.
	 */
	public void launchRingPaymentActivity(String ringPayUrl, String ringSuccessUrl, String ringCancelUrl) {
		Intent intent = new Intent(activity,
				RingPaymentActivity.class);
		intent.setData(Uri.parse(ringPayUrl)); // 링페이먼트 준비 URL
		// The extra keys come from string resources, so RingPaymentActivity must read them with
		// the same resource keys.
		intent.putExtra(activity.getString(R.string.key_ring_payment_success_url),ringSuccessUrl);
		intent.putExtra(activity.getString(R.string.key_ring_payment_cancel_url), ringCancelUrl);

		// The result comes back to the activity's onActivityResult with this request code.
		activity.startActivityForResult(intent, RingPaymentActivity.REQUEST_RING_PAYMENT);
	}
	
	/**
	 * 웹페이지를 browser로 열기
	 */
	public void launchWebBrowser(String url) {
		// Needs a non-null activity, which is finished once the browser intent is sent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * URL reload
	 */
	public void orgUrlReload() {
		if (webview != null) {
			// Expects the WebView tag to hold the original URL as a String.
			String url = (String) webview.getTag();
			webview.loadUrl(url);
		}
	}
	
	/**
	 * progress dialog를 보여준다.(Circle)
	 */
	public void showCircleProgressDialog() {
		DefaultProgressDialog cpd = DefaultProgressDialog.getInstance();
		cpd.show(activity, activity.getString(R.string.message_downloading));
	}
	
	/**
	 * progress dialog를 보여준다.(Circle - MP3)
	 */
	public void showMp3CircleProgressDialog() {
		DefaultProgressDialog cpd = DefaultProgressDialog.getInstance();
		cpd.show(activity, activity.getString(R.string.message_loading_wait));
	}
	


	
	
}
