/*
 * Static helpers that coerce loosely typed values, such as the elements of a List<?>, into Java
 * numeric types, plus two small int/boolean conversions.
 */
package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.List;

/* Model Helper Class */
public class TypeUtils {
	public static Number toNumber(Object value) {
		// Null and non-Number input, such as the String "3", both yield Integer 0 rather than
		// throwing.
		if(value == null || !(value instanceof Number))
			return 0;
		
		return (Number)value;
	}
	
	public static double toDouble(Object value) {
		return toNumber(value).doubleValue();
	}
	
	public static float toFloat(Object value) {
		return toNumber(value).floatValue();
	}
	
	public static int toInt(Object value) {
		// Narrowing follows Number.intValue, so a Double 3.9 gives 3.
		return toNumber(value).intValue();
	}
	
	public static List<Double> toDoubleList(List<?> list) {
		// A null list throws at size(), while a null element becomes 0.0.
		List<Double> ret = new ArrayList<Double>(list.size());
		
		for(Object value: list)
			ret.add(toDouble(value));
		
		return ret;
	}

	public static List<Float> toFloatList(List<?> list) {
		List<Float> ret = new ArrayList<Float>(list.size());
		
		for(Object value: list)
			ret.add(toFloat(value));
		
		return ret;
	}
	
	public static List<Integer> toIntList(List<?> list) {
		List<Integer> ret = new ArrayList<Integer>(list.size());
		
		for(Object value: list)
			ret.add(toInt(value));
		
		return ret;
	}

    public static boolean toBool(int val) {
        return (val != 0);
    }

    public static short toInt16(boolean val) {
        return (short)(val? 1: 0);
    }
	
};
