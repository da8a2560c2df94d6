/*
 * Stand-in for the T-store in-app billing library (com.feelingk.iap), which no registry serves;
 * its store is not here either. Only the members the app calls.
 */
package com.feelingk.iap;

import android.app.Activity;

/**
 * The purchase dialog answers UNPAID; only a test's own call to answerPaid makes it answer paid.
 */
public class IAPActivity extends Activity {

    private IAPLibSetting setting;
    private boolean paid = false;

    protected void IAPLibInit(IAPLibSetting setting) {
        this.setting = setting;
    }

    protected void sendBPData(byte[] data) {
    }

    protected void popPurchaseDlg(String pid, String tid, String bpInfo, String bpName) {
        IAPLib.OnClientListener listener = setting.ClientListener;
        if (listener.onItemQueryComplete()) {
            if (paid) {
                listener.onItemPurchaseComplete();
            } else {
                listener.onDlgPurchaseCancel();
            }
        }
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }
}
