/*
 * Reports this device's push registration id to the app server and records in GCMRegistrar whether
 * the server holds it. register and unregister each build their endpoint from
 * CommonUtilities.SERVER_URL and send the same three form fields through post. Each flips the
 * registered-on-server flag only when post reports a 200 answer, so a failed request leaves the
 * flag as it was.
 */
package com.elrotec.android.bell365hybrid;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app server (CommonUtilities.SERVER_URL) which GCM registration id this device has.
 */
public final class ServerUtilities {

  private static final String TAG = "[ServerUtilities]";

  /**
   * Returns whether the server accepted the registration id.
   */
  static boolean register(Context context, String regId, String deviceId, String market) {
    // Any exception inside post comes back as false, including a network failure or a null field
    // that URLEncoder rejects. The flag is therefore set only after a confirmed 200.
    boolean registered = post(CommonUtilities.SERVER_URL + "/register", regId, deviceId, market);
    if (registered) {
      GCMRegistrar.setRegisteredOnServer(context, true);
    }
    return registered;
  }

  static void unregister(Context context, String regId, String deviceId, String market) {
    if (post(CommonUtilities.SERVER_URL + "/unregister", regId, deviceId, market)) {
      GCMRegistrar.setRegisteredOnServer(context, false);
    }
  }

  /**
   * POSTs the form fields regId, deviceId and market; true on a 200 answer.
   */
  private static boolean post(String endpoint, String regId, String deviceId, String market) {
    HttpURLConnection conn = null;
    try {
      // Each value is URL-encoded as UTF-8 and the whole body is turned into bytes before
      // connecting, so its exact length is known for fixed-length streaming. For example, regId "a
      // b" is sent as "regId=a+b".
      byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")
          + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
          + "&market=" + URLEncoder.encode(market, "UTF-8")).getBytes("UTF-8");
      conn = (HttpURLConnection) new URL(endpoint).openConnection();
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      conn.setFixedLengthStreamingMode(body.length);
      OutputStream out = conn.getOutputStream();
      out.write(body);
      out.close();
      // Any other status counts as failure, even another 2xx such as 201.
      return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      // disconnect runs on every path, including after an exception, so no connection is left
      // open.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
