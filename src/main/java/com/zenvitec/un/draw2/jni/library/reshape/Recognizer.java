/*
 * Copies the eight Options thresholds into a float array and passes it, together with the points,
 * to Recognition.native_recognize, returning that result unchanged. The array slots do not follow
 * the order in which the fields are declared, so a new option needs its own index, both here and
 * on the native side.
 */
package com.zenvitec.un.draw2.jni.library.reshape;

public class Recognizer {

    protected Recognizer() {
    }

    public static class Options {
        public float absoluteScale;
        public float horizontalAndVerticalThreshold;
        public float rightAngleThreshold;
        public float zeroAngleThreshold;
        public float ellipseMaxRadius;
        public float lineThreshold;
        public float regularCircleThreshold;
        public float closingThreshold;
    }

    static protected Recognition recognize(final float[] points, final Options option) {
        // ネイティブ側が期待する順序でオプション値を並べる
        float[] fa = new float[8];
        // A null option throws NullPointerException here. Fields that were never set are sent as
        // 0.0f, because Options gives them no initial values.
        fa[0] = option.absoluteScale;
        fa[1] = option.closingThreshold;
        fa[2] = option.horizontalAndVerticalThreshold;
        fa[3] = option.lineThreshold;
        fa[4] = option.rightAngleThreshold;
        fa[5] = option.zeroAngleThreshold;
        fa[6] = option.regularCircleThreshold;
        fa[7] = option.ellipseMaxRadius;
        return Recognition.native_recognize(points, fa);
    }

}
