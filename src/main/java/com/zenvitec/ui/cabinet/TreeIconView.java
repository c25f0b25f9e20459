/*
 * Shows an image with a red count badge. setNoteCount stores the number, and onDraw paints the
 * image and then, for positive counts, a blurred shadow circle, a red circle and the count text.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

/**
 * ノート数のバッジ付きImageView。
 */
public class TreeIconView extends ImageView {

    private Paint _shadowPaint = new Paint();
    private Paint _paintBadge = new Paint();
    private Paint _paintText = new Paint();
    private int _noteCount = 0;

    public TreeIconView(Context context) {
        super(context);

        // BlurMaskFilter is not drawn under hardware acceleration, so this view renders in
        // software for the shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        _shadowPaint.setStyle(Paint.Style.FILL);
        _shadowPaint.setColor(Color.argb(128, 0, 0, 0));
        // The blur radius is a third of the badge radius.
        _shadowPaint.setMaskFilter(new BlurMaskFilter(CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE / 3, BlurMaskFilter.Blur.NORMAL));

        _paintBadge.setAntiAlias(true);
        _paintBadge.setColor(Color.RED);
        _paintText.setAntiAlias(true);
        _paintText.setColor(Color.WHITE);
        _paintText.setTextSize(CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_SIZE);
    }

    /**
     * Only stores the count; the badge reflects it on the next draw.
     */
    void setNoteCount(int count) {
        _noteCount = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 0の場合、バッジを表示しない
        if (_noteCount <= 0) {
            return;
        }

        // The shadow is drawn first and shifted down by FOLDER_TREE_ICON_BADGE_SHADOW, so the red
        // circle covers all of it except a lower edge.
        canvas.drawCircle(CabinetDef.FOLDER_TREE_ICON_BADGE_X,
                CabinetDef.FOLDER_TREE_ICON_BADGE_Y + CabinetDef.FOLDER_TREE_ICON_BADGE_SHADOW,
                CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE,
                _shadowPaint);
        canvas.drawCircle(CabinetDef.FOLDER_TREE_ICON_BADGE_X, CabinetDef.FOLDER_TREE_ICON_BADGE_Y,
                CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE,
                _paintBadge);

        // Counts of one digit draw at TEXT_X and two digits at TEXT_X2; 7 shows "7", 42 shows
        // "42", and 150 shows "...".
        if (_noteCount > 0 && _noteCount < 10) {
            // １桁の時の表示
            canvas.drawText(_noteCount + "", CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X, CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText);
        } else if (10 <= _noteCount && _noteCount < 100) {
            // ２桁の時の表示
            canvas.drawText(_noteCount + "", CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X2, CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText);
        } else if (100 <= _noteCount) {
            // 3桁以上の場合、...の表記
            canvas.drawText("...", CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X2, CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText);
        }
    }

}
