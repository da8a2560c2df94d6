/*
 * A string-to-string cipher contract whose two methods may throw any exception, leaving error
 * handling to callers.
 */
package com.elrotec.android.security;

public interface Encrypter {

	String encrypt(String plainText) throws Exception;

	String decrypt(String encryptedText) throws Exception;
}
