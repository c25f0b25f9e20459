/*
 * Tag definition that pairs the common tag data with a CtTagStyle that decides how tags of this
 * class look. Each drawing call goes straight to the style together with the tag's display name.
 * The overloads that take a CtTagInstance forward it, while the CtTagBase overrides pass null for
 * the instance. The style is saved as a nested "style" model, rebuilt through CtTagStyleFactory
 * when the class is read back, and included in equality and hashing.
 */
package com.zenvitec.ctold.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.style.CtTagStyle;
import com.zenvitec.ctold.style.CtTagStyleFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

/*------------------------------------------------------------------------------------------*/
/*      Tag class
/*------------------------------------------------------------------------------------------*/
public class CtTagClass extends CtTagBase {
	/*------------------------------------------------------------------------------------------*/
	/*      Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	public CtTagClass(String tagId, CtTagStyle tagStyle) {
		super(tagId);
		// The style is held as given. Drawing and getModel call it without a null check.
		this.tagStyle = tagStyle;
	}

	public CtTagClass(CtSystemTagId systemTagId, CtTagStyle tagStyle) {
		super(systemTagId);
		this.tagStyle = tagStyle;
	}

	public CtTagClass(IModel propertyList) {
		super(propertyList);

		// Reads the nested style model that getModel writes. The factory returns null when that
		// model's type is CT_STYLE_UNKNOWN.
		IModel propertyList2 = propertyList.getPropertyAsModel("style");
		tagStyle = CtTagStyleFactory.instance().createStyle(propertyList2);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      getter/setter
	/*------------------------------------------------------------------------------------------*/
	public CtTagStyle getTagStyle() {
		return tagStyle;
	}

	/*------------------------------------------------------------------------------------------*/
	/*      CtTagBase
	/*------------------------------------------------------------------------------------------*/
	@Override
	public IModel getModel(IModelManager manager) {
		// Base fields are written first, then the style's own model is nested under "style".
		IModel propertyList = super.getModel(manager);

		propertyList.setProperty("style", tagStyle.getModel(manager));

		return propertyList;
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Drawing
	/*------------------------------------------------------------------------------------------*/
	public void drawForThumbnail(Canvas canvas, RectEx bounds, CtTagInstance tagInstance) {
		// Forwards the instance so the style can draw per-instance details. CtTagInstance's
		// thumbnail drawing goes through this overload.
		tagStyle.drawForThumbnail(canvas, bounds, getDisplayName(), tagInstance);
	}

	public void drawForSprite(Sprite sprite, RectEx bounds, CtTagInstance tagInstance) {
		// Same as the thumbnail overload but for sprites; CtTagInstance's sprite drawing goes
		// through here.
		tagStyle.drawForSprite(sprite, bounds, getDisplayName(), tagInstance);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      CtTagBase
	/*------------------------------------------------------------------------------------------*/
	@Override
	public void drawForDialog(Canvas canvas, RectEx bounds) {
		tagStyle.drawForDialog(canvas, bounds, getDisplayName());
	}

	@Override
	public void drawForThumbnail(Canvas canvas, RectEx bounds) {
		// No instance exists in this form, so the style receives null for it.
		tagStyle.drawForThumbnail(canvas, bounds, getDisplayName(), null);
	}

	@Override
	public void drawForSprite(Sprite sprite, RectEx bounds) {
		tagStyle.drawForSprite(sprite, bounds, getDisplayName(), null);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Object operations
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtTagClass)) {
			return false;
		}
		return equalsCtTagClass((CtTagClass) that);
	}

	public boolean equalsCtTagClass(CtTagClass that) {
		// Beyond the base fields, the styles must be equal. For the styles in this package that
		// means the same type, plus the same index for colour index styles.
		return super.equalsCtTagBase(that) && CtUtils.objectEquals(tagStyle, that.tagStyle);
	}

	@Override
	public int hashCode() {
		// Adds the style's hash to the base hash, covering the same fields that equalsCtTagClass
		// compares.
		return super.hashCode() + CtUtils.objectHashCode(tagStyle);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Attributes
	/*------------------------------------------------------------------------------------------*/
	private CtTagStyle tagStyle;
}
