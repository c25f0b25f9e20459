/*
 * A tag attached to an object: it carries the common tag data plus an optional reference to the
 * tagged object, and draws itself by handing off to its CtTagClass. The class is not stored with
 * the instance. getTagClass looks it up by tag id in CtTemplateManager on first use and keeps it.
 * Constructors come in name-based, identifier-based and model-based forms that lead to the
 * matching CtTagBase constructor, and the nested builder chooses between the first two. Equality
 * and hashing cover only the base fields.
 */
package com.zenvitec.ctold.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.property.CtProperty;
import com.zenvitec.ctold.template.CtTemplateManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/*------------------------------------------------------------------------------------------*/
/*      Tagインスタンス
/*
/*      タグのインスタンスが保持するデータは次の3つです：
/*      - タグ ID
/*      - タグに追加されたカスタムのプロパティ
/*      - このインスタンスが割り当てられたタグオブジェクトへのReference
/*------------------------------------------------------------------------------------------*/
public class CtTagInstance extends CtTagBase {
	/*------------------------------------------------------------------------------------------*/
	/*      Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	public CtTagInstance(String tagId) {
		// The shorter constructors fill any missing properties or reference with null. CtTagBase
		// turns null properties into an empty map.
		this(tagId, null, null);
	}

	public CtTagInstance(String tagId, List<CtProperty> properties) {
		this(tagId, properties, null);
	}

	public CtTagInstance(String tagId, CtObjectReference objectReference) {
		this(tagId, null, objectReference);
	}

	/**
	 * The tag class starts empty and is resolved on demand by getTagClass.
	 */
	public CtTagInstance(String tagId, List<CtProperty> properties, CtObjectReference objectReference) {
		super(tagId, properties);
		this.objectReference = objectReference;
		this.tagClass = null;
	}

	public CtTagInstance(CtSystemTagId systemTagId) {
		this(systemTagId, null, null);
	}

	public CtTagInstance(CtSystemTagId systemTagId, List<CtProperty> properties) {
		this(systemTagId, properties, null);
	}

	public CtTagInstance(CtSystemTagId systemTagId, CtObjectReference objectReference) {
		this(systemTagId, null, objectReference);
	}

	public CtTagInstance(CtSystemTagId systemTagId, List<CtProperty> properties, CtObjectReference objectReference) {
		super(systemTagId, properties);
		this.objectReference = objectReference;
		this.tagClass = null;
	}

	public CtTagInstance(IModel propertyList) {
		// The model supplies name, identifier and properties only, so no object reference is
		// restored in this form.
		super(propertyList);
		this.objectReference = null;
		this.tagClass = null;
	}

	public CtTagInstance(IModel propertyList, CtObjectReference objectReference) {
		// The reference comes from the caller because the inherited getModel does not save it.
		super(propertyList);
		this.objectReference = objectReference;
		this.tagClass = null;
	}

	/*------------------------------------------------------------------------------------------*/
	/*      getter/setter
	/*------------------------------------------------------------------------------------------*/
	public CtTagClass getTagClass() {
		// Looked up by tag id and cached after the first success. If the lookup yields null, the
		// field stays null and the next call tries again.
		if (tagClass == null) {
			tagClass = CtTemplateManager.instance().getTagClass(getTagId());
		}
		return tagClass;
	}

	public CtObjectReference getObjectReference() {
		return objectReference;
	}

	// NOTE: 下記は TagClass のメソッドを再割り当ててるだけのメソッド。
	/*------------------------------------------------------------------------------------------*/
	/*      Drawing
	/*------------------------------------------------------------------------------------------*/
	@Override
	public void drawForDialog(Canvas canvas, RectEx bounds) {
		// All three drawing methods go through getTagClass. The thumbnail and sprite forms also
		// pass this instance so the style can use it.
		getTagClass().drawForDialog(canvas, bounds);
	}

	@Override
	public void drawForThumbnail(Canvas canvas, RectEx bounds) {
		getTagClass().drawForThumbnail(canvas, bounds, this);
	}

	@Override
	public void drawForSprite(Sprite sprite, RectEx bounds) {
		getTagClass().drawForSprite(sprite, bounds, this);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      CtTagBase
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtTagInstance)) {
			return false;
		}
		return equalsCtTagInstance((CtTagInstance) that);
	}

	public boolean equalsCtTagInstance(CtTagInstance that) {
		// Only the base fields are compared. Two instances with the same name, identifier and
		// properties are equal even when they reference different objects.
		return super.equalsCtTagBase(that);
	}

	@Override
	public int hashCode() {
		// Matches equalsCtTagInstance, which adds nothing to the base comparison.
		return super.hashCode();
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Builder
	/*------------------------------------------------------------------------------------------*/
	public static class CtTagInstanceBuilder {

		/*------------------------------------------------------------------------------------------*/
		/*      Creation
		/*------------------------------------------------------------------------------------------*/
		public CtTagInstanceBuilder() {
			// Every field starts unset and the property list starts empty.
			tagId = null;
			systemTagId = null;
			objectReference = null;
			properties = new ArrayList<>();
		}

		/*------------------------------------------------------------------------------------------*/
		/*      Chaining
		/*------------------------------------------------------------------------------------------*/
		public CtTagInstanceBuilder tagId(String tagId) {
			this.tagId = tagId;
			return this;
		}

		public CtTagInstanceBuilder systemTagId(CtSystemTagId systemTagId) {
			this.systemTagId = systemTagId;
			return this;
		}

		public CtTagInstanceBuilder objectReference(CtObjectReference objectReference) {
			this.objectReference = objectReference;
			return this;
		}

		public CtTagInstanceBuilder property(CtProperty property) {
			// Properties accumulate in call order. When names repeat, CtTagBase keeps the last one
			// added.
			properties.add(property);
			return this;
		}

		/*------------------------------------------------------------------------------------------*/
		/*      生成
		/*------------------------------------------------------------------------------------------*/
		public CtTagInstance getTagInstance() {
			// A non-null tag id takes precedence over any system identifier set on the builder.
			// CtTagBase copies the list into its own map, so properties added after building do
			// not reach the built instance.
			if (tagId != null) {
				// tagId から生成する
				return new CtTagInstance(tagId, properties, objectReference);
			}
			// Reached only when no tag id is set; CtTagBase then derives the tag name from the
			// identifier.
			if (systemTagId != CtSystemTagId.CT_TAGID_UNKNOWN) {
				// systemTagId から生成できる
				return new CtTagInstance(systemTagId, properties, objectReference);
			}

			// Returned when no tag id was set and the identifier is CT_TAGID_UNKNOWN.
			return null;
		}

		/*------------------------------------------------------------------------------------------*/
		/*      Attributes
		/*------------------------------------------------------------------------------------------*/
		private String tagId;
		private CtSystemTagId systemTagId;
		private CtObjectReference objectReference;
		private List<CtProperty> properties;
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Attributes
	/*------------------------------------------------------------------------------------------*/
	private CtObjectReference objectReference;
	/**
	 * Cache filled by getTagClass. It is not part of equality or of the saved model.
	 */
	private CtTagClass tagClass;
}
