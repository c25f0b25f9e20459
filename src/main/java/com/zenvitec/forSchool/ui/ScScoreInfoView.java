/*
 * Shows a floating panel, pinned near the top right of a RelativeLayout parent, with the report
 * and scoring state of the current note for a teacher or a student. The constructor builds every
 * row and button hidden, then calls updateStatus. updateStatus reads the status map from
 * ScSchoolManager and turns on the subset of rows that fits the user's role and the status.
 * updatePosition moves the panel below whichever other editor info view is visible. Button taps
 * look up the editor's NtCommandManager, run the matching command if it is enabled, and show an
 * alert otherwise.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

// 採点（運用）ＩＮＦＯ
public class ScScoreInfoView
    extends LinearLayout
{
    /**
     * Colours for the panel: an opaque fill colour, opaque white text, and two highlight colours
     * with alpha 0x64 (100 of 255, about 39% opacity) that are used for pressed states.
     */
    private final static int    PANEL_BG_COLOR   = Color.argb(0xff, 0x38, 0xca, 0xca);
    private final static int    FONT_COLOR   = Color.argb(0xff, 0xff, 0xff, 0xff);
    private final static int    FONT_HIGHLIGHTCOLOR   = Color.argb(0x64, 0xff, 0xff, 0xff);
    private final static int    SCOREBTN_HIGHLIGHT_COLOR   = Color.argb(0x64, 0x38, 0xca, 0xca);
    /**
     * Layout sizes are in dp and go through CmUtils.dipToPx at each use. Font sizes go either to
     * setTextSize, which treats them as scaled pixels, or to the autosize call as a maximum in
     * dip.
     */
    private final static int    PANEL_MARGIN_TOP = 10;
    private final static int    PANEL_MARGIN_RIGHT = 10;
    /**
     * Fixed width of the whole panel; every child uses MATCH_PARENT or a weight, so they all share
     * this width.
     */
    private final static int    PANEL_WIDTH = 140;
    private final static int    LABEL_HEIGHT = 26;
    private final static int    LABEL_FONT_SIZE = 14;
    /**
     * Width of the narrow menu button at the right end of each teacher row; the row's text label
     * or score button fills the rest.
     */
    private final static int	MENUBTN_WIDTH = 26;
    private final static int	MENUBTN_FONT_SIZE = 12;
    private final static int	BTN_HEIGHT = 26;
    private final static int    LABEL_PADDING = 5;
    private final static int    DATE_LABEL_FONT_SIZE = 12;
    private final static int    DATE_LABEL_HEIGHT = 20;
	/**
	 * Side length of the square score icon after it is scaled for the teacher score button.
	 */
	private final static int    SCOREBTN_ICON_SIZE   = 31;
    /**
     * Gap between neighbouring children; the panel's white background shows through it as a thin
     * divider line.
     */
    private final static int    SEPARATOR_SIZE = 1;

    /**
     * Containers and labels whose visibility updateStatus switches. Each is a direct child of this
     * view or of m_reportInfoPanel.
     */
    LinearLayout m_teacherNotYetPanel;
    LinearLayout m_reportInfoPanel;
    LinearLayout m_teacherScorePanel;
    /**
     * These three labels live inside m_reportInfoPanel and are rewritten on every updateStatus
     * call.
     */
    AppCompatTextView  m_reportStatusLabel;
    AppCompatTextView  m_reportDateLabel1;
    AppCompatTextView  m_reportDateLabel2;
    /**
     * The teacher score button and the student score label always receive the same text from
     * updateStatus.
     */
    AppCompatButton   m_teacherScoreBtn;
    AppCompatTextView m_studentScoreLabel;

    TextView    m_studentReportBtn;
    TextView    m_studentUnReportBtn;

    /**
     * Found in the EditorActivity during construction. It stays null when the editor delegate is
     * not an EditorActivity, and handleMenuButtonTap then does nothing.
     */
    CustomMenuView m_customMenuView;


    /**
     * Creates the children in the order they stack vertically: teacher not-yet row, student report
     * button, report info panel, student unreport button, teacher score row, student score label.
     * Every one starts GONE, and the final updateStatus call decides which ones appear.
     */
    public ScScoreInfoView(Context context)
    {
        super(context);

        // 全体
        setVisibility(View.GONE);
        // White base colour; the 1dp separator margins between children show it as divider lines.
        setBackgroundColor(0xffffffff);
        setClickable(true);    // タッチイベントを奥へ透過させないようにする
        setOrientation(LinearLayout.VERTICAL);
        // The panel assumes its parent is a RelativeLayout. updatePosition returns early if the
        // layout params are of another type.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)CmUtils.dipToPx(PANEL_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.leftMargin = (int)CmUtils.dipToPx(PANEL_MARGIN_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.topMargin =  (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
        setLayoutParams(layoutParams);
        // 教員／未報告状態
    	m_teacherNotYetPanel = new LinearLayout(context);
    	m_teacherNotYetPanel.setVisibility(View.GONE);
    	m_teacherNotYetPanel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams notYetpanelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        m_teacherNotYetPanel.setLayoutParams(notYetpanelLayoutParams);
        addView(m_teacherNotYetPanel);
        
        // 未報告ラベル
        AppCompatTextView  notYetPanelLabel = new AppCompatTextView(context);
        notYetPanelLabel.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_NOTREPORT);

        // White fill with a 3dp border in the panel colour, giving an outlined look that sets this
        // row apart from the filled report info panel.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke((int)CmUtils.dipToPx(3), PANEL_BG_COLOR);
		gradientDrawable.setColor(FONT_COLOR);
        notYetPanelLabel.setBackground(gradientDrawable);
        notYetPanelLabel.setTextColor(PANEL_BG_COLOR);
        notYetPanelLabel.setGravity(Gravity.CENTER);
        notYetPanelLabel.setMaxLines(1);
        // Autosize between 1 and LABEL_FONT_SIZE dip in 1-dip steps, together with maxLines 1,
        // shrinks long captions to fit instead of wrapping them.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(notYetPanelLabel, 1, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        notYetPanelLabel.setTypeface(Typeface.DEFAULT_BOLD);
        notYetPanelLabel.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        // WRAP_CONTENT width plus weight 1 lets the label take all the row width left over beside
        // the fixed-width menu button.
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  (int)CmUtils.dipToPx(LABEL_HEIGHT));
        labelLayoutParams.weight = 1;
        labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        notYetPanelLabel.setLayoutParams(labelLayoutParams);
        m_teacherNotYetPanel.addView(notYetPanelLabel);

        // 教員／未報告状態／メニューボタン
    	final TextView menuButton = new TextView(context);
    	menuButton.setBackgroundColor(PANEL_BG_COLOR);
    	menuButton.setHighlightColor(SCOREBTN_HIGHLIGHT_COLOR);
    	menuButton.setTextColor(FONT_COLOR);
    	menuButton.setGravity(Gravity.CENTER);
    	menuButton.setTextSize(MENUBTN_FONT_SIZE);
    	menuButton.setTypeface(Typeface.DEFAULT);
        menuButton.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_BTN);
        // MATCH_PARENT height makes the button as tall as the 26dp label beside it.
        LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(MENUBTN_WIDTH),  ViewGroup.LayoutParams.MATCH_PARENT);
        menuLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        menuLayoutParams.leftMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        menuButton.setLayoutParams(menuLayoutParams);
    	menuButton.setClickable(true);
    	menuButton.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			handleMenuButtonTap(menuButton);
    		}
    	});
    	// Dims the button while it is pressed. ViewHighlighter returns false, so the click
    	// listener above still fires.
    	menuButton.setOnTouchListener(new ScScoreInfoView.ViewHighlighter());
    	m_teacherNotYetPanel.addView(menuButton);

        // 生徒／未報告状態／報告ボタン
    	m_studentReportBtn = new TextView(context);
        m_studentReportBtn.setVisibility(View.GONE);
    	m_studentReportBtn.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_BTN_REPORT);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setStroke((int)CmUtils.dipToPx(3), PANEL_BG_COLOR);
		gradientDrawable2.setColor(FONT_COLOR);
        m_studentReportBtn.setBackground(gradientDrawable2);
    	m_studentReportBtn.setTextColor(PANEL_BG_COLOR);
    	m_studentReportBtn.setHighlightColor(FONT_HIGHLIGHTCOLOR);
    	m_studentReportBtn.setGravity(Gravity.CENTER);
    	m_studentReportBtn.setTextSize(LABEL_FONT_SIZE);
    	m_studentReportBtn.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams LayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx(LABEL_HEIGHT));
        LayoutParams2.gravity = Gravity.CENTER_VERTICAL;
        LayoutParams2.leftMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        m_studentReportBtn.setLayoutParams(LayoutParams2);
    	m_studentReportBtn.setClickable(true);
    	m_studentReportBtn.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Runs the student report command through the command manager.
    			handleReportByStudentBtnTap();
    		}
    	});
    	m_studentReportBtn.setOnTouchListener(new ScScoreInfoView.ViewHighlighter());
        addView(m_studentReportBtn);

        // 報告情報パネル
        m_reportInfoPanel = new LinearLayout(context);
        // Filled container that holds the status label and the two date labels. Teachers see it in
        // REPORTED and SCORED, and so do students.
        m_reportInfoPanel.setVisibility(View.GONE);
        m_reportInfoPanel.setBackgroundColor(PANEL_BG_COLOR);
        m_reportInfoPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams panelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        m_reportInfoPanel.setLayoutParams(panelLayoutParams);
        addView(m_reportInfoPanel);

        // 報告／採点済ラベル
        m_reportStatusLabel = new AppCompatTextView(context);
        // Placeholder text only; updateStatus replaces it based on the isReported flag.
        m_reportStatusLabel.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_REPORTED);
        m_reportStatusLabel.setTextColor(FONT_COLOR);
        m_reportStatusLabel.setGravity(Gravity.CENTER);
        m_reportStatusLabel.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_reportStatusLabel, 1, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_reportStatusLabel.setTypeface(Typeface.DEFAULT_BOLD);
        m_reportStatusLabel.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(LABEL_HEIGHT));
        statusLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_reportStatusLabel.setLayoutParams(statusLayoutParams);
        m_reportInfoPanel.addView(m_reportStatusLabel);

        // 報告時間
        m_reportDateLabel1 = new AppCompatTextView(context);
        m_reportDateLabel1.setTextColor(FONT_COLOR);
        m_reportDateLabel1.setGravity(Gravity.CENTER);
        m_reportDateLabel1.setMaxLines(1);
        // Date labels use a smaller maximum autosize. updateStatus resets this when it switches
        // between the one-label and two-label layouts.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_reportDateLabel1, 1, DATE_LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_reportDateLabel1.setTypeface(Typeface.DEFAULT);
        m_reportDateLabel1.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        LinearLayout.LayoutParams dateLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(DATE_LABEL_HEIGHT));
        dateLabelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_reportDateLabel1.setLayoutParams(dateLabelLayoutParams);
        m_reportInfoPanel.addView(m_reportDateLabel1);

        // 報告時間2(追加）
        m_reportDateLabel2 = new AppCompatTextView(context);
        m_reportDateLabel2.setTextColor(FONT_COLOR);
        m_reportDateLabel2.setGravity(Gravity.CENTER);
        m_reportDateLabel2.setMaxLines(1);
        // The second date label gets a minimum autosize of 2 dip; this is its only autosize setup,
        // because updateStatus never reconfigures it.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_reportDateLabel2, 2, DATE_LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_reportDateLabel2.setTypeface(Typeface.DEFAULT);
        m_reportDateLabel2.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        LinearLayout.LayoutParams dateLabel2LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(DATE_LABEL_HEIGHT));
        dateLabel2LayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_reportDateLabel2.setLayoutParams(dateLabel2LayoutParams);
        m_reportInfoPanel.addView(m_reportDateLabel2);

        // 生徒／報告済状態／報告取消ボタン
    	m_studentUnReportBtn = new TextView(context);
        m_studentUnReportBtn.setVisibility(View.GONE);
    	m_studentUnReportBtn.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_BTN_CANCELREPORT);
    	m_studentUnReportBtn.setBackgroundColor(PANEL_BG_COLOR);
    	m_studentUnReportBtn.setTextColor(FONT_COLOR);
    	m_studentUnReportBtn.setHighlightColor(FONT_HIGHLIGHTCOLOR);
    	m_studentUnReportBtn.setGravity(Gravity.CENTER);
    	m_studentUnReportBtn.setTextSize(LABEL_FONT_SIZE);
    	m_studentUnReportBtn.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams LayoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx(LABEL_HEIGHT));
        LayoutParams3.gravity = Gravity.CENTER_VERTICAL;
        LayoutParams3.topMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        m_studentUnReportBtn.setLayoutParams(LayoutParams3);
    	m_studentUnReportBtn.setClickable(true);
    	m_studentUnReportBtn.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			// Runs the student unreport command through the command manager.
    			handleUnReportByStudentBtnTap();
    		}
    	});
    	m_studentUnReportBtn.setOnTouchListener(new ScScoreInfoView.ViewHighlighter());
        addView(m_studentUnReportBtn);


        // 教員／提示中
        m_teacherScorePanel = new LinearLayout(context);
        m_teacherScorePanel.setVisibility(View.GONE);
        m_teacherScorePanel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams scorePanelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        scorePanelLayoutParams.topMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        m_teacherScorePanel.setLayoutParams(scorePanelLayoutParams);
        addView(m_teacherScorePanel);

        // 教員／提示中／採点ボタン
        m_teacherScoreBtn = new AppCompatButton(context);
        m_teacherScoreBtn.setGravity(Gravity.CENTER);
        m_teacherScoreBtn.setTypeface(Typeface.DEFAULT_BOLD);
        m_teacherScoreBtn.setTextColor(FONT_COLOR);
        m_teacherScoreBtn.setHighlightColor(FONT_HIGHLIGHTCOLOR);
        m_teacherScoreBtn.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_teacherScoreBtn, 1, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_teacherScoreBtn.setTypeface(Typeface.DEFAULT_BOLD);
        ColorDrawable normal_color = new ColorDrawable(PANEL_BG_COLOR);
        ColorDrawable pressd_color  = new ColorDrawable(SCOREBTN_HIGHLIGHT_COLOR);
        // The pressed state must be added before the empty state set. StateListDrawable uses the
        // first entry that matches, and an empty set matches every state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, pressd_color);
        states.addState(new int[] { }, normal_color);
        m_teacherScoreBtn.setBackgroundDrawable(states);
        // Removes the button's default state-list animation, so pressing only swaps the background
        // colour and icon.
        m_teacherScoreBtn.setStateListAnimator(null);
        // アイコン設定
        Bitmap img;
        img = HoverCm.getRealSizeImage(R.drawable.set_score);
        int scoreIconSize = (int)CmUtils.dipToPx(SCOREBTN_ICON_SIZE);
        // Scales the icon to a square of SCOREBTN_ICON_SIZE dp without filtering. For example, at
        // a density of 2 this gives 62x62 px.
        img = Bitmap.createScaledBitmap(img, scoreIconSize, scoreIconSize, false);
        // HoverCm.makePushImage builds the pressed variant from the scaled bitmap and the
        // highlight colour; it is paired with the normal image in states1 below.
        Bitmap pushImg = HoverCm.makePushImage(img, FONT_HIGHLIGHTCOLOR);
        @SuppressWarnings("deprecation")
        BitmapDrawable img1  = new BitmapDrawable(getResources(), img);
        @SuppressWarnings("deprecation")
        BitmapDrawable pushImg1  = new BitmapDrawable(getResources(), pushImg);
        StateListDrawable states1 = new StateListDrawable();
        states1.addState(new int[] { android.R.attr.state_pressed }, pushImg1);
        states1.addState(new int[] { }, img1);
        // The icon is placed at the right end of the button text, and the drawable's own size sets
        // its bounds.
        m_teacherScoreBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, states1, null);
        m_teacherScoreBtn.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        LinearLayout.LayoutParams ScoreBtnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  (int)CmUtils.dipToPx(LABEL_HEIGHT));
        ScoreBtnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        ScoreBtnLayoutParams.weight = 1;
        m_teacherScoreBtn.setLayoutParams(ScoreBtnLayoutParams);
        // No ViewHighlighter here, because the StateListDrawables already give this button its
        // pressed look.
        m_teacherScoreBtn.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		handleScoreBtnTap();
 			}
        });
        m_teacherScorePanel.addView(m_teacherScoreBtn);

        // 教員／提示中／メニューボタン
    	final TextView menuButton2 = new TextView(context);
    	menuButton2.setBackgroundColor(PANEL_BG_COLOR);
    	menuButton2.setHighlightColor(FONT_HIGHLIGHTCOLOR);
    	menuButton2.setTextColor(FONT_COLOR);
    	menuButton2.setGravity(Gravity.CENTER);
    	menuButton2.setTextSize(MENUBTN_FONT_SIZE);
    	menuButton2.setTypeface(Typeface.DEFAULT);
    	menuButton2.setText(R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_BTN);
        LinearLayout.LayoutParams menuLayoutParams2 = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(MENUBTN_WIDTH),  ViewGroup.LayoutParams.MATCH_PARENT);
        menuLayoutParams2.gravity = Gravity.CENTER_VERTICAL;
        menuLayoutParams2.leftMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        menuButton2.setLayoutParams(menuLayoutParams2);
        menuButton2.setClickable(true);
    	menuButton2.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			handleMenuButtonTap(menuButton2);
    		}
    	});
    	menuButton2.setOnTouchListener(new ScScoreInfoView.ViewHighlighter());
    	m_teacherScorePanel.addView(menuButton2);

        // 生徒／提示中／採点値ラベル
        m_studentScoreLabel = new AppCompatTextView(context);
        m_studentScoreLabel.setVisibility(View.GONE);
        m_studentScoreLabel.setBackgroundColor(PANEL_BG_COLOR);
        m_studentScoreLabel.setTextColor(FONT_COLOR);
        m_studentScoreLabel.setGravity(Gravity.CENTER);
        m_studentScoreLabel.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_studentScoreLabel, 1, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_studentScoreLabel.setTypeface(Typeface.DEFAULT_BOLD);
        m_studentScoreLabel.setPadding((int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0);
        LinearLayout.LayoutParams scoreLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(LABEL_HEIGHT));
        scoreLabelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        scoreLabelLayoutParams.topMargin = (int)CmUtils.dipToPx(SEPARATOR_SIZE);
        m_studentScoreLabel.setLayoutParams(scoreLabelLayoutParams);
        addView(m_studentScoreLabel);

    	// The custom menu is looked up through the editor activity, so showActionMenu can work
    	// only when the delegate is an EditorActivity.
    	INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
    	if ((editorDelegate != null) && (editorDelegate instanceof EditorActivity))
    	{
    		EditorActivity editor = (EditorActivity)editorDelegate;
    		m_customMenuView = (CustomMenuView)editor.findViewById(R.id.CustomMenuView);
    	}

        // Runs last, after every child exists, so the first layout already matches the current
        // score state.
        updateStatus();
    }

    /**
     * Posts the work to the UI thread through CmTaskManager. The panel is placed below the first
     * visible view in a fixed priority order: offline-edit info, then personal-mode info, then
     * edit-layer info. If none of them is visible, it uses default margins.
     */
    public void updatePosition()
    {
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
    	{
    		public void run()
    		{
    			// Returns without change when the parent is not a RelativeLayout, since the
    			// margins set below only mean something there.
    			ViewGroup.LayoutParams viewGrouplayoutParams = getLayoutParams();
    			if (!(viewGrouplayoutParams instanceof RelativeLayout.LayoutParams))
    				return;
    			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewGrouplayoutParams;
    			
    			INtEditor editor = NtEditorWindowController.editorDelegate();
    			// Without an editor, there are no other info views to place the panel relative to.
    			if (editor == null)
    			    return;

    			ScOfflineEditModeInfoView offlineEditModeInfoView = editor.getOfflineEditModeInfoView();
    			ScPersonalModeInfoView personalModeInfoView = editor.getPersonalModeInfoView();
    			ScEditLayerInfoView editLayerInfoView = editor.getEditLayerInfoView();

    			int rightMargin, topMargin;
    			if ((offlineEditModeInfoView != null) && (offlineEditModeInfoView.getVisibility() == View.VISIBLE))
    			{
    				// Example at density 1: an offline view with right margin 20, real top margin
    				// 10 and height 30 gives rightMargin 30 and topMargin 10+30+10 = 50.
    				rightMargin = offlineEditModeInfoView.getRightMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_RIGHT);
    				topMargin = offlineEditModeInfoView.getRealTopMargin() + offlineEditModeInfoView.getHeight() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
    			}
    			else if ((personalModeInfoView != null) && (personalModeInfoView.getVisibility() == View.VISIBLE))
    			{
    				rightMargin = personalModeInfoView.getRightMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_RIGHT);
    				// For personal-mode and edit-layer views, PANEL_MARGIN_TOP is added twice.
    				// Example at density 1: top 10 and height 30 give 10+10+30+10 = 60.
    				topMargin = personalModeInfoView.getTopMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP) + personalModeInfoView.getHeight() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
    			}
    			else if ((editLayerInfoView != null) && (editLayerInfoView.getVisibility() == View.VISIBLE))
    			{
    				rightMargin = editLayerInfoView.getRightMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_RIGHT);
    				topMargin = editLayerInfoView.getTopMargin() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP) + editLayerInfoView.getHeight() + (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
    			}
    			else
    			{
    				// With the editor bars shown, the right margin is 20dp; otherwise it is 222dp
    				// (10 + 212).
    				rightMargin = editor.isShowEditorBars() ? (int)CmUtils.dipToPx(20) : (int)CmUtils.dipToPx(10 + 212);
    				topMargin = (int)CmUtils.dipToPx(PANEL_MARGIN_TOP);
    			}
    			// Layout params are reassigned only when a margin really changes, which avoids a
    			// needless relayout on repeated calls.
    			if ((layoutParams.rightMargin != rightMargin) || 
    					(layoutParams.topMargin != topMargin))
    			{
    				layoutParams.rightMargin = rightMargin;
    				layoutParams.topMargin = topMargin;
    				setLayoutParams(layoutParams);
    			}
    		}
    	});
    }

    /**
     * Reads the keys status, isReported, reportedDateFirst, reportedDateLast and score from the
     * school manager's status map. It fills in the texts, then sets visibility by role and status,
     * and finally sends a guidance string to ScMode2InfoLabelManager.
     */
    public void updateStatus()
    {
    	final ScSchoolManager schoolMgr = ScSchoolManager.sharedInstance();
        boolean isTeacher = schoolMgr.isTeacher();
        Map<String, Object>scoreStatusInfoDic = schoolMgr.scoreStatusInfoDic();
        ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus) NsCollaboUtils.GetValue(scoreStatusInfoDic, "status");
	// For a student, an active presenter forces NONE, which hides the whole panel whatever the
	// stored status is.
	if((!isTeacher)&&(NsCollaboManager.getInstance().existPresenter()))
		status= ScSchoolManager.ScoreStatus.NONE;

        // Stays empty unless a student is in REPORTED or SCORED with bit 8 of collaboUserMode
        // clear. Because it is always passed on at the end, an empty value clears any earlier
        // guidance.
        String guidance2Str = "";  // Mode2ガイダンス

        m_reportStatusLabel.setText(CmUtils.toBool(NsCollaboUtils.GetValue(scoreStatusInfoDic, "isReported")) ? R.string.MMJNT_LSTR_SCOREINFOVIEW_REPORTED : R.string.MMJNT_LSTR_SCOREINFOVIEW_NOTREPORT);
        // A missing first or last date is shown as the no-value string.
        String str1 = CmUtils.loadString(R.string.MMJNT_LSTR_SCOREINFOVIEW_NOVALUE);
        Date date1 = (Date) NsCollaboUtils.GetValue(scoreStatusInfoDic, "reportedDateFirst"); // 初回公開
        if (date1 != null)
            str1 = NsCollaboUtils.timestampString(date1);
        	String str2 = CmUtils.loadString(R.string.MMJNT_LSTR_SCOREINFOVIEW_NOVALUE);
        	Date date2 = (Date) NsCollaboUtils.GetValue(scoreStatusInfoDic, "reportedDateLast"); // 最終公開
        if (date2 != null)
            str2 = NsCollaboUtils.timestampString(date2);
        // Date.equals compares the exact millisecond values. A null date1 always takes the else
        // branch, so both labels then show the no-value text.
        if ((date1 != null) && date1.equals(date2))
        {
            // With identical dates, one label shows the plain timestamp at double height (40dp).
            // Its autosize maximum is raised to LABEL_FONT_SIZE, and the second label is hidden.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_reportDateLabel1, 2, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
            m_reportDateLabel1.setText(str1);
            m_reportDateLabel2.setText("");
            m_reportDateLabel2.setVisibility(View.GONE);

            LinearLayout.LayoutParams dateLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(DATE_LABEL_HEIGHT * 2));
            dateLabelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            m_reportDateLabel1.setLayoutParams(dateLabelLayoutParams);
		}
		else
		{
			// Different dates, or any missing date, give two prefixed lines. The loaded templates
			// use "%@" as the placeholder, which is rewritten to "%s" so String.format can fill
			// it.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_reportDateLabel1, 2, DATE_LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
			m_reportDateLabel1.setText(
					String.format(CmUtils.loadString(R.string.MMJNT_LSTR_SCOREINFOVIEW_FIRST_REPORTTIME).replace("%@", "%s"), str1));
			m_reportDateLabel2.setText(
					String.format(CmUtils.loadString(R.string.MMJNT_LSTR_SCOREINFOVIEW_LAST_REPORTTIME).replace("%@", "%s"), str2));
			m_reportDateLabel2.setVisibility(View.VISIBLE);

			// The single height is restored here because an earlier call may have doubled it.
			LinearLayout.LayoutParams dateLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)CmUtils.dipToPx(DATE_LABEL_HEIGHT));
			dateLabelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			m_reportDateLabel1.setLayoutParams(dateLabelLayoutParams);
		}

        // 採点ボタン／採点値ラベル
        String str3 = CmUtils.loadString(isTeacher ? R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORE : R.string.MMJNT_LSTR_SCOREINFOVIEW_NOVALUE);
        Object object = NsCollaboUtils.GetValue(scoreStatusInfoDic, "score");
        if (object != null)
        {
        	str3 = String.format(CmUtils.loadString(R.string.MMJNT_LSTR_SCOREINFOVIEW_SCORE), (Integer)object);
        }
        m_teacherScoreBtn.setText(str3);
        m_studentScoreLabel.setText(str3);

        // Teacher: NOTREPORT shows only the not-yet row with its menu. REPORTED and SCORED both
        // show the report info and the score row. NONE, or any other value, hides the whole panel.
        if (isTeacher)
        {
        	// 教員
            switch (status)
            {
                case NOTREPORT:
                	// 未報告
                    setVisibility(View.VISIBLE);
                    m_teacherNotYetPanel.setVisibility(View.VISIBLE);  // 未報告
                    m_reportInfoPanel.setVisibility(View.GONE); // 自分の過去の報告情報は表示しない
                    m_teacherScorePanel.setVisibility(View.GONE);
                    break;

                case REPORTED:
                	// 提示中
                    setVisibility(View.VISIBLE);
                    m_teacherNotYetPanel.setVisibility(View.GONE);
                    m_reportInfoPanel.setVisibility(View.VISIBLE);  // 報告情報
                    m_teacherScorePanel.setVisibility(View.VISIBLE); // 採点
                    break;

                case SCORED:
                	// 採点済み
                    setVisibility(View.VISIBLE);
                    m_teacherNotYetPanel.setVisibility(View.GONE);
                    m_reportInfoPanel.setVisibility(View.VISIBLE); // 報告情報
                    m_teacherScorePanel.setVisibility(View.VISIBLE); // 採点
                    break;

                case NONE:
                default:
                	// 非表示にする
                    setVisibility(View.GONE);
                	break;
            }

            // Student-only controls are hidden for teachers in every status.
            m_studentReportBtn.setVisibility(View.GONE);
            m_studentUnReportBtn.setVisibility(View.GONE);
            m_studentScoreLabel.setVisibility(View.GONE);

        }
        else
        {
        	// 生徒
            switch (status)
            {
                case NOTREPORT:
                	setVisibility(View.VISIBLE);
                	// 未報告
                	m_studentReportBtn.setVisibility(View.VISIBLE); // 報告ボタン
                    m_reportInfoPanel.setVisibility(View.GONE);
                    m_studentUnReportBtn.setVisibility(View.GONE); // 報告取消ボタン
                    m_studentScoreLabel.setVisibility(View.GONE);
                	break;

                case REPORTED:
                	// 提示中
                    setVisibility(View.VISIBLE);
                	m_studentReportBtn.setVisibility(View.GONE);
                    m_reportInfoPanel.setVisibility(View.VISIBLE);  // 報告情報
                    m_studentUnReportBtn.setVisibility(View.VISIBLE); // 報告取消ボタン
                    m_studentScoreLabel.setVisibility(View.GONE);
                    // Guidance text is set only when bit 8 of collaboUserMode is clear; otherwise
                    // it stays empty.
                    guidance2Str = ((NsCollaboManager.getInstance().collaboUserMode() & 8) == 0) ? CmUtils.loadString(R.string.MMJNT_LSTR_MODE2GUIDANCE_REPORTED) : "";
                    break;

                case SCORED:
                	// 採点済み
                    setVisibility(View.VISIBLE);
                	m_studentReportBtn.setVisibility(View.GONE);
                    m_reportInfoPanel.setVisibility(View.VISIBLE); // 報告情報
                    m_studentUnReportBtn.setVisibility(View.GONE);
                    m_studentScoreLabel.setVisibility(View.VISIBLE); // 採点
                    guidance2Str = ((NsCollaboManager.getInstance().collaboUserMode() & 8) == 0) ? CmUtils.loadString(R.string.MMJNT_LSTR_MODE2GUIDANCE_SCORED) : "";
                	break;

                case NONE:
                default:
                	// 非表示にする
                    setVisibility(View.GONE);
                	break;
            }
            // Teacher-only rows are hidden for students in every status.
            m_teacherNotYetPanel.setVisibility(View.GONE);
            m_teacherScorePanel.setVisibility(View.GONE);
        }

        NtEditorWindowController instance = NtEditorWindowController.getInstance();
        if (instance != null)
        {
            EditorActivity activity = (EditorActivity)instance.getEditorDelegate();
            if (activity != null)
            {
                // Sent on every call, including when the string is empty, so the mode-2 label
                // always reflects the latest status.
                ScMode2InfoLabelManager.sharedInstance().setScoreInfoStr(guidance2Str, activity);
            }
        }
    }

    /**
     * Builds the teacher's popup menu from three fixed entries: report, cancel report and score
     * list. Only entries whose command is currently enabled are included. For example, if only
     * unreport and score list are enabled, the menu shows those two, in that order. If none are
     * enabled, no menu appears.
     */
    void handleMenuButtonTap(View selectBtn)
    {
		if (m_customMenuView == null)
			return;
		NtCommandManager commandManager = null;
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance != null)
		{
			commandManager = instance.getCommandManager();
		}
    	if (commandManager == null)
            return;

		// menuId and cmdList are parallel lists: the caption at index i belongs to the command at
		// index i. Both must keep the same length and order.
		ArrayList<Integer> menuId = new ArrayList<Integer>()
		{{ add(R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_REPORT);
	    add(R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_CANCELREPORT);
	    add(R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST);
        }};
    	
    	ArrayList<NtCommand> cmdList = new ArrayList<NtCommand>()
        {{ add(NtCommand.CMD_SCHOOL_SCOREMENU_REPORT);
            add(NtCommand.CMD_SCHOOL_SCOREMENU_UNREPORT);
            add(NtCommand.CMD_SCHOOL_SCOREMENU_SCORELIST);
        }};
		ArrayList<UiMenuItem> menuArray = new ArrayList<UiMenuItem>();
		for (int i = 0; i < menuId.size(); i++)
		{
	    	NtCommand command = cmdList.get(i);
			if (commandManager.isCommandSurelyEnabled(command))
			{
				UiMenuItem menuItem = new UiMenuItem();
				menuItem.set_caption(CmUtils.loadString(menuId.get(i)));
				menuItem.set_command(command);
				menuArray.add(menuItem);
			}
		}
		if (menuArray.size() > 0)
        {
            // Copied into a final local so the anonymous listener can capture it.
            final NtCommandManager topEnabledCommandManager = commandManager;
            showActionMenu(menuArray, new MenuEventListener()
            {
                @Override
                public void onSelect(View v, Object command, Object userSelectButton)
                {
                    NtCommand ntCommand = (NtCommand) command;
                    // The command is checked again on selection, because its enabled state may
                    // change while the menu is open; if it is now disabled, an alert is shown
                    // instead.
                    if (topEnabledCommandManager.isCommandSurelyEnabled(ntCommand))
                        topEnabledCommandManager.execCommand(ntCommand, null);
                    else
                        NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
                }
            }, selectBtn, 0);
        }
    }

    /**
     * Turns the anchor button's bounds into a rectangle in the coordinates CmUtils.transformRect
     * returns for a null target. It then opens the custom menu downward from that rectangle, with
     * as many visible rows as there are items.
     */
    private void showActionMenu(ArrayList<UiMenuItem> menuArray, MenuEventListener eventListener, View selectBtn, int visibleItemIndex)
    {
		Rect rect = new Rect(0, 0, selectBtn.getWidth(), selectBtn.getHeight());
		rect = CmUtils.transformRect(rect, selectBtn, null);

		// タッチできる有効範囲を若干広くしてあげる
		int dp = (int)CmUtils.dipToPx(-2);
		// A negative inset grows the rectangle on each side. For example, at density 1 a 26x26
		// button becomes a 30x30 rectangle.
		rect.inset(dp, dp);
		m_customMenuView.ShowActionMenu(menuArray, eventListener, rect, CustomMenuView.MenuDirection.MENU_DOWN, menuArray.size(), visibleItemIndex);
    }


    /**
     * Shared by the teacher score button. It does nothing when no command manager exists, and
     * shows an alert when the score command is disabled.
     */
    private void handleScoreBtnTap()
    {
        NtCommandManager commandManager = null;
        NtEditorWindowController instance = NtEditorWindowController.getInstance();
        if (instance != null)
        {
            commandManager = instance.getCommandManager();
        }
        if (commandManager == null)
            return;

        if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_SCOREMENU_SCORE))
        {
        	commandManager.execCommand(NtCommand.CMD_SCHOOL_SCOREMENU_SCORE, null);
        }
        else
        {
            NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
        }
    }

    /**
     * Same lookup-check-run pattern as handleScoreBtnTap, applied to the student report command.
     */
    private void handleReportByStudentBtnTap()
    {
        NtCommandManager commandManager = null;
        NtEditorWindowController instance = NtEditorWindowController.getInstance();
        if (instance != null)
        {
            commandManager = instance.getCommandManager();
        }
        if (commandManager == null)
            return;

        if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT))
        {
        	commandManager.execCommand(NtCommand.CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT, null);	
        }
        else
        {
            NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
        }
    }

    /**
     * Same pattern again, applied to the student command that withdraws a report.
     */
    private void handleUnReportByStudentBtnTap()
    {
		NtCommandManager commandManager = null;
    	NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance != null)
		{
			commandManager = instance.getCommandManager();
		}
        if (commandManager == null)
            return;

        if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT))
        {
        	commandManager.execCommand(NtCommand.CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT, null);	
        }
        else
        {
            NsCollaboUtils.showAlertMessage(R.string.Msg_OperationCouldntBeCompleted);
        }
    }


	// ボタンのハイライト処理
	public class ViewHighlighter implements OnTouchListener
	{
	    /**
	     * Sets alpha to half on ACTION_DOWN and restores it on ACTION_UP or ACTION_CANCEL. Move
	     * events are ignored, so a finger dragged off the view leaves it dimmed until it lifts.
	     */
	    public boolean onTouch(View v, MotionEvent e)
	    {
	        switch (e.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	        	v.setAlpha(0.5f);
	        	break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	        	v.setAlpha(1f);
	        	break;
	        }
			// Returning false leaves the event unconsumed, so the view's normal click handling
			// still runs after the highlight change.
			return false;
		 }
	}
}
