/*
 * Drives the in-app recharge purchase and the notification-sound billing popup against a
 * StoreServer answering at fixed paths. A recharge link tapped in the main screen posts a
 * pre-purchase log, keeps the returned log index in the main screen's purchase data and, only once
 * billing answers paid, posts the purchase result and loads a return page. The popup tests call
 * the scheme handler directly with a chosen service path and check which billing path it requests,
 * what it sends and what the user sees. Each test gets a new server, closed after the test.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrotec.android.bell365hybrid.data.NotiSoundData;
import com.elrotec.android.bell365hybrid.handler.NotiSoundSchemeEventHandler;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** T-store recharge purchase, and the notification-sound billing popup. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

  /**
   * The return_url parameter is percent-encoded inside the link; decoded it is the page loaded
   * when the purchase-result answer gives no return_url.
   */
  static final String RECHARGE = "bell365://tstore_recharge?bill_code=B100&price=1000&member_id=m1"
      + "&return_url=http%3A%2F%2Fapp.example%2Fcharge";

  private StoreServer server;
  private Bell365HybridMain main;
  private WebView web;

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
    server = new StoreServer();
    main = Bell365HybridMainTest.startMain();
    web = Bell365HybridMainTest.webView(main);
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * Keeps only the POSTs to a path, so any other requests to it are not counted.
   */
  private List<StoreServer.Request> posts(String path) {
    List<StoreServer.Request> posts = server.requests(path);
    posts.removeIf(request -> !request.method.equals("POST"));
    return posts;
  }

  @Test
  public void rechargeLogsThePurchaseOpensTheDialogAndUnpaidEndsThere() throws Exception {
    server.on("/tstore/pre_purchase", "{\"result\":0,\"result_msg\":\"ok\",\"log_index\":\"L1\"}");
    server.on("/tstore/purchase_result", "{\"result\":0,\"result_msg\":\"ok\",\"return_url\":\"http://app.example/charged\"}");
    String page = AppHost.lastLoadedUrl(web);
    Bell365HybridMainTest.tap(main, RECHARGE);
    // Waits until the pre-purchase answer's log index L1 is stored; the sleep and idle then let
    // any later step run, so the checks below can show it did not happen.
    AppHost.waitFor("the pre-purchase answer", () -> main.getTstorePurchaseData() != null
        && "L1".equals(main.getTstorePurchaseData().getLogIndex()));
    Thread.sleep(200);
    AppHost.idleFor(100);

    StoreServer.Request log = posts("/tstore/pre_purchase").get(0);
    assertEquals("application/x-www-form-urlencoded;charset=UTF-8", log.header("Content-Type"));
    // The form body's tid is the bill code, an underscore and the phone number, with + sent as
    // %2B; only the part up to log_index is checked.
    assertTrue(log.body, log.body.startsWith("tid=B100_%2B821012345678&ctn=%2B821012345678&bill_code=B100"
        + "&member_id=m1&price=1000&result=Y&log_index"));
    assertEquals("B100_+821012345678", main.getTstorePurchaseData().getTid());
    // Without a paid answer no purchase result is posted and the page stays where it was.
    assertTrue(posts("/tstore/purchase_result").isEmpty());
    assertEquals(page, AppHost.lastLoadedUrl(web));

    main.answerPaid(true); // the billing stand-in answers paid only on the test's own call
    Bell365HybridMainTest.tap(main, RECHARGE);
    AppHost.waitFor("the charged page", () -> "http://app.example/charged".equals(AppHost.lastLoadedUrl(web)));
    // The second tap's purchase result carries the log index kept from the pre-purchase answer.
    assertTrue(posts("/tstore/purchase_result").get(0).body.contains("log_index=L1"));
  }

  @Test
  public void purchaseResultIsRetriedThreeTimesWhileNonZero() throws Exception {
    server.on("/tstore/pre_purchase", "{\"result\":0,\"result_msg\":\"ok\",\"log_index\":\"L1\"}");
    AtomicInteger answers = new AtomicInteger();
    // The first two POSTs get result 1 and the third 0, so exactly three posts show the result is
    // sent again while non-zero and stops at zero.
    server.on("/tstore/purchase_result", request -> StoreServer.text("{\"result\":"
        + (request.method.equals("POST") && answers.incrementAndGet() < 3 ? 1 : 0) + ",\"result_msg\":\"m\"}"));
    main.answerPaid(true);
    Bell365HybridMainTest.tap(main, RECHARGE);
    // the answer has no return_url: the link's own is loaded
    AppHost.waitFor("the return page", () -> "http://app.example/charge".equals(AppHost.lastLoadedUrl(web)));
    assertEquals(3, posts("/tstore/purchase_result").size());

    // A result that stays non-zero gives four more posts, the first and three retries, for seven
    // in total; the sleep and idle then confirm no fifth post follows.
    server.on("/tstore/purchase_result", request -> StoreServer.text("{\"result\":1,\"result_msg\":\"m\"}"));
    Bell365HybridMainTest.tap(main, RECHARGE);
    AppHost.waitFor("four more posts", () -> posts("/tstore/purchase_result").size() == 7);
    Thread.sleep(300);
    AppHost.idleFor(100);
    assertEquals(7, posts("/tstore/purchase_result").size());
  }

  @Test
  public void refusedOrFailedPrePurchase() throws Exception {
    // A non-zero result ends the flow with the server's result_msg as a toast.
    server.on("/tstore/pre_purchase", "{\"result\":3,\"result_msg\":\"잔액 부족\",\"log_index\":\"L1\"}");
    Bell365HybridMainTest.tap(main, RECHARGE);
    AppHost.waitFor("the server's message", () -> "잔액 부족".equals(ShadowToast.getTextOfLatestToast()));

    // A zero result with an empty log index is also a failure, again shown through result_msg.
    server.on("/tstore/pre_purchase", "{\"result\":0,\"result_msg\":\"기록 없음\",\"log_index\":\"\"}");
    Bell365HybridMainTest.tap(main, RECHARGE);
    AppHost.waitFor("the empty log index", () -> "기록 없음".equals(ShadowToast.getTextOfLatestToast()));

    // An error status with an empty body brings up the reconnect dialog, and its positive button
    // sends the request exactly once more.
    server.on("/tstore/pre_purchase", request -> new StoreServer.Response(500, new byte[0]));
    Bell365HybridMainTest.tap(main, RECHARGE);
    AppHost.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && AppHost.string(R.string.message_error_and_reconnect).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
    int tries = posts("/tstore/pre_purchase").size();
    AppHost.click(retry, DialogInterface.BUTTON_POSITIVE);
    AppHost.waitFor("the request sent again", () -> posts("/tstore/pre_purchase").size() == tries + 1);
  }

  /**
   * Sample sound data shared with other tests; giftId may be null for a purchase without a gift.
   */
  static NotiSoundData notiSound(String giftId) {
    NotiSoundData data = new NotiSoundData();
    data.setItemId("9");
    data.setName("딩동");
    data.setPrice("500");
    data.setRemainCount("3");
    data.setGiftId(giftId);
    return data;
  }

  private AlertDialog showPopup(NotiSoundData data, String servicePath) {
    // The popup is shown for member index m7 with the main screen's billing handler; returns the
    // newest alert dialog, which is null when none was ever shown.
    NotiSoundSchemeEventHandler.getInstance().showNotiSoundDownloadPopup(main, main.billReqHandler, data, servicePath, "m7");
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void notiSoundBillingDownloadsAndSetsTheSound() throws Exception {
    server.on("/noti/bill/menu", "{\"result\":0,\"result_msg\":\"ok\"}");
    server.on("/noti/query", "http://app.example/sound/9.mp3|딩동");
    // A successful bill leads to a query answered as URL|name, a download of that file, a save
    // under the notification folder with the name, a provider row flagged as a notification sound
    // and the setting-success dialog.
    server.file("/sound/9.mp3", StoreServer.silentMp3(20));
    AlertDialog popup = showPopup(notiSound(null), "service_menu");
    assertEquals("딩동", text(popup, R.id.setting_title));
    // The price is shown with the suffix 원 appended.
    assertEquals("500원", text(popup, R.id.setting_price));
    assertEquals("3", text(popup, R.id.setting_remain_count));
    assertEquals(View.VISIBLE, popup.findViewById(R.id.setting_price_area).getVisibility());

    AppHost.click(popup, DialogInterface.BUTTON_POSITIVE);
    AppHost.waitFor("the sound set", () -> ShadowAlertDialog.getLatestAlertDialog() != popup
        && AppHost.string(R.string.message_setting_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    StoreServer.Request bill = server.requests("/noti/bill/menu").get(0);
    assertEquals("item_id=9&member_index=m7", bill.query);
    // Requests carry a User-Agent with the app flag, app version and phone number.
    assertEquals("Android;appflag=y;app_version=1.0;ctn=+821012345678", bill.header("User-Agent"));
    assertTrue(new File("sdcard/bell365/media/audio/notification/딩동.mp3").exists());
    assertEquals(1, SchemeHandlersTest.mediaColumn("딩동", "is_notification"));
  }

  @Test
  public void billingPopupPathsAndFailures() throws Exception {
    // MY_ARCHIVE hides the price area and bills through /noti/bill/archive; a non-zero result's
    // message appears in a new dialog.
    AlertDialog archive = showPopup(notiSound(null), "MY_ARCHIVE");
    assertEquals(View.GONE, archive.findViewById(R.id.setting_price_area).getVisibility());
    server.on("/noti/bill/archive", "{\"result\":5,\"result_msg\":\"이미 구매\"}");
    AppHost.click(archive, DialogInterface.BUTTON_POSITIVE);
    AppHost.waitFor("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != archive
        && "이미 구매".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

    // sms_callback also hides the price, bills through /noti/bill/sms and adds a gift_id parameter
    // to the query; an answer that is not JSON ends in the generic error toast.
    AlertDialog sms = showPopup(notiSound("Z2lmdDQy"), "sms_callback");
    assertEquals(View.GONE, sms.findViewById(R.id.setting_price_area).getVisibility());
    server.on("/noti/bill/sms", "not json");
    AppHost.click(sms, DialogInterface.BUTTON_POSITIVE);
    AppHost.waitFor("the error toast", () -> AppHost.string(R.string.message_error_message).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("item_id=9&member_index=m7&gift_id=gift42", server.requests("/noti/bill/sms").get(0).query);

    // Earlier dialogs are cleared so the null proves an unknown path shows no popup, only the
    // invalid-path toast.
    ShadowAlertDialog.reset();
    assertNull(showPopup(notiSound(null), "unknown"));
    assertEquals(AppHost.string(R.string.message_invalid_service_path), ShadowToast.getTextOfLatestToast());
  }
}
