/*
 * Base of the cursor-key popup windows. Subclasses track which key a touch is over, report how
 * that changed, and place the popup using anchor positions in screen and popup coordinates.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * カーソルキーのポップアップの共通部分。touch() はタッチ位置からキー種類を更新し、その変化を返す。
 */
public abstract class CursorKeysPopuper extends PopupWindow {

    public CursorKeysPopuper(Context context) {
        super(context);
    }

    /**
     * @return 0: 変化なし、1: キーの上に入った、2: キーが変わった、3: キーから外れた
     */
    public abstract int touch(int x, int y);

    public abstract int getKeyType();

    public abstract void popup(View parent, int anchorScreenX, int anchorScreenY, int anchorPopupX, int anchorPopupY, int anchorWidth, int anchorHeight);
}
