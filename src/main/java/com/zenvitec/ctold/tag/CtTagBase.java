/*
 * Shared core of tag classes and tag instances: a tag name string, a built-in tag identifier and a
 * read-only map of named properties. Either identifier can be given and the other is derived
 * through CtTagUtil, or both are read from a saved model. getModel writes the same three pieces
 * back under "name", "tagId" and "properties", so its output can be passed to the model
 * constructor to rebuild the tag. Subclasses supply the drawing methods and extend equality, which
 * covers all three fields.
 */
package com.zenvitec.ctold.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtUtils;
import com.zenvitec.ctold.property.CtProperty;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*------------------------------------------------------------------------------------------*/
/*		Tag base class
/*------------------------------------------------------------------------------------------*/
public abstract class CtTagBase {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	protected CtTagBase(String tagId) {
		this(tagId, (List<CtProperty>) null);
	}

	protected CtTagBase(String tagId, List<CtProperty> properties) {
		super();

		this.tagId = tagId;
		// The system identifier is derived from the name by CtTagUtil rather than passed in.
		this.systemTagId = CtTagUtil.getSystemTagId(tagId);

		// Properties are keyed by their own name. When two share a name, the later one in the list
		// replaces the earlier, and a null list yields an empty map.
		Map<String, CtProperty> propertyMap = new HashMap<String, CtProperty>();
		if (properties != null) {
			for (CtProperty property: properties) {
				propertyMap.put(property.getName(), property);
			}
		}
		// The map cannot be altered through this wrapper, and the local map has no other holder.
		// The property set is therefore fixed after construction.
		this.properties = Collections.unmodifiableMap(propertyMap);
	}

	protected CtTagBase(CtSystemTagId systemTagId) {
		this(systemTagId, (List<CtProperty>) null);
	}

	protected CtTagBase(CtSystemTagId systemTagId, List<CtProperty> properties) {
		super();

		// In this form the name is derived from the system identifier instead.
		this.tagId = CtTagUtil.getTagId(systemTagId);
		this.systemTagId = systemTagId;

		Map<String, CtProperty> propertyMap = new HashMap<String, CtProperty>();
		if (properties != null) {
			for (CtProperty property: properties) {
				propertyMap.put(property.getName(), property);
			}
		}
		this.properties = Collections.unmodifiableMap(propertyMap);
	}

	protected CtTagBase(IModel propertyList) {
		super();

		// Name and identifier are read separately from the model rather than derived from each
		// other. A missing "tagId" reads as CT_TAGID_UNKNOWN, and an unmapped code throws.
		this.tagId = propertyList.getPropertyAsString("name");
		this.systemTagId = CtSystemTagId.enumOf(propertyList.getPropertyAsInt("tagId", CtSystemTagId.CT_TAGID_UNKNOWN.getValue()));

		Map<String, CtProperty> propertyMap = new HashMap<String, CtProperty>();
		// Each dictionary value is rebuilt as a CtProperty and re-keyed by the property's own name
		// rather than by the stored key. A missing dictionary leaves the map empty.
		Map<String, IModel> propertyList2 = (Map<String, IModel>) propertyList.getPropertyAsDictionary("properties");
		if (propertyList2 != null) {
			for (IModel propertyList3: propertyList2.values()) {
				CtProperty property = new CtProperty(propertyList3);
				propertyMap.put(property.getName(), property);
			}
		}
		this.properties = Collections.unmodifiableMap(propertyMap);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Model と行き来
	/*------------------------------------------------------------------------------------------*/
	public IModel getModel(IModelManager manager) {
		// The model has type "TAG" and version 1, and the system identifier is stored as its
		// integer code.
		IModel propertyList = manager.newModel(MODEL_TYPE);
		propertyList.setVersion(MODEL_VERSION);

		propertyList.setProperty("name", tagId);
		propertyList.setProperty("tagId", systemTagId.getValue());

		// Each property is saved as its own nested model keyed by property name, which is the
		// shape the model constructor reads back.
		Map<String, IModel> propertyList2 = new HashMap<String, IModel>();
		for (CtProperty property: properties.values()) {
			IModel propertyList3 = property.getModel(manager);
			propertyList2.put(property.getName(), propertyList3);
		}
		propertyList.setProperty("properties", propertyList2);

		return propertyList;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		CtTagBase のクラスやり取り
	/*------------------------------------------------------------------------------------------*/
	public boolean isSystemTag() {
		// Any identifier other than CT_TAGID_UNKNOWN counts as a built-in tag.
		return systemTagId != CtSystemTagId.CT_TAGID_UNKNOWN;
	}

	public CtSystemTagId getSystemTagId() {
		return systemTagId;
	}

	public String getTagId() {
		return tagId;
	}

	/**
	 * Built-in tags map to fixed display strings. Tags whose identifier is CT_TAGID_UNKNOWN show
	 * their tag name instead.
	 */
	public String getDisplayName() {
		// FIXME: 表示名は固定文字列なので、リソース用意してきちんと他言語に対応するべき
		switch (systemTagId) {
		case CT_TAGID_VOICE:
			return "ボイスレコーダー";

		case CT_TAGID_EVENT:
			return "イベント";

		case CT_TAGID_VIDEO:
			return "Video";

		case CT_TAGID_REL_EVENT:
			return "イベントに関連";

		case CT_TAGID_REL_DATE:
			return "日付に関連";

		default:
			return tagId;
		}
	}

	/**
	 * Returns null when no property has that name.
	 */
	public CtProperty getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Returns a fresh list in HashMap iteration order, which is unspecified. Changing the list
	 * does not affect the tag.
	 */
	public List<String> getPropertyNames() {
		return new ArrayList<String>(properties.keySet());
	}

	/**
	 * Also a fresh list, but its elements are the same CtProperty objects the tag holds.
	 */
	public List<CtProperty> getProperties() {
		return new ArrayList<CtProperty>(properties.values());
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Drawing
	/*------------------------------------------------------------------------------------------*/
	protected abstract void drawForDialog(Canvas canvas, RectEx bounds);		// ダイアログリスト内の描画

	protected abstract void drawForThumbnail(Canvas canvas, RectEx bounds);	// サムネイル描画
	protected abstract void drawForSprite(Sprite sprite, RectEx bounds);		// スプライト上の描画

	/*------------------------------------------------------------------------------------------*/
	/*		Object operations
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtTagBase)) {
			return false;
		}
		return equalsCtTagBase((CtTagBase) that);
	}

	public boolean equalsCtTagBase(CtTagBase that) {
		// Compares name, identifier and the whole property map. Two tags with equal properties
		// under the same names are equal however they were built.
		return CtUtils.objectEquals(tagId, that.tagId) &&
				CtUtils.objectEquals(systemTagId, that.systemTagId) &&
				CtUtils.objectEquals(properties, that.properties);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equalsCtTagBase compares, so equal tags hash alike.
		return CtUtils.objectHashCode(tagId, systemTagId, properties);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Attributes
	/*------------------------------------------------------------------------------------------*/
	private String tagId;
	private CtSystemTagId systemTagId;
	private Map<String, CtProperty> properties;

	// model
	static final int MODEL_VERSION = 1;
	static final String MODEL_TYPE = "TAG";
}
