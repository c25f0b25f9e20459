/*
 * Shows a thin vertical line, with an optional drag handle, at a horizontal position _x kept in
 * sprite coordinates and clamped to a range set by DetailWindow. updatePosition maps _x through
 * the stage and Viewport into view pixels and centres the view on it, while the handle's vertical
 * place is set separately in view pixels. The view stays transparent until its first size change,
 * when both positions are applied on a posted Runnable and it is made visible. Dragging the handle
 * moves _x by the zoom-corrected distance and reports to DetailWindow through
 * onMarginPositionChanged.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ClipDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;

public class DetailMargin extends FrameLayout {
    private DetailWindow _dwindow;
    private Viewport _viewport;

    // 行番号幅の描画位置
    private float _x = 0;
    private float _y = 0;

    // 詳細窓幅として有効な範囲
    private float _minX = 0;
    /**
     * Unbounded above until setRange is called.
     */
    private float _maxX = Float.MAX_VALUE;

    private View _handle;

    public DetailMargin(Context context) {
        super(context);
    }

    public void init(DetailWindow dwindow, Viewport viewport, boolean handle) {
        _dwindow = dwindow;
        _viewport = viewport;

        // 位置調整前では消しておく
        setAlpha(0f);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        inflate(getContext(), R.layout.dwindow_margin, this);

        _handle = findViewById(R.id.dwindow_margin);
        // Without a handle the margin cannot be dragged and moves only through setPosition.
        if(handle) {
            _handle.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return onMove(event);
                }
            });
        } else {
            _handle.setVisibility(View.GONE);
        }

        // 細線描画
        ClipDrawable lineDrawable = (ClipDrawable)findViewById(R.id.dwindow_margin_line).getBackground();
        // ClipDrawable levels run from 0 to 10000, so 5000 shows half of the background.
        lineDrawable.setLevel(5000);
    }

    // //////////////////////////////////////////////////////////////////////////

    public float getPosition() {
        return _x;
    }

    // //////////////////////////////////////////////////////////////////////////

    public void setPosition(float x) {
        _x = applyRange(x);
        updatePosition();
    }

    /**
     * The range is not applied to the current _x; it takes effect on the next setPosition or drag.
     */
    public void setRange(float min, float max) {
        _minX = min;
        _maxX = max;
    }

    private float applyRange(float x) {
        x = (x < _minX) ? _minX : x;
        x = (x > _maxX) ? _maxX : x;

        return x;
    }

    public void updatePosition() {
        // 初期化前のアクセスを無視
        int width = getWidth();
        // A width of 0 means no layout yet; onSizeChanged repeats the update once a size exists.
        if(width == 0) {
            return;
        }

        // ステージ➪画面座標
        _ptWork.x = _x;
        // Only x matters; y is fixed at 0 before conversion.
        _ptWork.y = 0;
        Stage stage = _viewport.getStage();
        if(stage == null) {
            return;
        }

        _ptWork = stage.spriteToStage(_ptWork);
        _ptWork = _viewport.stageToViewport(_ptWork);

        // 中央合わせ
        setTranslationX(_ptWork.x - width / 2);
    }

    // //////////////////////////////////////////////////////////////////////////

    public void setHandlePosition(final float y) {
        _y = y;
        updateHandlePosition();
    }

    private void updateHandlePosition() {
        int height = _handle.getHeight();

        if(height == 0) {
            return;
        }
        // _y is the handle's centre, so half its height is subtracted.
        _handle.setTranslationY(_y - height / 2);
    }

    // //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Acts only on the first nonzero size; posting defers the work past the current layout
        // pass.
        if(oldw == 0 || oldh == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePosition();
                    updateHandlePosition();

                    // 位置設定済みとして、可視化
                    setAlpha(1f);
                }
            });
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // //////////////////////////////////////////////////////////////////////////

    private PointF _ptWork = new PointF();

    private float _downX;
    private float _x0;

    private boolean onMove(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            _x0 = _x;
            _downX = event.getRawX();
            _handle.setPressed(true);
            return true;

        case MotionEvent.ACTION_MOVE:
            float zoom = _viewport.getZoomScale();
            // Example: a 40 px drag at zoom 2 moves _x by 20 from its value at ACTION_DOWN, before
            // clamping.
            float dx = (event.getRawX() - _downX) / zoom;
            _x = applyRange(_x0 + dx);

            updatePosition();
            _dwindow.onMarginPositionChanged();

            return true;

        case MotionEvent.ACTION_UP:
            _handle.setPressed(false);
            return true;
        }

        return false;
    }
}
