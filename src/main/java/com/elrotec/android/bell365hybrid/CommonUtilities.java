package com.elrotec.android.bell365hybrid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

  static final String TAG = "[CommonUtilities]";
  
  static final String SERVER_URL = "http://app.example";
  
  /**
   * Google API project id registered to use GCM.
   */
  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  /**
   * Intent used to display a message in the screen.
   */
  static final String DISPLAY_MESSAGE_ACTION =
      "com.elrotec.android.bell365hybrid.gcm.DISPLAY_MESSAGE";
  /**
   * Intent's extra that contains the message to be displayed.
   */
  static final String EXTRA_MESSAGE = "message";
  
  /**
   * Extra keys under which displayBell365GcmMessage stores the push fields.
   */
  static final String EXTRA_LINK_TYPE = "linkType";
  static final String EXTRA_LINK_URL = "linkUrl";
  static final String EXTRA_PUSH_ID = "pushId";

  static void displayMessage(Context context, String message) {
  }
  
  /**
   * Shows the push message as a full-screen popup by sending a one-shot PendingIntent for
   * PopupGcmMessageActivity.
   */
  @SuppressWarnings("deprecation")
  static void displayBell365GcmMessage(Context context, int pushId, String message, String linkType, String linkUrl) {

    Intent popupIntent = new Intent(context, PopupGcmMessageActivity.class);
    popupIntent.putExtra(EXTRA_MESSAGE, message);
    popupIntent.putExtra(EXTRA_LINK_TYPE, linkType);
    popupIntent.putExtra(EXTRA_LINK_URL, linkUrl);
    popupIntent.putExtra(EXTRA_PUSH_ID, pushId);
    // Request code is always 0 and extras don't make PendingIntents differ; FLAG_ONE_SHOT cancels
    // it after sending, so the next push gets a fresh one with its own extras.
    PendingIntent showPopup = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_ONE_SHOT);

    try {
      // If sending fails, the failure is only logged and no popup appears.
      showPopup.send(); // 전체 화면 팝업을 보여주는 부분
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
