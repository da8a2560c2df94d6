/*
 * One static method turns Base64 text back into bytes through android.util.Base64 with DEFAULT
 * flags.
 */
package com.elrotec.android.net;

import android.util.Base64;

public class Base64Encoder {

	/**
	 * Standard Base64; a null or malformed value throws.
	 */
	public static byte[] decode(String encoded) {
		return Base64.decode(encoded, Base64.DEFAULT);
	}
}
