/*
 * Parts are combined and tested as int masks through toValule, and valueOf maps a bit pattern back
 * to the one constant with that exact value. ActionType names the kind of change a touch is
 * making, starting at REACTED before any movement.
 */
package com.zenvitec.rb;

/**
 * Constants of the rubber band: the parts that can be touched (as bit flags) and the kinds of
 * action a touch produces.
 */
public final class RbConstants {

    private RbConstants() {}

    /**
     * A touchable part of the rubber band. Each single part is one bit; handle i of the handle
     * template in RbRubberBand has bit i + 1, and the body has bit 0. The HANDLES_ values are
     * unions used as masks (visibility, keep-aspect-ratio, style assignment).
     */
    public enum Activity {
        /**
         * Zero bits, so testing it against any mask always fails; valueOf(0) gives this constant.
         */
        NONE                        (0),
        /**
         * The body takes bit 0, which no HANDLES_ mask includes.
         */
        BODY                        (1 << 0),
        HANDLE_LEFT                 (1 << 1),
        HANDLE_RIGHT                (1 << 2),
        HANDLE_TOP                  (1 << 3),
        HANDLE_BOTTOM               (1 << 4),
        HANDLE_UPPER_LEFT           (1 << 5),
        HANDLE_UPPER_RIGHT          (1 << 6),
        HANDLE_LOWER_LEFT           (1 << 7),
        HANDLE_LOWER_RIGHT          (1 << 8),
        HANDLE_SCALE_UPPER_LEFT     (1 << 9),
        HANDLE_SCALE_LOWER_RIGHT    (1 << 10),
        HANDLE_ROTATION_LEFT        (1 << 11),
        HANDLE_ROTATION_RIGHT       (1 << 12),
        HANDLE_STEP_ROTATION_LEFT   (1 << 13),
        HANDLE_STEP_ROTATION_RIGHT  (1 << 14),

        /// 左右の中点ハンドル。
        HANDLES_LEFT_RIGHT          ((1 << 1) | (1 << 2)),
        /// 上下の中点ハンドル。
        HANDLES_TOP_BOTTOM          ((1 << 3) | (1 << 4)),
        /// 辺の中点ハンドル。
        HANDLES_MIDPOINT            ((1 << 1) | (1 << 2) | (1 << 3) | (1 << 4)),
        /// 四隅のハンドル。
        HANDLES_CORNER              ((1 << 5) | (1 << 6) | (1 << 7) | (1 << 8)),
        /// リサイズ用ハンドル（中点と四隅）。
        HANDLES_TO_RESIZE           ((1 << 1) | (1 << 2) | (1 << 3) | (1 << 4)
                                   | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8)),
        /// 縦横比を保って拡大縮小するハンドル。
        HANDLES_TO_SCALE            ((1 << 9) | (1 << 10)),
        /**
         * Union of HANDLES_TO_RESIZE and HANDLES_TO_SCALE: 510 | 1536 = 2046.
         */
        HANDLES_TO_RESIZE_OR_SCALE  ((1 << 1) | (1 << 2) | (1 << 3) | (1 << 4)
                                   | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 8)
                                   | (1 << 9) | (1 << 10)),
        /// 段階回転用ハンドル。
        HANDLES_STEP_ROTATION       ((1 << 13) | (1 << 14)),
        /// 回転用ハンドル（自由回転と段階回転）。
        HANDLES_TO_ROTATE           ((1 << 11) | (1 << 12) | (1 << 13) | (1 << 14)),
        /// 全ハンドル。
        HANDLES_ALL                 (((1 << 15) - 1) & ~1);

        /**
         * The bit pattern; for HANDLES_ALL it is (1 << 15) - 1 = 32767 with bit 0 cleared, giving
         * 32766, bits 1 to 14 without the body.
         */
        private final int value;

        Activity(int value) {
            this.value = value;
        }

        /// ビット値を返す。
        public int toValule() {
            // Test a part against a mask with (mask & part.toValule()) != 0.
            return value;
        }

        /**
         * The single part or named mask with exactly this value, or null.
         */
        public static Activity valueOf(int value) {
            // Linear scan; single parts have one bit and masks at least two, so a value matches at
            // most one constant. For example 6 gives HANDLES_LEFT_RIGHT, while 3, body plus left
            // handle, has no name and gives null.
            for (Activity a : values()) {
                if (a.value == value) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * What the current touch does to the rubber band.
     */
    public enum ActionType {
        /// 何かに触れたが、まだ動いていない。
        REACTED,
        /// 移動。
        MOVED,
        /// リサイズ・拡大縮小。
        RESIZED,
        /// 回転。
        ROTATED
    }
}
