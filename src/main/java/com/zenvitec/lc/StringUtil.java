/*
 * Hashes a string's UTF-8 bytes with MD5 for license handling by delegating to HashGenerator.
 */
package com.zenvitec.lc;

import com.zenvitec.cm.HashGenerator;

import java.nio.charset.StandardCharsets;

/**
 * ライセンス処理用の文字列ユーティリティ
 */
public class StringUtil {

	/**
	 * 文字列(UTF-8)の MD5 を小文字 16 進 32 文字で返す.
	 */
	public static String md5(String src) {
		return HashGenerator.createHashString(src.getBytes(StandardCharsets.UTF_8), HashGenerator.Algorithm.MD5);
	}
}
