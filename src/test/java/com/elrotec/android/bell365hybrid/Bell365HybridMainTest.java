/*
 * Exercises Bell365HybridMain by launching it through AppHost and calling its WebViewClient and
 * WebChromeClient callbacks directly, standing in for the web engine that Robolectric does not
 * run. Navigation, history and reloads are read back through the WebView shadow. Started
 * activities and services are read from the shadow Application's queues. startMain, webView,
 * client and tap are package-visible statics that other tests in the package can call.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrotec.android.bell365hybrid.util.AndroidBridge;
import com.elrotec.android.bell365hybrid.util.AndroidWebViewBridge;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main hybrid browser. */
@RunWith(RobolectricTestRunner.class)
public class Bell365HybridMainTest {

  /**
   * The home page main loads once the first-start page has been shown; tests compare it exactly,
   * query included.
   */
  static final String MAIN_URL = "http://app.example/main?app=y";

  private StoreServer server;

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
    server = new StoreServer();
  }

  @After
  public void tearDown() {
    server.close();
  }

  static Bell365HybridMain startMain() throws Exception {
    return AppHost.launch(new Intent(AppHost.app(), Bell365HybridMain.class));
  }

  static WebView webView(Bell365HybridMain main) {
    return (WebView) main.findViewById(R.id.bell365_webview);
  }

  static WebViewClient client(Bell365HybridMain main) {
    return shadowOf(webView(main)).getWebViewClient();
  }

  /** A link tapped in the main WebView. */
  static boolean tap(Bell365HybridMain main, String link) {
    // Returns the client's decision, where true means the app handled the link itself instead of
    // letting the WebView load it.
    return client(main).shouldOverrideUrlLoading(webView(main), link);
  }

  private static boolean pressBack(Bell365HybridMain main) {
    // onKeyDown is called directly with a Back key-down event, so its return value shows whether
    // main consumed the key.
    return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void loadsFirstThenMainPageWithAgentBridgesToolbarAndBack() throws Exception {
    // The first launch on a fresh device loads the first-start page. The second launch, with
    // preferences now set, loads the main page.
    assertEquals("http://app.example/first", AppHost.lastLoadedUrl(webView(startMain())));
    Bell365HybridMain main = startMain();
    WebView web = webView(main);
    assertEquals(MAIN_URL, AppHost.lastLoadedUrl(web));

    String agent = web.getSettings().getUserAgentString();
    // The User-Agent ends with the app's fields, then device_id and ctn, each non-empty and free
    // of ';'.
    assertTrue(agent, agent.matches(".+;copyflag=y;market=GOOGLE;appflag=Y;app_version=1\\.0;device_id=[^;]+;ctn=[^;]+"));
    assertTrue(shadowOf(web).getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
    assertTrue(shadowOf(web).getJavascriptInterface("AndroidWebViewBridge") instanceof AndroidWebViewBridge);

    android.widget.ProgressBar bar = (android.widget.ProgressBar) main.findViewById(R.id.webview_loading_bar);
    client(main).onPageStarted(web, MAIN_URL, null); // the engine's page callbacks
    // Progress 60 between page start and finish shows the bar at 60; onPageFinished hides it with
    // GONE.
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
    assertEquals(android.view.View.VISIBLE, bar.getVisibility());
    assertEquals(60, bar.getProgress());
    client(main).onPageFinished(web, MAIN_URL);
    assertEquals(android.view.View.GONE, bar.getVisibility());

    shadowOf(web).pushEntryToHistory(MAIN_URL); // the engine's history of loaded pages
    // A same-site link is taken over by the app, which loads it itself, so it becomes the last
    // loaded URL.
    assertTrue(client(main).shouldOverrideUrlLoading(web, "http://app.example/page1"));
    assertEquals("http://app.example/page1", AppHost.lastLoadedUrl(web));
    shadowOf(web).pushEntryToHistory("http://app.example/page1");
    // Back and forward move through the history pushed into the shadow above, which is what getUrl
    // reflects.
    main.findViewById(R.id.back_browsing_btn).performClick();
    assertEquals(MAIN_URL, web.getUrl());
    main.findViewById(R.id.forward_browsing_btn).performClick();
    assertEquals("http://app.example/page1", web.getUrl());
    // Reload is counted by the shadow, home loads MAIN_URL again, and the media button starts
    // MediaFileManageMenuActivity.
    main.findViewById(R.id.reload_browsing_btn).performClick();
    assertEquals(1, shadowOf(web).getReloadInvocations());
    main.findViewById(R.id.home_browsing_btn).performClick();
    assertEquals(MAIN_URL, AppHost.lastLoadedUrl(web));
    main.findViewById(R.id.media_setting_btn).performClick();
    assertEquals(MediaFileManageMenuActivity.class.getName(),
        shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

    // Back on the main page: the first press warns, the second closes the screen
    assertTrue(pressBack(main));
    assertEquals(AppHost.app().getString(R.string.message_more_backkey_finish), ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    pressBack(main);
    assertTrue(main.isFinishing());
  }

  @Test
  public void startedWithALinkLoadsItAndOnlyTheStoresReturnPages() throws Exception {
    // Marks the first-start page as already shown, so main loads the intent's data URL instead of
    // that page.
    AppHost.app().getSharedPreferences("first_connect_yn", Context.MODE_PRIVATE).edit()
        .putBoolean("first_connect_yn", true).commit();
    Bell365HybridMain main = AppHost.launch(new Intent(AppHost.app(), Bell365HybridMain.class)
        .setData(android.net.Uri.parse("http://app.example/event")));
    assertEquals("http://app.example/event", AppHost.lastLoadedUrl(webView(main)));

    // another app's link: its return_url is loaded only when it is the store's page
    String[][] returns = {{"http%3A%2F%2Fapp.example%2Fdone", "http://app.example/done"},
        {"http%3A%2F%2Fother.example%2Fpage", MAIN_URL}};
    // Each row pairs an encoded return_url with the page expected: the store's own host is loaded,
    // while another host falls back to MAIN_URL.
    for (String[] c : returns) {
      // launch resolves the bell365 link to Bell365HybridMain, and each pass launches a new
      // instance.
      main = AppHost.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("bell365://open?return_url=" + c[0])));
      assertEquals(c[1], AppHost.lastLoadedUrl(webView(main)));
    }
  }

  @Test
  public void backStepsThroughHistoryAwayFromTheMainPage() throws Exception {
    Bell365HybridMain main = startMain();
    WebView web = webView(main);
    shadowOf(web).pushEntryToHistory(MAIN_URL); // the engine's history of loaded pages
    client(main).shouldOverrideUrlLoading(web, "http://app.example/page1");
    shadowOf(web).pushEntryToHistory("http://app.example/page1");
    // Away from the main page, Back steps back in history and is consumed without finishing.
    assertTrue(pressBack(main));
    assertEquals(MAIN_URL, web.getUrl());
    assertFalse(main.isFinishing());
  }

  @Test
  public void loadErrorShowsToastAndErrorPageAndKeepsFailedUrl() throws Exception {
    Bell365HybridMain main = startMain();
    WebView web = webView(main);
    // A host lookup failure shows a toast and loads the bundled error.html asset, while the
    // WebView's tag keeps the URL that failed.
    client(main).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://app.example/broken");

    assertEquals(AppHost.app().getString(R.string.message_webview_error), ShadowToast.getTextOfLatestToast());
    assertEquals("file:///android_asset/error.html", AppHost.lastLoadedUrl(web));
    assertEquals("http://app.example/broken", web.getTag());
    // On the error page the first Back is consumed without finishing, and the second finishes
    // main.
    assertTrue(pressBack(main));
    assertFalse(main.isFinishing());
    pressBack(main);
    assertTrue(main.isFinishing());
  }

  @Test
  public void jsAlertShowsNativeDialog() throws Exception {
    Bell365HybridMain main = startMain();
    boolean[] confirmed = {false};
    // The JsResult's listener sets confirmed, so the test can see that the dialog's button
    // confirmed the alert.
    JsResult result = new JsResult(r -> confirmed[0] = true);
    // onJsAlert returning true means main shows its own dialog instead of the engine's.
    assertTrue(shadowOf(webView(main)).getWebChromeClient()
        .onJsAlert(webView(main), MAIN_URL, "안녕하세요", result));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("안녕하세요", shadowOf(dialog).getMessage().toString());
    AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(confirmed[0]);
  }

  @Test
  public void apkLinkDownloadsAndOffersInstallOtherSchemesGoToView() throws Exception {
    // A small fake archive starting with the zip signature bytes; the checks only compare bytes.
    byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
    server.file("/app.apk", apk);
    // The download target is fixed under sdcard, so a file already there is replaced, not appended
    // to.
    File saved = new File("sdcard/v3mobile.apk");
    Files.write(saved.toPath(), new byte[] {'o', 'l', 'd'}); // an earlier download
    Bell365HybridMain main = startMain();
    WebView web = webView(main);

    client(main).shouldOverrideUrlLoading(web, "http://app.example/app.apk");
    assertNull("the download runs off the main thread", shadowOf(AppHost.app()).peekNextStartedActivity());
    // Idles the looper until the background download posts the install intent, for up to 10 s.
    AppHost.waitFor("the install offer", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
    assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    // Paths are compared in canonical form because the intent's file URI holds an absolute path
    // while saved is relative.
    assertEquals(saved.getCanonicalFile(), new File(install.getData().getPath()).getCanonicalFile());

    // tel: and other non-web schemes are handed to the system as ACTION_VIEW with the link as
    // data.
    assertTrue(client(main).shouldOverrideUrlLoading(web, "tel:0212345678"));
    Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, call.getAction());
    assertEquals("tel:0212345678", call.getDataString());
  }

  @Test
  public void pushSwitchedOffInSettingsKeepsMainFromRegistering() throws Exception {
    // With push switched off in the app's preferences before main starts, no registration service
    // is queued.
    AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.key_pref_name), Context.MODE_PRIVATE)
        .edit().putBoolean(AppHost.app().getString(R.string.key_push_yn), false).commit();
    startMain();
    assertNull(shadowOf(AppHost.app()).getNextStartedService());
  }
}
