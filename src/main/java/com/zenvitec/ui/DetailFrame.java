/*
 * Shows the draggable, resizable frame of the detail-writing area over the stage and keeps its
 * rectangle, held in sprite coordinates in _rect, in step with the screen. Setters and touch
 * handlers record what changed as bits in _updateFlags. updatePosition consumes those bits in one
 * pass: it re-derives a side from the height/width ratio, converts the rectangle through the
 * Viewport into view pixels, resizes the border, translates the view and reports the rectangle
 * back to DetailWindow. Dragging the border moves the area, the size handle changes its width
 * while keeping the ratio, and on release DetailWindow is asked to adjust the position.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

public class DetailFrame extends FrameLayout {
    // 左上位置
    private static final String KEY_LEFT = "Left";
    private static final String KEY_TOP = "Top";

    // 高さ／幅＝ratio
    private static final String KEY_RATIO = "Ratio";

    // 詳細の高さ
    private static final String KEY_HEIGHT = "Height";

    // サイズ変更で固定すべき辺
    private static final int FIX_WIDTH = 0;
    /**
     * Which side applyRatio keeps; the other side is recomputed from _ratio.
     */
    private static final int FIX_HEIGHT = 1;

    // 主軸に沿ってサイズ調整すべきかをあらわすフラグ
    private static final int CALC_HEIGHT_FROM_WIDTH = 1 << 3;

    // updatePositionでやるべきことを示すフラグ
    private static final int NEED_MOVE = 1 << 0;
    private static final int NEED_RESIZE = 1 << 1;
    private static final int NEED_NOTIFY = 1 << 2;

    private DetailWindow _dwindow;
    private Viewport _viewport;

    // 詳細領域
    private RectF _rect = new RectF(0, 20, 100, 50);

    // 縦／横比率
    private float _ratio = 0.3f;

    // フレーム
    private View _border;

    // 配置座標の補正値[px]
    private float _baseX = 0;
    private float _baseY = 0;

    // リサイズ時の幅制限
    private float _minWidth = 1;
    /**
     * Width limits in sprite units, applied by the resize handle and, as a minimum, by
     * adjustPosition.
     */
    private float _maxWidth = 100;

    // updatePositionを実行させるためのフラグ
    private int _updateFlags = 0;

    public DetailFrame(Context context) {
        super(context);
    }

    /**
     * savedState, when given, sets the rectangle and ratio before the views exist, so nothing is
     * laid out or notified until updatePosition runs.
     */
    public void init(DetailWindow dwindow, Viewport viewport, Bundle savedState) {
        _dwindow = dwindow;
        _viewport = viewport;

        if(savedState != null) {
            restoreState(savedState);
        }

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        inflate(getContext(), R.layout.dwindow_frame, this);

        _border = findViewById(R.id.dwindow_frame_border);
        _border.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return DetailFrame.this.onTouch(event);
            }
        });

        // 枠線の左上座標を取得する(座標補正値)
        // zoom==1,center==(px,px)という状態で、詳細書き込みの左上座標が(0,0)となるように
        FrameLayout.LayoutParams params = (LayoutParams)_border.getLayoutParams();
        // These margins are subtracted in updatePosition so the border, not the whole view, lines
        // up with the area's top-left.
        _baseX = params.leftMargin;
        _baseY = params.topMargin;

        findViewById(R.id.dwindow_size_handle).setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return onResize(v, event);
            }
        });
    }

    /**
     * Only ratio, top-left and height are stored; restoreState rebuilds the width from them.
     */
    public void saveState(Bundle state) {
        state.putFloat(KEY_RATIO, _ratio);

        state.putFloat(KEY_LEFT, _rect.left);
        state.putFloat(KEY_TOP, _rect.top);
        state.putFloat(KEY_HEIGHT, _rect.height());
    }

    public void restoreState(Bundle state) {
        // 注意: _rectは主体ではない
        _ratio = state.getFloat(KEY_RATIO);

        _rect.left = state.getFloat(KEY_LEFT);
        _rect.top = state.getFloat(KEY_TOP);
        _rect.bottom = _rect.top + state.getFloat(KEY_HEIGHT);
        // Example: a height of 30 with ratio 0.3 restores a width of 100, as in the default
        // rectangle.
        _rect.right = _rect.left + _rect.height() / _ratio;
    }

    // //////////////////////////////////////////////////////////////////////////

    public RectF getPosition() {
        // A copy, so callers cannot change _rect without going through the update flags.
        return new RectF(_rect);
    }

    /**
     * The rectangle is taken as given, then one side is refitted to the ratio (the width, or the
     * height if calcHeightFromWidth is pending), repositioned and reported at once.
     */
    public void setPosition(RectF rc) {
        _rect.set(rc);

        _updateFlags |= (NEED_RESIZE | NEED_NOTIFY);
        updatePosition();
    }

    // //////////////////////////////////////////////////////////////////////////

    public void setWidthRange(float min, float max) {
        _minWidth = min;
        _maxWidth = max;
    }

    /**
     * Only marks a resize and notification; the new ratio takes effect at the next updatePosition.
     */
    public void setRatio(float ratio) {
        _ratio = ratio;
        _updateFlags |= (NEED_RESIZE | NEED_NOTIFY);
    }

    /**
     * Example for FIX_WIDTH: width 100 and ratio 0.3 give a height of 30; FIX_HEIGHT divides the
     * height by the ratio instead.
     */
    private void applyRatio(int fixSide) {
        if(fixSide == FIX_HEIGHT) {
            // 高さ固定➪幅調整
            _rect.right = _rect.left + _rect.height() / _ratio;
        } else {
            // 幅固定➪高さ調整
            _rect.bottom = _rect.top + _rect.width() * _ratio;
        }
    }

    // //////////////////////////////////////////////////////////////////////////

    public void notifyScroll() {
        // Like notifyZoomChanged and calcHeightFromWidth, this only sets bits; the caller has to
        // run updatePosition to apply them.
        _updateFlags |= NEED_MOVE;
    }

    public void notifyZoomChanged() {
        // ズームは移動を伴う
        _updateFlags |= (NEED_MOVE | NEED_RESIZE);
    }

    /**
     * The bit changes the resize direction only when NEED_RESIZE is pending in the same
     * updatePosition pass; on its own it is cleared without effect.
     */
    public void calcHeightFromWidth() {
        _updateFlags |= CALC_HEIGHT_FROM_WIDTH;
    }

    // //////////////////////////////////////////////////////////////////////////

    // ステージの編集状況に伴う更新
    public boolean updatePosition() {
        // Returns true only when the border size was changed and a relayout requested.
        boolean reset = false;

        if(_updateFlags == 0) {
            return false;
        }

        if((_updateFlags & NEED_RESIZE) != 0) {
            // 1) 詳細書き込み内でサイズ変更
            if((_updateFlags & CALC_HEIGHT_FROM_WIDTH) != 0) {
                // 幅を基準に高さが変わる
                applyRatio(FIX_WIDTH);
            } else {
                // 高さ基準で幅を調整
                applyRatio(FIX_HEIGHT);
            }
        }

        // 2) ステージ座標→画面描画座標
        RectF rcStage = _viewport.getStage().spriteToStage(_rect);
        // The view rectangle is recomputed on every pass, since scroll and zoom move it even when
        // _rect is unchanged.
        RectF rcView = _viewport.stageToViewport(rcStage);

        if((_updateFlags & NEED_RESIZE) != 0) {
            // 2.1) サイズ更新
            reset = true;

            ViewGroup.LayoutParams params = _border.getLayoutParams();
            // Sizes are floored to whole pixels.
            params.width = (int)Math.floor(rcView.width());
            params.height = (int)Math.floor(rcView.height());
            requestLayout();
        }

        // 3) 位置更新
        setTranslationX(rcView.left - _baseX);
        setTranslationY(rcView.top - _baseY);

        if((_updateFlags & NEED_NOTIFY) != 0) {
            // 4)矩形変更通知
            notifyPosition();
        }

        // フラグを初期値に戻す
        _updateFlags = 0;

        return reset;
    }

    // //////////////////////////////////////////////////////////////////////////

    private float _downX;
    private float _downY;
    private RectF _rect0 = new RectF();

    /**
     * Moves are measured from the ACTION_DOWN snapshot in _rect0 rather than from the previous
     * event, so errors do not accumulate; raw screen deltas are divided by the zoom, e.g. a 50 px
     * drag at zoom 2 moves the area 25 units.
     */
    private boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 記録
            _rect0.set(_rect);
            _downX = event.getRawX();
            _downY = event.getRawY();
            return true;

        case MotionEvent.ACTION_MOVE:
            float zoom = _viewport.getZoomScale();
            float dx = (event.getRawX() - _downX) / zoom;
            float dy = (event.getRawY() - _downY) / zoom;

            _rect.set(_rect0);
            _rect.offset(dx, dy);

            // 位置変更のみ
            _updateFlags |= (NEED_MOVE | NEED_NOTIFY);
            updatePosition();
            return true;

        case MotionEvent.ACTION_UP:
            // updatePosition then applies any flags still pending; with none set it returns at
            // once.
            _dwindow.requestAdjustPosition();
            updatePosition();
            return true;
        }
        return false;
    }

    /**
     * The handle changes only the width, from the snapshot width plus the zoom-corrected drag; the
     * top-left stays fixed and the height follows from the ratio.
     */
    private boolean onResize(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            _rect0.set(_rect);
            _downX = event.getRawX();
            v.setPressed(true);
            return true;

        case MotionEvent.ACTION_MOVE:
            float zoom = _viewport.getZoomScale();
            float dx = (event.getRawX() - _downX) / zoom;
            // right holds the new width, not an edge. Example: width 100, a 30-unit drag and a
            // maximum of 100 give 100.
            float right = _rect0.width() + dx;
            
            right = (right < _minWidth) ? _minWidth : right;
            right = (right > _maxWidth) ? _maxWidth : right;
            
            _rect.right = _rect.left + right;
            // updatePosition later refits the width from this height unless calcHeightFromWidth is
            // pending, which gives back the same width up to float rounding.
            applyRatio(FIX_WIDTH);

            _updateFlags |= (NEED_RESIZE | NEED_NOTIFY);
            updatePosition();

            return true;

        case MotionEvent.ACTION_UP:
            v.setPressed(false);

            // 位置補正
            _dwindow.requestAdjustPosition();
            updatePosition();
            return true;
        }
        return false;
    }

    // //////////////////////////////////////////////////////////////////////////

    private void notifyPosition() {
        // Passes _rect itself, not a copy.
        _dwindow.onFramePositionChanged(_rect);
    }

    // //////////////////////////////////////////////////////////////////////////

    public void adjustPosition(RectF boundary) {
        // Shifts the area back inside boundary, right before left and bottom before top, so an
        // area larger than the boundary ends up on its left or top edge; only then is it shrunk.
        // Only flags are set here, so a later updatePosition is needed.
        boolean moved = false;

        if(_rect.right > boundary.right) {
            _rect.offset(boundary.right - _rect.right, 0);
            moved = true;
        }

        if(_rect.left < boundary.left) {
            _rect.offset(boundary.left - _rect.left, 0);
            moved = true;
        }

        if(_rect.bottom > boundary.bottom) {
            _rect.offset(0, boundary.bottom - _rect.bottom);
            moved = true;
        }

        if(_rect.top < boundary.top) {
            _rect.offset(0, boundary.top - _rect.top);
            moved = true;
        }

        if(!moved) {
            return;
        }

        _updateFlags |= NEED_MOVE | NEED_NOTIFY;

        // 一方向にでも修正がかかったら相似が崩れる
        if(_rect.right > boundary.right) {
            // Still past the right edge means the area is wider than the boundary. Example:
            // boundary 0–80 and area 0–100 shift to -20–80, back to 0–100, then shrink to width 80
            // with height 80 × ratio.
            float width = boundary.right - _rect.left;
            width = (width < _minWidth) ? _minWidth : width;

            _rect.right = _rect.left + width;
            _rect.bottom = _rect.top + width * _ratio;

            _updateFlags |= NEED_RESIZE;
        }

        if(_rect.bottom > boundary.bottom) {
            float height = boundary.bottom - _rect.top;
            // The minimum height is the height that belongs to the minimum width, so the shrunk
            // area keeps both the ratio and the width limit.
            height = (height < _minWidth * _ratio) ? _minWidth * _ratio : height;

            _rect.bottom = _rect.top + height;
            _rect.right = _rect.left + height / _ratio;

            _updateFlags |= NEED_RESIZE;
        }
    }
}
