/*
 * Static helpers for null handling, equality, hashing and building lists and maps. emptyIfNull and
 * nullIfEmpty convert between null and the empty string in both directions. objectEquals and
 * objectHashCode form the null-tolerant equals/hashCode pair that CtObjectReference and CtProperty
 * build on.
 */
package com.zenvitec.ctold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * タグシステムで共通に使う小さな便利メソッド.
 * 全て static メソッドなので、生成の必要なし.
 */
public final class CtUtils {

	/**
	 * null を空文字列にする. データベースの NOT NULL 列へ null のオーナーIDを入れるときに使う.
	 */
	public static String emptyIfNull(String value) {
		return (value != null) ? value : "";
	}

	/**
	 * 空文字列を null にする. emptyIfNull の逆.
	 */
	public static String nullIfEmpty(String value) {
		// Only a zero-length string counts as empty, so a string of spaces is returned unchanged.
		return (value == null || value.length() <= 0) ? null : value;
	}

	/**
	 * null 同士を等しいとみなす equals.
	 */
	public static boolean objectEquals(Object lhs, Object rhs) {
		// The identity check covers the both-null case and the same instance before equals is ever
		// called.
		if (lhs == rhs) {
			return true;
		}
		// Exactly one side is null at this point, so the two cannot be equal.
		if (lhs == null || rhs == null) {
			return false;
		}
		return lhs.equals(rhs);
	}

	/**
	 * null を許す複数オブジェクトのハッシュ値.
	 */
	public static int objectHashCode(Object... objects) {
		// Arrays.hashCode hashes a null element as 0 and depends on order, so the same values
		// passed in a different order usually give a different hash.
		return Arrays.hashCode(objects);
	}

	/**
	 * 引数を順に並べた変更可能なリストを返す.
	 */
	@SafeVarargs
	public static <T> List<T> toList(T... items) {
		// The list is sized to the argument count and, unlike Arrays.asList, can grow or shrink
		// afterwards.
		List<T> list = new ArrayList<T>(items.length);
		Collections.addAll(list, items);
		return list;
	}

	/**
	 * キー, 値, キー, 値 ... の並びから変更可能なマップを作る. キーは文字列に変換する.
	 */
	public static Map<String, Object> toMap(Object... keysAndValues) {
		// An odd count such as ("a", 1, "b") is rejected before anything is put into the map.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("keys and values must come in pairs");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A repeated key keeps the later value, and a null key becomes the string "null"
			// through String.valueOf.
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	private CtUtils() {}
}
