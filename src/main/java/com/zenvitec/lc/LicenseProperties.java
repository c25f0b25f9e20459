/*
 * Stores license values in NtUserDefaults, encrypting each value with AES and encoding it as
 * Base64 before writing, and decrypting it on read. The 16-byte AES key is derived again on every
 * call from the string getCryptKey builds. Errors on read and write are swallowed: a failed write
 * leaves the old value, and a missing value or one that fails to decrypt yields the default.
 */
package com.zenvitec.lc;

import android.content.Context;
import android.util.Base64;

import com.zenvitec.nt.NtUserDefaults;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseProperties {
	/**
	 * The context is not kept; every method takes its own.
	 */
	public LicenseProperties(Context context) {
	}
	
	public void setProperty(Context context, String key, String value) {
		setSharedPrefString(context, key, value);
	}
	
	public String getProperty(Context context, String key, String defValue) {
		return getSharedPrefString(context, key, defValue);
	}

	public void setProperty(Context context, String key, long value) {
		setSharedPrefString(context, key, Long.toString(value));
	}
	
	/**
	 * The default goes through the same string path. A stored value that is not a number makes
	 * Long.valueOf throw NumberFormatException to the caller.
	 */
	public long getProperty(Context context, String key ,long defValue) {
		String value = getSharedPrefString(context, key, Long.toString(defValue));
		return Long.valueOf(value);
	}
	
	/**
	 * プリファレンスから文字列を取得する.
	 * 
	 * @param context アクティビティ
	 * @param key プリファレンスのキー名
	 * @param defValue プリファレンスにデータが無い場合のデフォルト値
	 * @return 戻り値
	 */
	protected String getSharedPrefString(Context context, String key, String defValue) {
		String defValueStr = defValue;
		try {
			// A missing key reads as empty and returns defValue without any decryption.
			String value = NtUserDefaults.getInstance().getStringValue(key, "");
			if (value.length() > 0) {
				defValueStr = decryptString(context, value);
			}
		} catch (Exception e) {
			// なにもしない.
		}
		return defValueStr;
	}

	/**
	 * プリファレンスへデータをセットする.
	 * エラーの場合は何もしない.
	 * 
	 * @param context アクティビティ
	 * @param key プリファレンスのキー名
	 * @param value 値
	 */
	protected void setSharedPrefString(Context context, String key, String value) {
		try {
			// Only the encrypted Base64 text is stored, never the plain value.
			NtUserDefaults.getInstance().setValue(key, encryptString(context, value));
		} catch (Exception e) {
			// なにもしない.
		}
		return;
	}
	
	/**
	 * 暗号化・復号で使用する文字列を取得する.
	 * @param context アクティビティ
	 * @return 文字列
	 */
	protected static String getCryptKey(Context context) {

		// The context is not read, so every call returns the same string.
		String key = "[";
		key += "none";

		key += "]CRYPT_KEY_PLACEHOLDER";

		return key;
	}

	/**
	 * 文字列を暗号化する
	 *
	 * @param context アクティビティ
	 * @param str 暗号化する文字列
	 * @return 暗号化された文字列
	 */
	public static String encryptString(Context context, String str) throws Exception {
		// str.getBytes uses the platform default charset, and decryptString rebuilds the string
		// with that same default.
		byte[] result = encrypt(getRawKey(getCryptKey(context).getBytes()), str.getBytes());
		return Base64.encodeToString(result, Base64.DEFAULT);
	}

	/**
	 * 暗号化された文字列を複合する
	 *
	 * @param context アクティビティ
	 * @param str 暗号文字列
	 * @return 複号された文字列
	 */
	public static String decryptString(Context context, String str) throws Exception {
		byte[] enc = decrypt(getRawKey(getCryptKey(context).getBytes()), Base64.decode(str.getBytes(), Base64.DEFAULT));
		return new String(enc);
	}

	private static byte[] getRawKey(byte[] seed) throws Exception {
		// Each of the 16 key bytes is the seed byte at i modulo the seed length plus i, truncated
		// to a byte. For a 5-byte seed, byte 7 is seed[2] + 7. An empty seed would make the modulo
		// divide by zero.
		byte[] gkey = new byte[16];
		int keyLen = gkey.length;
		int seedLen = seed.length;
		for(int i=0; i<keyLen; i++) {
			byte val = (byte)( (seed[ (i % seedLen) ] + i) & 0xff );
			gkey[i] = val;
		}

		return gkey;
	}

	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// The plain "AES" transformation uses the provider's default mode and padding, so decrypt
		// must request the same name to read values back.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
}
