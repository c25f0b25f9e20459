/*
 * Holds one named, typed tag property value and converts it to and from an IModel of type TAGPROP,
 * version 1. The model-reading constructor chooses the Java type of the value from the stored type
 * code, and getModel writes it back through a matching switch, so the two switches must change
 * together. Dates are Date objects in memory but fractional seconds since the epoch in the model.
 * equals and hashCode use name, type and value, while compareTo orders by value alone.
 */
package com.zenvitec.ctold.property;

import com.zenvitec.ctold.CtUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.Date;

/*------------------------------------------------------------------------------------------*/
/*		タグのプロパティ (名前, 型, 値) の組
/*		値の型は STRING:String, INTEGER:Integer, NUMBER:Double, BOOL:Boolean,
/*		DATE/DATETIME:Date
/*------------------------------------------------------------------------------------------*/
public class CtProperty implements Comparable<CtProperty> {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	public CtProperty(String name, CtPropertyType type, Object value) {
		// Value is stored as given with no check against the type, so a mismatched value fails
		// only later, in a cast inside getModel.
		super();
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * Rebuilds a property from a model written by getModel. A missing type code is read as STRING.
	 */
	public CtProperty(IModel propertyList) {
		super();
		this.name = propertyList.getPropertyAsString("name");
		// CtPropertyType.enumOf throws for an unknown code, so a model with a bad type code cannot
		// be turned into a property.
		this.type = CtPropertyType.enumOf(propertyList.getPropertyAsInt("type", CtPropertyType.CT_PROPTYPE_STRING.getValue()));

		switch (this.type) {
		case CT_PROPTYPE_INTEGER:
			// A missing value becomes 0, 0.0 or false for these three types, so a null value
			// written by getModel comes back as that default.
			this.value = propertyList.getPropertyAsInt("value", 0);
			break;
		case CT_PROPTYPE_NUMBER:
			this.value = propertyList.getPropertyAsDouble("value", 0.0);
			break;
		case CT_PROPTYPE_BOOL:
			this.value = propertyList.getPropertyAsBool("value", false);
			break;
		case CT_PROPTYPE_DATE:
		case CT_PROPTYPE_DATETIME: {
			// Dates are kept as seconds since the epoch, as the database does.
			Number seconds = propertyList.getPropertyAsNumber("value");
			// Seconds are scaled to milliseconds and rounded, for example 12.5 gives 12500 ms. A
			// missing value stays null.
			this.value = (seconds != null) ? new Date(Math.round(seconds.doubleValue() * 1000d)) : null;
			break;
		}
		case CT_PROPTYPE_STRING:
		default:
			this.value = propertyList.getPropertyAsString("value");
			break;
		}
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Model と行き来
	/*------------------------------------------------------------------------------------------*/
	public IModel getModel(IModelManager manager) {
		// The model is tagged with MODEL_TYPE and MODEL_VERSION so that readers can recognise it.
		IModel propertyList = manager.newModel(MODEL_TYPE);
		propertyList.setVersion(MODEL_VERSION);

		propertyList.setProperty("name", name);
		propertyList.setProperty("type", type.getValue());
		// A null value writes no value entry at all, which the reading constructor turns into its
		// per-type default.
		if (value != null) {
			switch (type) {
			case CT_PROPTYPE_INTEGER:
				// The cast requires a Number for INTEGER, and intValue truncates, so a Double 2.7
				// is written as 2.
				propertyList.setProperty("value", ((Number) value).intValue());
				break;
			case CT_PROPTYPE_NUMBER:
				propertyList.setProperty("value", ((Number) value).doubleValue());
				break;
			case CT_PROPTYPE_BOOL:
				propertyList.setProperty("value", ((Boolean) value).booleanValue());
				break;
			case CT_PROPTYPE_DATE:
			case CT_PROPTYPE_DATETIME:
				// Milliseconds become fractional seconds, for example 12500 ms gives 12.5, which
				// is the inverse of the reading constructor.
				propertyList.setProperty("value", ((Date) value).getTime() / 1000d);
				break;
			case CT_PROPTYPE_STRING:
			default:
				// Any value is written as text here through String.valueOf, whatever its class.
				propertyList.setProperty("value", String.valueOf(value));
				break;
			}
		}

		return propertyList;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		getter
	/*------------------------------------------------------------------------------------------*/
	public String getName() {
		return name;
	}

	public CtPropertyType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value as text; null stays null.
	 */
	public String getStringValue() {
		// Uses String.valueOf, so a Date gives Date.toString text and a Double 3.0 gives "3.0".
		return (value != null) ? String.valueOf(value) : null;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Object operations
	/*------------------------------------------------------------------------------------------*/
	/**
	 * Orders by value: numbers by size, dates by time, booleans false first, anything else as
	 * text. A null value sorts before a present one.
	 */
	@Override
	public int compareTo(CtProperty that) {
		// Only values are compared, so properties with different names but equal values compare as
		// 0 while equals still tells them apart.
		Object lhs = this.value;
		Object rhs = that.value;
		if (lhs == null || rhs == null) {
			// A null value sorts first: null against 5 gives -1, 5 against null gives 1, and null
			// against null gives 0.
			return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
		}
		if (lhs instanceof Number && rhs instanceof Number) {
			// Mixed number classes compare as doubles, so Integer 2 against Double 10.0 gives a
			// negative result.
			return Double.compare(((Number) lhs).doubleValue(), ((Number) rhs).doubleValue());
		}
		if (lhs instanceof Date && rhs instanceof Date) {
			return ((Date) lhs).compareTo((Date) rhs);
		}
		if (lhs instanceof Boolean && rhs instanceof Boolean) {
			return ((Boolean) lhs).compareTo((Boolean) rhs);
		}
		// For any other pairing the values compare as text, so "10" sorts before "9", and Integer
		// 5 against String "5" gives 0.
		return String.valueOf(lhs).compareTo(String.valueOf(rhs));
	}

	@Override
	public boolean equals(Object that) {
		if (that == this) {
			return true;
		}
		if (!(that instanceof CtProperty)) {
			return false;
		}
		CtProperty property = (CtProperty) that;
		// Value equality follows each class's equals, so Integer 1 and Double 1.0 are not equal
		// even though compareTo gives 0.
		return CtUtils.objectEquals(name, property.name) &&
				CtUtils.objectEquals(type, property.type) &&
				CtUtils.objectEquals(value, property.value);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return CtUtils.objectHashCode(name, type, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Attributes
	/*------------------------------------------------------------------------------------------*/
	private final String name;
	private final CtPropertyType type;
	private final Object value;

	// model
	static final int MODEL_VERSION = 1;
	static final String MODEL_TYPE = "TAGPROP";
}
