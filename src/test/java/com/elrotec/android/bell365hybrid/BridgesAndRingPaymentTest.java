/*
 * Tests, under Robolectric, the two objects the main screen exposes to page JavaScript and the
 * ring payment screen they start. setUp resets the simulated device, starts the main screen and
 * fetches both bridge objects from the WebView's shadow by the names held in string resources, so
 * each test calls them as a page would. The payment tests follow a fixed order:
 * launchRingPaymentActivity records a start for a result, AppHost.launch builds the payment screen
 * from that intent, and returnResult hands its result code and intent back to the main screen,
 * whose WebView then shows the success or cancel URL.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elrotec.android.bell365hybrid.util.AndroidBridge;
import com.elrotec.android.bell365hybrid.util.AndroidWebViewBridge;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The JavaScript bridges the main screen registers, and the ring payment screen. */
@RunWith(RobolectricTestRunner.class)
public class BridgesAndRingPaymentTest {

  private Bell365HybridMain main;
  private WebView web;
  private AndroidBridge bridge;
  private AndroidWebViewBridge webBridge;

  @Before
  public void setUp() throws Exception {
    // The device is reset before any screen starts; the device assertions below compare the
    // bridge's answers with AppHost's constants.
    AppHost.startDevice();
    main = Bell365HybridMainTest.startMain();
    web = Bell365HybridMainTest.webView(main);
    // the objects a page reaches under the registered names
    bridge = (AndroidBridge) shadowOf(web).getJavascriptInterface(AppHost.app().getString(R.string.android_bridge_name));
    webBridge = (AndroidWebViewBridge) shadowOf(web)
        .getJavascriptInterface(AppHost.app().getString(R.string.android_webview_bridge_name));
  }

  /**
   * Removes and returns the oldest activity start not yet consumed, so successive calls see starts
   * in order; null when none is pending.
   */
  private static Intent nextStarted() {
    return shadowOf(AppHost.app()).getNextStartedActivity();
  }

  /**
   * True only when the newest dialog is a showing ProgressDialog whose message equals the given
   * string resource, which is how the two progress variants are told apart: a showing dialog with
   * the other message gives false.
   */
  private static boolean progressShowing(int message) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog instanceof ProgressDialog && dialog.isShowing()
        && AppHost.app().getString(message).equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
  }

  @Test
  public void bridgesAnswerTheDeviceAndDriveTheScreen() throws Exception {
    assertEquals(AppHost.DEVICE_ID, bridge.getDeviceId());
    assertEquals(AppHost.PHONE_NUMBER, bridge.getPhoneNum());
    // The true variants return URL-encoded cipher text, so it is URL-decoded before
    // StoreServer.decrypt; the round trip back to the constants checks both the encryption and the
    // encoding.
    assertEquals(AppHost.DEVICE_ID, StoreServer.decrypt(URLDecoder.decode(bridge.getEncryptDeviceId(true), "UTF-8")));
    assertEquals(AppHost.PHONE_NUMBER, StoreServer.decrypt(URLDecoder.decode(bridge.getEncryptPhoneNumber(true), "UTF-8")));
    // false: the cipher text as it is, not URL-encoded
    assertEquals(AppHost.DEVICE_ID, StoreServer.decrypt(bridge.getEncryptDeviceId(false)));
    assertEquals(AppHost.PHONE_NUMBER, StoreServer.decrypt(bridge.getEncryptPhoneNumber(false)));

    webBridge.homeLoad();
    assertEquals(Bell365HybridMainTest.MAIN_URL, AppHost.lastLoadedUrl(web));
    // A load error is reported for a given URL; orgUrlReload must then load that failed URL again,
    // not the home page loaded just before.
    Bell365HybridMainTest.client(main).onReceivedError(web, -2, "down", "http://app.example/failed");
    webBridge.orgUrlReload();
    assertEquals("http://app.example/failed", AppHost.lastLoadedUrl(web));

    webBridge.showCircleProgressDialog();
    assertTrue(progressShowing(R.string.message_downloading));
    webBridge.showMp3CircleProgressDialog();
    assertTrue(progressShowing(R.string.message_loading_wait));
    webBridge.dismissCircleProgressDialog();
    // Only isShowing is checked, because a dismissed dialog remains the latest dialog.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    // launchWebBrowser passes the URL through unchanged as the started intent's data.
    webBridge.launchWebBrowser("http://example.com/");
    assertEquals("http://example.com/", nextStarted().getDataString());
    webBridge.launchMarket("com.example.app");
    assertEquals("market://details?id=com.example.app", nextStarted().getDataString());
    // Checked only after both launches, so this shows the main screen is finishing but not which
    // of the two calls finished it.
    assertTrue(main.isFinishing());
  }

  @Test
  public void deviceWithoutIdOrNumberGivesEmptyStrings() throws Exception {
    // A device reporting a null id and a null line number must reach the page as empty strings,
    // never as null.
    shadowOf(AppHost.app().getSystemService(android.telephony.TelephonyManager.class)).setDeviceId(null);
    shadowOf(AppHost.app().getSystemService(android.telephony.TelephonyManager.class)).setLine1Number(null);
    assertEquals("", bridge.getDeviceId());
    assertEquals("", bridge.getPhoneNum());
    // activityFinish lets a page close the main screen.
    webBridge.activityFinish();
    assertTrue(main.isFinishing());
  }

  /** Starts the ring payment the way a page does and returns the started screen. */
  private RingPaymentActivity startRingPayment(String cancelUrl) throws Exception {
    // The three arguments are the payment page to load, the URL for a completed payment and the
    // URL for a cancelled one.
    webBridge.launchRingPaymentActivity("http://app.example/ring/pay", "http://app.example/ring/success", cancelUrl);
    ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
    // The payment screen is started for a result with request code 100; returnResult later
    // consumes this same pending start.
    assertEquals(100, started.requestCode);
    RingPaymentActivity ring = AppHost.launch(started.intent);
    assertEquals("http://app.example/ring/pay", AppHost.lastLoadedUrl(ring.getWebView()));
    return ring;
  }

  /** Hands the payment screen's result back to the main screen, as Android does. */
  private void returnResult(Activity ring) {
    // getNextStartedActivityForResult consumes the start that startRingPayment only peeked at, so
    // each payment start is paired with exactly one returned result.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
        shadowOf(ring).getResultCode(), shadowOf(ring).getResultIntent());
  }

  private static void finishPage(RingPaymentActivity ring, String url) {
    // The page-finished callback is driven directly on the screen's WebView client, and the main
    // looper is idled so any dialog it posts is showing before the caller looks.
    shadowOf(ring.getWebView()).getWebViewClient().onPageFinished(ring.getWebView(), url);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void colorringSetupOkReturnsSuccessUrlAndBackReturnsCancelUrl() throws Exception {
    RingPaymentActivity ring = startRingPayment("http://app.example/ring/cancel");
    // The OFFSET parameter carries a URL-encoded setup link; a non-empty value on a finished page
    // makes the payment screen show the setup-ok message.
    finishPage(ring, "http://app.example/ring/ok?OFFSET="
        + URLEncoder.encode("http://app.example/ring/setup?ring_id=77", "UTF-8"));
    android.app.AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(AppHost.app().getString(R.string.message_kt_colorring_setup_ok), shadowOf(ok).getMessage().toString());
    // Confirming that message finishes the payment screen with RESULT_OK, and the main screen then
    // loads the success URL.
    AppHost.click(ok, DialogInterface.BUTTON_POSITIVE);
    assertTrue(ring.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(ring).getResultCode());
    returnResult(ring);
    assertEquals("http://app.example/ring/success", AppHost.lastLoadedUrl(web));

    ring = startRingPayment("http://app.example/ring/cancel");
    // The back key cancels: RESULT_CANCELED is set and the main screen loads the cancel URL it
    // passed in.
    ring.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(ring).getResultCode());
    returnResult(ring);
    assertEquals("http://app.example/ring/cancel", AppHost.lastLoadedUrl(web));
  }

  @Test
  public void aNewPaymentIntentReplacesTheOldOne() throws Exception {
    RingPaymentActivity ring = startRingPayment("http://app.example/ring/cancel");
    // The newest controller is the payment screen's; newIntent delivers a second payment request
    // to the running instance with a new page and new success and cancel URLs.
    AppHost.controllers.get(AppHost.controllers.size() - 1).newIntent(new Intent(AppHost.app(), RingPaymentActivity.class)
        .setData(android.net.Uri.parse("http://app.example/ring/pay2"))
        .putExtra(AppHost.string(R.string.key_ring_payment_success_url), "http://app.example/ring/success2")
        .putExtra(AppHost.string(R.string.key_ring_payment_cancel_url), "http://app.example/ring/cancel2"));
    assertEquals("http://app.example/ring/pay2", AppHost.lastLoadedUrl(ring.getWebView()));
    ring.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // The cancel result carries the cancel URL as its data, and it is the second intent's, so the
    // newer extras replace those of the first start.
    assertEquals("http://app.example/ring/cancel2", shadowOf(ring).getResultIntent().getDataString());
  }

  @Test
  public void emptyOffsetShowsNoDialog() throws Exception {
    RingPaymentActivity ring = startRingPayment("http://app.example/ring/cancel");
    // An OFFSET that is present but empty counts as no setup link: no alert is shown.
    finishPage(ring, "http://app.example/ring/ok?OFFSET=");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
