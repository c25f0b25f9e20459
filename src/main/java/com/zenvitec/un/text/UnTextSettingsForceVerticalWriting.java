/*
 * Wraps another IUnTextSettings and passes every getter through to it except vertical writing,
 * which is fixed when the wrapper is built. Every setter has an empty body, so values written
 * through the wrapper are dropped and never reach the delegate.
 */
package com.zenvitec.un.text;

/**
 * 縦書き設定のみを固定値で返し、それ以外は委譲先の設定を返します。設定の変更は無視されます。
 */
public class UnTextSettingsForceVerticalWriting implements IUnTextSettings {

	/**
	 * Every getter except getTextUnitVerticalWriting dereferences this delegate, so it must not be
	 * null.
	 */
	private IUnTextSettings _textSettings;
	/**
	 * Set only in the constructor, and no setter ever changes it.
	 */
	private boolean _verticalWriting;

	public UnTextSettingsForceVerticalWriting(IUnTextSettings delegate, boolean forceVerticalWriting) {
		_textSettings = delegate;
		_verticalWriting = forceVerticalWriting;
	}

	/**
	 * Does nothing, so a change made here is lost; a caller that must store a line height has to
	 * write to the delegate directly.
	 */
	@Override
	public void setTextUnitLineHeight(float textUnitLineHeight) {

	}

	@Override
	public float getTextUnitLineHeight() {
		return _textSettings.getTextUnitLineHeight();
	}

	@Override
	public void setTextUnitFontFamily(String textUnitFontFamily) {

	}

	@Override
	public String getTextUnitFontFamily() {
		return _textSettings.getTextUnitFontFamily();
	}

	@Override
	public void setTextUnitFontSize(float textUnitFontSize) {

	}

	@Override
	public float getTextUnitFontSize() {
		return _textSettings.getTextUnitFontSize();
	}

	@Override
	public void setTextUnitRuledLineStyle(String textUnitRuledLineStyle) {

	}

	@Override
	public String getTextUnitRuledLineStyle() {
		return _textSettings.getTextUnitRuledLineStyle();
	}

	@Override
	public void setTextUnitBorderStyle(String textUnitBorderStyle) {

	}

	@Override
	public String getTextUnitBorderStyle() {
		return _textSettings.getTextUnitBorderStyle();
	}

	@Override
	public void setTextUnitBackgroundColor(String textUnitBackgroundColor) {

	}

	@Override
	public String getTextUnitBackgroundColor() {
		return _textSettings.getTextUnitBackgroundColor();
	}

	@Override
	public void setTextUnitBackgroundColorAlpha(float textUnitBackgroundColorAlpha) {

	}

	@Override
	public float getTextUnitBackgroundColorAlpha() {
		return _textSettings.getTextUnitBackgroundColorAlpha();
	}

	@Override
	public void setTextUnitFontColor(String textUnitFontColor) {

	}

	@Override
	public String getTextUnitFontColor() {
		return _textSettings.getTextUnitFontColor();
	}

	@Override
	public void setTextUnitVerticalWriting(boolean textUnitVerticalWriting) {

	}

	/**
	 * Ignores the delegate's own value; a delegate reporting true, wrapped with false, yields
	 * false here.
	 */
	@Override
	public boolean getTextUnitVerticalWriting() {
		return _verticalWriting;
	}

}
