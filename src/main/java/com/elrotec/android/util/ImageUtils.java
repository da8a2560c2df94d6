/*
 * Downloads images from URLs in three ways: as a Drawable that may throw, as a Bitmap that is null
 * on any failure, or as a decoded Bitmap posted to a Handler in a Message. The handler variant
 * tags the message with a resource id for success or failure, so the receiver can tell the two
 * apart.
 */
package com.elrotec.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.pelvolix.android.bellsori_firstlove09.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtils {

	public static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		InputStream is = (InputStream) new URL(url).getContent();
		try {
			// Closing in finally releases the stream whether decoding returns or throws.
			return Drawable.createFromStream(is, "name");
		} finally {
			is.close();
		}
	}

	public static Bitmap getRemoteResource(String url) {
		Bitmap bitmap = null;
		// A null URL, or any error while connecting or decoding, leaves the result null.
		if (url != null) {
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 *
	 * @param url
	 * @param handler
	 *            it will sent Message object to handler with what is a
	 *            R.id.received_image_succeeded if image received successfully.
	 *            Otherwise what is R.id.received_image_failed.
	 */
	public static void getRemoteResource(String url, Handler handler) {
		// With no handler nothing is fetched, since the result could not be delivered.
		if (handler != null) {
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				Bitmap bm = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
				// Data that can't be decoded gives no bitmap and is reported as failed.
				Message.obtain(handler, bm != null ? R.id.received_image_succeeded
						: R.id.received_image_failed, bm).sendToTarget();
			} catch (Exception e) {
				Message.obtain(handler, R.id.received_image_failed).sendToTarget();
			}
		}
	}

}
