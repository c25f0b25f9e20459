/*
 * Shows either a pen preview or an eraser icon inside a layout inflated at construction. For a
 * pen, a stroke preview bitmap is drawn into the preview image and an ink-dependent background is
 * set behind it. For an eraser, a fixed drawable is chosen by index. Click listeners are attached
 * to an inner button view, not to this frame.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtShapePenSettings;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.share.NtPenStyle;

/**
 * 詳細ウインドウのペン・消しゴム選択ボタン
 */
public class DetailSelectorButton extends FrameLayout {

	final private static float BUTTON_SIZE = 40f;

    /**
     * Eraser icons indexed by the id passed to setEraserImage, so the order here is the order of
     * eraser choices.
     */
    final private static int[] BAND_ERASER = {
        R.drawable.hover_icon_eraser_thin,
        R.drawable.hover_icon_eraser_nor,
        R.drawable.hover_icon_eraser_wide,
        R.drawable.hover_icon_eraser_clear,
    };
    /**
     * Number of eraser choices; valid eraser ids run from 0 to ERASER_BUTTONS - 1.
     */
    public static int ERASER_BUTTONS = BAND_ERASER.length;

    // ====================================
	// コンストラクタ
    // ====================================

	public DetailSelectorButton(Context context) {
		super(context);
		init(context);
	}

	public DetailSelectorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DetailSelectorButton(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
        // The inflated children are what every findViewById below relies on, so each constructor
        // must reach this call.
        inflate(getContext(), R.layout.dwindow_selector_button, this);
	}

    /**
     * Resolves the id against the master pen settings; if that yields null, the overload below
     * leaves the button unchanged.
     */
    public void setPenImage(int id) {
        NtPenSettings ps = NtShapePenSettings.getMasterPenSettings();
        setPenImage(ps.getPenAt(id));
    }

    public void setPenImage(NtPenStyle styleNew) {
        if (styleNew == null)
            return;

        ImageView s = (ImageView)findViewById(R.id.dwindow_select_preview);
        // The preview is drawn at half the button size, so 40 / 2 = 20 dip converted to pixels.
        float height  = CmUtils.dipToPx(BUTTON_SIZE / 2f);
        float density = CmUtils.getDisplayMetrics().density;
        float weight = HoverSelector.getPenPreviewWeight(styleNew);
        Bitmap bitmap = HoverSelector.CreatePenPreview(styleNew, weight, height, density, false);
        s.setImageBitmap(bitmap);
        s = (ImageView)findViewById(R.id.dwindow_select_background);
        s.setBackgroundResource(NtInkManager.penPreviewBackgroundId(
                styleNew.getLineColor(), styleNew.getInkColors()));
    }

    public void setEraserImage(int id) {
        ImageView s = (ImageView)findViewById(R.id.dwindow_select_preview);
        // An id outside 0..3 throws ArrayIndexOutOfBoundsException; the background set by
        // setPenImage is left as it was.
        s.setImageResource(BAND_ERASER[id]);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Forwards to the inner button so taps on that child reach the listener; the frame itself
        // gets no listener.
        findViewById(R.id.dwindow_select_button).setOnClickListener(listener);
    }
}
