/*
 * A horizontally paged colour picker. Each page is one ColorSetGroup, shown either as a vertical
 * list of labelled palette grids (UiColorSetGroupView holding one UiColorPaletteView per ColorSet)
 * or as a colour wheel page with a brightness slider (UiColorWheelView). initColorTable decides
 * which groups exist for the configured colour type and records each role's page index and group
 * id; the page views are then built by matching group keys against those ids.
 * UiColorSetGroupsContainerView holds the shared selection state. A cell tap travels from the
 * palette to its group view, then to the container, then to the outer listener. Programmatic
 * selection (selectItem, selectItemByColor) travels the other way. Free scrolling is snapped back
 * to whole pages by a timer plus an overshooting Scroller, and every page change is reported
 * through IColorSetGroupChanged.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class UiColorSelectionView2 extends HorizontalScrollView {
	/**
	 * Colour type values read from the ColorType XML attribute. initColorTable uses them to pick
	 * the history arrays and the page layout, with PEN as the fallback for unknown values.
	 */
	static public final int COLOR_TYPE_PEN = 0;
	static public final int COLOR_TYPE_TEXT = 1;
	static public final int COLOR_TYPE_BACK = 2;
	static public final int COLOR_TYPE_LASER = 3;
	static public final int COLOR_TYPE_FILL = 4;
	static public final int COLOR_TYPE_LINE = 5;

	/**
	 * Tick list handed to every wheel page's brightness slider through setTickList.
	 */
	static final UiPlainSlider.TickInfo mTickBrightness [] = {
		new UiPlainSlider.TickInfo(0, 0), new UiPlainSlider.TickInfo(250, 25), new UiPlainSlider.TickInfo(500, 50),
		new UiPlainSlider.TickInfo(750, 75), new UiPlainSlider.TickInfo(1000, 100)
	};	
	/**
	 * Horizontal row of page views. It holds the selection state that the getters of this class
	 * read.
	 */
	private UiColorSetGroupsContainerView mContentView;

	public static interface IColorGradationSelectionChanged {
		public void onColorGradationSelected(int color);
	}

	public static interface IColorWheelSelectionChanged {
		public void onColorWheelSelected(int color);
	}

	public static interface IColorSelectionChanged {
		public void onColorSelected(String group, String set, int idx, int color);
		public void onGradationColorSelected(String group, String set, int idx, int color, int color2);
	}

	public static interface IColorSetGroupChanged {
		public void onColorSetGroupChanged(int idx);
	}

	/**
	 * Animates the snap back to a page boundary. mRewindTask advances it once per posted frame and
	 * keeps mDisableRewinder set while it runs, so these scrolls do not start a new snap timer.
	 */
	Scroller mRewindScroller;
	Runnable mRewindTask;
	private IColorSetGroupChanged mColorSetGroupChangedListener = null;
	/**
	 * Columns per palette row. It drives the width formulas, the row count of each palette and the
	 * hit testing of taps.
	 */
	private int mCellCountPerLine = 5;
	
	/**
	 * Real index into the group array, counting hidden groups. The value -1 means onLayout has not
	 * chosen a page yet.
	 */
	int mCurrentPage = -1;
	boolean mTransposedMode = false;		//セルの順番を行列転置にする（→行ごとに進める）
	
	private int mColorType = COLOR_TYPE_PEN;
	
	/**
	 * Pixel sizes that initPaletteDimensionByCellSize recomputes from the cell size and the ratios
	 * below; the initial values only matter before the first recomputation.
	 */
	private int mCellWidth = 56;
	private int mCellHeight = 56;
	private int mCellHorzSpacing = 30;
	private int mCellVertSpacing = 25;
	private int mSideMargin = 20;	//左右のマージン
	private int mTopMargin = 20;	//上下のマージン
	
	private int mRoundRadius = 5;			//セルの角丸め半径
	private float mSelectMarkMargin = 0.7f;	//選択マークの色付き部分とセル（グラフィック）の隙間
	private float mSelectMarkWidth = 3.2f;	//選択マークの幅
		
	private float mTextShadowRadius = 3f;	//文字の縁取り
	private float mTextShadowDxy = 2.5f;
	private float mCellShadowRadius = 2.75f;//セルの影
	private float mCellShadowDxy = 2f;

	/**
	 * Display density, set in createContents. dip2px and dip2pxF read it, so values converted
	 * before createContents runs use 1.0.
	 */
	private float mDensity = 1.0f;
	private int mLabelHeight = 0;
	/**
	 * Ratios that keep the layout proportional to the cell. For example, mCellHorzSpacingRatio
	 * 0.54 makes the horizontal gap 54% of the cell width. The constructor may override them from
	 * XML attributes.
	 */
	private float mCellHightByWidthRatio = 1.0f;
	private float mCellHorzSpacingRatio = 0.54f;
	private float mCellVertSpacingRatio = 0.44f;
	private float mSideMarginRatio = 0.90f;
	private float mTopMarginRatio = 0.66f;

	//各グループのページ位置（-1 はグループなし）
	private int mGroupColorPaletteStandard = -1;
	private int mGroupColorPaletteGradation = -1;
	private int mGroupColorPaletteMarker = -1;
	private int mGroupColorPaletteChangeStyle = -1;
	private int mGroupColorWheelStandard = -1;
	private int mGroupColorWheelGradation = -1;
	/**
	 * Group ids obtained from NtInkManager.getColorGroupId for each role. Group keys are compared
	 * with these to decide the page type and the gradation handling.
	 */
	private String mGroupIdColorPaletteStandard = null;
	private String mGroupIdColorPaletteGradation = null;
	private String mGroupIdColorPaletteMarker = null;
	private String mGroupIdColorPaletteChangeStyle = null;
	private String mGroupIdColorWheelStandard = null;
	private String mGroupIdColorWheelGradation = null;
	/**
	 * Key of the gradation set inside the gradation palette group. initColorTable sets it, and the
	 * container's selectItem compares it when deciding whether a selection is a gradation.
	 */
	private String mSetIdGradation_ColorPaletteGradation = null;

	/**
	 * Released and cleared when the view leaves the window.
	 */
	private Bitmap mShadowBitmap = null;
	
	/**
	 * Code-only constructor. No attributes are read, so the colour type stays PEN and every size
	 * ratio keeps its default.
	 */
	public UiColorSelectionView2(Context context)
	{
		super(context);
		initialize(context);
	}

	/**
	 * Converts dp to whole pixels with rounding. For example, 12 dp at density 2.75 gives 33.
	 */
	private int dip2px(float value) {
		return Math.round(value * mDensity);
	}
	private float dip2pxF(float value) {
		return value * mDensity;
	}

	public UiColorSelectionView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * XML constructor. It reads the layout attributes before initialize runs, so the colour type
	 * is already known when initColorTable builds the pages.
	 */
	public UiColorSelectionView2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiColorSelectionView);
	    mTransposedMode = a.getBoolean(R.styleable.UiColorSelectionView_selection_attr_TransposedMode, false);
		mCellCountPerLine = a.getInteger(R.styleable.UiColorSelectionView_selection_attr_CellCountPerLine, 5);
		
		mCellWidth = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_CellWidth, mCellWidth);
		mCellHeight = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_CellHeight, mCellHeight);
		// The cell's height-to-width ratio is kept so that later cell widths derived from the view
		// width produce matching heights. For example, 56x56 gives 1.0.
		mCellHightByWidthRatio = (float)mCellHeight / (float)mCellWidth;
		
		float v;
		// The default of -1 together with the v > 0 test keeps the built-in ratio when the
		// attribute is absent or zero. Each spacing becomes a ratio of the cell side: a 28 px
		// vertical gap with a 56 px cell gives 0.5.
		v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_CellVertSpacing, -1);
		if (v > 0) mCellVertSpacingRatio = v / mCellHeight;
		v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_CellHorzSpacing, -1);
		if (v > 0) mCellHorzSpacingRatio = v / mCellWidth;
		
		// The margins are divided by mCellVertSpacing and mCellHorzSpacing as they stand at this
		// point. These are still the field initial values, because initPaletteDimensionByCellSize
		// has not run yet.
		v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_TopMargin, -1);
		if (v > 0) mTopMarginRatio = v / mCellVertSpacing;
		v = a.getDimensionPixelSize(R.styleable.UiColorSelectionView_selection_attr_SideMargin, -1);
		if (v > 0) mSideMarginRatio = v / mCellHorzSpacing;
		
		mColorType = a.getInteger(R.styleable.UiColorSelectionView_selection_attr_ColorType, mColorType);
		// The attributes are recycled before initialize, so initialize only depends on the fields
		// that were copied out above.
		a.recycle();
		
		initialize(context);
	}

	private void initialize(Context context)
	{
        // An OvershootInterpolator makes the snap pass the page edge slightly and settle back.
        mRewindScroller = new Scroller(context, new OvershootInterpolator());
        mRewindTask = new Runnable() {
            public void run() {
                // Set on every frame because onScrollChanged checks it. Without it, each animated
                // step would schedule another snap.
                mDisableRewinder = true;
                mRewindScroller.computeScrollOffset();
                setScrollX(mRewindScroller.getCurrX());
                if (!mRewindScroller.isFinished()) {
                    post(this);
                }
                else mDisableRewinder = false;
            }
        };
        
        // initColorTable must run first. It fills the role ids that the container compares group
        // keys against when it picks the page view types.
        createContents(initColorTable(), context);

        //デフォルトのセル辺長を基準に各種サイズを設定する
        initPaletteDimensionByCellSize();
	}
	
	/**
	 * Builds a new container from the given groups and adds it as the scrolling child. Density is
	 * read first so that later size calculations use real pixels.
	 */
	public void createContents(ColorSetGroup[] sets, Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        
        mContentView = new UiColorSetGroupsContainerView(context);
        mContentView.createContents(this, sets, context);
        // The container's own state is not saved with the hierarchy; this view saves the selection
        // triple itself in onSaveInstanceState.
        mContentView.setSaveFromParentEnabled(false);
        // Wrap-content width lets the pages sit side by side beyond the viewport. The scroll
        // position then becomes the visible page number times the view width.
        addView(mContentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
	
	//個々のパレット選択
	public void setSelectionChangedListener(IColorSelectionChanged listener) {
		mContentView.setSelectionChangedListener(listener);
	}

	//ページ（同じパレットの横スクロール）変更
	public void setColorSetGroupChangedListener(IColorSetGroupChanged listener) {
		mColorSetGroupChangedListener = listener;
	}
	// 選択する
	public boolean selectItem(String group, String set, int idx) {
		return mContentView.selectItem(group, set, idx);
	}
	public boolean selectItem(String group, String set, int idx, boolean bNeedToCheckChange) {
		return mContentView.selectItem(group, set, idx, bNeedToCheckChange);
	}
	// 色を選択する
	public boolean selectItemByColor(int color) {
		return selectItemByColor(color, false);
	}
	/**
	 * Searches the groups in order for a palette entry whose RGB matches, ignoring alpha; for
	 * example, 0x80FF0000 matches a stored 0xFFFF0000. It selects the first match that selectItem
	 * accepts. A wheel group with no palette match takes the colour directly. It returns false
	 * when nothing accepted the selection.
	 */
	public boolean selectItemByColor(int color, boolean bNeedToCheckChange) {
		ColorSetGroup[] allgrps = mContentView.mColorSetGroups;
		int gcnt = allgrps.length;
		for (int g = 0; g < gcnt; ++g) {
			// Hidden groups are cleared with index -1. This also writes that group, an empty set
			// and -1 into the container's selection, which a later match overwrites.
			if (allgrps[g].hidden)
				selectItem(allgrps[g].key, "", -1, bNeedToCheckChange);
			else {
				ColorSet[] grpSets = allgrps[g].colorSets;
				if (grpSets != null) {
					int scnt = grpSets.length;
					for (int s = 0; s < scnt; ++s) {
						int[] currColors = grpSets[s].colors;
						// Sets without colors2 hold only single colours, so every entry is
						// compared.
						if (grpSets[s].colors2 == null) {
							//単色
							int ccnt = currColors.length;
							for (int clrIdx = 0; clrIdx < ccnt; ++clrIdx) {
								if ((currColors[clrIdx] & 0xffffff) == (color & 0xffffff)) {
									if (selectItem(allgrps[g].key, grpSets[s].key, clrIdx, bNeedToCheckChange))
										return true;
								}
							}
						}
						else {
							//グラデーション
							int[] types = grpSets[s].type;
							int ccnt = currColors.length;
							for (int clrIdx = 0; clrIdx < ccnt; ++clrIdx) {
								// In mixed sets only type 0 (plain) and type 2 (marker) entries
								// are single colours. Gradation entries (type 1) are left to the
								// two-colour overload.
								if (types[clrIdx] == 0 || types[clrIdx] == 2) {
									if ((currColors[clrIdx] & 0xffffff) == (color & 0xffffff)) {
										if (selectItem(allgrps[g].key, grpSets[s].key, clrIdx, bNeedToCheckChange))
											return true;
									}
								}
							}
						}
					}
				}
				else if (allgrps[g].key.equals(mGroupIdColorWheelStandard)) {
					//RGBセレクタでの色選択
					mContentView.mSelectColor = color;
					if (selectItem(allgrps[g].key, "", 0))
						return true;
				}
			}
		}
		return false;
	}
	
	public boolean selectItemByColor(int color1, int color2) {
		return selectItemByColor(color1, color2, false);
	}
	/**
	 * Matches a gradation pair. Both inputs are forced opaque and then compared as full ARGB
	 * values, so stored pairs match only when their alpha is also 0xFF. Unlike the single-colour
	 * search, it reports true on the first match whatever selectItem returns.
	 */
	public boolean selectItemByColor(int color1, int color2, boolean bNeedToCheckChange) {
		color1 |= 0xff000000;
		color2 |= 0xff000000;
		ColorSetGroup[] allgrps = mContentView.mColorSetGroups;
		int gcnt = allgrps.length;
		for (int g = 0; g < gcnt; ++g) {
			if (allgrps[g].hidden)
				selectItem(allgrps[g].key, "", -1, bNeedToCheckChange);
			else {
				ColorSet[] grpSets = allgrps[g].colorSets;
				if (grpSets != null) {
					int scnt = grpSets.length;
					for (int s = 0; s < scnt; ++s) {
						if (grpSets[s].colors2 != null) {
							//グラデーション
							int[] currColors = grpSets[s].colors;
							int[] currColors2 = grpSets[s].colors2;
							int[] types = grpSets[s].type;
							int ccnt = currColors.length;
							for (int clrIdx = 0; clrIdx < ccnt; ++clrIdx) {
								// Only type 1 entries are gradations; plain and marker entries in
								// mixed sets are skipped.
								if (types[clrIdx] == 1) {
									if (currColors[clrIdx] == color1 && currColors2[clrIdx] == color2) {
										selectItem(allgrps[g].key, grpSets[s].key, clrIdx, bNeedToCheckChange);
										return true;
									}
								}
							}
						}
					}
				}
				else if (allgrps[g].key.equals(mGroupIdColorWheelGradation)) {
					//グラデーションRGBセレクタでの色選択
					mContentView.mSelectColor = color1;
					mContentView.mSelectGradationColor = color2;
					if (selectItem(allgrps[g].key, "", 0))
						return true;
				}
			}
		}
		return false;
	}
	public boolean selectItemByColor(List<Integer> colors) {
		return selectItemByColor(colors, false);
	}
	/**
	 * Dispatches on the list size. One colour means a plain search and two means a gradation
	 * search; null or any other size returns false without touching the selection.
	 */
	public boolean selectItemByColor(List<Integer> colors, boolean bNeedToCheckChange) {
		if (null != colors) {
			if (1 == colors.size()) {
				return selectItemByColor(colors.get(0), bNeedToCheckChange);
			} else if (2 == colors.size()){
				return selectItemByColor(colors.get(0), colors.get(1), bNeedToCheckChange);
			}
		}
		return false;
	}
	
	public String getSelectedGroup() {
		return mContentView.mSelectGroup;
	}
	public String getSelectedSet() {
		return mContentView.mSelectSet;
	}
	public int getSelectedIndex() {
		return mContentView.mSelectIndex;
	}

	/**
	 * Wheel selections use index 0, and clearing uses -1. A negative index therefore means no
	 * usable colour.
	 */
	public boolean isSelectColorAvailable() {
		return mContentView.mSelectIndex >= 0 ? true : false;
	}

	public int getSelectedColor() {
		return mContentView.mSelectColor;
	}
	public int getSelectedColor2() {
		return mContentView.mSelectGradationColor;
	}
	
	/**
	 * Returns [start, end] for a gradation, [colour] otherwise, and null when nothing is selected.
	 * The lists are anonymous ArrayList subclasses filled in instance initialisers.
	 */
	public List<Integer> getSelectedColors() {
		return isSelectColorAvailable() ? (isGradationColorSelected() ? new ArrayList<Integer>() {
			{	add(getSelectedColor());
				add(getSelectedColor2());
			}} : new ArrayList<Integer>() { {	add(getSelectedColor()); }}) : null;
	}

	//グラデーションパレット選択か否か
	public boolean isGradationColorSelected() {
		return mContentView.mGradationColorSelected;
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	/**
	 * Cached count of visible pages. It is -1 until getPageCount first counts them, and hidePage
	 * adjusts it afterwards.
	 */
	int mPageCount = -1;
	public int getPageCount() {
		if (mPageCount < 0) {
			mPageCount = 0;
			for (int i = mContentView.mColorSetGroups.length - 1; i >= 0; --i)
			{
				if (!mContentView.mColorSetGroups[i].hidden)
					mPageCount++;
			}
		}
		return mPageCount;
	}
	
	/**
	 * Shows or hides one page. It returns early when the state already matches, so the cached
	 * count is not adjusted twice. It relies on mPageViews having one entry per group, in group
	 * order, which holds when every group key matches a page role.
	 */
	public void hidePage(int idx, boolean hide) {
		final int count = mContentView.mColorSetGroups.length;
		if (idx >= 0 && count > idx) {
			if (mContentView.mColorSetGroups[idx].hidden == hide)
				return;
			mContentView.mColorSetGroups[idx].hidden = hide;
			mContentView.mPageViews.get(idx).setVisibility(hide ? GONE : VISIBLE);
			if (hide)
				--mPageCount;
			else
				++mPageCount;
		}
	}
	
	public boolean isPageHidden(int idx) {
		if (idx >= 0 && mContentView.mColorSetGroups.length > idx) {
			return mContentView.mColorSetGroups[idx].hidden;
		}
		return false;
	}
	
	public void setVisibleHeadPage() {
		int idx = getVisibleHeadPage();
		if (idx < 0) return;
		setPage(idx);
	}
	
	/**
	 * Real index of the first visible page, or -1 when every page is hidden.
	 */
	public int getVisibleHeadPage() {
		int count = mContentView.mColorSetGroups.length;
		for (int idx = 0; idx < count; ++idx) {
			if (!mContentView.mColorSetGroups[idx].hidden)
				return idx;
		}
		return -1;
	}
	
	public int getVisiblePageCount() {
		return getVisiblePageCount(-1);
	}
	
	//@param idx このインデクス以前の個数を数える(-1の時は数え上げ)
	//@return 可視ページの個数
	public int getVisiblePageCount(int idx) {
		int cnt = 0;
		int count = mContentView.mColorSetGroups.length;
		for (int i = 0; i < count; ++i) {
			if (!mContentView.mColorSetGroups[i].hidden) {
				if (i == idx) return cnt;
				++cnt;
			}
			else if (i == idx) return -1;
		}
		return cnt;
	}
	
	//@param idx 可視識別番号
	//@return 本当のidx
	public int getRealPageCount(int idx) {
		int cnt = 0;
		int count = mContentView.mColorSetGroups.length;
		for (int i = 0; i < count; ++i) {
			if (!mContentView.mColorSetGroups[i].hidden) {
				if (cnt == idx) return i;
				++cnt;
			}
		}
		return count - 1;
	}

	/**
	 * Hidden pages are GONE and take no width, so the visible position, not the real index, gives
	 * the scroll multiple.
	 */
	public void setPage(int idx) {
		int newPos = getVisiblePageCount(idx);
		if (newPos < 0) return;
		setPage(idx, newPos);
	}

	/**
	 * Ignores hidden pages and the current page, so the listener fires only on a real change. The
	 * jump is immediate, with the rewinder disabled so onScrollChanged does not schedule a snap.
	 * Each page is one view width wide because onMeasure passes that width to adjustChildSize.
	 */
	public void setPage(int idx, int newPos) {
		final int count = mContentView.mColorSetGroups.length;
		if (idx >= 0 && count > idx) {
			if (mContentView.mColorSetGroups[idx].hidden)
				return;
			if (idx == mCurrentPage)
				return;
			mCurrentPage = idx;
			final int pageWidth = getWidth();
			mDisableRewinder = true;
			setScrollX(newPos * (pageWidth));		//ページ変更(アニメーションなし)
			mDisableRewinder = false;
			if (mColorSetGroupChangedListener != null)
				mColorSetGroupChangedListener.onColorSetGroupChanged(mCurrentPage);
		}
	}
	
	//次のonLayoutで使うcurrentPageを予め設定する
	public void reservePage(int value) {
		mCurrentPage = value;
	}
	
	//選択中のグループのページへ移動
	public void setSelectedPage() {
		if (mContentView == null) return;
		// getGroupIndex falls back to 0 for an unknown key, so an unmatched selection leads to the
		// first page.
		int gi = mContentView.getGroupIndex(mContentView.mSelectGroup);
		if (gi < 0) return;
		setPage(gi);
	}
	
	//--ボタンで移動--
	public void pagePrev() {
		// Steps back to the nearest visible page. It does nothing on the first visible page or
		// while mCurrentPage is still -1.
		for (int idx = mCurrentPage - 1; idx >= 0; --idx) {
			if (!mContentView.mColorSetGroups[idx].hidden) {
				setPage(idx);
				return;
			}
		}
	}
	
	public boolean canPagePrev() {
		for (int idx = mCurrentPage - 1; idx >= 0; --idx) {
			if (!mContentView.mColorSetGroups[idx].hidden) {
				return true;
			}
		}
		return false;
	}
	
	public void pageNext() {
		// Steps forward past hidden pages and stops without change at the end of the array.
		int idx = mCurrentPage;
		do {
			++idx;
			if (idx >= mContentView.mColorSetGroups.length)
				return;
		} while(mContentView.mColorSetGroups[idx].hidden);
		setPage(idx);
	}

	public boolean canPageNext() {
		for (int idx = mCurrentPage + 1; idx < mContentView.mColorSetGroups.length; ++idx) {
			if (!mContentView.mColorSetGroups[idx].hidden) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Solves width = n*w + (n-1)*r*w + 2*s*r*w for the cell width w, where r is the gap ratio and
	 * s the side-margin ratio. Example: 500 px, n=5, r=0.54, s=0.9 gives a divisor of 8.132 and
	 * w=61. Truncation then gives a gap of 32 and a margin of 28, for a total of 489 px. The width
	 * is floored at the resource minimum, and the height follows the stored ratio.
	 */
	void initPaletteDimensionBasedOnCellWidth(int width) {
		//横幅を基準にセル辺長を求める
		float r = mCellHorzSpacingRatio;
		float f = 2 * r * mSideMarginRatio;
		mCellWidth = (int)(width / (mCellCountPerLine + f + r * (mCellCountPerLine - 1)));
		int min = getResources().getDimensionPixelSize(R.dimen.colorSelectionCellMinWidth);
		if (mCellWidth < min)
			mCellWidth = min;
		mCellHeight = (int)(mCellWidth * mCellHightByWidthRatio);
		initPaletteDimensionByCellSize();
	}
	
	/**
	 * Vertical counterpart of the width formula. It uses calcRowCount, which leaves out the label
	 * height. If the width falls below the minimum, the width is clamped and the height re-derived
	 * from it, so the result can exceed the given height.
	 */
	void initPaletteDimensionBasedOnCellHeight(int height) {
		//高さを基準にセル辺長を求める
		int rowCount = calcRowCount();
		float r = mCellVertSpacingRatio;
		float f = 2 * r * mTopMarginRatio;
		mCellHeight = (int)(height / (rowCount + f + r * (rowCount - 1)));
		mCellWidth = (int)(mCellHeight / mCellHightByWidthRatio);
		int min = getResources().getDimensionPixelSize(R.dimen.colorSelectionCellMinWidth);
		if (mCellWidth < min) {
			mCellWidth = min;
			mCellHeight = (int)(mCellWidth * mCellHightByWidthRatio);
		}
		initPaletteDimensionByCellSize();
	}
	
	void initPaletteDimensionByCellSize() {
		//セル幅を基準にその他のサイズを再計算
		mCellHorzSpacing = (int)(mCellWidth * mCellHorzSpacingRatio);
		mCellVertSpacing = (int)(mCellHeight * mCellVertSpacingRatio);
		mSideMargin = (int)(mCellHorzSpacing * mSideMarginRatio);
		mTopMargin = (int)(mCellVertSpacing * mTopMarginRatio);
		// The corner radius is 5 dp, capped at a tenth of the cell width so that small cells stay
		// mostly square.
		mRoundRadius = (int)(5 * mDensity);
		if (mRoundRadius > mCellWidth / 10)
			mRoundRadius = mCellWidth / 10;
		// Selection ring and shadows are capped relative to the smaller gap. The ring reaches at
		// most space/6 + space/4 past the cell, which is under half the gap; with a 24 px gap the
		// limits are 4 and 6, a 10 px reach against a 12 px half gap.
		int space = Math.min(mCellHorzSpacing, mCellVertSpacing);
		mSelectMarkMargin = 0.7f * mDensity;
		if (mSelectMarkMargin > space / 6)
			mSelectMarkMargin = space / 6;
		mSelectMarkWidth = 3.2f * mDensity;
		if (mSelectMarkWidth > space / 4)
			mSelectMarkWidth = space / 4;
		int space2 = space / 2;
		mTextShadowDxy = 2.5f * mDensity;
		if (mTextShadowDxy > space2)
			mTextShadowDxy = space2;
		mTextShadowRadius = 3f * mDensity;
		if (mTextShadowRadius > space2)
			mTextShadowRadius = space2;
		mCellShadowDxy = 2f * mDensity;
		if (mCellShadowDxy > space2)
			mCellShadowDxy = space2;
		mCellShadowRadius = 2.75f * mDensity;
		if (mCellShadowRadius > space2)
			mCellShadowRadius = space2;
	}
	
	private int calcWidth() {
		// With the example cell of 61, a gap of 32 and a margin of 28, five columns give 305 + 128
		// + 56 = 489 px.
		return mCellWidth * mCellCountPerLine + (mCellCountPerLine - 1) * mCellHorzSpacing + mSideMargin * 2;
	}
	
	private int calcRowCount() {
		// Rows come from the first set of group 0, rounded up, plus one extra row. For example, 30
		// colours at 5 per line give 7. Group 0 has palette sets for every colour type that
		// initColorTable builds.
		int count = mContentView.mColorSetGroups[0].colorSets[0].colors.length;
		return (count + mCellCountPerLine - 1) / mCellCountPerLine + 1;
	}

	/**
	 * Depth-first search that returns the first TextView found, or null.
	 */
	private TextView findTextView(View root) {
		TextView text = null;
		if (root instanceof TextView) {
			text = (TextView) root;
		}
		else if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			int count = g.getChildCount();
			for (int i = 0; i < count; ++i) {
				text = findTextView(g.getChildAt(i));
				if (text != null) return text;
			}
		}
		return text;
	}
	
	private int calcHeight() {
		//初回だけ文字の高さも計算する
		if (mLabelHeight == 0 && mContentView.mPageViews != null) {
			TextView text = findTextView(mContentView.mPageViews.get(0));
			if (text != null)
				mLabelHeight = text.getMeasuredHeight();
		}
		int rowCount = calcRowCount();
		// Rows and gaps, both margins, and one label line.
		return mCellHeight * rowCount + (rowCount - 1) * mCellVertSpacing + mTopMargin * 2 + mLabelHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cell size always comes from the width, even when only the height is exact. The
		// branches run in order, and a later AT_MOST branch replaces the measured width that an
		// earlier branch set. Before the super call, every page gets the final width, so that one
		// page fills the viewport exactly.
		int measuredWidth = 0;
		int measuredHeight = 0;
		boolean initialized = false;	//セルサイズを計算済みか
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode == MeasureSpec.EXACTLY) {
			//高さが決まっている
			//横幅/高さ(画面サイズなど)は、常にセルの値にマッチさせる
			initPaletteDimensionBasedOnCellWidth(widthSize);
			//adjust
			measuredWidth = widthSize;
			measuredHeight = heightSize;
			initialized = true;
		}
		if (widthMode == MeasureSpec.EXACTLY) {
			//横幅が決まっている
			//横幅/高さ(画面サイズなど)は、常にセルの値にマッチさせる
			initPaletteDimensionBasedOnCellWidth(widthSize);
			//adjust
			measuredWidth = widthSize;
			initialized = true;
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			//高さに上限がある場合、セルサイズをそのまま表示
			measuredWidth = Math.min(calcWidth(), widthSize);
			if (!initialized)
				initPaletteDimensionBasedOnCellWidth(measuredWidth);
			measuredHeight = Math.min(calcHeight(), heightSize);
			initialized = true;
		}
		if (widthMode == MeasureSpec.AT_MOST) {
			//横幅に上限がある場合、セルサイズをそのまま表示
			measuredWidth = Math.min(calcWidth(), widthSize);
			if (!initialized)
				initPaletteDimensionBasedOnCellWidth(measuredWidth);
		}
		// Fallback for UNSPECIFIED modes: the content size from the current cells.
		if (measuredWidth == 0)
			measuredWidth = calcWidth();
		if (measuredHeight == 0)
			measuredHeight = calcHeight();
		// Page widths must equal the measured width before the children are measured, because
		// paging scrolls in multiples of getWidth().
		mContentView.adjustChildSize(measuredWidth, measuredHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        boolean pageChanged = false;
        // An unset, out-of-range or hidden current page falls back to the selected group's page,
        // and the listener is told about it afterwards.
        if (mCurrentPage < 0 || mContentView.mColorSetGroups.length <= mCurrentPage || mContentView.mColorSetGroups[mCurrentPage].hidden)
        {
        	pageChanged = true;
	        //初期化なら選択されたものの場所を確認して、それを基にする
        	mCurrentPage = mContentView.getGroupIndex(mContentView.mSelectGroup);
        }
        
        // Re-applies the page offset after every layout with the new width, without triggering a
        // snap.
        mDisableRewinder = true;
        setScrollX((r - l) * getVisiblePageCount(mCurrentPage));
        mDisableRewinder = false;

        // Vertically reveals the selected set only when the selected group is the page now
        // showing.
        if (mCurrentPage == mContentView.getGroupIndex(mContentView.mSelectGroup)) {
            mContentView.ensureVisible(mContentView.mSelectGroup, mContentView.mSelectSet);
        }
        
        //ページが変更された時に通知を行う
        if (pageChanged)
        {
			if (mColorSetGroupChangedListener != null) {
				mColorSetGroupChangedListener.onColorSetGroupChanged(mCurrentPage);
			}
        }
	}
	
	/**
	 * Saves the parent state under "Parent" together with the selection triple. Restoring
	 * re-applies the selection through selectItem.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable retval = super.onSaveInstanceState();
		Bundle savedState = new Bundle(); 
		savedState.putParcelable("Parent", retval);
		savedState.putString("mSelectGroup", mContentView.mSelectGroup);
		savedState.putString("mSelectSet", mContentView.mSelectSet);
		savedState.putInt("mSelectIndex", mContentView.mSelectIndex);
		return savedState;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any state that is not a Bundle is ignored entirely, including the parent's part.
		if (!(state instanceof Bundle))
			return;
		Bundle savedState = (Bundle)state;
		super.onRestoreInstanceState(savedState.getParcelable("Parent"));
		selectItem(savedState.getString("mSelectGroup")
        	     ,savedState.getString("mSelectSet")
        	     ,savedState.getInt("mSelectIndex"));
	}
	
	UiTimer mTimer;											//タイマー
	/**
	 * Time of the latest scroll event. The timer measures quiet time against it to decide that
	 * scrolling has stopped.
	 */
	long mScrollTick;										//最後のスクロールイベントの時刻(タイマーで継続を確認する)
	boolean mDisableRewinder = false;
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		mScrollTick = System.currentTimeMillis();
		if (mTimer == null && !mDisableRewinder) {
            mTimer = new UiTimer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                	if (!mTouching && !mDisableRewinder) {
                        if (System.currentTimeMillis() - mScrollTick > 150)
                        {
                        	fitPageAfterScrolled();
                        
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                	}
                }
            }, 150, 100);
        }
	}
	
	/**
	 * Rounds the scroll to the nearest page. Example: width 400 and scrollX 1030 give page 2 with
	 * a remainder of 230; 230 is over 200, so it moves to page 3 with a 170 px animated scroll.
	 * The page found is a visible position and is converted to a real index before it is stored
	 * and reported.
	 */
	void fitPageAfterScrolled() {
		int current = getScrollX();
		int pageSize = getWidth();
		int pid = current / pageSize;
		int page;
		int lack = current % pageSize;
		if (lack > pageSize/2)
			page = pid+1;
		else
			page = pid;
		mRewindScroller.startScroll(current, 0, page * pageSize - current, 0);
		post(mRewindTask);
		
		page = getRealPageCount(page);
		if (page != mCurrentPage) {
			mCurrentPage = page;
			if (mColorSetGroupChangedListener != null) {
				mColorSetGroupChangedListener.onColorSetGroupChanged(page);
			}
		}
	}
	
	boolean mTouching = false;
	/**
	 * Every action other than up, cancel or pointer up counts as touching, which keeps the snap
	 * timer waiting.
	 */
	void touchChanged(MotionEvent e) {
		int action = e.getAction();
		if (action == MotionEvent.ACTION_UP
			|| action == MotionEvent.ACTION_CANCEL
			|| action == MotionEvent.ACTION_POINTER_UP) {
			mTouching = false;
		}
		else {
			mTouching = true;
		}
	}
	
	private boolean mDisallow = false;
	private float mPrevX = 0;
	private float mPrevY = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		boolean d = false;
		int action = e.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			float x = e.getX();
			float y = e.getY();
			float xf = x - mPrevX;
			float yf = y - mPrevY;
			mPrevX = x;
			mPrevY = y;
			if (Math.abs(xf) > Math.abs(yf)) {
				if (xf > 0) {
		    		d = canPagePrev();
		    	}
		    	else {
		    		d = canPageNext();
		    	}
			}
			if (d != mDisallow) {
	    		getParent().requestDisallowInterceptTouchEvent(d);
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mDisallow = true;
	    	getParent().requestDisallowInterceptTouchEvent(mDisallow);
			mPrevX = e.getX();
			mPrevY = e.getY();
			break;
		}
		
		// Touch state is tracked here as well as in onTouchEvent, because children may consume the
		// events.
		touchChanged(e);
		return super.onInterceptTouchEvent(e);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		touchChanged(e);
		return super.onTouchEvent(e);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mShadowBitmap != null) {
			mShadowBitmap.recycle();
			mShadowBitmap = null;
		}
	}
	
	//--

	private class UiColorSetGroupsContainerView extends LinearLayout
	implements IColorSelectionChanged {
		private ColorSetGroup[] mColorSetGroups;

		private IColorSelectionChanged mOuterSelectEventListener;

		/**
		 * Starts as empty strings rather than null, so the equals comparisons in selectItem are
		 * safe before anything is chosen.
		 */
		private String mSelectGroup = "";
		private String mSelectSet = "";
		private int mSelectIndex = -1;
		
		//テキストの色選択処理用
		private int mSelectColor = Color.WHITE;
		private boolean mGradationColorSelected = false;
		private int mSelectGradationColor = Color.WHITE;

		/**
		 * mPageViews has one view per page in group order. mColorWheelViews is in creation order,
		 * and selectItem treats its entry 0 as the standard wheel and entry 1 as the gradation
		 * wheel.
		 */
		ArrayList<View> mPageViews;
		ArrayList<UiColorSetGroupView> mColorSetGroupViews;
		ArrayList<UiColorWheelView> mColorWheelViews;

		public UiColorSetGroupsContainerView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
		}

		public void setSelectionChangedListener(IColorSelectionChanged listener)
		{
			mOuterSelectEventListener = listener;
		}

		/**
		 * Chooses the page type from the group key: palette roles get a vertical container with a
		 * group view, and wheel roles get a wheel view. A group that matches no role gets no page
		 * view at all.
		 */
		public void createContents(UiColorSelectionView2 owner, ColorSetGroup[] colorSetGroups, Context context)
		{
			setBackgroundColor(Color.WHITE);
			mColorSetGroups = colorSetGroups;
			mPageViews = new ArrayList<View>(colorSetGroups.length);
			mColorSetGroupViews = new ArrayList<UiColorSetGroupView>(1);
			mColorWheelViews = new ArrayList<UiColorWheelView>();

			for (int g = 0, gcnt = mColorSetGroups.length; g < gcnt; ++g)
			{
				final ColorSetGroup group = mColorSetGroups[g];
				ViewGroup v = null;
				LinearLayout.LayoutParams lparam = null;
				if (group.key.equals(mGroupIdColorPaletteStandard)
					|| group.key.equals(mGroupIdColorPaletteGradation)
					|| group.key.equals(mGroupIdColorPaletteMarker)
					|| group.key.equals(mGroupIdColorPaletteChangeStyle)
				) {
					LinearLayout container = new LinearLayout(context);
					container.setOrientation(LinearLayout.VERTICAL);
					
					//グループ
					final UiColorSetGroupView gview = new UiColorSetGroupView(context);
					gview.createContents(owner, group, this, context);
					container.addView(gview);
					mColorSetGroupViews.add(gview);
					
					v = container;
					lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				else if (group.key.equals(mGroupIdColorWheelStandard)
						|| group.key.equals(mGroupIdColorWheelGradation)) {
					final UiColorWheelView gview = new UiColorWheelView(context);
					gview.createContents(owner, group, this, context);
					v = gview;
					mColorWheelViews.add(gview);
					lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				}
				
				if (v != null) {
					if (group.hidden)
						v.setVisibility(View.GONE);
					mPageViews.add(v);
					addView(v, lparam);
				}
			}
			
		}

		/**
		 * Layout params change only when a value differs, so repeated measures do not keep
		 * requesting layout.
		 */
		public void adjustChildSize(int width, int height) {
			ViewGroup.LayoutParams lparam = getLayoutParams();
			if (lparam != null && lparam.height != height) {
				lparam.height = height;
				setLayoutParams(lparam);
			}
			for (int i = 0, cnt = mPageViews.size(); i < cnt; ++i) {
				View view = mPageViews.get(i);
				lparam = view.getLayoutParams();
				if (lparam != null && lparam.width != width) {
					lparam.width = width;
					view.setLayoutParams(lparam);
				}
			}
		}
		
		/**
		 * Defaults to change detection, so re-selecting the current palette item returns false.
		 */
		public boolean selectItem(String group, String set, int idx) {
			return selectItem(group, set, idx, true);
		}

		//@return true → 選択された false → 選択内容に変更なし
		public boolean selectItem(String group, String set, int idx, boolean bNeedToCheckChange)
		{
			// Only a real selection (idx >= 0) updates the gradation flag; clearing with -1 keeps
			// the previous value.
			if (idx >= 0) {
				// These two type ids are the ones initColorTable gives to the gradation history
				// sets, which mix entry types. For those sets the palette view decides from the
				// entry's own type.
				if (set != null && (set.equals(NtInkManager.getColorTypeId(4)) || set.equals(NtInkManager.getColorTypeId(6)))) {
					int size = mColorSetGroupViews.size();
					for (int i = 0; i < size ; ++i ) {
						UiColorSetGroupView gView = mColorSetGroupViews.get(i);
						ColorSetGroup colorSetGroup = gView.getColorSetGroup();
						if (colorSetGroup.hidden)
							continue;
						if (colorSetGroup.key.equals(group)) {
							mGradationColorSelected = gView.isGradation(set, idx);
							break;
						}
					}
				} else {
					mGradationColorSelected = (
							group.equals(mGroupIdColorPaletteGradation) 
							&& set.equals(mSetIdGradation_ColorPaletteGradation)
							|| 
							group.equals(mGroupIdColorWheelGradation)
					);
				}
			}

			//パレットで同じ項目が選択された場合は変更なしとする
			if ((group.equals(mGroupIdColorPaletteStandard)
					|| group.equals(mGroupIdColorPaletteGradation)
					|| group.equals(mGroupIdColorPaletteMarker)
					|| group.equals(mGroupIdColorPaletteChangeStyle))
	        && mSelectGroup.equals(group)
	        && mSelectSet.equals(set)
	        && mSelectIndex == idx )
				return !bNeedToCheckChange;
			String selectGroupBackup = mSelectGroup;
			mSelectGroup = group;
			mSelectSet = set;
			mSelectIndex = idx;

				// The wheel belonging to the selected group is marked selected and receives the
				// stored colours; every other wheel is deselected.
				int cnt = mColorWheelViews.size();
				for (int i = 0; i < cnt ; ++i ) {
					UiColorWheelView view = mColorWheelViews.get(i);
					if (view.getColorSetGroup().key.equals(group)) {
						view.setSelected(idx >= 0);
						if (idx >= 0) {
							if (i == 0) {
								//RGBカラーホイールが選択されていた場合は色を更新しない。更新することで選択をやり直ししてしまう。
								if (selectGroupBackup == null || !selectGroupBackup.equals(mGroupIdColorWheelStandard)) {
									view.setCurrentColor(mSelectColor);
								}
							}
							else if (i == 1) {
								if (selectGroupBackup == null || !selectGroupBackup.equals(mGroupIdColorWheelGradation)) {
									view.setCurrentColor(mSelectColor, mSelectGradationColor);
								}
							}
						}
					}
					else {
						view.setSelected(false);
					}
				}

			// Hidden palette groups are always cleared. The matching group selects the item, and
			// its colour is mirrored into the fitting wheel: the gradation wheel for gradations,
			// the standard wheel otherwise. The other wheel is deselected.
			cnt = mColorSetGroupViews.size();
			for (int i = 0; i < cnt ; ++i ) {
				UiColorSetGroupView view = mColorSetGroupViews.get(i);
				ColorSetGroup group2 = view.getColorSetGroup();
				if (group2.hidden)
					view.deselectItem();
				else {
					if (group2.key.equals(group)) {
						view.selectItem(set, idx);

						if (mGradationColorSelected) 
						{
							//グラデーション用ホイールに色を反映させる
							if (mColorWheelViews != null && mColorWheelViews.size() > 1)
							{
								UiColorWheelView wView = mColorWheelViews.get(1);
								wView.setCurrentColor(mSelectColor, mSelectGradationColor);
								wView.showKnob(true);
								
								UiColorWheelView wView2 = mColorWheelViews.get(0);
								wView2.setSelected(false);
								
							}
						}
						else {
							if (mColorWheelViews != null && mColorWheelViews.size() > 0)
							{
								UiColorWheelView wView = mColorWheelViews.get(0);
								wView.setCurrentColor(mSelectColor);
								wView.showKnob(true);
								
								if (mColorWheelViews.size() > 1) {
									UiColorWheelView wView2 = mColorWheelViews.get(1);
									wView2.setSelected(false);
								}
									
							}
						}
						
					}
					else {
						view.deselectItem();
					}
				}
			}

			return true;
		}

		@Override
		public void onColorSelected(String group, String set, int idx, int color)
		{
			// The colours are stored before selectItem, because selectItem pushes them into the
			// wheels. A plain selection marks the gradation end as -1.
			mGradationColorSelected = false;
			mSelectColor = color;
			mSelectGradationColor = -1;
			// For a palette tap, selectItem returns true and the outer listener is told. For the
			// echo caused by a programmatic selection, the item already matches, so the outer
			// listener stays silent.
			if (selectItem(group, set, idx)) {
				if (mOuterSelectEventListener != null)
					mOuterSelectEventListener.onColorSelected(group, set, idx, color);
			}
		}
		
		@Override
		public void onGradationColorSelected(String group, String set, int idx,
			int color, int gradationColor) 
		{
			mGradationColorSelected = true;
			mSelectColor = color;
			mSelectGradationColor = gradationColor;
			if (selectItem(group, set, idx)) {
				if (mOuterSelectEventListener != null)
					mOuterSelectEventListener.onGradationColorSelected(group, set, idx, color, gradationColor);
			}
		}
		
 		/**
 		 * Searches from the last group. An unknown or null key returns 0, not -1.
 		 */
 		public int getGroupIndex(String group) {
			for (int g = mColorSetGroups.length - 1; g >= 0; --g) {
		    	if (mColorSetGroups[g].key.equals(group)) {
		    		return g;
		    	}
		    }
			return 0;
		}

 		/**
 		 * Only palette pages scroll vertically; wheel pages are left alone.
 		 */
 		public void ensureVisible(String group, String set) {
		    //選択されているものの位置へスクロール
			for (int i = 0, cnt = mColorSetGroupViews.size(); i < cnt; ++i) {
				UiColorSetGroupView gView = mColorSetGroupViews.get(i);
		    	if (gView.getColorSetGroup().key.equals(group)) {
		    		gView.ensureVisible(set);
		    		return;
			    }
		    }
		}
	}

	//--パレットグループ/セット--
	
	//-CellView-セルのバリエーション-
	private class UiColorPaletteView extends View{
		UiColorSelectionView2 mOwner;
		IPaletteColorSelected mSelectedListener;
		ColorSet mColorSet;
		private int mColumnCount = 5;
		private int mRowCount = 6;
		private int mSelected = -1;
		/**
		 * One Paint is reused for every shape, so each step sets style, stroke and colour again
		 * before drawing.
		 */
		private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		/**
		 * Two stops at 0.5 make a hard diagonal split: colour 1 fills the first half of the cell
		 * and colour 2 the second.
		 */
		private int[] mGColors = {0, 0, 0, 0};
		private float[] mGPos = {0, 0.5f, 0.5f, 1};
		private RectF frectWork = new RectF();
		private RectF border  = new RectF();
		private Rect rectWork = new Rect();
		private Point posWork = new Point();
		
		public UiColorPaletteView(Context context) {
			super(context);
		}
	
		public void createContent(UiColorSelectionView2 owner, ColorSet colorSet, IPaletteColorSelected listener) {
			mOwner = owner;
			mColorSet = colorSet;
			mSelectedListener = listener;
			mColumnCount = owner.mCellCountPerLine;
			// Rounded-up row count; 12 colours in 5 columns give 3 rows. Taps below the last row
			// are ignored.
			mRowCount = (colorSet.colors.length + mColumnCount - 1) / mColumnCount;
		}
		
		public ColorSet getColorSet() {
			return mColorSet;
		}
	
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		private int calcPageHeight() {
			// Unlike calcRowCount this adds no extra row and no label. With 3 rows, a cell height
			// of 61, a gap of 26 and a margin of 17, the height is 183 + 52 + 34 = 269.
			int rowCount = (mColorSet.colors.length + mColumnCount - 1) / mColumnCount;
			return mCellHeight * rowCount + (rowCount - 1) * mCellVertSpacing + mTopMargin * 2; 
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = calcMeasuredSize(widthMeasureSpec, calcWidth());
			int height = calcMeasuredSize(heightMeasureSpec, calcPageHeight());
			setMeasuredDimension(width, height);
			CmLog.debug("UiColorPaletteView#onMeasure w=%d, h=%d (%s)", width, height, mColorSet.name);
		}
		
		/**
		 * Standard spec resolution: AT_MOST caps the content size, EXACTLY uses the spec, and
		 * UNSPECIFIED keeps the content size.
		 */
		private int calcMeasuredSize(int measuredSpec, int contentSize) {
			int size = contentSize;
	        int specMode = MeasureSpec.getMode(measuredSpec);
	        int specSize = MeasureSpec.getSize(measuredSpec);
	        switch (specMode) {
	        case MeasureSpec.AT_MOST:
	            size = Math.min(specSize, contentSize);
				break;
	        case MeasureSpec.EXACTLY:
	            size = specSize;
	        	break;
	        case MeasureSpec.UNSPECIFIED:
	        default:
	        	break;
	        }
			return size;
		}
		
		/**
		 * A negative padding shrinks the rectangle, which is how the selection inflation is
		 * undone.
		 */
		void inflateRect(float padding, RectF rc) {
			rc.left -= padding;
			rc.top -= padding;
			rc.right += padding;
			rc.bottom += padding;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			//selector
			mColor.setColor(Color.WHITE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mColor);
			
			//cells
			frectWork.left = (mSideMargin+1);
			frectWork.top = (mTopMargin+1);
			border.left = (mSideMargin);
			border.top = mTopMargin;
			
			for (int i = 0; i < mColorSet.colors.length;) {
				frectWork.right = (frectWork.left + mCellWidth - 2);
				frectWork.bottom = (frectWork.top + mCellHeight - 2);
				border.right = (border.left + mCellWidth);
				border.bottom = (border.top + mCellHeight);
				
				//borders (selection)
				if (i == mSelected) {
					mColor.setColor(0xFF0D9FBE);
					mColor.setStyle(Paint.Style.STROKE);
					mColor.setStrokeWidth(mSelectMarkWidth);
					inflateRect(mSelectMarkMargin + mSelectMarkWidth, frectWork);
					canvas.drawRoundRect(frectWork, mRoundRadius + mSelectMarkMargin + mSelectMarkWidth
													, mRoundRadius + mSelectMarkMargin + mSelectMarkWidth, mColor);
					inflateRect(-(mSelectMarkMargin + mSelectMarkWidth), frectWork);
					mColor.setStyle(Paint.Style.FILL);
					mColor.setStrokeWidth(0f);
				}
				mColor.setColor(0xFFC1C1C1);
				mColor.setStyle(Paint.Style.STROKE);
				mColor.setStrokeWidth(1f);
				canvas.drawRoundRect(border, mRoundRadius, mRoundRadius, mColor);
				
				mColor.setStyle(Paint.Style.FILL);
				mColor.setStrokeWidth(0f);

				// An entry is drawn as a gradation when colors2 exists and its type is neither
				// plain (0) nor marker (2); a null type array counts every entry as a gradation.
				// Both ends are forced opaque.
				if (mColorSet.colors2 != null && (mColorSet.type == null || mColorSet.type[i] != 0 && mColorSet.type[i] != 2)) {
					mGColors[0] = mGColors[1] = mColorSet.colors[i] | (int)0xff000000;
					mGColors[2] = mGColors[3] = mColorSet.colors2[i] | (int)0xff000000;
					Shader s = new LinearGradient(
							frectWork.left, frectWork.top, frectWork.right, frectWork.bottom,
							mGColors, mGPos, Shader.TileMode.REPEAT);
					mColor.setShader(s);
					canvas.drawRoundRect(frectWork, mRoundRadius, mRoundRadius, mColor);
					mColor.setShader(null);
				}
				else {
					mColor.setColor(mColorSet.colors[i] | (int)0xff000000);
					canvas.drawRoundRect(frectWork, mRoundRadius, mRoundRadius, mColor);
				}
				// The pre-increment moves to the next index before the wrap test. After every
				// mColumnCount cells, drawing returns to the left margin one row down.
				if (++i % mColumnCount == 0) {
					frectWork.left = (mSideMargin+1);
					border.left = mSideMargin;
					frectWork.top += mCellHeight + mCellVertSpacing;
					border.top += mCellHeight + mCellVertSpacing;
				}
				else {
					frectWork.left += mCellWidth + mCellHorzSpacing;
					border.left += mCellWidth + mCellHorzSpacing;
				}
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			Log.i("Touch", "X=" + event.getX() + ", Y=" + event.getY() + " Action=" + event.getAction());
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_UP:
				float x = event.getX();
				// Adding half a gap before dividing assigns a tap in a gap to the nearer cell.
				// Example with a margin of 28, a cell of 61 and a gap of 32: x=120 gives 108/93,
				// which is column 1. Slightly negative quotients truncate to 0.
				int column = (int)((x - mSideMargin + (float)mCellHorzSpacing / 2) / (mCellWidth + mCellHorzSpacing));
				if (!(column < 0 || mColumnCount <= column)) {
					float y = event.getY();
					int row = (int)((y - mTopMargin + (float)mCellVertSpacing / 2) / (mCellHeight + mCellVertSpacing));
					// An empty slot in a partial last row gives -1, which clears this palette's
					// highlight without notifying.
					if (!(row < 0 || mRowCount <= row))
						return selectItem(pos2index(row, column), true);
				}
				return false;
			}
			// Returning true for the other actions keeps this view receiving the gesture until the
			// up event.
			return true;	//ほかのイベントは処理しない
		}
		
		//--Grid--
		int pos2index(int row, int column) {
			int idx = row * (!mOwner.mTransposedMode ? mColumnCount : mColumnCount) + column;
			if (idx < 0 || idx >= mColorSet.colors.length)
				return -1;
			return idx;
		}
		
		/**
		 * Inverse of pos2index: index 11 in 5 columns gives y=2 (row) and x=1 (column).
		 */
		void index2pos(int idx, Point pos) {
			if (!mOwner.mTransposedMode) {
				pos.y = idx / mColumnCount;
				pos.x = idx % mColumnCount;
			}
			else {
				pos.y = idx / mColumnCount;
				pos.x = idx % mColumnCount;
			}
		}
		
		/**
		 * The first argument is the row and the second the column, which is why invalidateCell
		 * passes y before x.
		 */
		void getCellRect(int x, int y, Rect rc)
		{
			rc.left = mSideMargin + (mCellWidth+mCellHorzSpacing) * y;
			rc.right = rc.left + mCellWidth;
			rc.top = mTopMargin + (mCellHeight+mCellVertSpacing) * x;
			rc.bottom = rc.top + mCellHeight;
		}
		
		/**
		 * Grows the cell by almost a full gap on each side, so the invalidated area covers a
		 * selection ring drawn into the gap.
		 */
		void getSelectMarkRect(int x, int y, Rect rc) {
			getCellRect(x, y, rc);
			//選択表示が隣のセル枠と接するようにする
			rc.left -= mCellHorzSpacing - 1;
			rc.top -= mCellVertSpacing - 1;
			rc.right += mCellHorzSpacing - 1;
			rc.bottom += mCellVertSpacing - 1;
		}
		
		/**
		 * Row pitch and offset, used by the group view's ensureVisible to compute scroll
		 * positions.
		 */
		int getRowHeight() {
			return mCellHeight + mCellVertSpacing;
		}

		int getTopMargin() {
			return mTopMargin + mCellVertSpacing;
		}

		//---Grid
	
		void invalidateCell(int idx) {
			index2pos(idx, posWork);
			getSelectMarkRect(posWork.y, posWork.x, rectWork);
			invalidate(rectWork);
		}
		
		//各セルを選択状態にする
		public boolean selectItem(int idx, boolean bSpecifiedByUser) {
			if (idx >= mColorSet.colors.length) {
				return false;
			}
			int old = mSelected;
			if (old == idx)
				return false;
			if (old >= 0)
				invalidateCell(old);
			
			mSelected = idx;
			
			//色選択内容をリスナへ通知
			if (mSelected >= 0) {
				invalidateCell(mSelected);
				
				if (mColorSet.colors2 != null && (mColorSet.type == null || mColorSet.type[idx] != 0 && mColorSet.type[idx] != 2))
					mSelectedListener.onColorItemSelectionChanged(mColorSet.key, idx, mColorSet.colors[idx], mColorSet.colors2[idx]);
				else
					mSelectedListener.onColorItemSelectionChanged(mColorSet.key, idx, mColorSet.colors[idx]);
			}
			return true;
		}

		/**
		 * Uses the same rule as onDraw: colors2 is present and the entry type is neither 0 nor 2.
		 */
		public boolean isGradation(int idx) {
			if (idx >= mColorSet.colors.length) 
				return false;
			
			return (mColorSet.colors2 != null && (mColorSet.type == null || mColorSet.type[idx] != 0 && mColorSet.type[idx] != 2));
		}
	}
	
	/**
	 * Scrollable page for one palette group: a RelativeLayout stacks an optional label above each
	 * palette. It also passes palette selections on to the container.
	 */
	public class UiColorSetGroupView extends ScrollView implements IPaletteColorSelected {
		/**
		 * Label margins in raw pixels, not scaled by density.
		 */
		private static final int mTextMarginBottom = 0;
		private static final int mTextMarginLeft = 15;
		private static final int mTextMarginTop = 10;

		private ColorSetGroup mColorSetGroup;
		private IColorSelectionChanged mGroupAndColorSelectedListener;

		/**
		 * Set and index selected inside this group. An empty key with -1 means none.
		 */
		private String mSelectKey = "";
		private int mSelectIndex = -1;

    	private ArrayList<UiColorPaletteView> mColorPaletteViews;

		public UiColorSetGroupView(Context context)
		{
			super(context);
			setFillViewport (true);
		}

		public ColorSetGroup getColorSetGroup() {
			return mColorSetGroup;
		}

		/**
		 * Ids start at 100. A named set's label takes pos and its palette pos + 1, and the next
		 * set starts one above the palette id. Example: two named sets give the ids 100, 101, 102
		 * and 103. An unnamed set's palette takes pos itself and sits below the previous palette
		 * (id top - 1).
		 */
		public void createContents(UiColorSelectionView2 owner, ColorSetGroup group, IColorSelectionChanged listener, Context context)
		{
			mColorSetGroup = group;
			mGroupAndColorSelectedListener = listener;

			mColorPaletteViews = new ArrayList<UiColorPaletteView>(group.colorSets.length);

			RelativeLayout target = new RelativeLayout(context);
			target.setBackgroundColor(Color.WHITE);
			
			//ラベルのIDは pos、パレットのIDはその次の番号
			int pos = 100;
			int top = -1;
			for (int i = 0, cnt = group.colorSets.length; i < cnt; ++i)
			{

				final ColorSet colorSet = group.colorSets[i];
				int labelId;

				if (!colorSet.name.isEmpty()) {
					TextView tv = new TextView(context);
					tv.setText(colorSet.name);
					tv.setBackgroundColor(Color.WHITE);
					tv.setTextColor(Color.BLACK);
					// The shadow uses the sizes current when the page is built. initialize builds
					// the pages before initPaletteDimensionByCellSize runs, so these are the field
					// initial values.
					tv.setShadowLayer(mTextShadowRadius, mTextShadowDxy, mTextShadowDxy, 0x80808080);
					tv.setId(pos);
					
					//ラベルの余白
					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					if (top > 0)
						lparam.addRule(RelativeLayout.BELOW, top);
					else
						lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					lparam.setMargins(mTextMarginLeft, mTextMarginTop, 0, 0);
					target.addView(tv, lparam);
					labelId = pos;
					top = pos + 1;
				}
				else {
					//空のラベルの場合は先行パレットに従っておく
					labelId = -1;
					top = pos;
				}
				
				UiColorPaletteView paletteView = new UiColorPaletteView(context);
				mColorPaletteViews.add(paletteView);
				paletteView.setId(top);
				paletteView.createContent(owner, colorSet, this);
				//パレットの余白
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				if (labelId > 0)
					lparam.addRule(RelativeLayout.BELOW, labelId);
				else if (i == 0)
					lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				else
					lparam.addRule(RelativeLayout.BELOW, top - 1);
				
				target.addView(paletteView, lparam);
				pos = top + 1;
			}

			addView(target, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		//ページ　→　色選択View
		@Override
		public void onColorItemSelectionChanged(String set, int idx, int color)
		{
			selectItem(set, idx);
			mGroupAndColorSelectedListener.onColorSelected(mColorSetGroup.key, set, idx, color);
		}

		@Override
		public void onColorItemSelectionChanged(String set, int idx,
				int color, int gradationColor) {
			selectItem(set, idx);
			mGroupAndColorSelectedListener.onGradationColorSelected(mColorSetGroup.key, set, idx, color, gradationColor);
		}

	    /**
	     * Returns false when the set and index are unchanged. Otherwise the named set's palette
	     * selects idx and every other palette in the group is cleared with -1, which does not
	     * notify.
	     */
	    public boolean selectItem(String set, int idx) {
	    	if (mSelectIndex == idx && mSelectKey.equals(set))
				return false;
	    	mSelectIndex = idx;
	    	mSelectKey = set;
	        for (int i = 0, cnt = mColorPaletteViews.size(); i < cnt; ++i) {
	        	UiColorPaletteView view = mColorPaletteViews.get(i);
	        	if (view.getColorSet().key.equals(set))
		        	view.selectItem(idx, false);
	        	else
	        		view.selectItem(-1, false);
	        }
	        
			return true;
	    }
	    
	    /**
	     * Clears every palette in the group without notifying.
	     */
	    public void deselectItem() {
	    	mSelectIndex = -1;
	    	mSelectKey = "";
	        for (int i = 0, cnt = mColorPaletteViews.size(); i < cnt; ++i) {
	        	mColorPaletteViews.get(i).selectItem(-1, false);
	        }
	    }
	    
	    public boolean isGradation(String set, int idx) {
	        for (int i = 0, cnt = mColorPaletteViews.size(); i < cnt; ++i) {
	        	UiColorPaletteView view = mColorPaletteViews.get(i);
	        	if (view.getColorSet().key.equals(set))
	        		return view.isGradation(idx);
	        }
	        return false;
	    }

	    /**
	     * Finds the view whose id is one below the palette's, which is the label for a named set,
	     * and takes its top as the target. If the selected row is already fully in view, nothing
	     * moves. If the row would end below one screen from that top, it scrolls just far enough
	     * to show the row; otherwise it scrolls to the label.
	     */
	    public void ensureVisible(String key) {
	        for (int i = 0, cnt = mColorPaletteViews.size(); i < cnt; ++i) {
	        	UiColorPaletteView view = mColorPaletteViews.get(i);
	        	String set = view.getColorSet().key;
	        	if (set.equals(key)) {
	                View modifyView = findViewById(view.getId() - 1);
	                if (modifyView != null) {
	                    int topMargin = modifyView.getTop();
                        //選択された色の行
                        int yselected = UiColorSelectionView2.this.getSelectedIndex() / 5;
                        if (yselected >= 0) {
		                    int scrollY = getScrollY();
		                    int height = getHeight();
		                    int rowTop = view.getRowHeight() * yselected + topMargin;
		                    int rowBottom = rowTop + view.getRowHeight();
		                    if (scrollY <= rowTop && rowBottom <= scrollY + height)
		                    	return;
		                    if (topMargin + height < rowBottom)
			                    topMargin = view.getTopMargin() + (rowBottom - height);
                        }
	                    setScrollY(topMargin);
	                    return;
	                }
	            }
	        }
	    }
	    
		float mPrevX = 0;
		float mPrevY = 0;
		boolean mDisallow = false;

		@Override
		public boolean onInterceptTouchEvent(MotionEvent e) {
			boolean d = false;
			int action = e.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				float x = e.getX();
				float y = e.getY();
				float xf = x - mPrevX;
				float yf = y - mPrevY;
				mPrevX = x;
				mPrevY = y;
				if (Math.abs(xf) < Math.abs(yf)) {
					if (yf > 0) {
						//上スクロール
						if (getScrollY() > 0)
							d = true;
					}
					else {
						//下スクロール
						if (getScrollY() + getHeight() < getChildAt(0).getHeight())
							d = true;
					}
						
				}
				if (d != mDisallow) {
					getParent().requestDisallowInterceptTouchEvent(d);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mDisallow = false;
				mPrevX = e.getX();
				mPrevY = e.getY();
				break;
			}
			
			return super.onInterceptTouchEvent(e);
		}
	}

	//カラーグラデーション
	private class UiColorGradationView extends View {
		static final int GRD_LINE_WIDTH = 2;
		static final int GRD_PADDING = 1;
		
		private IColorGradationSelectionChanged mOuterSelectEventListener;
		Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		RectF mBorderRect = new RectF();
		RectF mColor1Rect = new RectF();
		RectF mColor2Rect = new RectF();
		int mColor1 = Color.argb(255, 255, 204, 0);
		int mColor2 = Color.argb(255, 255, 0, 0);
		/**
		 * When true, the start colour (upper-left) receives setInkColor and is returned by
		 * getInkColor; when false, the end colour does.
		 */
		boolean mSelectionMarkHead = true;
	
		Path mPath = new Path();
		public UiColorGradationView(Context context) {
			super(context);
		}
		public void setSelectionChangedListener(IColorGradationSelectionChanged listener) {
			mOuterSelectEventListener = listener;
		}
		
		public void setInkColor(int color) {
			if (mSelectionMarkHead)
			{
				setInkColor1(color);
			}
			else {
				setInkColor2(color);
			}
		}
		
		public void setInkColor1(int color) {
			mColor1 = color;
			invalidate();
		}
		
		public void setInkColor2(int color) {
			mColor2 = color;
			invalidate();
		}
		
		public int getInkColor() {
			if (mSelectionMarkHead) {
				return getInkColor1();
			} else {
				return getInkColor2();
			}
		}
		
		public int getInkColor1() {
			return mColor1;
		}
		
		public int getInkColor2() {
			return mColor2;
		}
		
		/**
		 * Drawing order: the white background, the blue outline of the marked triangle on the
		 * outer rectangle, then each inner triangle's grey outline and its colour fill.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			//背景の白
			mColor.setColor(Color.WHITE);
			mColor.setStyle(Paint.Style.FILL);
			mColor.setStrokeWidth(0f);
			canvas.drawRect(mBorderRect, mColor);

			//選択中のマーク（縁の色変化）
			mColor.setColor(0xFF0D9FBE);
			mColor.setStyle(Paint.Style.STROKE);
			mColor.setStrokeWidth(dip2pxF(GRD_LINE_WIDTH));
			mPath.reset();
			if (mSelectionMarkHead) {
				mPath.moveTo(mBorderRect.left, mBorderRect.top);
				mPath.lineTo(mBorderRect.left, mBorderRect.bottom);
				mPath.lineTo(mBorderRect.right, mBorderRect.top);
				mPath.lineTo(mBorderRect.left, mBorderRect.top);
			}
			else {
				mPath.moveTo(mBorderRect.left, mBorderRect.bottom);
				mPath.lineTo(mBorderRect.right, mBorderRect.top);
				mPath.lineTo(mBorderRect.right, mBorderRect.bottom);
				mPath.lineTo(mBorderRect.left, mBorderRect.bottom);
			}
			canvas.drawPath(mPath, mColor);
			
			//マークの中の色
			mPath.reset();
			mPath.moveTo(mColor1Rect.left, mColor1Rect.top);
			mPath.lineTo(mColor1Rect.left, mColor1Rect.bottom);
			mPath.lineTo(mColor1Rect.right, mColor1Rect.top);
			mPath.lineTo(mColor1Rect.left, mColor1Rect.top);
			
			//グラデーションの端色１
			mColor.setColor(0xFFC1C1C1);
			mColor.setStyle(Paint.Style.STROKE);
			mColor.setStrokeWidth(dip2pxF(GRD_LINE_WIDTH));
			canvas.drawPath(mPath, mColor);
			
			//グラデーションの端色１(色)
			mColor.setColor(mColor1);
			mColor.setStyle(Paint.Style.FILL);
			mColor.setStrokeWidth(0f);
			canvas.drawPath(mPath, mColor);

			mPath.reset();
			mPath.moveTo(mColor2Rect.left, mColor2Rect.bottom);
			mPath.lineTo(mColor2Rect.right, mColor2Rect.top);
			mPath.lineTo(mColor2Rect.right, mColor2Rect.bottom);
			mPath.lineTo(mColor2Rect.left, mColor2Rect.bottom);
			
			//グラデーションの端色２
			mColor.setColor(0xFFC1C1C1);
			mColor.setStyle(Paint.Style.STROKE);
			mColor.setStrokeWidth(dip2pxF(GRD_LINE_WIDTH));
			canvas.drawPath(mPath, mColor);
			
			//グラデーションの端色２(色)
			mColor.setColor(mColor2);
			mColor.setStyle(Paint.Style.FILL);
			mColor.setStrokeWidth(0f);
			canvas.drawPath(mPath, mColor);
			
			mPath.reset();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			Log.i("Touch", "X=" + event.getX() + ", Y=" + event.getY() + " Action=" + event.getAction());
			boolean changed;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_UP:
				float x = event.getX();
				float y = event.getY();
				//左上半分
				if (y < -x + mBorderRect.bottom) {
					changed = !mSelectionMarkHead;
					mSelectionMarkHead = true;
				}
				//右下半分
				else {
					changed = mSelectionMarkHead;
					mSelectionMarkHead = false;
				}
				if (changed) {
					invalidate();
				}
				// The listener is called on every release, even when the marked triangle did not
				// change.
				if (mOuterSelectEventListener != null)
					mOuterSelectEventListener.onColorGradationSelected(mSelectionMarkHead ? mColor1 : mColor2);
				break;
			}
			return true;	//ほかのイベントは処理しない
		}
		
		/**
		 * The insets are multiples of 1 dp. The border is inset 2 dp; the start triangle 6 dp
		 * top-left and 11 dp bottom-right; the end triangle 12 dp top-left and 6 dp bottom-right,
		 * so the two stay apart. At density 2 and w=100: border 4..96, start 12..78, end 24..88.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float lnWidth = dip2pxF(GRD_PADDING);
			mBorderRect = new RectF(
				lnWidth * (GRD_LINE_WIDTH), lnWidth * (GRD_LINE_WIDTH),
					w - lnWidth * (GRD_LINE_WIDTH), h - lnWidth * (GRD_LINE_WIDTH));
			mColor1Rect = new RectF(
				lnWidth * (GRD_LINE_WIDTH + 4), lnWidth * (GRD_LINE_WIDTH + 4),
					w - lnWidth * (GRD_LINE_WIDTH + 9), h - lnWidth * (GRD_LINE_WIDTH + 9));
			mColor2Rect = new RectF(
				lnWidth * (GRD_LINE_WIDTH + 10), lnWidth * (GRD_LINE_WIDTH + 10),
					w - lnWidth * (GRD_LINE_WIDTH + 4), h - lnWidth * (GRD_LINE_WIDTH + 4));
		}
	}
	/**
	 * Wheel page: a colour wheel, a gradation selector on the gradation wheel page only, and a
	 * brightness slider. Wheel, slider and selector changes are reported to the container as group
	 * selections with the set "" and index 0.
	 */
	public class UiColorWheelView extends RelativeLayout {

		private ColorSetGroup mColorSetGroup;
		private IColorSelectionChanged mGroupAndColorSelectedListener;
		private UiISColorWheel mColorWheel;
		private UiPlainSlider mSliderBrightness;
		private UiTextView mTextBrightness;
		private UiColorGradationView mColorGradation;
		
		public UiColorWheelView(Context context)
		{
			super(context);
			setFillViewport (true);
		}
		
		public ColorSetGroup getColorSetGroup() {
			return mColorSetGroup;
		}

		/**
		 * Builds a horizontal row with the wheel and optional gradation selector, centred at the
		 * top. The brightness label goes above the slider (id 100) and the slider is pinned to the
		 * bottom.
		 */
		@SuppressWarnings("deprecation")
		public void createContents(
			UiColorSelectionView2 owner, ColorSetGroup group
			, IColorSelectionChanged listener, Context context)
		{
			mColorSetGroup = group;
			mGroupAndColorSelectedListener = listener;
			Resources resources = getResources();
			setClipChildren(false); {
				LinearLayout layout = new LinearLayout(context); {
					layout.setClipChildren(false);
					mColorWheel = new UiISColorWheel(context); {
						mColorWheel.setClipChildren(false);{
							mColorWheel.setSelectionChangedListener(new IColorWheelSelectionChanged() {
								@Override
								public void onColorWheelSelected(int color) {
									//カラーホイールでの色選択処理
									
									if (mColorWheel != null && mColorWheel.mBrightness != 1) {
										mColorWheel.mBrightness = 1;
										color = mColorWheel.getCurrentColor(1);
									}
									
									//グラデーションパレット選択か否か
									if (mColorGradation != null) {
										mColorGradation.setInkColor(color);
										gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
									} else {
										colorSelected(color);
									}

									//ホイールからの色選択の度に、ホイールの明度もスライダーに合わせる
									setBrightnessColor();
								}
							});
						}
					}
					LinearLayout.LayoutParams param;
					int dimension;
					{ 
						dimension = resources.getDimensionPixelSize(R.dimen.ColorWheel_size) * 1;
						param = new LinearLayout.LayoutParams(dimension, dimension);
						param.gravity = Gravity.CENTER_VERTICAL;
						layout.addView(mColorWheel, param);
					}

					//カラーグラデーションが必要か否か
					if (mColorSetGroup != null && mColorSetGroup.key.equals(mGroupIdColorWheelGradation)) {
						mColorGradation = new UiColorGradationView(context); {
							mColorGradation.setSelectionChangedListener(new IColorGradationSelectionChanged() {
								@SuppressWarnings("deprecation")
								@Override
								public void onColorGradationSelected(int color) {
									//ここで選択時にRGBホイールにも色を反映させておく
									if (mColorWheel != null) {
										mColorWheel.setCurrentColor(color);
										mColorWheel.setSelected(true);
									}

									if (mColorGradation != null) {
										gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
									}

									//IN,OUT切り替え時にスライダーの色の濃さをホイールのものに合わせる
									setBrightnessColor();

								}
							});
							
						}
						{ 
							dimension = resources.getDimensionPixelSize(R.dimen.ColorWheel_gradation_size) * 1;
							param = new LinearLayout.LayoutParams(dimension, dimension);
							param.gravity = Gravity.CENTER_VERTICAL;
							param.leftMargin = resources.getDimensionPixelSize(R.dimen.ColorWheel_gradation_marginleft) * 1;
							layout.addView(mColorGradation, param);
						}
					}
				}
				{
					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					{
						lparam.topMargin = resources.getDimensionPixelSize(R.dimen.ColorWheel_margintop) * 1;
						lparam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						addView(layout, lparam);
					}
				}
			}
			mTextBrightness = new UiTextView(context); {
				mTextBrightness.setText(R.string.PenSettings_ColorWheel_Brightness);
				mTextBrightness.setTextColor(resources.getColor(R.color.text_standard));
				mTextBrightness.setTypeface(null ,Typeface.BOLD);
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				{
					lparam.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
					lparam.addRule(RelativeLayout.ABOVE, 100);
					lparam.leftMargin = dip2px(10);
					addView(mTextBrightness, lparam);
				}
			}
			mSliderBrightness = new UiPlainSlider(context);{
				// The brightness label is placed ABOVE id 100, so this id and that rule must stay
				// in step.
				mSliderBrightness.setId(100);
				mSliderBrightness.setSliderColor(0xf0000000, 0xf0ffffff);
				mSliderBrightness.setLabelSize(dip2px(12));
				mSliderBrightness.setInnerMarginLeft(dip2px(22), false);
				mSliderBrightness.setInnerMarginRight(dip2px(22), false);
				mSliderBrightness.setTickList(mTickBrightness);
				mSliderBrightness.blockParentScroll(true);
				mSliderBrightness.setCurrentValue(100);
				
				
				// Touching the slider marks the wheel as selected, so that brightnessChanged
				// reports colours. Returning false lets the slider handle the touch itself.
				mSliderBrightness.setOnTouchListener(new View.OnTouchListener()  {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mColorWheel != null) {
							mColorWheel.setSelected(true);
							
						}
						return false;
					}
				});
				
				mSliderBrightness.setValueChangedListener(new UiPlainSlider.IOnValueChanged () {

					@Override
					public void onValueChanged(int value1, int value2, boolean handling) {
						brightnessChanged(value2);
					}
					
				});
				//現在カラーホイールで選択されている色を設定
				if (mColorGradation != null)
					setCurrentColor(mColorGradation.getInkColor());
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				{
					lparam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					addView(mSliderBrightness, lparam);
				}
			}
		}

		/**
		 * Slider values 0 to 100 become wheel brightness 0.0 to 1.0; 50 gives 0.5. The new colour
		 * is reported only while the wheel is selected, so moving the slider for an unselected
		 * wheel changes only its display.
		 */
		private void brightnessChanged(
				int brightness
		) {
			if (mColorWheel != null) {
				mColorWheel.setBrightness((float)brightness / 100.0f);
				if (mColorWheel.isSelected()) {
					if (mColorGradation != null) {
						mColorGradation.setInkColor(mColorWheel.getCurrentColor());
						gradationColorSelected(mColorGradation.getInkColor1(), mColorGradation.getInkColor2());
					} else {
						colorSelected(mColorWheel.getCurrentColor());
					}
				}
			}
		}
		
		public void setCurrentColor(int color) {
			if (mColorWheel == null) return;
			mColorWheel.setCurrentColor(color);
			setBrightnessColor();
		}
		
		/**
		 * The pair goes to the selector first, and the wheel then shows whichever end is marked.
		 */
		public void setCurrentColor(int color1,  int color2) {
			if (mColorWheel == null || mColorGradation == null) return;

			mColorGradation.setInkColor1(color1);
			mColorGradation.setInkColor2(color2);

			mColorWheel.setCurrentColor(mColorGradation.getInkColor());
			setBrightnessColor();
		}
		
		/**
		 * Forwards to the wheel only; this layout's own selected state is left as it is.
		 */
		@Override
		public void setSelected(boolean value) {
			if (mColorWheel == null) return;

			mColorWheel.setSelected(value);
		}
		
		public void showKnob(boolean value) {
			if (mColorWheel == null) return;
			mColorWheel.showKnob(value);
		}
		
		/**
		 * Wheel selections always use the set "" and index 0, the same values selectItemByColor
		 * uses for wheel groups.
		 */
		private void colorSelected(int color) {
			if (mGroupAndColorSelectedListener != null)
				mGroupAndColorSelectedListener.onColorSelected(mColorSetGroup.key, "", 0, color);
		}
		
		private void gradationColorSelected(int color1, int color2) {
			if (mGroupAndColorSelectedListener != null)
				mGroupAndColorSelectedListener.onGradationColorSelected(mColorSetGroup.key, "", 0, color1, color2);
		}
		
		/**
		 * Syncs the slider position with the wheel's brightness (0.0 to 1.0 becomes 0 to 100). The
		 * slider's two ends become the full-brightness colour's alpha nibble with RGB cleared, and
		 * the colour itself: 0xFF3366CC gives 0xF0000000 and 0xF03366CC.
		 */
		private void setBrightnessColor() {
			if (mSliderBrightness != null) {
				mSliderBrightness.setCurrentValue(Math.round(mColorWheel.getBrightness() * 100));
				int c = mColorWheel.getCurrentColor(1);
				mSliderBrightness.setSliderColor(c & 0xf0000000, c & 0xf0ffffff);
			}
		}
	}
	
	//--Interfaces
	private interface IPaletteColorSelected {
		void onColorItemSelectionChanged(String set, int idx, int color);
		void onColorItemSelectionChanged(String set, int idx, int color, int color2);
	}

    /**
     * One page's data. The key is matched against the role ids, colorSets is null for wheel pages,
     * and hidden is toggled by hidePage.
     */
    public static class ColorSetGroup {
		String key;
		ColorSet[] colorSets;
		boolean hidden;
		
		public ColorSetGroup(String key, ColorSet[] colorSets) {
			this.key = key;
			this.colorSets = colorSets;
			hidden = false;
		}
	}

    public static class ColorSet {
		//colors2 はグラデーションの終端色、type は各色の種類(0:単色, 1:グラデーション, 2:マーカー)
		int[] colors;
		int[] colors2;
		int[] type;
		String name;
		String key;

		/**
		 * Plain set: every entry gets type 0, or type 2 when the key equals colour type id 2,
		 * which is the id initColorTable gives to marker sets.
		 */
		public ColorSet(String name, String key, int[] colors) {
			this.colors = colors;
			type = new int[colors.length];
			boolean marker = key.equals(NtInkManager.getColorTypeId(2));
			int marker2 = marker ? 2 : 0;
			for (int i = 0; i < colors.length; ++i)
				type[i] = marker2;
			this.name = name;
			this.key = key;
		}
		/**
		 * Gradation set: every entry gets type 1. colors2 must be at least as long as colors,
		 * because entries are read by the same index.
		 */
		public ColorSet(String name, String key, int[] colors, int[] colors2) {
			this.colors = colors;
			this.colors2 = colors2;
			type = new int[colors.length];
			for (int i = 0; i < colors.length; ++i)
				type[i] = 1;
			this.name = name;
			this.key = key;
		}

		/**
		 * Mixed set with caller-supplied types. types and colors2 must cover every index of
		 * colors.
		 */
		public ColorSet(String name, String key, int[] colors, int[] colors2, int[] types) {
			this.colors = colors;
			this.colors2 = colors2;
			type = types;
			this.name = name;
			this.key = key;
		}
	}

	/**
	 * Builds the page data for mColorType. First it picks the history arrays and the page index of
	 * each role, with -1 for an absent role. It then turns these into group ids, fills an array
	 * sized to the roles used, and stores each group at its role's index. History sets are added
	 * only when non-empty, which is why the set arrays are sized conditionally.
	 */
	private ColorSetGroup[] initColorTable()
	{
		Resources resources = getResources();
		
		int[] colors = null;
		NtInkManager.StandardAndGradationTable colors_gradHistory = null;
		// In the layout editor, the PEN layout is used without reading any history, so the history
		// sets are left out.
		if (!isInEditMode()) {
			//色のリストをセットする
			switch (mColorType) {
			case COLOR_TYPE_BACK:
				colors = NtInkManager.backgroundHistoryColorArray();
				mGroupColorPaletteStandard = 0;
				mGroupColorPaletteGradation = -1;
				mGroupColorPaletteMarker = -1;
				mGroupColorPaletteChangeStyle = -1;
				mGroupColorWheelStandard = 1;
				mGroupColorWheelGradation = -1;
				break;
			case COLOR_TYPE_FILL:
				colors_gradHistory = NtInkManager.gradationFillHistoryColorArray();
				mGroupColorPaletteStandard = -1;
				mGroupColorPaletteGradation = 0;
				mGroupColorPaletteMarker = -1;
				mGroupColorPaletteChangeStyle = -1;
				mGroupColorWheelStandard = 1;
				mGroupColorWheelGradation = 2;
				break;
			case COLOR_TYPE_LINE:
				colors = NtInkManager.standardHistoryColorArray();
				mGroupColorPaletteStandard = 0;
				mGroupColorPaletteGradation = -1;
				mGroupColorPaletteMarker = -1;
				mGroupColorPaletteChangeStyle = 1;
				mGroupColorWheelStandard = 2;
				mGroupColorWheelGradation = -1;
				break;
			case COLOR_TYPE_LASER:
				colors = NtInkManager.standardHistoryColorArray();
				mGroupColorPaletteStandard = 0;
				mGroupColorPaletteGradation = -1;
				mGroupColorPaletteMarker = -1;
				mGroupColorPaletteChangeStyle = -1;
				mGroupColorWheelStandard = 1;
				mGroupColorWheelGradation = -1;
				break;
			case COLOR_TYPE_TEXT:
				colors = NtInkManager.standardHistoryColorArray();
				mGroupColorPaletteStandard = 0;
				mGroupColorPaletteGradation = -1;
				mGroupColorPaletteMarker = -1;
				mGroupColorPaletteChangeStyle = -1;
				mGroupColorWheelStandard = 1;
				mGroupColorWheelGradation = -1;
				break;
			case COLOR_TYPE_PEN:
			default:
				colors = NtInkManager.standardHistoryColorArray();
				colors_gradHistory = NtInkManager.gradationHistoryColorArray();
				mGroupColorPaletteStandard = 0;
				mGroupColorPaletteGradation = 1;
				mGroupColorPaletteMarker = 2;
				mGroupColorPaletteChangeStyle = -1;
				mGroupColorWheelStandard = 3;
				mGroupColorWheelGradation = 4;
				break;
			}
		}
		else {
			mColorType = COLOR_TYPE_PEN;
			mGroupColorPaletteStandard = 0;
			mGroupColorPaletteGradation = 1;
			mGroupColorPaletteMarker = 2;
			mGroupColorWheelStandard = 3;
			mGroupColorWheelGradation = 4;
		}
		mGroupIdColorPaletteStandard = NtInkManager.getColorGroupId(mGroupColorPaletteStandard);
		mGroupIdColorPaletteGradation = NtInkManager.getColorGroupId(mGroupColorPaletteGradation);
		mGroupIdColorPaletteMarker = NtInkManager.getColorGroupId(mGroupColorPaletteMarker);
		mGroupIdColorPaletteChangeStyle = NtInkManager.getColorGroupId(mGroupColorPaletteChangeStyle);
		mGroupIdColorWheelStandard = NtInkManager.getColorGroupId(mGroupColorWheelStandard);
		mGroupIdColorWheelGradation = NtInkManager.getColorGroupId(mGroupColorWheelGradation);
		mSetIdGradation_ColorPaletteGradation = null;
		
		ColorSetGroup[] test;
		switch (mColorType) {
		case COLOR_TYPE_PEN:
		default:
			// PEN: standard palette, gradation palette, marker palette, standard wheel and
			// gradation wheel, in that page order.
			test = new ColorSetGroup[5];
			test[mGroupColorPaletteStandard]
				= new ColorSetGroup(
					mGroupIdColorPaletteStandard
					, new ColorSet[(colors == null || colors.length <= 0) ? 1 : 2]);
			test[mGroupColorPaletteGradation]
				= new ColorSetGroup(
					mGroupIdColorPaletteGradation
					, new ColorSet[(colors_gradHistory == null || colors_gradHistory.type == null || colors_gradHistory.type.length <= 0) ? 2 : 3]);
			test[mGroupColorPaletteMarker]
				= new ColorSetGroup(
					mGroupIdColorPaletteMarker
					, new ColorSet[1]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			test[mGroupColorWheelGradation]
				= new ColorSetGroup(
					mGroupIdColorWheelGradation
					, null);

			//---標準パレット---
			test[mGroupColorPaletteStandard]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.standardColorArray()
						);
			if (colors != null && colors.length > 0)
			{
				test[mGroupColorPaletteStandard]
					.colorSets[1]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(3) //COLORTYPEID_3
							, colors
							);
			}
			//---グラデーションインクパレット---
			test[mGroupColorPaletteGradation]
				.colorSets[0]
					= new ColorSet(	//標準
							resources.getString(R.string.Ink_Default_Name1)
							, NtInkManager.getColorTypeId(0)
							, NtInkManager.standardColorArray()
					);
			{
				NtInkManager.GradationTable table = NtInkManager.gradationColorArray();
				test[mGroupColorPaletteGradation]
					.colorSets[1]
					= new ColorSet(
							resources.getString(R.string.Ink_Default_Name5)			//「グラデーション」
							, NtInkManager.getColorTypeId(1)
							, table.colors0
							, table.colors1
					);
					// Records the gradation set's key for the gradation test in the container's
					// selectItem.
					mSetIdGradation_ColorPaletteGradation = Integer.toString(1);
				if (	   colors_gradHistory != null
						&& colors_gradHistory.type != null
						&& colors_gradHistory.type.length > 0) {
					test[mGroupColorPaletteGradation]
						.colorSets[2]
						= new ColorSet(
								resources.getString(R.string.PenSettings_ColorWheel_History)
								, NtInkManager.getColorTypeId(4)//COLORTYPEID_4
								, colors_gradHistory.colors0
								, colors_gradHistory.colors1
								, colors_gradHistory.type
						);
				}
			}
			//---マーカーインクパレット---
			test[mGroupColorPaletteMarker]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name6)
						, NtInkManager.getColorTypeId(2)
						, NtInkManager.markerColorArray()
						);
			break;
		case COLOR_TYPE_TEXT:
			test = new ColorSetGroup[2];
			test[mGroupColorPaletteStandard]
				= new ColorSetGroup(
					mGroupIdColorPaletteStandard
					, new ColorSet[(colors == null || colors.length <= 0) ? 1 : 2]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			//---標準パレット---
			test[mGroupColorPaletteStandard]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.standardColorArray()
						);
			if (colors != null && colors.length > 0)
			{
				test[mGroupColorPaletteStandard]
					.colorSets[1]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(3) //COLORTYPEID_3
							, colors
							);
			}
			break;
		case COLOR_TYPE_LINE:
			// LINE: the change-style page repeats the standard and marker palettes, with the
			// history third when present.
			test = new ColorSetGroup[3];
			test[mGroupColorPaletteStandard]
				= new ColorSetGroup(
					mGroupIdColorPaletteStandard
					, new ColorSet[(colors == null || colors.length <= 0) ? 1 : 2]);
			test[mGroupColorPaletteChangeStyle]
				= new ColorSetGroup(
					mGroupIdColorPaletteChangeStyle
					, new ColorSet[(colors == null || colors.length <= 0) ? 2 : 3]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			//---標準パレット---
			test[mGroupColorPaletteStandard]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.standardColorArray()
						);
			//---標準パレット(ペンスタイル変更)---
			test[mGroupColorPaletteChangeStyle]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.standardColorArray()
						);
			//---マーカーインクパレット(ペンスタイル変更)---
			test[mGroupColorPaletteChangeStyle]
				.colorSets[1]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name6)
						, NtInkManager.getColorTypeId(2)
						, NtInkManager.markerColorArray()
						);

			if (colors != null && colors.length > 0)
			{
				test[mGroupColorPaletteStandard]
					.colorSets[1]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(3) //COLORTYPEID_3
							, colors
							);
				//---パレット(ペンスタイル変更)履歴---
				test[mGroupColorPaletteChangeStyle]
					.colorSets[2]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(3) //COLORTYPEID_3
							, colors
							);

			}
			break;
		case COLOR_TYPE_LASER:
			test = new ColorSetGroup[2];
			test[mGroupColorPaletteStandard]
				= new ColorSetGroup(
					mGroupIdColorPaletteStandard
					, new ColorSet[(colors == null || colors.length <= 0) ? 1 : 2]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			//---標準パレット---
			test[mGroupColorPaletteStandard]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.standardColorArray()
						);
			if (colors != null && colors.length > 0)
			{
				test[mGroupColorPaletteStandard]
					.colorSets[1]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(3) //COLORTYPEID_3
							, colors
							);
			}
			break;
		case COLOR_TYPE_BACK:
			// BACK uses background colour arrays, and its history set uses colour type id 5.
			test = new ColorSetGroup[2];
			test[mGroupColorPaletteStandard]
				= new ColorSetGroup(
					mGroupIdColorPaletteStandard
					, new ColorSet[(colors == null || colors.length <= 0) ? 1 : 2]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			//---標準パレット---
			test[mGroupColorPaletteStandard]
				.colorSets[0]
					= new ColorSet(
						resources.getString(R.string.Ink_Default_Name1)
						, NtInkManager.getColorTypeId(0)
						, NtInkManager.backgroundColorArray()
						);
			if (colors != null && colors.length > 0)
			{
				test[mGroupColorPaletteStandard]
					.colorSets[1]
						= new ColorSet(
							resources.getString(R.string.PenSettings_ColorWheel_History)
							, NtInkManager.getColorTypeId(5) //COLORTYPEID_5
							, colors
							);
			}
			break;
		case COLOR_TYPE_FILL:
			// FILL has no standard palette page: gradation palette, standard wheel, gradation
			// wheel. Its gradation history uses colour type id 6.
			test = new ColorSetGroup[3];
			test[mGroupColorPaletteGradation]
				= new ColorSetGroup(
					mGroupIdColorPaletteGradation
					, new ColorSet[(colors_gradHistory == null || colors_gradHistory.type == null || colors_gradHistory.type.length <= 0) ? 2 : 3]);
			test[mGroupColorWheelStandard]
				= new ColorSetGroup(
					mGroupIdColorWheelStandard
					, null);
			test[mGroupColorWheelGradation]
				= new ColorSetGroup(
					mGroupIdColorWheelGradation
					, null);
			//---グラデーションインクパレット---
			test[mGroupColorPaletteGradation]
				.colorSets[0]
					= new ColorSet(	//標準
							resources.getString(R.string.Ink_Default_Name1)
							, NtInkManager.getColorTypeId(0)
							, NtInkManager.standardColorArray()
					);
			{
				NtInkManager.GradationTable table = NtInkManager.gradationColorArray();
				test[mGroupColorPaletteGradation]
					.colorSets[1]
					= new ColorSet(
							resources.getString(R.string.Ink_Default_Name5)			//「グラデーション」
							, NtInkManager.getColorTypeId(1)
							, table.colors0
							, table.colors1
					);
					mSetIdGradation_ColorPaletteGradation = Integer.toString(1);
				if (	   colors_gradHistory != null
						&& colors_gradHistory.type != null
						&& colors_gradHistory.type.length > 0) {
					test[mGroupColorPaletteGradation]
						.colorSets[2]
						= new ColorSet(
								resources.getString(R.string.PenSettings_ColorWheel_History)
								, NtInkManager.getColorTypeId(6)//COLORTYPEID_6
								, colors_gradHistory.colors0
								, colors_gradHistory.colors1
								, colors_gradHistory.type
						);
				}
			}
			break;
		}
		return test;
	}
		
	/**
	 * Connects external controls. The buttons page backwards and forwards, and a radio choice
	 * selects the page with the same real index. This replaces any earlier group-change listener,
	 * so each page change updates the radio selection and hides a button when no visible page lies
	 * in its direction.
	 */
	public void setUIParts(
		final View leftButton, final View rightButton
		, final UiRadioContoller bottlesRadioGroup) {
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//戻るボタンを押すと
				pagePrev();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//次へボタンを押すと
				pageNext();
			}
		});
		
		bottlesRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				int idx = bottlesRadioGroup.indexFromId(id);

				if (idx >= 0)
				{
					setPage(idx);
				}
			}
		});
		
		setColorSetGroupChangedListener(new IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int idx) {
				//ラジオボタンを選択状態に
				int id = bottlesRadioGroup.idFromIndex(idx);
				bottlesRadioGroup.select(id);
				
				//前ページ、次ページへの移動ボタン
				int prevVisibility = canPagePrev() ? View.VISIBLE : View.INVISIBLE;
				int nextVisibility = canPageNext() ? View.VISIBLE : View.INVISIBLE;
				
				leftButton.setVisibility(prevVisibility);
				rightButton.setVisibility(nextVisibility);
				
			}
		});
	}
	
    /**
     * Parcelable form of the selection triple. writeToParcel and the Parcel constructor must keep
     * the same order: group, set, index.
     */
    static class UiColorSelectorParcelable implements Parcelable {
	    public String selectGroup;
	    public String selectSet;
	    public int selectIndex;

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	    	out.writeString(selectGroup);
	    	out.writeString(selectSet);
	    	out.writeInt(selectIndex);
	    }

	    public static final Parcelable.Creator<UiColorSelectorParcelable> CREATOR
	    = new Parcelable.Creator<UiColorSelectorParcelable>() {
        public UiColorSelectorParcelable createFromParcel(Parcel in) {
            return new UiColorSelectorParcelable(in);
        }

        public UiColorSelectorParcelable[] newArray(int size) {
            return new UiColorSelectorParcelable[size];
        }
    };

    private UiColorSelectorParcelable(Parcel in) {
    	selectGroup = in.readString();
    	selectSet = in.readString();
    	selectIndex = in.readInt();
    }

	UiColorSelectorParcelable(String group, String set, int idx) {
		selectGroup = group;
		selectIndex = idx;
		selectSet = set;
	}
    
	@Override
	public int describeContents() {
		return 0;
	}
    }
}
