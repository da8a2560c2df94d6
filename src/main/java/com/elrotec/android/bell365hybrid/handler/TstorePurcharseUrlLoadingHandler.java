/*
 * Turns a T store recharge URL into a TstorePurchaseData and hands it to the caller's Handler as
 * message 100. The path, bill_code, price, return_url and member_id parts of the URL are copied
 * into it, along with the device phone number. The callback must be set, through a constructor or
 * setCallback, before execute is called.
 */
package com.elrotec.android.bell365hybrid.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elrotec.android.bell365hybrid.purchase.TstorePurchaseData;
import com.elrotec.android.util.AndroidUtil;

public class TstorePurcharseUrlLoadingHandler implements UrlLoadingHandler {

    private static final String TAG = "[TstorePurcharseUrlLoadingHandler]";

    private Context context;
    private Handler callback;
    private String url;

    public TstorePurcharseUrlLoadingHandler() {

    }

    public TstorePurcharseUrlLoadingHandler(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public TstorePurcharseUrlLoadingHandler(Context context, Handler callback, String url) {
        this.context = context;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public boolean execute() {
        Uri uri = Uri.parse(this.url);
        // Removes every slash from the path, so "/recharge" becomes "recharge" and "/a/b" becomes
        // "ab".
        String path = uri.getPath().replace("/", "");
        String billCode = uri.getQueryParameter("bill_code");
        String price = uri.getQueryParameter("price");
        String return_url = uri.getQueryParameter("return_url");
        String memberId = uri.getQueryParameter("member_id");

        TstorePurchaseData tStorePurchaseData = new TstorePurchaseData();
        tStorePurchaseData.setPath(path);
        tStorePurchaseData.setBillCode(billCode);
        tStorePurchaseData.setMemberId(memberId);
        tStorePurchaseData.setCtn(AndroidUtil.getPhoneNum(this.context));

        try {
            // A missing or non-numeric price (parseInt of null or "abc" throws) is stored as 0.
            tStorePurchaseData.setPrice(Integer.parseInt(price));
        } catch (Exception e) {
            tStorePurchaseData.setPrice(0);
        }
        tStorePurchaseData.setReturnUrl(return_url);
        
        Message msg = this.callback.obtainMessage();
        // The receiving handler tells this purchase request apart by the literal code 100.
        msg.what = 100;
        msg.obj = tStorePurchaseData;
        msg.sendToTarget();
        
        // Always returns true once the message is queued.
        return true;
        
    }
    
    public Handler getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getMobileWebUrl() {
        // This handler never supplies a mobile web URL.
        return null;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public void setCallback(Handler callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
