/*
 * Runs a magnified writing pane docked at the bottom of the editor, paired with a frame rectangle
 * drawn over the main page and vertical margin lines shown on both the page and in the pane.
 * Showing the fragment binds it to the main sheet's viewport events, then loads system-wide
 * settings from user defaults and per-page margin positions from the page. Hiding it removes the
 * overlay views and unbinds. The left, right and next buttons move the frame, snapping to margin
 * lines, clamping to the scrollable area and then scrolling the page so the frame stays visible.
 * The close button also works as a drag handle that floats the pane upward. The editing area's
 * bottom margin tracks the docked pane's height.
 */
package com.zenvitec.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.ThicknessF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDetailWindowPositionService;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.dialog.DetailWindowSettings;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retained across activity recreation, so plain fields such as _height, _frameState and the
 * settings survive. Views and overlay objects are rebuilt in onActivityCreated and dropped in
 * onDestroyView.
 */
public class DetailWindow extends Fragment {
    /**
     * The boolean, float and width settings below are persisted as one map by
     * saveSettingsOnSystem. The width values are in dip.
     */
    private boolean _marginLineVisible = true;
    private boolean _autoScroll = true;
    private float _autoScrollInterval = 0.6f;
    private float _autoScrollAreaWidth = AUTOSCROLL_AREAWIDTH;

    /**
     * Distance in pixels the pane is lifted above its docked spot. Zero means docked, and
     * isFloating tests exactly that.
     */
    private float _floatingPos = 0;
    /**
     * Pixel form of 4dp. The pane's translationY is always -_floatingPos + _baseFloatingPos, so a
     * docked pane sits shifted down by this amount.
     */
    private int _baseFloatingPos;
    /**
     * Height in pixels chosen by the resize handle. Zero means the layout height is used; a
     * non-zero value is reapplied to a recreated view.
     */
    private int _height = 0;
    public static final float LINEFEED_WIDTH = 0.8f;
    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 100f;
    private float _lineFeedWidth = LINEFEED_WIDTH;
    private float _feedStepWidth = 1;
    private boolean _forceWindowStep = false;
    /**
     * Becomes true only after the canvas reports its first size. Until then, handle placement and
     * the sizing steps on show are skipped, because view heights are not yet valid.
     */
    private boolean _initSize = false;

    private View _main;
    private DetailView _canvas;
    private DetailFrame _frame;
    /**
     * Frame state saved in onDestroyView and handed to the next DetailFrame so its position
     * survives view recreation.
     */
    private Bundle _frameState;
    private DetailSelectorButton _selector;
    private DetailSelector _popup;
    private DetailAdditionalLineView _addView;
    /**
     * Parallel arrays of equal length, one line per x in _mx. _margin lines live in the activity's
     * main view over the page; _marginb lines live inside the pane.
     */
    private DetailMargin _margin[], _marginb[];
    /**
     * _mx holds margin x positions in page units. The other fields are per-gesture values captured
     * on ACTION_DOWN.
     */
    private float _mx[], _downY, _floatingPos0, _height0;
    private View _autoScrollArea;
    private boolean _moving;
    private float _minHeight;
    private float _maxHeight;

    /**
     * Sheet whose viewport events are subscribed. It is null while hidden or unbound, and several
     * methods assume it is set.
     */
    private NtNoteController _sheet;

    UiTimer _autoScrollTimer = null;

    public DetailWindow() {
        setRetainInstance(true);
    }

    /**
     * Tolerance in page units, so a frame already sitting on a line or edge does not count as
     * before or after it.
     */
    private static final float DETAILWINDOW_PRECISION = 0.001f;
    private static final float AUTOSCROLL_AREAWIDTH = 132f;
    private static final float AUTOSCROLL_INTERVAL = 0.6f;
    private static final float MIN_HEIGHT = 80f;
    private static final float MAX_HEIGHT_RESERVE = 200f;

    private static final float MARGIN_LEFT = 45f;
    private static final float MARGIN_RIGHT = 15f;
    private static final float HORIZONTAL_MOVE_RATIO = 0.8f;
    private static final float RIGHT_MOVE_STAY = 60f;
    private static final float DRAG_THRESHOLD = 10f;
    private static final float FLOATING_THRESHOLD = 10f;
    private static final float FLOATING_ALPHA = 0.80f;
    private static final float MARGIN_HANDLE_POS = 50f;
    private static final float BOTTOM_BORDER_HEIGHT = 4f;

    private static final String PROFKEY_MARGIN_LINE_VISIBLE = "marginLineVisible";
    private static final String PROFKEY_AUTOSCROLL = "autoScroll";
    private static final String PROFKEY_AUTOSCROLL_AREA_WIDTH = "autoScrollAreaWidth";
    private static final String PROFKEY_AUTOSCROLL_INTERVAL = "autoScrollInterval";
    private static final String PROFKEY_LINEFEED_WIDTH = "lineFeedWidth";
    private static final String PROFKEY_FEEDSTEP_WIDTH = "feedStepWidth";
    private static final String PROFKEY_FORCE_WINDOW_STEP = "forceWindowStep";

    public boolean isFloating() {
        return _floatingPos != 0;
    }

    /**
     * Inflates only; wiring waits for onActivityCreated, when the activity and the editor delegate
     * are available.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editor_dwindow, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A freshly inflated canvas has not been measured yet, so sizing work must wait for
        // onCanvasSizeChanged.
        _initSize = false;

        final INtEditor editor = NtEditorWindowController.editorDelegate();
        final View view = getView();

        view.findViewById(R.id.dwindow_close).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchCloseButton(v, event);
            }
        });

        view.findViewById(R.id.dwindow_pen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-selecting the current mode is ignored. Otherwise the change goes through the
                // command manager, and the toggle state is set by updateNoteMode via the
                // CMD_SET_NOTEMODE case of notifySelectCommand.
                if (_sheet.getNoteMode() == NoteMode.PEN) return;
                CmContext ex = new CmContext();
                ex.setExtData("index", NoteMode.PEN);
                execCommand(NtCommand.CMD_SET_NOTEMODE, ex);
            }
        });
        updateShapePenModeButton();

        final ImageButton eraserButton = (ImageButton)view.findViewById(R.id.dwindow_eraser);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_sheet.getNoteMode() == NoteMode.ERASER) return;
                CmContext ex = new CmContext();
                ex.setExtData("index", NoteMode.ERASER);
                execCommand(NtCommand.CMD_SET_NOTEMODE, ex);
            }
        });
        // The eraser glyph is drawn at 0.8 scale, while undo and redo use full scale.
        setButtonImage(eraserButton, R.drawable.bar_hover_eraser, R.string.MMJNT_LSTR_ICON_TEXT_ERASE, 0.8f);

        final ImageButton undoButton = (ImageButton)view.findViewById(R.id.dwindow_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execCommand(NtCommand.CMD_UNDO, null);
            }
        });
        setButtonImage(undoButton, R.drawable.bar_btn_undo, R.string.MMJNT_LSTR_ICON_TEXT_UNDO, 1.0f);

        final ImageButton redoButton = (ImageButton)view.findViewById(R.id.dwindow_redo);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execCommand(NtCommand.CMD_REDO, null);
            }
        });
        setButtonImage(redoButton, R.drawable.bar_btn_redo, R.string.MMJNT_LSTR_ICON_TEXT_REDO, 1.0f);

        view.findViewById(R.id.dwindow_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveLeftFrame();
            }
        });

        view.findViewById(R.id.dwindow_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveRightFrame();
            }
        });

        view.findViewById(R.id.dwindow_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNextFrame();
            }
        });

        // The dialog gets a copy of the current settings. Only an OK close copies them back and
        // writes them to user defaults; a cancel leaves every field untouched.
        view.findViewById(R.id.dwindow_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                final DetailWindowSettings dlg = new DetailWindowSettings();
                setSettingsToDialog(dlg);
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                    @Override
                    public void onDialogClosed(String tag, Bundle params, boolean ok) {
                        if (ok) {
                            getSettingsFromDialog(dlg);
                            saveSettingsOnSystem();
                        }
                    }
                });
                dlg.show(fm, "dwindow_option");
            }
        });

        view.findViewById(R.id.dwindow_resize).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onResize(v, event);
            }
        });

        _selector = (DetailSelectorButton)view.findViewById(R.id.dwindow_select);
        _selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelector();
            }
        });

        _main = view.findViewById(R.id.dwindow_main);
        _autoScrollArea = view.findViewById(R.id.dwindow_autoscroll_area);
        _addView = (DetailAdditionalLineView)view.findViewById(R.id.dwindow_additional_line_view);
        _addView.init(this);

        _canvas = (DetailView)view.findViewById(R.id.dwindow_view);
        _canvas.setOnSizeChangedListener(new DetailView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(DetailView sender, int w, int h) {
                onCanvasSizeChanged(sender, w, h);
            }
        });

        // Restores a height chosen by an earlier resize, since the retained fragment keeps _height
        // while the view is rebuilt.
        if (_height != 0) _main.getLayoutParams().height = _height;

        _baseFloatingPos = (int)CmUtils.dipToPx(4);

        Viewport vp = editor.getViewport();
        _frame = new DetailFrame(editor.getActivity());
        // Passing _frameState restores the frame position saved by a previous onDestroyView; it is
        // null on the very first creation.
        _frame.init(this, vp, _frameState);

        _canvas.init(this);

        // onHiddenChanged does not fire for the initial state, so the show or hide logic is
        // applied once here.
        handleHiddenChanged(isHidden());
    }

    /**
     * Builds a 40dp square icon: the source image is recoloured to a fixed dark grey, then
     * combined with its localized label at the given scale.
     */
    void setButtonImage(ImageButton button, int image, int label, float scale) {
        int w = (int)CmUtils.dipToPx(40);
        int h = (int)CmUtils.dipToPx(40);
        Bitmap src = HoverCm.getRealSizeImage(image);
        String lbl = CmUtils.loadString(label);
        Bitmap icon = HoverCm.makeMaskImage(src, Color.argb(255, 69, 75, 84));
        Bitmap b = HoverCm.makeModeImage(icon, scale, lbl, w, h, false);
        button.setImageBitmap(b);
    }

    /**
     * Unbinds before the views go away so sheet events cannot reach disposed views. The frame
     * state is saved into a reused bundle, and margins are dropped so loadSettingsOnPage creates
     * fresh ones.
     */
    public void onDestroyView() {
        super.onDestroyView();

        unbind();

        _popup = null;

        if (_canvas != null) {
            _canvas.dispose();
            _canvas = null;
        }

        if (_frame != null) {
            if (_frameState == null) {
                _frameState = new Bundle();
            }
            _frame.saveState(_frameState);
            _frame = null;
        }

        _margin = null;
        _marginb = null;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        handleHiddenChanged(hidden);
    }

    /**
     * Requires both the frame and the activity's R.id.main container; without either nothing is
     * attached, so nothing is done.
     */
    private void handleHiddenChanged(boolean hidden) {
        FragmentActivity a = getActivity();

        final ViewGroup parent = (ViewGroup)a.findViewById(R.id.main);

        if (_frame == null || parent == null) return;
        ViewGroup vp = (ViewGroup)getView().findViewById(R.id.dwindow_main);

        if (hidden) {
            // Without a bound sheet nothing was attached on show, so there is nothing to remove.
            if (_sheet == null) return;
            parent.removeView(_frame);

            if (_margin != null) {
                for (DetailMargin m : _margin) {
                    parent.removeView(m);
                }
            }

            if (_marginb != null) {
                for (DetailMargin m : _marginb) {
                    vp.removeView(m);
                }
            }

            _canvas.hideViewport();

            unbind();

            // With hide true the editing area's bottom margin goes back to 0, because the pane no
            // longer covers it.
            adjustEditingArea(hidden);

            if (!CmUtils.isTabletSize(a)) {
                // スマートフォンサイズのとき消した部品を戻す。
                final NtEditorWindowController editor = NtEditorWindowController.getInstance();
                if (editor != null)
                {
                    editor.hover_show();
                    NtEditorWindowController.showEditorBars();
                    NtEditorWindowController.showBottomBars();
                }
            }
            else
            {
                NtEditorWindowController.getInstance().getEditorDelegate().updateDetailAndViewModeButton();
            }
        } else {
            // Show path. It bails out when there is no editor or main sheet, leaving the fragment
            // visible but without overlays.
            final NtEditorWindowController editor = NtEditorWindowController.getInstance();

            if (editor == null) return;
            final NtNoteController sheet = editor.getMainSheet();
            if (sheet == null) return;

            parent.addView(_frame);

            // bind must come before the calls below, since showViewport, loadSettingsOnPage and
            // updateNoteMode all read _sheet.
            bind(sheet);
            _canvas.showViewport(_sheet);
            // System settings load before updateNoteMode and loadSettingsOnPage because both read
            // _autoScroll and _marginLineVisible.
            loadSettingsOnSystem();
            updateNoteMode(_sheet.getNoteMode());
            updateButtonState();
            setAutoScrollAreaWidth(_autoScrollAreaWidth);
            loadSettingsOnPage();
            // On a first show this work waits for onCanvasSizeChanged. On later shows the canvas
            // is already measured, so the size-dependent steps run here instead.
            if (_initSize) {
                adjustEditingArea(hidden);

                _frame.notifyZoomChanged();
                updatePartsPosition();
                _addView.invalidate();
            }

            if (!CmUtils.isTabletSize(a)) {
                // スマートフォンサイズのとき編集に影響する部品を消す。
                editor.hover_hide();
                NtEditorWindowController.hideEditorBars();
                NtEditorWindowController.hideBottomBars();
            }
            else
            {
                editor.getEditorDelegate().updateDetailAndViewModeButton();
            }

            if (_popup != null) {
                _popup.updateAll();
            }
        }
    }

    /**
     * Does nothing while hidden. Otherwise it posts to the UI thread, rebuilds the pane's viewport
     * from the sheet and reloads the page's margin lines, as after a paper size change.
     */
    public void refresh() {
        if (this.isHidden()) return;

        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                cancelWriting();
                if (_sheet == null) return;
                _canvas.hideViewport();
                _canvas.showViewport(_sheet);
                loadSettingsOnPage();
            }
        });
    }

    /**
     * The editing root's bottom margin becomes the pane's height minus the 4dp offset while the
     * pane is shown and docked, and 0 when it is hidden or floating. For example, a 400px pane
     * with an 8px offset gives a bottom margin of 392px.
     */
    private void adjustEditingArea(boolean hide) {
        final INtEditor editor = NtEditorWindowController.editorDelegate();
        if (editor == null) return;

        int h = (!hide && !isFloating()) ? (getView().getHeight() - _baseFloatingPos) : 0;

        final ViewGroup root = (ViewGroup)editor.getActivity().findViewById(R.id.editing_area_root);
        ((ViewGroup.MarginLayoutParams)root.getLayoutParams()).bottomMargin = h;
        root.requestLayout();
    }

    /**
     * Returns false when no sheet is bound or the command is not consumed.
     * CMD_PEN_SETTINGS_CHANGED and CMD_SHAPE_PEN_MODECHANGE refresh the pen button but still
     * report false.
     */
    public boolean notifySelectCommand(NtCommand cmd, int param) {
        if (_sheet == null) {
            return false;
        }

        boolean ret = true;
        switch(cmd) {
            case CMD_SET_NOTEMODE:
                cancelWriting();
                closeSelector();
                // The int parameter is turned back into a NoteMode by NoteMode.valueOf.
                updateNoteMode(NoteMode.valueOf(param));
                break;

            case CMD_SELECTPEN:
                cancelWriting();
                selectPen(param);
                updateShapePenModeButton();
                break;

            case CMD_SELECTERASER:
                cancelWriting();
                selectEraser(param);
                break;

            case CMD_PEN_UPDATE:
                onPenStyleChanged(param);
                break;

            case CMD_PEN_SETTINGS_CHANGED:
            case CMD_SHAPE_PEN_MODECHANGE:
                updateShapePenModeButton();
                ret = false;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Only undo and redo are mirrored. Updates are posted with safeRunOnUIThreadAsync, so the
     * calling thread does not matter.
     */
    public void notifyEnableCommand(NtCommand cmd, boolean enabled) {
        switch (cmd) {
            case CMD_UNDO:
                enableButtonOnUIThread(R.id.dwindow_undo, enabled);
                break;
            case CMD_REDO:
                enableButtonOnUIThread(R.id.dwindow_redo, enabled);
                break;
        }
    }

    /**
     * Quietly skips when the view is gone. A disabled button is also drawn at half opacity.
     */
    private void enableButton(int id, boolean enable) {
        View v = getView();
        if (v==null) return;
        View but = v.findViewById(id);
        but.setEnabled(enable);
        but.setAlpha(enable ? 1 : 0.5f);
    }

    private void enableButtonOnUIThread(final int id, final boolean enable) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                enableButton(id, enable);
            }
        });
    }

    /**
     * Pulls the current undo and redo state on show, since enable notifications sent while hidden
     * were not kept.
     */
    private void updateButtonState() {
        NtCommandManager cm = NtEditorWindowController.getInstance().getCommandManager();

        enableButton(R.id.dwindow_undo, cm.isCommandEnabled(NtCommand.CMD_UNDO));
        enableButton(R.id.dwindow_redo, cm.isCommandEnabled(NtCommand.CMD_REDO));
    }

    /**
     * For PEN or ERASER it sets the toggle and reapplies the current index from system settings to
     * the selector. Any other mode leaves the toggles as they are. Auto-scroll visibility is
     * recomputed each time, because it depends on draw mode.
     */
    private void updateNoteMode(NoteMode mode) {
        _canvas.updateNoteMode(mode);

        View v = getView();
        View pen = v.findViewById(R.id.dwindow_pen);
        View eraser = v.findViewById(R.id.dwindow_eraser);

        switch (mode) {
            case PEN: {
                pen.setSelected(true);
                eraser.setSelected(false);
                NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
                selectPen(settings.getCurrentIndex());
            }
            break;
            case ERASER: {
                pen.setSelected(false);
                eraser.setSelected(true);
                NtEraserSettings settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
                selectEraser(settings.getCurrentIndex());
            }
            break;
            default:
                break;
        }
        updateAutoScrollAreaVisibility();
    }

    /**
     * Posted to the frame so it runs after the current layout pass, when the pane and parent
     * heights are final.
     */
    private void onCanvasSizeChanged(DetailView sender, final int w, final int h) {
        _frame.post(new Runnable() {
            @Override
            public void run() {
                _initSize = true;

                updateFloatingPos();
                adjustEditingArea(false);

                // The frame's width in page units ranges from w/MAX_ZOOM to w/MIN_ZOOM, and its
                // height follows from the canvas aspect. For example, w=800 and h=200 allow widths
                // from 8 to 800 with a ratio of 0.25.
                _frame.setWidthRange(w/MAX_ZOOM, w/MIN_ZOOM);
                _frame.setRatio((float)h/(float)w);

                updatePartsPosition();
                updateMarginHandlePosition();
            }
        });
    }

    /**
     * Clamps the frame to the visible page area before repositioning it. Margin lines are moved
     * only while visible; hidden ones get positioned when setMarginLineVisible shows them again.
     */
    private void updatePartsPosition() {
        _frame.adjustPosition(getVisibleArea());
        _frame.updatePosition();
        updateAutoScrollAreaVisibility();

        if (_marginLineVisible) {
            for (DetailMargin v : _margin) {
                v.updatePosition();
            }

            for (DetailMargin v : _marginb) {
                v.updatePosition();
            }
        }
    }

    /**
     * force is used after margin views are rebuilt, so new views get the right visibility even
     * when the flag did not change. Both margin arrays must already exist.
     */
    private void setMarginLineVisible(boolean b, boolean force) {
        if ((!force) && b == _marginLineVisible) return;
        _marginLineVisible = b;

        int vis = b ? View.VISIBLE : View.GONE;

        for (DetailMargin v : _margin) {
            v.setVisibility(vis);
        }

        for (DetailMargin v : _marginb) {
            v.setVisibility(vis);
        }

        if (!b) return;

        for (DetailMargin v : _margin) {
            v.updatePosition();
        }

        for (DetailMargin v : _marginb) {
            v.updatePosition();
        }

        updateMarginHandlePosition();
    }

    /**
     * The handle on the page lines is placed 50dp above the pane's top edge, in pane coordinates,
     * then mapped into R.id.main. When floating, pane bottom is parentH - _floatingPos and pane
     * top is that minus (viewH - base). If the gap below the pane is larger than the space above
     * it, the handle goes 50dp below the pane instead. For example, parent 1000, view 300, base 8,
     * float 500: top is 208, and since 500 > 208 it moves below.
     */
    public void updateMarginHandlePosition() {
        if (!_initSize) return;

        float y = -CmUtils.dipToPx(MARGIN_HANDLE_POS);

        if (isFloating()) {
            final View view = getView();
            View parent = (View)view.getParent();

            float h = parent.getHeight() - _floatingPos;
            float bottom = h - (view.getHeight() - _baseFloatingPos);

            if (_floatingPos > bottom) {
                y = view.getHeight() - _baseFloatingPos - y;
            }
        }

        ViewGroup root = (ViewGroup)getActivity().findViewById(R.id.main);
        PointF pt = CmUtils.transformPoint(new PointF(0, y), getView(), root);

        for (DetailMargin v : _margin) {
            v.setHandlePosition(pt.y);
        }
    }

    /**
     * Keeps the pane's target rectangle, its margin lines and the auto-scroll area in step with
     * the frame's new rectangle.
     */
    public void onFramePositionChanged(RectF rc) {
        _canvas.setTargetRect(rc);

        if (_marginb != null) {
            for (DetailMargin m : _marginb) {
                m.updatePosition();
            }
        }

        updateAutoScrollAreaVisibility();
        _addView.invalidate();
    }

    /**
     * Reads the page-side lines, sorts them and stores them on the page, then copies the sorted
     * values into the pane lines by index.
     */
    public void onMarginPositionChanged() {
        // overwrite the latest values
        saveSettingsOnPage();

        final int N = _marginb.length;
        for (int i=0; i<N; i++) {
            _marginb[i].setPosition(_mx[i]);
        }
    }

    public void requestAdjustPosition() {
        _frame.adjustPosition(getVisibleArea());
    }

    /**
     * Passing through stage coordinates makes the viewport's scroll offset count, so the result is
     * the visible part of the page in sprite (page) units.
     */
    private RectF getVisibleArea() {
        final Viewport vp = NtEditorWindowController.editorDelegate().getViewport();

        // スクロールオフセットの影響を受けるように
        // いったんステージ座標でわたす。
        RectF rc = new RectF(0, 0, vp.getWidth(), vp.getHeight());
        rc = vp.viewportToStage(rc);

        return vp.getStage().stageToSprite(rc);
    }

    /**
     * Content offsets are in pixels, so each is divided by the zoom. The right and bottom edges
     * add the viewport size, turning them into far-edge limits. For example, scale 2, max offset
     * 600 and viewport width 800 give a right limit of (600+800)/2 = 700.
     */
    private RectF getScrollableArea() {
        final Viewport vp = NtEditorWindowController.editorDelegate().getViewport();
        float scale = vp.getZoomScale();

        RectF rcScroll = vp.getMinMaxContentOffset();
        rcScroll.left /= scale;
        rcScroll.top /= scale;
        rcScroll.right = (rcScroll.right + vp.getWidth()) / scale;
        rcScroll.bottom = (rcScroll.bottom + vp.getHeight()) / scale;

        return rcScroll;
    }

    /**
     * Silently ignored when no editor window controller exists.
     */
    private void execCommand(NtCommand cmd, CmContext ex) {
        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if (editor == null) return;

        editor.getCommandManager().execCommand(cmd, ex);
    }

    /**
     * Copies page-side line positions into _mx by index; both arrays are assumed to be the same
     * length.
     */
    private void getMargins() {
        int N = _margin.length;
        for (int i=0; i<N; i++) {
            _mx[i] = _margin[i].getPosition();
        }
    }

    public RectF getPosition() {
        return _frame.getPosition();
    }

    public float getFeedStep() {
        return _feedStepWidth;
    }

    public boolean isForceWindowStep() {
        return _forceWindowStep;
    }

    /**
     * The target is left minus 0.8 of the width. It stops at x=0 if it would cross it, then at the
     * nearest margin line between the target and the current left, either for the left edge or so
     * that the right edge lands on the line (x - width). Finally it is clamped to the scroll area.
     * For example, left 300, width 200 gives a target of 140, and a line at 250 stops it at 250.
     */
    public void moveLeftFrame() {
        cancelWriting();
        clearAutoScrollTimer();
        _canvas.resetMaxTouchX();

        RectF rcScroll = getScrollableArea();
        RectF rc = _frame.getPosition();
        float frameWidth = rc.width();
        float frameToX = rc.left - frameWidth * HORIZONTAL_MOVE_RATIO;

        if (frameToX < 0 && 0 < rc.left-DETAILWINDOW_PRECISION) {
            // 左の縦線は移動できるなら線上に止める。
            frameToX = 0;
        }

        if (_marginLineVisible) {
            getMargins();

            for (float frameFromX : _mx) {
                if (frameToX < frameFromX && frameFromX < rc.left-DETAILWINDOW_PRECISION) {
                    frameToX = frameFromX;
                }

                float frameFromXRight = frameFromX - frameWidth;

                if (frameToX < frameFromXRight && frameFromXRight < rc.left-DETAILWINDOW_PRECISION) {
                    frameToX = frameFromXRight;
                }
            }
        }

        if (frameToX < rcScroll.left) {
            frameToX = rcScroll.left;
        }

        rc.left = frameToX;
        rc.right = rc.left + frameWidth;
        _frame.setPosition(rc);
        scrollIntoFrame();
    }

    /**
     * If the furthest touch in the pane passed 60dp, the frame advances by (maxTouchX - 60dp) /
     * zoom so the last writing ends up 60dp from the pane's left. Otherwise it advances 0.8 of its
     * width. For example, touch 500px, 60dp = 120px and zoom 2 give an advance of 190 units. The
     * snapping mirrors moveLeftFrame, taking the nearest line ahead, and the right edge is clamped
     * to the scroll limit.
     */
    public void moveRightFrame() {
        cancelWriting();
        clearAutoScrollTimer();

        float moveStay = _canvas.getMaxTouchX();
        _canvas.resetMaxTouchX();

        RectF rcScroll = getScrollableArea();
        RectF rc = _frame.getPosition();
        float frameWidth = rc.width();
        float width = CmUtils.dipToPx(RIGHT_MOVE_STAY);
        // The zoom converts the pane's pixel distance back into page units.
        float frameToX = moveStay > width ? rc.left + (moveStay - width) / _canvas.getZoom() : rc.left + HORIZONTAL_MOVE_RATIO * frameWidth;

        if (rc.left+DETAILWINDOW_PRECISION < 0 && 0 < frameToX) {
            // 左の縦線は移動できるなら線上に止める。
            frameToX = 0;
        }

        if (_marginLineVisible) {
            getMargins();

            for (float frameFromX : _mx) {
                if (rc.left+DETAILWINDOW_PRECISION < frameFromX && frameFromX < frameToX) {
                    frameToX = frameFromX;
                }

                float frameFromXRight = frameFromX - frameWidth;

                if (rc.left+DETAILWINDOW_PRECISION < frameFromXRight && frameFromXRight < frameToX) {
                    frameToX = frameFromXRight;
                } 
            }
        }

        if (frameToX + frameWidth > rcScroll.right) {
            frameToX = rcScroll.right - frameWidth;
        }

        rc.left = frameToX;
        rc.right = rc.left + frameWidth;
        _frame.setPosition(rc);
        scrollIntoFrame();
    }

    /**
     * The position service computes the next top-left from the feed settings, margins and the
     * page's horizontal lines. The frame keeps its size and is only offset.
     */
    public void moveNextFrame() {
        cancelWriting();
        clearAutoScrollTimer();

        _canvas.resetMaxTouchX();

        RectF rc = _frame.getPosition();

        NtDetailWindowPositionService.NtDetailWindowContext context = createContext();
        PointF pt = positionService().nextFrame(context);

        rc.offset(pt.x - rc.left, pt.y - rc.top);

        _frame.setPosition(rc);
        scrollIntoFrame();
    }

    /**
     * Reserves the top app bar's height as a blank margin so the frame does not end up scrolled
     * underneath the bar.
     */
    private void scrollIntoFrame() {
        ThicknessF blankMargin = new ThicknessF();
        INtEditor editor = NtEditorWindowController.editorDelegate();
        blankMargin.top = editor.getTopAppBarHeight();
        RectF rect = _frame.getPosition();
        _sheet.getCurrentPage().scrollRectToVisible(rect, false, blankMargin);
    }

    /**
     * Pages keep their own line positions. With fewer than two stored, it uses 45 and paperWidth -
     * 15, so a 600-wide page gets 45 and 585. Old views are detached and reused by index, and any
     * extra ones are created. Views beyond the new count stay detached and are dropped. Every line
     * gets a range of 0 to paper width.
     */
    public void loadSettingsOnPage() {
        List<Object> lines;
        float w;
        {
            final NtPageController page = _sheet.getCurrentPage();
            lines = page.getDwLines();
            w = page.getPaperWidth();
        }

        // N is at least 2, which createContext relies on when it reads _margin[0] and _margin[1].
        final int N = (lines != null && lines.size() >= 2) ? lines.size() : 2;

        if (lines != null && lines.size() >= 2) {
            _mx = new float[N];
            for (int i=0; i<N; i++) {
                _mx[i] = CmUtils.toFloat(lines.get(i));
            }
        } else {
            _mx = new float[2];
            _mx[0] = MARGIN_LEFT;
            _mx[1] = w - MARGIN_RIGHT;
        }

        final INtEditor editor = NtEditorWindowController.editorDelegate();
        final Viewport vp = editor.getViewport();
        final Viewport vpB = _canvas.getViewport();
        final ViewGroup parent = (ViewGroup)editor.getActivity().findViewById(R.id.main);
        final ViewGroup backParent = (ViewGroup)getView().findViewById(R.id.dwindow_main);

        if (_margin != null) {
            for (DetailMargin v : _margin) {
                parent.removeView(v);
            }
        }

        if (_marginb != null) {
            for (DetailMargin v : _marginb) {
                backParent.removeView(v);
            }
        }

        DetailMargin back[] = _margin;
        DetailMargin backB[] = _marginb;

        int bN = (back == null) ? 0 : back.length;

        _margin = new DetailMargin[N];
        _marginb = new DetailMargin[N];

        for (int i=0; i<N; i++) {
            if (i < bN) {
                _margin[i] = back[i];
            } else {
                _margin[i] = new DetailMargin(editor.getActivity());
                _margin[i].init(this, vp, true);
            }

            parent.addView(_margin[i]);
            _margin[i].setRange(0, w);
            _margin[i].setPosition(_mx[i]);

            if (i < bN) {
                _marginb[i] = backB[i];
            } else {
                _marginb[i] = new DetailMargin(editor.getActivity());
                _marginb[i].init(this, vpB, false);
            }

            backParent.addView(_marginb[i]);
            _marginb[i].setRange(0, w);
            _marginb[i].setPosition(_mx[i]);
        }
        setMarginLineVisible(_marginLineVisible, true);
        _addView.invalidate();
    }

    /**
     * Stored in ascending order whatever order the user dragged the lines into.
     */
    public void saveSettingsOnPage() {
        getMargins();

        Arrays.sort(_mx);

        final NtPageController page = _sheet.getCurrentPage();

        List<Object> lines = new ArrayList<Object>();

        for (float f : _mx) lines.add(f);
        page.setDwLines(lines);
    }

    /**
     * When no saved map exists, the current values stay. Each missing key keeps its current value,
     * except forceWindowStep, which falls back to false.
     */
    public void loadSettingsOnSystem() {
        @SuppressWarnings("unchecked")    // prevent Warning
        Map<String, Object> pf = (Map<String, Object>) NtUserDefaults.getInstance().getMapValue("DetailWindowSettings");
        if (pf == null) {
            return;
        }

        _lineFeedWidth = CmUtils.toFloat(pf.get(PROFKEY_LINEFEED_WIDTH), _lineFeedWidth);
        _feedStepWidth = CmUtils.toFloat(pf.get(PROFKEY_FEEDSTEP_WIDTH), _feedStepWidth);
        _forceWindowStep = CmUtils.toBool(pf.get(PROFKEY_FORCE_WINDOW_STEP), false);
        _marginLineVisible = CmUtils.toBool(pf.get(PROFKEY_MARGIN_LINE_VISIBLE), _marginLineVisible);
        _autoScroll = CmUtils.toBool(pf.get(PROFKEY_AUTOSCROLL), _autoScroll);
        _autoScrollAreaWidth = CmUtils.toFloat(pf.get(PROFKEY_AUTOSCROLL_AREA_WIDTH), _autoScrollAreaWidth);
        _autoScrollInterval = CmUtils.toFloat(pf.get(PROFKEY_AUTOSCROLL_INTERVAL), _autoScrollInterval);
    }

    /**
     * Writes the whole settings map every time, so keys absent here would disappear from the
     * stored profile.
     */
    public void saveSettingsOnSystem() {
        final NtUserDefaults profile = NtUserDefaults.getInstance();

        final Map<String, Object> pf = new HashMap<String, Object>();

        pf.put(PROFKEY_LINEFEED_WIDTH, _lineFeedWidth);
        pf.put(PROFKEY_FEEDSTEP_WIDTH, _feedStepWidth);
        pf.put(PROFKEY_FORCE_WINDOW_STEP, _forceWindowStep);
        pf.put(PROFKEY_MARGIN_LINE_VISIBLE, _marginLineVisible);
        pf.put(PROFKEY_AUTOSCROLL, _autoScroll);
        pf.put(PROFKEY_AUTOSCROLL_AREA_WIDTH, _autoScrollAreaWidth);
        pf.put(PROFKEY_AUTOSCROLL_INTERVAL, _autoScrollInterval);

        profile.setValue("DetailWindowSettings", pf);
    }

    /**
     * Goes through the setters where views must follow: margin line visibility and the auto-scroll
     * area's pixel width.
     */
    private void getSettingsFromDialog(DetailWindowSettings dlg) {
        _lineFeedWidth = dlg.getLineFeedWidth();
        _feedStepWidth = dlg.getFeedStepWidth();
        _forceWindowStep = dlg.getForceWindowStep();
        setMarginLineVisible(dlg.isMarginLineVisible(), false);
        _autoScroll = dlg.isAutoScroll();
        setAutoScrollAreaWidth(dlg.getAutoScrollAreaWidth());
        _autoScrollInterval = dlg.getAutoScrollInterval();

        updateAutoScrollAreaVisibility();
        _addView.invalidate();
    }

    private void setSettingsToDialog(DetailWindowSettings dlg) {
        dlg.setLineFeedWidth(_lineFeedWidth);
        dlg.setFeedStepWidth(_feedStepWidth);
        dlg.setForceWindowStep(_forceWindowStep);
        dlg.setMarginLineVisible(_marginLineVisible);
        dlg.setAutoScroll(_autoScroll);
        dlg.setAutoScrollAreaWidth(_autoScrollAreaWidth);
        dlg.setAutoScrollInterval(_autoScrollInterval);
        // The dialog is told whether the current page's form defines horizontal line info.
        dlg.setHasHLines(NtEditorWindowController.getInstance().getMainSheet().getCurrentPage().formPosData().hLinesInfo() != null);
    }

    /**
     * One-shot move to the right after the interval in seconds, for example 0.6 s as 600 ms. It is
     * armed only when auto-scroll is on, the area is visible and the furthest touch reached the
     * area's left edge, mapped into the pane viewport's coordinates. Re-arming cancels any pending
     * move first.
     */
    public void startAutoScrollTimer() {
        clearAutoScrollTimer();

        if (!_autoScroll) return;

        if (_autoScrollArea.getVisibility() != View.VISIBLE) return;
		
		final PointF pt = CmUtils.transformPoint(new PointF(0,0), _autoScrollArea, _canvas.getViewport());

        if (_canvas.getMaxTouchX() < pt.x) return;

        _autoScrollTimer = new UiTimer();
        _autoScrollTimer.schedule(new Runnable() {
            public void run() {
                moveRightFrame();
            }
        }, (long)(_autoScrollInterval*1000));
    }

    public void clearAutoScrollTimer() {
        if (_autoScrollTimer != null) {
            _autoScrollTimer.cancel();
            _autoScrollTimer = null;
        }
    }

    /**
     * Shown only with auto-scroll on, in draw mode, and while the frame's right edge is short of
     * the paper's right edge, so there is room to advance.
     */
    private void updateAutoScrollAreaVisibility() {
        boolean visible = false;

        if (_autoScroll) {
            if (_canvas.isDrawMode()) {
                RectF rc = _frame.getPosition();
                final NtPageController page = _sheet.getCurrentPage();
                visible = (rc.right < page.getPaperWidth() - DETAILWINDOW_PRECISION);
            }
        }

        _autoScrollArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The dip value is kept for saving, and the pixel width is applied to the layout.
     */
    private void setAutoScrollAreaWidth(float dip) {
        _autoScrollAreaWidth = dip;
        ViewGroup.LayoutParams lp = _autoScrollArea.getLayoutParams();
        lp.width = (int)CmUtils.dipToPx(dip);
        _autoScrollArea.requestLayout();
    }

    /**
     * Raw screen Y is used so moving the handle does not skew the delta. Dragging up grows the
     * pane: height0 - dy, clamped. For example, 300px dragged up 50px gives 350px. If max ends up
     * below min, min wins. The canvas size stays fixed during the drag, and the frame's height is
     * recomputed on release.
     */
    private boolean onResize(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateMinMaxHeight();

                _height0 = _main.getHeight();
                _downY = event.getRawY();
                _canvas.fixSize(true);
                v.setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - _downY;
                _main.getLayoutParams().height = _height = (int)Math.max(Math.min(_height0-dy, _maxHeight), _minHeight);
                _main.requestLayout();
                return true;

            case MotionEvent.ACTION_UP:
                _frame.calcHeightFromWidth();
                _canvas.fixSize(false);
                v.setPressed(false);
                return true;
        }

        return false;
    }

    /**
     * A tap closes the window. Movement past 10dp turns the gesture into a drag that floats the
     * pane.
     */
    private boolean onTouchCloseButton(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _moving = false;
                // Inverts the translation formula: translationY = -pos + base, so pos =
                // -translationY + base, which is 0 for a docked pane.
                _floatingPos0 = -getView().getTranslationY() + _baseFloatingPos;
                _downY = event.getRawY();
                v.setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - _downY;

                if (!_moving) {
                    if (Math.abs(dy) < CmUtils.dipToPx(DRAG_THRESHOLD)) {
                        return true;
                    }
                    _moving = true;

                    // ドラッグを始めたら半透明にする。
                    getView().findViewById(R.id.dwindow_base).setAlpha(FLOATING_ALPHA);
                }

                _floatingPos = _floatingPos0 - dy;
                getView().setTranslationY(-_floatingPos + _baseFloatingPos);
                return true;

            case MotionEvent.ACTION_UP:
                if (_moving) {
                    updateFloatingPos();
                    updateMarginHandlePosition();
                    boolean wasFloating = (_floatingPos0 != 0);
                    // The editing area's margin only needs to change when the pane switches
                    // between docked and floating.
                    if (isFloating() != wasFloating) adjustEditingArea(false);
                } else {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    INtEditor editor = NtEditorWindowController.editorDelegate();
                    if (editor != null) editor.closeDetailWindow();	// 閉じる。
                }

                v.setPressed(false);
                return true;
        }

        return false;
    }

    /**
     * The minimum keeps the right-hand tool column plus 30dp visible, falling back to 80dp. The
     * maximum leaves 200dp of the parent uncovered.
     */
    private void updateMinMaxHeight() {
        View v = getView().findViewById(R.id.dwindow_right_tools);

        if (v != null) {
            _minHeight = v.getHeight() + CmUtils.dipToPx(30);
        } else {
            _minHeight = CmUtils.dipToPx(MIN_HEIGHT);
        }

        View parent = (View)getView().getParent();
        _maxHeight = parent.getHeight()-CmUtils.dipToPx(MAX_HEIGHT_RESERVE);
    }

    /**
     * Keeps the pane's top inside the parent: the offset is capped at parentH - (viewH - base),
     * for example 1000 - 292 = 708. Offsets under 10dp snap back to docked and reset _floatingPos.
     * A floating pane is drawn translucent.
     */
    private void updateFloatingPos() {
        float pos = _floatingPos;
        final View view = getView();
        View parent = (View)view.getParent();

        float h = parent.getHeight() - (view.getHeight() - _baseFloatingPos);

        if (pos > h) pos = h;						// too large
        if (pos < CmUtils.dipToPx(FLOATING_THRESHOLD)) {	// too small to pin
            _floatingPos = 0;
            pos = 0;
        }

        view.setTranslationY(-pos + _baseFloatingPos);
        view.findViewById(R.id.dwindow_base).setAlpha(isFloating() ? FLOATING_ALPHA : 1);
    }

    /**
     * Re-clamps the frame to the new visible area. A layout pass is posted only when
     * updatePosition returns true. Events that arrive after detaching from the activity are
     * ignored.
     */
    private ICmEventHandler<CmContext> _onViewportSizeChanged = new ICmEventHandler<CmContext>() {
        @Override
        public void invoke(CmContext c) {
            if (getActivity() == null) return;
            _frame.adjustPosition(getVisibleArea());
            if (_frame.updatePosition()) {
                _frame.post(new Runnable() {
                    @Override
                    public void run() {
                        _frame.requestLayout();
                    }
                });
            }
        }
    };

    /**
     * Also registered for zoom-end. Changed and changing events do the same work but carry
     * different argument types.
     */
    private ICmEventHandler<CmContext> _onViewportZoomChanged = new ICmEventHandler<CmContext>() {
        @Override
        public void invoke(CmContext c) {
            _frame.notifyZoomChanged();
            updatePartsPosition();
        }
    };

    private ICmEventHandler<Void> _onViewportZoomChanging = new ICmEventHandler<Void>() {
        @Override
        public void invoke(Void c) {
            _frame.notifyZoomChanged();
            updatePartsPosition();
        }
    };

    private ICmEventHandler<CmContext> _onViewportScrollChanged = new ICmEventHandler<CmContext>() {
        @Override
        public void invoke(CmContext c) {
            _frame.notifyScroll();
            updatePartsPosition();
        }
    };

    private ICmEventHandler<Void> _onViewportScrollChanging = new ICmEventHandler<Void>() {
        @Override
        public void invoke(Void c) {
            _frame.notifyScroll();
            updatePartsPosition();
        }
    };

    /**
     * A new paper width changes the default margins and line ranges, so the page settings are
     * reloaded.
     */
    private ICmEventHandler<DfPageController> _onPaperSizeChanged = new ICmEventHandler<DfPageController>() {
        @Override
        public void invoke(DfPageController c) {
            refresh();
        }
    };

    /**
     * Unbinds first so no sheet ever holds two registrations. Each listener is keyed by this,
     * which lets unbind remove them by owner.
     */
    private void bind(NtNoteController sheet) {
        unbind();

        _sheet = sheet;

        _sheet.onViewportSizeChangedEventListener.add(this, _onViewportSizeChanged);
        _sheet.onViewportZoomChangedEventListener.add(this, _onViewportZoomChanged);
        _sheet.onViewportZoomChangingEventListener.add(this, _onViewportZoomChanging);
        _sheet.onViewportZoomEndEventListener.add(this, _onViewportZoomChanged);
        _sheet.onViewportScrollChangedEventListener.add(this, _onViewportScrollChanged);
        _sheet.onViewportScrollChangingEventListener.add(this, _onViewportScrollChanging);
        _sheet.onViewportScrollEndEventListener.add(this, _onViewportScrollChanged);
        _sheet.onPaperSizeChangedEventListener.add(this, _onPaperSizeChanged);
    }

    /**
     * Also cancels any pending auto-scroll, so a timer cannot fire after the sheet is released.
     */
    private void unbind() {
        if (_sheet == null) return;

        clearAutoScrollTimer();

        _sheet.onViewportSizeChangedEventListener.remove(this);
        _sheet.onViewportZoomChangedEventListener.remove(this);
        _sheet.onViewportZoomChangingEventListener.remove(this);
        _sheet.onViewportZoomEndEventListener.remove(this);
        _sheet.onViewportScrollChangedEventListener.remove(this);
        _sheet.onViewportScrollChangingEventListener.remove(this);
        _sheet.onViewportScrollEndEventListener.remove(this);
        _sheet.onPaperSizeChangedEventListener.remove(this);
        _sheet = null;
    }

    /**
     * Keeps the selector button and any open popup on the same pen index.
     */
    private void selectPen(int index) {
        _selector.setPenImage(index);
        if (_popup != null) {
            _popup.select(index);
        }
    }

    private void selectEraser(int index) {
        _selector.setEraserImage(index);
        if (_popup != null) {
            _popup.select(index);
        }
    }

    /**
     * Only one popup exists at a time. Its position is applied after its first layout, once its
     * width is known, and it is shifted left to fit the container: container 600, x 500, width 200
     * moves it to 400. The listener then removes itself.
     */
    private void openSelector() {
        closeSelector();

        View parent = getView();
        ViewGroup container = (ViewGroup)parent.findViewById(R.id.dwindow_selector_container);
        if (container == null) container = (ViewGroup)parent;

        _popup = new DetailSelector(getActivity());
        _popup.init(this, _sheet.getNoteMode());

        final PointF pt = CmUtils.transformPoint(new PointF(0, 0), _selector, container);

        ViewGroup.LayoutParams lpReal = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(_popup, lpReal);

        final int containerWidth = container.getWidth();

        final ViewTreeObserver vto = _popup.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int w = _popup.getWidth();
                if (containerWidth < pt.x + w) pt.x -= (pt.x + w) - containerWidth;
                _popup.setTranslationX(pt.x);
                _popup.setTranslationY(pt.y);
                // API 16 renamed the listener removal method, so the old name is used below that
                // level.
                if (Build.VERSION.SDK_INT >= 16) {
                    vto.removeOnGlobalLayoutListener(this);
                } else {
                    vto.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public void closeSelector() {
        if (_popup == null) return;

        ViewGroup parent = (ViewGroup)_popup.getParent();
        parent.removeView(_popup);
        _popup = null;
    }

    /**
     * Pen index -1 toggles shape-pen mode. Other pen indexes select that pen, and the popup stays
     * open when the tapped pen was already current. The last eraser button clears the page after a
     * yes/no confirmation and then switches back to pen mode.
     */
    public void onSelect(final NoteMode mode, final int index, boolean isCurrent) {
        switch (mode) {
            case PEN:
            {
                if (index == -1) {
                    execCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);
                    closeSelector();
                } else {
                    CmContext ex = new CmContext();
                    ex.setExtData("index", index);

                    execCommand(NtCommand.CMD_SELECTPEN, ex);
                    if (!isCurrent) closeSelector();
                }
            }
            break;

            case ERASER:
            {
                if (index < DetailSelectorButton.ERASER_BUTTONS-1) {
                    CmContext ex = new CmContext();
                    ex.setExtData("index", index);

                    execCommand(NtCommand.CMD_SELECTERASER, ex);
                    closeSelector();
                } else {
                    CmUtils.yesNoDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), R.string.Msg_PageClear_Message, R.string.Msg_PageClear_Title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                execCommand(NtCommand.CMD_DRAW_CLEAR, null);

                                CmContext ex = new CmContext();
                                ex.setExtData("index", NoteMode.PEN);
                                execCommand(NtCommand.CMD_SET_NOTEMODE, ex);
                            }
                        }, false);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Redraws the selector button and refreshes every popup entry after a pen's style changes.
     */
    private void onPenStyleChanged(int index) {
        _selector.setPenImage(index);
        if (_popup != null) {
            _popup.updateAll();
        }
    }

    /**
     * Only the first two margin lines, sorted ascending, are passed to the position service,
     * together with the feed and step settings.
     */
    private NtDetailWindowPositionService.NtDetailWindowContext createContext() {
        RectEx rect = new RectEx(_frame.getPosition());

        ArrayList<Float> marginXList = new ArrayList<Float>();
        marginXList.add((_margin[0]).getPosition());
        marginXList.add((_margin[1]).getPosition());
        Collections.sort(marginXList);

        NtDetailWindowPositionService service = positionService();
        return service.new NtDetailWindowContext(_feedStepWidth, _lineFeedWidth, _marginLineVisible, marginXList, rect, _forceWindowStep);
    }

    /**
     * Built fresh on each call from the current page's horizontal line info, so page switches are
     * picked up.
     */
    private NtDetailWindowPositionService positionService() {
        final NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();
        final NtPageController page = controller.getCurrentPage();
        return new NtDetailWindowPositionService(page.formPosData().hLinesInfo());
    }

    private void cancelWriting() {
    }

    /**
     * Regenerates the 40dp pen icon for the current pen index from system settings, and refreshes
     * the popup first if it is open.
     */
    void updateShapePenModeButton() {
        if (_popup != null) {
            _popup.updateAll();
        }

        int size = (int)CmUtils.dipToPx(40);

        NtPenSettings settings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        int index = settings.getCurrentIndex();

        final ImageButton but = (ImageButton) getView().findViewById(R.id.dwindow_pen);
        but.setImageBitmap(EditorActivityModeBarController.createModePenImage(size, size, index, false, true));
    }
}
