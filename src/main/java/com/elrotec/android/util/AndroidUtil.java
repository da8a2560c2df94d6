/*
 * Static helpers that read device, network and package details from system services and the
 * package manager, each reached through a Context. The network helpers turn a missing active
 * network into a fixed fallback value. The package helpers turn a failed lookup into a default
 * instead of throwing.
 */
package com.elrotec.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class AndroidUtil {
	private static final String TAG = "[AndroidUtil]";
	
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getPhoneNum(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

    public static NetworkInfo.State getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields UNKNOWN rather than a null state.
        if (manager.getActiveNetworkInfo() == null) {
            return NetworkInfo.State.UNKNOWN;
        }
        return manager.getActiveNetworkInfo().getState();
    }
    
    public static int getNetworkType(Context context) {
    	ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    	// Returns -1 when no network is active, otherwise the type constant of the active network,
    	// such as TYPE_WIFI.
    	if (networkInfo == null) {
    		return -1;
    	}
    	return networkInfo.getType();
    }

    public static String getPackageVersion(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }
    
    public static int getPackageVersionCode(Context context) {
    	int versionCode = -1;
    	try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    		versionCode = packageInfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		
    	}
    	return versionCode;
    }
}
