/*
 * Encrypts strings with AES/CBC/PKCS5Padding and returns the ciphertext as Base64 text via
 * Base64Encoder. The key and IV are MD5 digests of constant strings computed in the constructor,
 * so every instance yields identical output for the same input.
 */
package com.almero.app.serviceid.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
	private SecretKeySpec key;
	private IvParameterSpec iv;
	/**
	 * Created once per instance and re-initialised by each encrypt call, so every call starts from
	 * the same IV.
	 */
	private Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

	public AesEncryptor() throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// MD5 gives 16 bytes, which is a valid AES-128 key and the 16-byte block size CBC needs
		// for the IV.
		key = new SecretKeySpec(
				md.digest("<AES_KEY_SEED>".getBytes("UTF8")),
				"AES");
		iv = new IvParameterSpec(md.digest("<AES_IV_SEED>".getBytes("UTF8")));
	}

	public String encrypt(String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// Null is treated as empty text, which PKCS5 padding still turns into one 16-byte block,
		// i.e. 24 Base64 characters.
		if(data == null) data = "";

		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return Base64Encoder.encode(cipher.doFinal(data.getBytes("UTF8")));
	}
}
