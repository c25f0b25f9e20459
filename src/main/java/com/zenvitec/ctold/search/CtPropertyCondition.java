/*
 * One property test inside a tag condition: a property name and type, an operator, and the value
 * to compare with. The value may be a CtDateValue, which getResolvedValue turns into a concrete
 * Date at call time, while getValue returns it untouched.
 */
package com.zenvitec.ctold.search;

import com.zenvitec.ctold.property.CtPropertyType;

/**
 * プロパティ検索条件: プロパティ名と型、演算子、比較する値.
 * 値が CtDateValue のときは検索時に日時へ解決される.
 */
public class CtPropertyCondition {

	public CtPropertyCondition(String name, CtPropertyType propertyType, CtOperator operator, Object value) {
		this.name = name;
		this.propertyType = propertyType;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * The property type as its stored code (tag_properties.prop_type), so it can be bound as a
	 * query parameter.
	 */
	public int getType() {
		// Returns the numeric code rather than the enum, for example CT_PROPTYPE_DATE gives 5.
		return propertyType.getValue();
	}

	public CtPropertyType getPropertyType() {
		return propertyType;
	}

	public CtOperator getOperator() {
		return operator;
	}

	/**
	 * The value as given, a CtDateValue included.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The value to compare with stored values: a CtDateValue becomes its date (bound as seconds
	 * since the epoch, as stored); everything else is returned as given.
	 */
	public Object getResolvedValue() {
		// A relative date resolves against the current time on every call, so two calls either
		// side of midnight can return different dates.
		if (value instanceof CtDateValue) {
			return ((CtDateValue) value).resolve();
		}
		return value;
	}

	private final String name;
	private final CtPropertyType propertyType;
	private final CtOperator operator;
	private final Object value;
}
