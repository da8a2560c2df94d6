/*
 * A single test that runs the app for a person to watch. It asserts nothing, so it passes unless
 * startup throws. After the first screen it keeps advancing the looper and starting requested
 * activities, printing each new screen and then the last one.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android starts it, with Robolectric as the host: the launcher activity from
 * the manifest, or the main activity for a link given as -Dapp.link=<url>. It runs the main looper
 * on, starts each activity the app asks for, and prints what is on screen.
 * With -Dhttp.proxyHost/-Dhttp.proxyPort the app's URLs reach a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    AppHost.startDevice();
    // AQuery's client is rerouted only when a proxy host is set; otherwise its requests go out
    // directly.
    if (System.getProperty("http.proxyHost") != null) {
      AppHost.routeAQueryThroughProxy();
    }
    String link = System.getProperty("app.link", "");
    Activity current = link.isEmpty()
        ? AppHost.launchFromLauncher()
        : AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    System.out.println(AppHost.describe(current));
    long lastChange = System.currentTimeMillis();
    // Each round moves the looper clock 100 ms and sleeps 50 ms of wall time for worker threads. A
    // new activity resets the 3 s quiet window, so a chain of screens keeps the loop running.
    while (System.currentTimeMillis() - lastChange < 3000) {
      AppHost.idleFor(100);
      Thread.sleep(50);
      Activity next = AppHost.startNextActivity();
      if (next != null) {
        current = next;
        lastChange = System.currentTimeMillis();
        System.out.println(AppHost.describe(current));
      }
    }
    System.out.println(AppHost.describe(current));
  }
}
