/*
 * Mutable holder of one eraser's line width, which starts at 1.0; toString prints it as lineWidth
 * followed by the value.
 */
package com.zenvitec.nt;

/**
 * 消しゴムひとつ分の設定 (太さ)。NtEraserSettings の子モデルから作る。
 */
public class NtEraserStyle {
	private float _lineWidth = 1.0f;

	public NtEraserStyle() {
	}

	public float getLineWidth() {
		return _lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		_lineWidth = lineWidth;
	}

	@Override public String toString() {
		return "lineWidth=" + _lineWidth;
	}
}
