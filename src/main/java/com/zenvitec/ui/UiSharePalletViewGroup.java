/*
 * Shows a floating collaboration pallet with three fixed-size buttons. The share and private
 * buttons share one slot and are shown one at a time, while a third status button also opens the
 * chat dialog. Orientation is read once in the constructor and chooses the background, the pallet
 * size and the button positions. update reads the collaboration manager to pick the visible mode
 * button and set the share button's enabled and selected states, which select its image from the
 * state list built in initModeChgBtn; updateStatus then redraws the status icon.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.menu.MenuUtils;

public class UiSharePalletViewGroup extends ViewGroup implements View.OnClickListener {
	
	/**
	 * Sizes are in the units converted by _mutl.conv; the MARGIN_ values apply in portrait and the
	 * LAND_ values in landscape.
	 */
	final int MARGIN_M = 28;
	final int MARGIN_L = 24;
	final int MARGIN_T = 14;
	final int MARGIN_R = 24;
	final int MARGIN_B = 14;
	final int BUTTON_SIZE = 72;
	final int LAND_M_M = 16;
	final int LAND_M_L = 20;
	final int LAND_M_T = 20;
	
	View _shareModeBtn;
	ImageButton _privateModeBtn;
	ImageButton _openChatBtn;

	View _statusView;

	boolean m_needlayout = false;
	Rect _anchor = new Rect();
	Rect _pallet;
	Rect _tmpRect = new Rect();
	
	boolean _chatAlert = false;
	
	Context _context;
	/**
	 * Captured once in the constructor; init and onLayout both branch on it.
	 */
	boolean _landscape;
	MenuUtils _mutl;

	public UiSharePalletViewGroup(Context context, MenuUtils menucontroler) {
		super(context);
		_mutl = menucontroler;
		_context = context;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) _landscape = true;
    	else _landscape = false;
		init();
	}
	
	void init() {
		
		if (_landscape) {
			setBackgroundResource(R.drawable.collabo_pallet_land_bg);
		} else {
			setBackgroundResource(R.drawable.collabo_pallet_bg);
		}

		int bw = (int)_mutl.conv(BUTTON_SIZE);
		
    	// Share/Private Button
		_shareModeBtn=new View(_context);
		_shareModeBtn.setClickable(true);
		_shareModeBtn.setTag(0);
		_shareModeBtn.setOnClickListener(this);
		
		UiSharePalletViewGroup.initModeChgBtn(_shareModeBtn, bw, bw);

		addView(_shareModeBtn);
		// Private Button
		_privateModeBtn = new ImageButton(_context);
		_privateModeBtn.setClickable(true);
		_privateModeBtn.setTag(1);
		_privateModeBtn.setOnClickListener(this);
	    _privateModeBtn.setBackgroundResource(R.drawable.control_button_normal);
		_privateModeBtn.setImageResource(R.drawable.collabo_mode_private);
		addView(_privateModeBtn);

		// Speaker Button
		_openChatBtn = new ImageButton(_context);
		_openChatBtn.setClickable(true);
		_openChatBtn.setTag(2);
		_openChatBtn.setOnClickListener(this);
	    _openChatBtn.setBackgroundResource(R.drawable.control_button_normal);
		_openChatBtn.setImageResource(R.drawable.collabo_status_speaker);
		addView(_openChatBtn);
    	
	    if (_landscape)_pallet = new Rect(0, 0, (int)_mutl.conv(108), (int)_mutl.conv(200));
    	else _pallet = new Rect(0, 0, (int)_mutl.conv(220), (int)_mutl.conv(100));
	}
	
	/**
	 * Builds the share button's state-list background. Selected means connected: enabled and
	 * selected show the share icon, enabled and unselected show the offline icon, and disabled and
	 * selected (while connecting) show the share icon on the plain button. A StateListDrawable
	 * uses the first entry whose states all match, so the addState order matters.
	 */
	static public void initModeChgBtn(View b, int _width, int _height) {
		Bitmap bitmap0, bitmap1, bitmap2, bitmap3;
		Resources res;
		StateListDrawable slbkgnd;
		BitmapDrawable bkgnd0, bkgnd1, bkgnd2, bkgnd3, bkgnd4;
		
    	res = CmUtils.getApplicationContext().getResources();
    	//ノーマル状態のbitmap設定(shareモード)
    	bitmap0 = HoverCm.makeImage(_width, _height, R.drawable.button_normal_blue, R.drawable.collabo_mode_share);
    	//pressed状態のbitmap設定(shareモード)
    	bitmap1 = HoverCm.makeImage(_width, _height, R.drawable.button_normal_blue_on, R.drawable.collabo_mode_share_p);
    	//ノーマル状態のbitmap設定(共用モード)
    	bitmap2 = HoverCm.makeImage(_width, _height, R.drawable.button_normal_blue, R.drawable.collabo_mode_share_offline);
    	//pressed状態のbitmap設定(共用モード)
    	bitmap3 = HoverCm.makeImage(_width, _height, R.drawable.button_normal_blue_on, R.drawable.collabo_mode_share_offline);
    	
    	bkgnd0 = new BitmapDrawable(res, bitmap0);
    	bkgnd1 = new BitmapDrawable(res, bitmap1);
    	bkgnd2 = new BitmapDrawable(res, bitmap2);
    	bkgnd3 = new BitmapDrawable(res, bitmap3);
    	// bitmap0 is reused here after bkgnd0 has already wrapped the earlier bitmap.
    	bitmap0 = HoverCm.makeImage(_width, _height, R.drawable.button_normal, R.drawable.collabo_mode_share);
    	bkgnd4 = new BitmapDrawable(res, bitmap0);
    	slbkgnd = new StateListDrawable();
    	
    	//enabled0bitmap設定(shareモード)
    	int[] defaction0new = new int[3];
    	defaction0new[0] = android.R.attr.state_enabled;
    	defaction0new[1] = android.R.attr.state_selected;
    	// A negative attribute id means that state must be absent.
    	defaction0new[2] = -android.R.attr.state_pressed;
    	slbkgnd.addState(defaction0new, bkgnd0);
    	
    	//enabled1bitmap設定(shareモード)
    	int[] defaction1new = new int[3];
    	defaction1new[0] = android.R.attr.state_enabled;
    	defaction1new[1] = android.R.attr.state_selected;
    	defaction1new[2] = android.R.attr.state_pressed;
    	slbkgnd.addState(defaction1new, bkgnd1);
    	
    	//enabled2bitmap設定(共用モード)
    	int[] defaction2new = new int[3];
    	defaction2new[0] = android.R.attr.state_enabled;
    	defaction2new[1] = -android.R.attr.state_selected;
    	defaction2new[2] = -android.R.attr.state_pressed;
    	slbkgnd.addState(defaction2new, bkgnd2);
    	
    	//enabled3bitmap設定(共用モード)
    	int[] defaction3new = new int[3];
    	defaction3new[0] = android.R.attr.state_enabled;
    	defaction3new[1] = -android.R.attr.state_selected;
    	defaction3new[2] = android.R.attr.state_pressed;
    	slbkgnd.addState(defaction3new, bkgnd3);

    	//disabled0bitmap設定(サーバー接続中
    	int[] pressed3new = new int[3];
    	pressed3new[0] = -android.R.attr.state_enabled;
    	pressed3new[1] = android.R.attr.state_selected;
    	pressed3new[2] = -android.R.attr.state_pressed;
    	slbkgnd.addState(pressed3new, bkgnd4);
    	
    	//バックグラウンドにbitmap設定を展開
    	b.setBackgroundDrawable(slbkgnd);
	}
	
	/**
	 * The share and private buttons get the same rectangle. In landscape the status button sits
	 * below them; if conv returned its input, the first button ends at 20+72 = 92 and the status
	 * button starts at 36+72 = 108, leaving a gap of LAND_M_M.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (_landscape) {
			int tbw = (int)_mutl.conv(BUTTON_SIZE);
			int LandWidth = (int)_mutl.conv(LAND_M_L);
			int LandHeight = (int)_mutl.conv(LAND_M_T);
			//Share button
			if (_shareModeBtn.getVisibility() != View.GONE) {
				int tbbY = LandHeight;
				_shareModeBtn.layout(LandWidth, tbbY, LandWidth + tbw, tbbY + tbw);
			}
			//Private button
			if (_privateModeBtn.getVisibility() != View.GONE) {
				int pbbY = LandHeight;
				_privateModeBtn.layout(LandWidth, pbbY, LandWidth + tbw, pbbY + tbw);
			}
			//speaker button
			if (_openChatBtn.getVisibility() != View.GONE) {
				int sbbY = (int)_mutl.conv(36) + tbw;
				_openChatBtn.layout(LandWidth, sbbY, LandWidth + tbw, sbbY + tbw);
			}
		} else {
			int tbw = (int)_mutl.conv(BUTTON_SIZE);
			int BarHeight = (int)_mutl.conv(MARGIN_T);
			int BarWidth = (int)_mutl.conv(MARGIN_L);
			//Share button
			if (_shareModeBtn.getVisibility() != View.GONE) {
				int tbbY = BarHeight;
				_shareModeBtn.layout(BarWidth, tbbY, BarWidth + tbw, tbbY + tbw);
			}
			//Private button
			if (_privateModeBtn.getVisibility() != View.GONE) {
				int pbbY = BarHeight;
				_privateModeBtn.layout(BarWidth, pbbY, BarWidth + tbw, pbbY + tbw);
			}
			//speaker button
			if (_openChatBtn.getVisibility() != View.GONE) {
				int sbbY = BarHeight;
				// If conv returned its input, x = 24+28+72 = 124, a gap of MARGIN_M after the
				// first button, which ends at 96.
				int sbbX = (int)_mutl.conv(MARGIN_L + MARGIN_M) + tbw;
				_openChatBtn.layout(sbbX, sbbY, sbbX + tbw, sbbY + tbw);
			}
		}
	}
	
	/**
	 * Children get this view's own specs; onLayout ignores their measured sizes and uses
	 * BUTTON_SIZE.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = this.getChildCount();
    	for (int i = 0 ; i < count ; i++) {
        	final View child = this.getChildAt(i);
        	child.measure(widthMeasureSpec, heightMeasureSpec);
    	}
    }

	/**
	 * Centres the pallet horizontally on x with its left edge clamped at 0 and its top at y.
	 * Example: a pallet 220 wide at x 50 gives 50-110 = -60, clamped to 0.
	 */
	void setLayout(int x, int y) {
		int x2 = x - _pallet.width()/2;
		if (x2 < 0) x2 = 0;
		_pallet.offset(x2 - _pallet.left, y - _pallet.top);
	}
	
	
	//! Obtain location of Button Pallet
	public void calcMyLayout(Rect rc) {
		// Overwrites rc with a pallet-sized rectangle at rc's top-right corner, using only the
		// pallet's size. When the editor bars are hidden, the rectangle is shifted by conv(88),
		// down in landscape and left in portrait. Example in portrait with conv returning its
		// input: rc.right 1000 and width 220 give left 692 and right 912.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		int ay = 0;
		int ax = 0;
		if (editor != null) {
			if (editor.isShowEditorBars() == false) {
				if (_landscape) ay = (int)_mutl.conv(88);
		    	else ax = (int)_mutl.conv(88);
			}
		}
		int x1 = rc.right - _pallet.width() - ax;
		int y1 = rc.top + ay;
		int x2 = x1 + _pallet.width();
		int y2 = y1 + _pallet.height();
		
		rc.left = x1;
		rc.right = x2;
		rc.top = y1;
		rc.bottom = y2;
	}
	
	public void updateInfo(NsCollaboManager.CollaboMode mode, boolean chatAlert) {
		_chatAlert = chatAlert;
		update(mode);
	}
	
	/**
	 * In COLLABO mode the share button is selected while collaborating and not offline, and
	 * disabled only while connecting; without a manager or collaboration it is enabled and
	 * unselected. INVISIBLE still lets onLayout place the hidden button in the shared slot.
	 */
	public void update(NsCollaboManager.CollaboMode mode) {
		if (mode == NsCollaboManager.CollaboMode.COLLABO) {
			_privateModeBtn.setVisibility(View.INVISIBLE);
			boolean enabled = true;
			boolean selected = false;
			NsCollaboManager mgr = NsCollaboManager.getInstance();
			if (mgr != null && mgr.isCollabo()) {
				NsCollaboManager.ConnectStatus status = mgr.connectStatus();
				if (status == NsCollaboManager.ConnectStatus.OFFLINE) {
					selected = false;
				} else {
					selected = true;
					if (status == NsCollaboManager.ConnectStatus.CONNECTING) {
						enabled = false;
					}
				}
			}
			_shareModeBtn.setEnabled(enabled);
			_shareModeBtn.setSelected(selected);
			_shareModeBtn.setVisibility(View.VISIBLE);
		} else {
			_privateModeBtn.setVisibility(View.VISIBLE);
			_shareModeBtn.setVisibility(View.INVISIBLE);
		}
		updateStatus();
	}
	
	/**
	 * Status icon bits are tested in the order 4, 0x10, 8, so the first set bit wins. A presenter
	 * badge is added only when a presenter exists and the user is not one, and a chat badge only
	 * when _chatAlert is set; absent badges reach margBitmap2 as null.
	 */
	public void updateStatus() {
    	NsCollaboManager mgr = NsCollaboManager.getInstance();
		boolean showPresenter = mgr.existPresenter();
    	NsCollaboManager.ConnectStatus status = mgr.connectStatus();
    	
    	int userStatus = R.drawable.collabo_status_offline;
    	if (status == NsCollaboManager.ConnectStatus.ONLINE) {
	    	int mode = mgr.collaboUserMode(); 
			if ((mode & 4) != 0) {
				// presenter
				userStatus = R.drawable.collabo_status_presenter;
				showPresenter = false;
			} else if ((mode & 0x10) != 0) {
				// clerk
				userStatus = R.drawable.collabo_status_clerk_pallet;
			} else if ((mode & 8) != 0) {
				// speaker
				userStatus = R.drawable.collabo_status_speaker_pallet;
			} else {
				userStatus = R.drawable.collabo_status_visitor_pallet;
			}
    	}
    	
		Resources res = CmUtils.getApplicationContext().getResources();
	    Bitmap bmp1 = null, bmp2 = null, bmp3 = null;
		
		int bw = (int)_mutl.conv(BUTTON_SIZE);
	
    	if (showPresenter) {
    		bmp2 = BitmapFactory.decodeResource(res, R.drawable.share_pallet_presenter);
    	}
	    bmp3 = BitmapFactory.decodeResource(res, userStatus);
	    if (_chatAlert) {
	    	bmp1 = BitmapFactory.decodeResource(res, R.drawable.share_pallet_chat_alert);
	    }
    	
	    Bitmap btnbmp = HoverCm.margBitmap2(bmp2, bmp3, bmp1, bw);

		_openChatBtn.setImageBitmap(btnbmp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	/**
	 * Every clickable child needs an Integer tag for this unboxing. The share button (tag 0)
	 * switches to private and tag 1 switches to collaboration. Tag 2 clears the alert and redraws
	 * the icon, then opens the dialog only if the editor's collabo bar is an NsCollaboModeDialog.
	 */
	@Override
	public void onClick(View v) {
		int command = (Integer)v.getTag();

		switch (command) {
		case 0:
    		NsCollaboCommand.handleCollaboModeChange(NsCollaboManager.CollaboMode.PRIVATE);
			break;
		case 1:
    		NsCollaboCommand.handleCollaboModeChange(NsCollaboManager.CollaboMode.COLLABO);
    		break;
		case 2:
			_chatAlert = false;
	    	updateStatus();

			INtEditor editor = NtEditorWindowController.editorDelegate();
	    	if (editor != null) {
	    		NsCollaboModeViewBase bar = editor.getCollaboModeBar();
	    		if (bar instanceof NsCollaboModeDialog) {
	    			NsCollaboModeDialog dlg = (NsCollaboModeDialog)bar;
	    			dlg.openDialog();
	    		}
	    	}
			break;
		}
	}

	void ExecCommandWithIndex(NtCommand command, int index) {
		CmContext context = new CmContext();
		context.setExtData("index", index);
		ExecCommand(command, context);
	}

	/**
	 * Does nothing when there is no editor window controller.
	 */
	void ExecCommand(NtCommand command, CmContext context) {
		
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if (controller == null)
			return;

		controller.getCommandManager().execCommand(command, context);
	}

}
