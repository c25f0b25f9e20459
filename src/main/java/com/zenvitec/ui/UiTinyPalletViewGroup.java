/*
 * Shows a small floating palette: one row of FxPalletButton children, picked by the current note
 * mode (pen, eraser, select, text, view/laser), or the voice row when m_voicePallet is set.
 * makepallet builds the buttons, gives each a state-list background through setBitmap and
 * setPenBtn, and sets the palette width. updateViewAfter then places the palette under an anchor
 * view through relayout and setLayout, and setLayoutSub rebuilds the rounded outline that onDraw
 * paints with a blurred shadow. Taps become editor commands in onClick, while notifySelectCommand
 * refreshes selection marks or rebuilds the row on the UI thread. init must run before layout or
 * drawing, because _pallet and _path stay null until it does.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxPalletButton;
import com.zenvitec.ui.menu.MenuUtils;
import com.zenvitec.un.text.UnTextUnitStateManager;

public class UiTinyPalletViewGroup extends ViewGroup implements View.OnClickListener {
	/**
	 * Buttons of the voice palette; makepallet uses this array whenever m_voicePallet is set,
	 * whatever the note mode.
	 */
	static FxId [] voice = {
		FxId.FXUIID_VC_PALLET_REC_STOP,
		FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX,
		FxId.FXUIID_VC_PALLET_SETTING,
	};
	/**
	 * Order matters: isSelected compares the current pen index i with pens[i], and setBitmap and
	 * onClick derive the pen index as ordinal minus FXUIID_PEN_INDEX0's ordinal, so these five ids
	 * must be consecutive in FxId.
	 */
	static FxId []pens = {
		FxId.FXUIID_PEN_INDEX0,
		FxId.FXUIID_PEN_INDEX1,
		FxId.FXUIID_PEN_INDEX2,
		FxId.FXUIID_PEN_INDEX3,
		FxId.FXUIID_PEN_INDEX4
	};
	/**
	 * Index 0 is overlap and 1 is contain, matching the RubberBandKindIndex value read in
	 * isSelected and sent by onClick.
	 */
	static FxId []select = {
		FxId.FXUIID_SELECT_OVERLAP,
		FxId.FXUIID_SELECT_CONTAIN
	};

	/**
	 * Thin, normal and wide map to eraser indices 0, 1 and 2; the clear-page entry is skipped by
	 * makepallet when there is no document or it is collaborative.
	 */
	static FxId []eraser = {
		FxId.FXUIID_ERASER_THIN,
		FxId.FXUIID_ERASER_NOR,
		FxId.FXUIID_ERASER_WIDE,
		FxId.FXUIID_ERASER_CLEAR_PAGE
	};
	/**
	 * Used only when HoverCm.hasSubAtView() is true in VIEW or LASER mode.
	 */
	static FxId [] viewpallet = {
			FxId.FXUIID_VIEW_MODE,
			FxId.FXUIID_LASER_MODE,
	};

	/**
	 * Text palette without vertical writing; makepallet drops the STYLE entry on non-tablet
	 * screens.
	 */
	static FxId [] textpallet = {
		FxId.FXUIID_TEXT_PALLET_PLUS,
		FxId.FXUIID_TEXT_PALLET_MINUS,
		FxId.FXUIID_TEXT_PALLET_CONTEXT,
		FxId.FXUIID_TEXT_PALLET_STYLE,
		FxId.FXUIID_TEXT_PALLET_MAZEC
	};
	/**
	 * Used when ModelInfo.isTextVerticalWritingEnabled; with a focused text unit the note-level
	 * vertical-writing button is dropped, and without one only that button is kept.
	 */
	static FxId [] textpallet2 = {
		FxId.FXUIID_TEXT_PALLET_PLUS,
		FxId.FXUIID_TEXT_PALLET_MINUS,
		FxId.FXUIID_TEXT_PALLET_MAZEC,
		FxId.FXUIID_TEXT_PALLET_CONTEXT,
		FxId.FXUIID_TEXT_PALLET_STYLE,
		FxId.FXUIID_TEXT_PALLET_NOTE_SETTINGS_VERTICAL_WRITING,
		FxId.FXUIID_TEXT_PALLET_UNIT_SETTINGS_VERTICAL_WRITING,
	};

	/**
	 * Shadow offsets in unconverted units; onDraw paints the shadow at twice this offset and the
	 * body at once this offset, both passed through _mutl.conv.
	 */
	final int SHADOW_DX = 4;
	final int SHADOW_DY = 4;
	/**
	 * calcMyLayout widens the palette rect by these margins so the shadow fits; reLayout starts
	 * the first button at MARGIN_L, MARGIN_T.
	 */
	final int MARGIN_L = 4;
	final int MARGIN_T = 4;
	final int MARGIN_R = 8;
	final int MARGIN_B = 8;


	/**
	 * NONE has no palette in hasPallet, so nothing shows until a real mode arrives through
	 * setNoteMode or resume.
	 */
	NoteMode m_currentMode = NoteMode.NONE;
	/**
	 * Written with the selected index by notifySelectCommand and set to -1 when the voice row is
	 * built.
	 */
	int 	 m_indexSub = 0;
	View	 m_anchor;				// レイアウト用
	boolean	 m_needlayout = false;	// trueの場合のみ再レイアウトする
	
	 /**
	  * Palette bounds: left/top come from setLayout, width is button count times button size after
	  * makepallet; null until init, and onDraw and calcMyLayout treat null as not yet initialised.
	  */
	 Rect		_pallet;
	 /**
	  * Pill-shaped outline in view coordinates, rebuilt by setLayoutSub whenever the width
	  * changes.
	  */
	 Path		_path;
	 /**
	  * Anchor bounds from CmUtils.transformRect; relayout replaces this object each time, and
	  * calcMyLayout reads it.
	  */
	 Rect	_anchor	  = new Rect();
	 Rect	_tmpRect  = new Rect();
	 Paint	_paint	  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	 Paint	_paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	 BlurMaskFilter _blur;

	/**
	 * Whether the palette is wanted open, kept apart from the actual visibility; updateViewAfter
	 * refuses to show unless this or m_voicePallet is true.
	 */
	boolean m_show = false;
	/**
	 * Cleared by makepallet when no button array applies to the mode; showPallet, switchVisible
	 * and updateViewAfter then keep the palette hidden.
	 */
	boolean m_enabled = true;	// ボタンがあるときにtrueにする
	/**
	 * When true, makepallet builds the voice row and relayout anchors on m_voiceAnchor instead of
	 * m_anchor.
	 */
	boolean m_voicePallet = false;

	View		m_voiceAnchor = null;
	MenuUtils	_mutl;
	Context		_context;


	/**
	 * init is not called here; _pallet and the paints are set up lazily by init, called from
	 * resume and update2.
	 */
	public UiTinyPalletViewGroup (Context context,  MenuUtils menucontroler) {
        super(context);

        // BlurMaskFilter による影の描画のため
		setLayerType(LAYER_TYPE_SOFTWARE, null);
        // ViewGroup skips onDraw by default; without this the pill and its shadow would never be
        // painted.
        setWillNotDraw(false);
		_mutl = menucontroler;
		_context = context;

	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs its body once, guarded by _pallet being null, so repeated calls from resume and update2
	 * keep the existing paints and rect; the starting palette is two 80-unit buttons wide and one
	 * high.
	 */
	void init() {
		if (_pallet == null) {
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.argb(0xFF, 0xec, 0xec, 0xec));

			// Blur radius of 4 units after conversion; BlurMaskFilter needs the software layer set
			// in the constructor.
			_blur = new BlurMaskFilter(_mutl.conv(4), BlurMaskFilter.Blur.NORMAL);
			_paintShadow.setColor(Color.argb(0xa5, 0x8C, 0x8C, 0x8c));
			_paintShadow.setMaskFilter(_blur);
	
			// Starting size of 160 by 80 units; makepallet later resets only the right edge.
			_pallet	 = new Rect(0, 0, (int)_mutl.conv(80*2), (int)_mutl.conv(80));
			_path = new Path();
			// A fresh initialisation starts with no mode, so hasPallet is false until a mode is
			// set.
			this.m_currentMode =NoteMode.NONE;
		}
	}

	/**
	 * Draws the same path twice, the shadow first so the body covers it: before conversion, the
	 * shadow is shifted by 8 units and the body by 4.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		// Nothing to draw before init has created the path.
		if (_pallet == null) {
			return;
		}
		canvas.save();
		{
			canvas.translate(_mutl.conv(SHADOW_DX*2), _mutl.conv(SHADOW_DY*2));
			canvas.drawPath(_path, _paintShadow);
		}
		canvas.restore();

		canvas.save();
		{
			canvas.translate(_mutl.conv(SHADOW_DX), _mutl.conv(SHADOW_DY));
			canvas.drawPath(_path, _paint);
		}
		canvas.restore();
	}

	/**
	 * The bounds passed in are ignored; button positions come only from reLayout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		reLayout( );
	}

	/**
	 * Places buttons left to right in one row from (MARGIN_L, MARGIN_T) converted, each as wide as
	 * get_layoutwidth; GONE children and children that are not FxPalletButton take no space.
	 * Example: three 80-unit buttons with left 4 start at 4, 84 and 164 in unconverted units.
	 */
	void reLayout(  ) {
		final int childcount	 = this.getChildCount();
		if (childcount == 0)
			return;

		int top  = (int)_mutl.conv((MARGIN_T));
		int left = (int)_mutl.conv((MARGIN_L));

		for (int i = 0;  i < childcount; ++i) {
			View child = this.getChildAt(i);

			if (child.getVisibility() == View.GONE) continue;
			if (child instanceof FxPalletButton == false) continue;
			FxPalletButton btn = (FxPalletButton)child;
			final int above_height = (int)btn.get_layoutheight();
			int right = left + (int)btn.get_layoutwidth();
			int bottom = top + above_height;
			child.layout(left, top, right, bottom);
			left = right;
		}
	}

	/**
	 * Width is the sum of the visible children's measured widths and height their largest height;
	 * every child, GONE ones too, is measured with the parent's specs before being skipped.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int childcount = this.getChildCount();
		int width  = 0;
		int height = 0;
		for (int i = 0;  i < childcount; ++i) {
			final View child =  this.getChildAt(i);
			child.measure(widthMeasureSpec,heightMeasureSpec);

			if (child.getVisibility() == View.GONE) continue;
			final int childwidth  = child.getMeasuredWidth();
			final int childheight = child.getMeasuredHeight();
			if (height < childheight)
				height = childheight;
			width += childwidth;
		}
		// With no visible child width, a fixed 160 by 80 size is used; these are raw pixels, not
		// passed through conv.
		if (width == 0) {
			width = 160;
			height = 80;
		}
		setMeasuredDimension(width, height);
	}
	
	
		
	///////////////////////////////////////////////////////////////////////////////
	//
	//	レイアウト系
	//
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * 位置を指定する
	 * @param x
	 * @param y
	 */
	void setLayout(int x, int y ) {
        // Centres the palette on x, then clamps the left edge at 0; e.g. width 160 and x 50 gives
        // -30, which becomes 0.
        x = x - _pallet.width()/2;
        // Rect _pallet のleft が負にならないように
        final int argin = x<0 ?  0 : x;
		// Moves the rect so its left is argin and its top is y, keeping its size.
		_pallet.offset(argin - _pallet.left,y - _pallet.top);
		setLayoutSub();
	}

	/**
	 * Builds a pill as tall as one button: from the bottom of the left circle, an arc from 90°
	 * sweeping 180° up the left side, then the same oval shifted to the right end from 270°
	 * sweeping 180° down the right side, and close() joins the bottom. Only the rect's width is
	 * used, so the path lies at the view origin; at width equal to BIG_ROUND both arcs meet in a
	 * circle.
	 */
	void setLayoutSub () {

		// 座標を計算しておく
		final int BIG_ROUND = (int)_mutl.conv(80);
		_path.reset();

		_path.moveTo(BIG_ROUND/2, BIG_ROUND);

		final RectF arcrcL = new RectF(0, 0, BIG_ROUND, BIG_ROUND);
		_path.arcTo(arcrcL, 90,180);

		arcrcL.offset(_pallet.width()-BIG_ROUND, 0);
		_path.arcTo(arcrcL, 270,180);
		_path.close();
			
	}
	
	


	/**
	 * 配置場所を計算
	 */
	public void calcMyLayout( Rect rc) {
		INtEditor n = NtEditorWindowController.editorDelegate();
		if( _pallet != null && n != null ) {
			// MARGIN_L + MARGIN_R/2 is 4 + 4 = 8 units.
			final int argin = (int)_mutl.conv((MARGIN_L+MARGIN_R/2));
			// 親の絶対座標に変換
			View parent = (View)getParent();
			parent.getGlobalVisibleRect(_tmpRect);
			int x = _anchor.centerX() - _tmpRect.left;
			int y = _anchor.bottom - _tmpRect.top ;
			// はみ出ないようにチェック
			x -= _pallet.width()/2;
			if( x + _pallet.width() > rc.right)
				x = rc.right - _pallet.width();
			if( x < rc.left )
				x = rc.left;
			if( y < 0 + argin )
				y = 0 + argin;
			rc.left   = x;
			rc.right  = x + _pallet.width();
			rc.top	  = y;
			rc.bottom = y + _pallet.height();
			// 影を含めた部分も計算領域に含める
			rc.left   -= _mutl.conv(MARGIN_L);
			rc.top    -= _mutl.conv(MARGIN_T);
			rc.right  += _mutl.conv(MARGIN_R);
			rc.bottom += _mutl.conv(MARGIN_B);
		}
	}

	/**
	 * Does nothing unless a layout was requested and the anchor (the voice anchor for the voice
	 * palette) is on screen. Otherwise it centres the palette under the anchor's bottom edge, lays
	 * out the buttons and asks a CustomHoverSelectorView parent to reposition it.
	 */
	private void relayout() {
		if( m_needlayout == false  ) {
			return;
		}
		View a	  = m_voicePallet ? m_voiceAnchor: m_anchor;
		if(a == null || a.isShown() == false ) {
			return;
		}

		// The anchor's local bounds, mapped through CmUtils.transformRect.
		_anchor = new Rect(0, 0, a.getWidth(), a.getHeight());
		_anchor = CmUtils.transformRect( _anchor , a, null);
			
		this.setLayout(_anchor.centerX(),_anchor.bottom);
		// Cleared only after a layout has been made, so a call while the anchor is hidden keeps
		// the request for a later try.
		m_needlayout = false;
		reLayout();
		// 大きさが変わっているので再計算
		if(this.getParent() instanceof CustomHoverSelectorView) {
			((CustomHoverSelectorView)this.getParent()).reLayoutTinyPallet();
		}
	}

	public boolean isOpen() {
		return m_show;
	}

	/**
	 * hover用
	 * パレットを閉じる
	 */
	public void close() {
		// hide makes the view INVISIBLE rather than GONE, so it keeps its place in the parent.
		hide();
		m_show = false;		
	}

	/**
	 * hover用
	 * パレットを開く
	 */
	public void open() {
		// m_show is set only when the current mode has a palette; otherwise the call changes
		// nothing.
		if( hasPallet( m_currentMode)) {
			m_show = true;
			show();
		}
	}


	/**
	 * パレットがある場合にだけ表示する。
	 * バーが表示されていない場合は何もしない。
	 */
 	public void show() {
		// Changes nothing without an editor or while the action bar fragment is not VISIBLE; a
		// missing fragment counts as INVISIBLE.
		INtEditor n = NtEditorWindowController.editorDelegate();
		if ( n == null ) return ;
		FragmentManager fm = n.getActivity().getSupportFragmentManager();
		ActionBar fragment = fm != null ? (ActionBar) fm.findFragmentById(R.id.actionbar) : null;
		int barstatus = View.INVISIBLE;
		if( fragment != null ) {
			barstatus = fragment.getView().getVisibility();
		}
		if(barstatus != View.VISIBLE) {
			return;
		}
		       
		// Shows and re-anchors only when wanted and the mode has a palette; otherwise a visible
		// palette becomes GONE.
		if (m_show && hasPallet(m_currentMode)) {
			relayout( );
			this.setVisibility(View.VISIBLE);
		} else {
			final int v = this.getVisibility();
			if (v == View.VISIBLE)
				this.setVisibility(View.GONE);
		}
	}

 	/**
 	 * True for eraser, pen, select and text; VIEW and LASER count only when HoverCm.hasSubAtView()
 	 * is true. The voice palette is not considered here.
 	 */
 	boolean hasPallet(NoteMode mode) {
		if (mode == NoteMode.ERASER || mode == NoteMode.PEN || mode == NoteMode.SELECT || mode == NoteMode.TEXT) {
			return true;
		}
		// 閲覧モード
		return HoverCm.hasSubAtView() && (mode == NoteMode.VIEW || mode == NoteMode.LASER);
	}


	public void hide() {
		this.setVisibility(View.INVISIBLE);
	}





	/**
	 * Works out the highlight from global settings rather than from taps. Pens compare the current
	 * pen index with pens[i], and an index of 5 or more selects none; select reads
	 * RubberBandKindIndex, 0 by default, meaning overlap; erasers map NOR to 1, WIDE to 2 and THIN
	 * to 0 and compare with the current eraser index, so index 2 highlights only WIDE. Text, voice
	 * and clear-page ids are never selected.
	 */
	boolean isSelected(FxId id ) {
		boolean ret = false;
		switch (id) {
		case FXUIID_SHAPE_PEN_MODECHANGE:
			// 選択状態を持たない
			return false;
       
		case FXUIID_VIEW_MODE		:
			ret = m_currentMode == NoteMode.VIEW;
			break;
		case FXUIID_LASER_MODE		:
			ret = m_currentMode == NoteMode.LASER;
			break;
		case FXUIID_PEN_INDEX0	:
		case FXUIID_PEN_INDEX1	:
		case FXUIID_PEN_INDEX2	:
		case FXUIID_PEN_INDEX3	:
		case FXUIID_PEN_INDEX4	:
		{
			NtSystemSettings ss = NtSystemSettings.getInstance();
			// Without system settings no pen is highlighted.
			if( ss == null ) 	break;
			NtPenSettings ps = (NtPenSettings)ss.getSettings("MMJNtPenSettings");
			int i = ps.getCurrentIndex();
			if (i < pens.length) {
				ret = pens[i] == id;
			}
		}
			break;
		case FXUIID_SELECT_OVERLAP:
		case FXUIID_SELECT_CONTAIN:
		{
			int i = NtUserDefaults.getInstance().getIntValue("RubberBandKindIndex",0);
			FxId kind = (i == 0 ) ? FxId.FXUIID_SELECT_OVERLAP : FxId.FXUIID_SELECT_CONTAIN;
			ret = (kind == id);
		}
			break;
			
		case FXUIID_ERASER_THIN	:
		case FXUIID_ERASER_NOR		:
		case FXUIID_ERASER_WIDE	:
		{
			NtEraserSettings es = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
			// Maps the button to the eraser index it stands for: NOR 1, WIDE 2, THIN 0.
			int t = FxId.FXUIID_ERASER_NOR == id ? 1 : FxManagerDef.FxId.FXUIID_ERASER_WIDE == id ? 2 : 0;
			int i = es.getCurrentIndex();
			ret = i == t;
		}
			break;
			
		default:
			ret = false;
		}
		return ret;   
	}


	 // ボタンの絵を作成
	void setBitmap(FxPalletButton btn, FxId id) {
		int r = (int)_mutl.conv(80);
		int rid = 0;
		boolean tmp = false;

		Bitmap b, s ;
		switch (id) {
   
		case FXUIID_SHAPE_PEN_MODECHANGE:
		{
			rid = HoverCm.getPalletBtnResId(id);
			tmp =  NtUserDefaults.getInstance().getBoolValue("forSchoolShapePenMode",false);
			b = HoverSelector.CreateShapePenButton(r, _mutl.get_density(),tmp);
			s = HoverSelector.margBitmap(b, HoverCm.makePushImage(b));
			setPenBtn(btn, b, s);
		}
			break;
           
		case FXUIID_VC_PALLET_PLAY_PAUSE_INDEX:
		{
			rid = HoverCm.getPalletBtnResId(id);

			b = HoverSelector.CreatePalletButton(rid, r, _mutl.get_density());
			Bitmap push = HoverSelector.margBitmap(b, HoverCm.makePushImage(b));
			Bitmap noplay= HoverSelector.CreatePalletButton(HoverCm.getPalletBtnResId(id, false), r, _mutl.get_density());
			setPenBtn(btn, b, push, noplay);
		}
			break;
		case FXUIID_LASER_MODE:
			b = HoverCm.CreatePalletBtn( NtNoteController.NoteMode.LASER, 0, r, _mutl.get_density());
			s = HoverCm.makePushImage(b);
			Bitmap p = HoverSelector.margBitmap( b, s);
			setPenBtn(btn, b, p);
			break;

		case FXUIID_VIEW_MODE:
			rid = HoverCm.getPalletBtnResId(id);
			b = HoverSelector.CreatePalletButton(rid, r, _mutl.get_density());
			s = HoverSelector.margBitmap(b, HoverCm.makePushImage(b));
			setPenBtn(btn, b, s);
			break;
			
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4:
		{
			// rid をペンのインデックスにして読み込み
			rid = id.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
			b = HoverSelector.CreatePenButton(rid, r, _mutl.get_density());
			s = HoverSelector.margBitmap(b, HoverCm.makePushImage(b));
			setPenBtn(btn, b, s);
		}
			break;
			
			
		default:
			rid = HoverCm.getPalletBtnResId(id);
			b = HoverSelector.CreatePalletButton(rid, r, _mutl.get_density());
			s = HoverSelector.margBitmap(b, HoverCm.makePushImage(b));
			setPenBtn(btn, b, s);
			break;
		}
	}

	/**
	 * Rebuilds the button row and palette width; callers must clear old children first, as update2
	 * does, or buttons pile up. The voice flag wins over every mode; with no applicable array
	 * m_enabled becomes false and the width falls back to two buttons. Buttons are square, one
	 * 80-unit side each.
	 */
	private void makepallet() {

		m_enabled = true;
		int w = (int)_mutl.conv((80 * 2));
		int h = (int)_mutl.conv(80);
		int btnw = h;
		int btnh = h;
		final FxId [] t ;
		if( m_voicePallet ) {
			// The voice row has no selected index.
			m_indexSub = -1;
			t = voice;// ボイスのパレット
		} else if(m_currentMode == NoteMode.PEN  ) {
			t = pens;
		} else if( m_currentMode == NoteMode.ERASER  ) {
			t = eraser;
		} else if(m_currentMode == NoteMode.SELECT ) {
			t = select;
		} else if( m_currentMode == NoteMode.TEXT ) {
			if(ModelInfo.isTextVerticalWritingEnabled) {
				t = textpallet2;
			} else {
				t = textpallet;
			}
		} else if(HoverCm.hasSubAtView() == true && (( m_currentMode == NoteMode.VIEW || m_currentMode == NoteMode.LASER))) {
			// 閲覧モードの場合のパレット
			t = viewpallet;
		} else {
			// 出せるパレットがない場合
			t = null;
		}
		int index = 0;
		if( t != null ) {
			// パレットを出す



			boolean can_current_text_vertical_writing = (UnTextUnitStateManager.sharedInstance().focusTextUnit()!=null);
			for(FxId id : t) {
				// 特殊な条件の場合には表示しない
				{
					// 共同編集中のドキュメントでは「ページクリア」は非表示にする
					if(id == FxId.FXUIID_ERASER_CLEAR_PAGE) {
						NtDocument doc = NtEditorWindowController.getInstance().getDocument();
				
						// Clear page is hidden when no document is open or the document is
						// collaborative.
						if(doc == null || doc.isCollabo() != false ) {
						  continue;
						}
					}
					else if(t == textpallet) {
						if ( id == FxId.FXUIID_TEXT_PALLET_STYLE ) {
							if(CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity()) == false)
								continue;
						}
					}
					else if(t == textpallet2) {
						if (can_current_text_vertical_writing)
						{
							// With a focused unit, STYLE is dropped on non-tablet screens and the
							// note-level vertical-writing button is always dropped.
							if (( id == FxId.FXUIID_TEXT_PALLET_STYLE && CmUtils.isTabletSize(NtEditorWindowController.getCurrentActivity()) == false) ||
									( id == FxId.FXUIID_TEXT_PALLET_NOTE_SETTINGS_VERTICAL_WRITING)) {
								continue;
							}
							
						// テキストユニットにフォーカスがなければ、ノートの縦書き設定ボタンのみ表示する
						} else if (id != FxId.FXUIID_TEXT_PALLET_NOTE_SETTINGS_VERTICAL_WRITING) {
							continue;
						}
					}
				}
				
				FxPalletButton btn = new FxPalletButton(_context, id);
				setBitmap(btn, id);
				btn.setSize(btnw, btnh);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
				btn.setSelected(this.isSelected(id));
				addView(btn);
				// Counts only buttons added, so skipped ids take no width.
				index++;
				
				// コマンドを取得
				NtCommand cmd = FxManager.getNtCommand(id);
				// コマンドが設定されている場合のみ enabled / disabled を設定する
				if (cmd != NtCommand.CMD_INVALID) {
					boolean b = NtEditorWindowController.getInstance().getCommandManager().isCommandEnabled(cmd);
					btn.setEnabled(b);
				}
			}
			// ペンの場合だけ、FXUIID_SHAPE_PEN_MODECHANGEボタンを追加する
			if (m_currentMode == NoteMode.PEN && m_voicePallet == false) {
				FxId id = FxId.FXUIID_SHAPE_PEN_MODECHANGE;
				final FxPalletButton btn = new FxPalletButton(_context, id);
				setBitmap(btn, id);
				btn.setSize(btnw, btnh);
				btn.setOnClickListener(this);
				btn.setSelected(this.isSelected(id));
				addView(btn);

				if( HoverCm.isShapePenModeButtonVisible()) {
					btn.setVisibility(View.VISIBLE);
					index++;
				} else {
					btn.setVisibility(View.GONE);
				}

 			}

			// E.g. five pens plus a visible shape-pen button give 6 × conv(80).
			w = btnw * index;
		}
		else {
			m_enabled = false;
		}
		// Keeps the left edge and sets only the width; the path is rebuilt later by setLayout
		// through relayout.
		_pallet.right  = _pallet.left + w;
	}



	//== ボタン画像設定 ==//


	 private void setPenBtn(FxPalletButton btn, Bitmap b, Bitmap s) {
		setPenBtn(btn, b, s, null );
	}




	//== ボタン画像設定 ==//
	// 押下・選択・無効の各状態の背景を設定する
	private void setPenBtn(FxPalletButton btn, Bitmap b, Bitmap s, Bitmap n) {
		Resources res = CmUtils.getApplicationContext().getResources();
		// Decoded again on each call, once per button built or refreshed.
		Bitmap selectionMark = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.hover_selection);
		StateListDrawable stateListDrawable = new StateListDrawable();
		BitmapDrawable normalDrawable = new BitmapDrawable(res, b);
		BitmapDrawable pressedDrawable = new BitmapDrawable(res, s);
		BitmapDrawable selectedDrawable = new BitmapDrawable(res, HoverSelector.margBitmap(b, selectionMark));
		BitmapDrawable pressedSelectedDrawable = new BitmapDrawable(res, HoverSelector.margBitmap(s, selectionMark));
		

		// 1.有効・押下・非選択
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled, 
											  android.R.attr.state_pressed,
											  -android.R.attr.state_selected }, pressedDrawable);

		// 2.有効・非押下・非選択
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected }, normalDrawable);
		// 3.有効・非押下・選択
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed, android.R.attr.state_selected }, selectedDrawable);

		// 4.有効・押下・選択
		stateListDrawable.addState(new int[] {android.R.attr.state_enabled, 
											  android.R.attr.state_pressed,
											  android.R.attr.state_selected }, pressedSelectedDrawable);

		
		if( n != null ) {
			// 無効
			BitmapDrawable disabledDrawable = new BitmapDrawable(res, n);
			stateListDrawable.addState(new int[] {-android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected }, disabledDrawable);
		}
		btn.setBackgroundDrawable(stateListDrawable);
	}

	/**
	 * Two-state background, pressed or not, with no selected or disabled images.
	 */
	private void setNoFocusBtn(FxPalletButton btn, Bitmap b, Bitmap s) {
		Resources res = CmUtils.getApplicationContext().getResources();
		StateListDrawable stateListDrawable = new StateListDrawable();
		BitmapDrawable normalDrawable = new BitmapDrawable(res, b);
		BitmapDrawable pressedDrawable = new BitmapDrawable(res, s);

		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
		btn.setBackgroundDrawable(stateListDrawable);
	}





	/**
	 * Only FxPalletButton taps are handled. Most ids become commands whose "index" extra carries
	 * the chosen mode or index; ids with no case of their own, such as the voice buttons, go to
	 * FxManager.execFxUi.
	 */
	@Override
	public void onClick(View v) {
		if( v instanceof FxPalletButton ) {
			FxId id = ((FxPalletButton)v).get_fxid();

			switch (id) {
			case FXUIID_VIEW_MODE		:
			{
				CmContext ctx = new CmContext();
				ctx.setExtData("index", NoteMode.VIEW);
				NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
			}
			break;
			case FXUIID_LASER_MODE		:
			{
				// The laser button is selected while LASER mode is current, so a second tap opens
				// the laser pointer style command instead of switching mode again.
				boolean laser = v.isSelected();
				if( laser ) {
					ExecCommand(NtCommand.CMD_LASERPOINTER_STYLE,  null);
				} else {
					CmContext ctx = new CmContext();
					ctx.setExtData("index", NoteMode.LASER);
					NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
				}
			}
			break;
			case FXUIID_PEN_INDEX0	:
			case FXUIID_PEN_INDEX1	:
			case FXUIID_PEN_INDEX2	:
			case FXUIID_PEN_INDEX3	:
			case FXUIID_PEN_INDEX4	:
			{
				int i0 = id.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
				Integer i = new Integer(i0);

				
				CmContext ctx = new CmContext();
				ctx.setExtData("index", i);
				ExecCommand(NtCommand.CMD_SELECTPEN,  ctx);
				break;
			}
			case FXUIID_SELECT_OVERLAP:
			case FXUIID_SELECT_CONTAIN:
			{
				// Same 0 = overlap, 1 = contain rule that isSelected reads back.
				Integer i = ( id == FxId.FXUIID_SELECT_OVERLAP ) ? 0 : 1;
				CmContext ctx = new CmContext();
				ctx.setExtData("index", i);
				ExecCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, ctx);
				break;
			}
			case FXUIID_ERASER_THIN	:
			case FXUIID_ERASER_NOR		:
			case FXUIID_ERASER_WIDE	: 
			{
				// Relies on THIN, NOR and WIDE being consecutive in FxId, giving 0, 1 and 2 as in
				// isSelected.
				int i0 = id.ordinal() - FxId.FXUIID_ERASER_THIN.ordinal();
				Integer i = new Integer(i0);
				
				CmContext ctx = new CmContext();
				ctx.setExtData("index", i);
				ExecCommand(NtCommand.CMD_SELECTERASER, ctx);
				break;
			}
			// The shape-pen button image is refreshed later, when notifySelectCommand receives
			// CMD_SHAPE_PEN_MODECHANGE.
			case FXUIID_SHAPE_PEN_MODECHANGE: OnShapePenModeButtonTapped(); break;
			case FXUIID_ERASER_CLEAR_PAGE:HoverSelectorView.pageClearWithMessage();break;
			case FXUIID_TEXT_PALLET_PLUS:ExecCommand(NtCommand.CMD_FONTSIZE_BIGGER, null);break;
			case FXUIID_TEXT_PALLET_MINUS:ExecCommand(NtCommand.CMD_FONTSIZE_SMALLER, null);break;
			case FXUIID_TEXT_PALLET_CONTEXT:ExecCommand(NtCommand.CMD_TEXT_SHOW_CONTEXT_MENU, null);break;
			case FXUIID_TEXT_PALLET_STYLE:ExecCommand(NtCommand.CMD_TEXT_INPUTSTYLE_BAR, null);break;
			case FXUIID_TEXT_PALLET_MAZEC:ExecCommand(NtCommand.CMD_TOGGLE_IME_AND_MAZEC, null);break;
			case FXUIID_TEXT_PALLET_NOTE_SETTINGS_VERTICAL_WRITING:ExecCommand(NtCommand.CMD_CHANGE_NOTE_SETTINGS_VERTICAL_WRITING, null);break;
			case FXUIID_TEXT_PALLET_UNIT_SETTINGS_VERTICAL_WRITING:ExecCommand(NtCommand.CMD_CHANGE_TEXTUNIT_VERTICAL_WRITING, null);break;

			// pushed voice pallet buttons
			default:
			{
				final INtEditor od = NtEditorWindowController.editorDelegate();
				if( od != null ) {
					od.getFxmanager().execFxUi(id, null,null,null);
				}
				break;
			}
			}
		}
	}


	/**
	 * Wraps an int index into the "index" extra that the command handlers read.
	 */
	void ExecCommandWithIndex(NtCommand cmd, int index) {
		CmContext opt = new CmContext();
		opt.setExtData("index",index);
		ExecCommand(cmd, opt);
	}

	/**
	 * Does nothing when there is no controller; opt may be null for commands without arguments.
	 */
	void ExecCommand(NtCommand cmd, CmContext opt) {
		NtEditorWindowController n = NtEditorWindowController.getInstance();
		if( n == null ) return;
		n.getCommandManager().execCommand( cmd, opt);

	}

	///////////////////////////////////////////////////////////////////////////////
	//
	//	外部との通信系
	//
	///////////////////////////////////////////////////////////////////////////////
	
	// アクティビティからこのコントロールにアクセスする場合に
	static public UiTinyPalletViewGroup getPallet() {
		INtEditor n = NtEditorWindowController.editorDelegate();
		if( n == null ) return null;
		return n.getHover().getTinyPallet();
	}

	
	/**
	 * NoteModeが変化した
	 * @param nm
	 * @param anchor
	 */
	public void setNoteMode(NtNoteController.NoteMode nm, View anchor) {
		// A repeated mode and anchor do nothing; a new anchor alone is only stored and takes
		// effect at the next relayout.
		if ( m_currentMode == nm && m_anchor == anchor) {
			return;
		}
		m_anchor = anchor;
		// A mode change drops the voice palette, rebuilds the row and re-shows it under the
		// current rules.
		if (m_currentMode != nm) {
			m_currentMode = nm;
			if (m_voicePallet) {
				m_voicePallet = false;
			}
			updateDetailView();
			updateViewAfter();
		}
	}
	
	//== 指定のコマンドだけupdateする ==//
	public void notifySelectCommand(final NtCommand ntCommand, final int selected ) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
	        @Override
	        public void run() {
	    		switch (ntCommand) {
				case CMD_PEN_UPDATE:
                    updatePenImage(selected);
                    updateShapePenModeButton();
					break;
				case CMD_SELECTPEN:
					m_indexSub = selected;
					updateStatus();
					updateShapePenModeButton();
					break;
				case CMD_SELECTRUBBERBANDKIND:m_indexSub = selected; updateStatus();break;
				case CMD_SELECTERASER:
					m_indexSub = selected;
					updateStatus();
					break;
					
				// Mode changes are handled by setNoteMode, so nothing is done here.
				case CMD_SET_NOTEMODE:
					break;
				case CMD_LASER_POINTER_COLOR_CHANGED:
					// The laser palette is rebuilt only while it is the one on show.
					if( HoverCm.hasSubAtView()==true && m_currentMode == NoteMode.LASER) {
						updateDetailView();
					}
					break;

				case CMD_PEN_SETTINGS_CHANGED:
			    case CMD_SHAPE_PEN_MODECHANGE:
				{
					updateShapePenModeButton();
				}
				break;
                    

                // Recording or playback changes rebuild the row so the voice buttons redraw.
                case CMD_VC_START_RECORDING:
                case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:

                {
                    updateDetailView();
                }
                break;
					
					
				default:
					break;
				}
				
	        }
		});
	}

	/**
	 * 指定のボタンの有効/無効を切り替える
	 * @param id
	 * @param enable:TRUE=使える
	 */
	
	public void notifyEnableCommand(FxManagerDef.FxId id, boolean enable) {

		// Casts every child to FxPalletButton and updates every child with a matching id.
		int count = this.getChildCount();
		for ( int i = count-1 ; i >= 0; i--) {
			FxPalletButton b = (FxPalletButton)this.getChildAt(i);
			if( b.get_fxid() ==  id) {
				b.setEnabled(enable);
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	//
	//	エンジン系からのコールバック/アクセス
	//
	///////////////////////////////////////////////////////////////////////////////
	
	public void updateDetailView() {
		// A full rebuild of the row; see update2.
		update2();
	}
	



	/**
	 * 指定ボタンのモードでパレットの状態を復元する
	 */
	public void 		resume(final int id, boolean voiceshow) {
		// Restores the palette from a saved button id; 0 means nothing to restore, though init
		// still runs. The mode comes from the id, and m_show from BarHoverPalletOpen (true by
		// default), but only when the mode has a palette or the voice palette is wanted.
		init();
		if( id == 0 ) {
			return;
		}
		m_show 			= false;

		final NtUserDefaults u = NtUserDefaults.getInstance();
		m_currentMode	 = HoverCm.getModeFormAndroidId(id);
		if( hasPallet(m_currentMode) || voiceshow) {
			m_show = u.getBoolValue("BarHoverPalletOpen",true);
		}
		// voiceshow can only set the flag, never clear it.
		if( voiceshow ) {
			m_voicePallet = voiceshow;
		}
		final INtEditor od = NtEditorWindowController.editorDelegate();
		// The anchor is the view with the same id in the editor activity.
		m_anchor 		 = od.getActivity().findViewById(id);

		Runnable r = new Runnable() {
			public void run() {
				if( m_voicePallet )
					m_voiceAnchor = getVoiceAnchor();

				update2();
			}
		};
		// The rebuild runs 200 ms later on the UI thread; the voice anchor is also looked up
		// inside that task.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(r, 200);		
	}
	
	/**
	 * Returns null when there is no editor.
	 */
	View getVoiceAnchor() {
		INtEditor d = NtEditorWindowController.editorDelegate();
		if (d != null) {
			FxManager fx = d.getFxmanager();
			return fx.getVoiceAnchor();
		}
		return null;
	}
	
	/**
	 * Full rebuild: the palette is made invisible and emptied before makepallet adds the new
	 * buttons, and updateViewAfter then sets the final visibility.
	 */
	void update2() {
		init();
		setVisibility(View.INVISIBLE);
		removeAllViews();
		m_enabled = true;
		makepallet();
	    
		// 表示、配置登録
		updateViewAfter();
	}
	
	/**
	 * Stays INVISIBLE while the action bar is hidden, when neither m_show nor the voice palette
	 * asks for it, or when there are no buttons. The voice palette shows even with m_show false.
	 */
	void updateViewAfter() {
		// こんな状況では出させない
        if (isVisibleRestriction() || (m_show==false && m_voicePallet ==false)||( m_enabled == false )) {
            setVisibility(View.INVISIBLE);
			return;
		}
		
		// Forces relayout to place the palette again under the anchor.
		m_needlayout = true;
		layoutPallet( ); 	
		setVisibility(View.VISIBLE);
	}

	/**
	 * Only in pen mode: redraws the child at position id with the pen image for that index; an id
	 * outside the child range changes nothing. No disabled image is set.
	 */
	void 	updatePenImage(int id) {
		if (m_currentMode != NoteMode.PEN) {
			return;
 		}

		for ( int i=0; i<this.getChildCount();i++ ){
			if (i != id) {
				continue;
			}

			int y = (int)_mutl.conv(80);
			FxPalletButton btn = (FxPalletButton)this.getChildAt(i);
			Bitmap b = HoverSelector.CreatePenButton(i, y, _mutl.get_density());
			setPenBtn(btn, b, HoverSelector.margBitmap(b, HoverCm.makePushImage(b)));
			break;
		}
	}

	/**
	 * Refreshes the highlight of every button from the current settings through isSelected,
	 * without rebuilding.
	 */
	void updateStatus() {
		int count = this.getChildCount();

		for ( int i = 0; i < count; i++) {
			View v = this.getChildAt(i);
			if( v instanceof FxPalletButton ) {
				FxPalletButton b = (FxPalletButton)v;
				b.setSelected(this.isSelected(b.get_fxid()));
			}
		}
	}

	
	
	///////////////////////////////////////////////////////////////////////////////
	//
	//	PUBLIC 通常表示系
	//
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * このパレットをボイスパレットとして使うかどうかを切り替える
	 */
	public void voicePalletShow(View anchor) {

		// Toggles the voice palette; the anchor is stored only when turning on, so setShow and
		// switchVisible pass null just to turn it off.
		if ( m_voicePallet ) {
			m_voicePallet = false;
		}
		else {
			m_voicePallet = true;
			m_voiceAnchor = anchor;
		}

		updateDetailView();
		// Turning off also clears m_show and makes the view GONE; turning on forces VISIBLE even
		// if updateViewAfter hid it.
		if (m_voicePallet == false) {
			m_show = false;
			setVisibility(View.GONE);
		}
		else {
			setVisibility(View.VISIBLE);
		}
	}


	void hidePallet() {
		setVisibility(View.INVISIBLE);
	}

	void showPallet() {
		// Shows nothing when the last rebuild produced no buttons; no relayout is done here.
		if( m_enabled == false ) return;
		setVisibility(View.VISIBLE);
	}
	
	void setShow() {
		// Leaves voice mode first, which rebuilds the row for the note mode, then marks the
		// palette wanted and shows it.
		if( m_voicePallet) voicePalletShow(null);
		m_show = true;
		showPallet();
	}

	/**
	 * 表示OFFの場合は次にON
	 */
	public void switchVisible() {
		// With the voice palette up, this only closes it. Otherwise it toggles between visible and
		// invisible, doing nothing without buttons or while the action bar is hidden; showing also
		// re-anchors the palette.
		if( m_voicePallet) voicePalletShow(null);
		else {
			if( m_enabled == false )
				return;
			if( isVisibleRestriction() == false ) {
				if( getVisibility() != View.VISIBLE ) {
					m_show	= true;
					layoutPallet( );
					setVisibility(View.VISIBLE);
				} else {
					m_show = false;
					setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	// 再レイアウトする
	void layoutPallet( ) {
		// Sets the flag that relayout checks first, so the layout is redone even if one was
		// already made.
		m_needlayout = true;
		relayout();
	}
	
	/**
	 * 非表示になる条件が存在する場合true
	 */
	boolean isVisibleRestriction() {
		// The only hiding condition is the action bar not being VISIBLE.
		return isShowBar() == false ;
	}
	
	boolean isShowBar() {
		INtEditor n = NtEditorWindowController.editorDelegate();
		if ( n == null ) return false ;
		// A missing fragment manager or fragment leaves the status INVISIBLE, so the bar counts as
		// hidden.
		FragmentManager fm = n.getActivity().getSupportFragmentManager();
		ActionBar fragment = fm != null ? (ActionBar) fm.findFragmentById(R.id.actionbar) : null;
		int barstatus = View.INVISIBLE;
		if( fragment != null ) {
			barstatus = fragment.getView().getVisibility();
		}
	
		return barstatus == View.VISIBLE;
	}

	
	public boolean getVoicePalletShown() {
		return m_voicePallet;
	}


	// 形状ペン切替ボタンの表示を更新し、パレットの幅を再計算する
    void updateShapePenModeButton() {
    	
    	// Width here comes from the pen count in MMJNtPenSettings, not from the children, plus one
    	// when the shape-pen button is visible.
    	int PenCnt   = ((NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings")).getCount();

    	
  	
		final int y = (int)_mutl.conv(80);

		FxId id = FxId.FXUIID_SHAPE_PEN_MODECHANGE;
		// Only the first shape-pen button found is refreshed and resized.
		for( int i = 0; i<getChildCount(); i++ ) {
			View v = this.getChildAt(i);
            if(v instanceof FxPalletButton) {

                FxPalletButton b = (FxPalletButton) v;
                if (b.get_fxid() == id) {
                    setBitmap(b, id);
                    b.setSize(y, y);
			        if( HoverCm.isShapePenModeButtonVisible()) {
      				    b.setVisibility(View.VISIBLE);
                        PenCnt++;
					} else {
		        		b.setVisibility(View.GONE);
					}
					break;
                }
            }
        }

		// E.g. five pens and a visible shape-pen button give 6 × conv(80); setLayoutSub then
		// rebuilds the outline for that width.
		_pallet.right  = _pallet.left + (y*PenCnt);
		setLayoutSub();
    }
    

	/**
	 * Sends the toggle command only; the button image changes when the resulting notification
	 * reaches notifySelectCommand.
	 */
	void OnShapePenModeButtonTapped() {
		ExecCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);
	}
   
}
