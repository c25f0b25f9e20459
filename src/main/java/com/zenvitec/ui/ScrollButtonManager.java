/*
 * Drives a one-tap scroller over a RelativeLayout: four edge buttons (left, right, up, down) and
 * two page-arrow views, plus a zoom bar and command floater that it creates through the editor
 * activity. bind attaches it to a note controller and its viewport and registers touch, viewport,
 * tap, page-change and paper-size listeners. Touch or zoom start hides everything at once, and a
 * delayed timer fades it back in. On each scroll or zoom change, every button compares the visible
 * rectangle with the paper bounds to choose scroll, page jump or new page. Two bitmasks of hide
 * conditions, one for the buttons and zoom bar and one for the command floater, decide visibility.
 * unbind undoes the registration, and destroy also removes the views and nulls the button array.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TapListener;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;

/**
 * Holds all scroller state. Coordinates handed to the viewport are sprite (paper) units, and
 * button sizes and margins are dp converted to pixels through CmUtils.dipToPx.
 */
public class ScrollButtonManager
{
	// 大きさと間隔
	private static final float SIZE_X			= 60;					// スクロールボタンのサイズ(横幅)
	/**
	 * Left and right buttons are SIZE_X wide by SIZE_Y tall (60 x 80 dp), and init swaps these for
	 * the up and down buttons.
	 */
	private static final float SIZE_Y			= SIZE_X + 20;			// スクロールボタンのサイズ(縦幅)

	private static final float TOP_MARGIN		= 40;					// 左右ボタンの縦位置の補正量
	/**
	 * 160 - 19 = 141 dp, halved in use, so on non-tablets the down button is shifted 70.5 dp along
	 * X.
	 */
	private static final float LEFT_MARGIN		= 160 - 19;				// 下ボタンの横のずらし量（この1/2をずらす）
	private static final float BOTTOM_MARGIN	= 37;					// コマンドボタン表示時に下ボタンを上へずらす量
	/**
	 * Negative, so in phone portrait the up button's X becomes -40 dp, shifting it left of center.
	 */
	private static final float RIGHT_MARGIN		= -40;					// 上ボタンの横のずらし量

	/**
	 * getZoomBarSpace subtracts this from the screen height, and the result is capped at
	 * MAX_ZOOM_BAR_SPACE.
	 */
	private static final float MIN_HEIGHT		= 161;					// 画面の縦幅のうちズームバー以外に必要な高さ
	private static final float MAX_ZOOM_BAR_SPACE	= 255;						// ズームバーの高さの上限値

	private static final float COMMANDBUTTONS_WIDTH	= 92;					// コマンドボタン領域の幅
	private static final float HITAREA_WIDTH	= 60;
	private static final float PAGELIST_WIDTH	= 174;

	// 以下、動作に関する設定
	private static final float OVER_SCROLL_UP	= 50;					// 上方向のオーバースクロール
	private static final float OVER_SCROLL		= 10;					// 通常のオーバースクロール
	/**
	 * A tap moves 60% of the visible extent, e.g. a visible height of 1000 sprite units scrolls by
	 * 600.
	 */
	private static final float MOVE_RATIO		= 0.6f;					// スクロールボタンを押したときの移動量（表示領域に対する比率）
	/**
	 * setX/setY add half of this (12 dp) in one direction for page actions and subtract it for
	 * scrolling, so switching modes moves a button by 24 dp in total.
	 */
	private static final float DIFF_PAGEJUMP	= 24;					// ページめくりになったとき少し盛り上がるように、ずらす量
	/**
	 * Compared separately on each axis in onScroll; reaching it on either axis turns a press into
	 * a pan.
	 */
	private static final float DRAG_THRESHOLD	= 10;					// ボタン長押し時のドラッグ判定する距離
	/**
	 * Repeat speed in dp per second while a button is held; getRepeatOffset scales it by elapsed
	 * time.
	 */
	private static final float REPEAT_VELOCITY	= 400;					// ボタン長押し時のくるくるスクロールの速度

	/**
	 * Period in ms of both the long-press repeat timer and the fling inertia timer.
	 */
	private static final int REPEAT_INTERVAL	= 33;					// くるくるスクロールの間隔
	private static final int LONGPRESS_TIME		= 250;					// ボタン長押し判定するまでの時間

	/**
	 * show() waits this long before calling adjustMargins, so the layout can settle first.
	 */
	private static final int ADJUSTMARGINS_DELAY = 100;					// 上下ボタンの位置を再調整するまでの遅延時間

	/**
	 * Column index into BUTTON_IMAGE and the value of ScrollButton._action.
	 */
	private static final int ACTION_SCROLL		= 0;
	private static final int ACTION_PAGEJUMP	= 1;					// ページめくりになった
	private static final int ACTION_PAGENEW		= 2;					// 新規ページ追加になった

	/**
	 * Row index into BUTTON_IMAGE and index into _buttons; layoutButtons creates buttons in this
	 * order, so _buttons[2] is the up button and _buttons[3] the down button.
	 */
	private static final int TYPE_LEFT			= 0;
	private static final int TYPE_RIGHT			= 1;
	private static final int TYPE_UP			= 2;
	private static final int TYPE_DOWN			= 3;

	/**
	 * Rows follow the TYPE_ order and columns the ACTION_ order. The 0 entries for left and up are
	 * in the new-page column, which checkState gives only to the right and down buttons.
	 */
	private static final int[][] BUTTON_IMAGE =
	{
		{ R.drawable.onetap_scrollbutton_l, R.drawable.onetap_pagebutton_l, 0 },	// left
		{ R.drawable.onetap_scrollbutton_r, R.drawable.onetap_pagebutton_r, R.drawable.onetap_pagebutton_rn },	// right
		{ R.drawable.onetap_scrollbutton_u, R.drawable.onetap_pagebutton_u, 0 },	// top
		{ R.drawable.onetap_scrollbutton_d, R.drawable.onetap_pagebutton_d, R.drawable.onetap_pagebutton_dn } };	// bottom

	/**
	 * Bit flags that are OR-ed into _hideConditions and _hideConditionFloater; any set bit
	 * suppresses the scroller.
	 */
	public static final int	COND_VIEWMODE = 1;									// view mode
	public static final int	COND_SHOWNAVIBAR = 2;								// Show Tool-Bar
	public static final int	COND_PAGELIST = 4;									// Slide Page Menu
	public static final int	COND_JUMPLIST = 8;									// Slide Jump Menu
	public static final int	COND_DETAILWINDOW = 16;								// Open Detail Page
	public static final int	COND_TEXTMODE = 32;									// text mode
	public static final int	COND_SHARENOTE = 64;								// share note
	/**
	 * Recomputed from EditorActivity.isOneTapScrollerEnabled() on every setHideCondition and
	 * updateHideConditions call, so callers do not pass it themselves.
	 */
	public static final int	COND_UNUSED = 128;									// one-tap scroller disabled

	/**
	 * Bits in this mask hide the scroll buttons but are ignored when deciding about the command
	 * floater; undoRedoHideConditions strips them.
	 */
	private static final int ALLOW_UNDOREDO = COND_TEXTMODE;

	/**
	 * _sheet and _viewport are set by bind and cleared by unbind; most methods return early when
	 * _viewport is null.
	 */
	private NtNoteController _sheet = null;
	private Viewport _viewport = null;
	private EditorActivity _editorPage = null;
	private View _leftHitArea = null;
	private View _rightHitArea = null;

	/**
	 * Indexed by TYPE_*. destroy sets it to null and uses that as its already-destroyed marker.
	 */
	private ScrollButton[] _buttons = new ScrollButton[4];

	/**
	 * Delays the fade-in of the page arrows after a touch ends; cancelled by destroy.
	 */
	UiTimer _sliderArrowsTimer = new UiTimer();
	private ImageView _leftPageButton;
	private ImageView _rightPageButton;

	/**
	 * Zero means nothing hides the buttons and zoom bar; _hideConditionFloater is the same kind of
	 * mask for the command floater.
	 */
	private int _hideConditions = 0;
	private int _hideConditionFloater = 0;
	/**
	 * Milliseconds before hidden controls reappear; 100 until the user default is read in bind.
	 */
	private int _showDelay = 100;

	private ZoomBar _zoomBar = null;
	/**
	 * Cached page count and index used by checkState; -1 until bind, then kept current by
	 * _pageChangedListener.
	 */
	private int _pages = 0;
	private int _currentPage = -1;

	private UiTimer _timerAdjustMargins = new UiTimer();

	/**
	 * ズームバーの表示遅延時間が変更されたことを拾う.
	 */
	private ICmEventHandler<NtUserDefaults> _onShowDelayChanged = new ICmEventHandler<NtUserDefaults>(){
		// Reads the delay in seconds (default 0.1) and stores milliseconds, truncated, e.g. 0.25
		// becomes 250.
		@Override
		public void invoke(NtUserDefaults	sender) {
			float delay = sender.getFloatValue("OneTapScrollerDisplayDelay", (float)0.1);
			ScrollButtonManager.this._showDelay = (int) (delay*1000);
		}};

	/**
	 * ズームバーの位置が変更されたことを拾う.
	 */
	private ICmEventHandler<NtUserDefaults> _onLocationChanged = new ICmEventHandler<NtUserDefaults>(){
			@Override
			public void invoke(NtUserDefaults sender) {
				// The value is read into a final local, so the posted Runnable applies the
				// location seen at notification time.
				final int location = sender.getIntValue("OneTapScrollerLocation", 0);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
					ScrollButtonManager.this._zoomBar.setLocation(location);
				}});
			}
		};

	/**
	 * Views are built and added first. They then start at alpha 0 and unclickable until bind and a
	 * later show make them appear.
	 */
	public ScrollButtonManager(RelativeLayout parent)
	{
		layoutButtons(parent);
		hideButtons();
		hideSliderArrowButtonsTmp();
	}

	/**
	 * Floater bits minus ALLOW_UNDOREDO, e.g. TEXTMODE|VIEWMODE (33) gives 1, while TEXTMODE alone
	 * gives 0 and leaves the floater shown.
	 */
	private int undoRedoHideConditions()
	{
		return _hideConditionFloater & ~ALLOW_UNDOREDO;
	}

	/**
	 * 要求されたdestroyを行う.
	 * ・リスナの削除
	 * ・GUIオブジェクトの削除
	 */
	public void destroy()
	{
		// Makes a second destroy call a no-op.
		if (_buttons == null)
			return;		// 既にdestroy()済み

		// Listeners and timers are removed before the views go, so no callback updates a removed
		// button.
		unbind();
		_sliderArrowsTimer.cancel();

		if (_editorPage != null)
		{
			_editorPage.destroyZoomBar();
			_editorPage.destroyCommandFloater();
			ActionBar actionBar = _editorPage.getTopAppBar();
			if (actionBar != null)
			{
				actionBar.onStatusChangedListener.remove(this);
			}
			_editorPage = null;
			_leftHitArea = null;
			_rightHitArea =  null;
		}

		_zoomBar = null;

		// All buttons and both page arrows were added to the same parent in layoutButtons, so the
		// first button's parent serves for all of them.
		RelativeLayout parent = (RelativeLayout) _buttons[0].getParent();

		for (ScrollButton button : _buttons)
		{
			parent.removeView(button);
		}
		parent.removeView(_leftPageButton);
		parent.removeView(_rightPageButton);
		_buttons = null;
		_leftPageButton = null;
		_rightPageButton = null;
	}

	/**
	 * cond may hold one or more COND_ bits; hide=true sets them, false clears them. Show and hide
	 * work is posted to the UI thread and reads the masks when it runs.
	 */
	public void setHideCondition(int cond, boolean hide)
	{
		// 1. one-tap scroller disabled
		if(!EditorActivity.isOneTapScrollerEnabled()){
			_hideConditions |= COND_UNUSED;
		}else{
			_hideConditions &= ~COND_UNUSED;
		}

		// 2. set/reset condition
		if (hide)
		{
			// Computed before OR-ing in cond: true when nothing hid the buttons yet, or when the
			// floater mask has no blocking bit and cond carries a bit other than TEXTMODE. E.g.
			// mask 0 with cond VIEWMODE gives true, and hide() then sees a non-zero mask.
			boolean needToHide = _hideConditions == 0 || (undoRedoHideConditions() == 0 && (cond & ~ALLOW_UNDOREDO) != 0);

			_hideConditions |= cond;
			if (needToHide)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
					hide();
				}});
			}
		}
		else
		{
			// Cleared before the test, so removing the last bit (e.g. VIEWMODE, 1 to 0) yields
			// needToShow; show() still re-checks the mask itself.
			_hideConditions &= ~cond;
			boolean needToShow = _hideConditions == 0 || (undoRedoHideConditions() == 0 && (cond & ~ALLOW_UNDOREDO) != 0);
			if (needToShow)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
					show();
				}});
			}
		}

		// 3. fix command floater show condition
		if (hide)
		{
			// The floater mask is updated with the same rule; hideCommand acts only when bits
			// other than TEXTMODE remain, so hiding for text mode alone keeps the floater.
			boolean needToHide = _hideConditionFloater == 0 || (undoRedoHideConditions() == 0 && (cond & ~ALLOW_UNDOREDO) != 0);

			_hideConditionFloater |= cond;
			if (needToHide)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
					hideCommand();
				}});
			}
		}
		else
		{
			_hideConditionFloater &= ~cond;
			boolean needToShow = _hideConditionFloater == 0 || (undoRedoHideConditions() == 0 && (cond & ~ALLOW_UNDOREDO) != 0);
			if (needToShow)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
					showCommand();
				}});
			}
		}

		// The page arrows are re-evaluated after every call, whichever bit changed.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
			if(isVisibilitySliderArrowButtons()){
				showSliderArrowButtons();
			}else{
				hideSliderArrowButtons();
			}
		}});
	}

	/**
	 * Rebuilds both masks from the current state of the sheet and editor page instead of toggling
	 * single bits. COND_UNUSED is added only to the button mask.
	 */
	private void updateHideConditions()
	{
		// 1. detect condition
		_hideConditions = 0;
		_hideConditionFloater = 0;

		// 1-b. one-tap scroller disabled
		if(!EditorActivity.isOneTapScrollerEnabled()){
			_hideConditions |= COND_UNUSED;
		}

		// 1-a. if viewmode
		if (_sheet != null)
		{
			NtDocument.EditMode editMode = _sheet.getEditMode();

			// Laser mode counts as view mode for hiding purposes.
			if (editMode == NtDocument.EditMode.VIEWMODE || editMode == NtDocument.EditMode.LASERMODE)
			{
				_hideConditions |= COND_VIEWMODE;
				_hideConditionFloater |= COND_VIEWMODE;
			}

			if (_sheet.getToolMode() == NtDocument.ToolMode.TEXT)
			{
				_hideConditions |= COND_TEXTMODE;
				_hideConditionFloater |= COND_TEXTMODE;
			}
		}

		if (_editorPage != null)
		{
			// 1-b. if Show Tool-Bar
			if (_editorPage.isShowEditorBars())
			{
				_hideConditions |= COND_SHOWNAVIBAR;
				_hideConditionFloater |= COND_SHOWNAVIBAR;
			}

			// 1-c. if Slide Page Menu
			if (_editorPage.getPageListViewStatus() == View.VISIBLE)
			{
				_hideConditions |= COND_PAGELIST;
				_hideConditionFloater |= COND_PAGELIST;
			}

			// 1-c. if Slide Jump Menu
			if (_editorPage.getJumpListViewStatus() == View.VISIBLE)
			{
				_hideConditions |= COND_JUMPLIST;
				_hideConditionFloater |= COND_JUMPLIST;
			}

			// 1-c. if Open Detail Page
			if (_editorPage.isDetailWindowOpen())
			{
				_hideConditions |= COND_DETAILWINDOW;
				_hideConditionFloater |= COND_DETAILWINDOW;
			}
		}

		// 2. apply hide condition
		if ((_hideConditions & ~ALLOW_UNDOREDO) == 0 && _viewport != null)
			show();

		if (_hideConditions != 0 || _viewport == null)
			hide();

		// 3. apply hide condition floater
		if ((_hideConditionFloater & ~ALLOW_UNDOREDO) == 0 && _viewport != null)
			showCommand();

		if (_hideConditionFloater != 0 || _viewport == null)
			hideCommand();
	}

	/**
	 * Stores the button at index type, which keeps _buttons aligned with the TYPE_ constants.
	 */
	private ScrollButton createButton(Context context, int type)
	{
		_buttons[type] = new ScrollButton(context, type);
		return _buttons[type];
	}

	private void layoutButtons(RelativeLayout parent)
	{
		Context context = parent.getContext();

		// Hit areas, zoom bar and command floater exist only when the parent belongs to an
		// EditorActivity; otherwise those fields stay null.
		if (context instanceof EditorActivity)
		{
			_editorPage = (EditorActivity)context;
			_leftHitArea = _editorPage.findViewById(R.id.left_hitarea);
			_rightHitArea = _editorPage.findViewById(R.id.right_hitarea);
		}

		if (_editorPage != null)
		{
			_zoomBar = _editorPage.createZoomBar();
			_zoomBar.setScrollButtonManager(this);
			_editorPage.createCommandFloater();
		}

		// The four scroll buttons are added in TYPE_ order, then the page arrows are added after
		// them.
		for (int pos = 0; pos < 4; ++pos)
			parent.addView(createButton(context, pos));

		_leftPageButton = makeLeftPageButton(parent, context);
		_rightPageButton = makeRightPageButton(parent, context);

		if (_editorPage != null)
		{
			// When the top bar changes state, margins are re-adjusted immediately, but only while
			// no hide condition is set.
			_editorPage.getTopAppBar().onStatusChangedListener.add(this, new ICmEventHandler<ActionBar.StatusChangedEventArg>() { @Override public void invoke(ActionBar.StatusChangedEventArg args) {
				if (_hideConditions == 0)
				{
					adjustMargins(_editorPage);
				}
			}});
		}
	}
	/**
	 * トップバーの高さに合わせて上下左右のボタンの位置を調整する
	 */
	private void adjustMargins(FragmentActivity context)
	{
		_timerAdjustMargins.cancel();
		int height = _editorPage.getTopAppBarHeight();
		adjustTopMargin(context, height);
		adjustBottomMargin(context, height != 0);
	}
	
	/**
	 * In trial mode on a non-tablet in portrait, the top bar height is ignored and the up button
	 * sits at the very top.
	 */
	private void adjustTopMargin(FragmentActivity context, int height)
	{
		//trialmode時、タブレット以外の縦向きでは上マージンを0にする
		if(NtTrialManager.getInstance().isTrialMode() && CmUtils.isTabletSize(context) == false 
				&& _editorPage.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{	
			height = 0;
		}
		// _buttons[2] is the up button; its top margin equals the top bar height, and
		// requestLayout applies the change.
		RelativeLayout.LayoutParams	pt = (RelativeLayout.LayoutParams )_buttons[2].getLayoutParams();
		pt.topMargin = height;
		_buttons[2].requestLayout();
		// Left and right buttons are raised by half the zoom-bar space, less half of TOP_MARGIN.
		// E.g. 255 dp of space gives (-255 + 40) / 2 = -107.5 dp, before setY adds its page-mode
		// offset.
		int margin = (int)((-getZoomBarSpace() + CmUtils.dipToPx(TOP_MARGIN)) / 2);
		_buttons[0].setY(margin);
		_buttons[1].setY(margin);
		_zoomBar.adjustHeight();
	}

	/**
	 * Sets the down button's offsets: phone with commands shown gives X 0, Y -37 dp; phone without
	 * gives X 70.5 dp, Y 0; tablet without gives 0, 0.
	 */
	private void adjustBottomMargin(FragmentActivity context, boolean commandVisible)
	{
		/*
		親の横幅が438dpを超える場合はコマンドボタンと重ならないものとして扱う
		*/
		View bottomScroller = (View)_buttons[0].getParent();
		// A parent wider than 438 dp is treated as having room beside the command buttons, so no
		// overlap shift is applied.
		if(commandVisible && bottomScroller.getWidth()>CmUtils.dipToPx(438)){
			commandVisible = false;
		}

		float left = 0;
		if (!commandVisible && !CmUtils.isTabletSize(context))
		{
			left = CmUtils.dipToPx(LEFT_MARGIN) / 2;
		}

		float bottom = 0;
		if (commandVisible)
		{
			bottom = -CmUtils.dipToPx(BOTTOM_MARGIN);
		}

		// _buttons[3] is the down button; its setX override adds the ±12 dp page-mode offset to
		// left.
		_buttons[3].setX(left);
		_buttons[3].setY(bottom);
	}

	/**
	 * Screen height minus 161 dp, capped at 255 dp. E.g. a 1920 px screen at density 3 gives 1920
	 * - 483 = 1437, capped to 765 px. No lower bound is applied, so a screen under 161 dp yields a
	 * negative value.
	 */
	public int getZoomBarSpace()
	{
		DisplayMetrics metrics = CmUtils.getDisplayMetrics();

		// 画面の高さからズームバーに使える高さを求める（上限あり）
		int space = metrics.heightPixels - (int)CmUtils.dipToPx(MIN_HEIGHT);
		int maxSpace = (int)CmUtils.dipToPx(MAX_ZOOM_BAR_SPACE);
		if (space > maxSpace)
		{
			space = maxSpace;
		}

		return space;
	}

	/**
	 * Stops each button's long-press, repeat or inertia timer.
	 */
	private void cancelButtonTimer()
	{
		for (ScrollButton button : _buttons)
			button.cancelTimer();
	}

	// ================================= Interaction with NtPageController =================================

	public void bind(NtNoteController sheet)
	{
		// Rebinding the same sheet does nothing; any other call first detaches, so bind(null) just
		// unbinds.
		if (_sheet == sheet)
			return;

		unbind();

		if (sheet == null)
			return;

		NtInteractiveEventManager interactiveEventManager = sheet.getInteractiveEventManager();
		// Without an event manager the manager stays unbound, with _sheet and _viewport null.
		if (interactiveEventManager == null)
			return;

		_sheet = sheet;
		_viewport = sheet.getViewport();

		interactiveEventManager.addTouchListener(_touchListener);
		interactiveEventManager.addViewportListener(_viewportListener);
		interactiveEventManager.addTapListener(_tapListener);

		// Page count and index are seeded here; _pageChangedListener keeps them current
		// afterwards.
		_pages = _sheet.getNumberOfPages();
		_currentPage = _sheet.getCurrentPageIndex();
		_sheet.onPageChangedEventListener.add(_pageChangedListener);
		_sheet.onPaperSizeChangedEventListener.add(_paperSizeChangedListener);

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		// Each handler runs once to load the current value before subscribing to later changes.
		_onShowDelayChanged.invoke(userDefaults);
		userDefaults.addOnChangeListener("OneTapScrollerDisplayDelay",_onShowDelayChanged);

		_onLocationChanged.invoke(userDefaults);
		userDefaults.addOnChangeListener("OneTapScrollerLocation",_onLocationChanged);

		// Runs after _sheet and _viewport are set, since the hide conditions and zoom info read
		// them.
		updateHideConditions();
		updateZoomInfo();

		if(isVisibilitySliderArrowButtons()){
			showSliderArrowButtons();
		}else{
			hideSliderArrowButtons();
		}
	}

	public void unbind()
	{
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		userDefaults.removeOnChangeListener("OneTapScrollerDisplayDelay",_onShowDelayChanged);
		userDefaults.removeOnChangeListener("OneTapScrollerLocation",_onLocationChanged);

		// Pending reshow and margin timers are cancelled so they cannot act on a detached
		// viewport.
		_timer.cancel();
		_timerAdjustMargins.cancel();
		cancelButtonTimer();

		if (_sheet != null)
		{
			NtInteractiveEventManager interactiveEventManager = _sheet.getInteractiveEventManager();
			if (interactiveEventManager != null)
			{
				interactiveEventManager.removeTouchListener(_touchListener);
				interactiveEventManager.removeViewportListener(_viewportListener);
				interactiveEventManager.removeTapListener(_tapListener);
			}

			_sheet.onPageChangedEventListener.remove(_pageChangedListener);
			_sheet.onPaperSizeChangedEventListener.remove(_paperSizeChangedListener);

			_sheet = null;
		}

		_viewport = null;
	}

	/**
	 * Copies the current page's zoom limits and the stage zoom into the zoom bar; it does nothing
	 * when there is no current page.
	 */
	public void updateZoomInfo()
	{
		// ズーム条件が変更された
		NtPageController currentPage = _sheet.getCurrentPage();
		if (currentPage == null)
			return;

		float minZoom = currentPage.getMinZoom();
		float maxZoom = currentPage.getMaxZoom();

		_zoomBar.setZoomRange(minZoom, maxZoom);

		float zoom = _sheet.getStage().getZoom();
		_zoomBar.setZoom(zoom);
	}

	// ================================= Implementation of Buttons =================================

	public void updateButtons()
	{
		// Both visible and paper rectangles below are in sprite units, with the paper rectangle
		// anchored at the origin.
		if (_sheet == null || _viewport == null)
			return;

		RectF visible = getVisibleRect();
		NtPageController currentPage = _sheet.getCurrentPage();
		RectF paper = new RectF(0, 0, currentPage.getPaperWidth(), currentPage.getPaperHeight());

		for (ScrollButton button : _buttons)
		{
			// Cancels a running fade-in so the alpha set below is not overridden by the animation.
			button.animate().cancel();

			// checkState also switches the button's action and image as a side effect.
			boolean active = button.checkState(visible, paper);

			if (active)
			{
				button.setClickable(true);
				button.setAlpha(1.0f);
			}
			else
			{
				// An inactive button drops its timer, so a held button stops repeating once it
				// becomes unusable.
				button.cancelTimer();
				button.setClickable(false);
				button.setAlpha(0.0f);
			}
		}
	}

	/**
	 * Fades active buttons in, but unlike updateButtons it leaves inactive ones untouched. The
	 * command floater is governed by the floater mask, independent of _hideConditions.
	 */
	public void showButtons()
	{
		if (_viewport == null || _viewport.getStage() == null)
			return;

		if (_hideConditions == 0)
		{
			RectF visible = getVisibleRect();
			NtPageController currentPage = _sheet.getCurrentPage();
			RectF paper = new RectF(0, 0, currentPage.getPaperWidth(), currentPage.getPaperHeight());

			// 可視範囲とページ境界を判定しボタンの有効状態を判定する
			for (ScrollButton button : _buttons)
			{
				boolean active = button.checkState(visible, paper);
				if (active)
				{
					button.setClickable(true);
					button.animate().alpha(1);
				}
			}

			// The zoom bar appears only when changing the view location is an enabled command.
			if (_editorPage != null && getCommandManager().isCommandEnabled(NtCommand.CMD_CHANGE_VIEW_LOCATION))
			{
				_editorPage.showZoomBar(true);
			}
		}
		if (undoRedoHideConditions() == 0 && _editorPage != null)
		{
			_editorPage.showCommandFloater(true);
		}
	}

	/**
	 * Shared delay timer for reshowButtons; touch and zoom start cancel it.
	 */
	UiTimer _timer = new UiTimer();

	/**
	 * Brings the buttons back after _showDelay ms, e.g. 100 ms by default.
	 */
	private void reshowButtons()
	{
		_timer.schedule(new Runnable() { @Override public void run() {
			showButtons();
		}}, _showDelay);
	}

	/**
	 * Immediate hide via alpha 0 and not clickable; the views keep their visibility and layout, so
	 * a later fade can restore them.
	 */
	public void hideButtons()
	{
		for (ScrollButton button : _buttons)
		{
			button.animate().cancel();
			button.setAlpha(0);
			button.cancelTimer();
			button.setClickable(false);
		}

		if (_editorPage != null)
		{
			_editorPage.hideZoomBar();
			_editorPage.hideCommandFloater();
		}
	}

	/**
	 * Margin adjustment is delayed by ADJUSTMARGINS_DELAY on every call, while the buttons become
	 * VISIBLE only when no hide condition is set; updateButtons then sets each alpha from its
	 * state.
	 */
	public void show()
	{
		// ボタン位置の再調整は少し遅らせて実行する
		_timerAdjustMargins.schedule(new Runnable() { @Override public void run() {
			adjustMargins(_editorPage);
		}},ADJUSTMARGINS_DELAY);
		if (_hideConditions == 0)
		{
			for (ScrollButton button : _buttons)
				button.setVisibility(View.VISIBLE);
			updateButtons();
		}
	}

	/**
	 * Sets the buttons GONE, removing them from layout, but only while some condition is set.
	 */
	public void hide()
	{
		if (_hideConditions != 0)
		{
			for (ScrollButton button : _buttons)
				button.setVisibility(View.GONE);

			if (_editorPage != null)
				_editorPage.hideZoomBar();
		}
	}

	private void showCommand()
	{
		if (undoRedoHideConditions() == 0 && _editorPage != null)
		{
			_editorPage.showCommandFloater(false);
		}
	}

	private void hideCommand()
	{
		if (undoRedoHideConditions() != 0 && _editorPage != null)
		{
			_editorPage.hideCommandFloater();
		}
	}

	/**
	 * Maps the viewport's pixel rectangle to stage and then to sprite coordinates; unbound returns
	 * an empty rectangle.
	 */
	private RectF getVisibleRect()
	{
		if (_viewport == null)
			return new RectF(0, 0, 0, 0);

		RectF view = new RectF(0, 0, _viewport.getWidth(), _viewport.getHeight());
		RectF stage = _viewport.viewportToStage(view);
		Stage sprite = _viewport.getStage();
		return sprite.stageToSprite(stage);
	}

	/**
	 * Timestamp shared by the long-press repeat and fling timers of all buttons; each restarts it
	 * before scheduling.
	 */
	private long _prevTime;

	/**
	 * Pixel distance for the time since the previous call. E.g. density 2 and 33 ms give 800 * 33
	 * / 1000 = 26.4 px; callers divide by zoom to get sprite units.
	 */
	private float getRepeatOffset()
	{
		long time = SystemClock.uptimeMillis();
		float offset = CmUtils.dipToPx(REPEAT_VELOCITY) * (time - _prevTime) / 1000;
		_prevTime = time;

		return offset;
	}

	/**
	 * animate=true (tap) moves 60% of the visible height with animation; false (repeat) moves the
	 * time-based amount without it.
	 */
	private void moveUp(boolean animate)
	{
		RectF visible = getVisibleRect();
		float zoom = _sheet.getStage().getZoom();
		NtPageController currentPage = _sheet.getCurrentPage();
		PointF offset = currentPage.getViewportOffset();
		offset.y -= animate ? visible.height() * MOVE_RATIO : getRepeatOffset() / zoom;

		// The offset may not go above the page top by more than 50 dp on screen, e.g. 100 px /
		// zoom 2 = 50 sprite units.
		float overScroll = CmUtils.dipToPx(OVER_SCROLL_UP) / zoom;
		if (offset.y < -overScroll)
		{
			offset.y = -overScroll;
		}
		currentPage.setViewportOffset(offset, animate);
	}

	/**
	 * Scrolls down the same way, clamped so the bottom overshoot stays within OVER_SCROLL.
	 */
	private void moveDown(boolean animate)
	{
		RectF visible = getVisibleRect();
		float zoom = _sheet.getStage().getZoom();
		NtPageController currentPage = _sheet.getCurrentPage();
		PointF offset = currentPage.getViewportOffset();
		offset.y += animate ? visible.height() * MOVE_RATIO : getRepeatOffset() / zoom;

		float overScroll = CmUtils.dipToPx(OVER_SCROLL) / zoom;
		// Largest offset is paper height minus visible height plus overscroll, e.g. 2000 - 800 +
		// 10 = 1210.
		if (offset.y > currentPage.getPaperHeight() - visible.height() + overScroll)
		{
			offset.y = currentPage.getPaperHeight() - visible.height() + overScroll;
		}
		currentPage.setViewportOffset(offset, animate);
	}

	/**
	 * Horizontal counterpart of moveUp, but it uses the smaller OVER_SCROLL at the left edge.
	 */
	private void moveLeft(boolean animate)
	{
		RectF visible = getVisibleRect();
		float zoom = _sheet.getStage().getZoom();
		NtPageController currentPage = _sheet.getCurrentPage();
		PointF offset = currentPage.getViewportOffset();
		offset.x -= animate ? visible.width() * MOVE_RATIO : getRepeatOffset() / zoom;

		float overScroll = CmUtils.dipToPx(OVER_SCROLL) / zoom;
		if (offset.x < -overScroll)
		{
			offset.x = -overScroll;
		}
		currentPage.setViewportOffset(offset, animate);
	}

	/**
	 * Horizontal counterpart of moveDown, clamped against the paper width.
	 */
	private void moveRight(boolean animate)
	{
		RectF visible = getVisibleRect();
		float zoom = _sheet.getStage().getZoom();
		NtPageController currentPage = _sheet.getCurrentPage();
		PointF offset = currentPage.getViewportOffset();
		offset.x += animate ? visible.width() * MOVE_RATIO : getRepeatOffset() / zoom;

		float overScroll = CmUtils.dipToPx(OVER_SCROLL) / zoom;
		if (offset.x > currentPage.getPaperWidth() - visible.width() + overScroll)
		{
			offset.x = currentPage.getPaperWidth() - visible.width() + overScroll;
		}
		currentPage.setViewportOffset(offset, animate);
	}

	/**
	 * scrollTo names the edge of the target page to show, e.g. going back from the left button
	 * opens the previous page at its right edge.
	 */
	private void changePage(boolean next, String scrollTo)
	{
		// 前後のページへジャンプする
		NtEditorWindowController pageController = NtEditorWindowController.getInstance();
		CmContext params = new CmContext();

		params.setExtData("scrollTo", scrollTo);

		pageController.getCommandManager().execCommand(next ? NtCommand.CMD_PAGE_FORW : NtCommand.CMD_PAGE_BACKW, params);
	}

	/**
	 * Adds a page through the command manager, passing the same scrollTo hint used for page jumps.
	 */
	private void addPage(String scrollTo)
	{
		// 新規ページを追加する
		NtEditorWindowController pageController = NtEditorWindowController.getInstance();
		CmContext params = new CmContext();

		params.setExtData("scrollTo", scrollTo);
		pageController.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, params);
	}

	/**
	 * dx/dy are screen pixels; subtracting them divided by zoom moves the content with the finger,
	 * e.g. a 100 px drag right at zoom 2 lowers offset.x by 50.
	 */
	private void pan(float dx, float dy)
	{
		float zoom = _sheet.getStage().getZoom();
		NtPageController currentPage = _sheet.getCurrentPage();
		PointF offset = currentPage.getViewportOffset();
		offset.x -= dx/zoom;
		offset.y -= dy/zoom;
		currentPage.setViewportOffset(offset, false);
	}

	/**
	 * Keeps the screen center fixed: the new origin is center + (origin - center) * oldZoom /
	 * newZoom. E.g. center 500, origin 300, zoom 1 to 2 gives 400. The old zoom is read before
	 * _sheet.setZoom changes it.
	 */
	public void setZoom(float zoom)
	{
		if (_editorPage == null || _viewport == null)
			return;

		NtPageController currentPage = _sheet.getCurrentPage();
		PointF contentOffset = _viewport.getContentOffset(), pt;
		Stage sprite = _viewport.getStage();
		PointF screencenter;

		pt = sprite.stageToSprite(contentOffset);
		screencenter = getCenter();
		pt.x = screencenter.x + (pt.x - screencenter.x) / (zoom / sprite.getZoom());
		pt.y = screencenter.y + (pt.y - screencenter.y) / (zoom / sprite.getZoom());

		_sheet.setZoom(zoom, true);
		currentPage.setViewportOffset(pt, false);
	}

	/**
	 * Viewport center in pixels, converted through stage to sprite coordinates.
	 */
	private PointF getCenter()
	{
		Stage sprite = _viewport.getStage();
		PointF center = new PointF(_viewport.getWidth()/2, _viewport.getHeight()/2);
		return sprite.stageToSprite(_viewport.viewportToStage(center));
	}

	/**
	 * Toggles screenshot mode on the main layer; when leaving it, a rebound zoom around the center
	 * runs.
	 */
	public void setScreenShotMode(boolean on)
	{
		Layer params = _viewport.getMainLayer();
		if (params != null)
		{
			if (on)
				params.beginScreenShot();
			else
				params.endScreenShot();
		}

		if (!on)
		{
			PointF center = getCenter();
			_viewport.startReboundZoom(center);
		}
	}

	/**
	 * An edge button that taps to scroll or change page, pans when dragged, repeats while held and
	 * coasts after a fling, coordinated by _touchState.
	 */
	private class ScrollButton extends ImageView
	{
		/**
		 * NONE at start, DOWN on press, CLICK after a click, PAN past the drag threshold,
		 * LONGPRESS after the hold delay, INERTIA after a fling.
		 */
		private static final int TOUCHSTATE_NONE = 0;
		private static final int TOUCHSTATE_DOWN = 1;
		private static final int TOUCHSTATE_CLICK = 2;
		private static final int TOUCHSTATE_PAN = 3;
		private static final int TOUCHSTATE_LONGPRESS = 4;
		private static final int TOUCHSTATE_INERTIA = 5;

		private int _action = ACTION_SCROLL;
		private int _type;			// TYPE_LEFT, TYPE_RIGHT, TYPE_UP, TYPE_DOWN
		/**
		 * Base positions without the page-mode offset, kept so setAction can reapply the offset
		 * when the mode changes.
		 */
		private float _x = 0;
		private float _y = 0;
		private int _touchState = TOUCHSTATE_NONE;
		private GestureDetector _gestureDetector = null;
		private UiTimer _timerRepeat = new UiTimer();

		public ScrollButton(Context context, int type )
		{
			super(context);
			init(type, context instanceof EditorActivity ? (EditorActivity)context : null);
		}

		private void init(int type, EditorActivity editorPage)
		{
			_type = type;
			RelativeLayout.LayoutParams	params;
			int heightX = (int) CmUtils.dipToPx(SIZE_X);
			int heightY = (int) CmUtils.dipToPx(SIZE_Y);

			switch (type)
			{
			case TYPE_LEFT:
				params = new RelativeLayout.LayoutParams(heightX, heightY);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				// Initial vertical raise of half the zoom-bar space; adjustTopMargin later
				// replaces it.
				setY(-getZoomBarSpace()/2);
				break;

			case TYPE_RIGHT:
				params = new RelativeLayout.LayoutParams(heightX, heightY);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				setY(-getZoomBarSpace()/2);
				break;

			case TYPE_UP:
				params = new RelativeLayout.LayoutParams(heightY, heightX);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				// Only non-tablets in portrait shift the up button, by the negative RIGHT_MARGIN.
				if(!CmUtils.isTabletSize(editorPage)){
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						setX(CmUtils.dipToPx(RIGHT_MARGIN));
					}
				}
				break;

			case TYPE_DOWN:
				params = new RelativeLayout.LayoutParams(heightY, heightX);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(!CmUtils.isTabletSize(editorPage)){
					setX(CmUtils.dipToPx(LEFT_MARGIN)/2);
				}
				break;

			default:
				params = new RelativeLayout.LayoutParams(heightX, heightY);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				setY(-getZoomBarSpace()/2);
				break;
			}

			setLayoutParams(params);
			// Starts with the scroll image, since _action begins as ACTION_SCROLL.
			setImageResource(BUTTON_IMAGE[_type][_action]);
			setScaleType(ScaleType.CENTER);

			// Cancels the pending long-press timer so a completed tap never also starts repeating.
			setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
				_timerRepeat.cancel();
				ScrollButton.this.onClick();
			}});

			_gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener()
			{
				// Last raw screen position seen, so pans apply incremental deltas.
				float x1, y1;

				@Override
				public boolean onDown(MotionEvent e)
				{
					// The custom 250 ms timer replaces the detector's own long press, which is
					// disabled below.
					_touchState = TOUCHSTATE_DOWN;

					// 長押し判定するタイマーを回す
					_timerRepeat.schedule(new Runnable() { @Override public void run() {
						onLongPress(null);
					}}, LONGPRESS_TIME);
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					// A held button is already auto-repeating, so drags are ignored.
					if (_touchState == TOUCHSTATE_LONGPRESS)
					{
						return false;
					}
					if (_touchState == TOUCHSTATE_PAN)
					{
						float x2 = e2.getRawX();
						float y2 = e2.getRawY();

						pan(x2 - x1, y2 - y1);

						x1 = x2;
						y1 = y2;
						return true;
					}

					// Before the threshold, movement is measured from the press point, e.g.
					// threshold 10 dp at density 2 is 20 px, so a 25 px move pans 25 px at once.
					x1 = e1.getRawX();
					y1 = e1.getRawY();
					float x2 = e2.getRawX();
					float y2 = e2.getRawY();

					// スクロールが開始されたら長押しとは認めない
					float threshold = CmUtils.dipToPx(DRAG_THRESHOLD);
					if (Math.abs(x2 - x1) >= threshold || Math.abs(y2 - y1) >= threshold)
					{
						_timerRepeat.cancel();
						_touchState = TOUCHSTATE_PAN;
						pan(x2 - x1, y2 - y1);
						x1 = x2;
						y1 = y2;
						return true;
					}
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e)
				{
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					// Only a still-pressed button becomes a long press; a pan or click in between
					// leaves the timer ineffective.
					if (_touchState != TOUCHSTATE_DOWN)
						return;

					_touchState = TOUCHSTATE_LONGPRESS;

					// Reset so the first repeat step covers about one interval instead of the time
					// since an older event.
					_prevTime = SystemClock.uptimeMillis();

					_timerRepeat.schedule(new Runnable() { @Override public void run() {
						move(false);
					}}, REPEAT_INTERVAL, REPEAT_INTERVAL);
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
				{
					// Inertia runs in this button's own timer with decelerating pan steps.
					fling(velocityX, velocityY);
					return false;
				}
			});

			// Long press is handled by _timerRepeat instead.
			_gestureDetector.setIsLongpressEnabled(false);
		}

		/**
		 * Up and down buttons get +12 dp in page mode and -12 dp in scroll mode, e.g. base 70.5 dp
		 * becomes 82.5 dp for a page jump.
		 */
		@Override
		public void setX(float x)
		{
			// ボタン位置が変更された場合、ページ移動に応じたページ盛り上がり量調整を行う
			_x = x;

			switch (_type)
			{
			case TYPE_UP:
			case TYPE_DOWN:
				x += isPageJump() ? CmUtils.dipToPx(DIFF_PAGEJUMP) / 2 : -CmUtils.dipToPx(DIFF_PAGEJUMP) / 2;
				break;
			}

			setTranslationX(x);
		}

		/**
		 * Left and right buttons get -12 dp in page mode and +12 dp in scroll mode, so they rise
		 * when turning the page.
		 */
		@Override
		public void setY(float y)
		{
			// ボタン位置が変更された場合、ページ移動に応じたページ盛り上がり量調整を行う
			_y = y;

			switch (_type)
			{
			case TYPE_LEFT:
			case TYPE_RIGHT:
				y += isPageJump() ? -CmUtils.dipToPx(DIFF_PAGEJUMP) / 2 : CmUtils.dipToPx(DIFF_PAGEJUMP) / 2;
				break;
			}

			setTranslationY(y);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			int actionCode = ev.getAction();
			// An inactive button lets the framework handle the press.
			if (!isClickable() && actionCode == MotionEvent.ACTION_DOWN)
				return super.onTouchEvent(ev);

			_gestureDetector.onTouchEvent(ev);

			if(actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL)
			{
				// During inertia the timer keeps running after the finger lifts.
				if (_touchState == TOUCHSTATE_INERTIA)
				{
					setPressed(false);
					return true;
				}

				_timerRepeat.cancel();

				// After a drag the viewport bounces back inside its limits.
				if (_touchState == TOUCHSTATE_PAN)
					_viewport.startReboundScroll();

				// Only an UP that is still in DOWN reaches super, which can fire the click; pans
				// and long presses are consumed.
				if (_touchState != TOUCHSTATE_DOWN)
				{
					setPressed(false);
					return true;
				}
			}

			return super.onTouchEvent(ev);
		}

		private void onClick()
		{
			switch (_action)
			{
			case ACTION_SCROLL:		move(true);			break;
			case ACTION_PAGEJUMP:	pageJump();			break;
			case ACTION_PAGENEW:	pageNew();			break;
			}

			// Set after the action, so the UP handler sees CLICK rather than DOWN.
			_touchState = TOUCHSTATE_CLICK;
		}

		private void move(boolean animate)
		{
			switch (_type)
			{
			case TYPE_LEFT:			moveLeft(animate);				break;
			case TYPE_RIGHT:		moveRight(animate);				break;
			case TYPE_UP:			moveUp(animate);				break;
			case TYPE_DOWN:			moveDown(animate);				break;
			}
		}

		/**
		 * Each direction goes to the adjacent page and enters it from the opposite side.
		 */
		private void pageJump()
		{
			switch (_type)
			{
			case TYPE_LEFT:			changePage(false, "right");		break;
			case TYPE_RIGHT:		changePage(true, "left");		break;
			case TYPE_UP:			changePage(false, "bottom");	break;
			case TYPE_DOWN:			changePage(true, "top");		break;
			}
		}

		/**
		 * Only the right and down buttons add pages; the others do nothing.
		 */
		private void pageNew()
		{
			switch (_type)
			{
			case TYPE_LEFT:
			case TYPE_UP:
			default:
				break;

			case TYPE_RIGHT:		addPage("left");				break;
			case TYPE_DOWN:			addPage("top");					break;
			}
		}

		/**
		 * Returns whether the button should be usable and sets its action. active starts from the
		 * view-location command. E.g. paper 0..1000 wide with visible 800..1010 means the right
		 * edge is reached, so the right button jumps to a next page or, on the last page, adds one
		 * if allowed.
		 */
		public boolean checkState(RectF visible, RectF paper)
		{
			NtCommandManager commandController = getCommandManager();
			boolean active = commandController.isCommandEnabled(NtCommand.CMD_CHANGE_VIEW_LOCATION);
			int action;

			switch (_type)
			{
			case TYPE_LEFT:
				if (paper.left >= visible.left)
				{
					if (commandController.isCommandEnabled(NtCommand.CMD_PAGE_BACKW))
					{
						// 現在がページ末端を表示しているのでページジャンプする
						action = ACTION_PAGEJUMP;
						// Page-back buttons also require not being on the first page; this
						// replaces the view-location check.
						active = _currentPage > 0;
					}
					else
					{
						// ページ移動できないのでボタンは出さない
						action = ACTION_PAGEJUMP;
						active = false;
					}
				}
				else
				{
					// 通常のスクロールボタン
					action = ACTION_SCROLL;
				}

				break;

			case TYPE_RIGHT:
				if (visible.right >= paper.right)
				{
					// A next page exists only when the cached index is below the last index.
					if (_currentPage < _pages - 1)
					{
						if (commandController.isCommandEnabled(NtCommand.CMD_PAGE_FORW))
						{
							// 次のページがあり、現在がページ末端を表示しているのでページジャンプする
							action = ACTION_PAGEJUMP;
						}
						else
						{
							action = ACTION_SCROLL;
							active = false;
						}
					}
					else if (commandController.isCommandEnabled(NtCommand.CMD_NEW_PAGE))
					{
						// ページ追加する
						action = ACTION_PAGENEW;
					}
					else
					{
						action = ACTION_SCROLL;
						active = false;
					}
				}
				else
				{
					// 通常のスクロールボタン
					action = ACTION_SCROLL;
				}

				break;

			case TYPE_UP:
				if (paper.top >= visible.top)
				{
					if (commandController.isCommandEnabled(NtCommand.CMD_PAGE_BACKW))
					{
						// 現在がページ末端を表示しているのでページジャンプする
						action = ACTION_PAGEJUMP;
						active = _currentPage > 0;
					}
					else
					{
						// ページ移動できないのでボタンは出さない
						action = ACTION_PAGEJUMP;
						active = false;
					}
				}
				else
				{
					// 通常のスクロールボタン
					action = ACTION_SCROLL;
				}

				break;

			case TYPE_DOWN:
				if (visible.bottom >= paper.bottom)
				{
					if (_currentPage < _pages - 1)
					{
						if (commandController.isCommandEnabled(NtCommand.CMD_PAGE_FORW))
						{
							// 次のページがあり、現在がページ末端を表示しているのでページジャンプする
							action = ACTION_PAGEJUMP;
						}
						else
						{
							action = ACTION_SCROLL;
							active = false;
						}
					}
					else if (commandController.isCommandEnabled(NtCommand.CMD_NEW_PAGE))
					{
						// ページ追加する
						action = ACTION_PAGENEW;
					}
					else
					{
						action = ACTION_SCROLL;
						active = false;
					}
				}
				else
				{
					// 通常のスクロールボタン
					action = ACTION_SCROLL;
				}

				break;

			default:
				action = ACTION_SCROLL;
				break;
			}

			setAction(action);

			return active;
		}

		/**
		 * Reapplies the stored base position so the page-mode offset follows the new action; an
		 * unchanged action skips the image reload.
		 */
		public void setAction(int action)
		{
			if (action == _action)
				return;

			_action = action;

			switch (_type)
			{
			case TYPE_LEFT:
			case TYPE_RIGHT:
				setY(_y);	// _y + in/decrement
				break;

			case TYPE_UP:
			case TYPE_DOWN:
			default:
				setX(_x);	// _x + in/decrement
				break;
			}

			setImageResource(BUTTON_IMAGE[_type][_action]);
		}

		/**
		 * True for both page jump and new page, which share the raised position.
		 */
		public boolean isPageJump()
		{
			return _action != ACTION_SCROLL;
		}

		/**
		 * _v is speed and _vx/_vy the unit direction; DECELERATE is the speed lost per ms, in
		 * px/ms.
		 */
		float _v, _vx, _vy;
		static final float DECELERATE = 0.005f;		// 慣性スクロールの減速量
		private void fling(float vx, float vy)
		{
			_v = (float)Math.hypot(vx, vy);
			_vx = vx / _v;
			_vy = vy / _v;
			// Converts px/s to px/ms for per-tick arithmetic.
			_v /= 1000;
			_touchState = TOUCHSTATE_INERTIA;

			_prevTime = SystemClock.uptimeMillis();

			_timerRepeat.schedule(new Runnable() { @Override public void run() {
				long time = SystemClock.uptimeMillis();
				long delta = time - _prevTime;
				_prevTime = time;

				// Speed lost over this tick, e.g. 0.005 * 33 = 0.165 px/ms.
				float offset = DECELERATE * delta;
				if (_v < offset)
				{
					// Remaining glide v^2 / (2a), e.g. v 0.1 gives 0.01 / 0.01 = 1 px, then the
					// rebound runs.
					float distance = _v * _v / (DECELERATE * 2);
					pan(_vx * distance, _vy * distance);
					_v = 0;
					_timerRepeat.cancel();

					// 慣性スクロールが終わったらバウンドをかける
					_viewport.startReboundScroll();
				}
				else
				{
					// Average speed over the tick times its length, e.g. v 2 and 33 ms give (2 -
					// 0.0825) * 33 ≈ 63.3 px.
					float distance = (_v - offset / 2) * delta;
					pan(_vx * distance, _vy * distance);
					_v -= offset;
				}
			}}, REPEAT_INTERVAL, REPEAT_INTERVAL);
		}

		public void cancelTimer()
		{
			_timerRepeat.cancel();
		}
	}

	/**
	 * Arrows are suppressed by toolbar, page list, jump list or detail window; view, text, share
	 * and disabled bits do not affect them.
	 */
	boolean isVisibilitySliderArrowButtons(){
		if((_hideConditions & COND_SHOWNAVIBAR) != 0){return false;}
		if((_hideConditions & COND_PAGELIST) != 0){return false;}
		if((_hideConditions & COND_JUMPLIST) != 0){return false;}
		if((_hideConditions & COND_DETAILWINDOW) != 0){return false;}
		return true;
	}

	private void checkHitArea(TouchEvent ev)
	{
	}

	/**
	 * In jump-list mode it steps through link history; otherwise it pages within bounds. It then
	 * flashes the matching hit area and fades it out over 500 ms.
	 */
	private void doHitAction(boolean forward)
	{
		NtCommand command;
		if (_editorPage.isJumpListActive())
		{
			if (forward)
			{
				if (!_editorPage.canPerformLinkJumpForward())
					return;

				command = NtCommand.CMD_JUMP_FORW;
			}
			else
			{
				if (!_editorPage.canPerformLinkJumpBackward())
					return;

				command = NtCommand.CMD_JUMP_BACKW;
			}
		}
		else if (forward)
		{
			if (_currentPage >= _pages - 1)
				return;

			command = NtCommand.CMD_PAGE_FORW;
		}
		else
		{
			if (_currentPage <= 0)
				return;

			command = NtCommand.CMD_PAGE_BACKW;
		}
		final View target = forward ? _rightHitArea : _leftHitArea;
		target.setAlpha(1);
		target.playSoundEffect(android.view.SoundEffectConstants.CLICK);
		NtEditorWindowController pageController = NtEditorWindowController.getInstance();
		pageController.getCommandManager().execCommand(command, null);

		target.animate().setDuration(500).alpha(0);
	}

	/** コマンドマネージャーを取得する.
	 * @return	NtCommandManager（取得できない場合はnull）
	 */
	private NtCommandManager getCommandManager()
	{
		NtEditorWindowController pageController = NtEditorWindowController.getInstance();

		if (pageController == null)
			return null;

		return pageController.getCommandManager();
	}

	/**
	 * Ignored while unbound or hidden. Otherwise it refreshes the buttons and arrows on the UI
	 * thread when a command affecting them changes.
	 */
	public void notifyEnableCommand(final NtCommand command, final boolean enabled)
	{
		if (_editorPage == null || _viewport == null || _hideConditions != 0)
			return;

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
			switch (command)
			{
			// The zoom bar follows the enabled state of the view-location command.
			case CMD_CHANGE_VIEW_LOCATION:
				if (_editorPage != null)
				{
					if (enabled)
						_editorPage.showZoomBar(true);
					else
						_editorPage.hideZoomBar();
				}
				updateButtons();
				updateSliderArrowButtons();
				break;

			case CMD_PAGE_BACKW:
			case CMD_PAGE_FORW:
			case CMD_NEW_PAGE:
				updateButtons();
				updateSliderArrowButtons();
				break;

			default:
				break;
			}
		}});
	}

	// ================================= Event listeners =================================

	private TouchListener _touchListener = new TouchListener()
	{
		// Any touch on the canvas hides controls at once; touchEnd and touchCancel schedule their
		// return after _showDelay.
		@Override
		public void touchStart(TouchEvent e)
		{
			_timer.cancel();
			cancelButtonTimer();
			hideButtons();
			hideSliderArrowButtonsTmp();
		}

		@Override
		public void touchMove(TouchEvent e)
		{
		}

		@Override
		public void touchEnd(TouchEvent e)
		{
			reshowButtons();
			reshowSliderArrowButtons();
		}

		@Override
		public void touchCancel(TouchEvent eventInfo)
		{
			reshowButtons();
			reshowSliderArrowButtons();
		}
	};

	/**
	 * Scroll and zoom changes recompute button actions and arrows; zoom start hides the buttons
	 * and zoom end schedules their reshow.
	 */
	private ViewportListener _viewportListener = new ViewportListener()
	{
		@Override
		public void scrollStart()
		{
		}

		@Override
		public void scrollEnd(boolean inertia)
		{
			updateButtons();
			updateSliderArrowButtons();
		}

		@Override
		public void scrollChanging()
		{
		}

		@Override
		public void scrollChanged()
		{
			updateButtons();
			updateSliderArrowButtons();
		}

		@Override
		public void scrollInertiaStart()
		{
		}

		@Override
		public void scrollInertiaEnd(boolean abort)
		{
			updateButtons();
			updateSliderArrowButtons();
		}

		@Override
		public void zoomStart()
		{
			_timer.cancel();
			cancelButtonTimer();
			hideButtons();
		}

		@Override
		public void zoomChanging()
		{
			// Keeps the zoom bar in step with pinch zooming while it happens.
			_zoomBar.setZoom(_sheet.getStage().getZoom());
		}

		@Override
		public void zoomEnd(boolean rebound)
		{
			reshowButtons();
			updateButtons();
			updateSliderArrowButtons();
			_zoomBar.setZoom(_sheet.getStage().getZoom());
		}

		@Override
		public void zoomChanged()
		{
			updateButtons();
			updateSliderArrowButtons();
			_zoomBar.setZoom(_sheet.getStage().getZoom());
		}

		@Override
		public void zoomReboundStart()
		{
		}

		@Override
		public void zoomReboundEnd(boolean hasBounced)
		{
			updateButtons();
			updateSliderArrowButtons();
			_zoomBar.setZoom(_sheet.getStage().getZoom());
		}

		@Override
		public void sizeChanged(int width, int height)
		{
			updateButtons();
			updateSliderArrowButtons();
		}
	};

	private TapListener _tapListener = new TapListener()
	{
		@Override
		public void tap(TouchEvent ev)
		{
			// Taps matter only in view mode.
			if ((_hideConditions & COND_VIEWMODE) != 0)
				checkHitArea(ev);
		}
	};

	private ICmEventHandler<PageEventContext> _pageChangedListener = new ICmEventHandler<PageEventContext>()
	{
		@Override
		public void invoke(PageEventContext args)
		{
			// Counts are stored before the UI refresh is posted, so checkState sees the new page.
			_pages = args.getNumberOfPages();
			_currentPage = args.getCurrentPageIndex();

			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
				updateZoomInfo();
				updateButtons();
				updateSliderArrowButtons();
			}});
		}
	};

	/**
	 * Paper size changes alter zoom limits, so only zoom info is refreshed.
	 */
	private ICmEventHandler<DfPageController> _paperSizeChangedListener = new ICmEventHandler<DfPageController>()
	{
		@Override
		public void invoke(final DfPageController page)
		{
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
				updateZoomInfo();
			}});
		}
	};

	/**
	 * Same 60 x 80 dp as the side scroll buttons. A click goes back a page while the page list is
	 * not GONE, and otherwise goes back in the jump list.
	 */
	ImageView makeLeftPageButton(RelativeLayout parent, Context context) {
		ImageView button = new ImageView(context);
		button.setImageResource(R.drawable.onetap_scrollbutton_l);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// ページ移動を行う
				NtEditorWindowController pageController = NtEditorWindowController.getInstance();
				CmContext params = new CmContext();

				params.setExtData("scrollTo", "right");
				if(_editorPage.getPageListViewStatus()!= View.GONE){
					pageController.getCommandManager().execCommand(NtCommand.CMD_PAGE_BACKW, params);
				}else{
					pageController.getCommandManager().execCommand(NtCommand.CMD_JUMP_BACKW, params);
				}
			}
		});

		int WIDTH = (int) CmUtils.dipToPx(60);
		int HEIGHT= (int) CmUtils.dipToPx(80);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.addRule(RelativeLayout.CENTER_VERTICAL);
		button.setLayoutParams(rp);
		// Added to the parent here, unlike the scroll buttons, which layoutButtons adds.
		parent.addView(button);
		return button;
	}

	/**
	 * Mirror of the left arrow: it moves forward and asks for the left edge of the target.
	 */
	ImageView makeRightPageButton(RelativeLayout parent, Context context) {
		ImageView button = new ImageView(context);
		button.setImageResource(R.drawable.onetap_scrollbutton_r);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// ページ移動を行う
				NtEditorWindowController pageController = NtEditorWindowController.getInstance();
				CmContext params = new CmContext();

				params.setExtData("scrollTo", "left");
				if(_editorPage.getPageListViewStatus()!= View.GONE){
					pageController.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, params);
				}else{
					pageController.getCommandManager().execCommand(NtCommand.CMD_JUMP_FORW, params);
				}
			}
		});

		int WIDTH = (int) CmUtils.dipToPx(60);
		int HEIGHT= (int) CmUtils.dipToPx(80);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp.addRule(RelativeLayout.CENTER_VERTICAL);
		button.setLayoutParams(rp);
		parent.addView(button);
		return button;
	}
	/**
	 * When the page list is not GONE, arrows show only where a page move is possible; otherwise,
	 * with the jump list not GONE, they follow its history. Alpha is reset to 1 in every case that
	 * passes the early returns.
	 */
	void updateSliderArrowButtons(){
		if(!isVisibilitySliderArrowButtons()){
			return;
		}

		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if(editorWindowController==null){
			return;
		}
		NtNoteController noteController = editorWindowController.getMainSheet();
		if(noteController==null){
			return;
		}

		if(_editorPage.getPageListViewStatus()!= View.GONE){
			int currentPageIndex = noteController.getCurrentPageIndex();
			int numberOfPages = noteController.getNumberOfPages();
			NtCommandManager mgr = editorWindowController.getCommandManager();
			boolean canExecPrev = mgr.isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
			boolean canExecNext = mgr.isCommandEnabled(NtCommand.CMD_PAGE_FORW);
			_leftPageButton.setVisibility(canExecPrev&&currentPageIndex>0 ?View.VISIBLE: View.GONE);			// 戻るページがある場合に表示
			// Hidden on the last page, e.g. index 4 of 5 pages.
			_rightPageButton.setVisibility(canExecNext&&currentPageIndex!=numberOfPages-1 ? View.VISIBLE: View.GONE);	// 進むページがある場合に表示
		}else if(_editorPage.getJumpListViewStatus() != View.GONE){
			boolean canExecPrev = _editorPage.getJumpList().havePrev();
			boolean canExecNext = _editorPage.getJumpList().haveNext();
			_leftPageButton.setVisibility(canExecPrev ?View.VISIBLE: View.GONE);			// 戻るページがある場合に表示
			_rightPageButton.setVisibility(canExecNext ? View.VISIBLE: View.GONE);	// 進むページがある場合に表示
		}
		_leftPageButton.setAlpha(1);
		_rightPageButton.setAlpha(1);
	}

	/**
	 * Makes both arrows VISIBLE, then narrows them down through updateSliderArrowButtons.
	 */
	void showSliderArrowButtons() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { @Override public void run() {
			if(_leftPageButton.getVisibility()!=android.view.View.VISIBLE){
				_leftPageButton.setVisibility(android.view.View.VISIBLE);
			}
			if(_rightPageButton.getVisibility()!=android.view.View.VISIBLE){
				_rightPageButton.setVisibility(android.view.View.VISIBLE);
			}
			updateSliderArrowButtons();
		}});
	}

	void showSliderArrowButtonsWithAnimation() {
		_leftPageButton.animate().alpha(1);
		_rightPageButton.animate().alpha(1);
	}

	/**
	 * Fades the arrows back in after _showDelay ms.
	 */
	void reshowSliderArrowButtons() {
		_sliderArrowsTimer.schedule(new Runnable() { @Override public void run() {
			showSliderArrowButtonsWithAnimation();
		}}, _showDelay);
	}

	void hideSliderArrowButtons() {
		if(_leftPageButton.getVisibility()!=android.view.View.GONE){
			_leftPageButton.setVisibility(android.view.View.GONE);
		}
		if(_rightPageButton.getVisibility()!=android.view.View.GONE){
			_rightPageButton.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * Hides only through alpha and keeps visibility, so a delayed fade-in can bring the arrows
	 * back.
	 */
	void hideSliderArrowButtonsTmp() {
		_leftPageButton.animate().cancel();
		_leftPageButton.setAlpha(0);
		_rightPageButton.animate().cancel();
		_rightPageButton.setAlpha(0);
	}

}
