/*
 * A transparent overlay view that draws one tag class icon in a 16dp square at its bottom-right
 * corner. setTagInstances stores a copy of the list and requests a redraw. onDraw renders only the
 * first entry's tag class through drawForThumbnail, and isHit tests whether a point falls in that
 * same corner square.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.tag.CtTagClass;
import com.zenvitec.ctold.tag.CtTagInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ドキュメントコンテンツのサムネイルとアイコンの上に {@link CtTagClass} のアイコンを描画するクラスです。
 */
public class ContentsTagView extends View {
    /**
     * Null until a non-null list is set; after that it holds an unmodifiable snapshot, so later
     * changes to the caller's list are not seen.
     */
    private List<CtTagInstance> tagInstances;
    private RectEx rect = new RectEx();

    public ContentsTagView(Context context) {
        super(context);
        initialize();
    }

    public ContentsTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ContentsTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    void initialize() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public List<CtTagInstance> getTagInstances() {
        return tagInstances;
    }

    /**
     * 表示したい {@link CtTagInstance} のリストを設定します。
     * @param tagInstances
     */
    public void setTagInstances(List<CtTagInstance> tagInstances) {
        // A null argument keeps the previous list rather than clearing it, but a redraw is still
        // requested.
        if (tagInstances != null) {
            this.tagInstances = Collections.unmodifiableList(new ArrayList<CtTagInstance>(tagInstances));
        }
        invalidate();
    }

    /**
     * viewの座標が指定位置に一致するかどうかを判定します。
     * @param _pos チェックしたい位置
     * @return 一致するかどうか
     */
    public boolean isHit(Point _pos) {
        RectEx _rect = new RectEx();
        // This is the same square that onDraw uses. At 2.0 density a 100 by 100 px view gives a 32
        // px square starting at x 68, y 68, and the point must be in this view's own coordinates.
        _rect.width = dpToPx(16);
        _rect.height = dpToPx(16);
        _rect.x = getWidth() - _rect.width;
        _rect.y = getHeight() - _rect.height;
        return _rect.getRect().contains(_pos.x, _pos.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // DST mode keeps the destination pixels, so this call leaves the canvas unchanged.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);

        if (tagInstances != null) {
            for (CtTagInstance tagInstance : tagInstances) {
                // 先頭１つだけを描画
                CtTagClass tagClass = tagInstance.getTagClass();
                // The rect field is reused on every draw instead of allocating a new one.
                rect.width = dpToPx(16);
                rect.height = dpToPx(16);
                rect.x = getWidth() - rect.width;
                rect.y = getHeight() - rect.height;
                tagClass.drawForThumbnail(canvas, rect);
                break;
            }
        }
    }

    private int dpToPx(int dp) {
        // The int cast truncates, so fractional pixel sizes round toward zero.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
