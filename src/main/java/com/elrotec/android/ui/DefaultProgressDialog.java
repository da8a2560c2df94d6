/*
 * Shows a platform progress dialog with an empty title through one shared instance, using either
 * the app's loading text or a caller's message. Each show first dismisses a dialog still on
 * screen, then keeps the new one in the field that closeDialog later dismisses.
 */
package com.elrotec.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.pelvolix.android.bellsori_firstlove09.R;

public class DefaultProgressDialog {
    private static final String TAG = "[DefaultProgressDialog]";
    /**
     * The last dialog shown; it stays set after dismissal, so a later closeDialog calls dismiss on
     * it again.
     */
    private Dialog dialog;

    private static DefaultProgressDialog defaultProgressDialog = new DefaultProgressDialog();

    private DefaultProgressDialog() {

    }

    public static DefaultProgressDialog getInstance() {
        return defaultProgressDialog;
    }

    public void closeDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void show(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = ProgressDialog.show(context, "", context.getString(R.string.message_loading));
        // Lets the back key close the dialog: on the back key's key-down event the dialog is
        // dismissed and true marks the key as handled, while every other key or action returns
        // false for default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dialogInterface.dismiss();
                                return true;
                        }
                }

                return false;
            }
        });
    }

    public void show(Context context, String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = ProgressDialog.show(context, "", message);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            dialogInterface.dismiss();
                            return true;
                    }
                }

                return false;
            }
        });
    }

}
