/*
 * Builds a navigation-bar row of icon buttons for zoom, search, voice input and toolbar toggling,
 * then turns each tap into an editor command or a bar show/hide call. The constructor stores the
 * full-screen flag before init runs, because makepallet filters the feature ids by that flag and
 * creates one UiHoverButton per id it keeps. onMeasure and onLayout place those buttons left to
 * right, and onDraw draws a separator line under them. The _pallet rectangle is shared by all
 * three steps: makepallet sets its width, onLayout resizes it to the laid-out bounds, and onDraw
 * uses it to place the line.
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
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

/** ナビゲーションバー用のツールバー（全体表示、ページ幅、検索、音声入力、ツールバー表示切替、ヘルプ）のレイアウトを構成するViewクラス */
public class UiMenuToolLayoutView extends ViewGroup implements View.OnClickListener{

	Context _context;
	CustomMenuView _menubase;
	View _anchorView;
	
	/**
	 * A ViewGroup skips onDraw by default, so setWillNotDraw(false) is what lets the bottom
	 * separator line appear; the anchor view is captured here so a later voice-input click can
	 * pass it to its command.
	 */
	public UiMenuToolLayoutView(Context context, CustomMenuView menubase, boolean forFullScreen) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setWillNotDraw(false);
		_context = context;
		_menubase = menubase;
		m_forFullScreen = forFullScreen;
		_anchorView = _menubase.getAnchorView();
		init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Extra gap in dp that onLayout inserts after the child at index 1.
	 */
	static int MARGIN = 10;

	
	void init()
	{
		// The palette starts as 80x40 dp; makepallet then replaces its right edge with the summed
		// button widths.
		if ( _pallet == null ) _pallet = new Rect(0,0,(int)CmUtils.dipToPx(80), (int)CmUtils.dipToPx(40));

		makepallet();
		_paint = new Paint();
		
		float boader_w = CmUtils.dipToPx(1);
		
		_paint.setColor(Color.argb(255, 210,210,210));
		_paint.setStrokeWidth(boader_w);
		
	}

	Paint _paint;
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		float boader_w = CmUtils.dipToPx(1);
		
		// The line is inset by one stroke width so it stays inside the bottom edge; before the
		// first layout it spans the makepallet width at a 40dp bottom.
		canvas.drawLine(0, _pallet.bottom-boader_w, _pallet.right, _pallet.bottom-boader_w, _paint);
		
		
	}
	final int MARGIN_L = 4;
	final int MARGIN_T = 4;
	final int MARGIN_R = 8;
	final int MARGIN_B = 8;
	boolean m_needlayout = false;
	Rect _anchor = new Rect();
	

	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int count = getChildCount();
		if ( count == 0 )
		{
			return;// ボタンが作成されていない場合に処理しないように
		}
		

		
		
		// Buttons are stacked in a single row from a 4dp top-left inset; at density 1 with 40px
		// buttons, child 0 spans 4..44, child 1 spans 44..84, and child 2 starts at 94 because of
		// the MARGIN gap.
		int top = (int)CmUtils.dipToPx(4);
		int lx = (int)CmUtils.dipToPx(4);
		for(int i =0;i<count;i++)
		{
			
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			
			if ( !(child instanceof UiHoverButton) )
			{
				continue;
			}
			UiHoverButton b2 = (UiHoverButton)child;
			
			int bottom = (int)b2.get_layoutheight() + top;
			int right = (int)b2.get_layoutwidth() + lx;

			child.layout(lx, top,right, bottom);
			
			// The index counts every child, including skipped ones, so the gap follows whichever
			// view sits second in the child list.
			if ( i ==1 )
			{
				lx = (int)(right + CmUtils.dipToPx(MARGIN));

			}
			else
			{
				lx = right ;
			}

			
		}
		
		_pallet.right = r;
		_pallet.bottom = b;
		
	}
	
	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int count = getChildCount();
		int w = 0;
		int h = (int)CmUtils.dipToPx(48);
		for(int i =0;i<count;i++)
		{
			
			View child = getChildAt(i);
			
			// Children are measured even when GONE, but only visible ones add to the width.
			child.measure(widthMeasureSpec, heightMeasureSpec);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			int w2 = child.getMeasuredWidth();			
			w += w2;
		}
		

		
		// The width never drops below six 40dp slots; at density 1, two 40px buttons (80) are
		// raised to 240, while the height is fixed at 48dp.
		w = (w<(int)CmUtils.dipToPx(40) * 6)?(int)CmUtils.dipToPx(40) * 6:w;
		
	
		setMeasuredDimension(w, h);
	}

	Rect _pallet;
	
	 FxManagerDef.FxId[]  _tools = {
		 //全体
		FxId.FXUIID_ZOOM_ENTRE_PAPER, 
		// ページ幅
		FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH,
		 //検索入力
		FxId.FXUIID_SHOW_SEARCH_TEXT_BAR,
		 //ツールバーを隠す
		FxId.FXUIID_HIDE_BAR,
		 //ツールバーを表示
		FxId.FXUIID_SHOW_BAR,
		 // ヘルプ
		FxId.FXUIID_HELP_MODE,

	};
		
	 FxManagerDef.FxId[]  _tools_kigyo = {
		 //全体
			FxId.FXUIID_ZOOM_ENTRE_PAPER, 
			// ページ幅
			FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH, 
			//検索入力
			FxId.FXUIID_SHOW_SEARCH_TEXT_BAR, 
			// 音声入力
			FxId.FXUIID_VC_NAVIGATION,
			//ツールバーを隠す
			FxId.FXUIID_HIDE_BAR,
			//ツールバーを表示
			FxId.FXUIID_SHOW_BAR,
			// ヘルプ
			FxId.FXUIID_HELP_MODE,
		};
	 FxManagerDef.FxId[]  _tools_school = {
		//全体
		FxId.FXUIID_ZOOM_ENTRE_PAPER, 
		//ページ幅
		FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH, 
		//検索入力
		FxId.FXUIID_SHOW_SEARCH_TEXT_BAR, 
		// 音声入力
		FxId.FXUIID_VC_NAVIGATION,
		//ツールバーを隠す
		FxId.FXUIID_HIDE_BAR,
	};
		
	 
	 
	private void makepallet() {
			

			// With no current activity, fxmanager stays null and each button keeps its default
			// enabled state.
			EditorActivity activity = ((EditorActivity)NtEditorWindowController.getCurrentActivity());
			FxManager fxmanager = null;
			if (activity != null)
			{
				fxmanager = activity.getFxmanager();
			}

		int  _height = (int)CmUtils.dipToPx(40);
		int  _width = 0;
		{
			for(FxId id: _tools_school)
			{
				int re = FxManager.getImage(id);
				// In the half layout, show-bar is dropped, voice is dropped when the
				// AppUnavailableVoice feature is available, and tablet-size screens drop help
				// while other screens drop hide-bar; the full layout drops help, hide-bar, voice
				// and search, leaving only the two zoom buttons.
				if(!m_forFullScreen)
				{
					// ハーフ版の場合の処理
					if((id == FxId.FXUIID_SHOW_BAR)
							|| ((id == FxId.FXUIID_VC_NAVIGATION)
								&& NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)
								)
							|| ((com.zenvitec.cm.CmUtils.isTabletSize(activity)) ? (id == FxId.FXUIID_HELP_MODE) : (id == FxId.FXUIID_HIDE_BAR)))
						continue;
				}
				else{
					// FULL版の場合の処理
					if ( (id == FxId.FXUIID_HELP_MODE) 
							|| (id == FxId.FXUIID_HIDE_BAR)
							|| (id == FxId.FXUIID_VC_NAVIGATION)
							|| (id == FxId.FXUIID_SHOW_SEARCH_TEXT_BAR)
							)
					{
						continue;
					}
				}

				if ( (id == FxId.FXUIID_SHOW_SEARCH_TEXT_BAR) || (id == FxId.FXUIID_HELP_MODE) 
						|| (id == FxId.FXUIID_HIDE_BAR)
						|| (id == FxId.FXUIID_SHOW_BAR)
						)
				{
					// These ids get an extra 10dp in the palette width on top of their button
					// size.
					_width += CmUtils.dipToPx(10);
				}
				

				
				UiHoverButton b = new UiHoverButton(_context);
				if (fxmanager != null)
				{
					b.setEnabled(fxmanager.isEnable(id));
				}
				
				// アイコンをつくる
				Bitmap icon = HoverCm.makeImage(_height,_height,re);
				Bitmap iconpush = HoverCm.makePushImage(icon,Color.argb(127, 255, 255, 255));
				
				setButtonImage(b,icon,iconpush);
				
				b.setSize(_height, _height);
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(this);
				// The tag carries the FxId so onClick can tell which button was pressed.
				b.setTag(id);
				
				
				addView(b);
			
				_width += _height;
			}
			// Only the palette width is set here; onLayout later resets both right and bottom to
			// the actual bounds.
			_pallet.right = _pallet.left + _width;
		}
		
	}


	

/**
 * Builds a state list in which the enabled, unpressed state shows the plain icon, while
 * pressed-and-enabled and unpressed-and-disabled both show the lightened push image.
 */
private void setButtonImage(UiHoverButton b,Bitmap icon,Bitmap iconpush) {

	Resources resources = CmUtils.getApplicationContext().getResources();


	StateListDrawable sld = new StateListDrawable();

	
	

	BitmapDrawable dr0 = new BitmapDrawable (resources,icon);

	BitmapDrawable dr1 = new BitmapDrawable (resources,iconpush);
	
	BitmapDrawable dr2 = new BitmapDrawable (resources,iconpush);
	
	
  // Set the listing state (press pattern)
	sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, dr1);

	// Set the listing state (normal pattern)
	sld.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_enabled }, dr0);


	// 無効
	sld.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_enabled }, dr2);

	


	b.setBackgroundDrawable(sld);

}



	@Override
	public void onClick(View v) {
		// The menu is closed before the command runs, so every action starts with the menu already
		// dismissed.
		_menubase.CloseMenu();
		FxId tag = (FxId)v.getTag();
		
		switch(tag)
		{

			//全体
		case FXUIID_ZOOM_ENTRE_PAPER:
			
			ExecCommand(NtCommand.CMD_ZOOM_ENTIRE_PAPER,null);
			
			break;
			
			//ページ幅
		case FXUIID_ZOOM_FIT_PAPER_WIDTH:

			ExecCommand(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
			
			break;

			//検索入力
		case FXUIID_SHOW_SEARCH_TEXT_BAR:

			ExecCommand(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR,null);
			
			break;
			//ツールバーを隠す
		case FXUIID_HIDE_BAR:

			// Hide-bar and show-bar call the window controller directly instead of going through
			// the command manager.
			NtEditorWindowController.hideEditorBars();
			
			break;
			//ツールバーを表示
		case FXUIID_SHOW_BAR:

			NtEditorWindowController.showEditorBars();

			break;
			// ヘルプ
		case FXUIID_HELP_MODE:

			ExecCommand(NtCommand.CMD_HELP_MODE,null);


		break;
			// 音声入力
		case FXUIID_VC_NAVIGATION:

			CmContext context = new CmContext();
			// Voice input passes the anchor view under the "AnchorView" key.
			context.setExtData("AnchorView", _anchorView);
			ExecCommand(NtCommand.CMD_VC_NAVIGATION, context);
			break;
			
			
	     default:
			break;
	
		}
	}

	void ExecCommandWithIndex(NtCommand command,int index)
	{
		CmContext context = new CmContext();
		// The index is wrapped under the "index" key of a fresh context, for commands that act on
		// one item.
		context.setExtData("index", index);
		
		ExecCommand(command, context);
	}

	void ExecCommand(NtCommand command,CmContext option)
	{

		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		// With no controller instance the command is silently dropped.
		if( controller == null )
		{
			return;
		}
		controller.getCommandManager().execCommand(command,option);
		
	}
	Rect _tmpRect = new Rect();
	boolean m_forFullScreen = false;
}
