/*
 * Shows a payment page in a WebView and reports the outcome to the activity that started it
 * through setResult. onCreate inflates the layout, sets up the WebView and its clients, loads the
 * launching intent's data URL, then reads the success and cancel URLs from intent extras;
 * onNewIntent repeats the last two steps for a new intent. When a finished page's URL starts with
 * the url_kt_colorring_ok string, a KtRingSetupOkUrlLoadingHandler runs with
 * ktColoringSetupHandler as its callback. That handler's confirm dialog closes with RESULT_OK and
 * the success URL, while the back key closes with RESULT_CANCELED and the cancel URL.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elrotec.android.bell365hybrid.handler.KtRingSetupOkUrlLoadingHandler;
import com.pelvolix.android.bellsori_firstlove09.R;

public class RingPaymentActivity extends Activity {

	// =====================================================================================================================
	// Fields
	// =====================================================================================================================
	protected static final String TAG = "[RingPaymentActivity]";

	public static final int REQUEST_RING_PAYMENT = 100; // 결제 요청
	private ProgressBar webviewLoadingBar = null;
	private WebView webView = null;
	private String initUrl = null;
	/**
	 * Read from intent extras by setRingPaymentResultUrl and null until then; each becomes the
	 * data URI of the result intent, the success one on confirm and the cancel one on back.
	 */
	private String ringPaymentSuccessUrl = null;
	private String ringPaymentCancelUrl = null;

	// =====================================================================================================================
	// Handlers
	// =====================================================================================================================
	Handler ktColoringSetupHandler = new Handler() {
		// Only the kt_colorring_setup_ok code is acted on and other what values are ignored;
		// confirming the dialog dismisses it and then closes the activity with the success result.
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case R.id.kt_colorring_setup_ok:
					AlertDialog.Builder builder = new AlertDialog.Builder(RingPaymentActivity.this);
					builder.setTitle(R.string.label_notification);
					builder.setMessage(R.string.message_kt_colorring_setup_ok);
					builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							closeRingPaymentActivity();
						}
					});
					builder.show();
					break;
				default:
					break;
			}
		}
	};

	// =====================================================================================================================
	// Methods
	// =====================================================================================================================
	/** 화면 속성 바인딩 */
	private void bindUiEvent() {
		// Needs the layout from setContentView to be in place, and must run before
		// setWebviewInitUrl because that method calls loadUrl on this.webView.
		this.webviewLoadingBar = (ProgressBar)findViewById(R.id.webview_loading_bar);
		this.setWebView((WebView)findViewById(R.id.ring_webview));
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setAppCacheEnabled(true); // 캐시를 사용한다.
		webSettings.setJavaScriptEnabled(true); // JavaScript를 사용한다.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 캐시의 사용 방식을 설정한다.
		webSettings.setDomStorageEnabled(true); //로컬 스토리지를 사용가능하도록한다.
		webSettings.setDatabaseEnabled(true); //데이터베이스(동기화) 사용가능하도록한다.

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 자바 스크립트 창 열기 허용(window.open 사용 가능하도록)
		webSettings.setSupportMultipleWindows(true); // 멀티 윈도우 허용

		webSettings.setSupportZoom(true); // zoom 사용가능 설정

		this.webView.setWebChromeClient(new WebChromeClient() {
			// Returning true tells the WebView the alert is handled here, and the page's script
			// stays paused until result.confirm() runs from the OK button; setCancelable(false)
			// keeps the dialog from closing any other way.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog alertDialog = new AlertDialog.Builder(RingPaymentActivity.this)
					.setTitle(R.string.label_confirm)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							   new AlertDialog.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {
									   result.confirm();
								   }
							   })
					.setCancelable(false).create();
				alertDialog.show();
				return true;
			}

			// The WebView reports progress from 0 to 100, and the bar shows it directly.
			public void onProgressChanged(WebView view, int progress) {
				webviewLoadingBar.setProgress(progress);
			}
		});

		this.webView.setWebViewClient(new WebViewClient() {
			private void hideWebviewLoadingBar() {
				webviewLoadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideWebviewLoadingBar();
				// A prefix match, so the configured OK URL followed by a query string such as
				// "?a=1" still triggers the setup step, and the full URL is handed on.
				if (url.startsWith(getString(R.string.url_kt_colorring_ok))) {
					KtRingSetupOkUrlLoadingHandler ktRingSetupHandler = new KtRingSetupOkUrlLoadingHandler(RingPaymentActivity.this,
						url);
					ktRingSetupHandler.setCallback(ktColoringSetupHandler);
					ktRingSetupHandler.execute();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each new page shows the bar again from zero; onProgressChanged then fills it and
				// onPageFinished hides it.
				webviewLoadingBar.setVisibility(View.VISIBLE);
				webviewLoadingBar.setProgress(0);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Defers to the default WebViewClient, which returns false, so links keep loading
				// inside this WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	private void closeRingPaymentActivity() {
		// The success URL from the extras travels back as the result intent's data so the caller
		// can tell which page finished.
		Intent intent = new Intent();
		intent.setData(Uri.parse(ringPaymentSuccessUrl));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setRingPaymentResultUrl() {
		// The extra keys are string resources, so the starting code has to put the URLs under
		// those same keys.
		ringPaymentSuccessUrl = getIntent().getStringExtra(getString(R.string.key_ring_payment_success_url));
		ringPaymentCancelUrl = getIntent().getStringExtra(getString(R.string.key_ring_payment_cancel_url));
	}

	private void setWebviewInitUrl() {
		// The page to open is the intent's data URI as a string, not an extra.
		setInitUrl(this.getIntent().getDataString());
		this.webView.loadUrl(getInitUrl());
	}

	public String getInitUrl() {
		return initUrl;
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ring_payment);
		// Order matters: the WebView is bound before the first load, and the result URLs are read
		// last since they are only needed when the activity closes.
		bindUiEvent();
		setWebviewInitUrl();
		setRingPaymentResultUrl();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a press of the back key is handled here, and every key event, back included, is
		// still passed on to super.onKeyDown.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN: // 버튼 누름
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						// Same shape as closeRingPaymentActivity, but reports RESULT_CANCELED with
						// the cancel URL.
						Intent intent = new Intent();
						intent.setData(Uri.parse(ringPaymentCancelUrl));
						setResult(RESULT_CANCELED, intent);
						finish();
						break;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new payment's intent replaces the old one, with its page and result URLs.
		setIntent(intent);
		// Reuses the existing WebView, so the new intent's page replaces the one on screen.
		setWebviewInitUrl();
		setRingPaymentResultUrl();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setInitUrl(String initUrl) {
		this.initUrl = initUrl;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}
}
