/*
 * Hosts the editor's overlay controls (the hover selector, a small tool palette, a show-bar
 * button, an exit-full-screen button and, off tablet sizes, a school share palette) and positions
 * each one by hand against the right edge instead of using measured sizes. init creates the
 * children, and their add order sets the draw order, so the hover selector is drawn on top. The
 * field _collaboBarWidth is shared state: share-palette layout writes it, and the show bar, the
 * exit button and the tool palette read it to stay left of the share bar. Layout code outside
 * onLayout uses the editing_area size with its origin at 0,0. The single scratch rect is reused by
 * every layout step.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ui.ScSharePalletViewGroup;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.menu.MenuUtils;

public class CustomHoverSelectorView extends ViewGroup {

	// コンテキスト
	private Context _context		;
	// サイズ変更用クラスのインスタンス
	private MenuUtils _mutl			;
	private HoverSelectorView _hover;
	private UiTinyPalletViewGroup _pallet;
	private ShowBarButton _showBar;
	/**
	 * Pixels reserved at the right edge for a visible share palette, counting a 4dp gap; it is 0
	 * when none is shown, and the show bar and exit button use it only on tablet sizes.
	 */
	private int _collaboBarWidth = 0;
	/**
	 * 共有ボタン（中学校用）
	 */
	private UiSharePalletViewGroup _sharePallet = null;
	/** 共有ボタン（小学校用） */
	private ScSharePalletViewGroup _sharePalletForSchool = null;
	private View _exitFullScreenButton;
	
	/**
	 * Receives the hover selector bounds that preLayout computes.
	 */
	private Rect _hoverRect = new Rect();
	/**
	 * Scratch rectangle that layout steps overwrite; it carries no meaning between calls.
	 */
	private Rect rect = new Rect();
	
	public CustomHoverSelectorView(Context context, AttributeSet attr) {
		super(context, attr);
		
		init(context);
	}
	
	private void init(Context context) {
		
		_context = context;
		
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    disp.getMetrics(metrics);
	    // For example, a 480dpi screen gives a ratio of 1.5.
	    float widthDpRatio = metrics.densityDpi / 320.0f;		// 320dpi を基準に dpi 比を計算
	    // Unlike widthDpRatio, this passes the raw dpi value and not a ratio.
	    float sizeRatio = metrics.densityDpi;
	    _mutl = new MenuUtils(_context, widthDpRatio, sizeRatio);
	    
	    _showBar = new ShowBarButton(_context);
	    // INVISIBLE rather than GONE, so onLayout still positions the button before it is first
	    // shown.
	    _showBar.setVisibility(View.INVISIBLE);
	    addView(_showBar);
		
		_exitFullScreenButton = createExitFullScreenButton();
		_exitFullScreenButton.setVisibility(View.INVISIBLE);
		addView(_exitFullScreenButton);
		// The school palette exists only off tablet sizes, so it stays null otherwise and every
		// later use checks for null.
		if (!CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())){
			_sharePalletForSchool = new ScSharePalletViewGroup(_context, _mutl);
			_sharePalletForSchool.setVisibility(View.INVISIBLE);
			_sharePalletForSchool.setClickable(true);
			addView(_sharePalletForSchool);
		}
	    
	    _pallet = new UiTinyPalletViewGroup(_context, _mutl);
	    _pallet.setVisibility(View.INVISIBLE);
	    addView(_pallet);
	    
		_hover = new HoverSelectorView(_context);
		addView(_hover);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	
		// With no current activity the pass is skipped, and the children keep their previous
		// bounds.
		FragmentActivity mainActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
		if (mainActivity == null) {
			return;		// do nothing.
		}
		
		if (_hover.getVisibility() != View.GONE) {
			rect.left = l;
			rect.right = r;
			rect.top = t;
			rect.bottom = b;
			
			// The call replaces rect with this view's visible area in screen coordinates, and
			// preLayout derives _hoverRect from it.
			this.getGlobalVisibleRect(rect);
			_hover.preLayout(_hoverRect, rect);
			_hover.layout(_hoverRect.left, _hoverRect.top, _hoverRect.right, _hoverRect.bottom);
		}
		
		if (_showBar.getVisibility() != View.GONE){
			int showbar_w = (int)CmUtils.dipToPx(40.0f);
			int showbar_margin = (int)CmUtils.dipToPx(4.0f);
			// The extra 48dp shift puts the show bar left of the exit-button slot: at density 2
			// with r=1000 and no share bar, the show bar spans 816 to 904 and the exit button 912
			// to 992.
			int showbar_hide_w_shift = (int)CmUtils.dipToPx(48.0f);
			
			int right_collabo = 0;
			// _collaboBarWidth here is whatever was set before this pass, because the share
			// palettes below update it only afterwards.
			if (CmUtils.isTabletSize(mainActivity)) {
				right_collabo = _collaboBarWidth;	
			}
			
			_showBar.layout(
					r - showbar_w - showbar_margin - right_collabo - showbar_hide_w_shift,
					t + showbar_margin,
					r - showbar_margin           - right_collabo - showbar_hide_w_shift,
					t + showbar_margin + showbar_w);
		}
		
		if (_exitFullScreenButton.getVisibility() != View.GONE) {
			int size = (int)CmUtils.dipToPx(40.0f);
			int margin = (int)CmUtils.dipToPx(4.0f);
	
			int right_collabo = 0;
			if (CmUtils.isTabletSize(mainActivity)) {
				right_collabo = _collaboBarWidth;	
			}
			
			_exitFullScreenButton.layout(
					r - size - margin - right_collabo,
					t + margin,
					r - margin - right_collabo,
					t + margin + size);
		}

		if (_sharePallet != null) {
			if (_sharePallet.getVisibility() != View.GONE) {
				rect.set(l, t, r, b);
				_sharePallet.calcMyLayout(rect);
				_sharePallet.layout(rect.left, rect.top, rect.right, rect.bottom);
				// Width from the palette's left edge to the right edge, plus 4dp: r=1000, left=880
				// at density 2 gives 128.
				_collaboBarWidth = (int)(r - rect.left + CmUtils.dipToPx(4));
			}
		}
	
		if (_sharePalletForSchool != null) {
			if (_sharePalletForSchool.getVisibility() != View.GONE) {
				rect.set(l, t, r, b);
				_sharePalletForSchool.calcMyLayout(rect);
				_sharePalletForSchool.layout(rect.left, rect.top, rect.right, rect.bottom);
				// When both palettes exist, this school palette's width is the one that remains.
				_collaboBarWidth = (int)(r - rect.left + CmUtils.dipToPx(4));
			}
		}

		if (_pallet.getVisibility() != View.GONE) {
			// Laid out after the share palettes, so the tool palette sees the width just computed
			// and avoids the share bar.
			rect.set(l, t, r - _collaboBarWidth, b);
			_pallet.calcMyLayout(rect);
			_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	
		// Recomputes only the hover bounds and its image here; the actual placement happens in
		// onLayout.
		super.onSizeChanged(w, h, oldw, oldh);
		
		rect.left = 0;
		rect.right = w;
		rect.top = 0;
		rect.bottom = h;
		
		this.getGlobalVisibleRect(rect);
		_hover.preLayout(_hoverRect, rect);
		
		_hover.updateViewImage();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		// Each child is measured with this view's own specs, but onLayout ignores the measured
		// sizes and places children explicitly.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count = getChildCount();
		for( int i = 0 ; i < count; ++i ) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}


	/**
	 *	ハンドラからのコマンド
	 */
	public boolean notifySelectCommand(NtCommand command, int selected){
		return _hover.notifySelectCommand(command, selected);
	}
	
	/**
	 *	ハンドラからのコマンド有効/無効指定
	 */
	public void notifyEnableCommand(final NtCommand command, final boolean enabled){
		
		if (_pallet == null) {
			return;
		}
	
		// Only the note-mode command also reaches the hover selector; every command is then mapped
		// to a palette id.
		if (command == NtCommand.CMD_SET_NOTEMODE) {
			_hover.notifyEnableCommand(command, enabled);
		}
		
		final FxManagerDef.FxId fxid = FxManager.getFxId(command);
		
		// FXUIID_NON means the palette has no item for this command.
		if (fxid == FxManagerDef.FxId.FXUIID_NON) return ;
		_pallet.notifyEnableCommand(fxid, enabled);
	}
	
	/**
	 *		ホバーの位置を復帰する
	 * @param param | 復帰用パラメータ
	 */
	public void resume_restorData(int[] param) {
		_hover.resume_restorData(param);
	}
	
	/**
	 * 復帰用パラメータを取得し返す
	 * @return パラメータ
	 */
	public int[] get_restorData() {
		return _hover.get_restorData();
	}
	
	/**
	 *	HoverSelectorView 再描画
	 */
	public void refresh() {
		if (_hover == null) return;
		_hover.refresh();
	}
	
	/**
	 *	HoverSelectorView 非表示化
	 */
	public void hide() {
		if (_hover == null) return;
		_hover.setVisibility(View.GONE);
	}
	
	/**
	 *	HoverSelectorView 表示化
	 */
	public void show() {
		if (_hover == null) return;
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor == null) {
			return;
		}

		// Off tablet sizes the call leaves the visibility unchanged.
		if (CmUtils.isTabletSize(editor.getActivity()) == false) {
			// タブレットサイズ以外では HoverSelector は非表示
			return;		// do nothing
		}

		_hover.setVisibility(View.VISIBLE);
	}
	
	/**
	 *	HoverSelectorView の表示フラグ 状態を返す
	 */
	public boolean isShow() {
		if (_hover == null) return	false;
		// INVISIBLE counts as shown; only GONE counts as hidden.
		if (_hover.getVisibility() == View.GONE) return false;
		return	true;
	}
	
	/**
	 * HoverSelectorView の位置を返す
	 */
	public void getHoverPosition(Rect rect) {
		_hover.getHoverPosition(rect);
	}
	
	public Blob CreateCenterButtonImage() {
		if (_hover == null) return null;
		Bitmap bitmap = _hover.CreateCenterButtonImage();
		// Returns null when the hover selector or its bitmap is missing, and otherwise wraps the
		// bitmap in a Blob.
		if (bitmap == null) return null;
		return ImageUtils.createBlobFromBitmap(bitmap);
	}
	
	/******************************************************************************************************
	 *	表示・非表示のバー
	 ******************************************************************************************************/
	public void showShowBarBtn() {
		// The show bar and the exit button always appear and disappear together.
		_showBar.setVisibility(View.VISIBLE);
		_exitFullScreenButton.setVisibility(View.VISIBLE);
	}
	
	public void hideShowBarBtn() {
		_showBar.setVisibility(View.GONE);
		_exitFullScreenButton.setVisibility(View.GONE);
	}

	/******************************************************************************************************
	 *	ツールパレットの表示処理
	 ******************************************************************************************************/
	public UiTinyPalletViewGroup getTinyPallet()
	{
		return _pallet;
	}
	
	public void tinyPalletShow() {
		if (_pallet != null) {
			// Posted to the view's handler so the show and redraw run on a later turn of the UI
			// loop.
			getHandler().post(new Runnable() {
	
				@Override
				public void run() {
					_pallet.show();
					invalidate();
				}
			});
		}
	}
	
	public void tinyPalletHide() {
		if (_pallet != null) {
			_pallet.hide();
		}
	}
	
	/**
	 * Repeats onLayout's show-bar and exit-button math outside a layout pass, using the
	 * editing_area width as the right edge and 0 as the top.
	 */
	public void collaboModeBarWidthChanged(int barWidth) {

		// Stored before the editor check, so the width is kept even when no editor exists and
		// layout is skipped.
		_collaboBarWidth = barWidth;
		
		INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor == null) {
			return;
		}
		FrameLayout editingArea = (FrameLayout)editor.getActivity().findViewById(R.id.editing_area);
		int containerW = editingArea.getWidth();
		int containerH = editingArea.getHeight();
		int showbar_w = (int)CmUtils.dipToPx(40.0f);
		int showbar_margin = (int)CmUtils.dipToPx(4.0f);
		int showbar_hide_w_shift = (int)CmUtils.dipToPx(48.0f);
		
		int right_collabo = 0;
		if (CmUtils.isTabletSize(editor.getActivity())) {
			right_collabo = _collaboBarWidth;
		}
		
		_showBar.layout(
				containerW - showbar_w - showbar_margin - right_collabo - showbar_hide_w_shift,
				showbar_margin,
				containerW             - showbar_margin - right_collabo - showbar_hide_w_shift,
				showbar_margin + showbar_w);

		_exitFullScreenButton.layout(
				containerW - showbar_w - showbar_margin - right_collabo,
				showbar_margin,
				containerW             - showbar_margin - right_collabo,
				showbar_margin + showbar_w);
		
		// ツールパレットの表示がある場合は更新
		if (_pallet.getVisibility() != View.GONE) {
			// The palette gets the container minus the share bar, as in onLayout.
			rect.set(0, 0, containerW - _collaboBarWidth, containerH);
			_pallet.calcMyLayout(rect);
			_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	public void updateBandButtonImage() {
		_hover.updateBandButtonImage();
	}
	
	public void reLayoutTinyPallet(){
		// Does nothing while the palette is GONE; otherwise it re-fits the palette to the current
		// editing area and share-bar width.
		if (_pallet.getVisibility() != View.GONE) {
			INtEditor editor = NtEditorWindowController.editorDelegate();
			if (editor == null) return;
			FrameLayout editingArea = (FrameLayout)editor.getActivity().findViewById(R.id.editing_area);
			int containerW = editingArea.getWidth();
			int containerH = editingArea.getHeight();
			rect.set(0, 0, containerW - _collaboBarWidth, containerH);
			_pallet.calcMyLayout(rect);
			_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	/******************************************************************************************************
	 *	コラボ共有ボタン
	 ******************************************************************************************************/
	public void updateInfoSharePallet(boolean isRedrawChat) {
		// 共有ボタンの表示状態を更新
		if (NsCollaboManager.getInstance() != null) {
			// Only the school palette is refreshed, and only while a collaboration manager
			// instance exists.
			if (_sharePalletForSchool != null) {
				_sharePalletForSchool.updateInfo();

			}
		}
	}

	public void updateSharePallet(boolean isLayout) {
		// 中学校用共有パレット
		if (_sharePallet != null) {
			// 共有ボタンの表示状態を更新
			NsCollaboManager collabo = NsCollaboManager.getInstance();
			boolean isUpdate = false;
			// The share palette is shown only while the show bar is not VISIBLE and a
			// collaboration is active; in any other case it is hidden and the reserved width goes
			// back to 0.
			if (_showBar.getVisibility() != View.VISIBLE) {
				if (collabo != null && collabo.isCollabo()) {
					isUpdate = true;
				}
			}
			
			if (isUpdate) {
				// collabo is non-null here, because isUpdate becomes true only after that check.
				_sharePallet.update(collabo.collaboMode());
				if (_sharePallet.getVisibility() != View.VISIBLE) {
					_sharePallet.setVisibility(View.VISIBLE);
				}
				
				// Without isLayout, visibility and content change but the bounds and
				// _collaboBarWidth keep their old values until the next layout.
				if (isLayout) {
					INtEditor editor = NtEditorWindowController.editorDelegate();
					if (editor == null) {
						return;
					}
					FrameLayout editingArea = (FrameLayout)editor.getActivity().findViewById(R.id.editing_area);
					int containerW = editingArea.getWidth();
					int containerH = editingArea.getHeight();
					rect.set(0, 0, containerW, containerH);
					_sharePallet.calcMyLayout(rect);
					_sharePallet.layout(rect.left, rect.top, rect.right,rect.bottom);
					// Same width formula as onLayout, measured from the editing_area width.
					_collaboBarWidth = (int)(containerW - rect.left + CmUtils.dipToPx(4));	
				}
			} else {
				_sharePallet.setVisibility(View.GONE);
				_collaboBarWidth = 0;
			}
		}

		// 教師コントローラは常に表示
		// 小学校用共有パレット
		updateSharePalletForSchool(isLayout);
	}

	/**
	 * (小学校)共有パレットの表示状態を更新
	 */
	private void updateSharePalletForSchool(boolean isLayout) {
		if (_sharePalletForSchool == null) {
			return;
		}

		// 共有ボタンの表示状態を更新
		NsCollaboManager collabo = NsCollaboManager.getInstance();
		boolean isUpdate = false;
		if (_showBar.getVisibility() != View.VISIBLE) {
			// Because && binds tighter than ||, being a teacher alone is enough even without a
			// collaboration, but still only while the show bar is not VISIBLE.
			if (collabo != null && collabo.isCollabo()
					|| ScSchoolManager.sharedInstance().isTeacher()) {
				isUpdate = true;
			}
		}

		if (isUpdate) {
			_sharePalletForSchool.update();
			
			if (_sharePalletForSchool.getVisibility() != View.VISIBLE) {
				_sharePalletForSchool.setVisibility(View.VISIBLE);
			}
			
			if (isLayout) {
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor == null) {
					return;
				}
				FrameLayout editingArea = (FrameLayout)editor.getActivity().findViewById(R.id.editing_area);
				int containerW = editingArea.getWidth();
				int containerH = editingArea.getHeight();
				rect.set(0, 0, containerW, containerH);
				_sharePalletForSchool.calcMyLayout(rect);
				_sharePalletForSchool.layout(rect.left, rect.top, rect.right,rect.bottom);
				_collaboBarWidth = (int)(containerW - rect.left + CmUtils.dipToPx(4));	
			}
		} else {
			// Hiding the palette also clears _collaboBarWidth; this runs after the other palette's
			// update, so it can reset a width set there.
			_sharePalletForSchool.setVisibility(View.GONE);
			_collaboBarWidth = 0;
		}
	}

	//--------------------------------
	// 表示バーボタン
	public View getShowBarBtn() {
		return _showBar;
	}

	/******************************************************************************************************
	 *	フルスクリーンモード用
	 ******************************************************************************************************/

	public void updatePaddingRight(int padding) {
		_hover.updatePaddingRight(padding);
		// Relayout and redraw happen only when the hover selector is not GONE; the new padding is
		// stored in either case.
		if (_hover.getVisibility() != View.GONE) {
			requestLayout();
			_hover.refresh();
		}
	}

	public void updatePaddingTop(boolean isActionBarDisplayed, int systemBarHeight ) {
		if (_hover == null) {
			return;
		}
		_hover.updatePaddingTop(isActionBarDisplayed, systemBarHeight);
		if (_hover.getVisibility() != View.GONE) {
			// requestLayout schedules onLayout, which reruns preLayout with the new padding.
			requestLayout();
			_hover.refresh();
		}
	}
	
	/**
	 * Builds a plain clickable view that runs CMD_EXIT_FULLSCREEN when clicked, with a pressed and
	 * an unpressed 40dp image as its background.
	 */
	View createExitFullScreenButton() {
		View view = new View(_context);
		view.setClickable(true);
		view.setFocusable(false);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// フルスクリーンモード解除を指示
				NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_EXIT_FULLSCREEN, null);
			}
		});

		int size = (int)CmUtils.dipToPx(40.0f);

		// The show-bar icon is turned into a solid gray mask and merged onto each of the two
		// button bases, so both states share the same icon.
		Bitmap base = HoverCm.makeMaskImage(HoverCm.getRealSizeImage(R.drawable.bar_btn_show), Color.argb(255, 0x75, 0x79, 0x80));
		Bitmap base1 = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base);
		Bitmap base2 = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base_p);
		Bitmap sub1 = HoverCm.margBitmap(base1, base, size, size);
		Bitmap sub2 = HoverCm.margBitmap(base2, base, size, size);

		Resources res = CmUtils.getApplicationContext().getResources();
		BitmapDrawable drawable1 = new BitmapDrawable(res, sub1);
		BitmapDrawable drawable2 = new BitmapDrawable(res, sub2);

		StateListDrawable drawable = new StateListDrawable();
		// The negated pressed state matches when the view is not pressed, and the state list uses
		// the first entry that matches.
		drawable.addState(new int[]{-android.R.attr.state_pressed},drawable1);
		drawable.addState(new int[]{android.R.attr.state_pressed},drawable2);
		view.setBackgroundDrawable(drawable);

		return view;
	}
}
