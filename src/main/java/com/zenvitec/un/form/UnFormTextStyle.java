/*
 * Holds parallel per-label property lists (text, font name, font size, color, alpha) for a group
 * of labels and answers lookups by index, with defaults when a list is empty or an entry is blank.
 * Label bounds are measured lazily: the first call to maxLabelWidth, textWidth or textHeight runs
 * initFontSize, which measures every label with the caller's Graphics and caches the rectangles
 * and the widest width. applyToGraphics pushes one label's style into a Graphics, and drawString
 * then draws that label.
 */
package com.zenvitec.un.form;

import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>複数のラベルに対して、フォント、文字色などの描画スタイルをプロパティ配列で一括指定
 * している時の、各々のスタイルを保持します。
 *
 */

public class UnFormTextStyle {

	/**
	 * コンストラクタです。
	 *
	 */
	public UnFormTextStyle(List<Object> text, List<Object> fontName, List<Object> fontSize,
			List<Object> textColor, List<Object> textAlpha)
	{
		// set self members
		m_labelText = text;
		m_fontNames = fontName;
		m_fontSizes = fontSize;
		m_textColors = textColor;
		m_textAlphas = textAlpha;
		// The label count comes from the text list alone; the other lists are read with the same
		// index, so when they are non-empty they need at least this many entries.
		m_numberOfLabel = text.size();
		
		m_labelSizes = new ArrayList<Object>(m_numberOfLabel);
		// -1 marks "not yet measured"; measurement stores a width of 0 or more, so it runs at most
		// once per instance.
		m_maxLabelWidth = -1;
	}
	
	/**
	 * このスタイルが管理するラベルの数を返します。
	 * 
	 */
	public int getCount() { return m_numberOfLabel; }
	
	/**
	 * ラベルの最大幅を返します。
	 * @note	パラメータとして渡される Graphics の環境を変更します。
	 * 
	 */
	public float maxLabelWidth(Graphics graphics) {
		
		if ( m_maxLabelWidth == -1) {
			// Measuring sets font name and size on the passed Graphics, leaving it at the last
			// label's font.
			initFontSize(graphics);
		}
		
		return m_maxLabelWidth;
	}
	
	/**
	 * フォントサイズ類の初期化を行います。
	 *
	 * @param graphics	フォントサイズ計算用のGraphics
	 */
	private void initFontSize(Graphics graphics) {

		float max_width = 0;
		
		for (int i = 0; i < m_numberOfLabel; i++) {
			
			String font_name = fontName(i);
			float font_size = fontSize(i);
			
			graphics.setFontName(font_name);
			graphics.setFontSize(font_size);
			
			RectF rect = graphics.rectOfString(labelText(i));
			// Rectangles are appended in index order so that m_labelSizes.get(i) belongs to label
			// i; a second pass would append duplicates, which the -1 check prevents.
			m_labelSizes.add(rect);
			
			if (max_width < rect.width()) {
				max_width = rect.width();
			}
		}
		
		// With no labels this stays 0, which still clears the sentinel.
		m_maxLabelWidth = max_width;	
	}
	
	/**
	 * 指定したインデックスのラベルの幅を返します。   
	 *
	 * @param graphics   	フォントサイズ計算用のGraphics
	 * 
	 */
	public float textWidth(Graphics graphics, int nIndex) {
		
		if ( m_maxLabelWidth == -1) {
			initFontSize(graphics);
		}
		
		RectF rect = (RectF)m_labelSizes.get(nIndex);
		return rect.width();
	}
	
	/**
	 * 指定したインデックスのラベルの高さを返します。   
	 *
	 * @param graphics  	フォントサイズ計算用のGraphics
	 * 
	 */
	public float textHeight(Graphics graphics, int nIndex) {
		
		if ( m_maxLabelWidth == -1) {
			initFontSize(graphics);
		}
		
		RectF rect = (RectF)m_labelSizes.get(nIndex);
		return rect.height();
	}
	
	/**
	 * 指定したインデックスのラベルのテキストを返します。   
	 * @note	指定したラベルが空でなければ返します。
	 * 
	 */
	public String labelText(int nIndex) {
		String strText;
		// An empty list and an empty entry both yield "", so measurement always gets a string.
		if ( m_labelText.isEmpty() == false ) {
			strText = (String)m_labelText.get(nIndex);	
			if (strText.isEmpty() == false) {
				return strText;
			}
		}

		return "";
	}
	
	/**
	 * 指定したインデックスのフォントネームを返します。 
	 *
	 * @param nIndex	フォントネームを返すインデックス
	 */
	public String fontName(int nIndex) {
		String fontName = null;
		if ((m_fontNames == null) == false && m_fontNames.isEmpty() == false) {
			fontName = (String)m_fontNames.get(nIndex);
			if (fontName.isEmpty() == false) {
				return fontName;
			}
		}

		// When no name is given, null is what applyToGraphics and initFontSize pass to
		// setFontName.
		return null;
	}
	
	/**
	 * 指定したインデックスのフォントサイズを返します。とくに指定がない場合は12ptを返します。 
	 *
	 * @param nIndex	フォントサイズを返すインデックス
	 */
	public float fontSize(int nIndex) {
		
		if (m_fontSizes.isEmpty() == false ) {
			Object font_size = m_fontSizes.get(nIndex);
			// A non-empty list converts its entry with CmUtils.toFloat, passing 0.0f as the
			// fallback; the 12pt default applies only when the whole list is empty.
			return CmUtils.toFloat(font_size, 0.0f);
		}
		
		return 12.0f;
	}
	
	/**
	 * 指定したインデックスのテキストカラーを返します。
	 * 指定がない場合は"#000000"を返します。
	 *
	 * @param nIndex	テキストカラーを返すインデックス
	 */
	public String textColor(int nIndex) {
		
		String textColor = null;
		if ( m_textColors.isEmpty() == false ) {
			textColor = (String)m_textColors.get(nIndex);
			if ( textColor.isEmpty() == false) {
				return textColor;
			}
		}
		return "#000000";
	}
	
	/**
	 * 指定したインデックスの文字の透明度を返します。  
	 *
	 * @param nIndex	透明度を返すインデックス
	 */
	public float textAlpha(int nIndex) {
		
		if (m_textAlphas.isEmpty() == false ) {
			Object textAlpha = m_textAlphas.get(nIndex);
			// As with font size, 1.0f is the conversion fallback, and an empty list gives fully
			// opaque 1.
			return CmUtils.toFloat(textAlpha, 1.0f);
		}
		
		return 1;
	}
	
	/**
	 * 指定したインデックスのフォント（font name, font size, text color, text alpha）
	 * をGraphics環境に展開します。               
	 *
	 * @param graphics  		再設定する対象のコンテキスト
	 * @param nIndex			プロパティ配列のインデックス
	 */
	public void applyToGraphics(Graphics graphics, int nIndex) {

		graphics.setFontName(fontName(nIndex));
		graphics.setFontSize(fontSize(nIndex));
		
		// The color string, "#000000" by default, is turned into an int color by WebColor.
		int nColor = WebColor.colorWithString(textColor(nIndex));
		graphics.setTextPaint(new PaintSolid(nColor));
		graphics.setTextAlpha(textAlpha(nIndex));
	}
	
	/**
	 * 指定したインデックスのテキストを指定した座標に描画します。
	 * 
	 *
	 * @param graphics	文字描画を行うGraphics
	 * @param nIndex	描画するテキストのインデックス
	 * @param x			描画するx座標
	 * @param y			描画するy座標
	 */
	public void drawString(Graphics graphics, int nIndex, float x, float y) {
		// Reads the raw text entry rather than labelText, so the "" substitution is not applied
		// here.
		graphics.drawString(x, y, (String)m_labelText.get(nIndex));
	}
	
	// ----------------------
	// Memberwise varibles
	// ----------------------
	List<Object> m_labelText;
	List<Object> m_fontNames;
	List<Object> m_fontSizes;
	List<Object> m_textColors;
	List<Object> m_textAlphas;
	
	List<Object> m_labelSizes;
	int m_numberOfLabel;
	float m_maxLabelWidth;
	
}
