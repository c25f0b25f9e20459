/*
 * A centered text label that is pinned to the top-right corner of a RelativeLayout parent and
 * starts out invisible. show() sets the text and picks one of two border and text-color styles
 * depending on whether offline edit mode is on; both show() and hide() then ask the editor
 * delegate, if there is one, to reposition the score info view. Tapping the label opens a one-item
 * action menu when offline edit mode is already on, and otherwise starts offline edit mode on a
 * background task. Changing either margin rebuilds the layout params at once.
 */
package com.zenvitec.forSchool.offlineEdit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.video.R;

import java.util.ArrayList;

public class ScOfflineEditModeInfoView extends AppCompatTextView {

    private static final int PANEL_WIDTH = 140;
    private static final int PANEL_HEIGHT = 28;
    public static final int PANEL_MARGIN_LEFT = 10;
    public static final int PANEL_MARGIN_TOP = 10;
    private static final int EDIT_LAYER_PANEL_HEIGHT = 32;

    private static final int LABEL_FONT_SIZE = 11;
    private static final int MARGIN_X = 15;
    private static final int MARGIN_Y = 15;

    /**
     * Extra right offset added as-is to the converted dip margin in setLayout, so it is in pixels;
     * it is 0 until setRightMargin is called.
     */
    private int _rightMargin;
    /**
     * Extra top offset in pixels, stacked on top of the fixed dip offsets in getRealTopMargin.
     */
    private int _topMargin = 0;

    public ScOfflineEditModeInfoView(Context context) {
        super(context);

        this.setTextColor(getResources().getColor(R.color.black));
        this.setTextSize(LABEL_FONT_SIZE);
        this.setGravity(Gravity.CENTER);
        this.setPadding((int)CmUtils.dipToPx(MARGIN_X), (int)CmUtils.dipToPx(MARGIN_Y),
                (int)CmUtils.dipToPx(MARGIN_X), (int)CmUtils.dipToPx(MARGIN_Y));
        this.setClickable(true);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLabelTapped();
            }
        });
        // Both margin fields are still 0 here, so the first layout uses only the fixed dip
        // offsets.
        setLayout();
        setVisibility(View.INVISIBLE);
    }

    /**
     * Each call builds fresh params and replaces the old ones, so any layout params set elsewhere
     * on this view are lost. The right margin is _rightMargin plus 10dip, and the top margin comes
     * from getRealTopMargin.
     */
    private void setLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)CmUtils.dipToPx(PANEL_WIDTH), (int)CmUtils.dipToPx(PANEL_HEIGHT));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.rightMargin = getRightMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.topMargin = getRealTopMargin();
        this.setLayoutParams(layoutParams);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);

        // With no editor delegate, the visibility change still happens but nothing is
        // repositioned.
        INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
        if (editorDelegate != null) {
            editorDelegate.updateScoreInfoViewPosition();
        }
    }

    public void show(String text) {


        setText(text);
        setVisibility(View.VISIBLE);

        Resources resources = getResources();
        // Offline mode uses the second border with white text; otherwise the first border with red
        // text.
        if (ScOfflineEditManager.sharedInstance().isOfflineEditMode()) {
            setBackgroundResource(com.zenvitec.noteanytime.R.drawable.offline_edit_mode_info_view_border2);
            setTextColor(resources.getColor(R.color.white));
        }
        else {
            setBackgroundResource(com.zenvitec.noteanytime.R.drawable.offline_edit_mode_info_view_border);
            setTextColor(Color.parseColor("#CA3838"));
        }

        INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
        if (editorDelegate != null) {
            editorDelegate.updateScoreInfoViewPosition();
        }
    }

    public int getTopMargin() {
        return _topMargin;
    }

    /**
     * Each dip term is converted and truncated on its own, then summed. For example, with
     * _topMargin 0 this is px(10) + px(32) + px(10), which is 52dip, so the label sits below a
     * 32dip edit layer panel with a 10dip gap above and below it.
     */
    public int getRealTopMargin() {
        return getTopMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP) + (int)CmUtils.dipToPx(EDIT_LAYER_PANEL_HEIGHT) + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
    }

    /**
     * The new value takes effect immediately because setLayout reapplies the params.
     */
    public void setTopMargin(int topMargin) {
        _topMargin = topMargin;
        setLayout();
    }

    public int getRightMargin() {
        return _rightMargin;
    }

    /**
     * As with the top margin, the layout is rebuilt right away.
     */
    public void setRightMargin(int rightMargin) {
        _rightMargin = rightMargin;
        setLayout();
    }

    void handleLabelTapped() {

        final ScOfflineEditManager offlineEditManager = ScOfflineEditManager.sharedInstance();
        // When already in offline mode, a single-item menu opens below this label and the method
        // returns before any mode switch can start.
        if (offlineEditManager.isOfflineEditMode()) {
            NtEditorWindowController instance = NtEditorWindowController.getInstance();
            ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
            UiMenuItem item = new UiMenuItem();
            item.set_kind(UiMenuItem.MenuKind.NORMAL);
            item.set_captionid(com.zenvitec.noteanytime.R.string.MMJNT_LSTR_REFLECT_OFFLINE_EDIT_IF_ONLINE);
            items.add(item);
            instance.getEditorDelegate().getFxmanager().showActionMenu(items, this, CustomMenuView.MenuDirection.MENU_DOWN, true);

            return;
        }


        // startOfflineEditMode is posted to run on a background thread rather than on the UI
        // thread that delivered the tap.
        CmTaskManager.getInstance().ensureRunOnBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        offlineEditManager.startOfflineEditMode();
                    }
                },
                null,
                null);

    }
}
