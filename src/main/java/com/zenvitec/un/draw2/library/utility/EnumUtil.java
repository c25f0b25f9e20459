/*
 * Converts between ints and enum constants. Plain enums map by ordinal, and enums implementing
 * UnordinalEnum map by their own intValue. Each enum class's constant array or int-keyed
 * SparseArray is built on its first lookup and kept in a static HashMap, so later lookups reuse
 * it. enumOf and intValue pick the scheme by checking for UnordinalEnum.
 */
package com.zenvitec.un.draw2.library.utility;

import android.util.SparseArray;

import java.util.HashMap;

/**
 引数に指定したintをEnum列挙子のintに対応するindexでマッピングするように拡張したユーティリティ関数群
 */
public class EnumUtil {

    // intによるオーダリングが無いEnum用のintマッピングに対応したEnum
    public interface UnordinalEnum {
        /**
         * Any int can serve as the key, including negatives or gaps, because lookups go through a
         * SparseArray rather than an array index.
         */
        int intValue();
    }

    // 列挙子の配列を保持するテーブル
    private static final HashMap<Class<?>, Enum<?>[]> ordinalEnumTable = new HashMap<Class<?>, Enum<?>[]>();

    private static <T extends Enum<T>> T[] getOrdinalEnumTable(final Class<T> cls) {
        final Enum<?>[] table = ordinalEnumTable.get(cls);
        if (table != null) {
            return (T[])table;
        }

        final T[] newArray = cls.getEnumConstants();
        ordinalEnumTable.put(cls, newArray);
        return newArray;
    }

    // intValue -> element lookup table.
    private static final HashMap<Class<?>, SparseArray<?>> unordinalEnumTable =
            new HashMap<Class<?>, SparseArray<?>>();

    private static <T extends Enum<T> & UnordinalEnum> SparseArray<T> getUnordinalEnumTable(final Class<T> cls) {
        SparseArray<T> result = (SparseArray<T>)unordinalEnumTable.get(cls);

        if (result == null) {
            T[] data = cls.getEnumConstants();

            if (data != null) {
                result = new SparseArray<T>(data.length);
                for (T element : data) {
                    // If two constants return the same intValue, the later one in declaration
                    // order overwrites the earlier, so that int maps to the later constant.
                    result.put(element.intValue(), element);
                }

                unordinalEnumTable.put(cls, result);
            }
        }
    
        return result;
    }

    public static <T extends Enum<T>> T ordinalEnumOf(final int intValue, final T alternativeEnumValue) {
        // getDeclaringClass yields the enum type even for constants with their own class bodies.
        // Example: for enum {A, B, C}, ordinalEnumOf(3, A) finds nothing because 3 is not below
        // the length 3, so A is returned.
        T result = ordinalEnumOf(intValue, alternativeEnumValue.getDeclaringClass());
        return (result != null ? result : alternativeEnumValue);
    }

    public static <T extends Enum<T>> T ordinalEnumOf(final int intValue, final Class<T> cls) {
        T[] table = getOrdinalEnumTable(cls);
        if (table != null && intValue >= 0 && intValue < table.length) {
            return table[intValue];
        }
        return null;
    }

    public static <T extends Enum<T> & UnordinalEnum> T unordinalEnumOf(final int intValue, final T alternativeEnumValue) {
        T result = unordinalEnumOf(intValue, alternativeEnumValue.getDeclaringClass());        
        return (result != null ? result : alternativeEnumValue);
    }

    public static <T extends Enum<T> & UnordinalEnum> T unordinalEnumOf(final int intValue,final Class<T> cls) {
        SparseArray<T> data = getUnordinalEnumTable(cls);        
        // An int with no matching constant gives null from SparseArray.get.
        return (data != null ? data.get(intValue) : null);
    }

    public static <T extends Enum<T>, U extends Enum<U> & UnordinalEnum> T
	enumOf(final int intValue, final T alternativeEnumValue) {
        // The runtime type of the fallback value chooses the scheme; U serves only as the cast
        // target that lets the UnordinalEnum overload be called.
        if (alternativeEnumValue instanceof UnordinalEnum) {
           return ((T)EnumUtil.<U>unordinalEnumOf(intValue, (U)alternativeEnumValue));
        } else {
           return ordinalEnumOf(intValue, alternativeEnumValue);
        }
    }

    public static <T extends Enum<T>, U extends Enum<U> & UnordinalEnum> T
	enumOf(final int intValue, final Class<T> cls) {
        if (UnordinalEnum.class.isAssignableFrom(cls)) {
           return ((T)EnumUtil.<U>unordinalEnumOf(intValue, (Class<U>)cls));
        } else {
           return ordinalEnumOf(intValue, cls);
        }
    }

    public static int intValue(Enum<?> element) {
		if (element instanceof UnordinalEnum) {
            return ((UnordinalEnum)element).intValue();
		} else {
            // Gives the same int that enumOf maps back to this element.
            return element.ordinal();
        }
    }
}
