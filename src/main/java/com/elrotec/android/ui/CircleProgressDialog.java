/*
 * Keeps one shared progress dialog with a circular spinner layout, opened and closed through the
 * single instance from getInstance. show dismisses any dialog still on screen before building a
 * new one for the given context, and closeDialog dismisses the last one shown.
 */
package com.elrotec.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.pelvolix.android.bellsori_firstlove09.R;

public class CircleProgressDialog {
    private static final String TAG = "[CircleProgressDialog]";
    private Dialog dialog;
    
    private static CircleProgressDialog circleProgressDialog = new CircleProgressDialog();

    private CircleProgressDialog() {
    }

    public static CircleProgressDialog getInstance() {
        return circleProgressDialog;
    }

    public void closeDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void show(Context context) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        
        Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        window.getContext().setTheme(R.style.alert_dialog_style);
        dialog.setContentView(R.layout.circle_progress);
        dialog.show();
        this.dialog = dialog;
    }

}
