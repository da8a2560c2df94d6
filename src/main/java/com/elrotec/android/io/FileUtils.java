package com.elrotec.android.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	private static final String TAG = "[FileUtils]";

	/**
	 * Copies fileIn to fileOut byte for byte, truncating fileOut first. Returns false when the copy
	 * failed, e.g. a missing source or a full disk.
	 */
	public static boolean copy(String fileIn, String fileOut) {
		FileInputStream fis = null;
		FileOutputStream fos = null;

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			fis = new FileInputStream(fileIn);
			fos = new FileOutputStream(fileOut);

			bis = new BufferedInputStream(fis);
			bos = new BufferedOutputStream(fos);

			byte[] buf = new byte[1024];
			int count = 0;

			while ( (count = bis.read(buf, 0, 1024)) != -1 ) {
				bos.write(buf, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// streams stay null when opening failed
			try {
				// The buffered stream closes first so its pending bytes reach fos. Each close has
				// its own try, so one failure still lets the rest run.
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
