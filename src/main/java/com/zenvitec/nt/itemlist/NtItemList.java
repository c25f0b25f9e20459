/*
 * Abstract Fragment that shows a scrollable strip of item views, horizontal or vertical, built
 * from an adapter. It keeps either a single selection or a set of checked items, and a long press
 * starts a system drag that reorders items through the subclass's move. Touches on the inner
 * LinearLayout go through a GestureDetector, and pointToPosition maps their coordinates to child
 * indexes that drive selection, context menus and drops. Scroll notifications slide a window
 * m_loadedStart..m_loadedEnd so that items far outside the viewport are purged and items coming
 * near it are reloaded through the adapter. Work hops through CmTaskManager's background and
 * UI-thread queues. initializeList needs the fragment's view to exist, and destroy resets every
 * shared field so that initializeList can run again.
 */
package com.zenvitec.nt.itemlist;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * T must be both a FrameLayout and an NtItemListScrollView, so one field serves View calls such as
 * scrollTo and getLayoutParams as well as the list-specific scroll interface. U is the adapter's
 * item type returned by getItemAt.
 */
public abstract class NtItemList<T extends FrameLayout & NtItemListScrollView, U> extends Fragment implements MenuEventListener, GestureDetector.OnGestureListener, NtItemListAdapter.NtItemListListener{

	//---------------------------------------------------------------------------------------------
	// constants
	//---------------------------------------------------------------------------------------------

	protected final static int THUMBNAIL_SIZE = 120;

	/**
	 * pointToPosition returns this when there is no list view. All three sentinels are negative,
	 * so none can collide with a real child index.
	 */
	private final static int POSITION_ERROR = -1;
	/**
	 * Returned for a point with x or y at or below zero; a drop there clamps to index 0.
	 */
	private final static int POSITION_FIRST_OUTER = -2;
	/**
	 * Returned when no child's hit rect contains the point; a drop there clamps to the last index.
	 */
	private final static int POSITION_LAST_OUTER = -3;
	/**
	 * While a drag is active this holds the dragged index, and purgeThumbnailAsync skips that
	 * index so the dragged item is not purged.
	 */
	private final static int DRAG_ITEM_POSITION_UNSET = -1;
	private final static int ITEM_VIEW_COUNT_UNSET = -1;
	private final static int ITEM_VIEW_LENGTH_UNSET = -1;

	/**
	 * Number of extra items kept loaded beyond the visible range on each side. The same amount is
	 * added again before a purge triggers, so short back-and-forth scrolls do not alternate
	 * between loading and purging.
	 */
	private static int PURGE_THRESHOLD = 5;


	//---------------------------------------------------------------------------------------------
	// members
	//---------------------------------------------------------------------------------------------

	protected T _scrollView;
	/**
	 * One NtItemListItemContainer child per adapter item; a child's index is the item position
	 * used by every method here.
	 */
	protected LinearLayout _listView;
	protected NtItemListAdapter<U> _adapter;
	/**
	 * Feeds the list's touch events and calls back onSingleTapUp and onLongPress on this fragment.
	 */
	private GestureDetector _detector;

	/**
	 * When true, taps toggle check marks instead of moving the single selection.
	 */
	private boolean _isInMultipleSelectionMode = false;
	private int _selectedCount = 0;
	/**
	 * Null means nothing is selected, and getSelectedIndex then reports POSITION_ERROR.
	 */
	private Selection _selection;
	/**
	 * scroll and loadThumbnail return early while this is set, which stops their 100 ms retry
	 * loops after destroy.
	 */
	private boolean m_isDestroyed;

	// 描画済み・未削除のEntryの範囲 m_loadedStart...m_loadedEnd
	private int m_loadedStart = POSITION_ERROR;
	/**
	 * m_loadedStart at POSITION_ERROR means the window is not computed yet; the first scroll
	 * callback computes both bounds by walking the children.
	 */
	private int m_loadedEnd = 0;

	// サムネイル1つ分の幅/高さ(px)
	private int m_itemViewLength = -1;

	// 画面に表示されているにサムネイル数
	private int m_viewItems = -1;

	// 自動スクロール用Timer
	private UiTimer m_timer = null;

	// スクロールビューの座標上におけるドラッグ位置のX or Y座標
	private int m_tapPointXY = 0;

	// ドラッグ中アイテムの位置
	private int m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;

	//---------------------------------------------------------------------------------------------
	// implementation
	//---------------------------------------------------------------------------------------------

	protected void initializeList(final NtNoteController note){
		//---------------
		// initialize
		//---------------
		destroy();

		// The layout is expected to hold one of the two scroll view ids, and the horizontal one
		// wins when both exist.
		_scrollView = null;
		_listView = null;
		// getView must already be non-null, so initializeList can only run once the fragment's
		// view is created.
		FrameLayout hscrollview = (FrameLayout)getView().findViewById(R.id.nt_itemlist_horizontal_scrollview);
		FrameLayout vscrollview = (FrameLayout)getView().findViewById(R.id.nt_itemlist_vertical_scrollview);
		if( hscrollview != null){
			_scrollView = (T)hscrollview;
		}else{
			_scrollView = (T)vscrollview;
		}

		_listView = (LinearLayout)getView().findViewById(R.id.nt_itemlist_listview);

		// The transition slides the remaining children when views are added, removed or moved. On
		// API 16 and later it lasts 100 ms and does not animate views appearing or disappearing.
		LayoutTransition transition = new LayoutTransition();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			transition.setDuration(100);
			transition.disableTransitionType(LayoutTransition.APPEARING);
			transition.disableTransitionType(LayoutTransition.DISAPPEARING);
		}
		_listView.setLayoutTransition(transition);

		// When the detector returns false, the clickable layout's own onTouchEvent still consumes
		// ACTION_DOWN, so the listener keeps receiving the rest of the gesture and long presses
		// can fire.
		_listView.setClickable(true);
		_listView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// After destroy the detector is null, and touches are left unhandled.
				if( _detector != null){
					return _detector.onTouchEvent(event);
				} else {
					return false;
				}
			}
		});
		_listView.setLongClickable(true);

		_detector = new GestureDetector(_listView.getContext(), this);

		// The previous selection and check counts belong to the replaced children, so they are
		// reset here.
		_isInMultipleSelectionMode = false;
		_selectedCount = 0;
		_selection = null;

		m_itemViewLength = ITEM_VIEW_LENGTH_UNSET;
		m_viewItems = ITEM_VIEW_COUNT_UNSET;

		// setAdapter builds every child view in one pass.
		setAdapter( getAdapter( note));

		((NtItemListScrollView)_scrollView).setNtItemListListener( this);

		// destroy at the top of this method set the flag; clearing it re-enables scrolling and
		// thumbnail loading.
		m_isDestroyed = false;
		if( isVisible()){
			onHiddenChanged( true);
		}
	}

	/**
	 * Lifecycle teardown reuses destroy, which is also safe to call again because every step is
	 * guarded by a null check.
	 */
	public void onDestroy(){
		super.onDestroy();
		destroy();
	}

	public void destroy() {
		m_isDestroyed = true;

		// Each child container is destroyed before the list reference is dropped.
		if(_listView != null) {
			clearListView();
			_listView = null;
		}

		// The listener is removed first so the adapter stops calling back into itemAdded and the
		// other refresh methods during its own destroy.
		if( _adapter != null) {
			_adapter.removeItemListener();
			_adapter.destroy();
			_adapter = null;
		}

		if( _detector != null) {
			_detector = null;
		}

		// Detaching the listener stops scroll and size callbacks from reaching this fragment.
		if( _scrollView != null){
			((NtItemListScrollView)_scrollView).setNtItemListListener( null);
			((NtItemListScrollView)_scrollView).destroy();
			_scrollView = null;
		}

		if( _selection != null) {
			_selection.destroy();
			_selection = null;
		}

		_isInMultipleSelectionMode = false;
		_selectedCount = 0;

		m_loadedStart = POSITION_ERROR;
		m_loadedEnd = 0;
		m_itemViewLength = -1;
		m_viewItems = -1;
		// autoScrollStop cancels the timer and sets m_tapPointXY to -1; the line below then resets
		// it to 0.
		if( m_timer != null) {
			autoScrollStop(-1);
			m_timer = null;
		}
		m_tapPointXY = 0;
		m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
	}

	/**
	 * Every child is cast to NtItemListItemContainer, so only such views may be added to the list.
	 */
	private void clearListView() {
		if( _listView == null) return;
		int count = _listView.getChildCount();
		for(int i = 0; i < count; ++i) {
			NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt(i);
			item.destroy();
		}
		_listView.removeAllViews();
	}

	protected int getSelectionCount(){
		return _selectedCount;
	}

	/**
	 * Reports the same index as getSelectedIndex.
	 */
	protected int getSelectionPosition(){
		return _selection != null ? _selection.index : POSITION_ERROR;
	}



	//---------------------------------------------------------------------------------------------
	// virtual methods for subclass
	//---------------------------------------------------------------------------------------------

	protected abstract NtItemListAdapter<U> getAdapter(final NtNoteController note);
	protected abstract boolean isShowContextMenuOnSelectedItemShortTap();
	protected abstract ArrayList<UiMenuItem> getContextMenus(View view, int viewPosition);
	protected abstract void move(final int from, final int to);
	public abstract void updateTabLabel(final NtNoteController note, final TextView label);

	//---------------------------------------------------------------------------------------------
	// others
	//---------------------------------------------------------------------------------------------
	public void onHiddenChanged(boolean hidden) {
		// Only the change to shown needs work; with no selection there is nothing to restore.
		if( hidden) return;

		final int position = getSelectedIndex();
		if( position == POSITION_ERROR) return;

		// The first visible index is the scroll distance divided by the item length. For example,
		// distance 960 with items of 240 px gives start 4, and thumbnails around it are loaded.
		settingItemViewLengthAndViewItems(false);
		loadThumbnail((int)Math.floor(((NtItemListScrollView)_scrollView).getDistance() / m_itemViewLength), false);

		// The background hop and post back to the UI thread run the margin update and reselection
		// later, after this call returns. needScroll is true, so the selected item is scrolled
		// into place.
		final CmTaskManager cm = CmTaskManager.getInstance();
		cm.requestRunOnBackground(new Runnable() {
			@Override
			public void run() {
				cm.safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						updateListMargin();
						selectItem(position, true, true);
					}
				});
			}
		});
	}

	/**
	 * Runs later on the UI thread; a null view is ignored there. A disabled view also stops being
	 * clickable and is dimmed to 25% alpha.
	 */
	public void setViewEnabled(final View view, final boolean enabled) {

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				if(view == null) return;
				view.setEnabled(enabled);
				view.setClickable(enabled);
				view.setAlpha(enabled ? 1.0f: 0.25f);
				view.invalidate();
			}
		});
	}

	//---------------------------------------------------------------------------------------------
	// position <-> view, item
	//---------------------------------------------------------------------------------------------

	public int getCount(){
		// Zero after destroy, when the list view is gone.
		return (_listView != null) ? _listView.getChildCount() : 0;
	}

	public int getSelectedIndex(){
		return _selection != null ? _selection.index : POSITION_ERROR;
	}

	/**
	 * ViewGroup.getChildAt returns null for an index out of range, so the result is null for bad
	 * positions as well as after destroy.
	 */
	public NtItemListItemContainer getViewAt(int position){
		NtItemListItemContainer view = null;
		if( _listView != null){
			view = (NtItemListItemContainer)_listView.getChildAt(position);
		}
		return view;
	}

	/**
	 * The adapter's positions match child indexes because setAdapter adds children in adapter
	 * order.
	 */
	public U getItemAt(int position){
		return _adapter.getItem(position);
	}

	/**
	 * Hook used by onSingleTapUp outside multi-select mode to decide whether tapping the
	 * already-selected item opens its menu, plus an extra action run after every such tap.
	 */
	protected interface SingleSelectAction{
		boolean isShowContextMenuOnSelectedItemShortTap(NtItemListItemContainer view, MotionEvent e);
		void performAdditionalAction(NtItemListItemContainer view, MotionEvent e);
	}

	/**
	 * The default defers the menu decision to the subclass's abstract method and adds no extra
	 * action.
	 */
	protected SingleSelectAction getSingleSelectAction(){
		return new SingleSelectAction() {
			@Override
			public boolean isShowContextMenuOnSelectedItemShortTap(NtItemListItemContainer view,
					MotionEvent e) {
				return NtItemList.this.isShowContextMenuOnSelectedItemShortTap();
			}

			@Override
			public void performAdditionalAction(NtItemListItemContainer view,
					MotionEvent e) {
				// do nothing
			}
		};
	}

	//---------------------------------------------------------------------------------------------
	// selection, focus
	//---------------------------------------------------------------------------------------------

	protected class Selection {
		/**
		 * Pairs the selected child view with the index it had when selectItem ran.
		 */
		public View view;
		public int index;
		Selection(View view, int index){
			this.view = view;
			this.index = index;
		}

		/**
		 * Drops only the view reference; the index is left as it was.
		 */
		void destroy(){
			this.view = null;
		}
	}

	/**
	 * Replaces the adapter and rebuilds all children from scratch. The new adapter's listener is
	 * registered only after every child exists, so its callbacks index into a populated list.
	 */
	protected void setAdapter(NtItemListAdapter<U> adapter){

		if( _adapter != null) {
			_adapter.removeItemListener();
			_adapter.destroy();
			_adapter = null;
		}

		_adapter = adapter;

		clearListView();

		// Each container is initialized before it is attached, and _listView must be non-null
		// here.
		for( int i = 0; i < _adapter.getCount(); i++){
			NtItemListItemContainer item = _adapter.getItemView( i, _listView);
			item.initialize();
			_listView.addView( item);
		}

		_adapter.setItemListener( this);
	}

	protected View getViewByPosition(int position){

		if( _listView == null) return null;

		// Positions at or past the child count give null; negative positions also give null
		// through getChildAt.
		if( _listView.getChildCount() <= position){
			return null;
		}
		return _listView.getChildAt(position);
	}
	/**
	 * 選択するアイテムを指定する。
	 * @param position 選択するアイテムのインデックス
	 * @param needScroll 選択したアイテムのスクロールを許可するか
	 * @param onlySelection : onlySelection =trueの場合 選択状態の更新のみでコンテキストメニューは出さない。
	 */
	protected void selectItem(final int position, boolean needScroll, boolean onlySelection){
		// The new view is looked up first, so an invalid position leaves the current selection
		// untouched.
		Selection oldSelection = _selection;

		View newSelection = getViewByPosition( position);
		if( newSelection == null){
			return;
		}

		_selection = new Selection( newSelection, position);
		// The old view is deselected only when it differs from the new one, so reselecting the
		// same item keeps it selected.
		if( oldSelection != null && oldSelection.view != newSelection && oldSelection.view != null){
			oldSelection.view.setSelected(false);
		}

		newSelection.setSelected( true);
		// onHiddenChanged asks for scrolling, while a tap passes false so the list does not jump
		// under the finger.
		if( needScroll){
			if( m_viewItems == ITEM_VIEW_COUNT_UNSET) {
				scroll(position, false);
			} else {
				scroll(position, false);
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// item check/un-check
	//---------------------------------------------------------------------------------------------

	protected void checkAllItem(){
		// The count is taken from the children, so _selectedCount equals the number of views
		// checked.
		int count = getCount();
		for( int i = 0; i < count; i++){
			NtItemListItemContainer item = getViewAt( i);
			if( item != null){
				item.setChecked( true);
			}
		}

		_selectedCount = count;
	}

	protected void uncheckAllItem()
	{
		int count = getCount();
		for( int i = 0; i < count; i++) {
			NtItemListItemContainer item = getViewAt(i);
			if( item != null) {
				item.setChecked( false);
			}
		}

		_selectedCount = 0;
	}

	//---------------------------------------------------------------------------------------------
	// scroll, auto scroll
	//---------------------------------------------------------------------------------------------

	private void scroll(final int position, final boolean callInner){
		// When the target item is purged, the first call requests its thumbnail, and then the
		// method re-posts itself every 100 ms with callInner true until the item is loaded, the
		// fragment is hidden or destroyed, or the view is gone. It then scrolls so the item sits
		// at the leading edge.
		if(isHidden()){
			return;
		}

		if( m_isDestroyed) {
			return;
		}

		final CmTaskManager cm = CmTaskManager.getInstance();

		NtItemListItemContainer item = getViewAt( position);
		if( item == null) return;

		// Waiting for a loaded item ensures it has its real size and position before scrolling to
		// it.
		if( item.isPurged()) {
			if( callInner==false) {
				loadThumbnail(position, false);
			}

			cm.requestRunOnBackground(new Runnable() {
				@Override
				public void run() {
					scroll(position, true);
				}
			}, 100, null);
		}
		else {
			cm.requestRunOnBackground(new Runnable() {
				@Override
				public void run() {
					cm.safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							View view = getViewAt(position);
							if(view == null) {
								return;
							}
							// getX and getY are relative to the list layout, which is the scroll
							// view's content. For example, an item at x 720 in a horizontal list
							// scrolls the content left by 720 px.
							int left = (int)view.getX();
							int top = (int)view.getY();
							if(_scrollView != null) {
								_scrollView.scrollTo(left, top);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * The scroll view decides visibility; a position with no child counts as off screen.
	 */
	protected boolean isItemInScreen(int position){
		View view = getViewByPosition(position);
		boolean inScreen = false;
		if( view != null){
			inScreen =  ((NtItemListScrollView)_scrollView).isViewInScreen( view);
		}
		return inScreen;
	}

	/**
	 * In a vertical layout the top margin follows the given top. The bottom margin is 0 when the
	 * command panel is visible and 34 dp otherwise. A horizontal layout has no margins.
	 */
	public void handleMenuBarStateChanged( int top){
		if( _scrollView == null) return;

		View view = getView();
		if(view == null) {
			return;
		}
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_scrollView.getLayoutParams();
		if( mlp == null) return;

		if(  ((NtItemListScrollView)_scrollView).isVertical()){
			// The command panel view must exist in vertical layouts, since its visibility is read
			// without a null check.
			View commandPanelView = view.findViewById(R.id.nt_itemlist_commandpanel);
			if(commandPanelView.getVisibility() == View.VISIBLE) {
				mlp.bottomMargin = 0;
			} else {
				mlp.bottomMargin = dpToPx(34);
			}
			mlp.topMargin = top;
		}else{
			mlp.topMargin = 0;
			mlp.bottomMargin = 0;
		}

		_scrollView.setLayoutParams( mlp);
	}

	private int dpToPx(final int dp){
		// For example, at 320 dpi the density is 2.0, so 120 dp becomes 240 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private int pxToDp(final int px){
		// Inverse of dpToPx using the density bucket: 240 px at 320 dpi gives 240 / 2 = 120 dp.
		// Used only for the debug text in logPurgeInfo.
		return (int)((float)px/(getResources().getDisplayMetrics().densityDpi / 160.0f));
	}

	/**
	 * m_tapPointXY is the drag point within the viewport along the scroll axis. Inside threshold
	 * px of the leading edge it scrolls back by a fifth of the depth; inside the trailing band it
	 * scrolls forward the same way. With threshold 100 and length 1000, a point at 40 gives -12,
	 * one at 980 gives 16, and one at 98 gives 0, which stops. The method is synchronized because
	 * the timer thread and the drag handler both call it.
	 */
	private synchronized void autoScroll(final int threshold, final int scrollerWidth, final boolean isVertical){
		int scrollValue;

		if( m_tapPointXY < threshold){
			scrollValue = ((threshold - m_tapPointXY) / 5) * -1;
		}else if( scrollerWidth - threshold < m_tapPointXY){
			scrollValue = (m_tapPointXY - (scrollerWidth - threshold)) / 5;
		}else{
			scrollValue = 0;
		}

		if( scrollValue == 0) {
			autoScrollStop( threshold);
			return;
		}

		if( isVertical){
			((NtItemListScrollView)_scrollView).smoothScrollBy(0, scrollValue);
		}else{
			((NtItemListScrollView)_scrollView).smoothScrollBy(scrollValue, 0);
		}

		// Only one timer exists. It re-runs this method every 16 ms using the latest m_tapPointXY
		// from drag location events, and any exception stops auto scrolling.
		if( m_timer == null){
			m_timer = new UiTimer();
			m_timer.schedule(new TimerTask(){
				@Override
				public void run(){
					try{
						autoScroll(threshold, scrollerWidth, isVertical);
					}catch( Exception e){
						autoScrollStop( threshold);
					}
				}
			}, 16, 16);
		}
	}

	private void autoScrollStop( final int threashold){
		// Parking the tap point at the threshold puts it at the edge of the neutral band: with
		// threshold 100 and length 1000, 100 is neither below 100 nor above 900, so a later
		// autoScroll computes 0.
		m_tapPointXY = threashold;
		if( m_timer == null) return;
		synchronized( m_timer){
			m_timer.cancel();
			m_timer = null;
		}
	}

	//---------------------------------------------------------------------------------------------
	// context menu
	//---------------------------------------------------------------------------------------------

	private boolean isAllowEdit(){
		// Context menus are refused while the task manager reports it is busy.
		return ! CmTaskManager.getInstance().isBusy();
	}

	private void showContextMenu( View view, int position){
		if( ! isAllowEdit() || view == null) return;

    	// The view's on-screen rectangle anchors the menu, and the subclass supplies the items for
    	// this view and position.
    	Rect rect = new Rect();
    	view.getGlobalVisibleRect( rect);
		ArrayList<UiMenuItem> menus = getContextMenus( view, position);
		NtEditorWindowController.ShowContextMenu( menus, this, rect);
	}


	//---------------------------------------------------------------------------------------------
	// multiselection
	//---------------------------------------------------------------------------------------------

	public ArrayList<Integer> getSelectedItemIndexes(){

		// Built from each child's checked state rather than _selectedCount, in ascending index
		// order.
		ArrayList<Integer> result = new ArrayList<Integer>();
		int count = getCount();
		for(int i=0; i < count; i++){
			NtItemListItemContainer item = getViewAt( i);
			if (item!=null && item.isChecked()){
				result.add(i);
			}
		}
		return result;
	}


	public boolean isMultiSelectMode(){
		return _isInMultipleSelectionMode;
	}

	/**
	 * Starting shows every check icon; stopping makes them INVISIBLE, which keeps their layout
	 * space. Without clearCheck the existing checks and _selectedCount are kept.
	 */
	protected void setMultiselectMode( boolean start, boolean clearCheck){
		if( start){
			_isInMultipleSelectionMode = true;
			int count = getCount();
			for( int i = 0; i < count; i++){
				NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt( i);
				if( clearCheck){
					item.setChecked( false);
				}
				item.setCheckIconVisibility(View.VISIBLE);
			}
		}else{
			_isInMultipleSelectionMode = false;
			int count = getCount();
			for( int i = 0; i < count; i++){
				NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt( i);
				if( clearCheck){
					item.setChecked( false);
				}
				item.setCheckIconVisibility(View.INVISIBLE);
			}
		}
	
		if( clearCheck){
			_selectedCount = 0;
		}
	}

	/**
	 * Enters multi-select mode, unchecks every child, then checks each listed index. Indexes at or
	 * past the count are skipped, and negative ones get a null child and are skipped too. Each
	 * in-range entry adds one to the count, so the list is expected to hold distinct indexes.
	 */
	public void setMultiselections(final ArrayList<Integer> selections){

		_isInMultipleSelectionMode = true;
		int checkedItemCount = 0;
		int count = getCount();
		for(int i=0; i < count; i++){
			NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt(i);
			if(item != null){
				item.setChecked(false);
				item.setCheckIconVisibility(View.VISIBLE);
			}
		}

		for(Integer selection : selections){
			if(count <= selection){
				continue;
			}
			NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt(selection);
			if(item != null){
				item.setChecked(true);
				checkedItemCount++;
			}
		}

		_selectedCount = checkedItemCount;
	}


	//---------------------------------------------------------------------------------------------
	// gesture handling
	//---------------------------------------------------------------------------------------------
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
		// The press point is in list coordinates, since the detector is fed from the list view's
		// touch listener.
		if( _listView == null) return;

		final int position = pointToPosition( (int)e.getX(), (int)e.getY());
		if( position == POSITION_FIRST_OUTER || position == POSITION_LAST_OUTER || position == POSITION_ERROR){
			return;
		}

		// The menu opens before the drag starts; the drag listener cancels it once the finger
		// moves far enough.
		final View view = _listView.getChildAt( position);
		showContextMenu( view, position);

		// In multi-select mode only the context menu is offered.
		if( _isInMultipleSelectionMode){
			return; // don't provide D&D in multiselect mode
		}

		View dragShadow = view.findViewById( R.id.nt_pagelist_item_thumbnail);

		// setup DragShadowBuilder and start dragging
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder( dragShadow){
			// The shadow gets the thumbnail's size. The touch point is the press position minus
			// the left/top offsets of the thumbnail, its parent and its fourth ancestor, so the
			// shadow stays under the finger where it was grabbed. This assumes that exact view
			// nesting inside the list item.
			public void onProvideShadowMetrics( Point shadowSize, Point shadowTouchPoint){
				View view = getView(); // this: view for DragShadowBuilder == ImageView within main content view
				if( view == null){
					super.onProvideShadowMetrics( shadowSize, shadowTouchPoint);
					return;
				}

				View parent = (View)view.getParent().getParent().getParent().getParent();

				shadowSize.set( view.getWidth(), view.getHeight());
				shadowTouchPoint.set( (int)e.getX() - parent.getLeft() - view.getLeft() - ((View)view.getParent()).getLeft(),
									  (int)e.getY() - parent.getTop() - view.getTop() - ((View)view.getParent()).getTop());
			}

			public void onDrawShadow( Canvas canvas){
				super.onDrawShadow( canvas);
			}
		};

		// start drag
		view.startDrag( ClipData.newPlainText( "dummy", "dummy"), shadowBuilder, _listView, 0);

		// A new listener is installed for each drag, so its fields hold per-drag state. It is
		// removed when the drag ends or is rejected.
		_listView.setOnDragListener( new View.OnDragListener(){
			private Point m_start; // start point of dragging (using to determine whether ContextMenu can be canceled )
			private final int m_drag_threshold = 10; // threshold (px) of dragging (using to determine whether ContextMenu can be canceled)
			private boolean m_contextMenuCanceled = false;
			// Set when the drag leaves the list after the menu was canceled, so that re-entering
			// hides the original view again.
			private boolean m_exited = false;
			private boolean m_vertical = true;
			private int m_width;
			private final int m_scrollout_threshold = 100; // threshold (px) wherease autoScroll will start);
			@Override
			public boolean onDrag( View v, DragEvent event){
				int dropPosition;

				switch( event.getAction()){
				// When the page-move command is not enabled, the listener detaches itself and no
				// further events for this drag reach it, so no reorder happens. Otherwise
				// orientation and viewport length are captured once, and the dragged index is
				// recorded so purges skip it.
				case DragEvent.ACTION_DRAG_STARTED:
					// cancel reordering in NtEditor.
					if(!NtEditorWindowController.getInstance().getCommandManager().isCommandSurelyEnabled( NtCommand.CMD_PAGE_MOVE)){
						_listView.setOnDragListener( null);
						autoScrollStop( m_scrollout_threshold);
						m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
						break;
					}

					m_vertical = ((NtItemListScrollView)_scrollView).isVertical();
					m_width = ((NtItemListScrollView)_scrollView).getLength();
					m_dragItemPosition = position;
					break;

				// The first location event records the start point. Once the drag moves 10 px or
				// more on either axis, the original view is hidden and all menus are canceled,
				// just once.
				case DragEvent.ACTION_DRAG_LOCATION:
					Point point = new Point( (int)event.getX(), (int)event.getY());
					if( m_start == null){
						m_start = point;
					}else{
						if( ! m_contextMenuCanceled){
							boolean isCancel = Math.abs( point.x - m_start.x) >= m_drag_threshold ||
								               Math.abs( point.y - m_start.y) >= m_drag_threshold;
							if( isCancel){
								view.setVisibility( View.INVISIBLE);
								NtEditorWindowController.cancelAllMenus();
								m_contextMenuCanceled = true;
							}
						}
					}


					// Drag coordinates are in list space; subtracting the scroll distance gives
					// the viewport position. For example, y 1300 with distance 1000 gives 300.
					if( m_vertical){
						m_tapPointXY = point.y - ((NtItemListScrollView)_scrollView).getDistance();
					}else{
						m_tapPointXY = point.x - ((NtItemListScrollView)_scrollView).getDistance();
					}
					autoScroll(m_scrollout_threshold, m_width, m_vertical);
					break;

				// The original view is shown while the drag is outside the list and hidden again
				// when it re-enters.
				case DragEvent.ACTION_DRAG_ENTERED:
					if( m_contextMenuCanceled){
						if( m_exited){
							view.setVisibility( View.INVISIBLE);
							m_exited = false;
						}
					}
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					view.setVisibility( View.VISIBLE);
					if( m_contextMenuCanceled){
						m_exited = true;
					}
					break;

				// Drops beyond either end clamp to the first or last index. An error or
				// out-of-range position detaches the listener, stops auto scroll and rejects the
				// drop. Dropping on the item's own position does nothing.
				case DragEvent.ACTION_DROP:
					dropPosition = pointToPosition( (int)event.getX(), (int)event.getY());
					if( dropPosition == POSITION_LAST_OUTER){
						dropPosition = getCount() - 1;
					}else if( dropPosition == POSITION_FIRST_OUTER){
						dropPosition = 0;
					}else if( dropPosition == POSITION_ERROR){
						_listView.setOnDragListener( null);
						autoScrollStop( m_scrollout_threshold);
						m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
						return false;
					}else if( dropPosition < 0 || getCount() <= dropPosition){
						_listView.setOnDragListener( null);
						autoScrollStop( m_scrollout_threshold);
						m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
						return false;
					}
					if( dropPosition != position){
						// The subclass performs the actual reorder.
						move( position, dropPosition);
					}

					view.setVisibility( View.VISIBLE);
					break;

				// Every drag ends here whatever the drop result, so cleanup of listener, timer and
				// drag index is repeated here.
				case DragEvent.ACTION_DRAG_ENDED:
					_listView.setOnDragListener( null);
					autoScrollStop( m_scrollout_threshold);
					m_dragItemPosition = DRAG_ITEM_POSITION_UNSET;
					break;
				}

				// Returning true, including for ACTION_DRAG_STARTED, keeps the list receiving this
				// drag's events.
				return true;
			}
		});
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Taps outside every child are consumed without effect.
		int position = pointToPosition( (int)e.getX(), (int)e.getY());
		if( position == POSITION_FIRST_OUTER || position == POSITION_LAST_OUTER || position == POSITION_ERROR){
			return true;
		}

		NtItemListItemContainer view = getViewAt( position);
		if( view == null){
			return true;
		}

		// In multi-select mode a tap toggles the check and keeps _selectedCount in step: checking
		// adds one, unchecking subtracts one.
		if( _isInMultipleSelectionMode){
			view.setChecked( ! view.isChecked());
			if( view.isChecked()){
				_selectedCount++;
			}else{
				_selectedCount--;
			}
			view.invalidate();
		}else{
			SingleSelectAction action = getSingleSelectAction();
			// A second tap on the selected item opens its menu when the action allows it.
			// Otherwise the tap moves the selection without scrolling. The extra action runs in
			// both cases.
			if( _selection != null && _selection.index == position && action.isShowContextMenuOnSelectedItemShortTap( view, e)){
				showContextMenu( view, position);
			}else{
				selectItem( position, false, false);
			}
			action.performAdditionalAction( view, e);
		}

		return true;
	}

	//---------------------------------------------------------------------------------------------
	// refresh
	//---------------------------------------------------------------------------------------------
	public boolean itemAdded(int addPosition){

		// The new view is appended to the end of the list, and only when the adapter reports it
		// loaded; otherwise nothing is added and false is returned.
		NtItemListItemContainer item = _adapter.getItemView( addPosition, _listView);
		if( _adapter.toItemLoaded( item)){
			item.initialize();
			_listView.addView( item);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Appends every item from addPosition to the adapter's count even when loading fails. The
	 * result is false if any item failed to load.
	 */
	public boolean itemAddedAll(int addPosition){
		boolean allLoaded = true;

		for( int i = addPosition, size = _adapter.getCount(); i < size; i++){
			NtItemListItemContainer item = _adapter.getItemView( i, _listView);
			allLoaded &= _adapter.toItemLoaded( item);

			item.initialize();
			_listView.addView( item);
		}

		return allLoaded;
	}

	/**
	 * Inserts at the given index, then renumbers every child because all later positions shift; -1
	 * tells updateLabel to run through the adapter's count.
	 */
	public boolean itemInserted(int position){
	
		NtItemListItemContainer item = _adapter.getItemView( position, _listView);
		if( _adapter.toItemLoaded( item)){
			item.initialize();
			_listView.addView( item, position);
		}else{
			return false;
		}

		updateLabel( 0, -1);

		return true;
	}

	public boolean itemRemoved( int position){
		// Every child is renumbered after removal since the later ones shift down by one.
		_listView.removeViewAt( position);
		updateLabel( 0, -1);

		return true;
	}

	/**
	 * Only the span between the two positions changes index. Moving from 2 to 5 renumbers children
	 * 2 through 5, with stop 6 exclusive.
	 */
	public boolean itemMoved( final int from, final int to){
		View view = _listView.getChildAt( from);

		_listView.removeViewAt( from);
		_listView.addView( view, to);

		int start, stop;
		start = from < to ? from : to;
		stop = from < to ? to : from;
		updateLabel( start, stop + 1);

		return true;
	}

	/**
	 * A stop of -1 means up to the adapter's count, which must not exceed the child count. Every
	 * child in range gets its new position, but only loaded ones get their label refreshed.
	 */
	protected void updateLabel( final int start, int stop){
		if( stop == -1) {
			stop = _adapter.getCount();
		}
		for(int i = start; i < stop; i++) {
			NtItemListItemContainer item;
			item = (NtItemListItemContainer)_listView.getChildAt(i);
			item.setPosition( i);
			if( item.isPurged()) continue;
			_adapter.updateLabel( item);
		}
	}
	/**
	 * Empty hook for subclasses, called on the UI thread when the fragment is shown again.
	 */
	public void updateListMargin(){
	}

	//---------------------------------------------------------------------------------------------
	// purge and reload
	//---------------------------------------------------------------------------------------------

	private void settingItemViewLengthAndViewItems(boolean force){
		if (force) {
			m_itemViewLength = -1;
		}

		if( m_itemViewLength != ITEM_VIEW_LENGTH_UNSET) return;

		boolean vertical = ((NtItemListScrollView)_scrollView).isVertical();

		int count = getCount();
		for( int i = 0; i < count; i++){
			NtItemListItemContainer item = getViewAt( i);

			if( item == null || item.isPurged()){
				continue;
			}else {
				m_itemViewLength = (vertical ? item.getHeight() : item.getWidth());
				if (m_itemViewLength == 0) {
					m_itemViewLength = dpToPx(THUMBNAIL_SIZE);
				}
				break;
			}
		}

		if (m_itemViewLength == ITEM_VIEW_LENGTH_UNSET) { // calculate error
			loadThumbnailAsync(0, 0);
			return;
		}

		int scrollviewLength = vertical ? _scrollView.getHeight() : _scrollView.getWidth();
		m_viewItems = (int)Math.ceil(scrollviewLength / m_itemViewLength);
	}

	@Override
	public void onScrollViewScrollChanged( int l, int t, int ol, int ot){

		if( ((NtItemListScrollView)_scrollView).isVertical()){
			l = t;
			ol = ot;
		}

		if( l == ol) return;

		int count = getCount();
		if( count <= 0) return;

		settingItemViewLengthAndViewItems(false);
		// The visible range starts one item before the first fully scrolled-to item. For example,
		// offset 4800 with 240 px items gives 20 - 1 = 19, and 4 visible items make the last index
		// 23, capped at count - 1.
		int firstViewItem = Math.max((int)Math.floor(l/m_itemViewLength)-1, 0);
		int lastViewItem = Math.min(firstViewItem + m_viewItems, count - 1);
		// On the first call the window is found by walking outward from the first visible index to
		// the nearest purged child on each side, or to the list ends.
		if( m_loadedStart == POSITION_ERROR) {
			for( int i = firstViewItem; 0 <= i; i--) {
				NtItemListItemContainer item = getViewAt( i);
				m_loadedStart = i;
				if( item != null && item.isPurged()) {
					break;
				}
			}
			for( int i = firstViewItem; i < count; i++) {
				NtItemListItemContainer item = getViewAt( i);
				m_loadedEnd = i;
				if( item != null && item.isPurged()) {
					break;
				}
			}
		}

		final int threshold = PURGE_THRESHOLD;

		// Moving forward: with first 19 and threshold 5, adjustTop is 14, and if m_loadedStart is
		// below 9 everything from it through 13 is purged. Items up to the last visible index plus
		// 10 are then loaded, for example 23 + 10 = 33, capped at count.
		if( ol < l) {
			// 進む方向にスクロール
			int adjustTop = firstViewItem - threshold;
			if( m_loadedStart < adjustTop - threshold) {
				int start = Math.max(0, Math.min(adjustTop - 1, count - 1));
				if( m_loadedStart != start) {
					purgeThumbnailAsync(m_loadedStart, start);
					adjustTop = start + 1;
					m_loadedStart = adjustTop;
				}

			}
			int adjustBottom = lastViewItem + threshold;
			if( m_loadedEnd < adjustBottom) {
				int start = Math.max(m_loadedEnd, adjustTop);
				int end = Math.max(0, Math.min(adjustBottom + threshold, count));
				if( start != end){
					loadThumbnailAsync(start, end);
					m_loadedEnd = end;
				}
			}
		} else {
			// 戻る方向にスクロール
			int adjustBottom = lastViewItem + threshold;
			// Moving back: with last 23, adjustBottom is 28. If m_loadedEnd is past 33, indexes 28
			// through m_loadedEnd are purged and the end becomes 27. Items from adjustTop minus 5
			// up to the current start are then loaded.
			if( adjustBottom + threshold < m_loadedEnd) {
				int start = Math.max(0, Math.min(m_loadedEnd, count - 1));
				if( adjustBottom != start){
					purgeThumbnailAsync(adjustBottom, start);
					adjustBottom--;
					m_loadedEnd = adjustBottom;
				}
			}
			int adjustTop = firstViewItem - threshold;
			if( adjustTop < m_loadedStart) {
				int start = Math.max(0, Math.min(adjustTop - threshold, count - 1));
				int end = Math.min(m_loadedStart, adjustBottom);
				if( start != end){
					loadThumbnailAsync(start, end);
					m_loadedStart = start;
				}
			}
		}
	}

	/**
	 * The range is inclusive. Children past the end are null and skipped, as are the dragged item
	 * and items already purged. Purging runs on the UI thread after a hop through the background
	 * queue.
	 */
	private void purgeThumbnailAsync(final int start, final int end) {
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
			@Override
			public void run() {

				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						for (int i = start; i <= end; i++) {
							if (i != m_dragItemPosition) {
								NtItemListItemContainer item = getViewAt(i);
								if (item != null && !item.isPurged()) {
									item.purge();
								}
							}
						}
					}
				});

			}});
	}

	/**
	 * The inclusive range is scanned on a background thread, and each purged item is reloaded
	 * through the adapter on the UI thread. The adapter check covers a destroy that happens
	 * between posting and running.
	 */
	private void loadThumbnailAsync( final int start, final int end) {
		CmTaskManager.getInstance().requestRunOnBackground( new Runnable() {
			@Override
			public void run() {

				for (int i = start; i <= end; i++) {
					final NtItemListItemContainer item = getViewAt(i);
					if (item != null && item.isPurged()) {
						CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								if (_adapter != null)
									_adapter.toItemLoaded(item);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Item 0 must be loaded to measure a length. Until it is, item 0 is requested once and the
	 * method retries every 100 ms. For example, start 10 with a 1000 px viewport and 240 px items
	 * gives end 4 + 10 + 1 + 5 = 20 and first 5, so items 5 to 20 load, clamped to valid indexes.
	 */
	protected void loadThumbnail(final int start, final boolean isCallInner) {
		if (m_isDestroyed) {
			return;
		}

		int maxIndex = _adapter.getCount();
		if( maxIndex <= 0) return;

		NtItemListItemContainer item = getViewAt(0);
		if( item == null || item.isPurged()) {
			if( !isCallInner) {
				loadThumbnailAsync(0, 0);
			}

			CmTaskManager.getInstance().requestRunOnBackground( new Runnable() {
				@Override
				public void run() {
					loadThumbnail(start, true);
				}
			}, 100, null);
			return;
		}

		boolean vertical = ((NtItemListScrollView)_scrollView).isVertical();
		int itemLength = (vertical ? item.getHeight() : item.getWidth());
		if( itemLength == 0) {
			itemLength = dpToPx(THUMBNAIL_SIZE);
		}
		int scrollviewLength = vertical ? _scrollView.getHeight() : _scrollView.getWidth();

		int end = (int)Math.ceil(scrollviewLength / itemLength) + start + 1;
		int first = start - PURGE_THRESHOLD;
		end += PURGE_THRESHOLD;
		// make sure it fits the range
		int fixedStart = Math.max(0, Math.min(first, maxIndex - 1));
		int fixedEnd = Math.max(0, Math.min(end, maxIndex - 1));

		loadThumbnailAsync(fixedStart,fixedEnd);
	}

	/**
	 * Debug aid that shows the loaded window, scroll distance, cached sizes and the indexes of
	 * loaded children in a long Toast.
	 */
	protected void logPurgeInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("unpurged :" + m_loadedStart + "-" + m_loadedEnd + "\n");
		builder.append("scroll   :" + ((NtItemListScrollView)_scrollView).getDistance() + "\n");
		builder.append("viewItems:" + m_viewItems + "\n");
		builder.append("itemLen  :" + m_itemViewLength + " (" + pxToDp(m_itemViewLength) + "dp)\n");

		int count = getCount();
		builder.append("now loaded:");
		for(int i = 0; i < count; i++){
			NtItemListItemContainer item = (NtItemListItemContainer)_listView.getChildAt(i);
			if(item == null )
				continue;
			if( item.isPurged())
				continue;
			builder.append(i);
			builder.append(",");
		}
		Toast toast = Toast.makeText(getActivity(), builder.toString(),Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The list is made at least as large as the viewport, and the cached item length and visible
	 * count are recomputed for the new size.
	 */
	public void onScrollViewSizeChanged( int width, int height, int oldw, int oldh){
		_listView.setMinimumWidth( width);
		_listView.setMinimumHeight( height);

		settingItemViewLengthAndViewItems(true);
	}

	//---------------------------------------------------------------------------------------------
	// others
	//---------------------------------------------------------------------------------------------
	protected int pointToPosition( int x, int y){

		if( _listView == null) return POSITION_ERROR;

		// Any point with x or y at or below zero counts as before the first item, whatever the
		// orientation.
		if( x <= 0 || y <= 0){
			return POSITION_FIRST_OUTER;
		}

		Rect rectangle = new Rect();
		// Children are searched from last to first by their hit rects in list coordinates. A point
		// in a gap between items, or past the last one, falls through to POSITION_LAST_OUTER.
		for( int i = getCount() - 1; 0 <= i; i--){
			_listView.getChildAt( i).getHitRect( rectangle);

			if( rectangle.contains( x, y)){
				return i;
			}
		}

		return POSITION_LAST_OUTER;
	}
}
