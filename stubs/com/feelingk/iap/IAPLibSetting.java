/*
 * Stand-in for the T-store in-app billing library (com.feelingk.iap), which no registry serves;
 * its store is not here either. Only the members the app calls.
 */
package com.feelingk.iap;

public class IAPLibSetting {
    public String AppID;
    public String BP_IP;
    public int BP_Port;
    public IAPLib.OnClientListener ClientListener;
}
