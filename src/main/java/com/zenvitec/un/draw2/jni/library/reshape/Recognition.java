/*
 * Holds one shape-recognition result that native code builds from a flat point array and an
 * options array. The static block calls DrawUnitComponent.use() so that the native library is
 * loaded before native_recognize can run.
 */
package com.zenvitec.un.draw2.jni.library.reshape;

import com.zenvitec.un.draw2.jni.DrawUnitComponent;

public class Recognition {

    static {
        DrawUnitComponent.use();
    }

    static native Recognition native_recognize(final float[] points, final float[] options);

    public enum Type {
        none,
        line,
        circle,
        ellipse,
        rectangle,
        quadratic,
        ;

        private final static Type[] values = Type.values();

        /**
         * Any ordinal outside 0..5, such as -1 or 6, maps to none instead of throwing.
         */
        public static Type get(final int ordinal) {
            if (0 <= ordinal && ordinal < Type.values.length) {
                return Type.values[ordinal];
            }
            return none;
        }
    }


    final public Type type;
    final public boolean closed;
    final public int count;
    final public float[] data;
    private Recognition(final int type, final boolean closed, final int count, final float[] data) {
        this.type = Type.get(type);
        this.closed = closed;
        this.count = count;
        this.data = data;
    }
}
