/*
 * A white, centered label with auto-sized text, pinned to the top-right corner of a RelativeLayout
 * parent in a fixed 140x32 dp box. It starts invisible. show sets the text and background and
 * makes it visible, and hide makes it invisible again; both then ask the editor delegate, if one
 * exists, to reposition its score info view. Callers can add extra top and right offsets through
 * the setters, which rebuild the layout params at once.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;

public class ScEditLayerInfoView extends AppCompatTextView {

    private static final int LABEL_FONT_SIZE = 14;

    private static final int MARGIN_X = 5;
    private static final int MARGIN_Y = 5;

    public static final int PANEL_MARGIN_TOP = 10;
    public static final int PANEL_MARGIN_LEFT = 10;

    private static final int PANEL_HEIGHT = 32;
    private static final int PANEL_WIDTH = 140;

    public ScEditLayerInfoView(Context context) {
        super(context);
        
        setTextColor(Color.WHITE);

        // Text shrinks from 14sp down to 6sp in 1sp steps so that long labels still fit the
        // fixed-size panel.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_SP);
        setGravity(Gravity.CENTER);
        
        setPadding((int)CmUtils.dipToPx(MARGIN_X), (int)CmUtils.dipToPx(MARGIN_Y),
            (int)CmUtils.dipToPx(MARGIN_X), (int)CmUtils.dipToPx(MARGIN_Y));

        // The constructor can call this because field initializers have already run after super(),
        // so both extra margins are 0 here.
        this.setLayout();
        
        this.setVisibility(View.INVISIBLE);
        this.setClickable(true);
    }
    
    /**
     * Extra offsets are added unchanged to dipToPx results, so they are in the same pixel units,
     * not dp.
     */
    private int _rightMargin;
    private int _topMargin = 0;
    
    private void setLayout() {
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams((int)CmUtils.dipToPx(PANEL_WIDTH), (int)CmUtils.dipToPx(PANEL_HEIGHT));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // PANEL_MARGIN_LEFT is used as the gap from the parent's right edge; with no extra offset,
        // rightMargin is dipToPx(10).
        lp.rightMargin = _rightMargin + (int)(CmUtils.dipToPx(PANEL_MARGIN_LEFT));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.topMargin = _topMargin + (int)(CmUtils.dipToPx(PANEL_MARGIN_TOP));
        this.setLayoutParams(lp);
	}
    
    public void hide(){
    	this.setVisibility(View.INVISIBLE);
        INtEditor editor = NtEditorWindowController.editorDelegate();
        if (editor != null) {
            // This is called after the visibility change so the editor sees the new state when it
            // repositions.
            editor.updateScoreInfoViewPosition();
        }
    }

    public void show(String labelText, int nBackgroundColor) {
    	this.setText(labelText);
    	// nBackgroundColor is a color resource id resolved through getColor, not a packed ARGB
    	// value.
    	this.setBackgroundColor(this.getResources().getColor(nBackgroundColor));
    	this.setVisibility(View.VISIBLE);
        INtEditor editor = NtEditorWindowController.editorDelegate();
        if (editor != null) {
            editor.updateScoreInfoViewPosition();
        }
    }
    
    public int getTopMargin() {
    	return _topMargin;
    }
    
    public void setTopMargin(int topMargin) {
    	_topMargin = topMargin;
        this.setLayout();
    }
    
    public int getRightMargin() {
    	return _rightMargin;
    }
    
    public void setRightMargin(int rightMargin) {
    	_rightMargin = rightMargin;
        this.setLayout();
    }
}
