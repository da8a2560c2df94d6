/*
 * Shows the store's web pages in a WebView and turns special links into native actions such as
 * previews, ringtone and MP3 downloads, and in-app purchases. For each URL,
 * shouldOverrideUrlLoading asks UrlLoadingHandlerFactory for a handler. When one exists,
 * setCallbackHandlerForUrlLoadingHandler attaches one of the Handler fields, so background results
 * come back as Messages on the UI thread, where they close the shared progress dialog, set sounds
 * or reload pages. A purchase runs as a chain: tstorePrePurchaseHandler logs first and opens the
 * billing popup, clientListener reports completion, and tstorePurchasedResultLoggingHandler posts
 * the result with retries. The fields urlLoadingHandler, previewPlayDialog, tstorePurchaseData and
 * isPause are shared by all of these paths, so onCreate must bind the WebView before any handler
 * runs.
 */
package com.elrotec.android.bell365hybrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.google.android.gcm.GCMRegistrar;
import com.elrotec.android.bell365hybrid.data.BellInfo;
import com.elrotec.android.bell365hybrid.data.Mp3Info;
import com.elrotec.android.bell365hybrid.data.NotiSoundInfo;
import com.elrotec.android.bell365hybrid.data.SoundInfo;
import com.elrotec.android.bell365hybrid.handler.BellDownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.BellPreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.Mp3DownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.Mp3PreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.NotiDownloadUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.NotiPreviewPlayUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.NotiSoundSchemeEventHandler;
import com.elrotec.android.bell365hybrid.handler.TstorePurcharseUrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.UrlLoadingHandler;
import com.elrotec.android.bell365hybrid.handler.UrlLoadingHandlerFactory;
import com.elrotec.android.bell365hybrid.media.BellDownloader;
import com.elrotec.android.bell365hybrid.media.DownloadMediaPlayer;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Downloader;
import com.elrotec.android.bell365hybrid.media.mp3.Bell365Mp3Info;
import com.elrotec.android.bell365hybrid.net.http.Bell365UserAgent;
import com.elrotec.android.bell365hybrid.purchase.TstorePurchaseData;
import com.elrotec.android.bell365hybrid.util.AndroidBridge;
import com.elrotec.android.bell365hybrid.util.AndroidWebViewBridge;
import com.elrotec.android.media.bell.BellUtils;
import com.elrotec.android.media.mp3.Mp3Utils;
import com.elrotec.android.net.NetworkThread;
import com.elrotec.android.ui.DefaultProgressDialog;
import com.elrotec.android.ui.DialogUtils;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.HttpUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Bell365HybridMain extends IAPActivity {
	
	// 전역 상수 정의
	protected static final String TAG = "[Bell365HybridMain]";
	/**
	 * Request code for the MP3 popup; onActivityResult does nothing special for it and passes it
	 * straight to the superclass.
	 */
	protected static final int DOWNLOAD_MP3_POPUP = 0;
		
	// 전역 객체 및 변수 정의
	private Bell365HybridMain mainContext = null;
	/**
	 * Each request below assigns a fresh NetworkThread to this field before calling start(), so
	 * this initial instance is only a placeholder until the first request.
	 */
	private NetworkThread networkThread = new NetworkThread();
		
	/**
	 * Stays null until bindUIEvent runs in onCreate; every Handler below dereferences it.
	 */
	private WebView webview = null;	
	private RadioGroup tabbarRadioGroup = null;
	private ProgressBar webviewLoadingBar = null;
	/**
	 * Shared by every preview flow, so the most recently prepared dialog wins; onPause and
	 * onResume dismiss it through closePreviewPlayDialog.
	 */
	private Dialog previewPlayDialog = null;
	
	/**
	 * Part of the two-press exit: the first back press on a page with no usable history sets it,
	 * and the next one finishes. Page starts and touches clear it.
	 */
	private boolean isTouchBackHardKey = false;
	/**
	 * Copied into DownloadMediaPlayer each time a preview starts, so the player knows whether the
	 * activity is in the background.
	 */
	private boolean isPause = false;
	/**
	 * Set in onCreate and again by the home button; it is also the reference host for
	 * storePageOrMain and the page the back key treats as main.
	 */
	private String mainUrl;
	/**
	 * Loaded by onReceivedError; onKeyDown compares the current page against it so that back on
	 * the error page leads to exit rather than to the failed page.
	 */
	private String errorPageUri = "";
	
	/**
	 * Non-null only while a retry of server registration is running; onPostExecute clears it, and
	 * onDestroy cancels it if it is still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	// 바인딩될 URL에 대한 핸들러 정의
	private UrlLoadingHandler urlLoadingHandler = null;
	
	/**
	 * At most one popup is tracked; a new one is built only when none is showing.
	 */
	private DownloadMp3Popup downloadMp3Popup = null;
	
	// 결제 정보 관련 변수
	private TstorePurchaseData tstorePurchaseData;
	/**
	 * Number of retries made for the current purchase-result post; reset to 0 on each purchase
	 * completion and capped at 3.
	 */
	private int tstorePurchasedResultLoggingCount = 0;
	
	/**
	 * Stored when a download is requested and read again when success arrives, so overlapping MP3
	 * downloads share this one slot.
	 */
	private Mp3Info mp3Info = null;
	
	// GCM 푸시 관련 수신 처리
	public final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
		// Shows the pushed "message" extra in a confirm dialog titled with the app name.
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			DialogUtils.showConfirmDialog(context, getString(R.string.app_name), newMessage
					, getString(R.string.label_confirm), getString(R.string.label_cancel));
		}
	};
	
	
	/**
	 * Preview flow: received_mp3_full_path carries the resolved SoundInfo. Bell365Mp3Info then
	 * prepares playback and later posts code 1 back to this handler, which shows the dialog it
	 * returned.
	 */
	Handler previewDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				
				case R.id.received_mp3_full_path:
					SoundInfo soundInfo = (SoundInfo)msg.obj;
					// Copies the pause flag into the player before the preview begins.
					DownloadMediaPlayer.getInstance().setInterrupted(isPause);
					// The URL is checked before playback is prepared; when it fails the check, the
					// progress dialog is closed and a toast is shown instead.
					if(HttpUtils.exists(soundInfo.getDownloadUrl())){
						// Passes this handler as the callback, so the code 1 message that shows
						// the dialog comes back here.
						previewPlayDialog 
							= Bell365Mp3Info.getInstance().startSoundPreviewPlay(mainContext, this, soundInfo);
					}
					else{
						DefaultProgressDialog.getInstance().closeDialog();
						Toast.makeText(Bell365HybridMain.this, R.string.message_not_found_url, Toast.LENGTH_SHORT).show();
					}
					break;
					
				case R.id.received_failed:
					DefaultProgressDialog.getInstance().closeDialog();
					break;
				
				// Code 1 arrives only after startSoundPreviewPlay has returned, so
				// previewPlayDialog already holds the dialog built for this preview.
				case 1:
					DefaultProgressDialog.getInstance().closeDialog();
					previewPlayDialog.show();
					break;
				
				default:
					break;
			}
		}
	};
	
	/**
	 * MP3 flow: request_file_download opens the download popup, and received_succeeded registers
	 * the saved file with the phone.
	 */
	Handler mp3DownloadHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case R.id.request_file_download:
					mp3Info = (Mp3Info)msg.obj;
					// A repeated request while the popup is visible is ignored, so mp3Info may be
					// replaced without a new popup appearing.
					if(downloadMp3Popup == null || !downloadMp3Popup.isShowing()){
						downloadMp3Popup = new DownloadMp3Popup(Bell365HybridMain.this, mp3Info, mp3DownloadHandler);
						downloadMp3Popup.show();
						
						// Steps four entries back in WebView history, then loads the handler's
						// mobile web URL, falling back to mainUrl when that URL is on another
						// host.
						webview.goBackOrForward(-4);
						webview.loadUrl(storePageOrMain(urlLoadingHandler.getMobileWebUrl()));
					}
					break;
					
				case R.id.received_failed:
					DefaultProgressDialog.getInstance().closeDialog();
					break;
					
				case R.id.received_succeeded:
					DefaultProgressDialog.getInstance().closeDialog();
					
					// Uses the title and saved path from the mp3Info that was stored when the
					// download was requested.
					Mp3Utils.setMp3InPhone(mainContext, mp3Info.getTitle(), mp3Info.getSavedFilePath());

					break;
			}
		};
	};
	
	/**
	 * Ringtone flow: request_bell_download starts the wait dialog, receive_start_previewplay hands
	 * over a dialog, and received_succeeded installs the sound as the ringtone.
	 */
	Handler bellDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BellInfo bellInfo;
			switch(msg.what){
				
				case R.id.request_bell_download:
					DefaultProgressDialog.getInstance().show(mainContext, getString(R.string.message_downloading));
					// Returns the page to the handler's mobile web URL, or to mainUrl when that
					// URL points to another host.
					webview.loadUrl(storePageOrMain(urlLoadingHandler.getMobileWebUrl()));
					break;
					
				case R.id.receive_start_previewplay:
					// The downloader hands over the dialog it built; it is kept here so the pause
					// and resume paths can dismiss it.
					previewPlayDialog = (Dialog)msg.obj;
					break;
					
				case R.id.received_succeeded:
					bellInfo = (BellInfo)msg.obj;
					DefaultProgressDialog.getInstance().closeDialog();

					// 임시파일 Web History
					webview.clearHistory();
					webview.clearCache(true);

					// Always installs as TYPE_RINGTONE; notification sounds use the type carried
					// by NotiSoundInfo instead.
					BellUtils.setBellInPhone(mainContext, bellInfo.getTitle(), bellInfo.getSavedFilePath(), RingtoneManager.TYPE_RINGTONE, true);
					
					DialogUtils.showDialog(mainContext, R.string.label_setting_dialog
							, R.string.message_setting_success, R.string.label_confirm);
					break;
					
				case R.id.received_failed:
					DefaultProgressDialog.getInstance().closeDialog();
					Toast.makeText(mainContext, R.string.message_bell_download_n_set_fail, Toast.LENGTH_LONG).show();
					break;
					
				case R.id.received_mp3_full_path:
					SoundInfo soundInfo = (SoundInfo)msg.obj;
					DownloadMediaPlayer.getInstance().setInterrupted(isPause);
					if(HttpUtils.exists(soundInfo.getDownloadUrl())){
						// Previews started here report to previewDownloadHandler, whose code 1
						// case shows the dialog.
						previewPlayDialog 
							= Bell365Mp3Info.getInstance().startSoundPreviewPlay(mainContext, previewDownloadHandler, soundInfo);
					}
					else{
						DefaultProgressDialog.getInstance().closeDialog();
						Toast.makeText(Bell365HybridMain.this, R.string.message_not_found_url, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	/**
	 * Receives only the preview messages for notification sounds: failure closes the wait dialog,
	 * and code 1 shows the prepared dialog.
	 */
	Handler notiSoundPreviewDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				
				case R.id.received_failed:
					DefaultProgressDialog.getInstance().closeDialog();
					break;
				
				case 1:
					DefaultProgressDialog.getInstance().closeDialog();
					previewPlayDialog.show();
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Notification-sound flow, parallel to bellDownloadHandler except that the setting type and
	 * name come from NotiSoundInfo.
	 */
	Handler notiSoundDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NotiSoundInfo notiSoundInfo;
			switch(msg.what){
				
				case R.id.request_noti_sound_bill:
					// Shown while the bill request is pending; billReqHandler replaces it with a
					// fresh wait dialog once the server answers.
					DefaultProgressDialog.getInstance().show(mainContext, getString(R.string.message_loading_wait));
					break;
					
				case R.id.request_noti_download:
					DefaultProgressDialog.getInstance().show(mainContext, getString(R.string.message_downloading));
					webview.loadUrl(storePageOrMain(urlLoadingHandler.getMobileWebUrl()));
					break;
					
				case R.id.receive_start_previewplay:
					// The downloader hands over the dialog it built; it is kept here so the pause
					// and resume paths can dismiss it.
					previewPlayDialog = (Dialog)msg.obj;
					break;
					
				case R.id.received_succeeded:
					notiSoundInfo = (NotiSoundInfo)msg.obj;
					DefaultProgressDialog.getInstance().closeDialog();

					// 임시파일 Web History
					webview.clearHistory();
					// History and cache are cleared before the sound is set, so back navigation
					// cannot return to the pages used for the download.
					webview.clearCache(true);
					
					// getSettingType decides which slot the sound fills, such as ringtone or
					// notification.
					BellUtils.setBellInPhone(mainContext
							, notiSoundInfo.getNotiSoundData().getName(), notiSoundInfo.getSavedFilePath()
							, notiSoundInfo.getSettingType(), true);

					DialogUtils.showDialog(mainContext, R.string.label_setting_dialog
							, R.string.message_setting_success, R.string.label_confirm);
					break;
					
				case R.id.received_failed:
					DefaultProgressDialog.getInstance().closeDialog();
					Toast.makeText(mainContext, R.string.message_noti_sound_download_n_set_fail, Toast.LENGTH_LONG).show();
					break;
					
				case R.id.received_mp3_full_path:
					SoundInfo soundInfo = (SoundInfo)msg.obj;
					DownloadMediaPlayer.getInstance().setInterrupted(isPause);
					if(HttpUtils.exists(soundInfo.getDownloadUrl())){
						// Previews report to notiSoundPreviewDownloadHandler, not to this handler.
						previewPlayDialog 
							= Bell365Mp3Info.getInstance()
								.startSoundPreviewPlay(mainContext, notiSoundPreviewDownloadHandler, soundInfo);
					}
					else{
						Toast.makeText(Bell365HybridMain.this, R.string.message_not_found_url, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	/**
	 * Handles the server's reply to a notification-sound bill request. Result 0 resolves the final
	 * download URL and starts the download, reporting to notiSoundDownloadHandler. Any other
	 * result shows the server's result_msg.
	 */
	Handler billReqHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String resultMsg = "";
			int resultCode = 0;
			
			switch (msg.what) {
				case R.id.received_succeeded:
					String jsonMessage = (String)msg.obj;
					
					try {
						// A missing "result" or "result_msg" key throws JSONException and ends
						// handling with an error toast.
						JSONObject jsonResultData = new JSONObject(jsonMessage);
						resultCode = jsonResultData.getInt("result");
						resultMsg = jsonResultData.getString("result_msg");
						
					} catch (JSONException e) {
						Toast.makeText(mainContext, R.string.message_error_message, Toast.LENGTH_SHORT).show();
						return;
					}
					
					switch (resultCode) {
						case 0:
							/**수신 성공**/
							NotiSoundInfo notiSoundInfo 
									= NotiSoundSchemeEventHandler.getInstance().getNotiSoundInfo();
							// The shared NotiSoundInfo is fetched from the scheme handler's
							// singleton and given this activity as its context before the download
							// uses it.
							notiSoundInfo.setContext(mainContext);
							
							DefaultProgressDialog.getInstance().show(mainContext, getString(R.string.message_loading_wait));
							// Clears any earlier interrupt so the URL lookup below is not cut
							// short.
							Bell365Mp3Info.getInstance().setInterrupt(false);
							
							/**다운로드 최종 URL 가져오기**/
							String bellItemId = notiSoundInfo.getNotiSoundData().getItemId();
							SoundInfo soundInfo 
								= Bell365Mp3Info.getInstance().getRingtoneMp3MediaFullPath(mainContext, bellItemId, 2);
							// Copies the resolved URL into notiSoundInfo, which is the object
							// BellDownloader receives.
							notiSoundInfo.setDownloadUrl(soundInfo.getDownloadUrl());
							
							/**다운로드**/
							BellDownloader.getInstance()
								.startDownload(mainContext, notiSoundDownloadHandler, notiSoundInfo);
							
							break;
	
						default:
							DefaultProgressDialog.getInstance().closeDialog();
							String alertTitle = getString(R.string.label_notification);
							String confirmBtn = getString(R.string.label_confirm);					
							
							DialogUtils.showDialog(mainContext, alertTitle, resultMsg, confirmBtn);
													
							break;
					}
					break;
					
				case R.id.received_failed:
					Toast.makeText(mainContext, R.string.message_error_message, Toast.LENGTH_SHORT).show();
					break;
					
			}
		}
	};
	
	/**
	 * Pre-purchase logging. Code 100 builds a transaction id and POSTs the purchase data; the
	 * reply returns here as received_succeeded or received_failed, and success opens the billing
	 * popup.
	 */
	Handler tstorePrePurchaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = 0;
			String jsonMessage = "";
			
			switch(msg.what){
				case 100:
					tstorePurchaseData = (TstorePurchaseData)msg.obj;
					
					DefaultProgressDialog.getInstance().show(mainContext, getString(R.string.message_loading_wait));
					
					// The transaction id is the bill code, an underscore and the phone number; for
					// example, bill code X and phone number P give "X_P".
					StringBuffer sb = new StringBuffer();
					sb.append(tstorePurchaseData.getBillCode());
					sb.append("_");
					sb.append(AndroidUtil.getPhoneNum(mainContext));
					String tid = sb.toString();
					
					
					tstorePurchaseData.setTid(tid);
					
					// The reply is delivered back to this same handler, so one handler carries the
					// whole request and response cycle.
					networkThread = new NetworkThread();
					networkThread.setHttpMethod("POST");
					networkThread.setHandler(tstorePrePurchaseHandler);
					networkThread.setReqUrl(getString(R.string.url_pre_purchase_logging));
					networkThread.setReqData(tstorePurchaseData);
					networkThread.start();
					
					break;
				
				case R.id.received_succeeded:
					jsonMessage = (String)msg.obj;
					DefaultProgressDialog.getInstance().closeDialog();
					
					try {
						JSONObject jsonResultData = new JSONObject(jsonMessage);
						// getInt and getString throw when a key is absent, so a reply without
						// "result", "result_msg" or, on success, "log_index" reaches the catch
						// block.
						result = jsonResultData.getInt("result");
						String resultMsg = jsonResultData.getString("result_msg");
						
						switch (result) {
							case 0:
								String logIndex = jsonResultData.getString("log_index");
								if(logIndex == null || logIndex.equals("")){
									Toast.makeText(mainContext, resultMsg, Toast.LENGTH_SHORT).show();
									return;
								}
								tstorePurchaseData.setLogIndex(logIndex);
								// 구매 Popup 생성
								popPurchaseDlg(tstorePurchaseData.getBillCode(), "", tstorePurchaseData.getTid() + "_" + tstorePurchaseData.getLogIndex(), getString(R.string.bp_name));
								
								break;
		
							default:
								Toast.makeText(mainContext, resultMsg, Toast.LENGTH_SHORT).show();
								break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mainContext, R.string.message_error_message, Toast.LENGTH_SHORT).show();
					} 
					break;
					
				case R.id.received_failed:
					
					DefaultProgressDialog.getInstance().closeDialog();
					
					// Dialog 생성
					AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
					builder.setTitle(R.string.label_notification);
					builder.setMessage(R.string.message_error_and_reconnect);
					// Retry posts code 100 again with the same data, so the tid is rebuilt and the
					// whole pre-purchase request is sent again.
					builder.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = tstorePrePurchaseHandler.obtainMessage();
							msg.what = 100;
							msg.obj = tstorePurchaseData;
							msg.sendToTarget();
							dialog.dismiss();
						}
					});
					
					builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.show();
					break;
			}
		}
	};
	
	/**
	 * Only onItemPurchaseComplete and onItemQueryComplete carry logic; every other callback from
	 * the billing library is left empty.
	 */
	IAPLib.OnClientListener clientListener = new IAPLib.OnClientListener() {
		
		@Override
		public void onJoinDialogCancel() {}
		// <APP에서 자동 결제 중지 버튼 선택했을때>
		@Override
		public void onDlgAutoPurchaseInfoCancel() {}
		// <결제 서버 공통 에러>
		@Override
		public void onDlgError() {}
		// <스토어 종료>
		@Override
		public void onPurchaseDismiss() {}
		// <에러>
		@Override
		public void onError(int errorCode, int detailCode) {}
		// <스토어결제창에서 결제취소 했을때>
		@Override
		public void onDlgPurchaseCancel() {
		}
		
		// <주민 번호 입력 Popup 에서 취소>
		@Override
		public void onJuminNumberDlgCancel() {
		}
		
		// <응용 프로그램 DB 상품 상태와 서버 DB 상품 상태 동기화 체크>
		// (Return Value)
		// true 인 경우에는 결제 Popup 창이 나옵니다.
		// false 인 경우에는 결제 Popup 창이 나오지 않습니다.
		@Override
		public Boolean onItemQueryComplete() {
			// TRUE : 정상적으로 Popup 창이 나올 수 있도록 값 리턴해 줌.
			// FALSE : 동기화 작업에서 오류 발생하였을때 Popup 창 나오지 않게 함.
			return new Boolean(true);
		}
		
		// <구매완료>
		@Override
		public void onItemPurchaseComplete() {
			// Marks the purchase as done, queues code 103 to post the result, and resets the retry
			// counter. Code 103 never reads the counter, only the replies do, so resetting it
			// after queuing is fine.
			tstorePurchaseData.setPurchasedResult("Y");
			
			Message msg = tstorePurchasedResultLoggingHandler.obtainMessage();
			msg.what = 103;
			msg.obj = tstorePurchaseData;
			msg.sendToTarget();
			
			setTstorePurchasedResultLoggingCount(0);
		}
		
		// <상품 UseCount 와 초기화 횟수 관련 정보 조회>
		@Override
		public void onItemUseQuery(ItemUse iu) {}
		
		// <모든 상품 조회>
		@Override
		public void onWholeQuery(ItemAuth[] itemAuth) {}
		
		// <고객에게 권한 자동 상태 정보 변화 알림>
		@Override
		public void onItemAuthInfo(ItemAuthInfo iai) {}
	};
	
	/**
	 * Posts the purchase result to the server. Code 103 sends it; a failure, or a reply with a
	 * non-zero result, is retried while the counter is below 3. A success moves the WebView to the
	 * returned page.
	 */
	Handler tstorePurchasedResultLoggingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String jsonMessage = "";
			switch (msg.what) {
				case R.id.received_failed:
					// Relies on the network layer putting the request data into msg.obj on
					// failure; the retry then uses this field.
					tstorePurchaseData = (TstorePurchaseData)msg.obj;
					DefaultProgressDialog.getInstance().closeDialog();
					// 전송 실패시에도 3회까지 재시도
					if(getTstorePurchasedResultLoggingCount() <3){
						setTstorePurchasedResultLoggingCount(getTstorePurchasedResultLoggingCount()+1);
						// An empty message is enough, because case 103 reads tstorePurchaseData
						// from the field, not from msg.obj.
						sendEmptyMessage(103);
					}
					break;
					
				case R.id.received_succeeded:
					jsonMessage = (String)msg.obj;
					DefaultProgressDialog.getInstance().closeDialog();
					
					try {
						JSONObject jsonResultData = new JSONObject(jsonMessage);
						int result = jsonResultData.getInt("result");
						// The value is discarded, but a reply without "result_msg" still throws,
						// lands in the outer catch, and is neither retried nor followed by a page
						// load.
						jsonResultData.getString("result_msg");
						
						// 구매 완료 페이지
						try {
							String returnUrl = jsonResultData.getString("return_url");
							tstorePurchaseData.setReturnUrl(returnUrl);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// 결과 실패시 3회째 시도
						if(result != 0){
							// Shares the same counter as the failure path, so transport failures
							// and server refusals together are limited to three retries.
							if(getTstorePurchasedResultLoggingCount() <3){
								setTstorePurchasedResultLoggingCount(getTstorePurchasedResultLoggingCount()+1);
								
								Message re_msg = tstorePurchasedResultLoggingHandler.obtainMessage();
								re_msg.what = 103;
								re_msg.obj = tstorePurchaseData;
								re_msg.sendToTarget();
							}
						} else {
							if(tstorePurchaseData != null && tstorePurchaseData.getReturnUrl() != null && !tstorePurchaseData.getReturnUrl().equals("")){
								// Goes to the completion page only when it is on the main host;
								// otherwise storePageOrMain swaps in mainUrl. Without a return
								// URL, the current page is reloaded.
								webview.loadUrl(storePageOrMain(tstorePurchaseData.getReturnUrl()));
							} else {
								webview.reload();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					} 
					break;
					
				case 103:
					//재시도는 3번만
					networkThread = new NetworkThread();
					networkThread.setHttpMethod("POST");
					networkThread.setHandler(tstorePurchasedResultLoggingHandler);
					networkThread.setReqUrl(getString(R.string.url_purchase_result_logging));
					networkThread.setReqData(tstorePurchaseData);
					networkThread.start();
					break;
			}
		}
	};
	
	
	// UI 컨포넌트 이벤트를 Binding 한다.
	private void bindUIEvent(){
		// WebKit Loading Bar 초기화
		webviewLoadingBar = (ProgressBar)findViewById(R.id.webview_loading_bar);
		
		// WebKit 생성 및 설정
		webview = (WebView)findViewById(R.id.bell365_webview);
		
		// 브라우져에 적용되는 스크롤 바의 Visibility 설정을 한다.
		webview.setVerticalScrollbarOverlay(true);
		
		/**
		 * 참고 사이트
		 * 	http://developer.android.com/reference/android/webkit/WebView.html#enablePlatformNotifications()
		 */
		// WebPage로부터 notification 메세지를 받기 위해서 반드시 JavaScript에서 사용하기 전에 enable 해야 한다.
		WebView.enablePlatformNotifications();
		
		// JavaScript, DOM storage, the database and window.open are all turned on for the pages;
		// the multiple-window support works together with
		// setJavaScriptCanOpenWindowsAutomatically.
		WebSettings webviewSettings = webview.getSettings();
		webviewSettings.setAppCacheEnabled(true); //Application 캐시에 지원 여부 처리
		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webviewSettings.setDomStorageEnabled(true); //W3C DOM 저장 API에 대한 지원 설정을 한다 - default false
		webviewSettings.setDatabaseEnabled(true);
		webviewSettings.setJavaScriptCanOpenWindowsAutomatically(true); //Window.open 방식의 새창을 열 수 있도록 한다.
		webviewSettings.setSupportMultipleWindows(true);
		
		/**
		 * Webview JavascriptInterface를 이용한 Native 코드 연동 관련 처리
		 * 1) WebView 일부 (Alert 창 등) UI 레벨 처리
		 * 2) Javascript WebView Interface 간의 연동 처리
		 */
		String androidBridgeName = getString(R.string.android_bridge_name);
		// The bridge names come from resources, and both objects are reachable from the JavaScript
		// of every page this WebView shows.
		String androidWebViewBridgeName = getString(R.string.android_webview_bridge_name);
		//AndroidBridge과 webview 브릿지 생성 및 등록
		webview.addJavascriptInterface(new AndroidBridge(mainContext), androidBridgeName);
		webview.addJavascriptInterface(new AndroidWebViewBridge(mainContext, webview), androidWebViewBridgeName);
		
		webviewSettings.setSupportZoom(true);
		
		// Bell365 사용자 Agent 정보 설정 처리 
		setBell365UserAgent(webviewSettings);
		
		// Javascript의 alert 구문 Handler 설정한다.
		webview.setWebChromeClient(new WebChromeClient() {
			// Replaces the JavaScript alert with a dialog that cannot be cancelled;
			// result.confirm() runs only on OK, so the page script stays blocked until it is
			// pressed. Returning true tells the WebView the alert has been handled.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(mainContext)
                .setTitle(R.string.label_confirm)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                        	 	result.confirm();
                         }
                    })
                .setCancelable(false)
                .create()
                .show();
     
				return true;
			}
	
			// Loading Progress Bar 처리
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar's progress follows the page's loading percentage from 0 to 100.
				webviewLoadingBar.setProgress(newProgress);
			}
		});
	
	
		webview.setWebViewClient(new WebViewClient() {
			
			private void hideWebviewLoadingBar() {
				webviewLoadingBar.setVisibility(View.GONE);
			}
	
			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				/***
				 * Brower상에서 새롭고침 또는 뒤로/앞으로 버튼을 누를때 Form Resend 처리하는 코드
				 * resend.sendToTarget(); 처리하지 않으면 form element 값이 다시전송안되고 빈값으로 보냄..
				 ***/
				resend.sendToTarget();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// 웹페이지 로딩이 완료되면 WebView 로딩바를 숨긴다.
				hideWebviewLoadingBar();
			}
	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 웹페이지 로딩이 시작하면 WebView 로딩바를 보여준다.
				webviewLoadingBar.setVisibility(View.VISIBLE);
				// Resets the bar for each new page; onPageFinished or onReceivedError hides it
				// again.
				webviewLoadingBar.setProgress(0);
				
				// 백키 초기화
				initBackHardKeyFlag();
			}
	
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Stops the failed load, hides the bar, stores the failing URL as the view's tag
				// for the error page to read, and then loads the error page.
				Toast.makeText(mainContext, R.string.message_webview_error, Toast.LENGTH_SHORT).show();
				view.stopLoading();
				
				// WebView 로딩바를 숨긴다.
				hideWebviewLoadingBar();
				
				// Error가 난 URL를 Web Page에 알려준다.
				view.setTag(failingUrl);
				
				// Error 페이지로 이동
				view.loadUrl(errorPageUri);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				// The D-pad left and right keys step through history; returning true consumes the
				// key, and returning false lets the WebView handle it as usual.
				int keyCode = event.getKeyCode();
				// Handle keys
			    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && webview.canGoBack()) {
			        webview.goBack();
			        return true;
			    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && webview.canGoForward()) {
			        webview.goForward();
			        return true;
			    }
			    
				return false;
			}
			
			/**
			 * Loading 할 URL이 Intent Scheme 등록된 URL인지 검증하고 해당 URL이 있으면 해당 Intent Handler를 실행 처리함.
			 * UrlLoadingHandler Interface 및 UrlLoadingHandlerFactory 활용한다.
			 * 1) Bell365 Url Scheme 처리 
			 * 2) 다운로드용 APK수신 처리
			 * 3) 전화번호 , 이메일주소에 대한 Android Phone APP 연동처리
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL is first offered to the scheme factory; ordinary URLs fall through to
				// the checks on .apk, http(s) and other schemes below.
				boolean rtnValue = true;
				// Replaces urlLoadingHandler on every navigation, with null for ordinary links, so
				// hasMobileWebUrl and changeMainPageUrl always reflect the last URL checked.
				setUrlLoadingHandler(urlSchemeParsing(url));
				
				if(getUrlLoadingHandler() == null){
					if(url.endsWith(".apk")){ // 다운로드용 APK수신 처리
						// The download runs off the UI thread; the superclass result, false by
						// default, also lets the WebView go on with the URL.
						new Thread(new Runnable() {
							public void run() {
								downloadFile(url);
							}
						}).start();
						return super.shouldOverrideUrlLoading(view, url);
					}
					else if(url.startsWith("http:") || url.startsWith("https:")){
						// HTTP and HTTPS links are loaded inside this same WebView instead of
						// opening an external browser.
						view.loadUrl(url);
						return true;
					}
					else{ // 전화번호 , 이메일주소의 경우 연동 처리
						try{
							// Other schemes, such as tel: or mailto:, go to ACTION_VIEW. If no app
							// accepts them, the exception is swallowed and true is still returned,
							// so the WebView does not try to load them.
							Uri rtnUri = Uri.parse(url);
	                    	Intent intent = new Intent(Intent.ACTION_VIEW, rtnUri);
	                    	startActivity(intent);
	                    	rtnValue = true;
						}
						catch(Exception ex) { }
					}
				}
				else{ // 해당 Bell365 URL Scheme이 있을 경우  처리 수행
					// The callback must be attached before execute(), so that results reach the
					// right Handler; the value execute() returns decides whether the WebView skips
					// the load.
					setCallbackHandlerForUrlLoadingHandler(urlLoadingHandler);
					rtnValue = getUrlLoadingHandler().execute();
				}
				
				return rtnValue;
			}
		});
		
			// Home Page
		findViewById(R.id.home_browsing_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Rebuilds mainUrl with the same format argument that onCreate uses.
				mainUrl = String.format(getString(R.string.url_main), "y");
				webview.loadUrl(mainUrl);
			}
		});
		
		// Back Page
		findViewById(R.id.back_browsing_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(webview.canGoBack())
					webview.goBack();
			}
		});
		
		// Forward Page
		findViewById(R.id.forward_browsing_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(webview.canGoForward())
					webview.goForward();
			}
		});
		
		// Refresh Page
		findViewById(R.id.reload_browsing_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				webview.reload();
			}
		});
		
		// 통합 미디어 관리 적용		
		findViewById(R.id.media_setting_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the media file management screen on top of this one.
				final Intent mediaFileSettingsintent = new Intent(Bell365HybridMain.this, MediaFileManageMenuActivity.class);
				startActivity(mediaFileSettingsintent);
			}
		});
	}
	
	private boolean changeMainPageUrl(String dataString){
		// True only for a non-empty string for which no scheme handler was found, so a plain URL
		// passed in by an intent gets loaded directly.
		return (dataString != null && !dataString.equals("")) && (urlLoadingHandler == null);
	}
	
	private void closePreviewPlayDialog(){
		// dismiss() can throw when the dialog's window is already gone; the exception is swallowed
		// because this runs during pause and resume.
		try{
			if(previewPlayDialog != null){
				previewPlayDialog.dismiss();
			}
		}
		catch(Exception ex){}
	}
	
	private void downloadFile(String aStrURL) {  
	    // Called on a worker thread from shouldOverrideUrlLoading for URLs ending in ".apk"; a
	    // malformed URL ends it before any connection is made.
	    URL myFileUrl = null; 
	    
	    try {
			myFileUrl = new URL(aStrURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection)myFileUrl.openConnection();  
			conn.setDoInput(true); 
			conn.connect();
	
			is = conn.getInputStream(); 
	  
			File file = new File("sdcard/v3mobile.apk");
			// An earlier download is replaced, never offered again.
			file.delete();
	
			if(file.createNewFile()){
				fos = new FileOutputStream("sdcard/v3mobile.apk");
	
				int chunk = 0;
				// Copies one byte per read() call until the stream returns -1 at its end.
				while((chunk = is.read()) != -1){
					fos.write(chunk);
				}
					
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed download is neither announced nor offered for install.
			return;
		} finally {
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Streams are closed before the connection is released, on both the success and the
			// failure path.
			if (conn != null) conn.disconnect();
		}
		
		// Runs on a worker thread; the toast and the install go to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();
		
				File recentApk = new File(Environment.getExternalStorageDirectory() + "/v3mobile.apk"); 
				Intent iInstall = new Intent(Intent.ACTION_VIEW); 
				// The package-archive MIME type routes the intent to the system package installer.
				iInstall.setDataAndType(Uri.fromFile(recentApk), "application/vnd.android.package-archive"); 
				startActivity(iInstall);
			}
		});
	}

	private boolean hasDataStringInIntent(Intent data){
		// True only when an intent exists and carries a data URI.
		return (data != null) && (data.getDataString() != null);
	}
	
	private boolean hasMobileWebUrl(){
		// True when the current scheme handler supplied a non-empty mobile web URL to return to.
		return (urlLoadingHandler != null && urlLoadingHandler.getMobileWebUrl() != null && !urlLoadingHandler.getMobileWebUrl().equals(""));
	}
	
	private void initBackHardKeyFlag(){
		isTouchBackHardKey = false;
	}
	
	private void initPushSetting(){
		// GCM 푸시 설정
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		SharedPreferences sPrefs = getSharedPreferences(getString(R.string.key_pref_name), Context.MODE_PRIVATE);
		// Push registration is on by default and is skipped only when the stored flag is false.
		boolean pushYN = sPrefs.getBoolean(getString(R.string.key_push_yn), true);
		
		if (pushYN) {
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device has no push registration yet; register() starts one
			// asynchronously.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			} else {
				// Device is already registered on GCM, check server.
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							
							// Sends the registration id, device id and market to the app server in
							// the background, even when the device is already registered there.
							ServerUtilities.register(mainContext, regId, AndroidUtil.getDeviceId(mainContext), Bell365HybridApp.CURRENT_MARKET);
							return null;
						}
					}.execute(null, null, null);					
				} else {
					// Try to register again, but not in the UI thread.
					// It's also necessary to cancel the thread onDestroy(),
					// hence the use of AsyncTask instead of a raw thread.
					final Context context = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = ServerUtilities.register(context, regId, AndroidUtil.getDeviceId(mainContext), Bell365HybridApp.CURRENT_MARKET);
							// At this point all attempts to register with the app
							// server failed, so we need to unregister the device
							// from GCM - the app will try to register again when
							// it is restarted.
							if (!registered) {
								GCMRegistrar.unregister(context);
							}
							return null;
						}
	
						@Override
						protected void onPostExecute(Void result) {
							// Clearing the field means onDestroy skips cancel() once the task has
							// already finished.
							mRegisterTask = null;
						}
	
					};
					mRegisterTask.execute(null, null, null);
				}
			}
		}
	}
	
	private void initTstoreIAP(){
		IAPLibSetting setting = new IAPLibSetting();		
		
		// 사업자 고유 App ID 입력 
		setting.AppID = getString(R.string.tstore_app_id); 
		
		// Fields are filled in before IAPLibInit so the library starts with the app ID and
		// clientListener in place.
		setting.BP_IP = null;  
		setting.BP_Port = 0; 
		setting.ClientListener = clientListener;
		
		// <스토어로부터 Context 초기화 , 스토어 존재하는지 점검함>
		IAPLibInit(setting);
		
		// <스토어(BP) 실행을 위해서 Dummy 데이터를 송신하여 스토어 실행한다>
		sendBPData(new byte[10]);
		
	}
	
	private void initWebView(String dataString){
		// Decides the first page to show: an empty string gives mainUrl, and a return_url query
		// parameter is decoded and loaded; otherwise, the string itself or mainUrl is loaded.
		String returnUrl = "";
		
		if(dataString == null || dataString.equals("")){
			webview.loadUrl(mainUrl);
			return;
		}
		
		/**
		 * T Store 결제 처리를 위한 결제완료 이후 페이지 처리하기 위함
		 */
		Uri uri = Uri.parse(dataString);
		// Only a return_url query parameter counts as a purchase completion link; any other URI
		// goes through the branch below.
		String paramReturnUrl = uri.getQueryParameter("return_url");
		if(paramReturnUrl == null || paramReturnUrl.equals("")){
			// When a handler exists, changeMainPageUrl is false, so mainUrl is loaded right after
			// the mobile web URL.
			if(hasMobileWebUrl()){
				webview.loadUrl(storePageOrMain(urlLoadingHandler.getMobileWebUrl()));
			}
			
			if(changeMainPageUrl(dataString)){  
				webview.loadUrl(dataString);	
			}
			else{
				webview.loadUrl(mainUrl);
			}
		}
		else{
			try {
				// Percent escapes are decoded as UTF-8, for example "a%2Fb" becomes "a/b"; the
				// result still passes through storePageOrMain.
				returnUrl = URLDecoder.decode(paramReturnUrl,"UTF-8");
				webview.loadUrl(storePageOrMain(returnUrl));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				webview.loadUrl(mainUrl);
			}
		}
	}
	
	/**
	 * A return URL that a link carries is loaded only when it is one of the store's pages (the host
	 * of url_main), since this WebView exposes the JavaScript bridges; any other gives the main page.
	 */
	private String storePageOrMain(String url) {
		// Hosts are compared exactly, and null passes through unchanged. A URL with no host, or
		// with a different host, gives mainUrl.
		if (url == null || Uri.parse(mainUrl).getHost().equals(Uri.parse(url).getHost())) {
			return url;
		}
		return mainUrl;
	}
	
	// 브라우져의 User Agent 정보를 설정한다.
	private void setBell365UserAgent(WebSettings webViewSettings){
		// The platform's default agent string is kept and extended by Bell365UserAgent; if reading
		// the encrypted device id or phone number fails, an empty string is used in its place.
		String userAgent = webViewSettings.getUserAgentString();
		Bell365HybridApp app = (Bell365HybridApp)getApplication();
		 String deviceId = "";
		try	{
			deviceId = app.getPhoneInfo().getEncryptedDeviceId(true);
		}
		catch(Exception e){}		
		
		String phoneNumber = "";
		try	{
			phoneNumber = app.getPhoneInfo().getEncryptedPhoneNumber(true);
		}
		catch(Exception e){}
		
		webViewSettings.setUserAgentString(Bell365UserAgent.getUserAgent(userAgent, Bell365HybridApp.CURRENT_MARKET
				, "Y", AndroidUtil.getPackageVersion(mainContext), deviceId, phoneNumber));
	}
	
	/**
	 * Maps each handler type to the Handler that will receive its results; both preview types and
	 * MP3 previews share previewDownloadHandler, and any other type gets no callback.
	 */
	private void setCallbackHandlerForUrlLoadingHandler(UrlLoadingHandler urlLoadingHandler){
		if(urlLoadingHandler instanceof BellPreviewPlayUrlLoadingHandler){
			urlLoadingHandler.setCallback(previewDownloadHandler);
		} 
		else if(urlLoadingHandler instanceof BellDownloadUrlLoadingHandler){
			urlLoadingHandler.setCallback(bellDownloadHandler);
		}
		else if(urlLoadingHandler instanceof NotiPreviewPlayUrlLoadingHandler){
			urlLoadingHandler.setCallback(previewDownloadHandler);
		}
		else if(urlLoadingHandler instanceof NotiDownloadUrlLoadingHandler){
			urlLoadingHandler.setCallback(notiSoundDownloadHandler);
		}
		else if(urlLoadingHandler instanceof TstorePurcharseUrlLoadingHandler){
			urlLoadingHandler.setCallback(tstorePrePurchaseHandler);
		}
		else if(urlLoadingHandler instanceof Mp3PreviewPlayUrlLoadingHandler){
			urlLoadingHandler.setCallback(previewDownloadHandler);
		}
		else if(urlLoadingHandler instanceof Mp3DownloadUrlLoadingHandler){
			urlLoadingHandler.setCallback(mp3DownloadHandler);
		}
	}
	
	// Getters & Setters
	public TstorePurchaseData getTstorePurchaseData() {
		return tstorePurchaseData;
	}

	public int getTstorePurchasedResultLoggingCount() {
		// Read and incremented by the retry logic in tstorePurchasedResultLoggingHandler.
		return tstorePurchasedResultLoggingCount;
	}
	
	public UrlLoadingHandler getUrlLoadingHandler() {
		return urlLoadingHandler;
	}
	
	public boolean isPause() {
		return isPause;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the payment result, OK and CANCELED act alike: they load the returned URI or,
		// without one, step back in history. The early return prevents a second call to the
		// superclass.
		switch (requestCode) {
		
		case DOWNLOAD_MP3_POPUP:
			break;
			
		case RingPaymentActivity.REQUEST_RING_PAYMENT:
				// 구매 완료 처리
				switch (resultCode){
				
					case RESULT_CANCELED:
						if(hasDataStringInIntent(data)){
							webview.loadUrl(data.getDataString());
							super.onActivityResult(requestCode, resultCode, data);
						}	
						else{
							webview.goBack();
							super.onActivityResult(requestCode, resultCode, data);
						}
						break;
						
					case RESULT_OK:
						if(hasDataStringInIntent(data)){
							webview.loadUrl(data.getDataString());
							super.onActivityResult(requestCode, resultCode, data);
						}	
						else{
							webview.goBack();
							super.onActivityResult(requestCode, resultCode, data);
						}
						break;
						
					default:
						super.onActivityResult(requestCode, resultCode, data);
						break;
			}
			return;
		
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindUIEvent looks up views, and mainContext is assigned
		// right after because push setup and the bridges use it.
		setContentView(R.layout.activity_main);
		
		// 메인화면 Context 인스턴스 생성
		mainContext = this;
		
		// PUSH 설정
		initPushSetting();
		
		// Cookie 생성 처리 (TStore 연동)
		CookieSyncManager.createInstance(mainContext);
		
		/**
		 * Bell 모듈 관련 초기화 및 설정
		 */
		// Context 설정
		// SDCARD에 다운로드 및 설정된 컨텐츠 관련 이미지 / 미디어 경로 초기화
		BellDownloader.getInstance().setContext(this);
		// Each downloader gets its context before initContentPath prepares the storage paths.
		BellDownloader.getInstance().initContentPath();
		
		/**
		 * Bell365 Mp3 모듈 관련 초기화 및 설정
		 */
		Bell365Mp3Downloader.getInstance().setContext(this);
		// SDCARD에 다운로드 및 설정된 컨텐츠 관련 이미지 / 미디어 경로 초기화
		Bell365Mp3Downloader.getInstance().initContentPath();
		
		// 메인 URL
		mainUrl = String.format(getString(R.string.url_main), "y"); 
		errorPageUri = getString(R.string.resource_error_html_page);

		// UI 컴포넌트 Binding 한다.
		bindUIEvent();
		
		/**
		 * Application 가동 시점 초기화 변수 처리
		 */
		// URL Scheme 연동 처리시....
		String dataString = getIntent().getDataString();
		// A launch URI is matched against the URL schemes first, and a matching handler starts its
		// action before the WebView shows any page.
		if(dataString != null){ // URL Scheme 설정된 External 애플리케이션으로부터 호출시  
			urlLoadingHandler = urlSchemeParsing(dataString);
			if(urlLoadingHandler != null){  //해당 Bell365 URL Scheme이 있을 경우  처리 수행
				setCallbackHandlerForUrlLoadingHandler(urlLoadingHandler);
				urlLoadingHandler.execute();
			}
		}
		
		// 첫 접속이면 첫 접속용 페이지 처리를 위해 App 명령 구분
		SharedPreferences sPrefs = getSharedPreferences(getString(R.string.key_first_connect_yn), Context.MODE_PRIVATE);
		// The preference file and the key share one resource string; the flag is false by default,
		// so the first launch replaces any launch URI with url_first and stores true.
		boolean firstConnect = sPrefs.getBoolean(getString(R.string.key_first_connect_yn), false);
		if(!firstConnect){
			dataString = getString(R.string.url_first);
			SharedPreferences.Editor sPref = sPrefs.edit();
			sPref.putBoolean(getString(R.string.key_first_connect_yn), true);
			sPref.commit();
		}
		
		// WebView를 초기화한다.
		initWebView(dataString);
		
		// T Store 인앱결제 초기화
		initTstoreIAP();

		
	}
	
	@Override
	protected void onDestroy() {
		// GCM 푸시 리스너 해제
		if (mRegisterTask != null) {
			// Stops a server registration retry that is still running, so it cannot outlive the
			// activity.
			mRegisterTask.cancel(true);
		}
		
		if(GCMRegistrar.isRegistered(mainContext)){
			try{
				// Exceptions from the push library's cleanup are swallowed so that super.onDestroy
				// always runs.
				GCMRegistrar.onDestroy(mainContext);
			}
			catch(Exception e){}
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The inner switch has no break after it, so keys other than back fall into the ACTION_UP
		// case and leave the back flag untouched.
		switch(event.getAction()){
		
			case KeyEvent.ACTION_DOWN:
				switch(keyCode){
				
					// 메인 화면 백키
					case KeyEvent.KEYCODE_BACK:
						boolean isErrorPage 
							= webview.getOriginalUrl() != null ? webview.getOriginalUrl().equalsIgnoreCase(errorPageUri) : false;
						boolean isMainPage 
							= webview.getOriginalUrl() != null ?  mainUrl.startsWith(webview.getOriginalUrl()) : false;
						
						// History is used only away from the error and main pages; otherwise the
						// first press shows a toast and sets the flag, and the second press
						// finishes.
						if(!isErrorPage && !isMainPage && webview.canGoBack()){
							webview.goBack();
							return true;
						} else if(isTouchBackHardKey){
							finish();
						} else {
							Toast.makeText(mainContext, R.string.message_more_backkey_finish, Toast.LENGTH_LONG).show();
							isTouchBackHardKey = true;
							return true;
						}
						break;
					
				}
			case KeyEvent.ACTION_UP:
				break;
			default:
				initBackHardKeyFlag();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String dataString = intent.getDataString();
		
		// The is_load_home extra takes priority and simply returns to mainUrl, ignoring any data
		// URI.
		if(intent.getBooleanExtra("is_load_home", false)){  //Application이 activated가 된 후 
			webview.loadUrl(mainUrl);
		}
		else if(dataString != null){ //Application 활성화된 상태에서의 URL SchemeActivation 처리 
			// Matches the new URI against the URL schemes like onCreate does, then lets
			// initWebView choose the page.
			urlLoadingHandler = urlSchemeParsing(dataString);
			if(urlLoadingHandler != null){  //해당 Bell365 URL Scheme이 있을 경우  처리 수행
				setCallbackHandlerForUrlLoadingHandler(urlLoadingHandler);
				urlLoadingHandler.execute();
			}
			
			initWebView(dataString);
		}

		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Application 상태 변경
		setPause(true);
		DefaultProgressDialog.getInstance().closeDialog();

		closePreviewPlayDialog();
		DownloadMediaPlayer.getInstance().interrupt();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setPause(false);
		// Dialogs left open from before the pause are closed, but playback is not restarted.
		DefaultProgressDialog.getInstance().closeDialog();

		closePreviewPlayDialog();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { //Back 버튼 클릭 플래그 초기화
		// Activity.onTouchEvent receives only touches no view consumed, so only those reset the
		// back-key flag.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			initBackHardKeyFlag();
		
		return super.onTouchEvent(event);
	}
	
	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}
	
	public void setTstorePurchaseData(TstorePurchaseData tstorePurchaseData) {
		this.tstorePurchaseData = tstorePurchaseData;
	}
	public void setTstorePurchasedResultLoggingCount(
			int tstorePurchasedResultLoggingCount) {
		this.tstorePurchasedResultLoggingCount = tstorePurchasedResultLoggingCount;
	}
	
	public void setUrlLoadingHandler(UrlLoadingHandler urlLoadingHandler) {
		this.urlLoadingHandler = urlLoadingHandler;
	}
	
	// URL Scheme 유무 판단
	public UrlLoadingHandler urlSchemeParsing(String targetUrl){
		// Returns null when the URL matches no registered scheme, and every caller treats null as
		// a plain link.
		return UrlLoadingHandlerFactory.getInstance().getSchemeHandler(mainContext, targetUrl);
	}
}
