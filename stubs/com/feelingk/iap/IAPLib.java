/*
 * Stand-in for the T-store in-app billing library (com.feelingk.iap), which no registry serves;
 * its store is not here either. Only the members the app calls.
 */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {

    public interface OnClientListener {
        void onJoinDialogCancel();

        void onDlgAutoPurchaseInfoCancel();

        void onDlgError();

        void onPurchaseDismiss();

        void onError(int errorCode, int detailCode);

        void onDlgPurchaseCancel();

        void onJuminNumberDlgCancel();

        Boolean onItemQueryComplete();

        void onItemPurchaseComplete();

        void onItemUseQuery(ItemUse itemUse);

        void onWholeQuery(ItemAuth[] itemAuth);

        void onItemAuthInfo(ItemAuthInfo itemAuthInfo);
    }
}
