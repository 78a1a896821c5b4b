/*
 * The constructor turns a passphrase into an AES key once. encrypt then encrypts each string with
 * that key and Base64-encodes the bytes so they can travel in a form post.
 */
package com.minedor;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords before they are posted: AES with a key made from the given passphrase, so
 * one password always gives the same text, Base64 encoded.
 */
public class StringEncrypter {

	private SecretKeySpec key;

	public StringEncrypter(String passphrase) {
		try {
			// Keeps only the first 16 bytes of the 32-byte SHA-256 digest, which gives a 128-bit
			// AES key.
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes("UTF-8")), 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when the text can't be encrypted.
	 */
	public String encrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// NO_WRAP keeps the encoded text on one line, with no line breaks inside it.
			return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
