/*
 * Builds and updates a deadline status panel for the note editor: a hidden vertical LinearLayout
 * holding a row with a main label and a menu button, and under it a guidance panel with an icon
 * and a label. updateStatus reads the user's role, the deadline status and the deadline mode from
 * the ScSchoolManager singleton. It sets the text, images and visibility for that case, then asks
 * the EditorActivity to shift the editing area and clears the deadline string in
 * ScMode2InfoLabelManager. setLayoutParams places the panel inside a RelativeLayout parent
 * according to device size and orientation. The menu button lists only commands that are enabled
 * at tap time, shows them in the activity's CustomMenuView, and checks each command again before
 * running it.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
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
import java.util.List;

/**
 * The constructor casts its Context to EditorActivity when it calls setLayoutParams, so the view
 * must be created from an EditorActivity or the cast throws.
 */
public class ScDeadlineInfoView extends LinearLayout {
    // 【注意】ここでの座標指定は全てDipで行い、PXへの変換は使用時に行う。

    private static final  int PANEL_MARGIN_LEFT          = 20;
    /**
     * Used as the top margin in the top-aligned layouts, and added to the bottom bar height for
     * the bottom margin in phone portrait.
     */
    private static final  int PANEL_MARGIN_TOP           = 10;

    /**
     * The label, the menu button and the guidance panel all use this colour, while this view's own
     * background is white, so the 1 dip gaps between them show as thin white divider lines.
     */
    private static final  int PANEL_BG_COLOR             = Color.argb(0xff, 0xff, 0x7f, 0x7f);
    private static final  int FONT_COLOR                 = Color.argb(0xff, 0xff, 0xff, 0xff);

    /**
     * Example: the row is set to 140 + 26 + 1 = 167 dip wide, and the label's weight gives it the
     * 140 dip left over after the button and the gap.
     */
    private static final int LABEL_WIDTH                 = 140;     // (DIP) 見た目上の幅。実際の幅はこの幅+ボタン幅+区切り幅になる。
    private static final int LABEL_HEIGHT                = 26;      // (DIP)
    private static final int LABEL_PADDING               = 5;       // (DIP)
    private static final int LABEL_FONT_SIZE             = 14;      // (DIP)

    private static final int MENUBTN_WIDTH               = 26;      // (DIP)
    /**
     * No unit is given because TextView.setTextSize(float) takes scaled pixels (sp).
     */
    private static final int MENUBTN_FONT_SIZE           = 12;

    private static final int SEPARATOR_SIZE              = 1;       // (DIP)

    private static final int   STUDENTINFO_ICON_SIZE             = 32;      // (DIP) 生徒向けアイコン：正方形
    private static final int   STUDENTINFO_LABEL_HEIGHT          = 22;      // (DIP) 生徒向け文字列：横幅はパネルと同じ
    private static final int   STUDENTINFO_LABEL_FONT_SIZE       = 12;      // (DIP) 生徒向け文字列：フォントサイズ

    /**
     * Only read in phone portrait while the editor bars are shown, giving a bottom margin of 33 +
     * 10 = 43 dip; otherwise it is 10 dip.
     */
    private static final  int BOTTOMBAR_HEIGHT           = 33;      // (DIP) 下部バーが表示されている場合の高さ（ハードコーディング!!）

    // *** 生成：インスタンス化 ***
    public ScDeadlineInfoView( Context context ) {
        super( context );

        // 表示を隠しておく。
        setVisibility(GONE);

        // 領域を確保する。
        setBackgroundColor(Color.WHITE);     // 透明にするとバウンディングボックスの有無が確認できないことが多いので、「白」にしておく。
        // A clickable view consumes the touches it receives, so taps on the panel's gaps do not
        // reach the editor area behind it.
        setClickable(true);

        setOrientation(LinearLayout.VERTICAL);

        // 親viewへの設定
        setLayoutParams( true, (EditorActivity)context );

        // *** 中身作成
        // 横並び基準。（この中は横並びで構成させる）
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation( LinearLayout.HORIZONTAL );
        // The row has a fixed width, and it sets the width of the whole panel, because this view
        // wraps its content and the guidance panel only matches its parent.
        layout.setLayoutParams(new LayoutParams((int)CmUtils.dipToPx(LABEL_WIDTH + MENUBTN_WIDTH + SEPARATOR_SIZE), LayoutParams.WRAP_CONTENT));

        addView(layout);

        // 主な情報ラベル。		// 頻繁に書き換えるので、保持しておく。
        m_mainLabel = new AppCompatTextView( context );
        m_mainLabel.setBackgroundColor( PANEL_BG_COLOR );
        m_mainLabel.setTextColor( FONT_COLOR );
        m_mainLabel.setGravity(Gravity.CENTER);
        m_mainLabel.setMaxLines(1);
        // Auto-size runs from 1 dip up to 14 dip in 1 dip steps, so a long deadline text shrinks
        // to fit on its single line instead of being cut.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_mainLabel, 1, LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        m_mainLabel.setTypeface( Typeface.DEFAULT_BOLD );
        // (しかし、文字が視界の端に寄ると気になるので、少しだけパディングを入れておく)
        m_mainLabel.setPadding( (int)CmUtils.dipToPx(LABEL_PADDING), 0, (int)CmUtils.dipToPx(LABEL_PADDING), 0 );      // DIP

        // A width of 0 with weight 1 makes the label take whatever row width the button and its
        // margin leave free.
        LayoutParams params = new LayoutParams( 0, (int)CmUtils.dipToPx( LABEL_HEIGHT ));
        params.weight = 1.0f;
        params.gravity = Gravity.CENTER_VERTICAL;
        m_mainLabel.setLayoutParams( params );

        layout.addView( m_mainLabel );

        // menuボタン。「右寄せ + 縦中央揃え」で後付けする。
        m_menuButton = new TextView(context);
        m_menuButton.setBackgroundColor( PANEL_BG_COLOR );
        m_menuButton.setHighlightColor( Color.argb( 0x64, 0xff, 0xff, 0xff ) );
        m_menuButton.setTextColor( FONT_COLOR );
        m_menuButton.setGravity(Gravity.CENTER);
        // This size is in sp, not auto-sized like the labels, so the button text follows the
        // system font scale.
        m_menuButton.setTextSize( MENUBTN_FONT_SIZE );
        m_menuButton.setTypeface( Typeface.DEFAULT );
        m_menuButton.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_BTN );

        // MATCH_PARENT height makes the button as tall as the row, which the label's fixed 26 dip
        // height decides.
        params = new LayoutParams( (int)CmUtils.dipToPx(MENUBTN_WIDTH), ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // ラベルと重なった状態にならないように離しておく
        params.leftMargin = (int)CmUtils.dipToPx( SEPARATOR_SIZE );
        m_menuButton.setLayoutParams( params );

        m_menuButton.setClickable( true );
        m_menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v )
            {
                handleMenuButtonTap();
            }
        });
        // ViewHighlighter only changes alpha and returns false, so the click listener above still
        // receives the tap.
        m_menuButton.setOnTouchListener( new ViewHighlighter() );

        layout.addView( m_menuButton );

        // 操作用。
        INtEditor editor = NtEditorWindowController.editorDelegate();
        // If the editor delegate is missing or is not an EditorActivity, m_customMenuView stays
        // null and handleMenuButtonTap returns without showing a menu.
        if (editor != null && editor instanceof EditorActivity) {
            m_customMenuView = (CustomMenuView)((EditorActivity)editor).findViewById(R.id.CustomMenuView);
        }
        // 操作不可：先生以外用の情報
        m_studentInfoPanel = new LinearLayout(context);
        m_studentInfoPanel.setBackgroundColor(PANEL_BG_COLOR);
        m_studentInfoPanel.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 1 dip top margin leaves a white line between the row and the guidance panel.
        lParams.topMargin = (int)CmUtils.dipToPx( SEPARATOR_SIZE );
        m_studentInfoPanel.setLayoutParams(lParams);

        addView(m_studentInfoPanel);

        // *** 中身作成
        // 画像部分 （数値はDIP）
        m_studentInfoIcon = new ImageView(context);							// 生成して
        lParams = new LinearLayout.LayoutParams((int)CmUtils.dipToPx( STUDENTINFO_ICON_SIZE ), (int)CmUtils.dipToPx( STUDENTINFO_ICON_SIZE ));
        lParams.gravity = Gravity.CENTER;
        m_studentInfoIcon.setLayoutParams(lParams);							// パラメータも作成する。
        m_studentInfoPanel.addView(m_studentInfoIcon);

        // 主な情報ラベル
        m_studentInfoLabel = new AppCompatTextView(context);
        m_studentInfoLabel.setTextColor(FONT_COLOR);
        m_studentInfoLabel.setGravity(Gravity.CENTER);
        m_studentInfoLabel.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(m_studentInfoLabel, 1, STUDENTINFO_LABEL_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
        // (しかし、文字が視界の端に寄ると気になるので、少しだけパディングを入れておく)
        m_studentInfoLabel.setPadding((int) CmUtils.dipToPx(LABEL_PADDING), 0, (int) CmUtils.dipToPx(LABEL_PADDING), 0);      // DIP

        // The label takes the full panel width, so its text auto-sizes against the same 167 dip as
        // the row.
        lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)CmUtils.dipToPx( STUDENTINFO_LABEL_HEIGHT ));
        lParams.gravity = Gravity.CENTER_VERTICAL;
        m_studentInfoLabel.setLayoutParams( lParams );

        m_studentInfoPanel.addView(m_studentInfoLabel);

        // 各状態・モードでの表示を更新する。
        updateStatus();
    }

    // *** setLayoutParams
    // (そのViewのレイアウトを設定する)
    public void setLayoutParams( boolean onEditAreaView, EditorActivity activity )
    {
        // The parent must be a RelativeLayout. Every case starts centred in the parent, and the
        // branches below add edge alignment and margins only when onEditAreaView is true.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

        params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );

        if ( onEditAreaView == true )
        {
            // Orientation is read from the view's current resources on each call, so callers must
            // call this again after a rotation to get the new placement.
            boolean isPortrait  = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            boolean isTablet    = CmUtils.isTabletSize( activity );

            // Four cases in all: phone portrait sits at the bottom, phone landscape and tablet
            // portrait sit at the top (left-aligned only without editor bars), and tablet
            // landscape sits at the top, centred.
            if ( isTablet == false ) {
                if ( isPortrait == true ) {
                    // (スマホ縦向き → 下部に表示。* 少しのマージンを取る)
                    params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );

                    // (定数 + 下部バーの位置)
                    int bottomBarHeight = 0;
                    if ( activity.isShowEditorBars() == true ) {
                        bottomBarHeight = BOTTOMBAR_HEIGHT;
                    }
                    // Example: with the editor bars shown the margin is 33 + 10 = 43 dip, and
                    // without them it is 10 dip.
                    params.bottomMargin = (int) CmUtils.dipToPx( ( bottomBarHeight + PANEL_MARGIN_TOP )  );     // DIP

                    // ページ一覧・ジャンプリストの状態や詳細ウィンドウ・ソフトキーボードの表示中は非表示とする。
                    if ( activity.getPageListViewStatus() == 0
                            || activity.getJumpListViewStatus() == 0
                            || activity.isDetailWindowOpen() == true
                            || activity.isSoftInputVisible() == true ) {
                        // The hiding here is temporary, because updateStatus sets the view back to
                        // VISIBLE for the OFFLINE, PREVSTART, RUNNING and END statuses. The
                        // constructor calls updateStatus right after this method.
                        setVisibility(View.GONE);
                    }
                }
                else {
                    // (スマホ横向き → 左上)
                    // * 下部バーが表示されていない時のみ左詰めを有効にする。
                    if (!activity.isShowEditorBars()) {
                        // With the editor bars shown, no left rule is added and the panel stays
                        // horizontally centred from the base rule.
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        params.leftMargin = (int)CmUtils.dipToPx(PANEL_MARGIN_LEFT);
                    }
                    params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
                    params.topMargin = (int)CmUtils.dipToPx( PANEL_MARGIN_TOP );     // DIP
                }
            }
            else {
                // Tablet portrait uses the same top placement as phone landscape, including the
                // left alignment that applies only without editor bars.
                if ( isPortrait == true ) {
                    // 下部バーが表示されていない時のみ左詰めを有効にする。
                    if (!activity.isShowEditorBars()) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        params.leftMargin = (int)CmUtils.dipToPx(PANEL_MARGIN_LEFT);
                    }
                    params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
                    params.topMargin = (int)CmUtils.dipToPx( PANEL_MARGIN_TOP );     // DIP
                }
                else {
                    // (タブレット横向き → 上部)
                    params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
                    // Only a top rule is added, so the base centring keeps the panel horizontally
                    // centred at the top.
                    params.topMargin = (int)CmUtils.dipToPx( PANEL_MARGIN_TOP );     // DIP
                }
            }
        }

        // This calls the inherited single-argument View.setLayoutParams, not this two-argument
        // method, so it does not recurse.
        setLayoutParams( params );
    }

    // *** updatePosition
    public void updatePosition(EditorActivity activity)
    {
        // On a tablet in landscape this does nothing. In every other case it runs updateStatus
        // with forceInputPos set to true, which is passed on to moveDeadlineInfoView.
        boolean isTablet    = CmUtils.isTabletSize( activity );

        if ( isTablet == true ) {
            boolean isPortrait    = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            if ( isPortrait == true ) {
                updateStatus( true );
            }
        }
        else {
            updateStatus( true );
        }
    }

    // *** updateStatus
    // ★表示に問題なければこちらを使うこと（ラッパー）
    public void updateStatus() {
        // Calls the full update with forceInputPos false.
        updateStatus( false );
    }

    // *** updateStatus
    // (表示状態、モードの変更をまとめて反映させる)
    public void updateStatus(boolean forceInputPos ) {
        // Role, status and mode are read once at the start, so the whole update uses one
        // consistent snapshot of the singleton.
        final ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
        
        // 基本情報の取得
        boolean isTeacher = scSchoolManager.isTeacher();
        ScSchoolManager.DeadlineStatus status = scSchoolManager.deadlineStatus();
        ScSchoolManager.DeadlineMode mode = scSchoolManager.deadlineMode();

        // The activity may stay null. Every call on it below is guarded, so without an editor only
        // this view's own widgets are updated.
        EditorActivity activity = null;
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        if ( controller != null ) {
            activity = (EditorActivity) controller.getEditorDelegate();
        }

        // 処理内容はDeadlineStatus単位で記載する。（一部内部のifによる分岐が入る）
        switch ( status ) {
            case OFFLINE:
            {
                setVisibility(View.VISIBLE);
                m_mainLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_OFFLINE);

                // For the teacher only the OFFLINE text remains. For a student the "can't see"
                // guidance is also shown and open palettes are closed.
                if ( isTeacher == true ) {
                    // Guidance領域まで含めて隠す
                    m_menuButton.setVisibility( View.GONE );
                    m_studentInfoPanel.setVisibility(View.GONE);
                }
                else {
                    // 生徒には閲覧不可の案内を表示する
                    m_menuButton.setVisibility( View.GONE );
                    m_studentInfoPanel.setVisibility(View.VISIBLE);
                    m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_hidden ) );
                    m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_DONTSEE);

                    // The same closing step appears in the PREVSTART and END DONTSEE branches for
                    // students: each list whose status is 0 is set to 4, and other values are left
                    // alone.
                    if (activity != null) {
                        // (パレットを閉じる)
                        if (activity.getPageListViewStatus() == 0) {
                            activity.setPageListViewStatus(4);
                        }
                        if (activity.getJumpListViewStatus() == 0) {
                            activity.setJumpListViewStatus(4);
                        }
                    }
                }

                break;
            }

            case PREVSTART:
            {
                setVisibility(View.VISIBLE);
                // 情報ラベルは先にセットする
                Date startTime = scSchoolManager.deadlineStartTime();
                String labelStr;

                // The start-time text is used only while the start time is still in the future. A
                // "%@" placeholder in the resource string is rewritten to Java's "%s" before
                // String.format inserts the timestamp. A null or past start time falls back to the
                // plain PREVSTART text.
                if ( startTime != null && new Date().compareTo( startTime ) < 0 ) {
                    labelStr = String.format( CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_STARTTIME).replace("%@", "%s"), NsCollaboUtils.timestampString( startTime ) );
                }
                else {
                    labelStr = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_PREVSTART );
                }
                m_mainLabel.setText( labelStr );

                if ( isTeacher == true ) {
                    m_menuButton.setVisibility(View.VISIBLE);
                    m_studentInfoPanel.setVisibility(View.VISIBLE);

                    // Teachers see a preview of what students will get in this mode. For other
                    // modes the icon and text are cleared, but the panel stays visible.
                    switch ( mode ) {
                        case DONTSEE:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_hidden ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_FORTEACHER_DONTSEE);
                            break;
                        case READONLY:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_readonly ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_FORTEACHER_READONLY);
                            break;
                        default:
                            m_studentInfoIcon.setImageBitmap(null);
                            m_studentInfoLabel.setText("");
                            break;
                    }
                }
                else {
                    m_menuButton.setVisibility( View.GONE );

                    // 生徒向け画像表示もモードに依存
                    switch ( mode ) {
                        case DONTSEE:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_hidden ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_DONTSEE);
                            m_studentInfoPanel.setVisibility(View.VISIBLE);

                            if (activity != null) {
                                // (パレットを閉じる)
                                if (activity.getPageListViewStatus() == 0) {
                                    activity.setPageListViewStatus(4);
                                }
                                if (activity.getJumpListViewStatus() == 0) {
                                    activity.setJumpListViewStatus(4);
                                }
                            }
                            break;
                        case READONLY:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_readonly ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_READONLY);
                            m_studentInfoPanel.setVisibility(View.VISIBLE);
                            break;
                        default:
                            m_studentInfoIcon.setImageBitmap(null);
                            m_studentInfoLabel.setText("");
                            m_studentInfoPanel.setVisibility(View.GONE);
                            break;
                    }
                }

                break;
            }

            case RUNNING:
            {
                setVisibility(View.VISIBLE);
                // 情報ラベルは先にセットする
                String labelStr;

                // With after mode enabled the label shows the end time while it is still in the
                // future, and falls back to a fixed text once it has passed or is null. Without
                // after mode a different fixed text is used.
                if( scSchoolManager.enableAfterMode() ) {
                    Date endTime = scSchoolManager.deadlineEndTime();
                    if (endTime != null && new Date().compareTo(endTime) < 0) {
                        labelStr = String.format(CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_ENDTIME).replace("%@", "%s"), NsCollaboUtils.timestampString(endTime));
                    } else {
                        labelStr = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_RUNNING_BEFORE_END);
                    }
                } else {
                    labelStr = CmUtils.loadString(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_RUNNING_AFTER_START );
                }

                m_mainLabel.setText( labelStr );

                // 生徒向けの情報は隠しておく
                if ( isTeacher == true ) {
                    m_menuButton.setVisibility( View.VISIBLE );
                    m_studentInfoPanel.setVisibility(View.GONE);
                }
                else {
                    // Guidance領域まで含めて隠す
                    m_menuButton.setVisibility( View.GONE );
                    m_studentInfoPanel.setVisibility(View.GONE);
                }

                break;
            }

            // END repeats the PREVSTART role and mode handling, including closing palettes for
            // students in DONTSEE. Only the main label differs: it is a fixed text with no time.
            case END:
            {
                setVisibility(View.VISIBLE);
                m_mainLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_END);

                if ( isTeacher == true ) {
                    m_menuButton.setVisibility( View.VISIBLE );
                    m_studentInfoPanel.setVisibility(View.VISIBLE);

                    switch ( mode ) {
                        case DONTSEE:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_hidden ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_FORTEACHER_DONTSEE);
                            break;
                        case READONLY:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_readonly ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_FORTEACHER_READONLY);
                            break;
                        default:
                            m_studentInfoIcon.setImageBitmap(null);
                            m_studentInfoLabel.setText("");
                            break;
                    }
                }
                else {
                    m_menuButton.setVisibility( View.GONE );

                    // 生徒向け画像表示もモードに依存
                    switch ( mode ) {
                        case DONTSEE:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_hidden ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_DONTSEE);
                            m_studentInfoPanel.setVisibility(View.VISIBLE);

                            if (activity != null) {
                                // (パレットを閉じる)
                                if (activity.getPageListViewStatus() == 0) {
                                    activity.setPageListViewStatus(4);
                                }
                                if (activity.getJumpListViewStatus() == 0) {
                                    activity.setJumpListViewStatus(4);
                                }
                            }
                            break;
                        case READONLY:
                            m_studentInfoIcon.setImageBitmap( HoverCm.getRealSizeImage( R.drawable.deadlinestatus_readonly ) );
                            m_studentInfoLabel.setText(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_GUIDANCE_READONLY	);
                            m_studentInfoPanel.setVisibility(View.VISIBLE);
                            break;
                        default:
                            m_studentInfoIcon.setImageBitmap(null);
                            m_studentInfoLabel.setText("");
                            m_studentInfoPanel.setVisibility(View.GONE);
                            break;
                    }
                }

                break;
            }


            default:
            {
                // Only this view is hidden here. The editor offset below still runs, with
                // needToMoveEditorTop true for any status other than OFFLINE, PREVSTART and END.
                setVisibility(View.GONE);

                break;
            }
        }

        if ( activity != null )
        {
            // (編集領域をずらす。イニシャライザではずらせないのでここで行う)
            // 生徒で OFFLINE の時、または PREVSTART / END で DONTSEE の時はオフセット処理をしない
            boolean needToMoveEditorTop = !(!isTeacher && (status == ScSchoolManager.DeadlineStatus.OFFLINE
                    || ((status == ScSchoolManager.DeadlineStatus.PREVSTART || status == ScSchoolManager.DeadlineStatus.END)
                        && mode == ScSchoolManager.DeadlineMode.DONTSEE)));

            // After the editor area is offset, the deadline string in ScMode2InfoLabelManager is
            // cleared on every update in which an activity was found.
            activity.moveDeadlineInfoView( needToMoveEditorTop, forceInputPos );

            // 文字列はクリアする。
            ScMode2InfoLabelManager.sharedInstance().setDeadlineInfoStr( "", activity );
        }
    }



    // ***MenuButtonタップ時の挙動***
    void handleMenuButtonTap() {
        // Both the menu view and the command manager are needed. If either is missing the tap does
        // nothing and shows no message.
        if (m_customMenuView == null)
        {
            // 取れない場合、動作できない。
            return;
        }

        // コマンド実行のために NtCommandManager を取得する。
        final NtCommandManager finalCommandManager ;

        NtCommandManager commandManager = null;
        NtEditorWindowController controller = NtEditorWindowController.getInstance() ;
        if (controller != null) {
            commandManager = controller.getCommandManager() ;
        }
        // 取れない場合、動作できない。
        if (commandManager == null)
        {
            return;
        }
        // The command manager is copied to a final local so the anonymous menu listener below can
        // capture it.
        finalCommandManager = commandManager;

        // (配列)
        List<Integer> captionIds = new ArrayList<Integer>() {{
            // The caption list and the command list are paired by index, so both must keep the
            // same order. The loop runs over captionIds.size(), so an extra command entry would be
            // ignored and a missing one would throw.
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_START);
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_END);
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_RESTART);
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_PREVSTART);
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_SETTING);
            add(R.string.MMJNT_LSTR_DEADLINEINFOVIEW_MENU_LOGLIST);
        }};
        List<NtCommand> commands = new ArrayList<NtCommand>() {{
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_START );
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_END );
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_RESTART );
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_PREVSTART );
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_SETTING );
            add( NtCommand.CMD_SCHOOL_DEADLINEMENU_LOGLIST );
        }};

        // メニュー項目アイテムの用意。
        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();

        // 実行可能なコマンドだけをメニュー項目にする。
        for ( int i = 0; i < captionIds.size(); i++ ) {
            NtCommand command = commands.get(i);

            // Only commands enabled right now become items, in list order. Example: if only END
            // and SETTING are enabled, the menu shows those two items in that order.
            if ( finalCommandManager.isCommandSurelyEnabled(command) == true ) {
                UiMenuItem item = new UiMenuItem();

                String caption = CmUtils.loadString(captionIds.get(i));

                item.set_caption(caption);
                item.set_command(command);

                menus.add(item);
            }
        }

        // 項目が無ければメニューは出さない
        if ( menus.size() > 0 ) {
            showActionMenu( menus, new MenuEventListener() {
                @Override
                public void onSelect( View v, Object obj, Object obj2 ) {
                    NtCommand command = (NtCommand)obj;

                    // コマンドが実行可能であれば、実行する。
                    if ( finalCommandManager.isCommandSurelyEnabled( command ) == true ) {
                        finalCommandManager.execCommand( command, null );
                    }
                    else {
                        // 「操作を完了できませんでした」を表示する。
                        NsCollaboUtils.showAlertMessage( R.string.Msg_OperationCouldntBeCompleted );
                    }
                }
            }, m_menuButton, 0 );
        }
    }

    /**
     * Places the menu next to the given button. The button's bounds are converted by
     * CmUtils.transformRect with a null target, then grown by 2 dip on each side (a 26 by 26 dip
     * button gives a 30 by 30 dip rect). The menu opens upward only on a phone in portrait, where
     * setLayoutParams puts the panel at the bottom of the screen.
     */
    private void showActionMenu( ArrayList<UiMenuItem> menus, MenuEventListener listener, View selectBtn, int visibleItemIndex ) {
        // Viewからの座標軸変換処理
        Rect rect = new Rect( 0, 0, selectBtn.getWidth(), selectBtn.getHeight() );
        rect = CmUtils.transformRect( rect, selectBtn, null );
        int bias = (int)CmUtils.dipToPx( - 2 );
        rect.inset(bias, bias );

        CustomMenuView.MenuDirection dir = CustomMenuView.MenuDirection.MENU_DOWN;

        // スマホ縦向きの場合のみ上向きに表示する。
        INtEditor obj = NtEditorWindowController.editorDelegate();
        if (obj != null && ! CmUtils.isTabletSize((EditorActivity)obj) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            dir = CustomMenuView.MenuDirection.MENU_UP;
        }

        // The item count is the number of enabled commands, and visibleItemIndex is passed on
        // unchanged; the only caller passes 0.
        m_customMenuView.ShowActionMenu(menus, listener, rect, dir, menus.size(), visibleItemIndex);
    }

    // タッチ中は半透明にする
    public class	ViewHighlighter	implements OnTouchListener	{
        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            // ACTION_DOWN dims the touched view to half alpha, and both UP and CANCEL restore it,
            // so a cancelled touch does not leave it dimmed.
            switch ( event.getAction() ) {
                case	MotionEvent.ACTION_DOWN:		v.setAlpha( 0.5f );		break;
                case	MotionEvent.ACTION_UP:
                case	MotionEvent.ACTION_CANCEL:		v.setAlpha( 1.0f );		break;
                default:																	break;
            }

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return	false;
        }
    }

    /***** 実装部分 *****/
    ImageView           m_studentInfoIcon;              // 生徒情報：アイコン
    AppCompatTextView   m_studentInfoLabel;              // 生徒情報：文字情報
    /**
     * Holds the guidance icon and label. updateStatus shows or hides it for each status, mode and
     * role.
     */
    LinearLayout        m_studentInfoPanel;
    
    /**
     * Rewritten on every updateStatus, for each status that shows the view.
     */
    AppCompatTextView   m_mainLabel;
    TextView            m_menuButton;

    /**
     * Null when the editor delegate was not an EditorActivity at construction, which makes the
     * menu button do nothing.
     */
    CustomMenuView		m_customMenuView;			// ボタンタップ時に見せるメニュー
}
