/*
 * Builds a blue floating panel, anchored to the top-right of a RelativeLayout parent, that shows a
 * one-line message above a row of previous, end and next buttons. The constructor creates the
 * child views in display order and leaves the panel invisible. show(msg) sets the text and makes
 * the panel visible; hide() restores the arrow buttons and hides it. Both then ask the current
 * editor, if there is one, to reposition its score info view. Each button tap asks the shared
 * ScSchoolManager which of personal mode or featured personal mode is active and acts on that one.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.common.UiTextView;

public class ScPersonalModeInfoView extends LinearLayout {
	/**
	 * Width in dp, converted with CmUtils.dipToPx both for the minimum width here and for the
	 * RelativeLayout params built in setLayout, so one value drives both.
	 */
	private static final int PANEL_WIDTH = 140;
	/**
	 * Height in dp shared by the message row, the end button and the square arrow bitmaps, which
	 * are generated at PANEL_HEIGHT by PANEL_HEIGHT.
	 */
	private static final int PANEL_HEIGHT = 26;
	private static final int MARGIN_X = 5;
	private static final int MARGIN_Y = 5;
	private static final int LABEL_PADDING_X = 5;
	private static final int LABEL_FONT_SIZE = 14;
	private static final int SEPARATOR_WIDTH = 1;
	/**
	 * Width in dp of each arrow button, applied as both its minimum and its maximum so the arrows
	 * keep a fixed width.
	 */
	private static final int BTN_WIDTH = 34;
	private static final int BTN_FONT_SIZE = 12;
	
	// パネル表示エリアのマージン(左)
	public static final int PANEL_MARGIN_LEFT = 10;
	// パネル表示エリアのマージン(上)
	public static final int PANEL_MARGIN_TOP = 10;

	/**
	 * Extra top offset added unconverted to the dp-derived base margin in setLayout, so callers
	 * must pass it already in pixels.
	 */
	private int _topMargin;
	/**
	 * Extra right offset in pixels; it starts at the Java default of 0 until setRightMargin is
	 * called.
	 */
	private int _rightMargin;
	
	UiTextView m_textView;
	View m_separator;
	TextView m_doneButton;
	ImageView m_prevButton;
	View m_separatorLeft;
	ImageView m_nextButton;
	View m_separatorRight;

	public ScPersonalModeInfoView(Context context) {
		super(context);
		_topMargin = 0;

		// The same blue is reused as the background of each button. The 1 dp separators and the
		// white bottom panel behind them show as white lines between the blue areas.
		this.setBackgroundColor(Color.argb(0xff, 0x23, 0x82, 0xff));	// FF2382FF
		this.setOrientation(LinearLayout.VERTICAL);
		this.setMinimumWidth((int)CmUtils.dipToPx(PANEL_WIDTH));
		// These LinearLayout params are only temporary: setLayout replaces them with
		// RelativeLayout params at the end of the constructor.
		this.setLayoutParams(new LinearLayout.LayoutParams((int)CmUtils.dipToPx(PANEL_WIDTH), LinearLayout.LayoutParams.WRAP_CONTENT));

		// テキスト部分
		m_textView = new UiTextView(context);
		m_textView.setTextColor(0xffffffff);		// 文字色
		m_textView.setTextSize(LABEL_FONT_SIZE);
		m_textView.setTypeface(Typeface.DEFAULT_BOLD);
		// Height is pinned through three calls, and setMaxLines limits the text to one line, so a
		// long message cannot make the panel taller.
		m_textView.setHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_textView.setMinHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_textView.setMaxHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_textView.setMaxLines(1);
		m_textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_textView.setLayoutParams(textViewParams);
		this.addView(m_textView);

		// 区切り線
		m_separator = new View(context);
		m_separator.setBackgroundColor(0xffffffff);		// 区切り線色
		m_separator.setMinimumHeight((int)CmUtils.dipToPx(SEPARATOR_WIDTH));
		LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx(SEPARATOR_WIDTH));
		m_separator.setLayoutParams(separatorParams);
		this.addView(m_separator);

		// ボタンレイアウト用
		LinearLayout bottomPanel = new LinearLayout(context);
		bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
		bottomPanel.setBackgroundColor(0xffffffff);
		bottomPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(bottomPanel);

		// 前へボタン
		m_prevButton = new ImageView(context);
		m_prevButton.setBackgroundColor(Color.argb(0xff, 0x23, 0x82, 0xff));
		// HoverCm builds the arrow image from the drawable, tinted white, as a square bitmap whose
		// side is PANEL_HEIGHT converted to pixels.
		Bitmap prevButtonImage = HoverCm.createHighlightImageWithImage(R.drawable.pagelist_backward_n, 0xffffffff, new Size((int)CmUtils.dipToPx(PANEL_HEIGHT), (int)CmUtils.dipToPx(PANEL_HEIGHT)));
		m_prevButton.setImageBitmap(prevButtonImage);
		m_prevButton.setMinimumWidth((int)CmUtils.dipToPx(BTN_WIDTH));
		m_prevButton.setMaxWidth((int)CmUtils.dipToPx(BTN_WIDTH));
		m_prevButton.setMaxHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_prevButton.setClickable(true);
		m_prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePrevButtonTap();
			}
		});
		// ViewHighlighter returns false, so the click listener above still receives the tap after
		// the alpha change.
		m_prevButton.setOnTouchListener(new ViewHighlighter());
		bottomPanel.addView(m_prevButton);

		// 区切り線（終了ボタンとの）
		LinearLayout.LayoutParams vSeparatorParams = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(SEPARATOR_WIDTH), LayoutParams.MATCH_PARENT);
		// Both vertical separators share the single vSeparatorParams instance, which is 1 dp wide
		// and matches the full height of the row.
		m_separatorLeft = new View(context);
		m_separatorLeft.setBackgroundColor(0xffffffff);		// 区切り線色
		m_separatorLeft.setMinimumHeight((int)CmUtils.dipToPx(SEPARATOR_WIDTH));
		m_separatorLeft.setLayoutParams(vSeparatorParams);
		bottomPanel.addView(m_separatorLeft);
		
		// 終了ボタン
		m_doneButton = new TextView(context);
		m_doneButton.setBackgroundColor(Color.argb(0xff, 0x23, 0x82, 0xff));
		m_doneButton.setHighlightColor(Color.argb(0x64, 0xff, 0xff, 0xff));
		m_doneButton.setTextColor(0xffffffff);
		m_doneButton.setTextSize(BTN_FONT_SIZE);
		m_doneButton.setTypeface(Typeface.DEFAULT);
		m_doneButton.setText(CmUtils.loadString(R.string.School_PersonalModeInfo_Btn_End));
		m_doneButton.setMaxWidth((int)CmUtils.dipToPx(71));
		m_doneButton.setMinWidth((int)CmUtils.dipToPx(40));
		m_doneButton.setMinHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_doneButton.setMaxHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_doneButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		m_doneButton.setClickable(true);
		m_doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCancelButtonTap();
			}
		});
		// A width of 0 with weight 1 gives the end button whatever row width the arrows and
		// separators leave. For example, 140 − 34 − 34 − 1 − 1 = 70 dp, which falls inside its
		// 40–71 dp bounds.
		LinearLayout.LayoutParams doneButtonParams = new LinearLayout.LayoutParams(0, (int)CmUtils.dipToPx(PANEL_HEIGHT));
		doneButtonParams.weight = 1.0f;
		m_doneButton.setOnTouchListener(new ViewHighlighter());
		bottomPanel.addView(m_doneButton, doneButtonParams);
		
		// 区切り線（次へボタンとの）
		m_separatorRight = new View(context);
		m_separatorRight.setBackgroundColor(0xffffffff);		// 区切り線色
		m_separatorRight.setMinimumHeight((int)CmUtils.dipToPx(SEPARATOR_WIDTH));
		m_separatorRight.setLayoutParams(vSeparatorParams);
		bottomPanel.addView(m_separatorRight);

		// 次へボタン
		m_nextButton = new ImageView(context);
		m_nextButton.setBackgroundColor(Color.argb(0xff, 0x23, 0x82, 0xff));
		Bitmap nextButtonImage = HoverCm.createHighlightImageWithImage(R.drawable.pagelist_forward_n, 0xffffffff, new Size((int)CmUtils.dipToPx(PANEL_HEIGHT), (int)CmUtils.dipToPx(PANEL_HEIGHT)));
		m_nextButton.setImageBitmap(nextButtonImage);
		m_nextButton.setMinimumWidth((int)CmUtils.dipToPx(BTN_WIDTH));
		m_nextButton.setMaxWidth((int)CmUtils.dipToPx(BTN_WIDTH));
		m_nextButton.setMaxHeight((int)CmUtils.dipToPx(PANEL_HEIGHT));
		m_nextButton.setClickable(true);
		m_nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNextButtonTap();
			}
		});
		m_nextButton.setOnTouchListener(new ViewHighlighter());
		bottomPanel.addView(m_nextButton);

		// After this call the panel carries RelativeLayout params, so it expects to be added to a
		// RelativeLayout.
		this.setLayout();
		// The panel stays hidden until show is called.
		this.setVisibility(View.INVISIBLE);
		
		// スルーしないようにする
		this.setClickable(true);
	}
	
    /**
     * レイアウト設定
     */
    private void setLayout() {
    	// Anchors the panel to the parent's top-right corner. Each margin is the converted base
    	// margin plus the stored pixel offset; if dipToPx gives 20 for 10 dp, a _topMargin of 30
    	// yields a topMargin of 50 px.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)CmUtils.dipToPx(PANEL_WIDTH), LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    	// The right margin uses the PANEL_MARGIN_LEFT constant as its base value.
    	params.rightMargin = _rightMargin + (int) CmUtils.dipToPx(PANEL_MARGIN_LEFT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    	params.topMargin = _topMargin + (int) CmUtils.dipToPx(PANEL_MARGIN_TOP);
    	this.setLayoutParams(params);
    }
    
    /**
     * パネルを隠す
     */
    public void hide() {
    	// Arrows are made visible again on every hide, so the next show starts with them present
    	// unless a caller disables them again.
    	this.prevNextButtonEnabled(true);

    	this.setVisibility(View.INVISIBLE);

    	// 採点情報ビューの位置を更新させる
    	INtEditor editor = NtEditorWindowController.editorDelegate();
    	// When no editor delegate exists, only the panel's visibility changes.
    	if (editor != null) {
    		editor.updateScoreInfoViewPosition();
    	}
    }

    /**
     * パネルを表示
     */
    public void show(String msg) {
    	m_textView.setText(msg);
    	m_textView.resize();

    	// In both show and hide, visibility is changed before the editor is asked to reposition
    	// the score info view.
    	this.setVisibility(View.VISIBLE);

    	// 採点情報ビューの位置を更新させる
    	INtEditor editor = NtEditorWindowController.editorDelegate();
    	if (editor != null) {
    		editor.updateScoreInfoViewPosition();
    	}

    }

    /**
     * 前へ/次へボタン有効化を設定する
     */
    public void prevNextButtonEnabled(boolean isEnabled) {
    	// Uses GONE rather than INVISIBLE, so the hidden arrows and separators take up no space
    	// and the weighted end button spreads across the whole row.
    	if (isEnabled) {
        	m_nextButton.setVisibility(View.VISIBLE);
        	m_prevButton.setVisibility(View.VISIBLE);
        	m_separatorLeft.setVisibility(View.VISIBLE);
        	m_separatorRight.setVisibility(View.VISIBLE);
    	} else {
        	m_nextButton.setVisibility(View.GONE);
        	m_prevButton.setVisibility(View.GONE);
        	m_separatorLeft.setVisibility(View.GONE);
        	m_separatorRight.setVisibility(View.GONE);
    	}
    }

    /**
     * 上マージンを返す
     */
    public int getTopMargin() {
		return _topMargin;
	}

    /**
     * 上マージンを設定し、レイアウトを更新する
     */
	public void setTopMargin(int topMargin) {
		// Each setter applies its new margin immediately by rebuilding the layout params.
		_topMargin = topMargin;
		this.setLayout();
	}

	/**
	 * 右マージンを返す
	 */
	public int getRightMargin() {
		return _rightMargin;
	}

	/**
	 * 右マージンを設定し、レイアウトを更新する
	 */
	public void setRightMargin(int rightMargin) {
		_rightMargin = rightMargin;
		this.setLayout();
	}

	/**
	 * 終了ボタンタップ時の処理.
	 * <br> - 教員モードまたは発表モード
	 */
	private void handleCancelButtonTap() {
		// Personal mode is checked first, so if both modes report active, only the personal branch
		// runs; if neither is active, the tap does nothing.
		ScSchoolManager sm = ScSchoolManager.sharedInstance();
		if (sm.isPersonalMode()) {
			sm.endPersonalMode();
		} else if (sm.isFeaturedPersonalMode()) {
			// Ending featured mode is followed by ScSchoolCommand.handleSchoolTeacherModeFree; the
			// personal branch makes no such call.
			sm.endFeaturedPersonalMode(true);
			ScSchoolCommand.handleSchoolTeacherModeFree();
		}
	}

	/**
	 * 前へボタンタップ時の処理.
	 * <br> - 教員モードまたは発表モード
	 */
	private void handlePrevButtonTap() {
		// Uses the same mode priority as the end button, and routes to the matching
		// previous-person call.
		ScSchoolManager sm = ScSchoolManager.sharedInstance();
		if (sm.isPersonalMode()) {
			sm.prevPersonForPersonalMode();
		} else if (sm.isFeaturedPersonalMode()) {
			sm.prevPersonForFeaturedPersonalMode();
		}
	}
	
	/**
	 * 次へボタンタップ時の処理.
	 * <br> - 教員モードまたは発表モード
	 */
	private void handleNextButtonTap() {
		ScSchoolManager sm = ScSchoolManager.sharedInstance();
		if (sm.isPersonalMode()) {
			sm.nextPersonForPersonalMode();
		} else if (sm.isFeaturedPersonalMode()) {
			sm.nextPersonForFeaturedPersonalMode();
		}
	}

	/**
	 * view highlighter
	 */
	public class ViewHighlighter implements View.OnTouchListener {
	    @Override
	    public boolean onTouch(View view, MotionEvent event) {
	        // Only DOWN, UP and CANCEL are handled; moves in between leave the pressed alpha as it
	        // is.
	        switch(event.getAction()){
	            case MotionEvent.ACTION_DOWN:
	                // Dims the pressed view to half opacity, and UP or CANCEL restores it to full.
	                view.setAlpha(0.5f);
	                break;

	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                view.setAlpha(1.0f);
	                break;
	        }
	        // Returning false leaves the event unconsumed, so the view's own click handling still
	        // runs.
	        return false;
	    }
   }
}
