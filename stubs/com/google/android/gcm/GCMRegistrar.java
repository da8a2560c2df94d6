/*
 * Stand-in for Google's old GCM client library (com.google.android.gcm), which no registry
 * serves; its push service is not here either. Only the members the app calls: the registration
 * id and the on-server flag live in the app's SharedPreferences, and register/unregister send the
 * request intent toward the push service, which nothing answers here.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Lets the app run: the device side is the host's. */
    public static void checkDevice(Context context) {
    }

    /** Lets the app run: the manifest is the app's own. */
    public static void checkManifest(Context context) {
    }

    /**
     * Returns the stored id as it is; the library also returns empty once the app's version code
     * has changed since registration.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void register(Context context, String... senderIds) {
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senders.toString());
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(intent);
    }

    /**
     * Only the stored flag counts here; the library also treats it as false once its on-server
     * lifespan has expired.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Does nothing here; the library unregisters its retry receiver.
     */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
