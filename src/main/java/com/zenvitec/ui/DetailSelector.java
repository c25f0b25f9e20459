/*
 * Builds the pen or eraser chooser bar of the detail window and mirrors the current selection on
 * its buttons. init inflates the layout, wires the close button to DetailWindow.closeSelector and,
 * in PEN or ERASER mode, inserts one DetailSelectorButton per entry into the bar; other modes get
 * no buttons. Taps go through ButtonHandler to DetailWindow.onSelect with the mode, the button
 * index and whether that button is already current. select, update and updateAll let the window
 * refresh the selection and pen images afterwards. The bar's background is widened to one button
 * size per visible button plus one for the close button.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtShapePenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;

public class DetailSelector extends FrameLayout {
    /**
     * In dp; converted to pixels wherever a size is needed.
     */
    private static final float BUTTON_SIZE = 40;

    private DetailWindow _dwindow;

    /**
     * Child index of the selected button in the bar, or -1 for none.
     */
    private int _current = -1;

    private NtNoteController.NoteMode _mode;

    public DetailSelector(Context context) {
        super(context);
    }

    public DetailSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(DetailWindow dwindow, NtNoteController.NoteMode mode) {
        _dwindow = dwindow;
        _mode = mode;

        inflate(getContext(), R.layout.dwindow_selector, this);

        findViewById(R.id.dwindow_bar_close).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                _dwindow.closeSelector();
            }
        });

        switch(mode) {
        case PEN:
            addPenButtons();
            break;

        case ERASER:
            addEraserButtons();
            break;
        default:
            break;
        }
    }

    // //////////////////////////////////////////////////////////////////////////

    public void select(int selected) {
        // Passing -1 clears the selection; repeating the current index does nothing.
        if(selected == _current) {
            return;
        }

        LinearLayout bar = (LinearLayout)findViewById(R.id.dwindow_bar);

        if(_current >= 0) {
            bar.getChildAt(_current).setSelected(false);
        }

        if(selected >= 0) {
            bar.getChildAt(selected).setSelected(true);
        }

        _current = selected;
    }

    public void update(int index) {
        if(_mode != NtNoteController.NoteMode.PEN) {
            return;
        }

        LinearLayout bar = (LinearLayout)findViewById(R.id.dwindow_bar);
        // Buttons are inserted from index 0 onward, ahead of the bar's own last child, so that
        // child is outside the valid range.
        if(index < 0 || index >= bar.getChildCount()-1) {
            return;
        }

        DetailSelectorButton button = (DetailSelectorButton)bar.getChildAt(index);

        button.setPenImage(index);
    }
    
    public void updateAll() {
        if(_mode != NtNoteController.NoteMode.PEN) {
            return;
        }

        LinearLayout bar = (LinearLayout)findViewById(R.id.dwindow_bar);

        // In PEN mode the shape pen button is the last inserted one, at childCount-2, and also
        // gets its image, handler and visibility reset.
        for(int i=0; i<bar.getChildCount()-1; i++) {
            DetailSelectorButton button = (DetailSelectorButton)bar.getChildAt(i);
            button.setPenImage(i);
            if (i == bar.getChildCount()-2) {
                // shape pen button
                updateShapePenModeButton( button );
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////

    private class ButtonHandler implements OnClickListener {
        int _index;

        ButtonHandler(int index) {
            _index = index;
        }

        @Override
        public void onClick(View v) {
            onSelect(_index);
        }
    }

    private void onSelect(int index) {
        // index == _current lets DetailWindow tell a repeated tap on the selected button; the
        // shape pen button sends -1, which matches only when nothing is selected.
        _dwindow.onSelect(_mode, index, index == _current);
    }

    // //////////////////////////////////////////////////////////////////////////

    private void addPenButtons() {
        LinearLayout bar = (LinearLayout)findViewById(R.id.dwindow_bar);
        int buttonSize = (int)CmUtils.dipToPx(BUTTON_SIZE);

        // ペンバーの設定値を利用
        NtPenSettings pen = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        int count = pen.getCount();
        // The selected index comes from the shared pen settings, not from this view.
        _current = pen.getCurrentIndex();
        
        // シェイプペンのペン情報を参照
        NtPenSettings masterPenSettings = NtShapePenSettings.getMasterPenSettings();

        // バー構造「Closeボタン(FrameLayoutに配置)｜ペンの数…｜シェイプペン」
        for(int i=0; i<count; i++) {
            // セレクタを作成
            DetailSelectorButton button = new DetailSelectorButton(getContext());
            button.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
            // Images come from the shape-pen master settings, while the count and selection come
            // from the regular pen settings.
            button.setPenImage(masterPenSettings.getPenAt(i));

            if(i == _current) {
                button.setSelected(true);
            }
            button.setOnClickListener(new ButtonHandler(i));

            bar.addView(button, i);
        }

        DetailSelectorButton button = new DetailSelectorButton(getContext());
        button.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        updateShapePenModeButton( button );
        // The shape pen button goes right after the pens, at index count.
        bar.addView(button, count);

        // 背景幅を更新 (CLOSE BUTTON ＋ PEN COUNT ＋ SHAPE PEN)
        int buttons = count;
        // Example: 5 pens with the shape pen button visible give 6, so the background is 7 button
        // sizes wide.
        if (HoverCm.isShapePenModeButtonVisible())
        	++buttons;

        View back = findViewById(R.id.dwindow_selector_back);
        back.getLayoutParams().width = buttonSize * (buttons+1);
        back.requestLayout();
    }

    // //////////////////////////////////////////////////////////////////////////

    private static boolean isDrawClearAvailable() {
    	NtEditorWindowController edWinCntl = NtEditorWindowController.getInstance();
    	NtDocument doc = edWinCntl.getDocument();
    	// Draw-clear is offered only when a document is open, its isCollabo is false and the
    	// DrawClear feature is available.
    	if (doc!=null && !doc.isCollabo()) { 
		    // 「描き消しのON/OFF」
		    if (NtFeatureManager.getInstance().isAvailable(NtFeature.DrawClear)) {
		    	return true;
		    }
    	}
    	return false;
    }

    private void addEraserButtons() {
        LinearLayout bar = (LinearLayout)findViewById(R.id.dwindow_bar);
        int buttonSize = (int)CmUtils.dipToPx(BUTTON_SIZE);

        // 消しゴムの設定値を利用
        NtEraserSettings eraser = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
        int count = DetailSelectorButton.ERASER_BUTTONS;

        // 「描き消しのON/OFF」制限がある場合
        if (!isDrawClearAvailable()) {
        	// Without draw-clear, the button at the last eraser index is left out.
        	--count;
        }

        // If the stored index is the dropped button, no eraser button is shown as selected.
        _current = eraser.getCurrentIndex();

        for(int i=0; i<count; i++) {
            // セレクタを作成
            DetailSelectorButton button = new DetailSelectorButton(getContext());
            button.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
            button.setEraserImage(i);

            if(i == _current) {
                button.setSelected(true);
            }
            button.setOnClickListener(new ButtonHandler(i));

            bar.addView(button, i);
        }

        // 背景幅を更新 (CLOSE BUTTON ＋ ERASER COUNT)
        View back = findViewById(R.id.dwindow_selector_back);
        back.getLayoutParams().width = buttonSize * (count+1);
        back.requestLayout();

    }

    /**
     * Called from addPenButtons and updateAll; resets the shape pen button's image, click handler,
     * selection and visibility, and recomputes the background width the same way addPenButtons
     * does.
     */
    void updateShapePenModeButton( DetailSelectorButton button ) {
        int buttonSize = (int)CmUtils.dipToPx(BUTTON_SIZE);
    	ImageView preview = (ImageView)button.findViewById(R.id.dwindow_select_preview);
		float previewSize = CmUtils.dipToPx(BUTTON_SIZE / 2);
		// The third argument reads the forSchoolShapePenMode user default, false when unset.
		Bitmap b = HoverSelector.CreateShapePenButton(buttonSize, CmUtils.getDisplayMetrics().density,
				NtUserDefaults.getInstance().getBoolValue("forSchoolShapePenMode", false));
		preview.setImageBitmap(b);

		// 一応選択解除しておく
		button.setSelected(false);
        button.setOnClickListener(new ButtonHandler(-1));

        // ペンバーの設定値を利用
        NtPenSettings pen = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
        int count = pen.getCount();

        // シェイプペンモードボタンの表示
        if (HoverCm.isShapePenModeButtonVisible()) {
        	button.setVisibility(View.VISIBLE);
            ++count;
        } else {
        	button.setVisibility(View.GONE);
        }

        // 背景幅を更新 (CLOSE BUTTON ＋ PEN COUNT ＋ SHAPE PEN)
        View back = findViewById(R.id.dwindow_selector_back);
        back.getLayoutParams().width = buttonSize * (count+1);
        back.requestLayout();
    }
}
