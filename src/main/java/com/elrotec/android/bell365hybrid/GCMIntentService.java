/*
 * Receives push-service callbacks. Registration and unregistration are passed to ServerUtilities
 * along with the device id and CURRENT_MARKET. Each incoming message is handled only when the
 * stored push preference is on: it is decoded, handed to CommonUtilities.displayBell365GcmMessage,
 * and also posted as a status-bar notification. The preference file and key are the ones the
 * settings menu's checkbox writes. generateNotification first normalises the link, then either
 * opens the intro activity with the push id or opens the link in a viewer.
 */
package com.elrotec.android.bell365hybrid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.elrotec.android.util.AndroidUtil;
import com.elrotec.android.util.StringUtils;
import com.pelvolix.android.bellsori_firstlove09.R;

import java.net.URLDecoder;

/**
 * GCM Service Class
 * @see GCMBaseIntentService
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
	private static final String TAG = "[GCMIntentService]";
    
    /**
     * Passes the sender id to the base service, which uses it when registering the device.
     */
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Sends the registration id and the device id to the app server, with the app's market,
        // which is also the market name shown on the settings menu.
        ServerUtilities.register(context, registrationId, AndroidUtil.getDeviceId(context), Bell365HybridApp.CURRENT_MARKET);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The server is told about the unregistration only when the registrar has recorded a
        // server-side registration for this device.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId, AndroidUtil.getDeviceId(context), Bell365HybridApp.CURRENT_MARKET);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	SharedPreferences pref = getSharedPreferences(getString(R.string.key_pref_name),Context.MODE_PRIVATE);
    	// A preference that was never written counts as enabled, so a fresh install receives
    	// pushes until the user unchecks the setting.
    	if (pref.getBoolean(getString(R.string.key_push_yn), true)) {
	        String pushIdString = intent.getStringExtra("pushId");
	        String message = intent.getStringExtra("message");
	        if (message != null) {
	        	// URLDecoder turns percent-escapes and '+' into characters, so "a%20b+c" becomes
	        	// "a b c". A missing message becomes the empty string, so both consumers below get
	        	// non-null text.
	        	message = URLDecoder.decode(message);
	        } else {
	        	message = "";
	        }
	        String linkType = intent.getStringExtra("linkType");
	        String linkUrl = intent.getStringExtra("linkUrl");
	        // 0 is the fallback value given to StringUtils.parseInt for a missing or unusable
	        // pushId.
	        int pushId = StringUtils.parseInt(pushIdString, 0);
	        CommonUtilities.displayBell365GcmMessage(context, pushId, message, linkType, linkUrl);
	        generateNotification(context, pushId, message, linkType, linkUrl);
    	}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        getString(R.string.gcm_deleted, total);
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, int pushId, String message, String linkType, String linkUrl) {
        long when = System.currentTimeMillis();
        if (linkUrl == null) {
        	linkUrl = context.getString(R.string.url_main);
        } else if (!( linkUrl.startsWith("http://") || linkUrl.startsWith("https://") )) {
            linkUrl = "http://" + linkUrl;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = null;
        // "pageLink" in any letter case opens the app's intro with the URL as data, plus the push
        // id and a flag marking it as a push URL. Any other or missing type opens the URL with
        // ACTION_VIEW.
        if (linkType != null && linkType.equalsIgnoreCase("pageLink")) {
            notificationIntent = new Intent(context, Bell365HybridIntro.class);
            notificationIntent.setData(Uri.parse(linkUrl));
            notificationIntent.putExtra(context.getString(R.string.key_push_id), pushId);
            notificationIntent.putExtra(context.getString(R.string.key_is_connected_push_url), true);
        } else {
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        }

        // If the target activity is already at the top, it is reused rather than stacked again.
        // FLAG_UPDATE_CURRENT gives the reused pending intent this push's extras.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every push shares one pending intent, and
        // its extras are replaced by those of the latest push.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notification id is always 0, so a new push replaces the previous notification
        // instead of adding another. FLAG_AUTO_CANCEL removes it once tapped.
        notificationManager.notify(0, notification);
    }

}
