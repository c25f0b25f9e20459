/*
 * Draws a ruled-paper form: horizontal rules repeated at a pitch, an optional box before each
 * rule, a vertical margin line, and diagonal hatching kept on its own child sprite of
 * m_formSprite. init builds one UnFormLineStyle per element from the model property prefixes rl-,
 * ml-, cb- and dl-, and creates the hatch sprite, so it must run before updateFormSprite. Each
 * redraw reads every property again through the accessors, which return lengths in points.
 * collectDescription summarises the rules alone, and destroyController detaches the hatch sprite
 * before the base teardown.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerContext.MediaType;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.form.UnFormLineStyle.LineStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Form・Ruledline
 */
public class UnRuledlineUnit extends UnFormBase {

/* クラス定数
====================*/
	/**
	 * モデルのタイプ定義 
	 */
	public static final String MODELTYPE = "$ruledline";

	public class ModelDef extends NtUnitController.ModelDef {
		/**
		 * 最新バージョン
		 */
		public static final int VERSION_LATEST = 1;
	}
	
	/**
	 * 罫線のLineスタイル
	 */
	UnFormLineStyle m_rl_style;
	
	/**
	 * 縦線のLineスタイル
	 */
	UnFormLineStyle m_ml_style;
	
	/**
	 * ボックスのLineスタイル
	 */
	UnFormLineStyle m_cb_style;
	
	/**
	 * 斜線スタイル
	 */
	UnFormLineStyle m_dl_style;
	
	/**
	 * 斜線スプライト
	 */
	Sprite m_diagonalSprite;
	
	/**
	 * Form記述子
	 */
	static public Map<String, Object> collectDescription(IModel rootModel) {
		IModel base = rootModel;
		// Stays null, so each early return below yields no description.
		Map<String, Object> description = null;
		
		// 繰り返し数が最大値でない場合は記述子を作らない.
		{
			// 1024 is both the default and the only accepted value, so a model without ar-repeat
			// passes.
			int repeat = base.getPropertyAsInt("ar-repeat", 1024);
			if( repeat != 1024 ) return description;
		}

		// 罫線のLineスタイルがNONEの場合は記述子を作らない.
		{
			// The SOLID default matches the rl- override in init, so an unset rl-style still
			// yields a description.
			int style = base.getPropertyAsInt("rl-style", UnFormLineStyle.LineStyle.SOLID.getIntValue());
			if( style == UnFormLineStyle.LineStyle.NONE.getIntValue() ) return description;
		}
		
		float pitch = (float)base.getPropertyAsDouble("ar-pitch", DfUtility.pointFromMm(8.0f));
		description = new HashMap<String, Object>();
		description.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_RULEDLINE );
		// The pitch is stored in points and reported in millimetres; with the 8 mm default the
		// round trip gives an lsp of 8.
		description.put("lsp", DfUtility.mmFromPoint(pitch));
		
		return description;
	}
	
	/*====================
	 * コンストラクタ・デストラクタ
	 *====================*/
	public UnRuledlineUnit( ControllerContext ctx, IModel model, String className ){
		super(ctx, model, className );
	}
	
	/*====================
	 * 初期化
	 *====================*/
	@Override
	protected void init( ControllerContext ctx ){
		super.init( ctx );

		// Line設定(デフォルトの上書き）
		Map<String, Object> styleMap = new HashMap<String, Object>();
		styleMap.put("style", LineStyle.SOLID );
		// Only the rule style gets an overriding SOLID default; the other three pass null and keep
		// UnFormLineStyle's own defaults.
		m_rl_style = new UnFormLineStyle( _model, "rl-", styleMap );
		
		m_ml_style = new UnFormLineStyle( _model, "ml-", null );
		
		m_cb_style = new UnFormLineStyle( _model, "cb-", null );
		
		m_dl_style = new UnFormLineStyle( _model, "dl-", null );

		// 斜線用スプライト追加
		m_diagonalSprite = new Sprite();
		// The sprite starts at zero size; drawDiagonalLine resizes it to the content area on every
		// redraw, and clipping keeps hatch lines that run past the edges inside it.
		m_diagonalSprite.setClipping(true);
		m_diagonalSprite.setVisible(true);
		m_diagonalSprite.setX(0.0F);
		m_diagonalSprite.setY(0.0F);
		m_diagonalSprite.setWidth(0.0F);
		m_diagonalSprite.setHeight(0.0F);
		m_formSprite.addChild(m_diagonalSprite);
	}

	@Override
	protected void initAfter(ControllerContext ctx, int zIndex) {
		super.initAfter(ctx, zIndex);

	}

	@Override
	public void destroyController( ControllerContext ctx ){
		// The field is nulled after cleanup, so a repeated destroy skips this block.
		if( m_diagonalSprite != null ){
			// リソース開放
			m_formSprite.removeChild(m_diagonalSprite);
			m_diagonalSprite.getGraphics().clear();
			m_diagonalSprite = null;
		}

		super.destroyController( ctx );
	}
	
	/*====================
	 * property
	 *====================*/
	/**
	 * ラインpitch property
	 * @return ポイント
	 */
	public float pitch() {
		return (float)_model.getPropertyAsDouble("ar-pitch", DfUtility.pointFromMm(8.0f));
	}
	
	/**
	 * 繰り返し最大数 property
	 * @return 最大数
	 */
	public int max_repeat() {
		// Caps how many rules and how many boxes are drawn, each counted separately.
		return _model.getPropertyAsInt("ar-repeat", 1024);
	}
	
	/*
	 * 罫線関連property
	 */
	/**
	 * 罫線のタイプ property
	 * @return 1の場合は1ピッチ目から描く
	 */
	public int rl_type() {
		// Any value other than 1 makes the rules start at y = 0 instead of one pitch down.
		return _model.getPropertyAsInt("rl-type", 1);
	}
	/*
	 * 縦線関連property
	 */
	/**
	 * 縦線のタイプ property
	 * @return 0:なし(default) / 1:上下の余白まで / 2:コンテント内のみ
	 */
	public int ml_type() {
		return _model.getPropertyAsInt("ml-type", 0);
	}
	/**
	 * 縦線オフセット property
	 * @return オフセット
	 */
	public float ml_offset() {
		return (float)_model.getPropertyAsDouble("ml-offset", 0.0d);
	}
	/**
	 * 縦線オフセットの単位 property
	 * @return オフセットの単位
	 */
	public MMJUNFORM_LENGTH_TYPE ml_offsettype() {
		int def = MMJUNFORM_LENGTH_TYPE.PERCENT.getIntValue();
		// Defaults to PERCENT, so ml-offset is read as a percentage of the content width unless
		// ml-offset-type says otherwise.
		return MMJUNFORM_LENGTH_TYPE.valueOf(_model.getPropertyAsInt("ml-offset-type", def));
	}
	/*
	 * ボックス関連property
	 */
	/**
	 * ボックス幅 property
	 * @return ポイント
	 */
	public float box_width() {
		return (float)_model.getPropertyAsDouble("cb-width", DfUtility.pointFromMm(4.0f));
	}
	/**
	 * ボックス高さ property
	 * @return ポイント
	 */
	public float box_height() {
		return (float)_model.getPropertyAsDouble("cb-height", DfUtility.pointFromMm(4.0f));
	}
	/**
	 * ボックス左マージン property
	 * @return ポイント
	 */
	public float box_margin_left() {
		return (float)_model.getPropertyAsDouble("cb-margin-left", DfUtility.pointFromMm(2.0f));
	}
	/**
	 * ボックス右マージン property
	 * @return ポイント
	 */
	public float box_margin_right() {
		return (float)_model.getPropertyAsDouble("cb-margin-right", DfUtility.pointFromMm(2.0f));
	}
	/**
	 * ボックス下マージン property
	 * @return ポイント
	 */
	public float box_margin_bottom() {
		return (float)_model.getPropertyAsDouble("cb-margin-bottom", DfUtility.pointFromMm(2.0f));
	}
	/*
	 * 斜線関連property
	 */
	/**
	 * 斜線pitch property
	 * @return ポイント
	 */
	public float dl_pitch() {
		return (float)_model.getPropertyAsDouble("dl-pitch", DfUtility.pointFromMm(8.0f));
	}
	
	/**
	 * 斜線offset property
	 * @return オフセット
	 */
	public float dl_offset() {
		return (float)_model.getPropertyAsDouble("dl-offset", 0.0d);
	}
	/**
	 * 斜線角度property
	 * @return 角度(ラジアン）
	 */
	public double dl_angle() {
		double degree = _model.getPropertyAsDouble("dl-angle", 120.0d);
		// With the default of 120 degrees, toRad yields π/3.
		return toRad(degree);
	}
	
	/*====================
	 * 描画
	 *====================*/
	/**
	 * Formのラインを描画する.
	 */
	@Override
	protected void updateFormSprite(MediaType mediaType){
		// Works in content coordinates. The hatch sprite is redrawn first; then boxes, rules and
		// the margin line go onto m_formSprite's graphics in that order. curX carries the width of
		// the box column over to the start x of the rules.
		float w = getContentWidth();
		float h = getContentHeight();
		
		Graphics g = m_formSprite.getGraphics();
		
		// 斜線描画
		drawDiagonalLine();
		
		float pitch = pitch();
		int max_repeat = max_repeat();
		float curX = 0;
		if( m_cb_style.enabled() ){	// ボックス描画
			float cb_w = box_width();
			float cb_h = box_height();
			float cb_ml = box_margin_left();
			float cb_mr = box_margin_right();
			float cb_mb = box_margin_bottom();
			// With the defaults 2 + 4 + 2 mm, curX is 8 mm, so the rules begin right of the box
			// column instead of crossing it.
			curX = cb_ml + cb_w + cb_mr;
			// Negative so each box sits above its rule: with the defaults its top is 6 mm and its
			// bottom 2 mm above the rule.
			float cb_y = -( cb_mb + cb_h );
			// ボックスを描く.
			m_cb_style.applyToGraphics(g);
			// A separate counter leaves max_repeat intact for the rule loop.
			int count = max_repeat;
			// Boxes always start at the first pitch, whatever rl_type says, and stop at the
			// content bottom or after max_repeat boxes.
			for( float y = pitch; count > 0 && y <= h; count --, y +=pitch ){
				g.drawRect(cb_ml, y + cb_y, cb_w, cb_h);
			}
		}
		
		if (m_rl_style.enabled()) {
			int rl_type =  rl_type();
			float starty = rl_type == 1 ? pitch : 0.0f;
			float startx = curX;
			float endx = w;
			
			// 罫線描画
			m_rl_style.applyToGraphics(g);
			// 行の位置を登録する
			HashSet<Float> lineYS = new HashSet<Float>(); 
			// Registered positions are the rule y plus the sprite's y, the top margin and the top
			// padding, not content-relative values.
			float top = _sprite.getY() + getMarginTop() + getPaddingTop();
			for( float y = starty; max_repeat > 0 && y <= h; max_repeat --, y +=pitch ){
				line( g, startx, y, endx, y, 0, 0);
				// Rows are registered only when the pitch exceeds 10 points; below that the rules
				// are drawn but registHLineInfo receives an empty set.
				if( 10.0f < pitch ){
					lineYS.add(Float.valueOf( top + y));
				}
			}
			registHLineInfo(lineYS);
			g.closePath();
		}

		if ( m_ml_style.enabled() ) {
			float x = 0.0f;
			switch (ml_offsettype()) {
			case LENGTH: /* ポイント指定 */
				x = ml_offset();
				break;
			// Example: a content width of 500 points with an ml-offset of 10 gives x = 50.
			case PERCENT: /* 紙面幅に対する%指定 */
				/* 式：
				 *  ML左端から原点のオフセット＝紙面幅 * (ML-offsetの設定値÷100)
				 */
				x = w * ml_offset() / 100;
				break;
			// Any other length type leaves the line at x = 0.
			default:
				break;
			}
			
			int mlType = ml_type();
			switch (mlType) {
			// Case 1 starts at a negative y and ends below h, so the line also spans the margins
			// and padding; an ml-type of 0 or any other value draws nothing.
			case 1:	// 上下の余白まで
				m_ml_style.applyToGraphics(g);
				line( g, x, -(getMarginTop() + getPaddingTop()),
						 x, h + (getMarginBottom() + getPaddingBottom()),
						 0, 0);
				g.closePath();
				break;
			case 2:	// コンテント内のみ
				m_ml_style.applyToGraphics(g);
				line( g, x, 0,
						 x, h,
						 0, 0);
				g.closePath();
				break;
			default:
				break;
			}
		}
		
	}
	
	/*
	 * 斜線を描画する
	 */
	protected void drawDiagonalLine() {
		// サイズ設定
		float w = getContentWidth();
		float h = getContentHeight();
		// Sizing and clearing happen before the enabled check, so switching dl-style off erases
		// earlier hatching.
		m_diagonalSprite.setWidth(w);
		m_diagonalSprite.setHeight(h);
		
		// 斜線描画
		Graphics g = m_diagonalSprite.getGraphics();
		g.clear();
		
		if( !m_dl_style.enabled() ) return;
		
		m_dl_style.applyToGraphics(g);	// Lineスタイル設定
		
		float pitch = dl_pitch();
		double angle = dl_angle();
		float offset = dl_offset();
		
		
		// Tolerance for comparing the radian angle with π/2, π and 0 after floating-point
		// conversion.
		double diff = 0.00000001;
		if( Math.abs(angle -Math.PI/2) < diff ){
			// 垂直線の場合
			int n = (int)Math.ceil(w / pitch) + 1;
			for( int i=0; i<n; i++){
				float sy = 0;
				float ey = h;
				float sx = pitch * i;
				line( g, sx, sy, sx, ey, offset, 0);
			}
			g.closePath();
		} else if( Math.abs(angle -Math.PI) < diff || Math.abs(angle- 0) < diff){
			// 角度が0または180の場合は引かない.
			;
		} else {
			// gradient is the change in y per unit of x in sprite coordinates, and h/w is the
			// slope of the content diagonal. Comparing their sizes tells whether a line from the
			// origin leaves through the bottom edge or the right edge.
			float gradient = (float)Math.tan(angle);	// 傾き
			float diffr = h/w;
			boolean negative = gradient < 0 ? true : false;
			float absGradient = Math.abs(gradient);
			// Spacing between lines, measured horizontally here and vertically on the next line.
			// For angle π/3 and pitch 10, intercept is about 11.55 and interceptY is 20.
			float intercept = (float)Math.abs(pitch / Math.sin(angle));	// 横方向の間隔
			float interceptY = (float)Math.abs(pitch / Math.cos(angle));	// 縦方向の間隔
			// Counts of spacings needed to cover the height and the width, rounded up.
			int nY = (int)Math.ceil(h / interceptY);
			int n = (int)Math.ceil(w / intercept);
			
			float ex, ey;
			// (ex, ey) is the far end of the line through the origin. With a negative gradient it
			// heads left (ex < 0) or upward (ey < 0).
			if (diffr < absGradient) {
				// 下端と交わる点
				ey = h;
				ex = h / gradient;
			} else {
				// 右端と交わる点
				ex = w;
				ey = gradient * w;
			}
			
			if (diffr < absGradient) {
				// 上端から引く
				if (negative) {
					// These lines slope leftward from the top edge, so the start points run to
					// twice the width's spacing count to reach across the right-hand part.
					for (int i = 0; i < n * 2; i++ ) {
						float sy = 0;
						float px = intercept * i;
						line( g, px, sy,
								 ex + px, ey, offset, 0);
					}
				} else {
					for (int i = 0; i < n; i++ ){
						float sy = 0;
						float px = intercept * i;

						line( g, px, sy,
								 ex +px, ey, offset, 0);
					}
					// 左側にはみ出す分を描画する
					for (int i =1; i < nY; i++ ) {
						float sy = 0;
						float px = -intercept * i;
						line( g, px, sy,
								 ex + px, ey, offset, 0);
					}
				}
			}else {
				// 左端から引く
				if (negative) {
					// These lines rise to the right from the left edge, so the start points
					// continue below the bottom edge for up to twice the height's spacing count.
					for (int i = 0; i < nY * 2; i++) {
						float px = 0;
						float py = interceptY * i;
						line( g, px, py,
								 ex + px, ey + py, offset, 0);

					}
				} else {
					for (int i = 0; i < nY; i++) {
						float px = 0;
						float py = interceptY * i;

						line( g, px, py,
								 ex + px, ey + py, offset, 0);
					}
					// 上端から右方向に描画
					for (int i = 1; i < n; i++) {
						float px = intercept * i;
						float py = 0;
						line( g, px, py,
								 w, ey - interceptY * i, offset, 0);
					}
				}
			}
		    
		    // A single closePath ends the whole batch of hatch segments.
		    g.closePath();
		}
	}
	
	/**
	 * Shifts both ends by the offset. Every caller here passes 0 for offsetY, and only the hatch
	 * calls pass dl-offset as offsetX.
	 */
	protected void line(Graphics g, float sx, float sy, float ex, float ey, float offsetX, float offsetY ){
		g.moveTo( sx + offsetX, sy + offsetY );
		g.lineTo( ex + offsetX, ey + offsetY );
	}
	
	/**
	 * Converts degrees to radians mirrored about 90: 120 becomes π/3, 90 stays π/2, and both 0 and
	 * 180 become π.
	 */
	public double toRad( double digree ){
		return(180-(digree%180))*Math.PI/180;
	}
}
