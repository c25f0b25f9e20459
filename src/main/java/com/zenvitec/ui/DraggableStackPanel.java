/*
 * Lays out a list of views inside a FrameLayout as one row, or one column when mVertical is set.
 * Each view's x/y is set from the summed sizes and margins of the views before it, and the user
 * can reorder the views by dragging. The panel keeps its own ordered list, mChildren, and all
 * positioning follows that list rather than the container's child order. A drag runs dragBegin,
 * then any number of drag calls, then dragEnd or dragCancel. The inner DragInfo holds the drag
 * state and animates the other views aside, and the list is reordered and the drop listener told
 * only when dragEnd commits. Layout changes of the container or of any registered child trigger
 * repositioning.
 */
package com.zenvitec.ui;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.zenvitec.cm.PointUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ドラッグ&amp;ドロップが可能なViewのスタックパネルです。
 */
public class DraggableStackPanel implements IDraggableContainer{

	/**
	 * Length in milliseconds of the slide animations that move items aside during a drag.
	 */
	private static final int ANIM_DURATION = 150;

	/**
	 * Held weakly, so the listener can be collected unless the caller keeps its own reference;
	 * passing null to setOnItemDropListener clears it.
	 */
	private WeakReference<OnItemDropListener> mDropListener = null;
	/**
	 * Slot order of the items: index n is slot n along the stacking axis, and all position math
	 * reads sizes through this list.
	 */
	private ArrayList<View> mChildren;
	/**
	 * Weak reference; once it is collected, the public mutators return without effect and
	 * getContainer returns null.
	 */
	private WeakReference<FrameLayout> mContainer = null;
	/**
	 * Non-null only between dragBegin and dragEnd or dragCancel; isDragging reports its presence,
	 * and it makes a second dragBegin throw.
	 */
	private DragInfo	mDragInfo = null;
	/**
	 * Chooses the axis: true stacks along y using heights and top/bottom margins, false stacks
	 * along x using widths and left/right margins.
	 */
	private boolean		mVertical = false;

	/**
	 * Shared scratch objects: getPosition returns mPos1 and getViewMargin fills mRect1, so each
	 * returned value must be read before the next call overwrites it.
	 */
	PointF	mPos1 = new PointF();
	RectF	mRect1 = new RectF();

	//-----------------------------------------------------------------------------------------------------
	public DraggableStackPanel( FrameLayout container ) {
		mContainer = new WeakReference<FrameLayout>(container);

		mChildren = new ArrayList<View>();

		// Repositions every item after the container is laid out again, because the sizes read
		// through getWidth and getHeight come from layout.
		container.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// A start of 0 with -1 as the end means every item through the last.
				reposition( 0, -1 );
			}
		});
	}

	//-----------------------------------------------------------------------------------------------------
	public FrameLayout getContainer(){
		return mContainer.get();
	}

	//-----------------------------------------------------------------------------------------------------
	private OnItemDropListener getDropListener(){
		return mDropListener != null ? mDropListener.get() : null;
	}

	//-----------------------------------------------------------------------------------------------------
	public boolean isDragging(){
		return mDragInfo != null;
	}

	//-----------------------------------------------------------------------------------------------------
	public boolean dragBegin( View target, PointF startPos ){

		FrameLayout container = getContainer();
		if( container == null ){
			return false;
		}
		// Counts the container's views rather than mChildren; a single item has nowhere to move.
		if( container.getChildCount() <= 1 ){
			return false;
		}
		if( mDragInfo != null ){
			// Only one drag can run at a time; the previous drag must be ended or cancelled first.
			throw new IllegalStateException("DraggableStackPanel: beginDrag() : beginDrag called during other item being dragged." );
		}

		// DragInfo snapshots the boundaries of every item at this moment and works from that
		// snapshot for the rest of the drag.
		mDragInfo = new DragInfo( target, startPos );
		// Half alpha marks the dragged view; the private dragEnd restores full alpha for both
		// commit and cancel.
		target.setAlpha(0.5f);

		return true;
	}

	//-----------------------------------------------------------------------------------------------------
	public void drag( View target, PointF newPos  ){
		// Calls for any view other than the one passed to dragBegin are ignored.
		if( mDragInfo == null || !mDragInfo.check(target) ){
			return;
		}
		mDragInfo.dragTo(newPos);
	}

	//-----------------------------------------------------------------------------------------------------
	private boolean moveChildInList( int fromIndex, int toIndex ){
		if( fromIndex == toIndex ){
			return false;
		}
		// Removing first and then inserting leaves the view at toIndex in the final list; for
		// example, [A,B,C] moved from 0 to 2 becomes [B,C] and then [B,C,A].
		View view = mChildren.remove(fromIndex);
		mChildren.add(toIndex, view);
		return true;
	}

	//-----------------------------------------------------------------------------------------------------
	private void dragEnd( View target, PointF endPos, boolean decide ){

		FrameLayout container = getContainer();

		// A mismatched target returns without clearing the drag, so the real target's drag stays
		// active.
		if( mDragInfo != null && mDragInfo.check(target) == false ){
			return;
		}
		if( mDragInfo == null ){
			return;
		}
		if( decide ){

			if( endPos != null ) {
				// Sends the final pointer position through the same boundary test as drag, so To()
				// reflects where the view was released.
				mDragInfo.dragTo(endPos);
			}

			// mChildren is not reordered during the drag; only here does the list change to match
			// the slot DragInfo settled on.
			int fromIndex = mDragInfo.From();
			int toIndex   = mDragInfo.To();

			if( fromIndex != toIndex ){
				moveChildInList( fromIndex, toIndex );
				OnItemDropListener dropListener = getDropListener();
				if( dropListener != null ){
					dropListener.onItemMoved(target, fromIndex, toIndex);
				}
			}
		}

		// Reached on both commit and cancel; the full reposition then places every view, including
		// the dragged one, at the slot its list index now gives.
		mDragInfo = null;
		target.setAlpha(1.0f);

		reposition( 0, -1 );
	}

	//-----------------------------------------------------------------------------------------------------
	public void dragEnd( View target, PointF endPos ){
		// Commits the drop; a null endPos keeps the last position passed to drag.
		dragEnd( target, endPos, true );
	}

	//-----------------------------------------------------------------------------------------------------
	public void dragCancel( View target ){
		// Ends the drag without changing the list, so the reposition in dragEnd returns every view
		// to its original slot.
		dragEnd( target, null, false );
	}

	//-----------------------------------------------------------------------------------------------------
	public ViewGroup asView() {
		return getContainer();
	}

	//-----------------------------------------------------------------------------------------------------
	public void setOnItemDropListener( OnItemDropListener lis ){
		if( lis != null ){
			mDropListener = new WeakReference<OnItemDropListener>( lis );
		} else {
			mDropListener = null;
		}
	}

	//-----------------------------------------------------------------------------------------------------
	private RectF getViewMargin( View target, RectF r ){
		// Packs the four margins into a RectF as plain numbers rather than a rectangle; the cast
		// requires FrameLayout.LayoutParams.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
		r.left = params.leftMargin;
		r.top = params.topMargin;
		r.right = params.rightMargin;
		r.bottom = params.bottomMargin;
		return r;
	}

	//-----------------------------------------------------------------------------------------------------
	private PointF getPosition( int index, View target, PointF r ){
		// An index equal to the size is allowed and means the slot just after the last item.
		if( index > mChildren.size() ){
			throw new IndexOutOfBoundsException("DraggableStackPanel:getPosition() count=" +
							mChildren.size() + " index=" + index );
		}

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
		// Starts from the target's own leading margins and then adds each earlier item's full
		// extent, margins included; horizontally, two earlier items 100 wide with zero margins put
		// index 2 at x = 200.
		PointUtils.set( r, params.leftMargin, params.topMargin );

		for( int n = 0; n < index; n++ ){
			View v = mChildren.get(n);
			RectF margin = getViewMargin(v, mRect1);
			if( mVertical ){
				r.y += v.getHeight() + margin.top + margin.bottom;
			} else {
				r.x += v.getWidth() + margin.left + margin.right;
			}
		}
		return r;
	}

	//-----------------------------------------------------------------------------------------------------
	private void reposition( int fromIndex, int toIndex ){
		// A negative or too-large toIndex means through the last item, and toIndex is inclusive.
		int max = toIndex;
		if( max < 0 || max >= mChildren.size() ){
			max = mChildren.size() - 1;
		}
		// With an empty list max is -1, so the loop does nothing; a fromIndex past the end also
		// does nothing.
		for( int n = fromIndex; n <= max; n++ ){
			View view = mChildren.get(n);
			PointF pos = getPosition( n, view, mPos1 );
			view.setX(pos.x);
			view.setY(pos.y);
		}
	}

	//-----------------------------------------------------------------------------------------------------
	private int findChild( View target ){
		return mChildren.indexOf(target);
	}

	//-----------------------------------------------------------------------------------------------------
	private boolean containsChild( View target ){
		return mChildren.contains(target);
	}

	//-----------------------------------------------------------------------------------------------------
	private void onItemSizeChanged( View target ){
		int index = findChild(target);
		if( index < 0 ){
			return;
		}
		// Items before the changed one keep their positions, so only it and the items after it are
		// recomputed.
		reposition( index, -1 );
	}

	//-----------------------------------------------------------------------------------------------------
	public View getChildAt( int index ){
		if( index < 0 || index >= mChildren.size() ){
			throw new IndexOutOfBoundsException("DraggableStackPanel:setChildAt() count=" +
							mChildren.size() + " index=" + index );
		}
		return mChildren.get(index);
	}

	private OnItemLayoutChangedListener	mOnItemLayoutChanged = null;

	//-----------------------------------------------------------------------------------------------------
	private OnItemLayoutChangedListener getOnItemLayoutChangedListener(){
		// Created once and reused so that removeOnLayoutChangeListener receives the same instance
		// that was added.
		if( mOnItemLayoutChanged == null ){
			mOnItemLayoutChanged = new OnItemLayoutChangedListener();
		}
		return mOnItemLayoutChanged;
	}

	//-----------------------------------------------------------------------------------------------------
	public View setChildAt( int index, View target ){
		FrameLayout container = getContainer();
		if( container == null ){
			return null;
		}
		if( index < 0 || index >= mChildren.size() ){
			throw new IndexOutOfBoundsException("DraggableStackPanel:setChildAt() count=" +
							mChildren.size() + " index=" + index );
		}
		// A view implementing IDraggableItem is told which panel it belongs to.
		if( target instanceof IDraggableItem ){
			((IDraggableItem)target).setDraggableContainer(this);
		}

		// The old view loses the shared listener and leaves the container before the new view
		// takes its slot, so the old view's later layouts no longer trigger repositioning.
		View prev = mChildren.remove(index);
		prev.removeOnLayoutChangeListener( getOnItemLayoutChangedListener() );
		container.removeView(prev);

		target.addOnLayoutChangeListener( getOnItemLayoutChangedListener()  );
		mChildren.add(index, target);
		container.addView(target);

		PointF pos = getPosition( index, target, mPos1 );
		target.setX(pos.x);
		target.setY(pos.y);

		// Only the items after the replaced slot move, since the new view's extent may differ from
		// the old one's.
		reposition( index + 1, -1 );

		return prev;
	}

	//-----------------------------------------------------------------------------------------------------
	public int getChildCount(){
		return mChildren.size();
	}

	//-----------------------------------------------------------------------------------------------------
	public void addChild( View target ){
		FrameLayout container = getContainer();
		if( container == null ){
			return;
		}
		if( target instanceof IDraggableItem ){
			((IDraggableItem)target).setDraggableContainer(this);
		}
		target.addOnLayoutChangeListener( getOnItemLayoutChangedListener()  );

		mChildren.add(target);
		container.addView(target);

		PointF pos = getPosition( mChildren.size(), target, mPos1 );
		target.setX(pos.x);
		target.setY(pos.y);
	}

	//-----------------------------------------------------------------------------------------------------
	public void insertChild( int index, View target ){
		FrameLayout container = getContainer();
		if( container == null ){
			return;
		}
		if( target instanceof IDraggableItem ){
			((IDraggableItem)target).setDraggableContainer(this);
		}
		target.addOnLayoutChangeListener( getOnItemLayoutChangedListener() );

		// The index follows ArrayList.add bounds (0 to size); out of range, it throws before the
		// view reaches the container.
		mChildren.add(index, target);
		container.addView(target);

		PointF pos = getPosition( index, target, mPos1 );
		target.setX(pos.x);
		target.setY(pos.y);

		// Every item after the inserted view shifts by the inserted view's extent.
		reposition( index + 1, -1 );
	}

	//-----------------------------------------------------------------------------------------------------
	public void moveChild( int fromIndex, int toIndex ){
		// No bounds check is made here, so ArrayList throws on an out-of-range index; only the
		// span between the two indices changes slot, so only that span is repositioned.
		moveChildInList(fromIndex, toIndex);
		reposition( Math.min( fromIndex, toIndex ), Math.max( fromIndex, toIndex ) );
	}

	//-----------------------------------------------------------------------------------------------------
	public void removeChild( int index ){
		FrameLayout container = getContainer();
		if( container == null ){
			return;
		}
		// Out-of-range indices are ignored, including the -1 that removeChild(View) passes for a
		// view not in the list.
		if( index < 0 || index >= mChildren.size() ){
			return;
		}

		View view = mChildren.remove( index );
		view.removeOnLayoutChangeListener( getOnItemLayoutChangedListener()  );

		container.removeView( view );
		// Items from the removed slot onward move up to close the gap.
		reposition( index, -1 );
	}

	//-----------------------------------------------------------------------------------------------------
	public void removeChild( View target ){
		removeChild( findChild(target) );
	}

	//-----------------------------------------------------------------------------------------------------
	public void removeAllChildren(){
		// Removes from the end so the remaining indices stay valid while the list shrinks.
		for( int n = mChildren.size() - 1; n >= 0; n-- ){
			removeChild(n);
		}
	}

	//=====================================================================================================
	class DragInfo {
		private View	mTarget;
		private int		mFromIndex;
		private int		mCurrentIndex;
		/**
		 * Pointer coordinate on the stacking axis at dragBegin; each later position becomes a
		 * delta against it.
		 */
		private float	mStartPos;
		/**
		 * Centre of the dragged box on the stacking axis at its original slot; shifted by the same
		 * delta, it is what the code compares against the item boundaries.
		 */
		private float	mPivot;
		/**
		 * A tenth of the dragged item's extent; it gives hysteresis around each boundary and sets
		 * how far the box may overshoot either end. A 100 px item gives 10.
		 */
		private float	mDragMargin;
		/**
		 * Original slot coordinate of the dragged view; the view is placed at this value plus the
		 * pointer delta.
		 */
		private float	mOrgTargetPos;
		private float	mSensePos[];	// mSensePos[j] は j 番目の項目と j+1 番目の項目の境界
		/**
		 * Farthest slot start before the margin is added, taken from the end of the second-to-last
		 * item.
		 */
		private float	mMaxPos;

		public int From(){
			return mFromIndex;
		}
		public int To(){
			return mCurrentIndex;
		}
		public boolean check( View target ){
			return target == mTarget;
		}

		//---------------------------------------------------------------------------------------------
		public DragInfo( View target, PointF pos ){
			int count = getChildCount();
			if( count < 2 ){
				throw new IllegalStateException("DraggableStackPanel.DragInfo " +
						"cannot begin drag and drop: few items.");
			}

			mTarget = target;
			mFromIndex = findChild(target);
			mCurrentIndex = mFromIndex;
			// orgPos0 is mPos1 itself, so the branch below reads it in full before the loop calls
			// getPosition again and overwrites it.
			PointF	orgPos0 = getPosition( mFromIndex, target, mPos1 );

			float h;
			if( mVertical ){
				mStartPos = pos.y;
				h = getItemHeight(target);
				mPivot = orgPos0.y + h / 2f;
				mDragMargin = h / 10; // drag margin
				mOrgTargetPos = orgPos0.y;
			} else {
				mStartPos = pos.x;
				h = getItemWidth(target);
				mPivot = orgPos0.x + h / 2f;
				mOrgTargetPos = orgPos0.x;
			}
			mDragMargin = h / 10; // drag margin

			// One boundary at the end of each item; three items 100 wide with no margins give
			// [100, 200, 300].
			mSensePos = new float[count];
			for( int n = 0; n < count; n++ ){
				View v = getChildAt(n);
				if( mVertical ){
					mSensePos[n] = getPosition( n, v, mPos1 ).y + getItemHeight(v);
				} else {
					mSensePos[n] = getPosition( n, v, mPos1 ).x + getItemWidth(v);
				}
			}

			mTarget.bringToFront(); // 選択ボックスを最前面に移動
			// In that example mMaxPos is 200, the start of the last slot, so limitMovePos keeps
			// the dragged box's x within [-10, 210].
			mMaxPos = mSensePos[count-2];
		}

		//---------------------------------------------------------------------------------------------
		private float limitMovePos( float reqPos )
		{
			// 有効な移動位置に収める
			if( reqPos < -mDragMargin ){
				reqPos = -mDragMargin;
			}
			if( reqPos > mMaxPos + mDragMargin ){
				reqPos = mMaxPos + mDragMargin;
			}
			return reqPos;
		}

		//---------------------------------------------------------------------------------------------
		public void dragTo( PointF pos ){

			float delta;
			if( mVertical ){
				delta = pos.y - mStartPos;
				mTarget.setY( limitMovePos(mOrgTargetPos+delta) );
			} else {
				delta = pos.x - mStartPos;
				mTarget.setX( limitMovePos(mOrgTargetPos+delta) );
			}

			// In the three-item example with item 0 dragged, mPivot is 50, so a pointer delta of
			// 70 gives a pivot of 120.
			float pivot = mPivot + delta;

			// ドラッグ対象ボックスの中心アンカー位置のマージンに収める
			// 現在のボックスより前のボックスの左端のマージンよりpivotが小さい時
			for( int n = 0; n < mCurrentIndex; n++ ){
				// Scans from the front, so the earliest boundary the pivot has crossed backwards
				// by more than the margin wins, and the box can jump several slots in one call.
				float leftMargin = mSensePos[n] - mDragMargin;
				if( pivot < leftMargin ){

					// ドラッグボックスのmFromIndex からn番目へ移動
					if( mCurrentIndex != n ) {
						repositionOnDragging( n );
					}					
					return;
				}
			}

			// 現在のボックスより後ろの左端のマージンよりpivotが大きい時
			int count = getChildCount();
			// Scans from the back. In the example, pivot 120 fails for n=2 (200+10 = 210) and
			// passes for n=1 (100+10 = 110), so the box moves to slot 1. If neither loop matches,
			// the slot stays the same.
			for( int n = count - 1; n > mCurrentIndex; n-- ){
				float leftMargin = mSensePos[n-1] + mDragMargin;
				if( pivot > leftMargin ){

					// ドラッグボックスのmFromIndex からn番目へ移動
					if( mCurrentIndex != n ){
						repositionOnDragging( n );
					}					
					return;
				}
			}
		}

		private void repositionOnDragging( int toIndex ){

			float boxSize;
			if( mVertical ){
				boxSize = getItemHeight(mTarget);
			} else {
				boxSize = getItemWidth(mTarget);
			}

			// Only the items between the original slot and the new slot shift by the dragged box's
			// size; every other item goes back to its original slot, which undoes earlier shifts
			// when the drag reverses.
			int minIndex = Math.min( mFromIndex, toIndex );
			int maxIndex = Math.max( mFromIndex, toIndex );
			int count = getChildCount();

			for( int n = 0; n < count; n++ ){
				if( n == mFromIndex ){
					continue;
				}				
				int na = n;
				View b = getChildAt(n);
				// mChildren keeps its order during the drag, so getPosition still gives each
				// item's original slot as the base.
				PointF pos = getPosition( n, b, mPos1 );
				float np = mVertical ? pos.y : pos.x;

				if( minIndex <= n && n <= maxIndex ){
					if( n < mFromIndex ){
						np += boxSize;
						// na is the slot the item will occupy, and its boundary is stored under
						// that slot.
						na = n + 1;
					} else if( n > mFromIndex ) {
						np -= boxSize;
						na = n - 1;
					}
				}
				if( mVertical ){

					// The start value is read with getY, the same axis the animation sets.
					final float fromY = b.getY();
					// Animates only the items whose current coordinate differs from the target,
					// starting from where they are now, so a shift still in progress is picked up.
					if( fromY != np ){
						ValueAnimator by = ValueAnimator.ofFloat( fromY, np );
						by.setDuration(ANIM_DURATION);
						by.setInterpolator(new AccelerateDecelerateInterpolator());
						final View boxY = b;
						by.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								float f = (Float)animation.getAnimatedValue();
								boxY.setY(f);
							}
						});
						by.start();
					}

					mSensePos[na] = np + getItemHeight(b);
				} else {

					final float fromX = b.getX();
					if( fromX != np ){
						ValueAnimator bx = ValueAnimator.ofFloat( fromX, np );
						bx.setDuration(ANIM_DURATION);
						bx.setInterpolator(new AccelerateDecelerateInterpolator());
						final View boxX = b;
						bx.addUpdateListener( new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								float f = (Float)animation.getAnimatedValue();
								boxX.setX(f);
							}
						});
						bx.start();
					}
					mSensePos[na] = np + getItemWidth(b);
				}
			}

			// In the example, moving item 0 to slot 1 slides item 1 from 100 to 0 and stores
			// boundary 100 at slot 0, while item 2 keeps 300; here slot 1 gets 100 + 100 = 200.
			if( toIndex == 0 ){
				mSensePos[toIndex] =  boxSize;
			} else {
				mSensePos[toIndex] =  mSensePos[toIndex-1] + boxSize;
			}
			// Later drag calls compare against the boundaries around this new slot.
			mCurrentIndex = toIndex;
		}

		/**
		 * Full extent along x with both margins; getItemHeight does the same along y. Both require
		 * FrameLayout.LayoutParams.
		 */
		private float getItemWidth(View target) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
			return target.getWidth() + params.leftMargin + params.rightMargin;
		}

		private float getItemHeight(View target) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
			return target.getHeight() + params.topMargin + params.bottomMargin;
		}
	}

	//-----------------------------------------------------------------------------------------------------
	private class OnItemLayoutChangedListener implements View.OnLayoutChangeListener
	{
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			// Runs for every registered item, so a size change in one item moves it and all the
			// items after it.
			onItemSizeChanged( v );
		}
	}
}
