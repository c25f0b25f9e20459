/*
 * Registers the model type "$formparts" for a form piece that passes its arguments unchanged to
 * UnFormBase. collectDescription always returns null, so this kind of piece adds no form
 * descriptor.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtUnitController;

import java.util.Map;

/**
 * Form・パーツ
 * A form piece made only of what UnFormBase draws from its model: background, images, the shapes
 * under "shapes" (rect, arc, line, circle) and the border. It adds no grid or labels of its own.
 */
public class UnFormPartsUnit extends UnFormBase {

/* クラス定数
====================*/
	/**
	 * モデルのタイプ定義
	 */
	public static final String MODELTYPE = "$formparts";
	/**
	 * Inherits the model definitions of NtUnitController.ModelDef and adds only the latest model
	 * version, 1.
	 */
	public class ModelDef extends NtUnitController.ModelDef {
		/**
		 * 最新バージョン
		 */
		public static final int VERSION_LATEST = 1;
	}

	/**
	 * Form記述子
	 */
	static public Map<String, Object> collectDescription(IModel model) {
		// パーツは記述子を作らない
		return null;
	}

	/*====================
	 * コンストラクタ
	 *====================*/
	public UnFormPartsUnit( ControllerContext ctx, IModel model, String className ){
		super(ctx, model, className);
	}
}
