/*
 * Sizes and wires a handwriting area inside a RelativeLayout. init reads the panel width and two
 * heights from dimension resources, choosing the normal height by a preference rank. initView must
 * run after inflation: it finds the child views, sizes the horizontal scroller, links scroll
 * events to the HandWritingView and applies the height. setHeight pushes one height to this
 * layout, the scroller and the handwriting view, then on tablets moves the baseline toggle. The
 * lifecycle methods forward to mHwView, which stays null until initView runs.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * WritingPad表示領域クラス
 */
public class HandwritingPanel extends RelativeLayout {
    private HandWritingView mHwView = null;
    private TextView mInReeditLabel = null;

    /**
     * 筆記表示領域の幅(/dimen/hw_panel_width参照)
     */
    private int mPanelWidth;

    /**
     * 通常の筆記表示領域の高さ(/dimen/mazec_height_low参照) (尚、/dimen/mazec_height_middle, /dimen/mazec_height_high参照)
     */
    private int mLowerPanelHeight;

    /**
     * 高い筆記表示領域の高さ(/dimen/mazec_height_high参照)
     */
    private int mHigherPanelHeight;

    /**
     * ベースラインの位置を変更するボタンの高さ
     */
    private static int mButtonHeight;

    private int mCurPanelWidth = 0;
    private int mCurPanelHeight = 0;

    static {
        // 変数の初期化
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // Runs once when the class loads, and only on tablets. It decodes the button drawable
            // just to read its pixel height, so MazecIms.getInstance() must already exist. On
            // other devices mButtonHeight stays 0.
            mButtonHeight = BitmapFactory.decodeResource(MazecIms.getInstance().getResources(),
                    RHelper.getResource("drawable.up_baseline_n")).getHeight();
        }
    }

    
    // コンストラクタ
    public HandwritingPanel(Context context) {
        super(context);
        init();
    }

    // コンストラクタ
    public HandwritingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /*
     * 変数の初期化処理
     */
    private void init() {
        MazecIms ime = MazecIms.getInstance();
        Resources res = ime.getResources();
        // Rank 6 selects the high dimension, rank 4 the middle one, and any other value the low
        // one. For example, rank 5 falls to the default and uses the low height.
        int heightRank = ime.getPrefs().getMazecHeightRank();
        switch (heightRank) {
            case 6:
                mLowerPanelHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_high"));
                break;
            case 4:
                mLowerPanelHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_middle"));
                break;
            default:
                mLowerPanelHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_low"));
                break;
        }
        // The higher height is always the high dimension. With rank 6 both heights are equal, so
        // switching between them changes nothing visible.
        mHigherPanelHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.mazec_height_high"));

        mPanelWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_width"));
        // A non-positive dimension is an offset from the display width. For example, a display
        // width of 800 and a dimension of -40 give 760, and a dimension of 0 gives the full
        // display width.
        if (mPanelWidth <= 0) {
            // 0以下の場合は画面幅からの相対値として扱う
            mPanelWidth = ((WindowManager) ime.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()
                    + mPanelWidth;
        }
    }

    /**
     * 子ビューを取得して初期化する
     */
    public void initView(MazecIms context) {
        // Each call to initView resets the current size to the base width and the lower height.
        mCurPanelWidth = mPanelWidth;
        mCurPanelHeight = mLowerPanelHeight;
        mHwView = (HandWritingView) findViewById(RHelper.getResource("id.handwriting_view"));
        mHwView.initView(context, this, mCurPanelWidth, mCurPanelHeight);

        mInReeditLabel = (TextView) findViewById(RHelper.getResource("id.in_reedit_label"));
        // 体験版の場合はエディション表示
        if (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
            TextView TriallabelTV = (TextView) findViewById(RHelper.getResource("id.edition_label"));
            TriallabelTV.setVisibility(View.VISIBLE);
        }

        // 基準線の位置を移動するボタンを設定
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // mButtonBaseline is assigned only here, so on other device types it stays null.
            mButtonBaseline = (ToggleImageView) findViewById(RHelper.getResource("id.updown_baseline"));
            if (mButtonBaseline != null) {
                mButtonBaseline.setOnChangeListener(new ToggleImageView.OnChangeListener() {

                    public void onChange(ToggleImageView view) {
                        boolean isBaselineUp = view.isChecked();
                        MazecIms ime = MazecIms.getInstance();
                        // commit writes the preference synchronously. The next line mirrors the
                        // value into the in-memory prefs so that readers see it without reloading.
                        PreferenceManager.getDefaultSharedPreferences(ime).edit()
                                .putBoolean("is_baseline_up", isBaselineUp)
                                .commit();
                        ime.getPrefs().isBaselineUp = isBaselineUp;

                        upBaseline(isBaselineUp);
                    }
                });
            }
        }

        ExtHorizontalScrollView handwritingScroller =
                (ExtHorizontalScrollView) findViewById(RHelper.getResource("id.handwriting_scroller"));
        // Flinging is disabled, so the content scrolls only by direct drags.
        handwritingScroller.disableFling(true);
        handwritingScroller.setHorizontalScrollBarEnabled(false);

        // 筆記手順表示領域のサイズを設定
        ViewGroup.LayoutParams params = handwritingScroller.getLayoutParams();
        params.width = mCurPanelWidth;
        params.height = mCurPanelHeight;
        handwritingScroller.setLayoutParams(params);

        final ImageView srsButton = (ImageView) findViewById(RHelper.getResource("id.scroll_right_stroke_button"));
        final ImageView slsButton = (ImageView) findViewById(RHelper.getResource("id.scroll_left_stroke_button"));
        
        handwritingScroller.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener() {
            @Override
            public void onScrollChanged(ExtHorizontalScrollView sender, int l, int t, int oldl, int oldt) {
                // The offset is read from the sender rather than from l. The handwriting view gets
                // it so that its drawing follows the scroller.
                int scrollX = sender.getScrollX();
                mHwView.updateScrollX(scrollX);
                
                // Amazon端末では明示的に再描画する
                if (BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR) {
                    mHwView.invalidate();
                }

                // Each arrow is shown only while more content lies in its direction. INVISIBLE
                // keeps its layout space, and the null checks allow layouts without these arrows.
                if (null != srsButton) {
                    srsButton.setVisibility(sender.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
                }
                if (null != slsButton) {
                    slsButton.setVisibility(sender.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onLayouting(ExtHorizontalScrollView sender) {
                // This repeats the arrow update after layout, so the arrows are correct before the
                // first scroll.
                if (null != srsButton) {
                    srsButton.setVisibility(sender.canScrollRight() ? View.VISIBLE : View.INVISIBLE);
                }
                if (null != slsButton) {
                    slsButton.setVisibility(sender.canScrollLeft() ? View.VISIBLE : View.INVISIBLE);
                }
            }});

        // This runs last so the panel, the scroller, the handwriting view and the baseline button
        // all take the current height.
        setHeight(mCurPanelHeight);
    }

    public void disposeView(MazecIms context) {
        mHwView.disposeView(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (null != mHwView) {
            // onMeasure can run before initView, which is why the null check is needed. Afterwards
            // the view gets the width given by the measure spec.
            mHwView.setInitWidth(MeasureSpec.getSize(widthMeasureSpec));
        }
    }

    public HandWritingView getHwView() {
        return mHwView;
    }

    /**
     * 手書き表示領域の高さを取得
     * @return 手書き表示領域の高さ
     */
    public int getPanelHeight() {
        return mCurPanelHeight;
    }

    /**
     * 手書き表示領域の高さを設定
     * @param h 高さ
     */
    public void setHeight(int h) {
        // 筆記表示領域の高さを設定
        mCurPanelHeight = h;
        ViewGroup.LayoutParams params = getLayoutParams();
        // The layout params are null before the panel is attached to a parent. In that case only
        // the children are resized.
        if (null != params) {
            params.height = mCurPanelHeight;
            setLayoutParams(params);
        }
        // 筆記表示領域の子ビューのサイズを更新
        View child = findViewById(RHelper.getResource("id.handwriting_scroller"));
        params = child.getLayoutParams();
        params.height = mCurPanelHeight;
        child.setLayoutParams(params);
        mHwView.setHeight(mCurPanelHeight);

        // 基準線ボタンの位置を更新
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (null != mButtonBaseline) {
                // The baseline moves with the height, so the button is repositioned with its
                // current checked state.
                updateBaselineButton(mButtonBaseline.isChecked());
            }
        }
    }

    public void upBaseline(boolean isUpBaseline) {
        // The view moves its baseline first, so updateBaselineButton reads the new value.
        mHwView.upBaseline(isUpBaseline);
        updateBaselineButton(isUpBaseline);
    }

    /**
     * 基準線の位置を設定する.
     */
    private void updateBaselineButton(boolean isUpBaseline) {
        float baseline = mHwView.baseline();
        if (null != mButtonBaseline) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mButtonBaseline.getLayoutParams();
            if (isUpBaseline) {
                // For example, with baseline 300, button height 40 and density 2, "up" gives 300 -
                // 40 + 4 = 264, which puts the button's bottom just below the line. "Down" gives
                // 300 - 4 = 296, which puts its top just above the line. The result is truncated
                // to int.
                params.topMargin = (int) (baseline - mButtonHeight + 2 * MazecIms.getInstance().density);
            } else {
                params.topMargin = (int) (baseline - 2 * MazecIms.getInstance().density);
            }
            mButtonBaseline.setLayoutParams(params);
        }
    }

    /**
     * 表示手書きの表示ｘ座標を取得する.
     * @return 表示手書きの表示ｘ座標
     */
    public int getHwScrollX() {
        // The offset is read live from the scroller on each call.
        View scrollView = findViewById(RHelper.getResource("id.handwriting_scroller"));
        return scrollView.getScrollX();
    }

    /**
     * 筆記領域の高さを変更します
     * @param isHigherHwPanel true の場合、高い筆記表示領域の高さが使用されます
     */
    public void changePanelHeight(boolean isHigherHwPanel) {
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // Only tablets switch heights.
            setHeight(isHigherHwPanel ? mHigherPanelHeight : mLowerPanelHeight);
        }
    }

    void onStarting(MazecIms context) {
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // On tablets, the stored preference height is reapplied before the handwriting view
            // starts.
            setHeight(context.getPrefs().isHigherHwPanel ? mHigherPanelHeight : mLowerPanelHeight);
        }
        mHwView.starting(context);
    }

    void onReplacing() {
        mHwView.replacing();
    }

    void onClosing() {
        mHwView.closing();
    }

    /**
     * UIモード変更時に表示を更新する.
     */
    void onUIModeChanged(MazecIms context) {
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (null != mButtonBaseline) {
                // The baseline toggle is shown only in stroke input mode.
                mButtonBaseline.setVisibility(
                        (context.getInputMode() == MazecIms.INPUT_MODE_STROKE) ? View.VISIBLE : View.INVISIBLE);
            }
        }
        mHwView.onUIModeChanged(context);
        // GONE also removes the label's space from the layout when not re-editing.
        mInReeditLabel.setVisibility(context.isInReedit() ? View.VISIBLE : View.GONE);
    }

    /** ベースラインの位置を切り替える為のボタン */
    private ToggleImageView mButtonBaseline = null;
}
