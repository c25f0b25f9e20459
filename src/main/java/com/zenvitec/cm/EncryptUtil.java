/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding, using a key and initialization vector
 * held in constants, and returns Base64 text. decryptString runs the same steps in reverse, so
 * only text made with the same constants decodes.
 */
package com.zenvitec.cm;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

	/**
	 * Cipher.init throws unless the IV is 16 bytes and the key 16, 24 or 32 bytes once converted
	 * by getBytes.
	 */
	private static final String INIT_VECTOR = "MmjCrInitVector1";
	private static final String ENCRYPT_KEY = "PLACEHOLDER_KEY!";
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

	public static String encryptString(String plainText) throws Exception {
		// 初期ベクタの設定
		IvParameterSpec spec = new IvParameterSpec(INIT_VECTOR.getBytes());
		// キーを生成
		SecretKeySpec keySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "AES");
		// 暗号オブジェクトを生成
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// 暗号オブジェクトをAESに設定
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
		// 暗号化実行
		byte[] encrypted = cipher.doFinal(plainText.getBytes());
		// NO_WRAP keeps the result on one line with no line breaks.
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decryptString(String encryptedStr) throws Exception {
		// 初期ベクタの設定
		IvParameterSpec spec = new IvParameterSpec(INIT_VECTOR.getBytes());
		// キー生成
		SecretKeySpec keySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "AES");
		// 暗号オブジェクトを生成
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// 暗号オブジェクトをAESに設定
		cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
		// BASE64デコード
		byte[] encrypted = Base64.decode(encryptedStr, Base64.NO_WRAP);
		// 復号化実行
		byte[] bytePlainText = cipher.doFinal(encrypted);
		// Both this and plainText.getBytes use the platform default charset, so non-ASCII text
		// round-trips only when both sides share that default.
		return new String(bytePlainText);
	}
}
