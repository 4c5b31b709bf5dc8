/*
 * Decrypts Base64 replies with AES in CBC mode, using a fixed key and IV held in the class. One
 * shared instance is created on the first call to getInstance.
 */
package com.belmedor.areabusassistant.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 解密服务器的加密回复(Base64)
 */
public class AESOperator {
	private static final String KEY = "yzbuswait2016key";
	private static final String IV = "yzbuswait2016iv0";
	private static AESOperator instance;

	private AESOperator() {
	}

	public static AESOperator getInstance() {
		if (instance == null) {
			instance = new AESOperator();
		}
		return instance;
	}

	public String decrypt(String sSrc) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
		// Base64 is decoded before the cipher runs because the cipher works on raw bytes.
		// Corrupted input or bad padding makes doFinal throw, and decrypt passes the exception on
		// to its caller.
		byte[] plain = cipher.doFinal(Base64.decode(sSrc, Base64.DEFAULT));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
