/*
 * Drives the editor's mode bar and bottom command bar: it builds state-aware button images, tracks
 * which note mode and pen are shown, and turns button clicks into note-mode commands. Commands
 * from the command manager come back through notifySelectCommand and notifyEnableCommand, which
 * switch to the UI thread and then reselect buttons, redraw the pen or laser icon, or show and
 * hide the bar. Images depend on whether collaboration mode is active, so collaboModeChanged
 * repaints the bar backgrounds and then rebuilds every button image. Drawing of button states and
 * the pen icon is shared through static helpers, and these helpers can be called without an
 * instance.
 */
package com.zenvitec.noteanytime;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiTinyPalletViewGroup;

import java.util.List;

//
// EditorActivityModeBarController
//
// 【功能】エディター態勢時のモード設定処理を担うクラスです。
//
public class EditorActivityModeBarController implements View.OnClickListener {
    // モードバーの活性／非活性
    boolean _modebarenable = true;

	//-----------------------------------------------------------------------
	// 定数定義
	//-----------------------------------------------------------------------

    // 下部バーのボタンのリソースID
	final int[] buttons = {
		R.id.editor_commandbar_btn_done,
        R.id.editor_commandbar_btn_newdoc
    };

	/**
	 * Drawables for the bottom command bar, matched by position to the ids in buttons, so both
	 * arrays must keep the same length and order.
	 */
	final int[] buttonsRes = {
		R.drawable.bar_btn_done,
        R.drawable.bar_btn_newdoc
    };
    // 表示するボタンのアイコンのリソースID
    final int[] barBtnDrawables = {
        R.drawable.bar_hover_view,
        R.drawable.bar_hover_pointer,
        R.drawable.bar_hover_pen_std1,
        R.drawable.bar_hover_eraser,
        R.drawable.bar_hover_select,
        R.drawable.bar_hover_text,
        R.drawable.school_icon_mode_arrange,    // 並べ替え
    };
    // 表示するコラボモード用ボタンのアイコンのリソースID
    final int[] barBtnDrawablesShare = {
        R.drawable.bar_hover_view_share,
        R.drawable.bar_hover_pointer_share,
        R.drawable.bar_hover_pen_std1_share,
        R.drawable.bar_hover_eraser_share,
        R.drawable.bar_hover_select_share,
        R.drawable.bar_hover_text_share,
        R.drawable.school_icon_mode_arrange,    // 並べ替え
    };

    // モードバーのリソースID
    final int[] _barsid = {
            R.id.actionbar_base,
            R.id.actionbar_base2,
            R.id.editor_modebar,
            R.id.actionbar_left_sep,
            R.id.actionbar_right_sep
    };

    /**
     * Two groups of five backgrounds in the same order as _barsid: indexes 0 to 4 for personal
     * mode and 5 to 9 for collaboration mode, which collaboModeChanged selects with an offset of 0
     * or 5.
     */
    final int[] _barsbackres = {
            // 個人モード
            R.drawable.actionbar_back_normal,
            R.drawable.actionbar_back_normal2,
            R.drawable.actionbar_mode_back,
            R.drawable.actionbar_left_sep,
            R.drawable.actionbar_right_sep,
            // コラボモード
            R.drawable.actionbar_back_share,
            R.drawable.actionbar_back_share2,
            R.drawable.actionbar_mode_back_share,
            R.drawable.actionbar_left_sep_share,
            R.drawable.actionbar_right_sep_share,
    };

    // 操作対象のエディター画面
    EditorActivity _editorActivity;
    // 現在選択されているペンのインデックス
    private int m_currentSelection = 0;
    // 現在表示されているモード
    private NoteMode m_currentMode = NoteMode.NONE;

    //-----------------------------------------------------------------------
    //【関数】インスタンス設定
    //-----------------------------------------------------------------------
    protected EditorActivityModeBarController() {
    }

    //-----------------------------------------------------------------------
    //【関数】インスタンス生成
    //-----------------------------------------------------------------------
	public EditorActivityModeBarController(EditorActivity editorActivity) {
		// Must be assigned before init(), because init and setButtonImage look up every view
		// through this activity.
		_editorActivity = editorActivity;
		init();
	}

    //-----------------------------------------------------------------------
    //【関数】初期化
    //-----------------------------------------------------------------------
	private void init(){
		// Images and click listeners are attached first, so the buttons are ready even when the
		// return below skips the initial selection.
		setButtonImage();
		
		// With no main sheet there is no mode to show, so no button is marked selected.
		NtNoteController nc = _editorActivity.getMainSheet();
		if( nc == null ) return;

		// The view button is the fallback: any mode not listed below (VIEW, NONE or others)
		// selects it.
		int id = R.id.editor_modebar_btn_view;
		switch(nc.getNoteMode()){
		case PEN:		id = R.id.editor_modebar_btn_pen;			break;
		case ERASER:	id = R.id.editor_modebar_btn_eraser;		break;
		case SELECT:	id = R.id.editor_modebar_btn_select;		break;
		case TEXT:		id = R.id.editor_modebar_btn_text;			break;
        case LASER:		id = R.id.editor_modebar_btn_laser;			break;
        case ARRANGE:	id = R.id.editor_modebar_btn_arrange;		break;
		default:										break;
		}
		Button btn = (Button)_editorActivity.findViewById(id);
		if( btn != null ) btn.setSelected(true);
			
	}
	
    //-----------------------------------------------------------------------
    //【関数】モードバーと下部バーのボタン画像を設定します。
    //-----------------------------------------------------------------------
	void setButtonImage() {
        // Read once per call, so every button rebuilt here uses the same personal or collaboration
        // styling.
        boolean f = isShare();
        // ペンは全てdpが同じなのでここで設定
        int w = (int)CmUtils.dipToPx(40);
        int h = w;
        int i = 0;
        // The index i walks barBtnDrawables in step with HoverCm.barBtns, so the two arrays must
        // line up position for position. A missing button still advances i, which keeps the later
        // buttons on the right drawable.
        for(int id : HoverCm.barBtns ) {
			Button btn = (Button)_editorActivity.findViewById(id);
			// 見つからないボタンも画像の添字を進める
			if( btn == null ) { i++; continue; }
            // The pen and laser icons come from the current settings, not from a fixed drawable,
            // so they bypass barBtnDrawables even though i still advances for them.
            if (id == R.id.editor_modebar_btn_pen) {
                // ペンボタン
                setPenBtn(btn, w, h, f);
            } else if (id == R.id.editor_modebar_btn_laser) {
                Bitmap img = HoverCm.getImage(id, w, h, f, true);
                setSelectBtn(btn, img, w, h, f);
            } else {
                // Tag 0 marks the view button as showing view mode, and onClick reads this tag.
                // modeSelect sets it to 1 when the button stands in for the laser.
                setEtc(btn, barBtnDrawables[i], w, h, f, true);
                // 初期は閲覧モードを設定
                if( id == R.id.editor_modebar_btn_view ) btn.setTag(0);
            }
			btn.setOnClickListener(this);
            i++;
		}

        // The second loop reuses i as an index into buttonsRes, counted the same way as the first
        // loop, including buttons that are not found.
        i = 0;
		for (int key : buttons) {
			Button btn = (Button)_editorActivity.findViewById(key);
			if( btn == null ) { i++; continue; }
			// Buttons with no label case in setEtc, such as the new-document drawable, get only
			// the tinted icon.
			int[] draws = buttonsRes;
            int drawId = draws[i];
            if (key == R.id.editor_commandbar_btn_share) {
                drawId = R.drawable.bar_btn_collabo;
            }
            setEtc(btn, drawId, w, h, f,true);
            i++;
		}
	}

	// ペンボタンを設定します
	// @param btn ペンボタン
	// @param w ボタンの横幅
	// @param h ボタンの縦幅
	// @param f コラボモード時にはtrue
    private void setPenBtn(Button btn, int w, int h, boolean f) {
        // With no system settings the pen index falls back to 0, the first pen.
        NtSystemSettings settings = NtSystemSettings.getInstance();
        if (settings != null) {
            // The index is cached in m_currentSelection, so the pen icon always reflects the last
            // refresh from settings.
            m_currentSelection = ((NtPenSettings)settings.getSettings("MMJNtPenSettings")).getCurrentIndex();
        } else {
            m_currentSelection = 0;
        }
        // The icon is built at the button size with the write label added, then wrapped into the
        // state-list background.
        Bitmap img = createModePenImage(w, h, m_currentSelection, f, true);
        setSelectBtn(btn, img, w, h, f);
    }

    // ボタンに画像をセットします。
    // @param btn セットするボタン
    // @param id セットする画像のリソースID
    // @param w 画像の横幅
    // @param h 画像の縦幅
    // @param f コラボモード時にはtrue
    // @param isaddstr 文字列も併用するならtrue
    public static void setEtc(View btn, int id, int w, int h, boolean f, boolean isaddstr) {
        // The done (close) button is drawn wider, 60dp against the usual 40dp, which leaves room
        // for its label.
        if( id == R.drawable.bar_btn_done ) w = (int)CmUtils.dipToPx(60);

        // The icon is loaded at its real size, then tinted through HoverCm.makeMaskImage: with the
        // light (240,240,240) color in collaboration mode, except for voice recording, and with
        // the dark (69,75,84) color otherwise.
        Bitmap bmp = HoverCm.getRealSizeImage(id);
		if (isMakeMaskImageForShareMode(id, f))
            bmp = HoverCm.makeMaskImage(bmp, Color.argb(255, 240, 240, 240));
        else
            bmp = HoverCm.makeMaskImage(bmp, Color.argb(255, 69, 75, 84));

        if (isaddstr) {
            //以下の操作バーボタンには文字列を付加する。
            String str = null;
            // The label composite uses alpha 0.8 by default. Undo, redo and the offline icon use
            // 1.0.
            float alpha = 0.8f;
            switch (id)
            {
                case R.drawable.bar_hover_view:     str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_VIEW); break;
                case R.drawable.bar_hover_select:   str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_SELECT); break;
                case R.drawable.bar_hover_eraser:   str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_ERASE); break;
                case R.drawable.bar_hover_text:     str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_TEXT); break;
                case R.drawable.school_icon_mode_arrange:     str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_MOVE); break;
                case R.drawable.bar_btn_done:       str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_CLOSE); break;
                // An empty string is still non-null, so the offline icon goes through
                // makeModeImage with no text.
                case R.drawable.collabo_mode_share_offline: str = ""; alpha=1.0f; break;	// テキストなし
                case R.drawable.bar_btn_undo:
                case R.drawable.bar_btn_undo_share:      str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_UNDO); alpha=1.0f; break;
                case R.drawable.bar_btn_redo:
                case R.drawable.bar_btn_redo_share:      str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_REDO); alpha=1.0f; break;
            }
            // Drawables without a case keep str null and are used without a label.
            if (str != null)
                bmp = HoverCm.makeModeImage(bmp, alpha, str, w, h, f);
        }

        // Every path ends here, so each button gets the same four-state background whatever icon
        // it shows.
        setSelectBtn(btn, bmp, w, h, f);
    }

    // ボタンに画像をセットします。
    // @param btn セットするボタン
    // @param bmp セットするボタンの画像
    // @param w 画像の横幅
    // @param h 画像の縦幅
    // @param f コラボモード時にはtrue
    public static void setSelectBtn(
            final View btn, final Bitmap bmp, final int w, final int h, final boolean f) {

        // UIスレッドで実行されていない場合は何もしない
        if(!CmTaskManager.getInstance().isUIThread()) {
            // Off the UI thread the button is left unchanged, so callers must already be on the UI
            // thread; notifySelectCommand ensures this by posting its work there.
            return;
        }

        Resources res = CmUtils.getApplicationContext().getResources();

        // The normal state shows the bare icon. Selected or pressed shows the icon over the push
        // base, and selected and pressed together also merge in HoverCm.makePushImage of that
        // composite.
        BitmapDrawable bd1 = new BitmapDrawable(res, bmp);
        Bitmap tmpImg2 = selectImage(w, h, bmp, f);
        BitmapDrawable bd2 = new BitmapDrawable(res, tmpImg2);
        Bitmap push = HoverCm.makePushImage(tmpImg2);
        BitmapDrawable bd3 = new BitmapDrawable(res, HoverCm.margBitmap(tmpImg2, push, w, h));

        StateListDrawable dw = new StateListDrawable();
        // State sets are matched in the order added, and the four combinations of selected and
        // pressed are all listed, so any state finds a drawable.
        dw.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, bd1);
        dw.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_pressed }, bd2);
        dw.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }, bd2);
        dw.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, bd3);
        btn.setBackgroundDrawable(dw);
    }

    // 押下時の背景に画像リソースを重ねたBitmapを作成します。
    // @param w 大きさ
    // @param h 大きさ
    // @param id 重ねる画像のリソースID
    // @return 作成したBitmap
    Bitmap modeImage(int w, int h, int id) {
        // Options ask for density scaling relative to the current display dpi and a purgeable
        // decode. The push base is drawn first and the resource on top, each stretched to w by h
        // and recycled after drawing.
        Resources res = _editorActivity.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = CmUtils.getDisplayMetrics().densityDpi; // ディスプレー密度を指定
        options.inPurgeable = true;
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap src = BitmapFactory.decodeResource(res, R.drawable.bar_btn_base_push, options);
        if( src != null ){
            c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                      new Rect(0, 0, w, h), p);
            src.recycle();
        }

        src = BitmapFactory.decodeResource(res, id, options);
        if (src != null) {
            c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                    new Rect(0, 0, w, h), p);
            src.recycle();
        }
        return dst;		
    }

    // ボタン押下時に参照される背景画像
    // @param w 大きさ
    // @param h 大きさ
    // @param src ベースとなる画像
    // @return 背景の上にベース画像を重ねたBitmap
    public static Bitmap selectImage(int w, int h, Bitmap src, boolean f) {
        // Layers the push base, which differs for collaboration mode, under src, both stretched to
        // w by h. A missing layer is skipped, so the result may be transparent or hold only one
        // layer.
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap dummy2;
        if (f)
            dummy2 = HoverCm.getRealSizeImage(R.drawable.bar_btn_base_push_share);
        else
            dummy2 = HoverCm.getRealSizeImage(R.drawable.bar_btn_base_push);
        if( dummy2 != null ) {
            c.drawBitmap(dummy2, new Rect(0, 0, dummy2.getWidth(), dummy2.getHeight()), new Rect(0, 0, w, h), p);
        }
        if( src != null ) {
            c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), p);
        }
        return dst;
    }

    // コマンドが選択されたときの処理を行います
    // @param command
    // @param opt
    public void notifySelectCommand(final NtCommand command, final int opt) {
        // Posting to the UI thread is needed because setSelectBtn returns without drawing when
        // called from any other thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // For CMD_SET_NOTEMODE, opt carries the mode as an int and is converted with
                // NoteMode.valueOf. Pen update, settings change and shape-mode change all redraw
                // the pen icon the same way.
                if( command == NtCommand.CMD_SET_NOTEMODE ) {
                    modeSelect(NtNoteController.NoteMode.valueOf(opt));
                } else if( command == NtCommand.CMD_PEN_UPDATE ) {
                    UpdatePen(opt);
                } else if( command == NtCommand.CMD_SELECTPEN ) {
                    SelectPen(opt);
                } else if( command == NtCommand.CMD_LASER_POINTER_COLOR_CHANGED ) {
                    UpdateLaser();
                } else if( command == NtCommand.CMD_PEN_SETTINGS_CHANGED ) {     // ペン設定画面OK
                    UpdatePen(opt);
                } else if( command == NtCommand.CMD_SHAPE_PEN_MODECHANGE ) {    // 図形処理
                    UpdatePen(opt);
                }
            }
        });
    }

    // コマンドが活性状態に変化したときの処理を行います
    // @param command 対象コマンド
    // @param enable 活性状態がtrue
    public void notifyEnableCommand(final NtCommand command, final boolean enable) {
        // Enable changes are posted asynchronously. They hide or show the mode bar, dim the laser
        // button to half alpha when disabled, or refresh the offline status label.
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // Commands not listed here are ignored.
                switch (command) {
                    case CMD_SET_NOTEMODE: // 操作モード設定
                        setModeBarEnabled(enable);
                        break;
                    case CMD_CAN_NOTEMODE_LASER:
                    {
                        // レーザーボタンボタンの制御
                        Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_laser);
                        if( btn != null ) {
                            btn.setAlpha(enable ? 1.0f : 0.5f);
                            btn.setEnabled(enable);
                        }
                        break;
                    }
                    // Starting offline editing only refreshes the status label, because the mode
                    // bar state itself arrives through CMD_SET_NOTEMODE.
                    case CMD_START_OFFLINE_EDIT:
                        updateStatusLabel();
                        break;
                }
            }
        });
    }

    /**
     * Shows the offline-edit notice only when note-mode setting is not surely enabled and
     * collaboration is in offline-edit mode. The text depends on the current page's school page
     * type: 2 gives the group-page message, 3 the class-page message, and any other type hides the
     * notice again.
     */
    void updateStatusLabel() {
        NsCollaboManager col = NsCollaboManager.getInstance();
        NtEditorWindowController win = NtEditorWindowController.getInstance();
        LinearLayout offlinestatus = (LinearLayout)_editorActivity.findViewById(R.id.editor_offline_edit_status_view);
        TextView txt = (TextView)_editorActivity.findViewById(R.id.editor_offline_edit_status_view_text);
        if (!win.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SET_NOTEMODE)
                && (col.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT) ) {
            offlinestatus.setVisibility(View.VISIBLE);
            switch (win.getMainSheet().getCurrentPage().getSchoolPageType()) {
                case 2: // グループページ
                    txt.setText(R.string.MMJNT_LSTR_CAN_NOT_EDIT_GROUP_PAGE_IF_OFFLINE);
                    break;
                case 3: // クラスページ
                    txt.setText(R.string.MMJNT_LSTR_CAN_NOT_EDIT_CLASS_PAGE_IF_OFFLINE);
                    break;
                default:
                    offlinestatus.setVisibility(View.GONE);
            }
        }
        else {
            offlinestatus.setVisibility(View.GONE);

        }
    }

    /**
     * The collaboration info text view. Its being non-empty is what makes updateMode2InfoView show
     * the info bar.
     */
    public TextView mode2InfoText() {
        return (TextView)_editorActivity.findViewById(R.id.mode2infotext);
    }

    // コラボモード時の情報表示バーの表示・非表示処理を行います
    public void updateMode2InfoView() {
        // コラボモード時のみ処理を行う
        if (!isShare())
            return;
        LinearLayout info = (LinearLayout)_editorActivity.findViewById(R.id.mode2infoview);
        // Example: empty info text hides the info bar. If the mode bar is also disabled, the
        // second row uses the single actionbar_back_share background; otherwise it uses
        // actionbar_back_share2.
        boolean fvisible = mode2InfoText().getText().toString().length() > 0;
        info.setVisibility(fvisible ? View.VISIBLE : View.GONE);
        LinearLayout action2 = (LinearLayout)_editorActivity.findViewById(R.id.actionbar_base2);
        if( action2 != null )  {
            action2.setBackgroundResource((!_modebarenable && !fvisible)
                    ? R.drawable.actionbar_back_share
                    : R.drawable.actionbar_back_share2);
        }
    }

    // ボタンの活性／非活性状態を更新します
    public void updateButtonState() {
        // Rereads the command state from the command manager and applies it. It runs the same
        // laser and mode-bar updates as notifyEnableCommand, but synchronously.
        NtCommandManager cmanager = NtEditorWindowController.getInstance().getCommandManager();

        // レーザーボタンボタンの制御
        enableButton(R.id.editor_modebar_btn_laser, cmanager.isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER));
        // 操作モード設定
        setModeBarEnabled(cmanager.isCommandEnabled(NtCommand.CMD_SET_NOTEMODE));
    }

    // ボタンの活性状態を設定します
    // @param id ボタンのリソースID
    // @param aFlag 活性ならtrue
    private void enableButton(int id, boolean aFlag) {
        // The laser button is dimmed to alpha 0.5 and disabled together, so it both looks and acts
        // unavailable.
        Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_laser);
        if( btn != null ) {
            btn.setAlpha(aFlag ? 1.0f : 0.5f);
            btn.setEnabled(aFlag);
        }
    }

    // 操作モードが設定されたときの処理を行います
    // @param noteMode 設定されたモード
    private void modeSelect(NoteMode noteMode) {
        // NONE leaves the current selection and m_currentMode unchanged.
        if( noteMode == NoteMode.NONE ) return;
        boolean f = isShare();
        // Stored before the view-button check below, which compares m_currentMode to decide which
        // icon the view button shows.
        m_currentMode = noteMode;
        // 選択状態のクリア
        unselectButton(noteMode);
        // 新たな選択
        int id = HoverCm.getAndroidId(noteMode);
        // All other bar buttons are already deselected, so after this only the mode's own button,
        // if found, is selected.
        Button btn = (Button)_editorActivity.findViewById(id);
		if( btn != null ) {
            btn.setSelected(true);

            // 閲覧時のレーザー対応
            if (id == R.id.editor_modebar_btn_view) {
                // サブアイコン対応機種でのみ有効
                if (HoverCm.hasSubAtView()) {
                    int w = (int)CmUtils.dipToPx(40);
                    int h = w;
                    // When the mode mapped to the view button is VIEW, the view icon and tag 0 are
                    // restored. For any other mode the button shows the laser image with tag 1, so
                    // a later click sends LASER.
                    if (m_currentMode == NtNoteController.NoteMode.VIEW) {
                        setEtc(btn, barBtnDrawables[0], w, h, false,true);
                        // 閲覧モードを設定
                        btn.setTag(0);
                    } else {
                        Bitmap img = HoverCm.getImage(R.id.editor_modebar_btn_laser, w, h, false, true);
                        setSelectBtn(btn, img, w, h, f);
                        // レーザーモードを設定
                        btn.setTag(1);
                    }
                }
            }
        }
        // The tiny pallet is told the new mode and its button. btn may be null if the layout lacks
        // the button.
        CustomHoverSelectorView hv = _editorActivity.getHover();
        if( hv != null ) hv.getTinyPallet().setNoteMode(m_currentMode, btn);
	}
	
    //-----------------------------------------------------------------------
    //【関数】ペンが選択されたときの処理を行います
    //-----------------------------------------------------------------------
    void SelectPen(int opt) {
        // Rebuilds the pen icon from the pen index stored in settings; opt is not read.
        boolean f = isShare();
		Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_pen);
		if( btn != null ) {
            // ペンなのでリソースは指定しない
            int w = (int)CmUtils.dipToPx(40);
            int h = w;
            setPenBtn(btn, w, h, f);
        }
	}
	
    //-----------------------------------------------------------------------
    //【関数】ペンが更新されたときの処理を行います
    //-----------------------------------------------------------------------
    void UpdatePen(int opt) {
        boolean f = isShare();
        Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_pen);
        if( btn != null ) {
            int w = (int)CmUtils.dipToPx(40);
            int h = w;
            setPenBtn(btn, w, h, f);
        }
    }

    //-----------------------------------------------------------------------
    //【関数】レーザーポインタの色が変更されたときの処理を行います
    //-----------------------------------------------------------------------
    void UpdateLaser() {
        // Marks the laser button selected and redraws its image so the new pointer color shows.
        Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_laser);
        if (btn != null) {
            btn.setSelected(true);
            int w = (int)CmUtils.dipToPx(40);
            int h = w;
            Bitmap img = HoverCm.getImage(R.id.editor_modebar_btn_laser, w, h, isShare(), true);
            setSelectBtn(btn, img, w, h, isShare());
        }
    }

	private void unselectButton(NoteMode noteMode) {
        // Clears selection on every bar button except the one for noteMode, which is left as it
        // is.
        int id = HoverCm.getAndroidId(noteMode);
		int[] barBtns = HoverCm.barBtns;
		for(int key : barBtns) {
			if( key == id ) continue;
			Button btn = (Button)_editorActivity.findViewById(key);
			if( btn != null && btn.isSelected() ) {
				btn.setSelected(false);
			}
		}			
	}

    /**
     * Builds the pen icon for a pen slot. Returns null when system settings are missing. Layers
     * are the pen-type image, a white silhouette, then the ink-colored silhouette.
     */
    public static Bitmap createModePenImage(int w, int h, int currentSelection, boolean isShare, boolean isaddstr) {
		final NtSystemSettings systemSettings = NtSystemSettings.getInstance();
		if( systemSettings == null ) return null;
		final NtPenSettings penSettings = (NtPenSettings)systemSettings.getSettings("MMJNtPenSettings");
		final NtPenStyle penStyle = penSettings.getPenAt(currentSelection);
        // Layers are drawn at a size normalized to 320dpi. Example: at 480dpi SCALE is 1.5, so a
        // 60px button is drawn on a 40 by 40 bitmap. The label step below rescales to w by h.
        final float SCALE = CmUtils.getDisplayMetrics().densityDpi / 320.0f;		//	倍率
        // 画像作成用のサイズ（文字付加時は元のサイズを使う）
        int pw = (int)(w / SCALE);
        // The int casts truncate, so pw or ph can be one pixel smaller than the exact quotient.
        int ph = (int)(h / SCALE);
		// Both silhouettes come from the same pen mask image, so they cover the same area.
		Bitmap baseImage = makeBaseImage(pw, ph, penStyle);
		Bitmap maskImage = makeMaskImage(pw, ph, penStyle);

		// マスク処理を行う処理専用のBitmap
        int id = HoverCm.getPenImageName(penStyle, isShare);

		// Each layer is stretched onto the full pw by ph rectangle, whatever its own size.
		Bitmap dst = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		p.setColor(Color.WHITE);
		Rect rect = new Rect(0, 0, pw, ph);

        // The pen image is passed through createShapePenModeImage before drawing, using its own
        // width as the size argument.
        Bitmap src = HoverCm.getRealSizeImage(id);
        src = HoverCm.createShapePenModeImage(src, isShare, src.getWidth());
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), rect, p);

        // The silhouettes were created at pw by ph, so rect2 covers them exactly.
        Rect rect2 = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
        c.drawBitmap(baseImage, rect2, rect, p);

        // The colored layer is drawn last so the ink color sits on top of the white base; where
        // the ink alpha is low, the white shows through.
        c.drawBitmap(maskImage, rect2, rect, p);
        // Without a label the pw by ph image is returned as is, at the 320dpi-normalized size, not
        // at w by h.
        if( !isaddstr ) return dst;
        float alpha = 0.8f;
        String str = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_WRITE);
        dst = HoverCm.makeModeImage(dst, alpha, str, w, h, isShare);
        return dst;
	}
	
	/**
	 * Fills the pen's mask shape with the ink. SRC_IN keeps paint only where the mask already has
	 * alpha, so the fill takes the pen's outline.
	 */
	private static Bitmap makeMaskImage(int w, int h, NtPenStyle penStyle) {
		final int lineColor = penStyle.getLineColor();
		final float lineAlpha = penStyle.lineAlpha;
		final List<Integer> inkColors = penStyle.getInkColors();
        final String inkType = penStyle.inkType;
		// ペンボタンの描画サイズを取得
		final Size size = new Size(w, h);
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dst);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The mask image sets which pixels the SRC_IN fill below may cover.
        Bitmap src = HoverCm.getRealSizeImage(HoverCm.getPenImageMaskName(penStyle));
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), p);
		// マスク領域内を描画
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A gradient is used only for the "gradation" ink type with at least two colors. Only the
        // first two colors are used, and both take the line alpha.
        if (inkColors != null && inkColors.size() > 1 && inkType.equals("gradation")) {
            // インク集合にグラデーションがありますよ
            int c1 = inkColors.get(0);
            int c2 = inkColors.get(1);
            // Example: lineAlpha 0.5 gives (int)127.5 = 127.
            int alpha = (int) (lineAlpha * 255);

            c1 = Color.argb(alpha, Color.red(c1), Color.green(c1), Color.blue(c1));
            c2 = Color.argb(alpha, Color.red(c2), Color.green(c2), Color.blue(c2));
            // グラデーション表示位置指定
            final Point startPoint = new Point((int)(w * 0.1f), 0);
            // Example: w = 100 runs the gradient horizontally from x = 10 to x = 90. CLAMP holds
            // the end colors over the outer 10% on each side.
            final Point endPoint   = new Point((int)(w * 0.9f), 0);
            // シェーダーの指定
            final Shader shader = new LinearGradient(startPoint.x, startPoint.y,
                    endPoint.x,   endPoint.y, c1, c2, Shader.TileMode.CLAMP);
            // drawPaint covers the whole canvas, and SRC_IN limits it to the mask shape.
            p.setShader(shader);
            c.drawPaint(p);
        }
        else {
            // グラデーションではない
            int r = Color.red(lineColor);
            int g = Color.green(lineColor);
            int b = Color.blue(lineColor);
            Path pat = new Path();
            pat.addRect(0, 0, size.width, size.height, Path.Direction.CCW);
            // The solid fill uses the line color's RGB with alpha from lineAlpha, so the line
            // color's own alpha is dropped.
            p.setColor(Color.argb((int)(lineAlpha * 255), r, g, b));
            p.setStyle(Paint.Style.FILL);
            c.drawPath(pat, p);
        }
		return dst;
	}
	
	/**
	 * Produces an opaque white copy of the pen's mask shape. It is layered under the ink so that
	 * translucent ink shows against white instead of the pen image.
	 */
	private static Bitmap makeBaseImage(int w, int h, NtPenStyle penStyle) {
		//ペンボタンの描画サイズを取得する
		final Size size = new Size(w, h);

		final Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(dst);
		final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		

        // The same mask resource as makeMaskImage, so both silhouettes match pixel for pixel.
        Bitmap src = HoverCm.getRealSizeImage(HoverCm.getPenImageMaskName(penStyle));
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), p);

		// SRC_IN keeps the white fill inside the mask's alpha only.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Path pat = new Path();
		pat.addRect(0, 0, size.width, size.height, Path.Direction.CCW);
		p.setColor(Color.argb(255, 255, 255, 255));
		p.setStyle(Paint.Style.FILL);
		c.drawPath(pat, p);
		return dst;
	}
	
	
	/**
	 * Returns the id of the first selected bar button in HoverCm.barBtns order, or 0 when none is
	 * selected.
	 */
	public int getCurrentBtn(){
        for(int key : HoverCm.barBtns ) {
            Button btn = (Button)_editorActivity.findViewById(key);
			if( btn != null && btn.isSelected() ) return key;
        }
		return 0;
	}
	 
	/**
	 * Restores the hover UI: when the mode bar was hidden, the show-bar button appears. The pallet
	 * resumes on the selected button and is reopened only when both the mode bar and the pallet
	 * were open.
	 */
	public void resumeEtc(boolean modeStatus, boolean palletStatus){
		CustomHoverSelectorView hv = _editorActivity.getHover();
		UiTinyPalletViewGroup tb = hv.getTinyPallet();
		if( !modeStatus ) hv.showShowBarBtn();		
		tb.resume(getCurrentBtn(), palletStatus);
		if( modeStatus && palletStatus ) tb.open();
	}
	
	/**
	 * Clicks are ignored until the note is prepared. Clicking the selected button acts as a
	 * secondary action. Other clicks send CMD_SET_NOTEMODE and leave the visual selection to
	 * modeSelect.
	 */
	@Override
	public void onClick(View view) {
        NoteMode noteMode = null;
        int btnId = -1;

		NtEditorWindowController ew = NtEditorWindowController.getInstance();
		if( !ew.isNotePrepared() ) return;
		
		int id = view.getId();
        // If no mode has been recorded yet, it is taken from the currently selected button.
        if (m_currentMode == NoteMode.NONE) {
            m_currentMode = HoverCm.getModeFormAndroidId(getCurrentBtn());
        }

        // Clicking the already-selected laser button sends CMD_LASERPOINTER_STYLE. Any other
        // selected button toggles the tiny pallet instead of changing mode.
        if( view.isSelected() ) {
			if( id == R.id.editor_modebar_btn_laser ) {
				ew.getCommandManager().execCommand(NtCommand.CMD_LASERPOINTER_STYLE, null);		
			} else {
				// The view button toggles the pallet only on devices with a view sub-icon. The
				// resulting open state is saved under "BarHoverPalletOpen".
				if( id != R.id.editor_modebar_btn_view || HoverCm.hasSubAtView() ) {
					UiTinyPalletViewGroup tool = _editorActivity.getHover().getTinyPallet();
					tool.switchVisible();
					boolean f = tool.isOpen();
					NtUserDefaults.getInstance().setValue("BarHoverPalletOpen", f);
				}
			}
            return;
		}

        // 閲覧モードでのレーザー
        if (id == R.id.editor_modebar_btn_view && HoverCm.hasSubAtView()) {
            // Tag 1, set by modeSelect, means the view button currently stands for the laser, so
            // the click is handled as a laser click.
            if ((Integer)view.getTag() == 1) {
                 id = R.id.editor_modebar_btn_laser;
            }
        }

		CmContext params = null;
        // Only the seven mode buttons map to a mode; any other view returns without sending a
        // command.
        switch (id)
        {
            case R.id.editor_modebar_btn_view:
                btnId        = id;
                noteMode     = NoteMode.VIEW;
                break;
            case R.id.editor_modebar_btn_pen:
                btnId        = id;
                noteMode     = NoteMode.PEN;
                break;
            case R.id.editor_modebar_btn_select:
                btnId        = id;
                noteMode     = NoteMode.SELECT;
                break;
            case R.id.editor_modebar_btn_eraser:
                btnId        = id;
                noteMode     = NoteMode.ERASER;
                break;
            case R.id.editor_modebar_btn_text:
                btnId        = id;
                noteMode     = NoteMode.TEXT;
                break;
            case R.id.editor_modebar_btn_laser:
                btnId        = id;
                noteMode     = NoteMode.LASER;
                break;
            case R.id.editor_modebar_btn_arrange:
                btnId        = id;
                noteMode     = NoteMode.ARRANGE;
                break;
            default:
                return;
        }
        // The command carries the new mode under "index" and the clicked button id under "button".
        params = new CmContext();
        params.setExtData("index", noteMode);
        params.setExtData("button", btnId);
        ew.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, params);
	}
	
	// 個人／コラボモードの変更に伴う表示処理
	public void collaboModeChanged(){
		// 5 skips the five personal-mode entries in _barsbackres. Example: collaboration mode with
		// i = 2 gives idx 7, actionbar_mode_back_share for editor_modebar.
		int bg = isShare() ? 5 : 0;
		for( int i = 0; i < _barsid.length; i++ ){
			int idx = bg + i;
			int resid = _barsbackres[idx];
			int id = _barsid[i];
			LinearLayout vg = null;
			// Except in phone portrait, the ids in this condition get resid 0, so the check below
			// skips them and they keep their current background.
			if(
                    (
                    (id == R.id.editor_modebar) ||
                    (id == R.id.editor_offline_edit_status_view) ||
                    (id == R.id.mode2infoview)) && !isPhoneAndPortrait() ){
				resid = 0;
			}
			
			// In phone portrait the separators are left unchanged.
			if( isPhoneAndPortrait() && 
				((id == R.id.actionbar_left_sep) ||
				 (id == R.id.actionbar_right_sep)) ){
				resid = 0;
			}
			
			// In phone portrait, when the mode bar is disabled and the offline status view is not
			// in use, the second row gets the same background setModeBarEnabled would choose for a
			// disabled bar.
			if( id == R.id.actionbar_base2 && !_modebarenable ) {
				if( !ScOfflineEditManager.isEnabledStatusView() ||
					!ScOfflineEditManager.sharedInstance().isOfflineEditMode() ) {
					if( isPhoneAndPortrait() ) {
						if( isShare() ) {
							LinearLayout info = (LinearLayout)_editorActivity.findViewById(R.id.mode2infoview);
							boolean fvisible = (info != null && info.getVisibility() == View.VISIBLE);
							resid = (_modebarenable || fvisible) ? R.drawable.actionbar_back_share2 : R.drawable.actionbar_back_share;
						} else {
							resid = R.drawable.actionbar_back_normal;
						}
					}
				}
			}
			// A zero resid means no change, so that view keeps its current background.
			if( resid > 0 ){
				vg = (LinearLayout)_editorActivity.findViewById(id);
				if( vg != null ) vg.setBackgroundResource(resid);
			}
		}

		// タブレットの場合 ActionBar 内のテキスト色を変更
		if (CmUtils.isTabletSize(_editorActivity)) {
			// On tablets the title text is white in collaboration mode and near-black otherwise,
			// to match the bar background.
			TextView titleTextView = (TextView)_editorActivity.findViewById(R.id.editor_title_text);
			if (titleTextView != null) {
				if (isShare()) {
					titleTextView.setTextColor(Color.WHITE);
				}
				else {
					titleTextView.setTextColor(Color.argb(255, 10, 10, 10));
				}
			}
		}

        // ボタン表示処理
        setButtonImage();
	}
	
	/**
	 * Collaboration state is read from NsCollaboManager on each call, not cached here.
	 */
	private boolean isShare() {
        return NsCollaboManager.isShare();
	}
	
	// モードバーの活性／非活性を設定します
	// @param enable true:活性 false:非活性
	private void setModeBarEnabled(boolean enable) {

        // 変化がなければ何もしない
		if( _modebarenable == enable ) return;
        // 状態を更新
		_modebarenable = enable;

        // レイアウト取得
        LinearLayout modebar 	  = (LinearLayout)_editorActivity.findViewById(R.id.editor_modebar);
        // The offline status view takes the mode bar's place while the bar is disabled, but only
        // when ScOfflineEditManager allows the status view.
        LinearLayout offlineEdit  = (LinearLayout)_editorActivity.findViewById(R.id.editor_offline_edit_status_view);

		// The early return above makes repeated notifications with the same value do nothing, so
		// the pallet is not closed again and the layout is not redone.
		if( _modebarenable ) {
			// 可能
			modebar.setVisibility(View.VISIBLE);
			offlineEdit.setVisibility(View.GONE);
        } else {
			// 不可
			modebar.setVisibility(View.GONE);
			// The pallet is closed along with the bar so it is not left open with no bar behind
			// it.
			hidePallet();
			if( ScOfflineEditManager.isEnabledStatusView() ) {
				offlineEdit.setVisibility(View.VISIBLE);

			} else {
				offlineEdit.setVisibility(View.GONE);
			}
		}
		// 2段目のレイアウト
		if( isPhoneAndPortrait() ) {
			// The second row's background depends on whether anything shows in it. In
			// collaboration mode that is the mode bar or a visible info bar; in personal mode it
			// is the mode bar or the offline status view.
			boolean f = isShare();
			int id;		// 2段目のバー背景
            if (f) {
                // コラボモード
                // 情報バーの表示状態
                LinearLayout info = (LinearLayout)_editorActivity.findViewById(R.id.mode2infoview);
                boolean fvisible = (info != null && info.getVisibility() == View.VISIBLE);
                // Example: collaboration mode, bar disabled and info bar hidden gives
                // actionbar_back_share. If either is visible, actionbar_back_share2 is used.
                id = (_modebarenable || fvisible) ? R.drawable.actionbar_back_share2 : R.drawable.actionbar_back_share;
            } else {
                // In personal mode the two-row background is kept while offline editing shows its
                // status view, even with the mode bar disabled.
                id = (_modebarenable || (ScOfflineEditManager.isEnabledStatusView() && ScOfflineEditManager.sharedInstance().isOfflineEditMode()))
                        ? R.drawable.actionbar_back_normal2 : R.drawable.actionbar_back_normal;
            }
			LinearLayout vg = (LinearLayout)_editorActivity.findViewById(R.id.actionbar_base2);
			if( vg != null ) vg.setBackgroundResource(id);
		}
	}

    //-----------------------------------------------------------------------
    //【関数】モードバーの表示／非表示を設定します
    //-----------------------------------------------------------------------
	public void changeModeBarVisible(boolean isVisible) {
		// Applies only on tablets in portrait while the mode bar is enabled. Otherwise visibility
		// stays as setModeBarEnabled left it.
		if( _modebarenable &&
			CmUtils.isTabletSize(_editorActivity) &&
			_editorActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
            LinearLayout modebar 	  = (LinearLayout)_editorActivity.findViewById(R.id.editor_modebar);
            LinearLayout offlineEdit  = (LinearLayout)_editorActivity.findViewById(R.id.editor_offline_edit_status_view);
			// Showing the bar hides the offline status view. Hiding it closes the pallet and shows
			// the status view only when ScOfflineEditManager allows it.
			if( isVisible ){
				if( modebar.getVisibility() == View.GONE) {
					modebar.setVisibility(View.VISIBLE);
				}
				if( offlineEdit.getVisibility() == View.VISIBLE ) {
					offlineEdit.setVisibility(View.GONE);
				}
			} else {
				if( modebar.getVisibility() != View.GONE){
					hidePallet();
					modebar.setVisibility(View.GONE);
				}
				if( offlineEdit.getVisibility() != View.VISIBLE ){
					if( ScOfflineEditManager.isEnabledStatusView() ) {
						offlineEdit.setVisibility(View.VISIBLE);
					} else {
						offlineEdit.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Closes the tiny pallet if open; an already closed pallet is left alone.
	 */
	private void hidePallet(){
		UiTinyPalletViewGroup tinyPallet = _editorActivity.getHover().getTinyPallet();
		if( tinyPallet.isOpen() ) tinyPallet.close();
	}
	
	/**
	 * True only for a non-tablet screen in portrait orientation. That layout uses a two-row action
	 * bar.
	 */
	private boolean isPhoneAndPortrait(){
		boolean f1 = !CmUtils.isTabletSize(_editorActivity.getActivity());
		boolean f2 = _editorActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return f1 && f2;
	}

    //-----------------------------------------------------------------------
    //【関数】コラボモード用のマスク処理を行うかどうかを返します。
    // 音声録音ボタンはコラボモード用の処理を行わない
    //-----------------------------------------------------------------------
    public static boolean isMakeMaskImageForShareMode(int id, boolean isShare) {
        // The voice recording button always uses the normal tint, even in collaboration mode.
        if (id == R.drawable.bar_btn_voice_recording)
            return false;
        return isShare;
    }
}
