/*
 * Draws a table form by splitting the content area into ar-hcells equal columns and ar-vcells
 * equal rows. The inner separators use the hl- and vl- styles and the outer frame uses bl-. No
 * form description is produced.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerContext.MediaType;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.form.UnFormLineStyle.LineStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * Form・表
 */
public class UnTableUnit extends UnFormBase {

/* クラス定数
====================*/
	/**
	 * モデルのタイプ定義 
	 */
	public static final String MODELTYPE = "$table";
	public class ModelDef extends NtUnitController.ModelDef {
		/**
		 * 最新バージョン
		 */
		public static final int VERSION_LATEST = 1;
	}
	
	/**
	 * 横Line(格子Line）のスタイル
	 */
	UnFormLineStyle m_hl_style;
	
	/**
	 * 縦Line(格子Line）のスタイル
	 */
	UnFormLineStyle m_vl_style;
	
	/**
	 * 外枠Lineのスタイル
	 */
	UnFormLineStyle m_bl_style;
	
	/**
	 * Form記述子
	 */
	static public Map<String, Object> collectDescription(IModel model) {
		// 記述子は作らない
		return null;
	}
	
	/*====================
	 * コンストラクタ・デストラクタ
	 *====================*/
	public UnTableUnit( ControllerContext ctx, IModel model, String className ){
		super(ctx,model,className );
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
		
		// All three styles share one option map, so each defaults to SOLID.
		m_bl_style = new UnFormLineStyle( _model, "bl-", styleMap);
		
		m_hl_style = new UnFormLineStyle( _model, "hl-", styleMap);
		
		m_vl_style = new UnFormLineStyle( _model, "vl-", styleMap);
		
	}
	
	@Override
	protected void initAfter(ControllerContext ctx, int zIndex) {
		super.initAfter(ctx, zIndex);
	}
	
	/*====================
	 * property
	 *====================*/
	public int h_cells(){
		return _model.getPropertyAsInt("ar-hcells",2);
	}

	public int v_cells(){
		return _model.getPropertyAsInt("ar-vcells",4);
	}
	
	
	/*====================
	 * 描画
	 *====================*/
	@Override
	protected void updateFormSprite(MediaType mediaType){
		float w = getContentWidth();
		float h = getContentHeight();
		Graphics g = m_formSprite.getGraphics();
		


		int col = h_cells();
		int row = v_cells();
		
		// Example: w = 300 with 2 columns gives pitchX 150 and one vertical line; h = 200 with 4
		// rows gives horizontal lines at 50, 100 and 150.
		float pitchX = w / col;
		float pitchY = h / row;
		
		// コンテントを行数・列数で等分し、区切りの線を描画する
		m_hl_style.applyToGraphics(g);
		// 横方向Line
		if( m_hl_style.enabled() ){
			// Despite its name, x tracks the y of the next horizontal separator. Only row − 1
			// lines are drawn because the frame covers the edges.
			float x = pitchY;
			for( int i = 0; i < row - 1; i++){
				g.moveTo(0, x);
				g.lineTo(w, x);
				x += pitchY;
			}
			
			g.closePath();
		}
		
		// 縦方向Line
		m_vl_style.applyToGraphics(g);
		if( m_vl_style.enabled() ){
			float x = pitchX;
			for( int i = 0; i < col - 1; i++){
				g.moveTo(x, 0);
				g.lineTo(x, h);
				x += pitchX;
			}
			
			g.closePath();
		}
		
		// 外枠Line
		m_bl_style.applyToGraphics(g);
		if( m_bl_style.enabled() ){
			// The frame is drawn last, over the ends of the separators.
			g.drawRect(0, 0, w, h);
		}
	}
}
