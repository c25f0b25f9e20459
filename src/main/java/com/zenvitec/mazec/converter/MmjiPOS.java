/*
 * Mutable pair of left and right part-of-speech values, both 0 by default.
 */
package com.zenvitec.mazec.converter;

/**
 * 品詞情報（左品詞・右品詞）
 */
public class MmjiPOS {

	public int left;
	public int right;

	public MmjiPOS() {
		this(0, 0);
	}

	public MmjiPOS(int left, int right) {
		this.left = left;
		this.right = right;
	}
}
