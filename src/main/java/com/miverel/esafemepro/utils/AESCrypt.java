/*
 * Encrypts and decrypts strings with AES, keyed by the MD5 digest of a passphrase, and carries the
 * ciphertext as Base64 text without line breaks.
 */
package com.miverel.esafemepro.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypt {

	private final Cipher cipher;
	private final SecretKeySpec key;
	private static final String ALGORITHM = "AES";
	
	/**
	 * The 16-byte MD5 digest of the UTF-8 passphrase becomes a 128-bit AES key, so a passphrase of
	 * any length gives a key of valid size.
	 */
	public AESCrypt(String key) throws Exception {
		// Create MD5 Hash
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(key.getBytes("UTF-8"));
		byte[] messageDigest = digest.digest();
		
		cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
		this.key = new SecretKeySpec(messageDigest, ALGORITHM);
	}
	
	/**
	 * The one Cipher is initialised again on every call, so encrypt and decrypt can alternate on
	 * the same instance.
	 */
	public String encrypt(String plainText) throws Exception
	{
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] plainTextBytes = plainText.getBytes("UTF-8");
		byte[] buf = cipher.doFinal(plainTextBytes);
		byte[] base64Bytes = Base64.encode(buf, Base64.NO_WRAP);
		return new String(base64Bytes, "UTF-8");
	}
	
	public String decrypt(String encryptedText) throws Exception
	{
		cipher.init(Cipher.DECRYPT_MODE, key);
		// The input must be Base64 text made by encrypt with the same passphrase.
		byte[] message = Base64.decode(encryptedText, Base64.NO_WRAP);
		byte[] decrypted = cipher.doFinal(message);
		return new String(decrypted);
	}

}
