/*
 * Draws a square grid form with spacing gl-pitch, as lines, filled dots or small crosses according
 * to the gl- line style, and registers the y of each grid row through registHLineInfo. With border
 * 1 the grid holds only whole cells, is positioned by halign and valign, and includes its edges.
 * Any other border value rounds the cell counts up, starts at the content origin and, in line
 * mode, skips the left and top edge lines. collectDescription maps the same style setting to a
 * description type.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerContext.MediaType;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.form.UnFormLineStyle.LineStyle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Form・方眼
 */
public class UnSquaredUnit extends UnFormBase {

/* クラス定数
====================*/
	/**
	 * モデルのタイプ定義 
	 */
	public static final String MODELTYPE = "$squared";
	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;
	}
	
	/**
	 * 方眼のLineスタイル
	 */
	UnFormLineStyle m_gl_style;
	
	/*====================
	 * Form記述子
	 *====================*/
	/**
	 * Form記述子
	 */
	static public Map<String, Object> collectDescription(IModel model) {
		Map<String, Object> description = new HashMap<String, Object>();

		// Lineスタイルからタイプを決める
		int lineStyle = model.getPropertyAsInt("gl-style",UnFormLineStyle.LineStyle.SOLID.getIntValue());
		LineStyle style = UnFormLineStyle.LineStyle.valueOf(lineStyle);
		// An unknown style code makes valueOf return null and is treated as NONE, so it, NONE and
		// any unlisted style all return no description.
		switch ( (style != null) ? style : LineStyle.NONE) {
		case SOLID:
		case DOTTED:
		case DASHED:
			description.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_GRID );
			break;
		case DOT:
			description.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_DOT );
			break;
		case CROSS:
			description.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_CROSS );
			break;
		default:
			return null;
		}
		// The description falls back to 5 mm, the same default as pitch().
		description.put("lsp", DfUtility.mmFromPoint((float)model.getPropertyAsDouble("gl-pitch", DfUtility.pointFromMm(5.0f))));
		return description;
	}
	
	/*====================
	 * コンストラクタ・デストラクタ
	 *====================*/
	public UnSquaredUnit( ControllerContext cctx, IModel model, String className ){
		super(cctx, model, className ); 
	}

	/*====================
	 * 初期化
	 *====================*/
	@Override
	protected void init( ControllerContext ctx ){
		super.init( ctx );

		// Line設定(デフォルトの上書き）
		Map<String, Object> glOptions = new HashMap<String, Object>();
		glOptions.put("style", LineStyle.SOLID );
		// This SOLID default matches the gl-style default in collectDescription.
		m_gl_style = new UnFormLineStyle( _model, "gl-", glOptions );
	}

	@Override
	protected void initAfter(ControllerContext ctx, int zIndex) {
		super.initAfter(ctx, zIndex);
	}
	
	/*====================
	 * property
	 *====================*/
	/**
	 * 方眼のpitch property
	 */
	public float pitch() {
		float def = DfUtility.pointFromMm(5.0f);
		return (float)_model.getPropertyAsDouble("gl-pitch", (double)def);
	}
	
	public double radius(){
		float def = DfUtility.pointFromMm(0.2f);
		// Dot radius and half the arm length of each cross, in points; defaults to 0.2 mm.
		return _model.getPropertyAsDouble("gl-radius", (double)def);
	}
	
	public MMJVAlign valign() {
		return MMJVAlign.valueOf(_model.getPropertyAsInt("gl-valign",2));
	}

	public MMJHAlign halign() {
		return MMJHAlign.valueOf(_model.getPropertyAsInt("gl-halign",2));
	}
	
	public int border() {
		return _model.getPropertyAsInt("border",1);

	}


	/*====================
	 * 描画
	 *====================*/
	/**
	 * 方眼描画
	 */
	@Override
	protected void updateFormSprite(MediaType mediaType){
		float w = getContentWidth();
		float h = getContentHeight();
		
		float pitch = pitch();
		int border = border();
		// Example: w = 100 and pitch 30 give 3 cells (gridW 90) with border 1, and 4 cells (gridW
		// 120, past the content edge) with any other value.
		float h_cells = border == 1 ? (float)Math.floor(w/pitch) : (float)Math.ceil(w/pitch);
		float v_cells = border == 1 ? (float)Math.floor(h/pitch) : (float)Math.ceil(h/pitch);
		
		float gridW = pitch * h_cells;
		float gridH = pitch * v_cells;
		
		float dX = 0;
		float dY = 0;
		// Only border 1 positions the grid inside the leftover space, which is 10 points wide in
		// the example above.
		if( border == 1){
			dX = boxOffsetX(halign(), w , gridW);
			dY = boxOffsetY(valign(), h, gridH);
		}
		
		// 行の位置を登録する
		HashSet<Float> lineY = new HashSet<Float>();
		float mrgTop = _sprite.getY() + getMarginTop() + getPaddingTop();

		Graphics g = m_formSprite.getGraphics();
		
		m_gl_style.applyToGraphics(g);
		
		LineStyle lineStyle = m_gl_style.getStyle();
		if( LineStyle.DOT == lineStyle || LineStyle.CROSS == lineStyle ){
			// 点で塗りつぶす
			if( LineStyle.DOT == lineStyle ){
				// Dots are filled with the line paint and drawn with a zero line width, so they
				// render as solid points.
				g.setFillPaint( g.getLinePaint() );
				g.setLineWidth(0);
			}
			
			float radius = (float)radius();
			
			// Marks every intersection, both edges included; each row's y is registered once, from
			// the first column.
			for( int x = 0; x <= h_cells ; x++ ){
				float startX = x * pitch + dX;
				for( int y = 0; y <= v_cells; y++ ){
					float startY = y * pitch + dY;
					
					if( x == 0 ){
						lineY.add( startY + mrgTop );
					}
					
					if( LineStyle.DOT == lineStyle ){
						// 点
						g.drawCircle( startX, startY, radius);
					} else if( LineStyle.CROSS == lineStyle ){
						// ＋を描画
						g.moveTo( startX -radius, startY);
						g.lineTo( startX +radius, startY);
						g.moveTo( startX, startY-radius);
						g.lineTo( startX, startY+radius);
					}
				}
			}
			g.closePath();
		} else{
			// ラインタイプの場合
			
			// 垂直線

			if( border != 1 ){
				for( int x = 1; x <= h_cells ; x++ ){
					float startX = x * pitch + dX;
					float endX = startX;
					float startY = dY;
					float endY = dY + gridH;
					g.moveTo(startX, startY);
					g.lineTo(endX, endY);
				}
			} else {
				for( int x = 0; x <= h_cells ; x++ ){
					float startX = x * pitch + dX;
					float endX = startX;
					float startY = dY;
					float endY = dY + gridH;
					g.moveTo(startX, startY);
					g.lineTo(endX, endY);
				}
			}
			
			// No top line is drawn in this case, yet the top position is still registered as a
			// row.
			if( border == 0 ){
				lineY.add( mrgTop );
			}
			
			// 水平線
			int step = border == 1 ? 0 : 1;
			for( int y = step; y <= v_cells ; y++ ){
				float startX = dX;
				float endX = dX + gridW;
				float startY = y * pitch + dY;
				float endY = startY;
				
				g.moveTo(startX, startY);
				g.lineTo(endX, endY);
				
				// スプライト内の行だけ登録する
				if ( startY <= m_formSprite.getHeight() ) {
					lineY.add( startY + mrgTop );
				}
			}
			
			g.closePath();
		}
		
		// Runs for every style, including dot and cross grids.
		registHLineInfo( lineY );
	}

}
