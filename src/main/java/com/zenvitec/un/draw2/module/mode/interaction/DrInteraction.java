/*
 * Contract for touch-handling modes. type names the kind of interaction, the active flag records
 * whether it currently handles input, handleTouch receives each touch of a sequence, and destroy
 * releases the interaction's resources.
 */
package com.zenvitec.un.draw2.module.mode.interaction;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

public interface DrInteraction {
    
    public enum Type {
        /** シンプルお絵描き */
        SIMPLE_DRAW,           
        /** 平滑化及び点減らしが適用されたお絵描き */
        REDUCIBLE_DRAW, 
        /** カリグラフィが適用されたお絵描き */
        CALLIGRAPHIC_DRAW, 
        /** 万年筆が適用されたお絵描き */
        FOUNTAIN_DRAW,
        /** 消しゴム */
        ERASE,
        /** 投げ縄 */
        LASSO,
        /** ロングプレス */
        LONG_PRESS,
        /** 編集 */
        EDIT,
        /** 図形描画 */
        SHAPE_DRAW,
        /** 矢印描画 */
        ARROW_DRAW,
        /** ダイレクトムーブ */
        DIRECT_MOVE
    };

    public Type type();

    /**
     * インタラクションが受け持つかどうか
     * @return 受け持っている場合は true
     */
    public boolean isActive();
    public void setIsActive(boolean isActive);

    /**
     * 所定のタッチシーケンスを処理する
     */
    public void handleTouch(DrOvTouch touch);

    public void destroy();
}
