/*
 * Shows a scrollable grid of shape and line-arrow previews drawn in a caller's pen style, and
 * reports which shape the user taps. createContents copies the style and installs a fresh inner
 * grid view, which reads the style back through its owner on every draw. The grid works out its
 * column and row counts from its width in onLayout and onMeasure; onDraw and the tap handler both
 * rely on those counts. createContents must run before setSelectedListener, because the listener
 * is stored on the grid view that createContents creates, and each later createContents call
 * replaces that view with one that has no listener.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExamples;

import java.util.List;

/**
 * Scroll container holding exactly one grid view, which is added in createContents.
 */
public class UiShapeSelectionView extends ScrollView {
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int[] ShapeListing = {
			DrUtShapeExampleType.RECTANGLE_1.intValue(),
			DrUtShapeExampleType.CIRCLE_1.intValue(),
			DrUtShapeExampleType.TRIANGLE_2.intValue(),
			DrUtShapeExampleType.STAR_1.intValue(),
			DrUtShapeExampleType.RECTANGLE_2.intValue(),
			DrUtShapeExampleType.TRIANGLE_1.intValue(),
			DrUtShapeExampleType.BLOCK_ARROW_2.intValue(),
			DrUtShapeExampleType.BLOCK_ARROW_3.intValue(),
			DrUtShapeExampleType.CIRCLE_2.intValue(),
			DrUtShapeExampleType.BALLOON_1.intValue(),
			DrUtShapeExampleType.BALLOON_2.intValue(),
			DrUtShapeExampleType.LINE_ARROW.intValue(),
			(DrUtShapeExampleType.LINE_ARROW.intValue() + 1),
			(DrUtShapeExampleType.LINE_ARROW.intValue() + 2),
			(DrUtShapeExampleType.LINE_ARROW.intValue() + 3),
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// static interfaces
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public interface IShapeSelected {
		/**
		 * Receives the DrUtShapeExampleType int value of the tapped cell, or for the last four
		 * cells LINE_ARROW's value plus 1 to 3.
		 */
		void onShapeSelected(int shapeType);
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// private member...
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private Context mContext;
	/**
	 * Private copy of the style passed to createContents; the grid reads its line width, dash,
	 * colors, alpha and fill settings on every draw.
	 */
	private NtPenStyle mStyle = null;

	/**
	 * Null until createContents runs; replaced on each later call.
	 */
	private UiShapeListView mContentView; // detail contents of this view is listview

	/*
	 * 
	 * Constructer
	 */
	public UiShapeSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		mContext = context;
	}

	public UiShapeSelectionView(Context context) {
		this(context, null);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listview class..
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private class UiShapeListView extends View {
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// private members..
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

		UiShapeSelectionView mOwner;

		/**
		 * Recomputed in onLayout; onDraw uses it to wrap rows and onTouchEvent to bound column
		 * hits.
		 */
		private int mColumnCount = 5;
		/**
		 * Recomputed in onLayout as ceil(item count / columns); onTouchEvent rejects rows at or
		 * past it.
		 */
		private int mRowCount = 6;
		/**
		 * Index into ShapeListing of the last selection, or -1.
		 */
		private int mSelected = -1;
		/**
		 * One Paint shared by fill, stroke and arrow drawing for every cell, so per-cell settings
		 * such as the dash effect must be reset after use.
		 */
		private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		// events...
		IShapeSelected mSelectedListener = null;

		// List display placements
		private int mCellWidth = 56;
		private int mCellHeight = 56;
		private int mCellHorzSpacing = 30;
		private int mCellVertSpacing = 25;
		private int mSideMargin = 20;
		private int mTopMargin = 20;
		private RectF frectWork = new RectF();
		private RectF border = new RectF();

		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// contructers..
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		public UiShapeListView(Context context) {
			super(context);
			// View has no setFillViewport, so this call goes to the enclosing scroll view, letting
			// the grid stretch to fill the viewport.
			setFillViewport(true);

			Resources res = getResources();

			// Dimension resources replace the pixel defaults in the field initializers.
			mCellWidth = res.getDimensionPixelSize(R.dimen.ShapeListCellWidth);
			mCellHeight = res.getDimensionPixelSize(R.dimen.ShapeListCellHeight);
			mCellHorzSpacing = res.getDimensionPixelSize(R.dimen.ShapeListCellHorzSpacing);
			mCellVertSpacing = res.getDimensionPixelSize(R.dimen.ShapeListCellVertSpacing);
			mSideMargin = res.getDimensionPixelSize(R.dimen.ShapeListSideMargin);
			mTopMargin = res.getDimensionPixelSize(R.dimen.ShapeListTopMargin);
		}

		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// public methods
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		public void setSelectedListener(IShapeSelected selectListener) {
			mSelectedListener = selectListener;
		}

		public void createContent(UiShapeSelectionView owner) {
			mOwner = owner;
		}
		
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// overloaded methods
		// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// Columns are how many (cell + spacing) strides fit in the width left after one side
			// margin; adding one spacing counts the last cell, which needs no trailing gap.
			float screenWidth = getWidth();
			screenWidth -= mSideMargin; // take account of margins
			mColumnCount = CmUtils.toInt((screenWidth + mCellHorzSpacing)
					/ (float) (mCellWidth + mCellHorzSpacing), 1);
			int listItemCount = ShapeListing.length;
			// Ceiling division: with 15 items and 4 columns, (15 + 3) / 4 = 4 rows.
			mRowCount = (listItemCount + mColumnCount - 1) / mColumnCount;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width comes from the parent spec; only the height is replaced below.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// As tall as the rows that onLayout counts for this width, so the scroll view can
			// scroll to rows below a shorter viewport.
			int columns = Math.max(1, CmUtils.toInt((getMeasuredWidth() - mSideMargin + mCellHorzSpacing)
					/ (float) (mCellWidth + mCellHorzSpacing), 1));
			// Math.max above keeps columns at 1 or more so this division cannot be by zero.
			int rows = (ShapeListing.length + columns - 1) / columns;
			// For example, a 20 px top margin and 4 rows of 56 + 25 px give 20 + 4 * 81 = 344 px,
			// which resolveSize then fits to the height spec.
			setMeasuredDimension(getMeasuredWidth(), resolveSize(mTopMargin + rows * (mCellHeight + mCellVertSpacing), heightMeasureSpec));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mColor.setColor(Color.WHITE);
			// White background covering the whole grid, including parts scrolled out of view.
			canvas.drawRect(0, 0, getWidth(), getHeight(), mColor);

			// frectWork is border inset by 1 px on each side, so it is cellWidth - 2 wide; only
			// the fill gradient uses it, while paths and arrows use border.
			frectWork.left = mSideMargin + 1;	// 1 is magic number
			frectWork.top = mTopMargin + 1;
			border.left = mSideMargin;			// margin
			border.top = mTopMargin;
			// ii is advanced in the row-wrap test at the bottom of the body, not in the loop
			// header.
			for (int ii = 0; ii < ShapeListing.length;) {
				frectWork.right = frectWork.left + mCellWidth - 2;
				frectWork.bottom = frectWork.top + mCellHeight - 2;
				border.right = border.left + mCellWidth;
				border.bottom = border.top + mCellHeight;

				// UIUtils.isLineArrow decides whether a cell is drawn as a closed shape path or as
				// a line arrow.
				if (UIUtils.isLineArrow(ShapeListing[ii]) == false) {

					// Fallback used when the lookup loop below finds no enum value matching the
					// listed int.
					DrUtShapeExampleType shapeType = DrUtShapeExampleType.TRIANGLE_1;
					RectEx rect = new RectEx(border);

					// Stroke width is clamped to 0.5..9 so thin or very thick pen styles still
					// give a readable preview.
					float w = mOwner.mStyle.lineWidth;
					if (w <= 0.5f) {
						w = 0.5f;
					} else if (w > 9.0f) {
						w = 9.0f;
					}

					// Dash length grows with the clamped width, for example w = 3 falls in the (2,
					// 4] band and gives 6 on, 6 off; with no lineDash the stroke stays solid.
					float[] dashIntervals = null;
					if (mOwner.mStyle.lineDash != null) {
						dashIntervals = new float[2];
						if (w <= 0.5f) {
							dashIntervals[0] = 2;
							dashIntervals[1] = 2;
						} else if (w <= 2f) {
							dashIntervals[0] = 4;
							dashIntervals[1] = 4;
						} else if (w <= 4f) {
							dashIntervals[0] = 6;
							dashIntervals[1] = 6;
						} else if (w <= 8f) {
							dashIntervals[0] = 12;
							dashIntervals[1] = 12;
						} else {
							dashIntervals[0] = 14;
							dashIntervals[1] = 14;
						}
					}

					// Linear search maps the stored int back to its enum constant.
					for (int jj = 0; jj < DrUtShapeExampleType.values().length; jj++) {
						if (DrUtShapeExampleType.values()[jj].intValue() == ShapeListing[ii]) {
							shapeType = DrUtShapeExampleType.values()[jj];
							break;
						}
					}

					/*
					 * TRIANGLE_1 とかのパスを boundで 作る。
					 */
					Path path = DrUtShapeExamples.createPathForType(shapeType, rect);
					
					// Fill is drawn only when the style is a fill type, its fillType is not "none"
					// and it has a fill color list; otherwise only the outline is drawn.
					if ( this.mOwner.mStyle.isFillType() == true &&
							this.mOwner.mStyle.fillType.equals("none") == false && 
							this.mOwner.mStyle.getFillColors() != null ){
						
						mColor.setStyle(Paint.Style.FILL);
						mColor.setStrokeWidth(0);
						
						List<Integer> filledColors = this.mOwner.mStyle.getFillColors();
						// Two or more colors give a diagonal gradient from the first to the second
						// color across the inset rect; any further colors are not used.
						if ( filledColors.size() > 1 ){
							Integer color0 = filledColors.get(0);
							Integer color1 = filledColors.get(1);
							LinearGradient shader = new LinearGradient( frectWork.left,frectWork.top, frectWork.right, frectWork.bottom, color0, color1, Shader.TileMode.CLAMP);
							// fillAlpha is scaled by 255, so 0.5 gives 127.5 before CmUtils.toInt
							// converts it.
							mColor.setAlpha ( CmUtils.toInt ( this.mOwner.mStyle.fillAlpha * 0xff ));
							mColor.setShader(shader);
							canvas.drawPath(path, mColor);
							// Clearing the shader keeps the gradient from affecting the outline
							// stroke drawn next.
							mColor.setShader(null);
						}else{
							mColor.setColor( filledColors.get(0) );
							mColor.setAlpha ( CmUtils.toInt ( this.mOwner.mStyle.fillAlpha * 0xff ));
							canvas.drawPath(path, mColor);
						}
					}


					
					// The outline is drawn after the fill so it stays on top.
					mColor.setStyle(Paint.Style.STROKE);
					mColor.setStrokeWidth(w);
					if (dashIntervals != null) {
						mColor.setPathEffect(new DashPathEffect(dashIntervals, 0.0f));
					}
					mColor.setColor(mOwner.mStyle.getLineColor());
					mColor.setAlpha ( CmUtils.toInt (  mOwner.mStyle.lineAlpha * 0xff ));
					// draw out shape.
					mColor.setStrokeCap(Paint.Cap.ROUND);
					mColor.setStrokeJoin(Paint.Join.ROUND);

					canvas.drawPath(path, mColor);

					// Clears the dash so the next cell, or the arrow branch that shares this
					// Paint, does not inherit it.
					mColor.setPathEffect(null);

				}

				else {

					NtPenStyle arrowStyle;
					// Works on a copy so the arrow settings and clamped width do not change the
					// owner's style.
					NtPenStyle nowDrawStyle = new NtPenStyle(mOwner.mStyle);
					// The offset from LINE_ARROW, 0 to 3 for the last four cells, picks the arrow
					// variant.
					arrowStyle = UIUtils.getArrowStyle((ShapeListing[ii] - (DrUtShapeExampleType.LINE_ARROW.intValue())));

					nowDrawStyle.arrowType = arrowStyle.arrowType;
					nowDrawStyle.arrowKinds = arrowStyle.arrowKinds;

					// Arrows use a tighter 0.5..5 width range than shapes.
					float w = mOwner.mStyle.lineWidth;
					if (w <= 0.5f) {
						w = 0.5f;
					} else if (w > 5.0f) {
						w = 5.0f;
					}

					nowDrawStyle.lineWidth = w;
					float[] dashIntervals = null;
					// Arrows use only two dash sizes: 2/2 at the minimum width, otherwise 8/8.
					if (mOwner.mStyle.lineDash != null) {
						dashIntervals = new float[2];
						if (w <= 0.5f) {
							dashIntervals[0] = 2;
							dashIntervals[1] = 2;
						} else {
							dashIntervals[0] = 8;
							dashIntervals[1] = 8;
						}
					}
					nowDrawStyle.setLineColor(mOwner.mStyle.getLineColor());
					nowDrawStyle.setLineAlpha(mOwner.mStyle.getLineAlpha());

					// draw out line arrow.
					mColor.setStrokeCap(Paint.Cap.ROUND);
					mColor.setStrokeJoin(Paint.Join.ROUND);

					// UIUtils.drawArrow draws the arrow inside the cell's border rect.
					UIUtils.drawArrow(canvas, mColor, border, nowDrawStyle, dashIntervals);

				}

				// Pre-increments ii; when the new count is a multiple of the column count, both
				// rects return to the left margin and move down one row pitch, otherwise they move
				// right one column pitch. With 4 columns this wraps after items 4, 8 and 12.
				if((++ii % mColumnCount) == 0){
					frectWork.left = mSideMargin + 1;
					border.left = mSideMargin;
					frectWork.top += mCellHeight + mCellVertSpacing;
					border.top += mCellHeight + mCellVertSpacing;
				}else{
					frectWork.left += mCellWidth + mCellHorzSpacing;
					border.left += mCellWidth + mCellHorzSpacing;
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.i("Touch", "X=" + event.getX() + ", Y=" + event.getY() + " Action=" + event.getAction());
			// Only ACTION_UP selects; every other action returns true below so the gesture keeps
			// being delivered here.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float xx = event.getX();
				float yy = event.getY();
				int ix;

				// Adding half a spacing splits each gap between neighbouring cells, for example
				// with margin 20, cell 56 and spacing 30, x = 100 gives (100 - 20 + 15) / 86 =
				// 1.1, column 1. The int cast truncates toward zero.
				ix = (int) ((xx - mSideMargin + ((float) mCellHorzSpacing / 2)) / (float) (mCellWidth + mCellHorzSpacing));
				if (ix < 0 || mColumnCount <= ix) {
					return false;
				}
				// Rows use the same half-gap rule with the vertical pitch.
				int iy = (int) ((yy - mTopMargin + ((float) mCellVertSpacing / 2)) / (float) (mCellHeight + mCellVertSpacing));
				if (iy < 0 || mRowCount <= iy) {
					return false;
				}
				// Taps in empty cells of a partly filled last row give -1 here.
				int index = pos2index(iy, ix);
				return selectItem(index);
			}
			return true;
		}

		/**
		 * Row-major index; returns -1 when the cell lies past the end of ShapeListing.
		 */
		int pos2index(int y, int x) {
			int index = x + (y * mColumnCount);
			if (index < 0 || index >= ShapeListing.length) {
				return -1;
			}
			return index;
		}

		/**
		 * Returns false only for an index at or past the list length; -1 is stored as no
		 * selection, is not reported to the listener, and still returns true.
		 */
		public boolean selectItem(int index) {
			if (index >= ShapeListing.length) {
				return false;
			}
			// The listener receives the shape's int value from ShapeListing, not the grid index.
			mSelected = index;
			if (0 <= mSelected) {
				if (mSelectedListener != null) {
					mSelectedListener.onShapeSelected(ShapeListing[mSelected]);
				}
			}
			return true;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 *         モード用画像を作成
	 * @param style 
	 */
	public void createContents(NtPenStyle style) {

		
		// A copy, so later changes to the caller's object do not reach the previews.
		this.mStyle = new NtPenStyle(style);

		// Drops any previous grid before adding the new one, so the scroll view keeps a single
		// child.
		if (mContentView != null) {
			removeAllViews();
			mContentView = null;
		}

		// The grid dereferences mStyle through its owner when drawing, so the style must be stored
		// before the grid is created.
		mContentView = new UiShapeListView(mContext);
		mContentView.createContent(this);
		
		// The grid's state is not saved or restored with the parent's.
		mContentView.setSaveFromParentEnabled(false);

		// The grid fills the width; its height comes from the grid's onMeasure, which lets the
		// scroll view scroll.
		addView(mContentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));

		return;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// setter / callback
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setSelectedListener(IShapeSelected selectedListener) {
		// Throws if createContents has not run yet, since mContentView is still null.
		mContentView.setSelectedListener(selectedListener);
	}

}
