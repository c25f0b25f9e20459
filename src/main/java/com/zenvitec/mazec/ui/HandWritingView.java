/*
 * Draws and edits handwritten ink inside a horizontally scrolling input panel. Touches become
 * strokes through a drawing-stroke model, finished strokes go to the shared stroke model, and the
 * view keeps a transformed copy (mStrokes) for drawing and hit tests. A long press on existing ink
 * starts a drag that inserts or deletes horizontal space, or shifts a recognized candidate
 * together with every later one; tapping candidate selectors opens a popup or sends events to the
 * input service. Delayed Runnables on the service's handler do auto-scroll, auto-commit,
 * candidate-button layout and stroke-block detection. initView must run before starting, since
 * starting and the touch path use the models it sets.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.RecognitionSegmentation;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.MutableStrokeStyle;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeDrawerFactory;
import com.zenvitec.mazec.stroke.StrokeInk;
import com.zenvitec.mazec.stroke.StrokePenInfo;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;
import com.zenvitec.mazec.stroke.StrokeTouch;
import com.zenvitec.mazec.stroke.drawable.Drawable;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Registered with the input service as a back-key listener in initView, and passed as the resolver
 * to every StrokeDrawer it creates, so drawers ask it for line width, line colour and gradient
 * shaders at draw time.
 */
public class HandWritingView extends View implements MazecIms.OnBackListener, StrokeStyleResolver {
	/**
	 * Light grey used to outline the zigzag break line that drawDragStrokes paints while a drag is
	 * in progress.
	 */
	private static final int mBreakLineColor; 
	static {
		mBreakLineColor = Color.rgb(192, 192, 192);
	}
	/**
	 * These colours are static and are filled once by the second static block when the class
	 * loads; nothing in this class assigns them again, so resource changes after loading are not
	 * picked up.
	 */
	private static int mGuidelineColor;
	private static int mWordspacingColor;
	private static int mScrollbarColor;
	private static int mShiftStrokeColor;
	private static int mDeleteStrokeColor;
	private static int mBkColorStroke;
	private static int mBkColorReedit;

	/** 画面に表示されるベースラインの座標係数 */
	public static final float GUIDELINE_CJK_BASE_LINE_COEF_HIGH  = 116.0f/148.0f;
	/**
	 * Guideline coefficients are fractions of the view height; in a 148 px tall view the CJK top
	 * line lands at y 32 and the CJK baseline at y 116.
	 */
	public static final float GUIDELINE_CJK_TOP_LINE_COEF_HIGH   =  32.0f/148.0f;

	/**
	 * Latin writing uses a higher baseline than CJK, e.g. y 99.5 in a 148 px view; the IN_CJK
	 * value (y 104) is the raised CJK baseline chosen by upBaseline(true).
	 */
	public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH = 99.5f/148.0f;
	public static final float GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK = 104.0f/148.0f;
	public static final float GUIDELINE_LATIN_TOP_LINE_COEF_HIGH = GUIDELINE_CJK_TOP_LINE_COEF_HIGH;

	/**
	 * Static so the values outlive one view instance: replacing saves the line height and scroll
	 * offset, and the next initView rescales the offset and resets both to zero, so they are used
	 * once.
	 */
	private static float mOldLineHeight;
	private static int mOldScrollX;

	static {
		// Runs when the class is first loaded, so the input service instance must already exist
		// then, since its resources are read here.
		Resources res = MazecIms.getInstance().getResources();
		mGuidelineColor = res.getColor(RHelper.getResource("color.color_guideline"));
		mWordspacingColor = res.getColor(RHelper.getResource("color.color_wordspacing"));
		mScrollbarColor = res.getColor(RHelper.getResource("color.bkcolor_hwv_scrollarea"));
		mShiftStrokeColor = res.getColor(RHelper.getResource("color.color_shift_stroke"));
		mDeleteStrokeColor = res.getColor(RHelper.getResource("color.color_delete_stroke"));
		mBkColorStroke = res.getColor(RHelper.getResource("color.bkcolor_hw_view_stroke"));
		mBkColorReedit = res.getColor(RHelper.getResource("color.bkcolor_hw_view_reedit"));
		mOldLineHeight = 0.0f;
		mOldScrollX = 0;
	}
	
	/**
	 * Width of the left margin reserved for reference strokes, as a fraction of view height; a 300
	 * px tall view gives a 60 px margin that pushes all ink to the right.
	 */
	private static final float REF_STROKE_AREA_WIDTH_COEF = 0.20f;   // 20%
	private static final float WORD_SPACING_LINE_WIDTH = 4;
	/**
	 * Delays in milliseconds for Runnables posted with Handler.postDelayed; the result reflect
	 * delay also serves as the debounce for laying out selectors after scrolling.
	 */
	private static final int DELAY_HWR_RESULT_REFLECT     = 500;  // 認識結果ボタン配置: 500ms
	private static final int DELAY_RECOGNIZE_STRING       = 200;  // 再認識処理の遅延
	private static final int DELAY_WIDTH_ENHANCE          = 400;  // ビュー幅の拡張: 400ms
	private static final int DELAY_HANDWRITE_STROKE_BLOCK_DETECTER = 500; // 筆記ブロック検出: 500ms
	private static final int DELAY_STROKE_BUTTON_EXPAND = 300;

	/**
	 * Density-independent base value; init multiplies it by screen density, so at density 2 a
	 * stroke passing within 60 px of the drag start point can be split.
	 */
	private static final float DRAG_STROKE_SPLIT_DISTANCE = 30.0f;  // ドラッグ時に境界ストロークを分割する距離

	/**
	 * Compared in raw pixels without density scaling: a drag released less than 4 px from where it
	 * began leaves the strokes unchanged.
	 */
	private static final float DRAG_MOVE_THRESHOLD = 4.0f;  // ドラッグ移動開始距離
	
	/**
	 * Drag states: NONE while idle or writing, WAIT after touch-down on existing ink until the
	 * long press fires or the finger moves, DRAG once startDrag has run, back to NONE on release.
	 */
	private static final int DRAG_STATE_NONE = 0;  // ドラッグしていない
	private static final int DRAG_STATE_WAIT = 1;  // ドラッグ待機
	private static final int DRAG_STATE_DRAG = 2;  // ドラッグ中
	
	private Paint mPaintForBk;
	private Paint mPaintForRuledLine;
	private Paint mPaintForSelector;
	private Paint mPaintForSelectorBorder;
	private DashPathEffect mDashPathEffect;

	/**
	 * Shared stroke model from the input service; its coordinates can differ from view coordinates
	 * by mViewMapMatrix, so strokes going into it are mapped through the inverse matrix.
	 */
	private HwStrokesModel mViewData;	
	/**
	 * Holds the stroke currently being written; its listeners (HwStrokeListenerImpl and any added
	 * through addDrawingListener) drive repaints, auto-scroll and handing finished strokes to the
	 * model.
	 */
	private DrawingStrokeModel mDrawingStroke;
	
	private ImageView mScrollRightButton;
	private ImageView mScrollLeftButton;
	private int mScrollButtonWidth;
	private int mScrollButtonHeight;
	
	private String mLang;
	private boolean mIsLatinLang;
	private boolean mStrokeSplitDisabled = false;
	/**
	 * Maps a stroke cut at the drag point to its two pieces, the piece left of the finger first;
	 * null when splitting is disabled for non-Latin languages, so readers check for null.
	 */
	private HashMap<HwStroke, HwStroke[]> mSplitStrokeMap = null;
	/**
	 * Non-null exactly when the word-spacing coefficient is positive; the stroke listener uses its
	 * nullity to decide whether to repaint the word-spacing marker.
	 */
	private RectF mWordspacingRect = null;
	private float mWordspacingCoef;
	private float mWordspacingLineWidth;
	
	private float mCurrentTop;
	private float mCurrentBase;
	/**
	 * Baseline fraction for CJK layout only; upBaseline switches it between the normal and raised
	 * value, and adjustLayout ignores it for Latin languages.
	 */
	private float mCurBaselineCoef = GUIDELINE_CJK_BASE_LINE_COEF_HIGH;
	/**
	 * mInitWidth is the visible window width, mCurrentWidth the scrollable content width kept at
	 * least mInitWidth by updateViewWidth, and mDemandRestWidth the blank space kept to the right
	 * of the ink.
	 */
	private int mInitWidth;
	private int mInitHeight;
	private int mInitScrollX;
	private int mMaxViewWidth;
	private int mDemandRestWidth;
	private int mCurrentWidth;
	private int mCurrentHeight;
	
	private int mBkColor;
	
	private float mTouchBeganPointX;
	private float mTouchBeganPointY;
	private float mLastTouchPointX;    // ドラッグ対応用
	private float mLastTouchPointY;    // ドラッグ対応用
	private boolean mTouchScrollButton = false;
	/**
	 * Horizontal translation applied to shifting strokes during a drag; reset at drag start and on
	 * release, and set on each move from the finger's distance to the drag origin.
	 */
	private Matrix mDragMatrix = new Matrix();
	private float mDragStrokeSplitDistance;
	private HashSet<HwStroke> mDragShiftTargets = new HashSet<HwStroke>();
	/**
	 * Distance from the finger to the left edge of the dragged candidate, so the break line
	 * follows that edge; zero for a plain space drag, where the line follows the finger.
	 */
	private float mDragDiff;
	/**
	 * Index into mCandidateSelectors of the selector pressed in this gesture, or -1;
	 * mPressedCandidatesType records which part of it was hit.
	 */
	private int mPressedCandidatesIndex = -1;
	private int mPressedCandidatesType;
	/**
	 * Horizontal scroll offset last reported through updateScrollX, used to convert between
	 * content and visible-window coordinates.
	 */
	private int mScrollX = 0;
	private boolean mAutoScrollEnabled = true;
	private int mAutoScrollAreaWidth = 0;
	private int mAutoScrollDelay = 0;

	/**
	 * Pending auto-scroll and auto-commit flags; the posted Runnables check them before acting, so
	 * clearing a flag turns an already posted task into a no-op.
	 */
	private boolean mNeedAutoScroll = false;
	private boolean mAutoCommitEnabled = false;
	private int mAutoCommitDelay = 0;
	private boolean mNeedAutoCommit = false;
	/**
	 * Long-press time in ms and finger tolerance in px (8 dp) before a touch on existing ink
	 * becomes a drag; both are set in init.
	 */
	private long mDragStartDuration;
	private float mDragStartMoveLimit;
	private int mDragState;
	
	private List<HwrCandidateSelector> mCandidateSelectors = new ArrayList<HwrCandidateSelector>();

	// Drawer
	private List<StrokeDrawer> mStrokeDrawers = new ArrayList<StrokeDrawer>();
	
	/**
	 * Maps stored model coordinates into view coordinates; null when the two coincide, so callers
	 * skip transforming. The inverse converts touch and stroke coordinates back into model space.
	 */
	private Matrix mViewMapMatrix = null;
	private Matrix mViewMapInverseMatrix = null;
	/**
	 * View-space strokes used for drawing and hit tests, re-read from the model through
	 * mViewMapMatrix whenever the model reports a change.
	 */
	private HwStrokes mStrokes = new HwStrokes();
	/**
	 * Faded copy of the service's reference strokes, placed in the left margin; null when the
	 * service has none.
	 */
	private HwStrokes mRefStrokes;
	/**
	 * Non-null only while a candidate popup is open; set to null by the dismiss listener and by
	 * clearPopup.
	 */
	private HwrCandidatesPopupWindow mPopupCandis = null;
	
	// work variables
	private float mDragMaxX;
	private float mDragMinX;
	private RectF mWorkRect = new RectF();
	private Rect  mWorkRect2 = new Rect();
	
	private StrokeStyle mStrokeStyle = null;
	private StrokePenInfo mStrokePenInfo = null;
	/**
	 * Groups of strokes that each share one gradient shader in getGradient; rebuilt from
	 * recognition results or block detection, and emptied when the strokes change.
	 */
	List<HwStrokes> mStrokeBlocks = new ArrayList<HwStrokes>();
	
	/**
	 * Set while this view itself adds a finished stroke to the model, so the onStrokeUpdated
	 * callback does not rebuild mStrokes, which notifyStrokeEnded appends to directly.
	 */
	private boolean mIgnoreStrokeUpdate = false;;

	public HandWritingView(Context context) {
		super(context);
		init();
	}
	
	public HandWritingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Sets up paints and density-scaled distances only; the models are connected later by
	 * initView.
	 */
	private void init() {
        // Amazon端末は強制的にソフトウェアレンダリングを使う
        if (BuildOption.DeviceVendor.AMAZON == BuildConfig.DEVICE_VENDOR) {
            // The layer-type constant and setLayerType are reached by reflection; if a lookup or
            // the call throws, the exception is ignored and the view keeps its default layer type.
            try {
                Field fieldLayerTypeSoftware = View.class.getField("LAYER_TYPE_SOFTWARE");
                int valueLayerTypeSoftware = fieldLayerTypeSoftware.getInt(null);
                Method mthodSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
                mthodSetLayerType.invoke(this, valueLayerTypeSoftware, null);
            }
            catch (Exception e) {
                // ignored
            }
        }

		mPaintForBk = new Paint();
		mPaintForBk.setAntiAlias(true);
		mPaintForBk.setStyle(Paint.Style.FILL);
		mPaintForBk.setStrokeWidth(1);
		mPaintForBk.setStrokeJoin(Paint.Join.ROUND);
		mPaintForBk.setStrokeCap(Paint.Cap.ROUND);
		
		// The ruled-line paint exists only for this vendor and device-type combination; onDraw
		// draws ruled lines under the same test, so the null paint is not touched elsewhere.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG &&
			BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			mPaintForRuledLine = new Paint();
			mPaintForRuledLine.setAntiAlias(false);
			mPaintForRuledLine.setStyle(Paint.Style.FILL);
			mPaintForRuledLine.setStrokeWidth(1);
			mPaintForRuledLine.setColor(Color.rgb(234, 227, 171));
		}
		
		mPaintForSelector = new Paint();
		mPaintForSelector.setAntiAlias(true);
		mPaintForSelector.setStyle(Paint.Style.FILL);
		mPaintForSelector.setStrokeWidth(1);
		mPaintForSelector.setStrokeJoin(Paint.Join.ROUND);
		mPaintForSelector.setStrokeCap(Paint.Cap.ROUND);
		
		mPaintForSelectorBorder = new Paint();
		mPaintForSelectorBorder.setAntiAlias(true);
		mPaintForSelectorBorder.setStyle(Paint.Style.STROKE);
		mPaintForSelectorBorder.setStrokeWidth(5);
		mPaintForSelectorBorder.setStrokeJoin(Paint.Join.ROUND);
		mPaintForSelectorBorder.setStrokeCap(Paint.Cap.ROUND);

		// Top guideline dashes: 2 px drawn, 8 px gap, phase 1.
		mDashPathEffect = new DashPathEffect(new float[] { 2, 8 }, 1); 

    	// Example at density 2: split distance 60 px, word-spacing line width 8 px, drag move
    	// limit 16 px.
    	float density = MazecIms.getInstance().density;
		mDragStrokeSplitDistance = (DRAG_STROKE_SPLIT_DISTANCE * density);
		mWordspacingLineWidth = (WORD_SPACING_LINE_WIDTH * density);
		mDragStartMoveLimit = (density * 8.0f);
		mDragStartDuration = 600L;
	}
	
	/** 親ビューとのデータ連結 */
	protected void initView(MazecIms ims, HandwritingPanel hwPanel, int width, int height) {
		// Connects the view to the service's stroke model and to its parent, which must be an
		// ExtHorizontalScrollView since it is cast below; nearly every later path uses mViewData
		// and mDrawingStroke.
		mViewData = ims.getHwStrokesModel();
		mDrawingStroke = new DrawingStrokeModel();
		if (ims.getClientType() != MazecIms.CLIENT_TYPE_NOTEANYTIME) {
    		// For other client types the in-progress stroke gets drawer type 1 here; for the
    		// excluded type, setPenStyle, called from starting, picks the drawer.
    		StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(1, this);
			mDrawingStroke.setStrokeDrawer(drawer);
		}

		// Also runs adjustLayout, which places the guidelines from mCurrentHeight as it stands at
		// this moment.
		updateLangRelatedSettings(ims.getLanguage(), ims.isLatinLang());
		
		mScrollRightButton = (ImageView) hwPanel.findViewById(RHelper.getResource("id.scroll_right_stroke_button"));
		mScrollLeftButton = (ImageView) hwPanel.findViewById(RHelper.getResource("id.scroll_left_stroke_button"));
		ExtHorizontalScrollView hwScrollView = (ExtHorizontalScrollView) this.getParent();
		// Resets the scroll buttons whenever a gesture ends on the parent; returning false leaves
		// the scroll view's own handling of the event in place.
		hwScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int action = e.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					resetScrollButtons();
				}
				
				return false;
			}
		});
		Resources res = ims.getResources();
		// Hit area of each scroll button: the image size plus padding on both sides.
		int sizePadding = 2 * res.getDimensionPixelSize(RHelper.getResource("dimen.scroll_stroke_image_padding"));
		mScrollButtonWidth = sizePadding + res.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
		mScrollButtonHeight = sizePadding + res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_scroll_button"));

		// general
		mInitWidth = width;
		mInitHeight = height;
		// Keeps 80% of the visible width free to the right of the ink, e.g. 800 px for a 1000 px
		// window; the content width is capped at ten view heights, e.g. 3000 px for a 300 px tall
		// view.
		mDemandRestWidth = (int) (mInitWidth * 0.8f);
		mCurrentWidth = width;
		mCurrentHeight = height;
		mMaxViewWidth = 10 * mCurrentHeight;
		
		float lineHeight = mCurrentBase - mCurrentTop;
		// Restores the scroll offset saved by replacing, scaled by the ratio of line heights: 600
		// px saved at line height 84, now 168, becomes 1200. The static values are reset so they
		// apply once.
		int oldScrollX = mOldScrollX;
		if (oldScrollX > 0) {
			if (mOldLineHeight > 0.0f) {
				oldScrollX = (int) (oldScrollX * lineHeight / mOldLineHeight);
				mOldLineHeight = 0.0f;
			}
			mOldScrollX = 0;
		}
		
		// strokes
		HwStrokes strokes = mViewData.getHwStrokes();
		if (strokes.strokeCount() > 0) {
			RectF boundsOfDigitalInk = strokes.innerBounds();
			// If the ink's right edge would fall beyond the window at the restored offset, scroll
			// so that edge sits at 70% of the window: right edge 2500 and width 1000 give 1800.
			if (boundsOfDigitalInk.right - oldScrollX > mInitWidth) {
				oldScrollX = (int) (boundsOfDigitalInk.right - mInitWidth * 0.7f);  // ストロークが中央寄りに表示
			}
		}
		// Applied by onSizeChanged once the view has a real size.
		mInitScrollX = oldScrollX;
		
		// The listener through which drawing events reach this view; see HwStrokeListenerImpl.
		mDrawingStroke.addListener(new HwStrokeListenerImpl());

		// Both registrations are undone by disposeView.
		ims.addMazecEventListener(mMazecEventListener);
		ims.addOnBackListener(this);
		
		HwrCandidateSelector.init();
	}
	
	protected void setInitWidth(int width) {
		// Acts only on a real change; the content width drops to the new window width and
		// updateViewWidth then regrows it around the existing ink. The width cap still follows the
		// height.
		if (mInitWidth != width) {
			mInitWidth = width;
			mDemandRestWidth = (int) (mInitWidth * 0.8f);
			mCurrentWidth = width;
			mMaxViewWidth = 10 * mCurrentHeight;

			updateViewWidth();
			requestLayout();
			invalidate();
		}
	}

	private void updateLangRelatedSettings(String lang, boolean isLatinLang) {
		mLang = lang;
		mIsLatinLang = isLatinLang;
		// The assignment inside the condition sets the split flag; non-Latin languages drop the
		// map, Latin languages get a fresh empty one, discarding any earlier split entries.
		if ((mStrokeSplitDisabled = !mIsLatinLang)) {
			mSplitStrokeMap = null;
		}
		else {
			mSplitStrokeMap = new HashMap<HwStroke, HwStroke[]>();
		}
		
		// A coefficient of zero or less turns the word-spacing marker off.
		mWordspacingCoef = LocaleUtil.wordSpaceCoefficientForLanguage(mLang, MazecIms.getInstance().getPrefs());
		if (mWordspacingCoef <= 0.0f) {
			mWordspacingRect = null;
		}
		else {
			mWordspacingRect = new RectF();
		}
		
		// Repositions the guidelines, since Latin and CJK use different top and base fractions.
		adjustLayout();
	}
	
	public void disposeView(MazecIms ims) {
		// Counterpart of the registrations made in initView.
		ims.removeMazecEventListener(mMazecEventListener);
		ims.removeOnBackListener(this);
	}
	
	public void cancelAutoActions() {
		// Posted auto-scroll and auto-commit tasks stay queued but do nothing once their flags are
		// cleared.
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;
	}
	
	public void addDrawingListener(HwStrokeListener listener) {
		mDrawingStroke.addListener(listener);
	}
	
	/**
	 * Rebuilds the model-to-view matrix and its inverse from the guidelines stored in the model
	 * versus the current ones, adds the reference-stroke margin, prepares the faded reference
	 * strokes and re-reads mStrokes through the new matrix.
	 */
	private void adjustStrokesRelatedVars() {
		MazecIms ims = MazecIms.getInstance();
		HwStrokes refStrokes = ims.getRefStrokes();

		HwStrokesModel viewData = ims.getHwStrokesModel();
		float oldTop = viewData.getGuideline1();
		float oldCj = viewData.getGuideline2();
		float oldBase = viewData.getGuideline3();
		float oldBottom = viewData.getGuideline4();
		// The model stores guidelines as (0, top, base, height); when they already match the
		// current layout no mapping is needed and the matrix is dropped.
		if (oldTop == 0.0f && oldCj == mCurrentTop && oldBase == mCurrentBase && oldBottom == mCurrentHeight) {
			mViewMapMatrix = null;
		}
		else {
			if (mViewMapMatrix == null) {
				mViewMapMatrix = new Matrix();
			}
			else {
				mViewMapMatrix.reset();
			}
			// The order matters: the stored top line is shifted to 0 first, then scaled, then moved
			// to the current top, so that y = oldCj lands exactly on mCurrentTop.
			mViewMapMatrix.setTranslate(0, -oldCj);
			// The scale maps the stored top-to-base distance onto the current top-to-base
			// distance. Example: stored top 32 and base 116, current top 64 and base 232,
			// gives k = 168/84 = 2.
			float k = (mCurrentBase - mCurrentTop) / (oldBase - oldCj);
			mViewMapMatrix.postScale(k, k);
			mViewMapMatrix.postTranslate(0, mCurrentTop);
		}
		
		// The inverse is kept in step with the matrix so touches and new strokes can be mapped
		// back into model space.
		if (refStrokes == null) {
			mRefStrokes = null;

			if (mViewMapMatrix == null) {
				mViewMapInverseMatrix = null;
			}
			else {
				if (mViewMapInverseMatrix == null) {
					mViewMapInverseMatrix = new Matrix();
				}
				else {
					mViewMapInverseMatrix.reset();
				}
				mViewMapMatrix.invert(mViewMapInverseMatrix);
			}
		}
		else {
			// Reference strokes take a left margin, so all ink is pushed right by that width, e.g.
			// 60 px for a 300 px tall view; the inverse then undoes this shift as well.
			float refx = mCurrentHeight * REF_STROKE_AREA_WIDTH_COEF;
			if (mViewMapMatrix == null) {
				mViewMapMatrix = new Matrix();
				mViewMapMatrix.setTranslate(refx, 0);
			}
			else {
				mViewMapMatrix.postTranslate(refx, 0);
			}
			if (mViewMapInverseMatrix == null) {
				mViewMapInverseMatrix = new Matrix();
			}
			else {
				mViewMapInverseMatrix.reset();
			}
			mViewMapMatrix.invert(mViewMapInverseMatrix);			

			// The clone is fitted to the current guidelines and then shifted so its right edge
			// lands on the margin edge.
			mRefStrokes = refStrokes.clone(mCurrentTop, mCurrentBase);
			mRefStrokes.shift(refx - mRefStrokes.outerBounds().right);
			int count = mRefStrokes.strokeCount();
			for (int i=0; i < count; ++i) {
				HwStroke stroke = mRefStrokes.getStroke(i);
				StrokeStyle s = stroke.getStrokeStyle();
				MutableStrokeStyle s2 = s.cloneMutable();
				int lineColor = s.getLineColor();
				// Reference strokes are drawn at a quarter of their alpha, e.g. 255 becomes 63
				// with integer division.
				s2.setLineColor(Color.argb(Color.alpha(lineColor) / 4, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
				stroke.setStrokeStyle(s2);
			}
		}
		
		// Cached paths belong to the old coordinates, so they are cleared before the strokes are
		// re-read.
		for (StrokeDrawer drawer : mStrokeDrawers) {
			drawer.clearPathCache();
		}
		mStrokes = mViewData.getHwStrokes(mViewMapMatrix);
	}

	void starting(MazecIms ims) {
		// Prepares the view for a new input session: the popup and pending tasks are dropped and
		// any unfinished stroke is discarded before preferences are read.
		clearPopup();
		clearCallbacks();
		
		mDrawingStroke.cancelStroke();
		
		MazecPreferences prefs = ims.getPrefs();
		mAutoScrollEnabled = prefs.isAutoScrollEnabled();
		mAutoScrollDelay = prefs.getAutoScrollDelay();
		mAutoCommitEnabled = prefs.isAutoCommitEnabled();
		mAutoCommitDelay = prefs.getAutoCommitDelay();
		// The auto-scroll zone width is a percentage of the smaller screen dimension, e.g. 15% of
		// 1080 gives 162 px.
		mAutoScrollAreaWidth = ims.screenMinSize * prefs.getAutoScrollAreaWidth() / 100;
		
		// Re-read because preferences can change between sessions; an existing rect is kept when
		// still needed.
		mWordspacingCoef = LocaleUtil.wordSpaceCoefficientForLanguage(mLang, prefs);
		if (mWordspacingCoef <= 0.0f) {
			mWordspacingRect = null;
		}
		else if (mWordspacingRect == null) {
			mWordspacingRect = new RectF();
		}

		// Other clients get a style built from the line colour and width preferences; for the
		// excluded client type setPenStyle takes the service's current pen and chooses drawer and
		// style together.
		if (ims.getClientType() != MazecIms.CLIENT_TYPE_NOTEANYTIME) {
			mStrokeStyle = StrokeStyle.sevenNotes1ageStrokeStyle(prefs.lineColor, prefs.lineWidthType);
			mDrawingStroke.setStrokeStyle(mStrokeStyle);
		}
		else {
			setPenStyle(ims.getCurrentPenStyle());
		}

		adjustBackgroundColor(ims);
		// Must run before updateViewWidth below, which measures the mStrokes instance this call
		// replaces.
		adjustStrokesRelatedVars();
		
		// Block detection feeds the gradient shaders and only runs in stroke input mode when there
		// is ink.
		if (ims.getInputMode() == MazecIms.INPUT_MODE_STROKE &&
			mHandwriteStrokeBlockDetecter != null && mStrokes != null && mStrokes.strokeCount() > 0) {
			Handler handler = ims.getHandler();
			handler.postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);
		}
		
		this.updateViewWidth();
	}
	
	void replacing() {
		clearPopup();
		clearCallbacks();
		
		// Saved for the next view instance; initView rescales the offset by the new line height.
		mOldLineHeight = mCurrentBase - mCurrentTop;
		mOldScrollX = mScrollX;
	}
	
	void closing() {
		clearPopup();
		clearCallbacks();
	}
	
	private void clearPopup() {
		// The barrier view shown by onCandidatesClicked is hidden before the popup is dismissed.
		if (mPopupCandis != null) {
			MazecIms ims = MazecIms.getInstance();
			if (ims != null) {
				View v = ims.getInputView();
				if (v != null) {
					((MazecView) v).showBarrierView(false);
				}
			}
			
			mPopupCandis.dismiss();
			mPopupCandis = null;
		}
	}

	/**
	 * Removing a Runnable that is not queued has no effect, so this is called on every lifecycle
	 * change without checks.
	 */
	private void clearCallbacks() {
		MazecIms ims = MazecIms.getInstance();
		Handler h = ims.getHandler();
		h.removeCallbacks(mLongPressDetecter);
		h.removeCallbacks(mHwResultReflecter);
		h.removeCallbacks(mViewWidthEnhancer);
		h.removeCallbacks(mAutoScroller);
		h.removeCallbacks(mAutoCommitter);
		h.removeCallbacks(mHandwriteStrokeBlockDetecter);
	}

	private void adjustLayout() {
		// Example for a 148 px tall view: Latin top 32 and base 99.5; CJK top 32 and base 116, or
		// 104 with the raised baseline.
		if (mIsLatinLang) {
			mCurrentTop = mCurrentHeight * GUIDELINE_LATIN_TOP_LINE_COEF_HIGH;
			mCurrentBase = mCurrentHeight * GUIDELINE_LATIN_BASE_LINE_COEF_HIGH;
		}
		else {
			mCurrentTop = mCurrentHeight * GUIDELINE_CJK_TOP_LINE_COEF_HIGH;
			mCurrentBase = mCurrentHeight * mCurBaselineCoef;
		}

		// Guidelines are pushed to the model and the view copy only once a height is known;
		// adjustStrokesRelatedVars later compares these stored values to decide whether a mapping
		// matrix is needed.
		if (mCurrentHeight > 0) {
			if (mViewData != null) {
				mViewData.setGuidelines(0, mCurrentTop, mCurrentBase, mCurrentHeight);
			}
			if (mStrokes != null) {
				mStrokes.setGuidelinesWithTop(mCurrentTop, mCurrentBase);
			}
		}
	}
	

	// ---------- View methods

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored; the size comes from mCurrentWidth and mCurrentHeight, so
		// width changes take effect through requestLayout.
		setMeasuredDimension(mCurrentWidth, mCurrentHeight);
	}
 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first real size applies the scroll offset prepared in initView, then clears it so
		// later size changes do not scroll again.
		if (w > 0 && h > 0) {
			if (mInitScrollX > 0) {
				ExtHorizontalScrollView hsv = (ExtHorizontalScrollView) this.getParent();
				hsv.setHorizontalScrollBarEnabled(false);
				hsv.scrollTo(mInitScrollX, 0);

				mInitScrollX = 0;
			}
		}
	}
	
	public void updateScrollX(int x) {
		// Each call cancels the pending button layout and posts it again, so selectors are laid
		// out 500 ms after scrolling stops; a null language still schedules it.
		mScrollX = x;
		MazecIms ims = MazecIms.getInstance();
		Handler handler = ims.getHandler();
		handler.removeCallbacks(mHwResultPositioner);
		// 日本語で認識要求中はボタン配置を行わない
		if (mLang == null || !mLang.equals("ja_JP") || !ims.isRequesingRecognize()) {
			handler.postDelayed(mHwResultPositioner, DELAY_HWR_RESULT_REFLECT);
		}
	}
	
	public void setHeight(int height) {
		// A new height moves the guidelines and the width cap, so selectors and pending result
		// layout are dropped; in text mode with ink, event 20 is sent to the service with the
		// re-recognition delay as its parameter.
		mInitHeight = height;
		mCurrentHeight = height;
		mMaxViewWidth = 10 * mCurrentHeight;

		adjustLayout();
		updateViewWidth();
		mCandidateSelectors.clear();
		MazecIms ims = MazecIms.getInstance();
		ims.getHandler().removeCallbacks(mHwResultReflecter);
		if (ims.getInputMode() == MazecIms.INPUT_MODE_TEXT &&
			mViewData.hasStrokes()) {
			ims.onEvent(20, DELAY_RECOGNIZE_STRING, null);
		}
	}
	
	protected void upBaseline(boolean isUpBaseline) {
		// Cancels pending auto actions, switches the CJK baseline fraction and repositions the
		// guidelines; for Latin languages adjustLayout ignores the new value. With ink in text
		// mode the same event as in setHeight is sent.
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;

		if (isUpBaseline) {
			mCurBaselineCoef = (GUIDELINE_LATIN_BASE_LINE_COEF_HIGH_IN_CJK);
		}
		else {
			mCurBaselineCoef = (GUIDELINE_CJK_BASE_LINE_COEF_HIGH);
		}

		adjustLayout();
		
		MazecIms ims = MazecIms.getInstance();
		if (ims.getInputMode() == MazecIms.INPUT_MODE_TEXT &&
			mViewData.hasStrokes()) {
			ims.onEvent(20, DELAY_RECOGNIZE_STRING, null);
		}
		this.invalidate();
	}

	protected float baseline() {
		return mCurrentBase;
	}
	
	// ---------- private methods
	
	/** ボタンの座標を再設定 */
	private void updateCandidatesButtonRects() {
		// Lays out selectors for the visible window only, from mScrollX to mScrollX plus
		// mInitWidth, into mCandidateSelectors using the language's filter; without a result the
		// list is emptied. The band is repainted either way.
		MazecIms ims = MazecIms.getInstance();
		HwRecognitionResult res = ims.getHwrResult();
		if (res != null) {
			List<HwCandidates> candidates = res.getCandidatesList();
			int filterId = ims.getPrefs().getFilter(mLang);
			HwrCandidateSelector.calcSelectorPositions(
				candidates, filterId, mStrokes,				mCurrentHeight,
				mOnClickSelectorListener, mCandidateSelectors,
				mScrollX, mScrollX + mInitWidth, mPaintForSelector);
		}
		else {
			mCandidateSelectors.clear();
		}
		HwrCandidateSelector.invalidate(this, mScrollX, mScrollX + mInitWidth, mCurrentHeight);
	}

	/** 文字認識結果に基づいて筆記ブロック情報を再構築する */
	private void updateStrokesBlockWithRecogResult() {
		// Builds one block per recognized candidate from its first-to-last stroke index range, so
		// the strokes of each candidate share one gradient.
		HwRecognitionResult res = MazecIms.getInstance().getHwrResult();
		if (res == null) {
			return;
		}
		if(mStrokes == null) {
			return;
		}
		mStrokeBlocks.clear();
		List<HwCandidates> candidates = res.getCandidatesList();
		int count = mStrokes.strokeCount();
		for (HwCandidates hwCandidates : candidates) {
			int firstIndex = hwCandidates.firstStrokeIndex();
			int lastIndex = hwCandidates.lastStrokeIndex();
			// An emptied clone of mStrokes serves as the block container, so each block is built
			// from the same HwStrokes setup as mStrokes.
			HwStrokes block = mStrokes.clone();
			block.removeAllStrokes();
			// The count bound skips indices beyond the current strokes; a candidate with indices 2
			// to 4 collects strokes 2, 3 and 4.
			for (int i = firstIndex; i <= lastIndex && i < count; i++) {
				HwStroke stroke = mStrokes.getStroke(i);
				block.addStroke(stroke);
				StrokeStyle style = stroke.getStrokeStyle();
				StrokeInk ink = style.getInk();
				// Gradation strokes are repainted, padded by line width, because their shader
				// depends on the block they now belong to.
				if(ink != null && ink.getType() == StrokeConstants.INKTYPE_GRADIATION){
					RectF rect = stroke.bounds();
					float adjustSize = getAbsoluteLineWidth(style);
					this.invalidate((int)(rect.left - adjustSize), (int)(rect.top - adjustSize), (int)(rect.right + adjustSize) + 1, (int)(rect.bottom + adjustSize) + 1);
				}
			}
			mStrokeBlocks.add(block);
		}
	}

	/**
	 * Returns the view to its empty state: no selectors, drag or blocks, no view strokes, and
	 * content width and scroll back at the start.
	 */
	private void clear() {
		mCandidateSelectors.clear();

		mDragState = DRAG_STATE_NONE;
		mPressedCandidatesIndex = -1;
		mStrokes.removeAllStrokes();
		
		if (mHandwriteStrokeBlockDetecter != null) {
			MazecIms.getInstance().getHandler().removeCallbacks(mHandwriteStrokeBlockDetecter);
		}

		mCurrentWidth = mInitWidth;
		mScrollX = 0;
		ExtHorizontalScrollView hsv = (ExtHorizontalScrollView) this.getParent();
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.scrollTo(0, 0);
        mStrokeBlocks.clear();
		requestLayout();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Paints back to front: guidelines, ruled lines, auto-scroll zone, reference strokes, ink
		// or the drag preview, the stroke in progress, the word-spacing marker, selectors, then
		// debug points.
		final int VIEW_HEIGHT = mCurrentHeight;

		// 描画領域を取得
		Rect clipRect2 = mWorkRect2;
		canvas.getClipBounds(clipRect2);

		HwStrokes strokes = mStrokes;
		
		// ガイドライン/罫線/自動スクロール領域
		final boolean isHwMode = (MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_TEXT);
		// Guidelines show in stroke mode and for Latin text; they are skipped when the clip region
		// contains neither line.
		if (!isHwMode || mIsLatinLang) {
			// ガイドライン
			if ((clipRect2.top <= mCurrentTop && mCurrentTop <= clipRect2.bottom) ||
				(clipRect2.top <=mCurrentBase && mCurrentBase <= clipRect2.bottom)) {
				drawGuidelines(canvas);
			}
		}
		
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG &&
			BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET && isHwMode) {
			// 罫線
			for (int y = 15; y < mCurrentHeight; y += 20) {
				// Ruled lines at y 15, 35, 55 and so on, every 20 px.
				canvas.drawLine(0, y, mCurrentWidth, y, mPaintForRuledLine);
			}
		}
		
		// 自動スクロール設定時の背景領域
		if (mAutoScrollEnabled && mScrollX + mInitWidth < mMaxViewWidth) {
			// Shades the zone at the right edge of the visible window where finishing a stroke
			// triggers auto-scroll; omitted once the window reaches the width cap. With scroll 0,
			// width 1000 and zone 162, the zone starts at x 838.
			int x1 = mScrollX + mInitWidth - mAutoScrollAreaWidth;
			if (x1 <= clipRect2.right) {
				mPaintForBk.setColor(mScrollbarColor);
				canvas.drawRect(x1, 0, mCurrentWidth, VIEW_HEIGHT, mPaintForBk);
			}
		}

		// 外字ストローク
		if (mRefStrokes != null) {
			drawStrokes(canvas, mRefStrokes);
		}
		
		// strokes
		if (mDragState == DRAG_STATE_DRAG) {
			drawDragStrokes(canvas);
		}
		else {
			// When the service reports that stroke input is off, all ink is drawn in one standard
			// style instead of each stroke's own.
			final boolean useDefaultStrokeStyle = useDefaultStrokeStyle();

			// 手書き情報
			StrokeStyle strokeStyle = null;
			if (useDefaultStrokeStyle) {
				strokeStyle = getDefaultStrokeStyle();
				drawStrokes(canvas, strokeStyle, strokes);
			}
			else {
				drawStrokes(canvas, strokes);
			}
			
			// 手書き中のストローク
			HwStroke currentStroke = mDrawingStroke.getCurrentStroke();
			// The stroke in progress is hidden while waiting for a long press; it appears once the
			// move tolerance is exceeded and the state returns to NONE.
			if (currentStroke != null && mDragState == DRAG_STATE_NONE) {
				Drawable hwDrawable = mDrawingStroke.getCurrentDrawable();
				if (useDefaultStrokeStyle) {
					hwDrawable.draw(canvas, strokeStyle, this, true);
				}
				else {
					hwDrawable.draw(canvas, currentStroke.getStrokeStyle(), this, true);
				}
			}

			// ワードスペーシング
			if (mWordspacingCoef > 0.0f && !mDrawingStroke.isDrawing() && mStrokes.strokeCount() > 0) {
				// The marker starts at the ink's right edge, is line height times the coefficient
				// wide and two line widths tall below the baseline; repainting its inside in the
				// background colour leaves the left, right and bottom edges. Line height 84 and
				// coefficient 0.5 give 42 px.
				float lineHeight = mStrokes.lineHeight();
				float wordspacingWidth = lineHeight * mWordspacingCoef;
				if (useDefaultStrokeStyle) {
					mStrokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
				}
				else {
					mWorkRect.set(mStrokes.innerBounds());
				}
				mWordspacingRect.set(mWorkRect.right, mCurrentBase, mWorkRect.right + wordspacingWidth, mCurrentBase + (mWordspacingLineWidth * 2));
				mPaintForBk.setColor(mWordspacingColor);
				canvas.drawRect(mWordspacingRect, mPaintForBk);
				mPaintForBk.setColor(mBkColor);
				canvas.drawRect(mWordspacingRect.left + mWordspacingLineWidth, mWordspacingRect.top, mWordspacingRect.right - mWordspacingLineWidth, mWordspacingRect.bottom - mWordspacingLineWidth, mPaintForBk);
			}
			
			// Candidates selectors
			if (isHwMode && !mDrawingStroke.isDrawing() &&
				(mDragState == DRAG_STATE_NONE || ((mPressedCandidatesIndex >= 0) && mDragState == DRAG_STATE_WAIT))) {
				// Selectors show in text mode when not writing and not dragging; while waiting on
				// a pressed selector they stay, and that index is passed to the selector drawing.
				HwrCandidateSelector.draw(canvas, mPaintForSelector, mPaintForSelectorBorder, mCandidateSelectors,
						mDragState == DRAG_STATE_WAIT ? mPressedCandidatesIndex : -1);
			}
		}
		
   		// 文字切り出しアルゴリズム デバッグ表示用
		if (MazecConfig.getDebugShowRecognitionSegmentationPoints()) {
			// 文字切り出し結果
			RecognitionSegmentation recognitionSegmentation = MazecIms.getInstance()
					.getRecognitionSegmentation();
			// Debug output: split positions as red points at y 5, join positions as blue points at
			// y 10.
			List<Float> splitPositions = recognitionSegmentation.getSplitPosition();
			List<Float> joinPositions = recognitionSegmentation.getJoinPosition();
			// ペイントの設定
			Paint paint = new Paint();
			paint.setStrokeWidth(5);

			if (splitPositions != null) {
				paint.setColor(0xff_ff_00_00);
				for (Float splitPosition : splitPositions) {
					canvas.drawPoint(splitPosition, 5, paint);
				}
			}

			if (joinPositions != null) {
				paint.setColor(0xff_00_00_ff);
				for (Float joinPosition : joinPositions) {
					canvas.drawPoint(joinPosition, 10, paint);
				}
			}
		}
	}
	
	/**
	 * Clip padding and drawer are recomputed only when a stroke's style differs from the previous
	 * one's, so runs of one style reuse them. Padding the clip by line width keeps strokes whose
	 * thick line reaches into the clip.
	 */
	private void drawStrokes(Canvas canvas, HwStrokes strokes) {
		List<HwStroke> strokeList = strokes.getStrokes();
		RectF r = new RectF();
		Rect clipRect2 = canvas.getClipBounds();
		float lineWidth = 0.0f;
		StrokeDrawer lastDrawer = null;
		StrokeStyle lastStrokeStyle = null;
		
		for (HwStroke stroke : strokeList) {
			RectF bounds = stroke.bounds();
			StrokeStyle strokeStyle = stroke.getStrokeStyle();
			if (!strokeStyle.equals(lastStrokeStyle)) {
				lineWidth = getAbsoluteLineWidth(strokeStyle);
				r.set(clipRect2.left - lineWidth, clipRect2.top - lineWidth, clipRect2.right + lineWidth, clipRect2.bottom + lineWidth);
				lastDrawer = getDrawer(strokeStyle);
				lastStrokeStyle = strokeStyle;
			}
			if (!r.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				continue;
			}
			lastDrawer.draw(canvas, stroke);
		}
	}

	/**
	 * Same culling as above, with one style and one drawer for every stroke.
	 */
	private void drawStrokes(Canvas canvas, StrokeStyle strokeStyle, HwStrokes strokes) {
		List<HwStroke> strokeList = strokes.getStrokes();
		RectF r = new RectF();
		float lineWidth = getAbsoluteLineWidth(strokeStyle);
		Rect clipRect2 = canvas.getClipBounds();
		r.set(clipRect2.left - lineWidth, clipRect2.top - lineWidth, clipRect2.right + lineWidth, clipRect2.bottom + lineWidth);
		StrokeDrawer drawer = getDrawer(strokeStyle);
		 
		for (HwStroke stroke : strokeList) {
			RectF bounds = stroke.bounds();
			if (!r.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				continue;
			}
			drawer.draw(canvas, strokeStyle, stroke);
		}
	}
	
	/**
	 * Returns the first cached drawer that accepts the style, otherwise creates one for the
	 * style's pen type and caches it; the list only grows, and its path caches are cleared when
	 * strokes change.
	 */
	private StrokeDrawer getDrawer(StrokeStyle strokeStyle) {
		for (StrokeDrawer drawer : mStrokeDrawers) {
			if (drawer.canDraw(strokeStyle)) {
				return drawer;
			}
		}
		StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(strokeStyle.getPenType(), this);
		mStrokeDrawers.add(drawer);
		return drawer;
	}

	/**
	 * Renders the drag preview: a shaded zigzag break line at the drag edge, shifting strokes
	 * translated in the shift colour, split strokes in two pieces, and the remaining strokes
	 * either kept or shown in the deleting colour.
	 */
	private void drawDragStrokes(Canvas canvas) {
		Rect clipRect2 = canvas.getClipBounds();
		
		HwStrokes strokes = mStrokes;
		// 線
		float breakLineWidth = (mCurrentHeight / 7.0f);
		// The break line's vertical step is a seventh of the view height and its sideways swing a
		// quarter of that; it sits at the finger minus mDragDiff, so in a candidate drag it
		// follows the candidate's left edge.
		float waveLength = breakLineWidth / 4.0f;
		float breakLineX = mLastTouchPointX - mDragDiff;
		Path path = getBreakLinePath(
				breakLineX, mTouchBeganPointY, waveLength, breakLineWidth);
		mPaintForBk.setColor(Color.WHITE);
		mPaintForBk.setStyle(Paint.Style.FILL);
		// The band is filled with a grey-to-white gradient across the zigzag, then outlined in
		// grey; shader, width and style are restored afterwards because mPaintForBk is shared with
		// other drawing.
		mPaintForBk.setShader(new LinearGradient(breakLineX - waveLength * 0.5f, 0,
				breakLineX + waveLength * 1.5f, 0, 0xFF_DD_DD_DD, 0xFF_FF_FF_FF, Shader.TileMode.CLAMP));
		canvas.drawPath(path, mPaintForBk);
		mPaintForBk.setShader(null);
		mPaintForBk.setStrokeWidth(2);
		mPaintForBk.setColor(mBreakLineColor);
		mPaintForBk.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, mPaintForBk);
		mPaintForBk.setStrokeWidth(1);
		mPaintForBk.setStyle(Paint.Style.FILL);

		final boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
		StrokeStyle defaultStrokeStyle = null;
		// With the default style the clip padding is computed once; otherwise it is redone
		// whenever the stroke style changes.
		if (useDefaultStrokeStyle) {
			defaultStrokeStyle = getDefaultStrokeStyle();
			float lineWidth = getAbsoluteLineWidth(defaultStrokeStyle);
			mWorkRect.set(clipRect2.left - lineWidth, clipRect2.top - lineWidth, clipRect2.right + lineWidth, clipRect2.bottom + lineWidth);
		}
		
		// Strokes
		StrokeStyle lastStrokeStyle = null;
		int count = strokes.strokeCount();
		for (int i = 0; i < count; ++i) {
			StrokeDrawer drawer;
			HwStroke stroke = strokes.getStroke(i);
			if (!useDefaultStrokeStyle) {
				StrokeStyle strokeStyle = stroke.getStrokeStyle();
				if (!strokeStyle.equals(lastStrokeStyle)) {
					float lineWidth = mStrokes.lineWidthOfStrokeStyle(strokeStyle);
					mWorkRect.set(clipRect2.left - lineWidth, clipRect2.top - lineWidth, clipRect2.right + lineWidth, clipRect2.bottom + lineWidth);
					lastStrokeStyle = strokeStyle;
				}
			}
			// Shift targets are drawn through the drag matrix in the shift colour, without a clip
			// test.
			if (mDragShiftTargets.contains(stroke)) {
				// shift
				StrokeStyle s = getShiftStrokeStyle(stroke);
				drawer = getDrawer(s);
				drawer.draw(canvas, s, mDragMatrix, stroke);
			}
			else if (mSplitStrokeMap != null && mSplitStrokeMap.containsKey(stroke)) {
				// split strokes
				HwStroke newStrokes[] = mSplitStrokeMap.get(stroke);
				HwStroke aStroke = newStrokes[0];
				RectF rect = aStroke.bounds();
				if (mWorkRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
					// The left piece stays if its centre of gravity lies left of the finger;
					// otherwise the finger has moved left past it and it is shown as deleting.
					if (aStroke.xCenterOfGravity() < mLastTouchPointX) {
						// 削除しないストローク
						if (useDefaultStrokeStyle) {
							drawer = getDrawer(defaultStrokeStyle);
							drawer.draw(canvas, defaultStrokeStyle, aStroke);
						}
						else {
							drawer = getDrawer(aStroke.getStrokeStyle());
							drawer.draw(canvas, aStroke);
						}
					}
					else {
						// 削除ストローク
						StrokeStyle s = getDeletingStrokeStyle(aStroke);
						drawer = getDrawer(s);
						drawer.draw(canvas, s, aStroke);
					}
				}
				// The right piece always moves with the drag.
				aStroke = newStrokes[1];
				StrokeStyle s = aStroke.getStrokeStyle();
				drawer = getDrawer(s);
				drawer.draw(canvas, s, mDragMatrix, aStroke);
				// split line
				PointF startPoint = stroke.points().get(0);
				// One end of the connecting line is the cut point on the staying piece, the other
				// the matching end of the moving piece mapped through the drag matrix, so the line
				// bridges the gap the drag opens; which ends are used depends on whether startDrag
				// swapped the pieces.
				PointF endPoint  = newStrokes[0].points().get(0);
				if (startPoint.x == endPoint.x && startPoint.y == endPoint.y) {
					endPoint  = newStrokes[0].points().get(newStrokes[0].countOfPoints() - 1);
					startPoint = newStrokes[1].points().get(0);
				}
				else {
					startPoint = newStrokes[1].points().get(newStrokes[1].countOfPoints() - 1);
				}
				mPaintForBk.setColor((useDefaultStrokeStyle) ? Color.BLACK : stroke.getStrokeStyle().getLineColor());
				float[] points = new float[] { startPoint.x, startPoint.y };
				mDragMatrix.mapPoints(points);
				canvas.drawLine(endPoint.x, endPoint.y, points[0], points[1], mPaintForBk);
			}
			else {
				// delete
				RectF rect = stroke.bounds();
				if (mWorkRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
					// During a candidate drag nothing is shown as deleting. In a leftward space
					// drag, strokes between the finger and the origin are: origin 500, finger 400,
					// a stroke centred at 450 is drawn as deleting.
					if (mPressedCandidatesIndex >= 0 || stroke.xCenterOfGravity() < mLastTouchPointX) {
						// 削除しないストローク
						if (useDefaultStrokeStyle) {
							drawer = getDrawer(defaultStrokeStyle);
							drawer.draw(canvas, defaultStrokeStyle, stroke);
						}
						else {
							drawer = getDrawer(stroke.getStrokeStyle());
							drawer.draw(canvas, stroke);
						}
					}
					else {
						// 削除ストローク
						StrokeStyle s = getDeletingStrokeStyle(stroke);
						drawer = getDrawer(s);
						drawer.draw(canvas, s, stroke);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a closed zigzag band: down from (x, y) swinging sideways by width per step of height
	 * until past the bottom, one step right, zigzag up until above the top, one step left, then
	 * down until near y. Example x 100, y 50, width 10, height 40, view 148: (90,90), (100,130),
	 * (90,170), (100,170), up to (100,-30), then (90,10) and back to (100,50).
	 */
	private Path getBreakLinePath(float x, float y, float width, float height) {
		float ly = mCurrentHeight;
		
		Path path = new Path();
		float startX = x;
		float startY = y;
		float lx = x;
		float ly2 = y;
		path.moveTo(lx, ly2);
		while (true) {
			if (ly2 > ly) {
				break;
			}
			width = -width;
			lx += width;
			ly2 += height;
			path.lineTo(lx, ly2);
		}
		lx += Math.abs(width);
		path.lineTo(lx, ly2);
		while (true) {
			if (ly2 < 0) {
				break;
			}
			width = -width;
			lx += width;
			ly2 -= height;
			path.lineTo(lx, ly2);
		}
		lx -= Math.abs(width);
		path.lineTo(lx, ly2);
		while (true) {
			if (ly2 >= startY - height) {
				break;
			}
			width = -width;
			lx += width;
			ly2 += height;
			path.lineTo(lx, ly2);
		}
		path.lineTo(startX, startY);
		path.close();
		
		return path;
	}
	
	/**
	 * Cancels any pending expansion and returns a pressed button to its normal width and unpressed
	 * state.
	 */
	private void resetScrollButtons() {
		MazecIms ims = MazecIms.getInstance();
		Handler h = ims.getHandler();
		h.removeCallbacks(mRightStrokeButtonExpander);
		h.removeCallbacks(mLeftStrokeButtonExpander);

		Resources res = ims.getResources();
		if (mScrollRightButton.isPressed()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mScrollRightButton.getLayoutParams();
			lp.width = res.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
			mScrollRightButton.setLayoutParams(lp);
			mScrollRightButton.setPressed(false);
		}
		if (mScrollLeftButton.isPressed()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mScrollLeftButton.getLayoutParams();
			lp.width = res.getDimensionPixelSize(RHelper.getResource("dimen.img_wn_scroll_button"));
			mScrollLeftButton.setLayoutParams(lp);
			mScrollLeftButton.setPressed(false);
		}
	}
	
	
	// ---------- event handling methods

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Always returns true so this view receives the rest of the gesture; a cancel only clears
		// the pending auto flags.
		MazecIms.getInstance().notifyInputViewTouched();

		int action = e.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				onTouchStart(e);
				break;

			case MotionEvent.ACTION_MOVE:
				onTouchMove(e);
				break;
				
			case MotionEvent.ACTION_UP:
				onTouchEnd(e);
				break;

			case MotionEvent.ACTION_CANCEL:
				mNeedAutoScroll = false;
				mNeedAutoCommit = false;
				break;
		}
		return true;
	}

	private void onTouchStart(MotionEvent e) {
		// Each new touch clears drag and selector state and cancels pending auto-scroll,
		// auto-commit and block detection before deciding what the touch is.
		mDragState = DRAG_STATE_NONE;
		mPressedCandidatesIndex = -1;
		
		float x = e.getX();
		float y = e.getY();
		
		mLastTouchPointX = x;
		mTouchBeganPointX = x;
		mLastTouchPointY = y;
		mTouchBeganPointY = y;
		
		MazecIms ims = MazecIms.getInstance();
		Handler h = ims.getHandler();
		if (mAutoScrollEnabled && mNeedAutoScroll) {
			h.removeCallbacks(mAutoScroller);
		}
		if (mAutoCommitEnabled && mNeedAutoCommit) {
			h.removeCallbacks(mAutoCommitter);
		}
		if (mHandwriteStrokeBlockDetecter != null) {
			h.removeCallbacks(mHandwriteStrokeBlockDetecter);
		}
		
		// Touches in the top strip may hit a scroll button: the left-edge one counts only when
		// scrolled away from 0, e.g. scroll 500 and width 60 accept x 500 to 560; the right-edge
		// one only when content remains to the right. A hit shows the scroll bar and ends handling
		// here.
		if (y <= mScrollButtonHeight) {
			// check right button
			boolean pressed = (mScrollX > 0 && (x - mScrollX) <= mScrollButtonWidth);
			if (pressed) {
				h.postDelayed(mRightStrokeButtonExpander, DELAY_STROKE_BUTTON_EXPAND);
			}
			else {  // if not pressed
				// check left button
				pressed = (mScrollX < (mCurrentWidth - mInitWidth) &&
						((mScrollX + mInitWidth - mScrollButtonWidth) <= x));
				if (pressed) {
					h.postDelayed(mLeftStrokeButtonExpander, DELAY_STROKE_BUTTON_EXPAND);
				}
			}
			if (pressed) {
				ExtHorizontalScrollView sv = (ExtHorizontalScrollView) this.getParent();
				sv.setHorizontalScrollBarEnabled(true);
				mTouchScrollButton = true;
				return;
			}
		}
		mTouchScrollButton = false;
		
		// Stops the parent scroll view from taking over horizontal moves, so they become ink.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		
		// With no ink there is nothing to drag, so stroking starts at once without the long-press
		// wait.
		if (!mViewData.hasStrokes()) {
			StrokeTouch p = new StrokeTouch(x, y, e.getEventTime());
			mDrawingStroke.addStartPoint(p);
			mDrawingStroke.startStroking();
			return;
		}

		int count = mCandidateSelectors.size();
		for (int i = 0; i < count; ++i) {
			HwrCandidateSelector selector = mCandidateSelectors.get(i);
			// A hit on the lower part of a selector still waits for a long press, so that
			// candidate can be dragged; any other part returns at once and acts on release.
			int type = selector.contains(x, y);
			if (type == HwrCandidateSelector.CONTAINS_NONE)
				continue;
			mPressedCandidatesIndex = i;
			mPressedCandidatesType = type;
			if (type == HwrCandidateSelector.CONTAINS_LOWER) {
				selector.invalidateLowerButton(this);
				break;
			}
			return;
		}
		
		// The start point is recorded but stroking does not start yet, so holding still long
		// enough becomes a drag instead of ink.
		if (mPressedCandidatesIndex < 0) {
			StrokeTouch p = new StrokeTouch(x, y, e.getEventTime());
			mDrawingStroke.addStartPoint(p);
		}
		
		h.postDelayed(mLongPressDetecter, mDragStartDuration);
		mDragState = DRAG_STATE_WAIT;
	}

	private void onTouchMove(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();

		// Repeated events at the same position add nothing.
		if (x == mLastTouchPointX && y == mLastTouchPointY) {
			return;
		}

		if (mTouchScrollButton) {
			// do nothing
			return;
		}
		
		if (mDragState == DRAG_STATE_DRAG) {
			// The finger is clamped to the limits set in startDrag, and strokes are translated by
			// its distance from the drag origin.
			if (x < mDragMinX) x = mDragMinX;
			else if (x > mDragMaxX) x = mDragMaxX;
			
			mDragMatrix.reset();
			mDragMatrix.setTranslate(x - mTouchBeganPointX, 0);
			this.invalidate();

			mLastTouchPointX = x;
			mLastTouchPointY = y;
			return;
		}
		else if (mDragState == DRAG_STATE_WAIT) {
			// Leaving the tolerance cancels the long press; after a selector press the gesture is
			// then ignored, otherwise stroking starts. Points inside the tolerance are still fed
			// to the drawing model below.
			if (Math.abs(mTouchBeganPointX - x) > mDragStartMoveLimit ||
				Math.abs(mTouchBeganPointY - y) > mDragStartMoveLimit) {
				mDragState = DRAG_STATE_NONE;
				MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
				if (mPressedCandidatesIndex >= 0) {
					return;
				}
				mDrawingStroke.startStroking();
			}
		}
		else if (mPressedCandidatesIndex >= 0) {
			// After a selector press has left the tolerance, further moves are ignored.
			return;
		}

		StrokeTouch p = new StrokeTouch(x, y, e.getEventTime());
		mDrawingStroke.addNextPoint(p);

		mLastTouchPointX = x;
		mLastTouchPointY = y;
	}

	private void onTouchEnd(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();

		resetScrollButtons();
		// resetScrollButtons runs on every release first. A scroll button acts only if press and
		// release both fall on it, then scrolls by 80% of the window, e.g. 800 px for 1000 px.
		if (mTouchScrollButton && y <= mScrollButtonHeight) {
			// Down位置
			ExtHorizontalScrollView sv = (ExtHorizontalScrollView) this.getParent();
			if ((mTouchBeganPointX - mScrollX) <= mScrollButtonWidth && (x - mScrollX) <= mScrollButtonWidth) {
				// Right
				if (sv.canScrollRight()) {
					this.playSoundEffect(SoundEffectConstants.CLICK);
					sv.setHorizontalScrollBarEnabled(false);
					sv.scrollBy((int) (-mInitWidth * 0.8), 0);
				}
			}
			else if ((mScrollX + mInitWidth - mScrollButtonWidth) <= mTouchBeganPointX && (mScrollX + mInitWidth - mScrollButtonWidth) <= x) {
				// Left
				if (sv.canScrollLeft()) {
					this.playSoundEffect(SoundEffectConstants.CLICK);
					sv.setHorizontalScrollBarEnabled(false);
					sv.scrollBy((int) (mInitWidth * 0.8), 0);
				}
			}
			mTouchScrollButton = false;;
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;
			return;
		}
		
		// Drags shorter than DRAG_MOVE_THRESHOLD change nothing. The pixel distance is converted
		// to model units through the inverse matrix; mapping two points and subtracting cancels
		// translation, so with scale 0.5 a 100 px drag becomes 50.
		if (mDragState == DRAG_STATE_DRAG) {
			if (x < mDragMinX) x = mDragMinX;
			else if (x > mDragMaxX) x = mDragMaxX;
			
			if (Math.abs(x - mTouchBeganPointX) >= DRAG_MOVE_THRESHOLD) {
				if (mPressedCandidatesIndex >= 0) {
					// replace
					float diff = x - mTouchBeganPointX;
					if (mViewMapInverseMatrix != null) {
						float points[] = { 0, 0, diff, 0 };
						mViewMapInverseMatrix.mapPoints(points);
						diff = points[2] - points[0];
					}
					mViewData.shiftStrokes(diff, mPressedCandidatesIndex, MazecIms.getInstance().getHwrResult());
				}
				else if (mTouchBeganPointX < x) {
					// Dragging right inserts space starting at the drag origin, dragging left
					// deletes the covered width; the split map built in startDrag is passed along
					// in both cases.
					if (mViewMapInverseMatrix != null) {
						float points[] = { mTouchBeganPointX, 0, x, 0 };
						mViewMapInverseMatrix.mapPoints(points);
						mViewData.insertSpace(points[0], points[2] - points[0], mSplitStrokeMap);
					}
					else {
						mViewData.insertSpace(mTouchBeganPointX, x - mTouchBeganPointX, mSplitStrokeMap);
					}
				}
				else if (mTouchBeganPointX > x) {
					if (mViewMapInverseMatrix != null) {
						float points[] = { mTouchBeganPointX, 0, x, 0 };
						mViewMapInverseMatrix.mapPoints(points);
						mViewData.deleteSpace(points[0], points[0] - points[2], mSplitStrokeMap);
					}
					else {
						mViewData.deleteSpace(mTouchBeganPointX, mTouchBeganPointX - x, mSplitStrokeMap);
					}
				}
			}
			// Clears the drag preview before leaving the drag state.
			mDragMatrix.reset();
			mDragShiftTargets.clear();
			
			// 自動スクロール
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;

			mDragState = DRAG_STATE_NONE;
			invalidate();
			
			return;
		}

		// A selector click fires only if the release lands on the same part that was pressed; the
		// click uses the press position.
		if (mPressedCandidatesIndex >= 0) {
			HwrCandidateSelector selector = mCandidateSelectors.get(mPressedCandidatesIndex);
			int type = selector.contains(x, y);
			if (type == mPressedCandidatesType) {
				this.playSoundEffect(SoundEffectConstants.CLICK);
				selector.click(mTouchBeganPointX, mTouchBeganPointY);
			}
			if (mPressedCandidatesType == HwrCandidateSelector.CONTAINS_LOWER) {
				MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
				selector.invalidateLowerButton(this);
			}
			
			// 自動スクロール
			mNeedAutoScroll = false;
			mNeedAutoCommit = false;
     
			mDragState = DRAG_STATE_NONE;
			return;
		}
		
		// A tap with no movement starts stroking only now, so it still produces a stroke.
		if (mDragState == DRAG_STATE_WAIT) {
			mDragState = DRAG_STATE_NONE;
			MazecIms.getInstance().getHandler().removeCallbacks(mLongPressDetecter);
			mDrawingStroke.startStroking();
		}
		
		// Skips the final point when it repeats the last move position.
		if (!(mLastTouchPointX == x && mLastTouchPointY == y)) {
			StrokeTouch p = new StrokeTouch(x, y, e.getEventTime());
			mDrawingStroke.addNextPoint(p);
		}
		mDrawingStroke.endStroke();
	}

	protected void startDrag() {
		// Run by the long-press task and ignored unless the gesture is still waiting; the
		// unfinished stroke is discarded and the drag origin moves to the last touch point.
		if (mDragState != DRAG_STATE_WAIT)
			return;
		mDragState = DRAG_STATE_DRAG;
		
		mDrawingStroke.cancelStroke();
		HwStrokes strokes = mStrokes;
		mTouchBeganPointX = mLastTouchPointX;
		mTouchBeganPointY = mLastTouchPointY;
		
		mDragMatrix.reset();
		int count;
		boolean useDefaultStrokeStyle = useDefaultStrokeStyle();
		// Dragging a candidate moves it and every later candidate; the origin's Y comes from the
		// candidate's leftmost point, and mDragDiff is the finger's distance to the candidate's
		// left edge.
		if (mPressedCandidatesIndex >= 0) {
			MazecIms ims = MazecIms.getInstance();
			HwRecognitionResult res = ims.getHwrResult();
			HwCandidates replacedCandidates = res.getCandidates(mPressedCandidatesIndex);
			HwStrokes replacedStrokes = replacedCandidates.getTargetStrokes(this.mStrokes);
			if (useDefaultStrokeStyle) {
				replacedStrokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				mWorkRect.set(replacedStrokes.innerBounds());
			}
			mTouchBeganPointY = replacedStrokes.getLeftMostPoint().y;
			float limitX1 = mWorkRect.left;
			mDragDiff = mTouchBeganPointX - limitX1;
			mDragShiftTargets.clear();
			for (int i = mPressedCandidatesIndex, n = res.getCount(); i < n; ++i) {
				HwCandidates candidates = res.getCandidates(i);
				HwStrokes targetStrokes = candidates.getTargetStrokes(this.mStrokes);
				mDragShiftTargets.addAll(targetStrokes.getStrokes());
			}
			if (useDefaultStrokeStyle) {
				strokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				mWorkRect.set(strokes.innerBounds());
			}
			// The right limit lets the ink's right edge reach the width cap: finger 500, ink right
			// 2200 and cap 3000 give 1300.
			mDragMaxX = mTouchBeganPointX + (mMaxViewWidth - mWorkRect.right);
			// The first candidate may move until its left edge reaches 0.
			if (mPressedCandidatesIndex == 0) {
				mDragMinX = mDragDiff;
			}
			else {
				int index = mPressedCandidatesIndex - 1;
				HwCandidates prevCandidates = res.getCandidates(index);
				HwStrokes prevStrokes = prevCandidates.getTargetStrokes(this.mStrokes);
				if (useDefaultStrokeStyle) {
					prevStrokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
				}
				else {
					mWorkRect.set(prevStrokes.innerBounds());
				}
				// 移動先の下限は1つ左の候補の右端
				mDragMinX =  mTouchBeganPointX - (limitX1 - mWorkRect.right);
				// A later candidate's left edge may reach the previous candidate's right edge:
				// finger 500, left edge 450 and previous right 400 give 450. Overlapping
				// candidates would put the limit right of the finger, so it is clamped there and
				// no leftward move is possible.
				if(mTouchBeganPointX < mDragMinX) {
					mDragMinX = mTouchBeganPointX;
				}
			}
		}
		else {
			// Space drag: strokes right of the finger shift. For Latin text, strokes passing
			// within the split distance are cut at their nearest point.
			HwStrokes.getRightStrokes(this.mStrokes, mTouchBeganPointX, mDragShiftTargets);
			// 境界付近のストロークは分割し、右側の部分を移動対象とする
			if (!mStrokeSplitDisabled) {
				mSplitStrokeMap.clear();
				count = strokes.strokeCount();
				PointF nearestPoint = new PointF();
				for (int i = 0; i < count; ++i) {
					HwStroke stroke = strokes.getStroke(i);
					float distance = stroke.nearestPointOfStroke(mTouchBeganPointX, mTouchBeganPointY, nearestPoint);
					// A negative distance is treated as no nearest point.
					if (!(distance >= 0.0f && distance < mDragStrokeSplitDistance)) {
						continue;
					}
					ArrayList<PointF> startPointList = new ArrayList<PointF>();
					ArrayList<PointF> endPointList = new ArrayList<PointF>();
					List<PointF> pcs = stroke.points();
					int pcCount = pcs.size();
					ArrayList<PointF> targetArray = startPointList;
					// Points up to the first one equal to the nearest point form the first half,
					// and that point also starts the second half; a half with one point means the
					// cut is at an end, so the stroke stays whole.
					for (int pi = 0; pi < pcCount; ++pi) {
						PointF p = pcs.get(pi);
						targetArray.add(p);
						if (nearestPoint.x == p.x && nearestPoint.y == p.y) {
							targetArray = endPointList;
							targetArray.add(p);
						}
					}
					if (startPointList.size() <= 1 || endPointList.size() <= 1) {
						continue;
					}
					HwStroke stroke0 = new HwStroke(stroke.getStrokeStyle(), stroke.granularityType());
					HwStroke stroke1 = new HwStroke(stroke.getStrokeStyle(), stroke.granularityType());
					// Timestamps are synthesized with a step of 10, since only positions are known
					// here.
					stroke0.setPointsBeforeReduced(StrokeTouch.makeStrokeTouchsWithFakeTime(startPointList, 10));
					stroke1.setPointsBeforeReduced(StrokeTouch.makeStrokeTouchsWithFakeTime(endPointList, 10));
					float x0 = stroke0.xCenterOfGravity();
					float x1 = stroke1.xCenterOfGravity();
					boolean regist = false;
					// A stroke is registered only when its halves fall on opposite sides of the
					// finger by centre of gravity, with the left half first; registered strokes
					// leave the shift set so only their right half moves.
					if (x0 < mTouchBeganPointX) {
						if (!(x1 < mTouchBeganPointX)) {
							regist = true;
						}
					}
					else {
						if (!(x1 >= mTouchBeganPointX)) {
							regist = true;
							// 左側に残る部分を先頭にする
							HwStroke tmp = stroke1;
							stroke1 = stroke0;
							stroke0 = tmp;
						}
					}
					if (regist) {
						mSplitStrokeMap.put(stroke, new HwStroke[] { stroke0, stroke1 });
						mDragShiftTargets.remove(stroke);
					}
				}
			}
			
			if (useDefaultStrokeStyle) {
				strokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
			}
			else {
				mWorkRect.set(strokes.innerBounds());
			}
			mDragMaxX = mTouchBeganPointX + (mMaxViewWidth - mWorkRect.right);
			// A space drag may go as far as the content's left edge, and the break line sits at
			// the finger.
			mDragMinX = 0;
			mDragDiff = 0;
		}

		this.invalidate();
	}

	// ---------- HwrCandidates page

	public void onCandidatesClicked(int index) {
		// Opens the candidate popup over the candidate's ink; a barrier view covers the input view
		// until the popup closes, and the choice is applied only when the popup reports OK.
		MazecIms ims = MazecIms.getInstance();
		HwRecognitionResult res = ims.getHwrResult();
		if (res == null) {
			return;
		}
		
		mPressedCandidatesIndex = index;
		int filterId = ims.getPrefs().getFilter(mLang);
		final MazecIms f_ims = ims;
		
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);

		RectF cb = res.getCandidates(index).getTargetStrokes(mStrokes).innerBounds();
		
		mPopupCandis = new HwrCandidatesPopupWindow(ims);		
		mPopupCandis.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				MazecView mv = (MazecView) f_ims.getInputView();
				mv.showBarrierView(false);

				if (mPopupCandis != null && mPopupCandis.isOk()) {
					onSelectHwrCandidate();
				}
				mPopupCandis = null;
			}
		});
		
		MazecView mv = (MazecView) ims.getInputView();
		mv.showBarrierView(true);
		
		// Screen X is the view's global left plus the ink centre minus the scroll offset, e.g. 0 +
		// 1250 - 1000 = 250.
		mPopupCandis.popup(ims.getInputView(), rect.left + (cb.left + cb.right) / 2 - mScrollX, rect.top + ((cb.top + cb.bottom) / 2), MazecIms.getInstance().getHwrResult(), index, filterId, mLang);
	}
	
	private void onSelectHwrCandidate() {
		if (mPopupCandis == null) {
			return;
		}
		MazecIms ims = MazecIms.getInstance();
		ims.notifyInputViewTouched();

		if (ims.getHwrResult() == null) {
			return;
		}
		
		// A chosen string sends event 5 with the index and text; with no string and no
		// alternatives, event 23 when the register button was tapped, otherwise event 6;
		// alternatives go to the service. The pressed index is then reset.
		if (mPressedCandidatesIndex  >= 0) {
			String result = mPopupCandis.getSelectedString();
			if (result != null) {
				ims.onEvent(5, mPressedCandidatesIndex, result);
			}
			else {
				List<HwCandidates> altCandidates = mPopupCandis.getAltCandidates();
				if (altCandidates == null) {
					if (mPopupCandis.isRegisterButtonTapped()) {
						ims.onEvent(23, mPressedCandidatesIndex, null);
					}
					else {
						ims.onEvent(6, mPressedCandidatesIndex, null);
					}
				}
				else {
					ims.selectAltHwrCandidate(altCandidates);
				}
			}
			mPressedCandidatesIndex = -1;
		}
	}
	
	/**
	 * Uses the same events as the popup: a shift button sends event 6, a selector without text
	 * opens the popup, one with text sends event 5.
	 */
	private void onClickSelector(int index, String result, boolean isShiftButton) {
		MazecIms ims = MazecIms.getInstance();
		if (ims.getHwrResult() == null) {
			return;
		}
		if (isShiftButton) {
			ims.onEvent(6, index, null);
		}
		else if (result == null) {
			onCandidatesClicked(index);
		}
		else {
			ims.onEvent(5, index, result);
		}
	}
	
	// ---------- common utility methods
	
	private void drawGuidelines(Canvas canvas) {
		// Baseline solid, top line dashed; the path effect is removed afterwards because the paint
		// is shared.
		mPaintForBk.setColor(mGuidelineColor);
		// Base line
		float y = mCurrentBase;
		canvas.drawLine(0, y, mCurrentWidth, y, mPaintForBk);
		// Top line
		mPaintForBk.setPathEffect(mDashPathEffect);
		y = mCurrentTop;
		canvas.drawLine(0, y, mCurrentWidth, y, mPaintForBk);
		mPaintForBk.setPathEffect(null);
	}
	
	/**
	 * Keeps mDemandRestWidth of blank space right of the ink, between the window width and the
	 * cap: ink right 1500.4 with demand 800 gives 2301. Above the cap the larger of cap and ink
	 * edge wins, e.g. ink 3200 gives 3201. Nothing changes when the blank space already matches.
	 */
	private void updateViewWidth() {
		HwStrokes strokes = mStrokes;
		if (useDefaultStrokeStyle()) {
			strokes.boundsWithStrokeStyle(getDefaultStrokeStyle(), mWorkRect);
		}
		else {
			RectF rect = strokes.innerBounds();
			mWorkRect.set(rect);
		}
		int newRestWidth = (int) mWorkRect.right + 1;
		int restWidth = mCurrentWidth - newRestWidth;
		if (restWidth != mDemandRestWidth) {
			newRestWidth += mDemandRestWidth;
			if (newRestWidth > mMaxViewWidth) {
				newRestWidth = Math.max(mMaxViewWidth, newRestWidth - mDemandRestWidth);
			}
			else if (newRestWidth < mInitWidth) {
				newRestWidth = mInitWidth;
			}
			if (mCurrentWidth != newRestWidth) {
				mCurrentWidth = newRestWidth;
				requestLayout();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while the popup is showing.
		if (mPopupCandis != null && mPopupCandis.isShowing()) {
			((MazecView) MazecIms.getInstance().getInputView()).showBarrierView(false);
			mPopupCandis.dismiss();
			return true;
		}

		return false;
	}
	
	void onUIModeChanged(MazecIms ims) {
		// A UI mode change cancels auto actions and drops selectors, then re-applies the
		// background.
		mNeedAutoScroll = false;
		mNeedAutoCommit = false;
		mCandidateSelectors.clear();
		adjustBackgroundColor(ims);
	}

	void adjustBackgroundColor(MazecIms ims) {
		// Priority: one client type always gets the fixed stroke background, then re-edit mode,
		// then the service's colour; mBkColor also hollows out the word-spacing marker.
		int color;
		if (ims.getClientType() == MazecIms.CLIENT_TYPE_7NOTES) {
			color = mBkColorStroke;
		}
		else if (ims.isInReedit()) {
			color = mBkColorReedit;
		}
		else {
			color = ims.getBackgroundColor();
		}
		mBkColor = color;
		this.setBackgroundColor(color);
		invalidate();
	}
	
	private StrokeStyle getShiftStrokeStyle(HwStroke aStroke) {
		// Ink is cleared so shifting strokes draw in a flat colour; getGradient returns no shader
		// for a null ink.
		MutableStrokeStyle strokeStyle = aStroke.getStrokeStyle().cloneMutable();
		strokeStyle.setInk(null);
		strokeStyle.setLineColor(mShiftStrokeColor);
		return strokeStyle;
	}
	
	private StrokeStyle getDeletingStrokeStyle(HwStroke aStroke) {
		MutableStrokeStyle strokeStyle = aStroke.getStrokeStyle().cloneMutable();
		strokeStyle.setInk(null);
		int deleteStrokeColor = mDeleteStrokeColor;
		int orgColor = strokeStyle.getLineColor();
		// The deleting colour keeps its RGB and scales the stroke's alpha by its own alpha: stroke
		// alpha 255 with delete alpha 128 gives 128.
		float alpha = Color.alpha(deleteStrokeColor) / 255.0f;
		int a = (int) (Color.alpha(orgColor) * alpha + 0.5f);
		int c = Color.argb(a, Color.red(deleteStrokeColor), Color.green(deleteStrokeColor), Color.blue(deleteStrokeColor));
		strokeStyle.setLineColor(c);
		return strokeStyle;
	}
	
	public void onUpdateAutoCommitSetting(boolean autoCommit, int delay) {
		mAutoCommitEnabled = autoCommit;
		mAutoCommitDelay = delay;
	}
	
	// StrokeStyle
	public void setPenStyle(NtPenStyle penStyle) {
		// A null pen is ignored. With the default style the drawer is type 2 whatever the pen;
		// otherwise the pen's type string selects drawer 3, 4 or 2. The pen info is attached to
		// each finished stroke in notifyStrokeEnded.
		if (penStyle == null)
			return;
		if (useDefaultStrokeStyle()) {
			StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(2, this);
			mDrawingStroke.setStrokeDrawer(drawer);
		}
		else {
			String type = penStyle.getType();
			if (type.equals("calligraphy")) {
				StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(3, this);
				mDrawingStroke.setStrokeDrawer(drawer);
			}
			else if (type.equals("fountainpen")) {
				StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(4, this);
				mDrawingStroke.setStrokeDrawer(drawer);
			}
			else {
				StrokeDrawer drawer = StrokeDrawerFactory.getDrawer(2, this);
				mDrawingStroke.setStrokeDrawer(drawer);
			}
		}

		mStrokeStyle = StrokeStyle.strokeStyleFromPenStyle(penStyle);
		mDrawingStroke.setStrokeStyle(mStrokeStyle);
		mStrokePenInfo = StrokePenInfo.strokePenInfoFromPenStyle(penStyle);
	}
	
	private StrokeStyle getDefaultStrokeStyle() {
        // Returns a new style on each call, chosen by client type.
        boolean isNewInk = (MazecIms.getInstance().getClientType() == MazecIms.CLIENT_TYPE_NOTEANYTIME);
		if (isNewInk) {
			return StrokeStyle.standartStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 0.4f, null);
		}
		else {
			return StrokeStyle.sevenNotes1ageStrokeStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 0);
		}
	}
	
	private boolean useDefaultStrokeStyle() {
        // The default style applies whenever the service reports that stroke input is not
        // available.
        return (MazecIms.getInstance().canInputStroke() == false);
	}	
	
	private void invalidateGradationRect() {
		// Gradient shaders depend on stroke blocks, so after blocks change each gradation stroke's
		// bounds, padded by line width plus one pixel for truncation, is repainted.
		for(HwStroke stroke : mStrokes.getStrokes()){
			StrokeStyle style = stroke.getStrokeStyle();
			if(style != null){
				StrokeInk ink = style.getInk();
				if (ink != null && ink.getType() == StrokeConstants.INKTYPE_GRADIATION) {
					RectF rect = stroke.bounds();
					float lineWidth = getAbsoluteLineWidth(style);
					this.invalidate((int)(rect.left - lineWidth), (int)(rect.top - lineWidth), (int)(rect.right + lineWidth) + 1, (int)(rect.bottom + lineWidth) + 1);
				}
			}
		}
	}
	
	// ---------- Runnable

	private Runnable mLongPressDetecter = new Runnable() {
		// Posted on touch-down over existing ink; removed again if the finger moves or lifts
		// first.
		public void run() {
			startDrag();
		}
	};

	private Runnable mHwResultReflecter = new Runnable() {
		// Lays out selectors and rebuilds blocks from the latest recognition result.
		public void run() {
			HandWritingView.this.updateCandidatesButtonRects();
			HandWritingView.this.updateStrokesBlockWithRecogResult();
		}
	};

	private Runnable mHwResultPositioner = new Runnable() {
		// Lays out selectors only, used after scrolling.
		public void run() {
			HandWritingView.this.updateCandidatesButtonRects();
		}
	};

	private Runnable mViewWidthEnhancer = new Runnable() {
		// Grows the content width after a stroke when no auto-scroll is pending.
		public void run() {
			HandWritingView.this.updateViewWidth();
		}
	};

	private Runnable mAutoScroller = new Runnable() {
		// Scrolls smoothly by 80% of the window, then, if a commit is pending, posts it after the
		// commit delay so it follows the scroll.
		public void run() {
			if (mNeedAutoScroll) {
				ExtHorizontalScrollView hsv = (ExtHorizontalScrollView) HandWritingView.this.getParent();
				hsv.setHorizontalScrollBarEnabled(false);
				hsv.smoothScrollBy((int) (mInitWidth * 0.8), 0);
				mNeedAutoScroll = false;
			}
			
			if (mNeedAutoCommit) {
				MazecIms ims = MazecIms.getInstance();
				Handler h = ims.getHandler();
				h.postDelayed(mAutoCommitter, mAutoCommitDelay);
			}
		}
	};
	
	private Runnable mAutoCommitter = new Runnable() {
		public void run() {
			// The flag check makes a task posted before cancellation do nothing.
			if (mNeedAutoCommit) {
				MazecIms ims = MazecIms.getInstance();
				ims.commitStrokes();
				mNeedAutoCommit = false;
			}
		}
	};
	
	private Runnable mHandwriteStrokeBlockDetecter = new Runnable() {
        // Divides the ink into words for Latin languages, using the word-spacing preference, or
        // into characters otherwise, then rebuilds mStrokeBlocks by stroke order, skipping orders
        // with no stroke; gradation strokes are repainted afterwards.
        public void run() {
            if (mStrokes != null) {
                mStrokes.strokeCount();
            }
                               
            List<StrokeBlock> blocks = null;
            // Handwriting
            if (mIsLatinLang) {
                MazecIms ims = MazecIms.getInstance();
                MazecPreferences prefs = ims.getPrefs();
                blocks = mStrokes.divideToWordStrokes(prefs.getWordSpacingCoefficient());
            }
            else {
                blocks = mStrokes.divideToCharStrokes();
            }
            
            mStrokeBlocks.clear();
            if (blocks == null) {
            	return;
            }

            for (StrokeBlock block : blocks) {
                HwStrokes strokes = mStrokes.clone();
                strokes.removeAllStrokes();
                for (long id : block.strokeOrders) {
                    HwStroke stroke = mStrokes.getStrokeByStrokeOrder(id);
                    if (stroke != null) {
                        strokes.addStroke(stroke);
                    }
                }
                mStrokeBlocks.add(strokes);
            }
            invalidateGradationRect();
        }
    };
	
	// ---------- Callbacks / Listeners
	
	private HwrCandidateSelector.OnClickListener mOnClickSelectorListener
			= new HwrCandidateSelector.OnClickListener() {
		// Forwards selector clicks to onClickSelector.
		public void onClick(int index, String result, boolean isShiftButton) {
			HandWritingView.this.onClickSelector(index, result, isShiftButton);
		}
	};

	// ---------- Runnable
	
	private Runnable mRightStrokeButtonExpander = new Runnable() {
		public void run() {
			// Runs after a button has been held for DELAY_STROKE_BUTTON_EXPAND; resetScrollButtons
			// reverses it.
			mScrollRightButton.setPressed(true);
		}
	};

	private Runnable mLeftStrokeButtonExpander = new Runnable() {
		public void run() {
			mScrollLeftButton.setPressed(true);
		}
	};

	/**
	 * Reacts to service events that change the view's strokes, layout, style or background.
	 */
	private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
		@Override
		public void onContentsCleared(MazecIms ims) {
			clear();
			invalidate();
		}

		@Override
		public void onBackgroundColorChanged(MazecIms ims, int color) {
			adjustBackgroundColor(ims);
		}

		@Override
		public void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult res) {
			// If selectors are already shown the new result is laid out at once; otherwise after
			// 500 ms.
			Handler h = MazecIms.getInstance().getHandler();
			h.removeCallbacks(mHwResultReflecter);
			int candidatesCount = mCandidateSelectors.size();
			if (candidatesCount > 0)  {
				h.post(mHwResultReflecter);
			}
			else {
				h.postDelayed(mHwResultReflecter, DELAY_HWR_RESULT_REFLECT);
			}
		}

		@Override
		public void onInputLineWidthTypeChanged(MazecIms ims, int lineWidthType) {
			// The new width type is set on a mutable clone, which then replaces the drawing
			// model's style for following strokes.
			MutableStrokeStyle strokeStyle = mDrawingStroke.getStrokeStyle().cloneMutable();
			strokeStyle.setLineWidthType(lineWidthType);
			mDrawingStroke.setStrokeStyle(strokeStyle);
		}
		
		@Override
		public void onInputLineColorChanged(MazecIms ims, int lineColor) {
			// Same replacement as above, for the line colour.
			MutableStrokeStyle strokeStyle = mDrawingStroke.getStrokeStyle().cloneMutable();
			strokeStyle.setLineColor(lineColor);
			mDrawingStroke.setStrokeStyle(strokeStyle);
		}

		@Override
		public void onLanguageChanged(MazecIms ims, String lang, boolean isLatinLang) {
			updateLangRelatedSettings(lang, isLatinLang);
			invalidate();
		}
		
		@Override
		public void onStrokeUpdated(MazecIms ims, List<HwStroke> addedStroke, List<HwStroke> deletedStroke) {
			// Skipped while notifyStrokeEnded adds its own stroke.
			if (mIgnoreStrokeUpdate) {
				return;
			}

			Handler handler = MazecIms.getInstance().getHandler();
			// 確定待ちのhwresultをクリア
			handler.removeCallbacks(mHwResultReflecter);
			mCandidateSelectors.clear();

			// Path caches and the view copy are rebuilt from the model; blocks are emptied until
			// the detector runs, so gradation ink has no shader in between.
			for (StrokeDrawer drawer : mStrokeDrawers) {
				drawer.clearPathCache();
			}

			mStrokes = mViewData.getHwStrokes(mViewMapMatrix);
			
            if ((MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_STROKE) &&
            		(mHandwriteStrokeBlockDetecter != null)) {
                handler.postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);
            }

            HandWritingView.this.invalidate();
			HandWritingView.this.updateViewWidth();
            mStrokeBlocks.clear();
		}

		@Override
		public void onEvent(int event, Object param) {
			// Event 26 rebuilds the coordinate mapping; event 24 also rebuilds selectors and
			// blocks and repaints.
			switch (event) {
				case 26:
                    adjustStrokesRelatedVars();
					break;

                case 24:
                    adjustStrokesRelatedVars();
					mCandidateSelectors.clear();
					updateCandidatesButtonRects();
					updateStrokesBlockWithRecogResult();
                    HandWritingView.this.invalidate();
					break;
			}
		}
	};

	@Override
	public float getAbsoluteLineWidth(StrokeStyle style) {
		// Delegates to the current view strokes, so mStrokes must be non-null whenever a drawer
		// asks.
		return mStrokes.lineWidthOfStrokeStyle(style);
	}
	
	@Override
	public int getLineColor(StrokeStyle style, boolean forDrawingStroke) {
		// Calligraphy and fountain pens draw fully opaque while the stroke is being written, e.g.
		// 0x80FF0000 is drawn as 0xFFFF0000; finished strokes keep their own alpha.
		int penType = style.getPenType();
		
		// 筆、万年筆は描画中の線色を不透明にする
		if  (penType == StrokeConstants.PENTYPE_CALLIGRAPHY
				|| penType == StrokeConstants.PENTYPE_FOUNTAIN){
			int lineColor = style.getLineColor();
			if(forDrawingStroke){
				return Color.argb(255, (lineColor & 0xFF_00_00) >> 16, (lineColor & 0x00_FF_00) >> 8, lineColor & 0x00_00_FF);
			}
		}
		return style.getLineColor();
	}
	
	@Override
	public Shader getGradient(StrokeStyle style, Path path) {
		// Picks the block, reference strokes included, whose bounds overlap the path most;
		// intersect replaces bounds with the overlap, so overlap areas are compared. The gradient
		// then spans that block's whole bounds diagonally, so all strokes of one block share it.
		StrokeInk ink = style.getInk();
		if (ink == null) {
			return null;
		}
		else if (ink.getType() == StrokeConstants.INKTYPE_GRADIATION) {
            List<HwStrokes> strokeBlocks = null;
            if (mRefStrokes == null) {
                strokeBlocks = mStrokeBlocks;
            }
            else {
                strokeBlocks = new ArrayList<HwStrokes>();
                strokeBlocks.addAll(mStrokeBlocks);
                strokeBlocks.add(mRefStrokes);
            }
			
			int strokeBlocksCount = strokeBlocks.size();
			if (strokeBlocksCount > 0) {
				RectF pathBounds = new RectF();
				path.computeBounds(pathBounds, false);
				
				int index = -1;
				RectF maxBounds = new RectF(0, 0, 0, 0);
				RectF bounds = new RectF();
				for (int i = 0; i < strokeBlocksCount; i++) {
					HwStrokes strokes = strokeBlocks.get(i);
					strokes.boundsWithStrokeStyle(style, bounds);
					if (bounds.intersect(pathBounds)) {
						float maxBoundsSize = maxBounds.width() * maxBounds.height();
						float boundsSize = bounds.width() * bounds.height();
						if (maxBoundsSize < boundsSize) {
							maxBounds.set(bounds);
							index = i;
						}
					}
				}
				if (index >= 0) {
					HwStrokes strokesBlock = strokeBlocks.get(index);
					strokesBlock.boundsWithStrokeStyle(style, bounds);
					
					return new LinearGradient(bounds.left, bounds.top,
							bounds.right, bounds.bottom, ink.getGradationStartColor(), ink.getGradationEndColor(), Shader.TileMode.CLAMP);
				}
			}
		}
		return null;
	}
	
	/**
	 * Turns the drawing model's events into repaints, service notifications, model updates and the
	 * scheduling of width, scroll, commit and block tasks.
	 */
	private class HwStrokeListenerImpl extends HwStrokeAdapter {
		// ---------- HwStrokeListener methods
		@Override
		public void notifyStrokePrepared() {
			// Repaints the selector band when selectors are visible.
			int candidatesCount = mCandidateSelectors.size();
			if (candidatesCount > 0) {
				HwrCandidateSelector.invalidate(HandWritingView.this, mScrollX, mScrollX + mInitWidth, mCurrentHeight);
			}
		}

		@Override
		public void notifyStrokeStarted() {
			// A new stroke cancels recognition and conversion, drops pending result, width and
			// block tasks and the selectors, and repaints the stroke's area and the word-spacing
			// marker, which onDraw hides while writing.
			MazecIms ims = MazecIms.getInstance();
			ims.notifyHandwritingStart();
			ims.cancelRecognition();
			ims.cancelConversion();

			Handler h = MazecIms.getInstance().getHandler();
			h.removeCallbacks(mHwResultReflecter);
			h.removeCallbacks(mViewWidthEnhancer);

			if (mHandwriteStrokeBlockDetecter != null) {
				h.removeCallbacks(mHandwriteStrokeBlockDetecter);
			}

			int candidatesCount = mCandidateSelectors.size();
			if (candidatesCount > 0) {
				mCandidateSelectors.clear();
			}
			
			HwStroke currentStroke = mDrawingStroke.getCurrentStroke();
			if (currentStroke != null) {
				RectF rect = currentStroke.bounds();
				if (rect != null) {
					float lineWidth;
					if (useDefaultStrokeStyle()) {
						StrokeStyle style = getDefaultStrokeStyle();
						lineWidth = mStrokes.lineWidthOfStrokeStyle(style);
					}
					else {
						lineWidth = mStrokes.lineWidthOfStrokeStyle(currentStroke.getStrokeStyle());
					}
					HandWritingView.this.invalidate((int)(rect.left - lineWidth), (int)(rect.top - lineWidth), (int)(rect.right + lineWidth) + 1, (int)(rect.bottom + lineWidth) + 1);
				}
			}
			
	        if (mWordspacingRect != null) {
	        	HandWritingView.this.invalidate((int)mWordspacingRect.left, (int)mWordspacingRect.top, (int)mWordspacingRect.right + 1, (int)mWordspacingRect.bottom + 1);
	        }
		}

		@Override
		public void notifyStroking(RectF drawingRect) {
			// Repaints only the new segment's rectangle, padded by line width plus one pixel for
			// truncation.
			if (drawingRect.isEmpty()) {
				return;
			}
			// 現在の手書き状況表示
			float lineWidth;
			if (useDefaultStrokeStyle()) {
				StrokeStyle style = getDefaultStrokeStyle();
				lineWidth = mStrokes.lineWidthOfStrokeStyle(style);
			}
			else {
				HwStroke currentStroke = mDrawingStroke.getCurrentStroke();
				if (currentStroke != null) {
					lineWidth = mStrokes.lineWidthOfStrokeStyle(currentStroke.getStrokeStyle());
				}
				else {
					lineWidth = 0.0f;
				}
			}
			HandWritingView.this.invalidate((int)(drawingRect.left - lineWidth), (int)(drawingRect.top - lineWidth), (int)(drawingRect.right + lineWidth) + 1, (int)(drawingRect.bottom + lineWidth) + 1);
		}

		@Override
		public void notifyStrokeEnded(HwStroke stroke, RectF drawingRect) {
			// The stroke goes to the model in model coordinates with mIgnoreStrokeUpdate set, so
			// the update callback is skipped, and is then appended to the view copy as drawn.
			stroke.setPenInfo(mStrokePenInfo);
			mIgnoreStrokeUpdate = true;
			if (mViewMapInverseMatrix == null) {
				mViewData.addStroke(stroke);
			}
			else {
				mViewData.addStroke(stroke.transform(mViewMapInverseMatrix));
			}
			mIgnoreStrokeUpdate = false;
			
			mStrokes.addStroke(stroke);
			
			HwStrokes strokes = mStrokes;

			MazecIms ims = MazecIms.getInstance();
			ims.notifyHandwritingEnd();
			
			Handler h = ims.getHandler();
			h.removeCallbacks(mHwResultReflecter);
			
			float lineWidth;
			if (useDefaultStrokeStyle()) {
				StrokeStyle style = getDefaultStrokeStyle();
				lineWidth = mStrokes.lineWidthOfStrokeStyle(style);
			}
			else {
				lineWidth = strokes.lineWidthOfStrokeStyle(stroke.getStrokeStyle());
			}
			HandWritingView.this.invalidate((int)(drawingRect.left - lineWidth), (int)(drawingRect.top - lineWidth), (int)(drawingRect.right + lineWidth) + 1, (int)(drawingRect.bottom + lineWidth) + 1);
			
			// Auto-commit applies only outside text input mode.
			boolean autoArrageTiming = false;
			if (!(ims.getInputMode() == MazecIms.INPUT_MODE_TEXT) && mAutoCommitEnabled) {
				autoArrageTiming = true;
			}
			if (mAutoScrollEnabled) {
				// If the commit would fire no later than the scroll, scrolling is skipped and only
				// the width grows. Otherwise, below the cap, a pending scroll is posted again, or
				// a stroke ending in the zone starts one: scroll 0, width 1000 and zone 162 give
				// 838, so a stroke reaching x 900 scrolls.
				if (autoArrageTiming && (mAutoCommitDelay <= mAutoScrollDelay)) {
					h.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
					mNeedAutoScroll = false;
				}
				else if ((mScrollX + mInitWidth) < mMaxViewWidth) {
					if (mNeedAutoScroll) {
						updateViewWidth();
						h.postDelayed(mAutoScroller, mAutoScrollDelay);
					}
					else {
						stroke.boundsWithLineWidth(lineWidth, mWorkRect);
						int delta = mScrollX + mInitWidth - mAutoScrollAreaWidth;
						if (delta < mWorkRect.right) {
							updateViewWidth();
							h.removeCallbacks(mAutoScroller);
							h.postDelayed(mAutoScroller, mAutoScrollDelay);
							mNeedAutoScroll = true;
						}
						else {
							h.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
						}
					}
				}
			}
			else {
				// Without auto-scroll the width simply grows after a delay.
				h.postDelayed(mViewWidthEnhancer, DELAY_WIDTH_ENHANCE);
			}
			
			// With a scroll pending, mAutoScroller posts the commit after scrolling; otherwise it
			// is posted now.
			if (autoArrageTiming) {
				if (!mNeedAutoScroll) {
					h.postDelayed(mAutoCommitter, mAutoCommitDelay);
				}
				mNeedAutoCommit = true;
			}
			
	        if (mWordspacingRect != null) {
	        	// Repaints the band right of the stroke so the word-spacing marker moves to the
	        	// new ink edge.
	        	HandWritingView.this.invalidate((int)drawingRect.right, (int)mCurrentBase, mCurrentWidth, (int)(mCurrentBase + mWordspacingLineWidth * 2) + 1);
	        }

	        // Block detection is scheduled again after each stroke in stroke input mode.
	        if ((MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_STROKE) &&
				(mHandwriteStrokeBlockDetecter != null)) {
	            h.postDelayed(mHandwriteStrokeBlockDetecter, DELAY_HANDWRITE_STROKE_BLOCK_DETECTER);
	        }
		}
	}
}
