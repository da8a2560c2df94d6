/*
 * Drives the intro activity against a StoreServer that answers /version and /push/log, and checks
 * where the app goes next from the intents it records. startIntro is the shared first step.
 * started pops those intents one at a time, so each assertion consumes the intent it checks. The
 * latest-dialog record is static, so ShadowAlertDialog.reset comes before any further intro within
 * one test.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The intro screen, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Bell365HybridIntroTest {

  /**
   * Created in setUp after startDevice and closed in tearDown after every test.
   */
  private StoreServer server;

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
    server = new StoreServer();
    AppHost.routeAQueryThroughProxy();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** Starts the intro, runs past its wait and waits for its version query to end somewhere. */
  private Activity startIntro(Intent intent) throws Exception {
    Activity intro = intent == null ? AppHost.launchFromLauncher() : AppHost.launch(intent);
    // 1500 ms moves the looper past the intro's timed wait. peekNextStartedActivity leaves the
    // intent queued, so started can still read it afterwards.
    AppHost.idleFor(1500);
    AppHost.waitFor("the version answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        || shadowOf(AppHost.app()).peekNextStartedActivity() != null);
    return intro;
  }

  private static String started() {
    Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
    return next == null ? null
        : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
  }

  @Test
  public void noticeShowsUpdateDialogAndNoNoticeGoesToMain() throws Exception {
    // A reply with a title, a comment and a link URL counts as an update notice.
    server.on("/version", "{\"title\":\"새 버전\",\"comment\":\"업데이트하세요\",\"link_url\":\"market://details?id=x\"}");
    Activity intro = startIntro(null);

    assertEquals("v1.0", ((TextView) intro.findViewById(R.id.label_market_version)).getText().toString());
    assertEquals("GOOGLE", ((TextView) intro.findViewById(R.id.market_name)).getText().toString());
    // The version request's User-Agent carries the app's fields followed by device_id and ctn.
    // Each is URL-encoded cipher text that StoreServer.decrypt turns back into the device's own
    // values.
    String agent = server.requests("/version").get(0).header("User-Agent");
    // The pattern is anchored at the end of the agent, and each group stops at the next ';'.
    Matcher device = Pattern.compile(";device_id=([^;]*);ctn=([^;]*)$").matcher(agent);
    assertTrue(agent, agent.contains(";copyflag=y;market=GOOGLE;appflag=Y;app_version=1.0") && device.find());
    assertEquals(AppHost.DEVICE_ID, StoreServer.decrypt(URLDecoder.decode(device.group(1), "UTF-8")));
    assertEquals(AppHost.PHONE_NUMBER, StoreServer.decrypt(URLDecoder.decode(device.group(2), "UTF-8")));

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("업데이트하세요", shadowOf(dialog).getMessage().toString());
    AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);
    // newest first: the link opens on top of the main screen started before it
    assertEquals(Intent.ACTION_VIEW + " market://details?id=x", started());
    assertEquals(Bell365HybridMain.class.getName(), started());
    // The positive button both opens the link and leaves the intro, which is finishing once main
    // has started.
    assertTrue(intro.isFinishing());

    // reset clears the earlier dialog, so the null check below sees only this run. A reply whose
    // fields are all "N" counts as no notice.
    ShadowAlertDialog.reset();
    server.on("/version", "{\"title\":\"N\",\"comment\":\"N\",\"link_url\":\"N\"}");
    startIntro(null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(Bell365HybridMain.class.getName(), started());
  }

  @Test
  public void cancelBlankMissingFieldOrNoAnswerGoToMain() throws Exception {
    // A link that is not a market link still gets the dialog. Cancel goes to main and starts
    // nothing else, as the second started call returning null shows.
    server.on("/version", "{\"title\":\"새 버전\",\"comment\":\"업데이트하세요\",\"link_url\":\"http://x/\"}");
    startIntro(null);
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertEquals(Bell365HybridMain.class.getName(), started());
    assertNull(started());

    ShadowAlertDialog.reset();
    startIntro(null);
    ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back or a tap outside the dialog
    // idleFor(0) runs the already-queued cancel message without moving the clock.
    AppHost.idleFor(0);
    assertEquals(Bell365HybridMain.class.getName(), started());

    // Three replies that must show no dialog: a blank comment, a missing link_url, and a 404
    // (null). Each still leads to main, and answer serves as the assertion message to name the
    // failing case.
    String[] answers = {"{\"title\":\"새 버전\",\"comment\":\" \",\"link_url\":\"http://x/\"}",
        "{\"title\":\"새 버전\",\"comment\":\"업데이트하세요\"}", null};
    for (String answer : answers) {
      ShadowAlertDialog.reset();
      // The handler builds its reply per request, capturing the answer for this loop pass.
      server.on("/version", request -> answer == null
          ? new StoreServer.Response(404, new byte[0]) : StoreServer.text(answer));
      startIntro(null);
      assertNull(answer, ShadowAlertDialog.getLatestAlertDialog());
      assertEquals(answer, Bell365HybridMain.class.getName(), started());
    }
  }

  @Test
  public void backDuringTheWaitEndsTheIntroThere() throws Exception {
    Activity intro = AppHost.launchFromLauncher();
    // Back before the 1500 ms wait ends finishes the intro. Idling past the wait then shows no
    // dialog and starts nothing, so the timed step is dropped once the intro is finishing.
    intro.onBackPressed();
    assertTrue(intro.isFinishing());
    AppHost.idleFor(1500);
    assertNull(ShadowDialog.getLatestDialog());
    assertNull(started());
  }

  @Test
  public void tooLittleStorageShowsNoticeThenMain() throws Exception {
    // 10 blocks leaves 40 KiB free, which is too little for the intro.
    AppHost.setFreeStorageBlocks(10);
    startIntro(null);

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(AppHost.app().getString(R.string.message_not_enough_storage), shadowOf(dialog).getMessage().toString());
    // No /version request was made, so the storage check comes before the version query and
    // replaces it.
    assertTrue(server.requests("/version").isEmpty());
    AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Bell365HybridMain.class.getName(), started());
  }

  @Test
  public void startedFromPushLogsThePushAndHandsTheLinkToMain() throws Exception {
    server.on("/version", "{\"title\":\"N\",\"comment\":\"N\",\"link_url\":\"N\"}");
    server.on("/push/log", "{}");
    // The push intent targets the intro directly with a data URL and two extras whose keys come
    // from resources: push id 42 and the flag saying the push carries a link.
    Intent push = new Intent(AppHost.app(), Bell365HybridIntro.class)
        .setData(Uri.parse("http://app.example/event"))
        .putExtra(AppHost.app().getString(R.string.key_push_id), 42)
        .putExtra(AppHost.app().getString(R.string.key_is_connected_push_url), true);
    startIntro(push);

    AppHost.waitFor("the push log", () -> !server.requests("/push/log").isEmpty());
    // The push id is sent in the query string.
    assertEquals("push_id=42", server.requests("/push/log").get(0).query);
    Intent main = shadowOf(AppHost.app()).getNextStartedActivity();
    // Main receives the push's data URL unchanged.
    assertEquals(Bell365HybridMain.class.getName(), main.getComponent().getClassName());
    assertEquals("http://app.example/event", main.getDataString());
  }
}
