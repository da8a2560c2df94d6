/*
 * Plays the push service by broadcasting its registration and message intents into the app, with a
 * StoreServer as the app's server. push sends a broadcast in the app's package category and then
 * waits until the service it started has run, so each step is fully handled before the next. A
 * message opens PopupGcmMessageActivity, whose dialog decides what to start, and also posts a
 * notification; the server-registration flag is read back through GCMRegistrar.
 */
package com.elrotec.android.bell365hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages, with a test playing the push service and the app server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

  private StoreServer server;

  @Before
  public void setUp() throws Exception {
    AppHost.startDevice();
    server = new StoreServer();
    // Both paths answer ok by default; the refusal test replaces the /register answer.
    server.on("/register", "ok").on("/unregister", "ok");
  }

  @After
  public void tearDown() {
    server.close();
  }

  /** The push service's broadcast, reaching the app through its manifest receiver. */
  private static void push(Intent intent) throws Exception {
    // The category is the app's package name, which the manifest receiver's filter is matched
    // against.
    AppHost.app().sendBroadcast(intent.addCategory(AppHost.app().getPackageName()));
    AppHost.waitFor("the push handed to the service", () -> {
      try {
        // Polls until a started service has run; a failure inside it is rethrown as an
        // AssertionError so it fails the test instead of being polled again.
        return AppHost.runNextService();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  private static Intent message(String pushId, String linkType) {
    // The message text is percent-encoded; the popup and notification are expected to show it
    // decoded.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushId", pushId)
        .putExtra("message", "%EC%83%88+%EB%B2%A8%EC%86%8C%EB%A6%AC").putExtra("linkType", linkType)
        .putExtra("linkUrl", "http://app.example/event");
  }

  /** The popup the push service's message opens, once the app's service has handled it. */
  private static PopupGcmMessageActivity popup() throws Exception {
    AppHost.waitFor("the popup", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
    return (PopupGcmMessageActivity) AppHost.startNextActivity();
  }

  private static List<Notification> notifications() {
    return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void registrationReachesTheServerAndAMessageShowsPopupAndNotification() throws Exception {
    Bell365HybridMainTest.startMain();
    // Starting the main screen asks the push service for a registration.
    assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(AppHost.app()).getNextStartedService().getAction());

    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "R1"));
    AppHost.waitFor("the server registration", () -> GCMRegistrar.isRegisteredOnServer(AppHost.app()));
    // The registration id, device id and market name reach the server as a form body.
    assertEquals("regId=R1&deviceId=" + AppHost.DEVICE_ID + "&market=GOOGLE", server.requests("/register").get(0).body);

    push(message("12", "pageLink"));
    PopupGcmMessageActivity popup = popup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("새 벨소리", shadowOf(dialog).getMessage().toString());
    AppHost.waitFor("the notification", () -> !notifications().isEmpty());
    Notification notification = notifications().get(0);
    assertEquals(R.drawable.icon, notification.icon);
    assertEquals("새 벨소리", notification.tickerText.toString());

    // For pageLink the positive button finishes the popup and starts the intro screen; tapping the
    // notification opens an intent with the same link, numeric push id and connected-push flag.
    AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(popup.isFinishing());
    Intent intro = shadowOf(AppHost.app()).getNextStartedActivity();
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    for (Intent opened : new Intent[] {intro, tap}) {
      assertEquals(Bell365HybridIntro.class.getName(), opened.getComponent().getClassName());
      assertEquals("http://app.example/event", opened.getDataString());
      assertEquals(12, opened.getIntExtra(AppHost.app().getString(R.string.key_push_id), 0));
      assertTrue(opened.getBooleanExtra(AppHost.app().getString(R.string.key_is_connected_push_url), false));
    }
  }

  @Test
  public void registeredDeviceResendsItsIdAndUnregistrationTellsTheServer() throws Exception {
    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "R2"));
    AppHost.waitFor("the server registration", () -> GCMRegistrar.isRegisteredOnServer(AppHost.app()));
    Bell365HybridMainTest.startMain();
    // A device already registered sends its id to the server again when the main screen starts,
    // making a second /register.
    AppHost.waitFor("the id sent again", () -> server.requests("/register").size() == 2);

    // An unregistered extra makes the app post its old id to /unregister and clear the
    // registration flag.
    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
    AppHost.waitFor("the unregistration", () -> !GCMRegistrar.isRegisteredOnServer(AppHost.app()));
    assertEquals("regId=R2&deviceId=" + AppHost.DEVICE_ID + "&market=GOOGLE", server.requests("/unregister").get(0).body);
  }

  @Test
  public void refusedRegistrationStaysOffTheServer() throws Exception {
    server.on("/register", request -> new StoreServer.Response(500, new byte[0]));
    push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "R3"));
    AppHost.waitFor("the refused request", () -> !server.requests("/register").isEmpty());
    // The sleep gives the app time to set the flag wrongly before it is checked.
    Thread.sleep(200);
    assertFalse(GCMRegistrar.isRegisteredOnServer(AppHost.app()));
  }

  @Test
  public void otherLinksBadIdsAndPushSwitchedOff() throws Exception {
    push(message("abc", "webLink"));
    PopupGcmMessageActivity popup = popup();
    // A pushId that is not a number reaches the popup as 0.
    assertEquals(0, popup.getIntent().getIntExtra("pushId", -1));
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    // For webLink the positive button views the link itself.
    Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://app.example/event", view.getDataString());

    push(message("5", "pageLink"));
    popup = popup();
    // The negative button only finishes the popup and starts nothing.
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(popup.isFinishing());
    assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());

    Intent noLink = message("7", "webLink");
    // A webLink message without a link finishes on the positive button and starts nothing.
    noLink.removeExtra("linkUrl");
    push(noLink);
    popup = popup();
    AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(popup.isFinishing());
    assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());

    // With push switched off in preferences, a message opens no popup and adds no notification;
    // commit writes the setting before the push is sent.
    AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.key_pref_name), Context.MODE_PRIVATE)
        .edit().putBoolean(AppHost.app().getString(R.string.key_push_yn), false).commit();
    int shown = notifications().size();
    push(message("6", "pageLink"));
    Thread.sleep(200);
    assertEquals(null, AppHost.startNextActivity());
    assertEquals(shown, notifications().size());
  }
}
