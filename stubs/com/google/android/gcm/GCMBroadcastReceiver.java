/*
 * Stand-in for Google's old GCM client library (com.google.android.gcm), which no registry
 * serves: the manifest's receiver for the push service's broadcasts. It hands each intent on to
 * the app's service named GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            // Starts every service ending in .GCMIntentService, without a wake lock; the library
            // starts only the package-named one, holding a wake lock.
            for (ServiceInfo service : services) {
                if (service.name.endsWith(".GCMIntentService")) {
                    intent.setClassName(context, service.name);
                    context.startService(intent);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
