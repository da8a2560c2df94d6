/*
 * Checks a URL with a HEAD request, and only a 200 reply counts as existing; a redirect reply
 * counts as missing.
 */
package com.elrotec.android.util;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	public static boolean exists(String urlName){
	    try {
	      // setFollowRedirects is static, so it also changes every later HttpURLConnection in the
	      // process.
	      HttpURLConnection.setFollowRedirects(false);
	      HttpURLConnection con =
	         (HttpURLConnection) new URL(urlName).openConnection();
	      con.setRequestMethod("HEAD");
	      return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
	    }
	    catch (Exception e) {
	       e.printStackTrace();
	       return false;
	    }
	}

}
