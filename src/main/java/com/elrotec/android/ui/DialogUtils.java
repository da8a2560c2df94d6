/*
 * Builds and shows an AlertDialog in one call and returns it, so the caller can close it later
 * through closeDialog. Every button gets a null listener, so pressing any button only dismisses
 * the dialog and the caller is not told which one was chosen.
 */
package com.elrotec.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Plain message dialogs whose buttons only close them.
 */
public class DialogUtils {

	public static AlertDialog showDialog(Context context, int title, int message, int button) {
		// Resource ids are looked up with Context.getString, so an unknown id throws
		// Resources.NotFoundException before any dialog is built.
		return showDialog(context, context.getString(title), context.getString(message), context.getString(button));
	}

	public static AlertDialog showDialog(Context context, String title, String message, String button) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
	}

	public static AlertDialog showConfirmDialog(Context context, String title, String message, String confirm, String cancel) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(confirm, null)
				.setNegativeButton(cancel, null)
				.show();
	}

	/**
	 * Safe from any thread: Dialog.dismiss posts to the dialog's own thread when called elsewhere.
	 */
	public static void closeDialog(Dialog dialog) {
		// A null dialog is ignored, so a caller can pass one that was never created.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
