/*
 * Test-side helpers that set up a Robolectric device and drive the app from outside. startDevice
 * runs first in each test: it resets the sdcard folder, the storage stats, the media stubs and the
 * controllers list that launch fills. launch, startNextActivity and runNextService turn the
 * intents the app recorded on the shadow Application into running components. waitFor, click and
 * idleFor advance the main looper so posted work runs, and describe renders the current screen as
 * text.
 */
package com.elrotec.android.bell365hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, which a device gives the app and Robolectric does not: permissions granted as
 * at install, a phone number and device id, the sdcard/ folder as external storage with its free
 * space, media info for the MediaPlayer and the media provider; and, as Android does, starting the
 * activities the app asks for.
 */
public final class AppHost {

  /**
   * startDevice puts this fixed identity into the TelephonyManager shadow; tests compare decrypted
   * request fields against these values.
   */
  public static final String PHONE_NUMBER = "+821012345678";
  public static final String DEVICE_ID = "356938035643809";

  /**
   * Holds every controller that launch has built, in start order. startDevice empties the list and
   * nothing else removes entries, so it grows within a test.
   */
  public static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

  private AppHost() {
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Formats a string resource with the given arguments, as Context.getString(int, Object...) does.
   */
  public static String string(int id, Object... args) {
    return app().getString(id, args);
  }

  public static void startDevice() throws Exception {
    Application app = app();
    // Grants exactly the permissions the manifest requests, read back through the package manager,
    // so the app's permission checks pass as they would after an install.
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setDeviceId(DEVICE_ID);
    shadowOf(telephony).setLine1Number(PHONE_NUMBER);
    // The relative sdcard folder is deleted and recreated, so files left by an earlier test do not
    // carry into the next.
    deleteTree(new File("sdcard"));
    new File("sdcard").mkdirs();
    // External storage points at the absolute form of that same folder, so new File("sdcard/x") in
    // a test and the app's Environment path name the same file.
    ShadowEnvironment.setExternalStorageDirectory(new File("sdcard").getAbsoluteFile().toPath());
    // 1000 free blocks is the default; tests lower it, for example to 10, to reach the low-storage
    // path.
    setFreeStorageBlocks(1000);
    // Every media source reports a 3000 ms duration and a 0 ms preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Registers MediaStoreStandIn under "media", the authority of the platform media provider, so
    // the app's MediaStore calls reach it.
    Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    controllers.clear();
  }

  /**
   * Deletes depth first, children before their folder, because File.delete fails on a directory
   * that is not empty. listFiles returns null for a plain file or a missing path, which ends the
   * recursion there.
   */
  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    file.delete();
  }

  /** Free external storage in 4 KiB blocks. */
  public static void setFreeStorageBlocks(int blocks) {
    // The arguments are path, total blocks, free blocks and available blocks. The total stays 1000
    // while free and available both become the given count, so 10 blocks means 40 KiB free.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, blocks, blocks);
  }

  /** Gives AQuery's shared HTTP client the JVM proxy setting, as the app's other requests have. */
  public static void routeAQueryThroughProxy() throws Exception {
    // getClient is private and static in AQuery, so it is reached by reflection and invoked with a
    // null receiver. A client of another type makes the cast throw.
    Method getClient = AbstractAjaxCallback.class.getDeclaredMethod("getClient");
    getClient.setAccessible(true);
    DefaultHttpClient client = (DefaultHttpClient) getClient.invoke(null);
    // The shared client is changed in place, so every later AQuery request in this JVM uses the
    // proxy, not just this test's requests.
    client.setRoutePlanner(new ProxySelectorRoutePlanner(
        client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
  }

  /** Starts the activity Android resolves for the intent, as Android starts it. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T launch(Intent intent) throws Exception {
    // Works on a copy, so the caller's intent keeps no package or class name set here.
    Intent resolved = new Intent(intent);
    if (resolved.getComponent() == null) {
      resolved.setPackage(app().getPackageName());
      ResolveInfo info = app().getPackageManager().resolveActivity(resolved, 0);
      if (info == null) {
        throw new IllegalStateException("no activity of the app for " + intent);
      }
      resolved.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
    // The unchecked cast to T is not verified here; a mismatch shows up as a ClassCastException at
    // the caller's assignment.
    Class<T> type = (Class<T>) Class.forName(resolved.getComponent().getClassName());
    // setup runs create, start, postCreate, resume and visible, so the returned activity is
    // already on screen.
    ActivityController<T> controller = Robolectric.buildActivity(type, resolved).setup();
    controllers.add(controller);
    return controller.get();
  }

  /** The launcher activity from the manifest. */
  public static Activity launchFromLauncher() throws Exception {
    // The manifest's MAIN/LAUNCHER entry decides which activity opens first.
    return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
  }

  /** Starts the next activity of this app that the app asked for, or returns null. */
  public static Activity startNextActivity() throws Exception {
    // Drains the recorded start queue, skipping intents with no component or with another app's
    // package. Skipped intents, such as a market: link, are consumed and no longer visible to
    // later checks.
    Intent next = shadowOf(app()).getNextStartedActivity();
    while (next != null && (next.getComponent() == null
        || !next.getComponent().getPackageName().equals(app().getPackageName()))) {
      next = shadowOf(app()).getNextStartedActivity();
    }
    return next == null ? null : launch(next);
  }

  /** Runs the next service of this app that was started, as Android would, or returns false. */
  public static boolean runNextService() throws Exception {
    // Only the next queued service is examined. One without a component is consumed and reported
    // as false, even if more services wait behind it.
    Intent next = shadowOf(app()).getNextStartedService();
    if (next == null || next.getComponent() == null) {
      return false;
    }
    Class<? extends android.app.Service> type =
        Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class);
    // startCommand(0, 1) passes flags 0 and start id 1, as for a first start. The controller is
    // not kept, so the service is never destroyed here.
    Robolectric.buildService(type, next).create().startCommand(0, 1);
    return true;
  }

  /** Runs the main looper (and lets worker threads post to it) until the condition holds. */
  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Allows 10 s of wall time. Each round idles the main looper, checks the condition, then
    // sleeps 20 ms so worker threads can finish and post their results.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // The deadline is checked only after the condition, so a condition that holds on the final
      // round still passes.
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Presses a dialog's button and lets its click message run. */
  public static void click(android.app.AlertDialog dialog, int which) {
    // The idle runs the queued click message, so the dialog's listener and its dismissal have both
    // happened when this returns.
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Moves the main looper's clock on, running what falls due. */
  public static void idleFor(long millis) {
    // Unlike idle, this also runs delayed messages whose time falls within the span, such as the
    // intro's 1500 ms wait.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
  }

  public static String lastLoadedUrl(WebView webView) {
    // Reads the shadow's record of the last loadUrl; no page is actually fetched.
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** What a user would see: the activity, its visible texts, its web page, dialog and toast. */
  public static String describe(Activity activity) {
    StringBuilder out = new StringBuilder();
    out.append("activity: ").append(activity.getClass().getName()).append('\n');
    List<String> texts = new ArrayList<>();
    // The walk appends a web page line as soon as it meets a WebView, so that line appears above
    // the texts line in the output.
    collect(activity.getWindow().getDecorView(), texts, out);
    out.append("texts: ").append(texts).append('\n');
    // Only the latest dialog is examined, and only while it is showing. An AlertDialog is given as
    // title / message; any other dialog is given by its visible texts.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      out.append("dialog: ");
      if (dialog instanceof android.app.AlertDialog) {
        ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) dialog);
        out.append(alert.getTitle()).append(" / ").append(alert.getMessage());
      } else {
        List<String> dialogTexts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), dialogTexts, out);
        out.append(dialogTexts);
      }
      out.append('\n');
    }
    // The latest toast text is reported regardless of how long ago it was shown.
    if (ShadowToast.getTextOfLatestToast() != null) {
      out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    return out.toString();
  }

  private static void collect(View view, List<String> texts, StringBuilder out) {
    // A hidden or gone view ends the walk for its whole subtree, so texts under an invisible
    // parent are left out; empty TextViews are skipped too.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof WebView) {
      out.append("web page: ").append(lastLoadedUrl((WebView) view)).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts, out);
      }
    }
  }
}
