/*
 * Keeps a small map of the current page, with a rectangle for the visible part, in sync with a
 * bound note controller. Scroll, zoom, orientation, work-area, paper-size and page events all run
 * updateNoteDimension. It recomputes the page and viewport rectangles in view pixels and records
 * an activity time. When the viewport leaves part of the page uncovered, it asks to show the map.
 * A repeating timer then hides it after a quiet spell or a hide request. User-default listeners
 * re-read the visibility, corner and edge-margin settings, and show() applies the layout.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;
import java.util.TimerTask;

/**
 * Minimap overlay that shows the current page and the visible viewport as a rectangle; it fades in
 * when the viewport no longer covers the page in either axis, and fades out after LIFETIME ms
 * without scroll or zoom activity.
 */
public class UiDungeonMapView extends View {

	/**
	 * Used for both the fade-in in show() and the fade-out in hide(), in milliseconds.
	 */
	private static final int FADEOUT_DURATION = 300;
	/**
	 * Quiet time in milliseconds before the timer hides the map; also the timer's first delay.
	 */
	private static final int LIFETIME = 1000;

	/**
	 * Edge margins in dip, converted to pixels in loadSettings; the larger one is used only when
	 * the one-tap scroller shares the map's side at the bottom.
	 */
	private static final int EDGE_MARGIN = 15;
	private static final int EDGE_MARGIN2 = 42;

	private static final int MAX_WIDTH_TABLET = 150;
	private static final int MAX_HEIGHT_TABLET = 150;
	private static final int MAX_WIDTH_PHONE = 80;
	private static final int MAX_HEIGHT_PHONE = 80;

	/**
	 * Static and writable: the constructor switches these to the phone sizes on a non-tablet
	 * screen, which then applies to every instance, and nothing sets the tablet values back.
	 */
	private static int MAX_WIDTH = MAX_WIDTH_TABLET;
	private static int MAX_HEIGHT = MAX_HEIGHT_TABLET;

	private static final int MARGIN_X_TABLET = 15;
	private static final int MARGIN_Y_TABLET = 15;
	private static final int MARGIN_X_PHONE = 5;
	private static final int MARGIN_Y_PHONE = 5;

	/**
	 * Inner gap in dip between the view edge and the scaled page, shared the same way as
	 * MAX_WIDTH.
	 */
	private static int MARGIN_X = MARGIN_X_TABLET;
	private static int MARGIN_Y = MARGIN_Y_TABLET;

	/**
	 * Dip distances from the parent's bottom or top edge, applied by show() when it builds the
	 * layout.
	 */
	private static final int BOTTOM_MARGIN = 60;
	private static final int TOP_MARGIN = 75;

	private Bitmap _thumbnail;
	/**
	 * Page rectangle and viewport rectangle in this view's pixels; calcRange fills them and onDraw
	 * draws them.
	 */
	private Rect _noteRect = new Rect();
	private Rect _scopeRect = new Rect();

	private NtNoteController _mainSheet = null;

	private Date _lastActionTime = new Date();
	private boolean _closing = false;
	private boolean _visible = false;
	/**
	 * Set when a page change leaves the viewport covering the whole page; onDraw then draws
	 * nothing while that still holds, and requestShow clears it.
	 */
	private boolean _hideViolently = false;

	/**
	 * When true, the next show() rebuilds the layout params for the stored corner and edge margin.
	 */
	private boolean _needtoinitpos = true;
	private int _edgeMargin = 0;

	/**
	 * False when the position-map feature is unavailable or the user turned the map off; show()
	 * does nothing while it is false.
	 */
	private boolean _visibilityState = true;

	/**
	 * Corner codes as bit flags: 0x10 means left and 0x01 means top.
	 */
	class Position {
		private static final int RightBottom = 0; 
		private static final int RightTop = 1;
		private static final int LeftBottom = 0x10;
		private static final int LeftTop = 0x11;
	}

	private int _position = Position.RightBottom;

	/**
	 * Masks the left bit; for example LeftTop 0x11 & 0x10 gives 0x10, so the result is true.
	 */
	private boolean isPositionLeft() {
		return (_position & Position.LeftBottom) == Position.LeftBottom;
	}

	/**
	 * Masks the top bit; for example LeftBottom 0x10 & 0x01 gives 0, so the result is false.
	 */
	private boolean isPositionTop() {
		return (_position & Position.RightTop) == Position.RightTop;
	}

	/**
	 * Reads the settings and sets _needtoinitpos when the corner or the pixel edge margin changes,
	 * or the map is off. Nothing moves until the next show() while the map is hidden.
	 */
	public void loadSettings() {
		NtUserDefaults nud = NtUserDefaults.getInstance();

		if (NtFeatureManager.getInstance().isAvailable(NtFeature.PositionMap)){
			_visibilityState = nud.getBoolValue("DungeonMapState", true);
		} else {
			_visibilityState = false;
		}

		int position = nud.getIntValue("DungeonMapPos", Position.RightBottom);

		if (position != _position || _visibilityState == false) {
			_needtoinitpos = true;
		}

		_position = position;

		int edgeMargin = EDGE_MARGIN;

		{
			boolean oneTapScroller = com.zenvitec.noteanytime.EditorActivity.isOneTapScrollerEnabled();
			int dir = nud.getIntValue("OneTapScrollerLocation", Position.RightBottom);

			int leftEdgeMargin = EDGE_MARGIN2;
			// Widens the margin only for a bottom corner with the scroller on. The scroller
			// location must equal 0 for a left map or 1 for a right map. For example, a
			// RightBottom map with location 1 gets EDGE_MARGIN2.
			if (oneTapScroller && isPositionTop() == false && (isPositionLeft() ? 0 : 1) == dir) {
				edgeMargin = leftEdgeMargin;
			}
			else {
				edgeMargin = EDGE_MARGIN;
			}

			// pX へ変換
			edgeMargin = (int) (CmUtils.dipToPx(edgeMargin));
		}

		// Compares pixel values, so a change in dip or density also forces a new layout.
		if (edgeMargin != _edgeMargin) {
			_needtoinitpos = true;
			_edgeMargin = edgeMargin;
		}
	}

	/**
	 * Re-reads the settings, then adds or removes the controller listeners to match the stored
	 * flag; both calls ignore repeats.
	 */
	private class MapStateChangedEventListener implements ICmEventHandler<NtUserDefaults> {
		@Override
		public void invoke(NtUserDefaults ud) {
			loadSettings();

			if (ud.getBoolValue("DungeonMapState", true))
				registerEventListeners();
			else
				unregisterEventListeners();
		}
	}

	/**
	 * Position and scroller keys change only layout inputs, so re-reading the settings is enough.
	 */
	private class MapPositionChangedEventListener implements ICmEventHandler<NtUserDefaults> {
		@Override
		public void invoke(NtUserDefaults ud) {
			loadSettings();
		}
	}

	private MapPositionChangedEventListener _mapPositionChangedListener = new MapPositionChangedEventListener();
	private MapStateChangedEventListener _mapStateChangedListener = new MapStateChangedEventListener();

	/**
	 * The context must be an EditorActivity, or the cast throws. The view starts invisible until
	 * show().
	 */
	public UiDungeonMapView(Context context) {
		super(context);

		EditorActivity ea = (EditorActivity)context;
		boolean isTablet = CmUtils.isTabletSize(ea);
		if (isTablet == false) {
			MAX_WIDTH = MAX_WIDTH_PHONE;
			MAX_HEIGHT = MAX_HEIGHT_PHONE;
			MARGIN_X = MARGIN_X_PHONE;
			MARGIN_Y = MARGIN_Y_PHONE;
		}

		loadSettings();

		_needtoinitpos = true;
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * Calls unbind first, so the previous controller's listeners and thumbnail are released before
	 * the new controller is stored. That controller must be stored before registerEventListeners,
	 * which returns early without one.
	 */
	public void bind(NtNoteController sheet) {
		unbind();

		_mainSheet = sheet;

		NtUserDefaults ud = NtUserDefaults.getInstance();
		ud.addOnChangeListener("DungeonMapState", _mapStateChangedListener);
		ud.addOnChangeListener("DungeonMapPos", _mapPositionChangedListener);
		ud.addOnChangeListener("OneTapScroller", _mapPositionChangedListener);
		ud.addOnChangeListener("OneTapScrollerLocation", _mapPositionChangedListener);

		if (ud.getBoolValue("DungeonMapState", true))
			registerEventListeners();

		this.setThumbnail(null);
	}

	/**
	 * Drops the controller subscriptions only while bound, but always recycles the thumbnail.
	 */
	public void unbind() {
		if (_mainSheet != null) {
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.removeOnChangeListener("DungeonMapState", _mapStateChangedListener);
			ud.removeOnChangeListener("DungeonMapPos", _mapPositionChangedListener);
			ud.removeOnChangeListener("OneTapScroller", _mapPositionChangedListener);
			ud.removeOnChangeListener("OneTapScrollerLocation", _mapPositionChangedListener);

			if (ud.getBoolValue("DungeonMapState", true))
				unregisterEventListeners();

			_mainSheet = null;
		}

		if (_thumbnail != null) {
			_thumbnail.recycle();
			_thumbnail = null;
		}
	}

	/**
	 * Stops a second add or remove of the same handlers on the controller's lists.
	 */
	boolean _eventListenerRegistered = false;

	/**
	 * Scroll, zoom and orientation events go to the CmContext handler, "changing" events to the
	 * Void handler, and work-area and paper-size events to the page-controller handler. All of
	 * them run updateNoteDimension(true); page changes go to _pageEventListener.
	 */
	public void registerEventListeners() {
		if (_mainSheet == null){
			return;
		}

		if (_eventListenerRegistered == true){
			return;
		}
		_eventListenerRegistered = true;

		_mainSheet.onPageChangedEventListener.add(_pageEventListener);

		_mainSheet.onViewportScrollStartEventListener.add(_contextEventHandler);
		_mainSheet.onViewportScrollChangedEventListener.add(_contextEventHandler);
		_mainSheet.onViewportScrollEndEventListener.add(_contextEventHandler);
		_mainSheet.onViewportScrollChangingEventListener.add(_voidEventHandler);

		_mainSheet.onViewportZoomStartEventListener.add(_contextEventHandler);
		_mainSheet.onViewportZoomEndEventListener.add(_contextEventHandler);
		_mainSheet.onViewportZoomChangedEventListener.add(_contextEventHandler);
		_mainSheet.onViewportZoomChangingEventListener.add(_voidEventHandler);

		_mainSheet.onWorkareaChangedEventListener.add(_pageControllerEventHandler);
		_mainSheet.onPaperSizeChangedEventListener.add(_pageControllerEventHandler);

		_mainSheet.onOrientationChangeEventListener.add(_contextEventHandler);
	}

	/**
	 * Mirror of registerEventListeners; it removes the same handler from each list.
	 */
	public void unregisterEventListeners() {
		if (_mainSheet == null){
			return;
		}
		if (_eventListenerRegistered == false){
			return;
		}
		_eventListenerRegistered = false;

		_mainSheet.onPageChangedEventListener.remove(_pageEventListener);

		_mainSheet.onViewportScrollStartEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportScrollChangedEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportScrollEndEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportScrollChangingEventListener.remove(_voidEventHandler);

		_mainSheet.onViewportZoomStartEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportZoomEndEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportZoomChangedEventListener.remove(_contextEventHandler);
		_mainSheet.onViewportZoomChangingEventListener.remove(_voidEventHandler);

		_mainSheet.onWorkareaChangedEventListener.remove(_pageControllerEventHandler);
		_mainSheet.onPaperSizeChangedEventListener.remove(_pageControllerEventHandler);

		_mainSheet.onOrientationChangeEventListener.remove(_contextEventHandler);
	}

	/**
	 * The repeating timer compares this time against LIFETIME, so every call delays the hide.
	 */
	private void touch() {
		_lastActionTime.setTime(System.currentTimeMillis());
	}

	/**
	 * Lets requestShow post show() to the UI thread through CmTaskManager.
	 */
	class ShowInvoker implements Runnable {
		@Override
		public void run() {
			show();
		}
	}

	ShowInvoker _showInvoker = new ShowInvoker();

	class CmContextEventHandler implements ICmEventHandler<CmContext> {
		@Override
		public void invoke(CmContext c) {
			updateNoteDimension(true);
		}
	}

	CmContextEventHandler _contextEventHandler = new CmContextEventHandler();

	class PageControllerEventHandler implements ICmEventHandler<DfPageController> {

		@Override
		public void invoke(DfPageController c) {
			updateNoteDimension(true);
		}
	}

	PageControllerEventHandler _pageControllerEventHandler = new PageControllerEventHandler();

	class VoidEventHandler implements ICmEventHandler<Void> {

		@Override
		public void invoke(Void v) {
			updateNoteDimension(true);
		}
	}

	VoidEventHandler _voidEventHandler = new VoidEventHandler();

	/**
	 * Acts only when the current page index changes. Zeroing _scopeRect makes the next
	 * setPageDimension report a change, so requestShow can run for the new page.
	 */
	private class PageEventListener implements ICmEventHandler<PageEventContext> {
		@Override
		public void invoke(PageEventContext c) {
			if (c.isCurrentPageIndexChanged()) {
				_scopeRect.set(0, 0, 0, 0); // TODO これ必要か？

				// If the viewport covers the new page, onDraw is told to draw nothing rather than
				// wait for a fade-out.
				if (updateNoteDimension(false) == false)
					_hideViolently = true;
				if (_visible)
					updateThumbnail(true);
			}
		}
	}

	PageEventListener _pageEventListener = new PageEventListener();

	/**
	 * Acts only when the map is enabled, bound, has a window controller and is not yet visible. It
	 * records activity, applies a pending layout, fades in and starts the hide timer if none is
	 * running.
	 */
	private void show() {
		if (_visibilityState == false){
			return;
		}

		if (_mainSheet == null) {
			return;
		}

		NtEditorWindowController ctrl = NtEditorWindowController.getInstance();

		if (ctrl == null)
			return;

		if (_visible == false) {
			touch();

			if (_needtoinitpos) {
				_needtoinitpos = false;

				int w = (int) CmUtils.dipToPx(MAX_WIDTH);
				int h = (int) CmUtils.dipToPx(MAX_HEIGHT);
				// Size is the maximum size converted to pixels. The rule value -1 is
				// RelativeLayout.TRUE, which anchors to the chosen parent edges.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);

				if (isPositionLeft()) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					lp.leftMargin = _edgeMargin;
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					lp.rightMargin = _edgeMargin;
				}

				if (isPositionTop()) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
					lp.topMargin = (int) CmUtils.dipToPx(TOP_MARGIN);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					lp.bottomMargin = (int) CmUtils.dipToPx(BOTTOM_MARGIN);
				}

				this.setLayoutParams(lp);
			}

			_visible = true;
			this.setVisibility(View.VISIBLE);

			AlphaAnimation amin = new AlphaAnimation(0, 1);
			amin.setDuration(FADEOUT_DURATION);
			amin.setFillEnabled(true);
			amin.setFillAfter(true);

			this.startAnimation(amin);

			// The first check comes after LIFETIME, then one every 200 ms. After a show at t with
			// no later activity, the check at t+1000 sees exactly 1000, which is not over
			// LIFETIME, so the hide comes at about t+1200.
			if (_timer == null) {
				_timer = new UiTimer();
				_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// 1 秒たってたらリクエスト処理して終わり
						// 200ms 間隔でチェックの設定だけど、まあある程度前後する
						if ((_closing || (System.currentTimeMillis() - _lastActionTime.getTime()) > LIFETIME)
								&& _timer != null) {
							_timer.cancel();
							_timer = null;

							hide();
						}
					}
				}, LIFETIME, 200);
			}
		}
	}

	/**
	 * Only fades out: visibility stays VISIBLE and fill-after holds alpha at 0, so show() just
	 * fades in again.
	 */
	public void hide() {
		if (_visible){
			_visible = false;

			AlphaAnimation amin = new AlphaAnimation(1, 0);
			amin.setDuration(FADEOUT_DURATION);
			amin.setFillEnabled(true);
			amin.setFillAfter(true);

			this.startAnimation(amin);
		}
	}

	private boolean isVisible() {
		return _visible;
	}

	/**
	 * Non-null while a hide check is scheduled; the task sets it back to null before hiding.
	 */
	private UiTimer _timer = null;

	/**
	 * Clears a pending hide and the draw-nothing flag. While visible it only extends the lifetime;
	 * otherwise it loads the thumbnail and posts show().
	 */
	private void requestShow() {
		_closing = false;
		_hideViolently = false;

		// タイマの監視範囲にいるんだから、タイマを止めなくても十分と解釈
		if (isVisible()) {
			touch();
		} else {
			// サムネイルを更新
			updateThumbnail(false);
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(_showInvoker);
		}
	}

	/**
	 * Takes effect at the timer's next tick; does nothing while hidden.
	 */
	private void requestHide() {
		if (isVisible()){
			_closing = true;
		}
	}

	/**
	 * Scratch rectangles that calcRange fills on each event; setPageDimension copies them only
	 * when they differ.
	 */
	private Rect _pageRectTemp = new Rect();
	private Rect _scopeRectTemp = new Rect();

	/**
	 * Recycles the old bitmap before replacing it. A null blob leaves no thumbnail, so onDraw
	 * paints a white page.
	 */
	private void setThumbnail(Blob blob) {
		if (_thumbnail != null) {
			_thumbnail.recycle();
			_thumbnail = null;
		}

		if (blob != null){
			_thumbnail = ImageUtils.createBitmapFromBlob(blob, 0, 0, null);
		}
	}

	// 要求されている範囲変更に従って、ページサイズを変更する
	private boolean setPageDimension(Rect pageRect, Rect scopeRect, boolean doinvalidate) {
		// Returns false when neither rectangle changed, so updateNoteDimension skips requestShow
		// for repeated identical events.
		if (scopeRect.equals(_scopeRect) && pageRect.equals(_noteRect))
			return false;

		_scopeRect.set(scopeRect);
		_noteRect.set(pageRect);

		// Redraws only when asked and visible; postInvalidate may be called off the UI thread.
		if (doinvalidate && _visible == true)
			this.postInvalidate();

		return true;
	}

	// ビューポートにおいて、専用ビューに入れるべきランジを計算する
	private boolean calcRange(Rect pageRect, Rect scopeRect) {
		// Scales the zoomed paper to fit inside the gaps, centres it, then scales the viewport's
		// offset and size by the same ratio. For a 150×150 view, gap 15 and paper 600×800 at zoom
		// 1, the ratio is min(120/800, 120/600) = 0.15. The page is then 90×120 at (30,15). A
		// 300×400 viewport at offset (100,200) becomes 45×60 at (45,45).
		Viewport vp = _mainSheet.getViewport();
		// ビューポートの scale と content*
		float viewscale = vp.getZoomScale();
		float vpwidth = vp.getWidth();
		float vpheight = vp.getHeight();

		NtPageController pg = _mainSheet.getCurrentPage();
		// ページサイズ
		float pagewidth = pg.getPaperWidth() * viewscale;
		float pageheight = pg.getPaperHeight() * viewscale;

		// ビュー自体のサイズ
		float viewwidth = this.getWidth();
		float viewheight = this.getHeight();

		// 丸めずに浮動小数点のまま処理

		// 縦横とも、余白を差し引いてみて、どっちのほうが足りないのかを決める
		float gapx = CmUtils.dipToPx(MARGIN_X);
		float gapy = CmUtils.dipToPx(MARGIN_Y);
		float ratio = 0;

		float ww = viewwidth - gapx * 2;
		float hh = viewheight - gapy * 2;
		// 縦に変形して、画面に収まる状態にする
		ratio = Math.min(hh / pageheight, ww / pagewidth);

		pagewidth *= ratio;
		pageheight *= ratio;

		// ページ描画範囲を定める
		{
			float x, y, w, h;
			x = (viewwidth - pagewidth) / 2;
			y = (viewheight - pageheight) / 2;
			w = pagewidth;
			h = pageheight;
			RectEx.setRect(pageRect, x, y, w, h);
		}

		// 縮小後のビューポイントの位置も、ここで定まる
		{
			PointF pt = vp.getContentOffset();

			float x, y, w, h;

			// The content offset is scaled by the ratio alone, with no zoom factor, unlike the
			// paper size.
			x = pageRect.left + pt.x * ratio;
			y = pageRect.top + pt.y * ratio;
			w = vpwidth * ratio;
			h = vpheight * ratio;

			RectEx.setRect(scopeRect, x, y, w, h);
		}

		// True when any page edge lies outside the viewport. Comparisons are strict, so a viewport
		// exactly equal to the page counts as covering. In the example, page left 30 < scope left
		// 45 gives true.
		return (pageRect.left < scopeRect.left || scopeRect.right < pageRect.right)
				|| (pageRect.top < scopeRect.top || scopeRect.bottom < pageRect.bottom);
	}

	// ノートの寸法変更(とりうる範囲)が来たら、専用ビューの寸法を再計算する
	private boolean updateNoteDimension(boolean doinvalidate) {
		// Records activity first, so each scroll or zoom event holds the map open. Show is
		// requested only when the rectangles changed and the page is not covered; hide whenever it
		// is covered. Exceptions are logged; if calcRange throws, the result is false.
		touch();

		boolean needsview = false;

		try {
			needsview = calcRange(_pageRectTemp, _scopeRectTemp);
			if (setPageDimension(_pageRectTemp, _scopeRectTemp, doinvalidate)
					&& needsview == true) {
				requestShow();
			}

			if (needsview == false)
				requestHide();

		} catch (Exception e) {
			CmLog.error(e);
		}

		return needsview;
	}

	// サムネイルの更新。
	private void updateThumbnail(boolean doInvalidate) {
		// Clears first, so a page without a parent leaves no stale thumbnail from the previous
		// page.
		setThumbnail(null);

		// 今のページのサムネイルが、すでにできていれば、それをセット
		NtPageController cp = _mainSheet.getCurrentPage();

		if (cp.getParent() == null)
			return;

		setThumbnail(cp.getThumbnail());

		if (doInvalidate && _visible) {
			this.postInvalidate();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize, heightSize;

		// Prefers the maximum size in pixels, within what the parent allows.
		widthSize = calcMeasuredSize(widthMeasureSpec, (int) CmUtils.dipToPx(MAX_WIDTH));
		heightSize = calcMeasuredSize(heightMeasureSpec, (int) CmUtils.dipToPx(MAX_HEIGHT));

		this.setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * For a 150 px preferred size, AT_MOST 100 gives 100, EXACTLY 200 gives 200, and UNSPECIFIED
	 * gives 150.
	 */
	private int calcMeasuredSize(int spec, int myspec) {
		int mode = MeasureSpec.getMode(spec);
		int size = MeasureSpec.getSize(spec);

		switch (mode) {
		case MeasureSpec.AT_MOST:
			return Math.min(size, myspec);
		case MeasureSpec.EXACTLY:
			return size;
		case MeasureSpec.UNSPECIFIED:
		default:
			return myspec;
		}
	}

	/**
	 * Reused paint and rectangles, so onDraw allocates nothing per frame.
	 */
	private Paint mPaint = new Paint();
	private Rect mRect = new Rect(0, 0, 0, 0);
	private Rect mRect2 = new Rect(0, 0, 0, 0);

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		Rect rect = mRect;
		// Insets by 1 px so the 1 px border stroke stays inside the view.
		rect.set(1, 1, getWidth() - 1, getHeight() - 1);
		paint.setStrokeWidth(1);

		// A fully transparent colour under the default blend mode leaves the pixels unchanged, so
		// this path shows nothing and skips the rest.
		if (_hideViolently && _scopeRect.contains(_noteRect)) {
			// 全透明で塗りつぶし
			paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(rect, paint);
			return;
		} else {

			// 全デフォルト背景色で塗りつぶし
			paint.setColor(0xffd0d4d4);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(rect, paint);
		}

		// 白紙塗りつぶし
		if (_thumbnail != null) {
			// The whole thumbnail is stretched into the page rectangle; filtering and antialiasing
			// are turned on for this draw only.
			Rect trect = mRect2;

			trect.set(0, 0, _thumbnail.getWidth(), _thumbnail.getHeight());
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			canvas.drawBitmap(_thumbnail, trect, _noteRect, paint);
			paint.setFilterBitmap(false);
			paint.setAntiAlias(false);

		} else {
			paint.setColor(0xffffffff);
			canvas.drawRect(_noteRect, paint);
		}

		// ビューの輪郭
		paint.setColor(0xff0d9fbe);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rect, paint);

		// ノートとはみ出し部分の重なる部分を、半透明＋青の輪郭で
		{
			// Clipped to the inset bounds, so a viewport larger than the map still draws its
			// outline inside the border.
			Rect trect = mRect2;
			trect.set(_scopeRect);

			RectUtils.clipRect(trect, rect);

			// Alpha 0x33 is 51 of 255, so the viewport fill lets the page show through.
			paint.setColor(0x330d9fbe); //AARRGGBB
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(trect, paint);

			paint.setColor(0xff0d9fbe);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(trect, paint);
		}
	}
}
