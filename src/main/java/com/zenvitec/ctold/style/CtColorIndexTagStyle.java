/*
 * Tag style that carries one integer colour index alongside the style type. The index is persisted
 * as a "colorIndex" model entry next to the base "type" entry, and the model constructor reads it
 * back. Equality requires the same type and the same index. The hash adds the index hash to the
 * base hash, so equal styles hash alike.
 */
package com.zenvitec.ctold.style;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

/*------------------------------------------------------------------------------------------*/
/*		TagStyle: Color Index
/*------------------------------------------------------------------------------------------*/
class CtColorIndexTagStyle extends CtAbstractTagStyle {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	CtColorIndexTagStyle(int colorIndex) {
		// The type is fixed to CT_STYLE_COLORINDEX, and the index is stored as given with no range
		// check.
		super(CtTagStyleType.CT_STYLE_COLORINDEX);

		this.colorIndex = colorIndex;
	}

	CtColorIndexTagStyle(IModel propertyList) {
		// The type comes from the model's "type" entry rather than being fixed here. The factory
		// only calls this constructor when that entry is CT_STYLE_COLORINDEX.
		super(propertyList);

		// An absent "colorIndex" entry reads as 0.
		this.colorIndex = propertyList.getPropertyAsInt("colorIndex", 0);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Tag Style のインタフェース
	/*------------------------------------------------------------------------------------------*/
	@Override
	public IModel getModel(IModelManager manager) {
		// The base model already holds "type", and this adds "colorIndex" so createStyle can
		// rebuild an equal style. For example, index 3 is saved as type 1 with colorIndex 3.
		IModel propertyList = super.getModel(manager);

		propertyList.setProperty("colorIndex", colorIndex);

		return propertyList;
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Drawing
	/*------------------------------------------------------------------------------------------*/
	@Override
	public void drawForSprite(Sprite sprite, RectEx bounds, String displayName, CtTagInstance tagInstance) {
	}

	@Override
	public void drawForDialog(Canvas canvas, RectEx bounds, String displayName) {
	}

	@Override
	public void drawForThumbnail(Canvas canvas, RectEx bounds, String displayName, CtTagInstance tagInstance) {
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Object operations
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtColorIndexTagStyle)) {
			return false;
		}
		return equalsCtColorIndexTagStyle((CtColorIndexTagStyle) that);
	}

	public boolean equalsCtColorIndexTagStyle(CtColorIndexTagStyle that) {
		// Both the base type and the index must match. The instanceof check in equals has already
		// ensured the argument is this class.
		return super.equalsCtAbstractTagStyle(that) && CtUtils.objectEquals(colorIndex, that.colorIndex);
	}

	@Override
	public int hashCode() {
		// Sum of the base type hash and the index hash, matching the two fields compared in
		// equalsCtColorIndexTagStyle.
		return super.hashCode() + CtUtils.objectHashCode(colorIndex);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Attributes
	/*------------------------------------------------------------------------------------------*/
	private int colorIndex;
}
