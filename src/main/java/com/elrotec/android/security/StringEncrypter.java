/*
 * Turns text into Base64 cipher text and back, with one key and IV fixed at construction. Each
 * call builds a fresh Cipher, so calls on one instance share no Cipher state.
 */
package com.elrotec.android.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's cipher shared with the server: AES in CBC mode with PKCS5 padding, key and IV
 * the UTF-8 bytes of the given strings, the cipher text carried as Base64 text.
 */
public class StringEncrypter implements Encrypter {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public StringEncrypter(String key, String iv) throws Exception {
		// AES accepts only 16, 24 or 32 key bytes, for example 16 ASCII characters for a 128-bit
		// key. A key string of another UTF-8 length makes init throw in encrypt or decrypt, not in
		// this constructor.
		this.key = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		// CBC needs a 16-byte IV; any other length fails at init.
		this.iv = new IvParameterSpec(iv.getBytes("UTF-8"));
	}

	@Override
	public String encrypt(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// NO_WRAP keeps the output on one line with no trailing newline.
		return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	@Override
	public String decrypt(String encryptedText) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// DEFAULT decoding accepts text with or without line breaks, so it also reads NO_WRAP
		// output. A wrong key or altered data usually surfaces as a padding exception from
		// doFinal.
		return new String(cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT)), "UTF-8");
	}
}
