/*
 * Draws a labeled list form unit: a column of text labels, one per row, with horizontal rules, in
 * one of seven layouts chosen by the ar-style property. Each layout builds an UnFormTextStyle from
 * the lb- list properties, splits the content height into rows of pitch height, places each label
 * in its row, then draws rules in the hl- line style created in init. Every horizontal segment
 * drawn through line() has its absolute y recorded in m_hLines, which updateFormSprite creates
 * before drawing and hands to registHLineInfo afterwards.
 */
package com.zenvitec.un.form;

import android.graphics.RectF;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * $labeledlist
 *
 */
public class UnLabeledlistUnit extends UnFormBase {	
	public static final String MODELTYPE = "$labeledlist";
	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;		
	}
	
	///////////////////////////////////////////////////////////////////////
	// Initialize
	///////////////////////////////////////////////////////////////////////
	public UnLabeledlistUnit(ControllerContext controllerContext, IModel model, String type) {
		super(controllerContext, model, type);
	}	
		
	@Override
	protected void init(ControllerContext controllerContext) {
		super.init(controllerContext);
		{
			Map<String,Object> mapHlStyle = new HashMap<String,Object>();
			mapHlStyle.put("style", UnFormLineStyle.LineStyle.SOLID);
			// Line style properties are read with the hl- prefix; SOLID is the style default
			// supplied when building it.
			m_hl_style		= new UnFormLineStyle(_model, "hl-", mapHlStyle);
		}
	}

	@Override
	protected void initAfter(ControllerContext controllerContext, int flags) {
		super.initAfter(controllerContext, flags);
	}
	
	public static Map<String,Object> collectDescription(IModel unitModel) {
		return null;
	}

	///////////////////////////////////////////////////////////////////////
	// Properties Define
	///////////////////////////////////////////////////////////////////////
	//	glossary
	//	プロパティのaliasは全て 'prefix + $property-name' となり、prefixの内容は次の規則とする
	//		<prefixの種類>:
	//			arの場合 : 行の配置に関係するプロパティ
	//			hlの場合 : 罫線に関係するプロパティ
	//			lbの場合 : ラベルに関係するプロパティ
	//

	public int style(){
		// The default 1 selects the underlined leader layout.
		return _model.getPropertyAsInt("ar-style", 1);
	}
	
	public UnFormBase.MMJVAlign valign(){
		return UnFormBase.MMJVAlign.valueOf(_model.getPropertyAsInt("ar-valign", 0));
	}
	
	public float pitch(){
		// Used as the row height unless the rows don't fit or vertical alignment is EQUALLY.
		return (float)_model.getPropertyAsDouble("ar-pitch", 8);
	}
	
	public float lb_width(){
		// 0 means the column width is taken from the widest measured label in the uniform, ruled
		// and table layouts.
		return (float)_model.getPropertyAsDouble("lb-width", 0);
	}
	
	public float lb_margin_left(){
		return (float)_model.getPropertyAsDouble("lb-margin-left", DfUtility.pointFromMm(0));
	}
	
	public float lb_margin_right(){
		return (float)_model.getPropertyAsDouble("lb-margin-right", DfUtility.pointFromMm(0));
	}
	
	public UnFormBase.MMJHAlign lb_halign(){
		return UnFormBase.MMJHAlign.valueOf(_model.getPropertyAsInt("lb-halign", 2));
	}
	
	public UnFormBase.MMJVAlign lb_valign(){
		return UnFormBase.MMJVAlign.valueOf(_model.getPropertyAsInt("lb-valign", 2));
	}

	public List<Object> lb_label() {
		return _model.getPropertyAsList("lb-label"); 
	}
	
	public List<Object> lb_fontName() {
		return _model.getPropertyAsList("lb-fontName"); 
	}
	
	public List<Object> lb_fontSize() {
		return _model.getPropertyAsList("lb-fontSize"); 
	}
	
	public List<Object> lb_textColor() {
		return _model.getPropertyAsList("lb-textColor"); 
	}
	
	public List<Object> lb_textAlpha() {
		return _model.getPropertyAsList("lb-textAlpha"); 
	}
	
	///////////////////////////////////////////////////////////////////////
	// Draw
	///////////////////////////////////////////////////////////////////////
	@Override
	protected void updateFormSprite(ControllerContext.MediaType mediaType) {
		// The set must exist before any layout runs, because line() adds to it.
		if (m_hLines == null) {
			m_hLines = new HashSet<Float>();
		}
		
		// An unknown style draws nothing but still registers the empty set.
		switch (style()) {
		case 1:// LEADER_UNDERLINED
			updateFormSpriteLeaderType(true);
			break;
		case 2:// LEADER_CENTEREDLINED
			updateFormSpriteLeaderType(false);
			break;
		case 3:// UNIFORM_LABELS_UNDERLINED
			updateFormSpriteUniformLabels(true);
			break;
		case 4:// UNIFORM_LABELS_CENTEREDLINED
			updateFormSpriteUniformLabels(false);
			break;
		case 5:// ENCLOSE_RULEDLINE
			updateFormSpriteEncloseRuledline(true);
			break;
		case 6:// ENCLOSE_TABLE
			updateFormSpriteEncloseTable();
			break;
		case 7:// ENCLOSE_NONDRAWTOPRULEDLINE
			updateFormSpriteEncloseRuledline(false);
			break;
		default:
			break;		
		}

		registHLineInfo(m_hLines);
		// The set is released after registration; the next update creates a new one.
		m_hLines = null;
	}
	
	/**
	 * Strokes a segment shifted by the origin and, when it is horizontal, records its y as an
	 * absolute position: sprite y plus top margin plus top padding plus fY0. The origin is not
	 * added to the recorded value; every shown caller passes 0. Vertical segments are not
	 * recorded, and the HashSet keeps one entry per distinct y.
	 */
	void line(Graphics g, float fX0, float fY0, float fX1, float fY1, float fOriginX, float fOriginY) {
		g.moveTo(fX0 + fOriginX, fY0 + fOriginY);
		g.lineTo(fX1 + fOriginX, fY1 + fOriginY);
		
		// 水平線の登録
		if(fY0 == fY1){
			float y = _sprite.getY() + getMarginTop() + getPaddingTop();
			m_hLines.add(y + fY0);
		}
	}

	/**
	 * Each label's left edge sits at margin_left and its rule starts right after that label's own
	 * width plus both margins, so rule lengths differ per row.
	 */
	void updateFormSpriteLeaderType(boolean bDrawAt) {
		float fLineW = getContentWidth();				// ボックスの幅
		float fBoxH = getContentHeight();		        // 描画領域の高さ

		UnFormTextStyle text_style = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		
		int numberOfLabel = text_style.getCount();
		
		Graphics graphics = m_formSprite.getGraphics();
		UnFormBase.MMJVAlign valign = valign();
		RectF rectLabel = new RectF();

		// 行の高さの指定に対する値（収まらない場合と均等配置の場合は均等割り）
		float pitch = pitch();
		// Example: pitch 8, 5 labels, height 30 gives 40 > 30, so pitch becomes 6 and rows start
		// at 0, 6, 12, 18, 24; EQUALLY divides evenly even when the rows would fit.
		if (pitch * numberOfLabel > fBoxH || valign == UnFormBase.MMJVAlign.EQUALLY) {
			pitch = fBoxH / (float)numberOfLabel;
		}
		
		// 各行の境界を決める
		RectF[] pRect = new RectF[numberOfLabel];
		float fRowTop = 0.0f;
		for (int i = 0; i < numberOfLabel; i++) {
			// Rows span the full content width and stack from the top; their total height may be
			// less than the box.
			pRect[i] = new RectF(0, fRowTop, fLineW, fRowTop + pitch);
			fRowTop += pitch;
		}

		float margin_left = lb_margin_left();
		float margin_right = lb_margin_right();
		
		UnFormBase.MMJVAlign align_v = lb_valign();
		
		// The rule style is set once before the loop; each label's text style is set inside it.
		m_hl_style.applyToGraphics(graphics);
		
		for (int i = 0; i < numberOfLabel; i++) {
			float label_W = text_style.textWidth(graphics, i);
			float label_H = text_style.textHeight(graphics, i);
			
			// The label box starts at x 0 here; lb-halign is not used in this layout.
			rectLabel.set(0.0f, pRect[i].top, 0.0f + label_W, pRect[i].top + label_H);
			
			// boxOffsetY gives the label's vertical offset inside the row height for lb-valign.
			float bottom = boxOffsetY(align_v, pRect[i].height(), label_H);
			rectLabel.offset(0.0f, bottom);
			
			// テキストの位置
			float left = margin_left;
			float top = rectLabel.top;
			text_style.applyToGraphics(graphics, i);
			text_style.drawString(graphics, i, left, top);
			
			// 線の位置
			float fLeft = rectLabel.left + label_W;
			// Example: label width 40, margins 2 and 3 make the rule run from x 45 to the content
			// width.
			fLeft = fLeft + margin_left + margin_right;
			float fTop = 0;
			// Underlined puts the rule at the row bottom (row 6 to 12: y 12); centered puts it at
			// the middle (y 9).
			if (bDrawAt) {
				fTop = pRect[i].top + pRect[i].height();
			} else {
				fTop = pRect[i].top + pRect[i].height() / 2.0f;
			}
			
			line(graphics, fLeft, fTop, fLineW, fTop, 0, 0);
			graphics.closePath();
		}		
	}
	
	/**
	 * Places labels in one column of shared width, so every rule starts at the same x.
	 */
	void updateFormSpriteUniformLabels(boolean bDrawAt) {
		float fLineW = getContentWidth();				// ボックスの幅
		float fBoxH = getContentHeight();		        // 描画領域の高さ

		//	テキストの最大値をひろう
		UnFormTextStyle text_style = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int numberOfLabel = text_style.getCount();
		Graphics graphics = m_formSprite.getGraphics();

		UnFormBase.MMJVAlign valign = valign();
		

		// 行の高さの指定に対する値（収まらない場合と均等配置の場合は均等割り）
		float pitch = pitch();
		if (pitch * numberOfLabel > fBoxH || valign == UnFormBase.MMJVAlign.EQUALLY) {
			pitch = fBoxH / (float)numberOfLabel;
		}
		
		// 各行の境界を決める
		RectF[] pRect = new RectF[numberOfLabel];
		float fRowTop = 0.0f;
		for (int i = 0; i < numberOfLabel; i++) {
			pRect[i] = new RectF(0, fRowTop, fLineW, fRowTop + pitch);
			fRowTop += pitch;
		}
		
		// [0,fLineW]を lb-halign に従って、
		// |margin_left ...label_W... margin_right|
		// となるように分割する。
		
		float label_max_w = text_style.maxLabelWidth(graphics);
		float label_fixed_w = lb_width();
				
		// An lb-width of zero or below falls back to the widest label.
		if (label_fixed_w < 1e-15) {
			label_fixed_w = label_max_w;	
		}

		float margin_left = lb_margin_left();
		float margin_right = lb_margin_right();
		
		UnFormBase.MMJHAlign align_h = lb_halign();
		UnFormBase.MMJVAlign align_v = lb_valign();
		
		RectF rectLabel = new RectF();

		for (int i = 0; i < numberOfLabel; i++) {
			float label_W = text_style.textWidth(graphics, i);
			float label_H = text_style.textHeight(graphics, i);
			// The label is aligned within the fixed-width column by lb-halign, then shifted by
			// margin_left when drawn.
			float left = boxOffsetX(align_h, label_fixed_w, label_W);
			rectLabel.set(left, pRect[i].top, left + label_W, pRect[i].top + label_H);
			float top = boxOffsetY(align_v, pRect[i].height(), label_H);
			rectLabel.offset(0.0f, top);
			
			// テキストの位置
			float fLeft = margin_left + rectLabel.left;
			float fTop = rectLabel.top;
			text_style.applyToGraphics(graphics, i);
			text_style.drawString(graphics, i, fLeft, fTop);
		}
		
		// 線の位置
		float fLeft = label_fixed_w;
		fLeft = fLeft + margin_left + margin_right;
		// The rule style is applied only after all labels are drawn.
		m_hl_style.applyToGraphics(graphics);
				
		for (int i = 0; i < numberOfLabel; i++) {
			float fTop = 0;
			if (bDrawAt) {
				fTop = pRect[i].top + pRect[i].height();
			} else {
				fTop = pRect[i].top + pRect[i].height() / 2.0f;
			}
			line(graphics, fLeft, fTop, fLineW, fTop, 0, 0);
			graphics.closePath();
		}		
	}
	
	/**
	 * Places labels as the uniform layout does, but the rules span the full width and close off
	 * every row; bDrawAt true (style 5) adds a top edge, false (style 7) leaves it out.
	 */
	void updateFormSpriteEncloseRuledline(boolean bDrawAt) {
		float fLineW = getContentWidth();				// ボックスの幅
		float fBoxH = getContentHeight();		        // 描画領域の高さ

		//	テキストの最大値をひろう
		UnFormTextStyle text_style = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int numberOfLabel = text_style.getCount();
		Graphics graphics = m_formSprite.getGraphics();

		UnFormBase.MMJVAlign valign = valign();

		// 行の高さの指定に対する値（収まらない場合と均等配置の場合は均等割り）
		float pitch = pitch();
		if (pitch * numberOfLabel > fBoxH || valign == UnFormBase.MMJVAlign.EQUALLY) {
			pitch = fBoxH / (float)numberOfLabel;
		}
		
		// 各ぎょうの境界を決める
		RectF[] pRect = new RectF[numberOfLabel];
		float fRowTop = 0.0f;
		for (int i = 0; i < numberOfLabel; i++) {
			pRect[i] = new RectF(0, fRowTop, fLineW, fRowTop + pitch);
			fRowTop += pitch;
		}

		// 		各行の中でラベルを lb-halign、lb-valign に従って配置する
		
		float label_max_w = text_style.maxLabelWidth(graphics);
		float label_fixed_w = lb_width();
				
		if (label_fixed_w < 1e-15) {
			label_fixed_w = label_max_w;
		}
		
		float margin_left = lb_margin_left();
		
		UnFormBase.MMJHAlign align_h = lb_halign();
		UnFormBase.MMJVAlign align_v = lb_valign();
		
		RectF rectLabel = new RectF();

		for (int i = 0; i < numberOfLabel; i++) {
			float label_W = text_style.textWidth(graphics, i);
			float label_H = text_style.textHeight(graphics, i);
			float left = boxOffsetX(align_h, label_fixed_w, label_W);
			rectLabel.set(left, pRect[i].top, left + label_W, pRect[i].top + label_H);
			float top = boxOffsetY(align_v, pRect[i].height(), label_H);
			rectLabel.offset(0.0f, top);
			// テキストの位置
			float fLeft = margin_left + rectLabel.left;
			float fTop = rectLabel.top;
			text_style.applyToGraphics(graphics, i);  
			text_style.drawString(graphics, i, fLeft, fTop);
		}
		
		m_hl_style.applyToGraphics(graphics);
			
		// 上端の線
		if (bDrawAt) {
			// Drawn through line(), so y 0 is registered too.
			line(graphics, 0, 0, fLineW, 0, 0, 0);
		}
				
		for (int i = 0; i < numberOfLabel; i++) {
			float fTop = pRect[i].top + pRect[i].height();
			// One rule at the bottom of each row, the last row included.
			line(graphics, 0, fTop, fLineW, fTop, 0, 0);
			graphics.closePath();
		}		
	}

	/**
	 * Places labels as the uniform layout does, then draws rules only between rows, a vertical
	 * divider to the right of the label column, and an outer frame with drawRect.
	 */
	void updateFormSpriteEncloseTable() {
		///////////////////////////////////////////////
		// レイアウトに関するモノだけ先に取得しておく
		
		float fLineW = getContentWidth();				// ボックスの幅
		float fBoxH = getContentHeight();		        // 描画領域の高さ

		// テキストの最大値をひろう
		UnFormTextStyle text_style = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int numberOfLabel = text_style.getCount();
		Graphics graphics = m_formSprite.getGraphics();

		UnFormBase.MMJVAlign valign = valign();

		// 行の高さの指定に対する値（収まらない場合と均等配置の場合は均等割り）
		float pitch = pitch();
		if (pitch * numberOfLabel > fBoxH || valign == UnFormBase.MMJVAlign.EQUALLY) {
			pitch = fBoxH / (float)numberOfLabel;
		}
		
		// 各行の境界を決める
		RectF[] pRect = new RectF[numberOfLabel];
		float fRowTop = 0.0f;
		for (int i = 0; i < numberOfLabel; i++)
		{
			pRect[i] = new RectF(0, fRowTop, fLineW, fRowTop + pitch);
			fRowTop += pitch;
		}
		
		// ----------------------------------------
		// [0,fLineW]を lb-halign に従って、
		// |margin_left ...label_W... margin_right|
		// となるように分割する。
		
		float label_max_w = text_style.maxLabelWidth(graphics);
		
		float label_fixed_w = lb_width();
		
		if (label_fixed_w < 1e-15)
		{
			label_fixed_w = label_max_w;
		}
		
		float margin_left = lb_margin_left();
		float margin_right = lb_margin_right();
		
		UnFormBase.MMJHAlign align_h = lb_halign();
		UnFormBase.MMJVAlign align_v = lb_valign();
		
		RectF rectLabel = new RectF();
		
		// ----------------
		// テキスト描画
		for (int i = 0; i < numberOfLabel; i++) {
			float label_W = text_style.textWidth(graphics, i);
			float label_H = text_style.textHeight(graphics, i);
			float left = boxOffsetX(align_h, label_fixed_w, label_W);
			rectLabel.set(left, pRect[i].top, left + label_W, pRect[i].top + label_H);
			float top = boxOffsetY(align_v, pRect[i].height(), label_H);
			rectLabel.offset(0.0f, top);
			// テキストの位置
			float fLeft = margin_left + rectLabel.left;
			float fTop = rectLabel.top;
			text_style.applyToGraphics(graphics, i);
			text_style.drawString(graphics, i, fLeft, fTop);
		}
		
		m_hl_style.applyToGraphics(graphics);

		// Absolute y of the content top, the same sum line() uses.
		float offsetValue = _sprite.getY() + getMarginTop() + getPaddingTop();

		// ----------------
		// 上端のオフセット値の記録
		m_hLines.add(offsetValue);
		
		// -----------------------------
		// 線を引く
		
		// 横線
		for (int i = 0; i < numberOfLabel - 1; i++) {
			float fTop = pRect[i].top + pRect[i].height();
			line(graphics, 0, fTop, fLineW, fTop, 0, 0);
		}

		// 縦線
		float fLeft = label_fixed_w + margin_left + margin_right;
		// With no labels there is no last row, so the table height is zero.
		float fTop = numberOfLabel > 0 ? pRect[numberOfLabel - 1].top + pRect[numberOfLabel - 1].height() : 0.0f; 
		// Vertical, so line() records nothing for it.
		line(graphics, fLeft, 0, fLeft, fTop, 0, 0);
		
		//外枠
		graphics.drawRect(0.0f, 0.0f, fLineW, fTop);
		
		//外枠下端の登録
		m_hLines.add(offsetValue + fTop);
		
		// -----------------------------
		// finish
		graphics.closePath();
		return;
	
	}

	/**
	 * Created in init and applied before each layout draws its rules.
	 */
	UnFormLineStyle m_hl_style;
	/**
	 * Non-null only while updateFormSprite runs.
	 */
	private HashSet<Float> m_hLines;
}
