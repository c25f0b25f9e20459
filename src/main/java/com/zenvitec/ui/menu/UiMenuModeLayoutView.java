/*
 * Builds and lays out the note-mode palette shown inside a CustomMenuView. It has a row of seven
 * mode buttons and, when the editor's current note mode is PEN, ERASER or SELECT, a second row of
 * pen, eraser or selection-range choices. The mode is read once in the constructor and init then
 * creates every button, so the palette reflects the mode at creation time only. onMeasure and
 * onLayout place the mode buttons first, in child order, then the sub-palette buttons on a row 52
 * dp down, and onDraw paints a grey strip under them. Each click closes the menu and sends an
 * NtCommand through the editor controller's command manager.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxPalletButton;

public class UiMenuModeLayoutView extends ViewGroup implements View.OnClickListener
{
	//MARK:メンバ変数
	int		_modeBtnCount = 6;			//ボタンを敷き詰めるため、ボタンの数を管理

	Paint 	_paint;						//ボーダー描画用

	//ノートモード型(モード変更ボタン)
	FxManagerDef.FxId[]	_tools  =  { 	FxManagerDef.FxId.FXUIID_VIEW_MODE,  FxManagerDef.FxId.FXUIID_LASER_MODE, 
											FxManagerDef.FxId.FXUIID_PEN_MODE,	FxManagerDef.FxId.FXUIID_ERASER_MODE, 
											FxManagerDef.FxId.FXUIID_SELECT_MODE, FxManagerDef.FxId.FXUIID_TEXT_MODE };
	//	〃			(モード変更ボタン)
	FxManagerDef.FxId[]	_toolsForSchool  = { 	FxManagerDef.FxId.FXUIID_VIEW_MODE,  FxManagerDef.FxId.FXUIID_LASER_MODE, 
											FxManagerDef.FxId.FXUIID_PEN_MODE,	FxManagerDef.FxId.FXUIID_ERASER_MODE, 
											FxManagerDef.FxId.FXUIID_SELECT_MODE, FxManagerDef.FxId.FXUIID_TEXT_MODE, 
											FxManagerDef.FxId.FXUIID_ARRANGE_MODE };
	
	Context 			_context;			//コンテキスト保存
	CustomMenuView		_menubase;			//メニュー親保存
    final int 			MARGIN_L = 4, MARGIN_T = 4, MARGIN_R = 8, MARGIN_B = 8;	//モード選択パレットの周辺余白
	
    boolean 			m_needlayout = false;
    
	/**
	 * Read once in the constructor; it decides which mode button starts selected, whether a
	 * sub-palette row is built, the measured height and the strip height in onDraw.
	 */
	NtNoteController.NoteMode _currentNoteMode; //現在のモード

	/**
	 * Its right and bottom bound the strip in onDraw; makepallet and makeSubPallet set right to a
	 * summed button width, and onLayout later replaces right and bottom with its own bounds.
	 */
	Rect				_pallet;	//モード変更パレットのサイズ保持
	Rect				_anchor = new Rect();	//アンカーサイズ保持
	Rect				_tmpRect = new Rect();
	static int			MARGIN	= 	10;
	
	//MARK:関連付け
	//PENボタン
	static FxManagerDef.FxId[] pens   = { 	FxManagerDef.FxId.FXUIID_PEN_INDEX0, FxManagerDef.FxId.FXUIID_PEN_INDEX1, 
											FxManagerDef.FxId.FXUIID_PEN_INDEX2, FxManagerDef.FxId.FXUIID_PEN_INDEX3,  
											FxManagerDef.FxId.FXUIID_PEN_INDEX4 };
	//SELECTボタン
	static FxManagerDef.FxId[] select = { 	FxManagerDef.FxId.FXUIID_SELECT_OVERLAP, FxManagerDef.FxId.FXUIID_SELECT_CONTAIN };
	//ERASERボタン
	static FxManagerDef.FxId[] eraser = { 	FxManagerDef.FxId.FXUIID_ERASER_THIN,	FxManagerDef.FxId.FXUIID_ERASER_NOR, 
											FxManagerDef.FxId.FXUIID_ERASER_WIDE };
	
	//MARK:キー入力系
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)	{
		boolean 		fRet = false;
		
		fRet = super.onKeyDown(keyCode, event);
		return fRet;
	}

	
	//MARK:　画面初期化
	public UiMenuModeLayoutView (Context context, CustomMenuView menubase) {
		super(context);

		setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        
        setWillNotDraw(false); //render use onDraw
		
		_context = context;
		_menubase = menubase;
		// Must be set before init, because makepallet reads it to pick the selected button and to
		// decide on the sub-palette.
		_currentNoteMode = NtEditorWindowController.getInstance().getMainSheet().getNoteMode();			//コントローラからモードを得る
		// _context is already stored at this point, which every button constructor in makepallet
		// needs.
		init();
	}

	
	//MARK:UI初期化
	void init(){
		//pallet
		if(_pallet == null){
			// Default 80 x 40 dp box; makepallet immediately overwrites right with the button-row
			// width.
			_pallet = new Rect();
			_pallet.left = 0;
			_pallet.top  = 0;
			_pallet.right  = (int)CmUtils.dipToPx(80);
			_pallet.bottom = (int)CmUtils.dipToPx(40);
		}

		makepallet();
		
		// Created after the buttons are added but before any draw pass can use it.
		_paint = new Paint();
		float 	baseline = CmUtils.dipToPx(1);

		_paint.setColor(Color.argb(255,210,210,210));
		_paint.setStrokeWidth(baseline);
		_paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		float 		baseline = CmUtils.dipToPx(1);
		
		// In the three sub-palette modes the strip grows from 1 dp to 48 dp, the height of the
		// second row; with a 96 dp tall view it spans 48 to 96 dp.
		if((_currentNoteMode == NoteMode.PEN)
		|| (_currentNoteMode == NoteMode.ERASER)
		|| (_currentNoteMode == NoteMode.SELECT))	{
			baseline = CmUtils.dipToPx(48);
		}
		
		//底線の横線を引く(上メニューと同化させない)
		float 	begin = _pallet.bottom - baseline;
		float 	end = _pallet.bottom;
		float	topEnd = 0;
		float	rightEnd = _pallet.right;		
		canvas.drawRect(topEnd, begin, rightEnd, end, _paint);
	}

	
	//MARK:UIレイアウト
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = this.getChildCount();
		if(count==0)
			return;

        int yMargin = (int)CmUtils.dipToPx((float)MARGIN_T);
        int xMargin = (int)CmUtils.dipToPx((float)MARGIN_L);

		UiHoverButton	hover;
		View			item;
		int				item_h = 0;
		int				item_w = 0;
		
		int index;
		// index carries over into the second loop, so children after the first _modeBtnCount (the
		// mode buttons, which makepallet adds first) are handled as sub-palette buttons; GONE or
		// other-typed children still advance index but not x.
		for(index=0; index < count && index < _modeBtnCount; index++){		//モード選択ボタン
			item = this.getChildAt(index);
			if(item.getVisibility() == View.GONE)
				continue;
			if((item instanceof UiHoverButton) == false)
				continue;
			
			hover = (UiHoverButton)item;
			// Sizes come from the button's get_layoutwidth and get_layoutheight, not from the
			// measured size.
			item_h = (int)hover.get_layoutheight();
			item_w = (int)hover.get_layoutwidth();
			item.layout(xMargin, yMargin, xMargin + item_w , yMargin + item_h);
			xMargin = xMargin + item_w;
		}

		xMargin = (int)CmUtils.dipToPx((float)MARGIN_L);
		// 52 dp is MARGIN_T (4) plus the 48 dp first-row height used in onMeasure.
		int posy = (int)CmUtils.dipToPx((float)52);
		
		for(; index < count; index++){										//サブパレットボタン
			item = this.getChildAt(index);
			if(item.getVisibility() == View.GONE)
				continue;
			if((item instanceof FxPalletButton) == false)
				continue;
			
			FxPalletButton btn = (FxPalletButton)item;
			item_h = (int)btn.get_layoutheight();
			item_w = (int)btn.get_layoutwidth();
			item.layout(xMargin, posy, xMargin + item_w , posy + item_h);
			xMargin = xMargin + item_w;
		}
		// Keeps the strip drawn by onDraw matched to the laid-out height; right takes the r edge
		// exactly as passed in.
		_pallet.right = r;
		_pallet.bottom = b - t;
	}

	
	//MARK:UIサイズ
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
		int 	count = getChildCount();
		int 	W			= 0;
		int 	H			= 0;

		// Left margin counted twice; the height is 48 dp for one row, doubled below when a
		// sub-palette row exists.
		W = (int)CmUtils.dipToPx(MARGIN_L) * 2; 
		H = (int)CmUtils.dipToPx((float)48);

		if((_currentNoteMode == NoteMode.PEN)
		|| (_currentNoteMode == NoteMode.ERASER)
		|| (_currentNoteMode == NoteMode.SELECT))	{
			H = H * 2;
		}
		
		//ボタン
		for(int i=0; i < count && i < _modeBtnCount ; i++)
		{
			View item = this.getChildAt(i);
			// Each child in range is measured with the parent's specs, even GONE ones, but only
			// visible UiHoverButtons add width; for example seven 40 dp buttons give 8 + 280 = 288
			// dp. Sub-palette buttons are never summed.
			item.measure(widthMeasureSpec, heightMeasureSpec);
			if(item.getVisibility() == View.GONE)
				continue;
			if((item instanceof UiHoverButton) == false)
				continue;
			W	+= item.getMeasuredWidth(); 
		}
		if( W == 0 ) 
        {
			// Fallback in raw pixels, not dp, used only when the summed width is zero.
			W = 160; H = 80;
		}
	    setMeasuredDimension(W, H);
	}

	//MARK:パレット生成
	private void makepallet() {
		// Without a current activity fxm stays null and the buttons keep their default enabled
		// state.
		Context		con = NtEditorWindowController.getCurrentActivity();
		FxManager	fxm = null; 
		
		if(con != null)
			fxm = ((EditorActivity)con).getFxmanager();
			
		
		// The seven-entry list including ARRANGE is the one used, so _modeBtnCount becomes 7.
		FxId[] 		tools = _toolsForSchool;
		int 		sz = (int)CmUtils.dipToPx(40);

		int type = tools.length;
		FxId residentnoGazouID = FxId.FXUIID_VIEW_MODE;
		// Maps the current mode to the button that starts selected; a mode not listed keeps VIEW's
		// button.
		switch(_currentNoteMode)	{
		case VIEW:		
			residentnoGazouID = FxId.FXUIID_VIEW_MODE;		
			break;
			
		case LASER:	
			residentnoGazouID = FxId.FXUIID_LASER_MODE;
			break;
					
		case PEN:		
			residentnoGazouID = FxId.FXUIID_PEN_MODE;		
			break;
					
		case ERASER:
			residentnoGazouID = FxId.FXUIID_ERASER_MODE;	
			break;
					
		case SELECT:	
			residentnoGazouID = FxId.FXUIID_SELECT_MODE;	
			break;
					
		case TEXT:		
			residentnoGazouID = FxId.FXUIID_TEXT_MODE;		
			break;
					
		case ARRANGE:	
			residentnoGazouID = FxId.FXUIID_ARRANGE_MODE;	
			break;
					
		default:		
			break;
		}
		
		float 		density = CmUtils.getDisplayMetrics().densityDpi;
		float		m	= 320f;
		// Scales the icon request to a 320 dpi base: if dipToPx(40) is 80 px at 320 dpi, mag is 1
		// and mx is 80; at 480 dpi with 120 px, mag is 1.5 and mx is still 80.
		float 		mag = density / m;
		int 		i;
		int			maxImgW = 0;
		int			count   = 0;
		FxId		fxid;
		
		for(i=0; i<type; i++)
		{
			Bitmap 	bBitmap;
			String	strMoji = null;

			fxid = tools[i];

			FxManager.getImage(fxid);
			if( fxid == FxId.FXUIID_VIEW_MODE) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_VIEW); 
			} else if( fxid == FxId.FXUIID_LASER_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_POINT); 
			} else if( fxid == FxId.FXUIID_PEN_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_WRITE); 
			} else if( fxid == FxId.FXUIID_ERASER_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_ERASE); 
			} else if( fxid == FxId.FXUIID_SELECT_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_SELECT); 
			} else if( fxid == FxId.FXUIID_TEXT_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_TEXT); 
			} else if( fxid == FxId.FXUIID_ARRANGE_MODE ) { 
				strMoji = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_MOVE); 
			} 
			
			UiHoverButton	btn  = null;
			btn = new UiHoverButton(_context);
			
			if(fxm != null)	{
				btn.setEnabled(fxm.isEnable(fxid));
			}
			int mx = (int)(sz / mag);
			int my = (int)(sz / mag);
			bBitmap = HoverCm.getImage(fxid, mx, my, false);
			// Wraps the icon at 0.8 scale together with the localized label into an sz by sz mode
			// image.
			bBitmap = HoverCm.makeModeImage(bBitmap, 0.8f, strMoji, sz, sz, false);
			
			Bitmap 		focussedBitmap = HoverCm.makePushImage(bBitmap, Color.argb(127,255,255,255));
			Bitmap 		selectedBitmap = HoverCm.selectImage(sz, sz, bBitmap, false);
			// Argument order matters: selectedBitmap lands in the focused parameter, used for
			// pressed and selected states, and focussedBitmap (the half-white pushed image) lands
			// in disabled.
			setButtonImage(btn, sz, bBitmap, selectedBitmap, focussedBitmap);

			btn.setSize(sz, sz);
			btn.setVisibility(View.VISIBLE);
			if(fxid == residentnoGazouID)
			{
				btn.setSelected(true);
			}
			btn.setOnClickListener(this);
			// onClick reads this tag back as the FxId that chooses the mode.
			btn.setTag(fxid);
			addView(btn);

			maxImgW += sz; 
			count++;
		}

		// Counts the mode buttons so onMeasure and onLayout can tell them apart from the
		// sub-palette children added after them.
		_modeBtnCount = count;
		_pallet.right = _pallet.left + maxImgW;

		if((_currentNoteMode == NoteMode.PEN)
		|| (_currentNoteMode == NoteMode.ERASER)
		|| (_currentNoteMode == NoteMode.SELECT))	{
			makeSubPallet();
		}
	}
	
	
	/**
	 * Adds one FxPalletButton per entry of pens, eraser or select, chosen by the current mode,
	 * each pre-selected from the stored setting through isSelected; in PEN mode a shape-pen switch
	 * button follows. _pallet.right is replaced with this row's width: 5 pens plus the switch give
	 * 6 x 40 = 240 dp, 3 erasers 120 dp, 2 select kinds 80 dp.
	 */
	private void makeSubPallet() {
		int 			i;
		FxPalletButton	fxbtn;
		int 			sz2 = (int)CmUtils.dipToPx(80);
		int 			sz = (int)CmUtils.dipToPx(40);
		int 			maxImgW = 0;
		FxId 			fxids[] = null;

		if(_currentNoteMode == NoteMode.PEN)
		{
			fxids = pens;
		}
		else if(_currentNoteMode == NoteMode.ERASER)
		{
			fxids = eraser;
		}
		else if(_currentNoteMode == NoteMode.SELECT)
		{
			fxids = select;
		}
		
		if(fxids != null) {
			int type = fxids.length;		
			for(i=0; i<type; i++) {
				FxId				fxid = fxids[i];

				fxbtn = new FxPalletButton(_context, fxid);
				HoverCm.setBitmap(fxbtn,  fxid);
				fxbtn.setSize(sz, sz);
				fxbtn.setVisibility(View.VISIBLE);
				fxbtn.setOnClickListener(this);
				fxbtn.setSelected(isSelected(fxid));
				addView(fxbtn);
				maxImgW += sz;
			}
			if(_currentNoteMode == NoteMode.PEN)
			{
				FxId	fxid = FxId.FXUIID_SHAPE_PEN_MODECHANGE;
				
				fxbtn = new FxPalletButton(_context, fxid);
				HoverCm.setBitmap(fxbtn,  fxid);
				fxbtn.setSize(sz, sz);
				if(HoverCm.isShapePenModeButtonVisible() == true) {
					fxbtn.setVisibility(View.VISIBLE);
				} else {
					// A GONE switch button is still added and still counted in the width, but
					// onLayout skips it.
					fxbtn.setVisibility(View.GONE);
				}
				fxbtn.setOnClickListener(this);
				fxbtn.setSelected(isSelected(fxid));
				addView(fxbtn);
				maxImgW += sz;
			}
		} else {
			// With no list for the mode the width falls back to 80 dp.
			maxImgW = sz2;
		}
		_pallet.right = _pallet.left + maxImgW;
	}
	
	/**
	 * Reports whether a sub-palette id matches the stored choice: the current pen index, the
	 * RubberBandKindIndex user default (0 means overlap, any other value contain) or the eraser
	 * index (0 thin, 1 normal, 2 wide); other ids give false.
	 */
	boolean isSelected(FxId fxid) {
		NtSystemSettings	ss;
		
		boolean				ret = false;
		int 				idx = -1;

		switch(fxid) {
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4:
			ss = NtSystemSettings.getInstance();
			if(ss != null) {
				NtPenSettings		penSettings = (NtPenSettings)ss.getSettings("MMJNtPenSettings");

				idx	= penSettings.getCurrentIndex();
				// Pen indices at or beyond the five pen ids match no button.
				if(idx < pens.length)	{
					if(pens[idx] == fxid)	{
						ret = true;
					}
				}
			}
			break;

		case FXUIID_SELECT_OVERLAP:
		case FXUIID_SELECT_CONTAIN:
			NtUserDefaults ud = NtUserDefaults.getInstance();
			idx = ud.getIntValue("RubberBandKindIndex", 0);
			FxId fxid2 = (idx==0)? FxId.FXUIID_SELECT_OVERLAP: FxId.FXUIID_SELECT_CONTAIN;
			if(fxid2 == fxid){
				ret = true;
			}							
			break;
		
		case FXUIID_ERASER_THIN:
		case FXUIID_ERASER_NOR:
		case FXUIID_ERASER_WIDE:
			ss = NtSystemSettings.getInstance();
			NtEraserSettings 	eraser = (NtEraserSettings)ss.getSettings("MMJNtEraserSettings");
			idx = eraser.getCurrentIndex();
			if(idx == ((fxid==FxId.FXUIID_ERASER_NOR)? 1: (fxid==FxId.FXUIID_ERASER_WIDE)? 2: 0))	
			{
				ret = true;
			}
			break;

		default:
			break;
		}
		return ret;
	}
	
    /**
     * Android picks the first added state set that matches, so each set spells out pressed,
     * enabled and selected to keep them apart. Only the pressed-and-selected state merges the
     * focused image with a further pushed copy of itself.
     */
    private void setButtonImage(final UiHoverButton btn, final int size, 
    		final Bitmap normal, final Bitmap focused, final Bitmap disabled) {
        Context 		appCon = CmUtils.getApplicationContext();
        Resources 		res = appCon.getResources();
        StateListDrawable 	sld = new StateListDrawable();
        BitmapDrawable	normalDrawable = new BitmapDrawable(res, normal);
        BitmapDrawable	focussedDrawable = new BitmapDrawable(res, focused);
        BitmapDrawable	disabledDrawable = new BitmapDrawable(res, disabled);
        BitmapDrawable	selectedDrawable = new BitmapDrawable(res, focused);
        Bitmap 			selectedfocusImage = HoverCm.makePushImage(focused);
        BitmapDrawable	selectedfocussedDrawable = new BitmapDrawable(res, HoverCm.margBitmap(focused, selectedfocusImage, size, size));
        
        sld.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled, -android.R.attr.state_selected}, normalDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled, -android.R.attr.state_selected}, focussedDrawable);
        sld.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled, android.R.attr.state_selected}, selectedDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled, android.R.attr.state_selected}, selectedfocussedDrawable);
        sld.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_enabled}, disabledDrawable);

        btn.setBackgroundDrawable(sld);
    }
	
	//MARK:ボタンイベント
	@Override
	public void onClick(View v){

		NoteMode cmd = NoteMode.UNKNOWN;
		FxId fxid;

		// The menu closes on every click, before any command runs.
		_menubase.CloseMenu();
		if(v instanceof UiHoverButton)
		{
			fxid = (FxId)v.getTag();
			switch(fxid) {
			case FXUIID_VIEW_MODE:
				cmd = NoteMode.VIEW;
				break;
				
			case FXUIID_LASER_MODE:
				// Tapping the already-selected laser button runs the laser style command instead
				// of resetting the mode, leaving cmd UNKNOWN.
				if(v.isSelected()) {
					ExecCommand(NtCommand.CMD_LASERPOINTER_STYLE, null);
				} else {
					cmd = NoteMode.LASER;
				}
				break;
				
			case FXUIID_PEN_MODE:
				cmd = NoteMode.PEN;
				break;
				
			case FXUIID_ERASER_MODE:
				cmd = NoteMode.ERASER;
				break;
				
			case FXUIID_SELECT_MODE:
				cmd = NoteMode.SELECT;
				break;
				
			case FXUIID_TEXT_MODE:
				cmd = NoteMode.TEXT;
				break;
				
			case FXUIID_ARRANGE_MODE:
				cmd = NoteMode.ARRANGE;
				break;
			default:
				break;
			}
			// Only a mapped mode button sends CMD_SET_NOTEMODE, passing the NoteMode under the key
			// index.
			if( cmd != NoteMode.UNKNOWN) {
				CmContext	context;
				context = new CmContext();
				context.setExtData("index", cmd);
				ExecCommand(NtCommand.CMD_SET_NOTEMODE, context);
			}
		}
		else if(v instanceof FxPalletButton) {
			FxPalletButton vb = (FxPalletButton)v;
			fxid = vb.get_fxid();

			switch(fxid) {
			case FXUIID_PEN_INDEX0:
			case FXUIID_PEN_INDEX1:
			case FXUIID_PEN_INDEX2:
			case FXUIID_PEN_INDEX3:
			case FXUIID_PEN_INDEX4:

				// The index is the ordinal distance from PEN_INDEX0, so PEN_INDEX3 sends 3 while
				// the enum declares the five pen ids consecutively; isSelected reads the same
				// numbering back.
				Integer idx = fxid.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();

				CmContext	context;
				context = new CmContext();
				context.setExtData("index", idx);
				ExecCommand(NtCommand.CMD_SELECTPEN, context);
				break;

			case FXUIID_SELECT_OVERLAP:
			case FXUIID_SELECT_CONTAIN:
				// 0 and 1 match the RubberBandKindIndex values that isSelected compares against.
				idx = (fxid == FxId.FXUIID_SELECT_OVERLAP)? 0 : 1; 
				context = new CmContext();
				context.setExtData("index", idx);
				ExecCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, context);
				break;

			case FXUIID_ERASER_THIN:
			case FXUIID_ERASER_NOR:
			case FXUIID_ERASER_WIDE:
				// Gives THIN 0, NOR 1, WIDE 2 under the same consecutive-ordinal condition,
				// matching isSelected.
				idx = fxid.ordinal() - FxId.FXUIID_ERASER_THIN.ordinal();

				context = new CmContext();
				context.setExtData("index", idx);
				ExecCommand(NtCommand.CMD_SELECTERASER, context);
				break;
			case FXUIID_SHAPE_PEN_MODECHANGE:
				OnShapePenModeButtonTapped();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Does nothing when the editor controller instance is null.
	 */
	private void ExecCommand(NtCommand commandId, CmContext context)	{	
		NtEditorWindowController switcher = NtEditorWindowController.getInstance();
		if(switcher == null) {
		    return;
		}
		switcher.getCommandManager().execCommand(commandId, context);
	}
	
	//  シェイプペンのモード切り替えボタン処理
	void OnShapePenModeButtonTapped()	{
		ExecCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, null);
	}
}
