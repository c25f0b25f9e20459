/*
 * Defines a filter callback that receives a typed object kind with a key/value pair and returns a
 * boolean. Kinds are modelled by a nested enum whose constants carry fixed integer codes from 0 to
 * 11. A static sparse array built from those codes turns a stored integer back into its constant.
 */
package com.zenvitec.ctold;

import android.util.SparseArray;

import java.util.Locale;

// タグ付けフィルター？
public interface CtTaggedObjectFilter {

    enum CtObject	{
        CT_OBJECT_UNKNOWN(0),				// 不明
        CT_OBJECT_ELEM(1),					// 要素
        CT_OBJECT_STROKE(2),				// ストローク
        CT_OBJECT_SHAPE(3),					// シェイプ
        CT_OBJECT_UNIT(4),					// ユニット
        CT_OBJECT_GROUP(5),					// グループ
        CT_OBJECT_MAXIMUM_GROUP(6),			// 最大グループ？
        CT_OBJECT_GROUP_MEMBER_ELEM(7),		// グループメンバー要素
        CT_OBJECT_GROUP_MEMBER_STROKE(8),	// グループメンバーストローク
        CT_OBJECT_GROUP_MEMBER_SHAPE(9),	// グループメンバーシェイプ
        CT_OBJECT_GROUP_MEMBER_UNIT(10),	// グループメンバーユニット
        CT_OBJECT_PARAGRAPH(11),			// パラグラフ？段落？
        ;

        private int value;
        /**
         * The map is filled in an anonymous subclass initializer that runs after every constant
         * exists, so values() is complete here; append suits codes that rise from 0 to 11 in
         * declaration order.
         */
        private static final SparseArray<CtObject> TYPE_MAP = new SparseArray<CtObject>() {{
            for (CtObject type : CtObject.values()) {
                append(type.getValue(), type);
            }
        }};

        CtObject(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * constantから#CtObjectを取得
         */
        public static CtObject enumOf(int value) {
            // Any code without a constant, such as 12 or -1, returns null from the sparse array.
            CtObject type = TYPE_MAP.get(value);
            if (type == null) {
                // An unknown code fails loudly instead of returning null or CT_OBJECT_UNKNOWN, so
                // callers never receive a null kind.
                throw new IllegalArgumentException(String.format(Locale.US, "invalid enum value: %d", value));
            }
            return type;
        }
    }


    boolean select(CtObject kind, String key, String value);

}
