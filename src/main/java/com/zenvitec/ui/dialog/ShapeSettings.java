/*
 * Shows an editor for a shape pen style: line color, opacity, width, dash pen and arrow head, plus
 * fill on or off, fill color and fill opacity. The dialog works on its own NtPenStyle, mStyle.
 * onCreateDialog wires the controls and initDlgValues loads them from mStyle, while mDisableUpdate
 * is held true until onStart so that setup does not write anything back. After that, every control
 * change calls updateSample. That method toggles the line and fill sections, copies control values
 * into mStyle through updateValues and updateValuesSub, and redraws a small preview bitmap.
 * onDone, and onCancel in settings mode, call subDone, which stores color history and, outside
 * change-style mode, writes the style to NtUserDefaults.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.common.IUiRadioItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiImageRadioButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShapeSettings extends UiDialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Button indices of mGroupPenStandard. Index 0 is paired with the pen id standard1 and index 1
	 * with standard2, both in initDlgValues and in updateValuesSub.
	 */
	public static final int PEN_STD_MAPPING = 0;
	public static final int PEN_STD_DASH = 1;
	
	/**
	 * Fill checkbox state. UNKNOWN is used when the incoming style has no fill type, and
	 * updateValues then leaves mStyle's fill type untouched.
	 */
	public static final int FILL_SHAPE_STATE_OFF = 0;
	public static final int FILL_SHAPE_STATE_ON = 1;
	public static final int FILL_SHAPE_STATE_UNKNOWN = 2;
	
	/**
	 * Indices of the line/fill tabs in mGroupShapeSetting. They select which settings section is
	 * visible and which rectangle the preview draws on top.
	 */
	public static final int SHAPE_SET_LINE = 0;
	public static final int SHAPE_SET_FILL = 1;
	
	/**
	 * Shared by drawLinePreview and drawFillPreview. Each call sets style, stroke width, color and
	 * alpha before drawing, and the gradient shader is removed after use so later solid fills are
	 * not tinted by it.
	 */
	private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

	// 切り替えボタンID
	static final int[] mBottlesIds_Line = {
		R.id.bottle0_line,
		R.id.bottle1_line,
		R.id.bottle2_line,
	};
	/**
	 * The array position of each bottle id equals the palette page number. The group-change
	 * listeners index into these arrays by group, and the bottle listeners search them to turn an
	 * id back into a page.
	 */
	static final int[] mBottlesIds_Fill = {
		R.id.bottle0_fill,
		R.id.bottle1_fill,
		R.id.bottle2_fill,
	};

	// 線幅プリセットID
	static final int[] mWeightPresetIds = {
		R.id.penWeight0, R.id.penWeight1, R.id.penWeight2, R.id.penWeight3, R.id.penWeight4,
	};
	/**
	 * These presets are slider values, not line widths. The width is the slider value divided by
	 * 5, so the preset 20 gives width 4.0 and 3 gives 0.6.
	 */
	static final int[] mWeightPresetStandard = new int[] {
		3, 5, 7, 10, 20,
	};
	
	static final int SHAPESETTINGS_PREVIEW_LINE_LEFTTOP = 30;
	static final int SHAPESETTINGS_PREVIEW_LINE_RIGHTBOTTOM = SHAPESETTINGS_PREVIEW_LINE_LEFTTOP + 70;
	
	static final int SHAPESETTINGS_PREVIEW_FILL_LEFTTOP = 0;
	static final int SHAPESETTINGS_PREVIEW_FILL_RIGHTBOTTOM = SHAPESETTINGS_PREVIEW_FILL_LEFTTOP + 70;
	
	static final int SHAPESETTINGS_PREVIEW_WIDTH = 40;
	static final int SHAPESETTINGS_PREVIEW_HEIGHT = 40;
	
	static final int SHAPESETTINGS_PREVIEW_LOCUS_LEFT = 10;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_TOP = 10;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_WIDTH = 20;
	static final int SHAPESETTINGS_PREVIEW_LOCUS_HEIGHT = 20;
	
	// 線幅スライダー: スライダ位置(0〜1000) と線幅の対応
	static final UiPlainSlider.TickInfo mTickWeight[] = {
		new UiPlainSlider.TickInfo(    0,   1 ),
		new UiPlainSlider.TickInfo(  250,  10 ),
		new UiPlainSlider.TickInfo(  500,  20 ),
		new UiPlainSlider.TickInfo(  750,  50 ),
		new UiPlainSlider.TickInfo( 1000, 100 ),
	};
	// 不透明度スライダー: スライダ位置(0〜1000) と不透明度(%)の対応
	static final UiPlainSlider.TickInfo mTickOpacity[] = {
		new UiPlainSlider.TickInfo(    0,  10 ),
		new UiPlainSlider.TickInfo(  250,  25 ),
		new UiPlainSlider.TickInfo(  500,  50 ),
		new UiPlainSlider.TickInfo(  750,  75 ),
		new UiPlainSlider.TickInfo( 1000, 100 ),
	};
	static final UiPlainSlider.TickInfo mTickOpacity_Fill[] = {
		new UiPlainSlider.TickInfo(    0,  10 ),
		new UiPlainSlider.TickInfo(  250,  25 ),
		new UiPlainSlider.TickInfo(  500,  50 ),
		new UiPlainSlider.TickInfo(  750,  75 ),
		new UiPlainSlider.TickInfo( 1000, 100 ),
	};

	/**
	 * Used on the recreation path. mReConstructed makes onCreateDialog return before any control
	 * is looked up or wired, and onStart then skips updateSample. mStyle stays null here.
	 */
	public ShapeSettings() {
		mReConstructed = true;
	}
	
	/**
	 * changeStyle selects change-style mode, with Done and Cancel, a different title and no saving
	 * of defaults. Otherwise the dialog runs in settings mode, with a Back button and saving even
	 * on cancel. The dialog edits a new NtPenStyle built from the argument, not the argument
	 * itself.
	 */
	public ShapeSettings(NtPenStyle style, boolean changeStyle, boolean debug) {
		mStyle = new NtPenStyle(style);
		mChangeStyle = changeStyle;
		mDebug = debug;
        mDoneOnTouchOutsize = true;
	}
	public ShapeSettings(NtPenStyle style) {
		this(style, false);
	}
	
	public ShapeSettings(NtPenStyle style, boolean changeStyle) {
		this(style, changeStyle, false);
	}
	
	/**
	 * Returns the edited style. It holds control values as of the last updateValues, which runs
	 * from updateSample, subDone and onSaveInstanceState.
	 */
	public NtPenStyle getPenStyle() {
		return mStyle;
	}
	
	// "正式"なペンスタイル
	NtPenStyle mStyle;
	UiButton mButtonInkColor;
	UiButton mButtonInkColor_Fill;
	UiButton mButtonArrow;
	UiButton mButtonOpacity;
	UiButton mButtonOpacity_Fill;
	UiButton mButtonShapeFill;
	UiButton mButtonThickness;
	View mStyleLine;
	View mStyleFill;
	View mStyleInkColor;
	View mStyleInkColor_Fill;
	View mStyleArrow;
	View mStyleOpacity;
	View mStyleOpacity_Fill;
	View mStyleThickness;
	/**
	 * The button lists and panel lists are parallel: the same index pairs a header button with the
	 * panel it opens in updateStyleView or updateStyleView_Fill.
	 */
	ArrayList<View> mStyleViewList;
	ArrayList<View> mStyleViewList_Fill;
	ArrayList<UiButton> mStyleButtonList;
	ArrayList<UiButton> mStyleButtonList_Fill;
	UiRadioGroup mGroupPenStandard;
	UiRadioGroup mGroupShapeSetting;
	ScrollView mScrollView;
	
	UiColorSelectionView2 mColorSelectionView_Line;
	UiColorSelectionView2 mColorSelectionView_Fill;
	UiRadioContoller mBottlesRadioGroup_Line;
	UiRadioContoller mBottlesRadioGroup_Fill;
	/**
	 * One slot per bottle id, filled in onCreateDialog and toggled by setShowPage_Line and
	 * setShowPage_Fill.
	 */
	UiImageRadioButton[] mBottle_Line = new UiImageRadioButton[3];
	UiImageRadioButton[] mBottle_Fill = new UiImageRadioButton[3];
	UiPlainSlider mSliderWeight;
	UiPlainSlider mSliderOpacity;
	UiPlainSlider mSliderOpacity_Fill;
	ImageView mDrawSample;
	Drawable mLineBack;
	Drawable mFillBack;
	Dialog mDialog = null;
	Paint mColorArrow;
	int mCurrentPenType = -1;
	/**
	 * Palette page saved by updateValues and restored through reservePage in initDlgValues. A
	 * value of -1 means no page has been saved yet.
	 */
	int mColorViewCurrentPage_Line = -1;
	int mColorViewCurrentPage_Fill = -1;
	int mFillShapeState = FILL_SHAPE_STATE_OFF;
	int mCurrentShapeSet = SHAPE_SET_LINE;
	boolean mChangeStyle = false;
	/**
	 * While true, updateSample only switches section visibility and does not write to mStyle or
	 * redraw. It is set at the start of onCreateDialog and cleared in onStart.
	 */
	boolean mDisableUpdate = false;
	boolean mReConstructed = false;
	boolean mDebug = false;
	/**
	 * Source of the pen templates whose default styles getDefaultStyle returns.
	 */
	NtSystemPenSettings mSettings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
	/**
	 * Cached template defaults. getDefaultStyle returns them once set, so each template is looked
	 * up until one lookup succeeds.
	 */
	private NtPenStyle mDefaultStd1 = null;
	private NtPenStyle mDefaultStd2 = null;
	/**
	 * Style used only to draw the arrow button icon and the selected arrow. It is forced to width
	 * 1, opaque black.
	 */
	NtPenStyle mArrowStyle;
	/**
	 * The preview currently shown in mDrawSample. It is recycled when replaced and in
	 * onDestroyView.
	 */
	Bitmap mSampleBitmap = null;
	/**
	 * Reused by createPenPreviewImage instead of allocating new rects on each redraw.
	 */
	private Rect lineRect = new Rect();
	private Rect fillRect = new Rect();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Listeners fired while the controls are being set up below reach updateSample and must
		// not write half-loaded values into mStyle.
		mDisableUpdate = true;
		mViewId = R.layout.dialog_shapesettings;
		// Change-style mode gets Done and Cancel. Settings mode gets only Back, and its onCancel
		// also saves.
		if(mChangeStyle) {
			mTitleId = R.string.ShapeChangeStyle;
			mDone = true;
			mCancel = true;
		} else {
			mTitleId = R.string.ShapeSettings;
			mDone = false;
			mCancel = false;
			mBack = true;
		}
		// The layout id, title and button flags are assigned before this call builds mDialog.
		mDialog = super.onCreateDialog(savedInstanceState);
		Resources res = CmUtils.getApplicationContext().getResources();
		
		// 表示前に構成を変えられていたら
		if(mReConstructed) {
			// On this path none of the control fields are assigned, so later methods that check
			// mDialog or the views alone must cope with that.
			return mDialog;
		}
		
		mScrollView = (ScrollView) mDialog.findViewById(R.id.PenSettingsScrollView);
		
		if ((mGroupShapeSetting = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_shape_setting)) != null) {
			// In change-style mode a style without fill hides the tab row. updateSample then
			// always shows the line section and hides the fill controls.
			if(mChangeStyle && !mStyle.hasFill)
				mGroupShapeSetting.setVisibility(View.GONE);
			mGroupShapeSetting.setCurrentButtonIndex(mCurrentShapeSet);
			mGroupShapeSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Kept in a field so that setCurrentButtonIndex above restores the same tab if
					// this dialog instance builds its view again.
					mCurrentShapeSet = mGroupShapeSetting.getCurrentButtonIndex();
					updateSample();
				}
			});
		}
		
		if ((mGroupPenStandard = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_standard)) != null) {
			// Index 0 (standard1) is the starting choice. initDlgValues moves it to index 1 when
			// the pen id is standard2.
			mGroupPenStandard.setCurrentButtonIndex(0);
			mGroupPenStandard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateSample();
				}
			});
		}
		
		(mButtonShapeFill = (UiButton) mDialog.findViewById(R.id.button_shape_fill)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read from isSelected after the click. Once the user clicks, the
				// UNKNOWN state is replaced by ON or OFF.
				mFillShapeState = (mButtonShapeFill.isSelected() ? FILL_SHAPE_STATE_ON : FILL_SHAPE_STATE_OFF);
				updateSample();
			}
		});
		
		mStyleLine = mDialog.findViewById(R.id.style_line);
		mStyleFill = mDialog.findViewById(R.id.style_fill);

		mStyleButtonList = new ArrayList<UiButton>();
		mStyleViewList = new ArrayList<View>();
		mStyleButtonList_Fill = new ArrayList<UiButton>();
		mStyleViewList_Fill = new ArrayList<View>();
		
		mButtonInkColor = (UiButton) mDialog.findViewById(R.id.button_inkcolor_line);
		mStyleInkColor = mDialog.findViewById(R.id.style_inkcolor);
		mStyleButtonList.add(mButtonInkColor);
		mStyleViewList.add(mStyleInkColor);
		
		mButtonOpacity = (UiButton) mDialog.findViewById(R.id.button_opacity);
		mStyleOpacity = mDialog.findViewById(R.id.style_opacity);
		mStyleButtonList.add(mButtonOpacity);
		mStyleViewList.add(mStyleOpacity);
		
		mButtonThickness = (UiButton) mDialog.findViewById(R.id.button_thickness);
		mStyleThickness = mDialog.findViewById(R.id.style_thickness);
		mStyleButtonList.add(mButtonThickness);
		mStyleViewList.add(mStyleThickness);

		mButtonArrow = (UiButton) mDialog.findViewById(R.id.button_arrow);
		mStyleArrow = mDialog.findViewById(R.id.style_arrow);
		mStyleButtonList.add(mButtonArrow);
		mStyleViewList.add(mStyleArrow);
		// The arrow header appears only when changing a style that already has an arrow.
		// updateStyleView skips and deselects it while it is GONE.
		mButtonArrow.setVisibility((mChangeStyle && mStyle.hasArrow) ? View.VISIBLE : View.GONE);
		
		mButtonInkColor_Fill = (UiButton) mDialog.findViewById(R.id.button_inkcolor_fill);
		mStyleInkColor_Fill = mDialog.findViewById(R.id.style_inkcolor_fill);
		mStyleButtonList_Fill.add(mButtonInkColor_Fill);
		mStyleViewList_Fill.add(mStyleInkColor_Fill);
		
		mButtonOpacity_Fill = (UiButton) mDialog.findViewById(R.id.button_opacity_fill);
		mStyleOpacity_Fill = mDialog.findViewById(R.id.style_opacity_fill);
		mStyleButtonList_Fill.add(mButtonOpacity_Fill);
		mStyleViewList_Fill.add(mStyleOpacity_Fill);
		
		mButtonInkColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing "panel is currently hidden" makes a click open a closed panel and close
				// an open one. updateStyleView also closes every other panel.
				updateStyleView(mButtonInkColor, mStyleInkColor.getVisibility() == View.GONE);
			}
		});
		mButtonInkColor_Fill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView_Fill(mButtonInkColor_Fill, mStyleInkColor_Fill.getVisibility() == View.GONE);
			}
		});
		mButtonOpacity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonOpacity, mStyleOpacity.getVisibility() == View.GONE);
			}
		});
		mButtonOpacity_Fill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView_Fill(mButtonOpacity_Fill, mStyleOpacity_Fill.getVisibility() == View.GONE);
			}
		});
		mButtonThickness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonThickness, mStyleThickness.getVisibility() == View.GONE);
			}
		});
		mButtonArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateStyleView(mButtonArrow, mStyleArrow.getVisibility() == View.GONE);
			}
		});
		
		// インク色（線）
		mColorArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorArrow.setStyle(Paint.Style.STROKE);
		final float density = res.getDisplayMetrics().density;
		mColorArrow.setStrokeWidth(1 * density);
		// A final local alias so the anonymous listeners below can use the line palette.
		final UiColorSelectionView2 mColorSelectionView = mColorSelectionView_Line = (UiColorSelectionView2)mDialog.findViewById(R.id.colorPalette_line);

		mColorSelectionView.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int group) {
				CmLog.info("color set group changed");
				
				// The group number indexes mBottlesIds_Line directly, so it must be 0 to 2.
				// mBottlesRadioGroup_Line is assigned further down, so this listener relies on not
				// being called before that point.
				mBottlesRadioGroup_Line.select(mBottlesIds_Line[group]);

				// INVISIBLE rather than GONE keeps the arrow buttons' space in the layout, so the
				// palette does not shift when paging reaches an end.
				int leftVisibility = View.INVISIBLE;
				int rightVisibility = View.INVISIBLE;
				
				if(mColorSelectionView.canPagePrev()) {
					leftVisibility = View.VISIBLE;
				} else {
					leftVisibility = View.INVISIBLE;
				}
				if(mColorSelectionView.canPageNext()) {
					rightVisibility = View.VISIBLE;
				} else {
					rightVisibility = View.INVISIBLE;
				}
				
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(leftVisibility);
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(rightVisibility);
			}
		});
		mColorSelectionView.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			
			@Override
			public void onColorSelected(String groupName, String setName, int index, int selectedColor) {
				CmLog.info("single color selected");
				updateSample();
				// The opacity slider gets the chosen color with its alpha bits cleared
				// (selectedColor & 0xFFFFFF) together with the full color. For a gradation only
				// the left color is used.
				mSliderOpacity.setSliderColor(selectedColor&0xFFFFFF, selectedColor);
			}
			
			@Override
			public void onGradationColorSelected(String groupName, String setName, int index, int selectedLeft, int selectedRight) {
				CmLog.info("gradation color selected");
				updateSample();
				mSliderOpacity.setSliderColor(selectedLeft&0xFFFFFF, selectedLeft);
			}
		});
		final UiColorSelectionView2 mColorSelectionView_Fill = this.mColorSelectionView_Fill = (UiColorSelectionView2)mDialog.findViewById(R.id.colorPalette_fill);
		mColorSelectionView_Fill.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int group) {
				CmLog.info("color set group changed");
				
				// Same page-to-bottle sync as the line palette, using the fill bottle ids and the
				// fill arrow buttons.
				mBottlesRadioGroup_Fill.select(mBottlesIds_Fill[group]);
				
				int leftVisibility = View.INVISIBLE;
				int rightVisibility = View.INVISIBLE;
				
				if(mColorSelectionView_Fill.canPagePrev()) {
					leftVisibility = View.VISIBLE;
				} else {
					leftVisibility = View.INVISIBLE;
				}
				if(mColorSelectionView_Fill.canPageNext()) {
					rightVisibility = View.VISIBLE;
				} else {
					rightVisibility = View.INVISIBLE;
				}
				mDialog.findViewById(R.id.paletteLeftButton_fill).setVisibility(leftVisibility);
				mDialog.findViewById(R.id.paletteRightButton_fill).setVisibility(rightVisibility);
			}
		});
		mColorSelectionView_Fill.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			
			@Override
			public void onColorSelected(String groupName, String setName, int index, int selectedColor) {
				CmLog.info("single color selected");
				updateSample();
				mSliderOpacity_Fill.setSliderColor(selectedColor&0xFFFFFF, selectedColor);
			}
			
			@Override
			public void onGradationColorSelected(String groupName, String setName, int index, int selectedLeft, int selectedRight) {
				CmLog.info("gradation color selected");
				updateSample();
				mSliderOpacity_Fill.setSliderColor(selectedLeft&0xFFFFFF, selectedLeft);
			}
		});
		
		// インク色セレクタ（線）
		mBottlesRadioGroup_Line = new UiRadioContoller(mDialog, mBottlesIds_Line);
		mBottlesRadioGroup_Line.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				// Linear search from the selected bottle id back to its array index, which is the
				// palette page to show.
				int len = mBottlesIds_Line.length;
				for (int idx = 0; idx < len; ++idx) {
					if (mBottlesIds_Line[idx] == id) {
						mColorSelectionView_Line.setPage(idx);
						break;
					}
				}
			}
		});
		final int bottleLen_Line = mBottlesIds_Line.length;
		for (int idx = 0; idx < bottleLen_Line; ++idx) {
			mBottle_Line[idx] = (UiImageRadioButton) mDialog.findViewById(mBottlesRadioGroup_Line.idFromIndex(idx));
		}
		// Line palette page 0 is shown only in settings mode and page 1 only in change-style mode.
		// Page 2 is always shown by setShowWheelPage_Line.
		setShowPage_Line(0, !mChangeStyle);
		setShowPage_Line(1, mChangeStyle);
		setShowWheelPage_Line();
		
		// インク色セレクタ（面）
		mBottlesRadioGroup_Fill = new UiRadioContoller(mDialog, mBottlesIds_Fill);
		mBottlesRadioGroup_Fill.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				int len = mBottlesIds_Fill.length;
				for (int idx = 0; idx < len; ++idx) {
					if (mBottlesIds_Fill[idx] == id) {
						mColorSelectionView_Fill.setPage(idx);
						break;
					}
				}
			}
		});
		final int bottleLen_Fill = mBottlesIds_Fill.length;
		for (int idx = 0; idx < bottleLen_Fill; ++idx) {
			mBottle_Fill[idx] = (UiImageRadioButton) mDialog.findViewById(mBottlesRadioGroup_Fill.idFromIndex(idx));
		}
		// Fill page 0 is always shown. setShowWheelPage_Fill picks between pages 1 and 2 from the
		// style's fill type.
		setShowPage_Fill(0, true);
		setShowWheelPage_Fill();
		
		// ロータリーパレットナビ(パレットの左右スクロールボタン)
		(mDialog.findViewById(R.id.paletteLeftButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Line.pagePrev();
			}
		});
		
		(mDialog.findViewById(R.id.paletteRightButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Line.pageNext();
			}
		});
		
		(mDialog.findViewById(R.id.paletteLeftButton_fill)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Fill.pagePrev();
			}
		});
		
		(mDialog.findViewById(R.id.paletteRightButton_fill)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView_Fill.pageNext();
			}
		});
		
		(mSliderWeight = (UiPlainSlider)mDialog.findViewById(R.id.sliderWeight)).setTickList(mTickWeight);
		mSliderWeight.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			
			@Override
			public void onValueChanged(int pos, int value, boolean fromUser) {
				updateSample();
			}
		});
		
		final View.OnClickListener weightPresetListener = new View.OnClickListener() {
			public void onClick(View v) {
				// change is true only when the slider had been disabled, meaning it had no value,
				// before the preset tap. The slider is enabled first so that updateValues will
				// read the new value.
				boolean change = !mSliderWeight.isEnabled();
				mSliderWeight.setEnabled(true);
				mSliderWeight.setCurrentValue(getWeightByPresetId(v.getId()), change);
			}
			// プリセットIDに該当する標準の線幅を返す
			private int getWeightByPresetId(final int id) {
				// mWeightPresetIds and mWeightPresetStandard are parallel arrays. An id that is
				// not found yields slider value 1, which is width 0.2.
				for (int idx = mWeightPresetIds.length - 1; idx >= 0; --idx) {
					if (mWeightPresetIds[idx] == id) {
						return mWeightPresetStandard[idx];
					}
				}
				return 1;  // 該当なき場合の既定値
			}
		};
		for (int idx = mWeightPresetIds.length - 1; idx >= 0; --idx) {
			(mDialog.findViewById(mWeightPresetIds[idx])).setOnClickListener(weightPresetListener);
		}
		
		(mSliderOpacity = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity)).setTickList(mTickOpacity);
		mSliderOpacity.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			
			@Override
			public void onValueChanged(int pos, int value, boolean fromUser) {
				updateSample();
			}
		});
		
		(mSliderOpacity_Fill = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity_fill)).setTickList(mTickOpacity_Fill);
		mSliderOpacity_Fill.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			
			@Override
			public void onValueChanged(int pos, int value, boolean fromUser) {
				updateSample();
			}
		});
		
		mDrawSample = (ImageView)mDialog.findViewById(R.id.drawSample);

		// Grid backgrounds drawn under the line and fill rectangles of the preview.
		mLineBack = res.getDrawable(R.drawable.grid_line);
		mFillBack = res.getDrawable(R.drawable.grid);
		
		ListView list = (ListView)mDialog.findViewById(R.id.arrow_list);
		list.setAdapter(new ListAdapter(getActivity()));
		list.setOnItemClickListener(this);
		
		// The list scrolls to the current arrow. mArrowStyle copies mStyle but with its line
		// forced to width 1, opaque black, so the icon does not follow the shape's colors.
		if (mStyle.hasArrow && mStyle.isArrowType()) {
			list.setSelection(UIUtils.getArrowIndex(mStyle));
			mArrowStyle = new NtPenStyle(mStyle);
			mArrowStyle.setLineWidth(1);
			mArrowStyle.setLineColor(0xff000000);
			mArrowStyle.setLineAlpha(1);
		}
		
		// Excludes this subtree from the parent's view state save and restore, so the controls
		// take their values from mStyle through initDlgValues instead.
		mDialog.findViewById(R.id.control_dialog).setSaveFromParentEnabled(false);
		
		// Runs while mDisableUpdate is still true, so slider and palette callbacks fired here do
		// not rewrite mStyle.
		initDlgValues();
		
		return mDialog;
	}
	
	/*********
	 * 線 ページ表示切替
	 * 
	 *********/
	private void setShowPage_Line(final int page, final boolean show) {
		// Returns when the palette view is missing. page must be 0 to 2 to index mBottle_Line.
		if (mColorSelectionView_Line == null) {
			return;
		}
		mBottle_Line[page].setVisibility(show ? View.VISIBLE : View.GONE);
		mColorSelectionView_Line.hidePage(page, !show);
	}

	/*********
	 * 面 ページ表示切替
	 * 
	 *********/
	private void setShowPage_Fill(final int page, final boolean show) {
		if (mColorSelectionView_Fill == null) {
			return;
		}
		mBottle_Fill[page].setVisibility(show ? View.VISIBLE : View.GONE);
		mColorSelectionView_Fill.hidePage(page, !show);
	}
	
	/*********
	 * ホイールページの表示/非表示
	 * 
	 *********/
	private void setShowWheelPage_Line() {
		// Always shows line page 2 (mBottle_Line[2] / bottle2_line).
		setShowPage_Line(2, true);
	}

	private void setShowWheelPage_Fill() {
		// Example: fill type "gradation" sets b false, which hides page 1 and shows page 2. Any
		// other fill type, or none at all, shows page 1 and hides page 2.
		boolean b = true;
		if ( mStyle.isFillType() &&
			 mStyle.getFillType().equals("gradation") ) {
			b = false;
		}
		setShowPage_Fill(1, b);
		setShowPage_Fill(2, !b);
	}
	
	private void updateStyleView(UiButton btn, boolean isOpen) {
		// Accordion behavior. Hidden headers are deselected and skipped, the clicked header's
		// panel opens or closes, and every other panel is closed.
		for (int i=0; i<mStyleButtonList.size(); i++) {
			UiButton tmpBtn = mStyleButtonList.get(i);
			if (tmpBtn.getVisibility() == View.GONE) {
				tmpBtn.setSelected(false);
				continue;
			}
			View v = mStyleViewList.get(i);
			if (tmpBtn == btn) {
				v.setVisibility(isOpen ? View.VISIBLE : View.GONE);
				tmpBtn.setSelected(isOpen);
			} else {
				v.setVisibility(View.GONE);
				tmpBtn.setSelected(false);
			}
		}
		
		if (mScrollView != null && btn != null) {
            // Scrolls to the clicked header's top when opening and back to 0 when closing. The
            // scroll is queued to a background task that posts it to the UI thread, so it does not
            // run inside the click handler.
            final int y = isOpen ? btn.getTop() : 0;
            final CmTaskManager cm = CmTaskManager.getInstance();
            cm.requestRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    cm.safeRunOnUIThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, y);
                        }
                    });
                }
            });
		}
	}
	
	private void updateStyleView_Fill(UiButton btn, boolean isOpen) {
		// Same accordion logic over the fill lists. The scroll goes to the same mScrollView.
		for (int i=0; i<mStyleButtonList_Fill.size(); i++) {
			UiButton tmpBtn = mStyleButtonList_Fill.get(i);
			if (tmpBtn.getVisibility() == View.GONE) {
				tmpBtn.setSelected(false);
				continue;
			}
			View v = mStyleViewList_Fill.get(i);
			if (tmpBtn == btn) {
				v.setVisibility(isOpen ? View.VISIBLE : View.GONE);
				tmpBtn.setSelected(isOpen);
			} else {
				v.setVisibility(View.GONE);
				tmpBtn.setSelected(false);
			}
		}
		
		if (mScrollView != null && btn != null) {
            final int y = isOpen ? btn.getTop() : 0;
            final CmTaskManager cm = CmTaskManager.getInstance();
            cm.requestRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    cm.safeRunOnUIThreadAsync(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, y);
                        }
                    });
                }
            });
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// From here on updateSample does the full write-back and redraw. On the reconstructed path
		// the controls were never wired, so updateSample is not called.
		mDisableUpdate = false;
		if (!mReConstructed) {
			updateSample();
		}
		// Runs on every start, after the dialog view exists.
		initWeightPreset();
	}
	
	/**
	 * 線幅プリセットを各線幅の値で初期化
	 */
	private void initWeightPreset() {
		// mDialog is null until onCreateDialog has run.
		if (mDialog == null) {
			return;
		}

		// Labels each preset button with its slider value (3, 5, 7, 10, 20), not with the line
		// width.
		for (int idx = mWeightPresetIds.length - 1; idx >= 0; --idx) {
			((UiButton) mDialog.findViewById(mWeightPresetIds[idx])).setMainTitle(Integer.toString(mWeightPresetStandard[idx]));
		}
	}
	
	/**
	 * Forces mStyle onto one of the built-in standard pens, then pushes its values into the
	 * controls. Examples with no pen id and type "standard": dash [4, 2] gives standard2, a null
	 * dash gives standard1, and an empty dash list sets no pen id, so the next block is skipped.
	 */
	private void initDlgValues() {
		// PenID無し? (新規作成の場合、とかで、設定全部無しの場合もここに飛ぶ)
		if( !mStyle.isPenId() ) {
			// 万が一 Type も無しだったら、設定不能なので何もしない
			if( !mStyle.isType() ) {
				// nop
			} 
			// Type が standard だったら
			// dash有り→Std2 , dash無し(null)→Std1 に変換。
			else if( mStyle.getType().equals("standard") ) {
				if( mStyle.getLineDash() != null ) {
					if( mStyle.getLineDash().size() > 0 )
						mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
				} else
					mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
			}
			// Type が standard じゃなかったら
			// 同じ基本ペンスタイルに含まれる key を無視し、StdペンのStd1に変換。
			// value は Standard 固定にしておく
			else {
				// A non-standard type without a pen id becomes standard1. A non-standard ink type
				// is reset to standard black ink.
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				mStyle.setType("standard");
				if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
					mStyle.setInkType("standard");
					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
					mStyle.setInkColors(new ArrayList<Integer>(){
						{ add(Color.argb(0xff, 0, 0, 0)); }
					});
				}
			}
		}
		
		// PenID あればその設定値は正。
		if( mStyle.isPenId() ) {
			// Type が standard でなかったら
			// この場合、どう修正しても無理矢理一致させてしまうので、Std1へ強制。
			// value もstandard 固定にしておく
			if( !mStyle.getType().equals("standard") ) {
				// The same forcing as above, applied when a pen id exists but the type is not
				// "standard".
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				mStyle.setType("standard");
				if (mStyle.isInkType() && !mStyle.getInkType().equals("standard")) {
					mStyle.setInkType("standard");
					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
					mStyle.setInkColors(new ArrayList<Integer>(){
						{ add(Color.argb(0xff, 0, 0, 0)); }
					});
				}
			}
			
			// PenIDを元に 標準Stdペン選択表示ラ ジ オをセットしておく
			String penid = mStyle.getPenId();
			if( penid.equals("com.zenvitec.pen.builtin.standard1") ) {
				if (mGroupPenStandard != null)
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_MAPPING);
			} else if( penid.equals("com.zenvitec.pen.builtin.standard2")) {
				if (mGroupPenStandard != null)
					mGroupPenStandard.setCurrentButtonIndex(PEN_STD_DASH);
			}
		}
		
		// 図形の塗り
		if (mStyle.isFillType()) {
			// Fill type "none" gives OFF and any other value gives ON. No fill type gives UNKNOWN,
			// and the checkbox is shown in its unknown state.
			if (mStyle.fillType.equals("none")) {
				mFillShapeState = FILL_SHAPE_STATE_OFF;
				mButtonShapeFill.setSelected(false);
			} else {
				mFillShapeState = FILL_SHAPE_STATE_ON;
				mButtonShapeFill.setSelected(true);
			}
		} else {
			mFillShapeState = FILL_SHAPE_STATE_UNKNOWN;
			mButtonShapeFill.setCheckBoxUnknown();
		}
		
		// InkColors が無ければ LineColor から作る
		if (mStyle.isLineColor() && mStyle.getInkColors() == null) {
			// Builds a one-entry ink color list from the line color so the palette and the saved
			// defaults can rely on inkColors.
			mStyle.setInkColors(new ArrayList<Integer>() {
				{ add(mStyle.getLineColor()); }
			});
		}
		
		// インクの色選択復元
		int defaultColor = Color.BLACK;
		// selectItemByColor returns whether a palette item matched. Two ink colors are looked up
		// as a gradation pair. One color, or none, falls back to the line color.
		boolean bSetStyleColor = false;
		// Update palette wheel selection from Style: 線色-InkColors
		final List<Integer> inkC = mStyle.getInkColors();
		if (inkC != null && inkC.size() == 2) {
			final int left = inkC.get(0);
			defaultColor = left;
			bSetStyleColor = mColorSelectionView_Line.selectItemByColor(defaultColor, inkC.get(1), false);
		}
		else if( mStyle.isLineColor() ) {
			defaultColor = mStyle.getLineColor();
			bSetStyleColor = mColorSelectionView_Line.selectItemByColor(defaultColor, false);
		}
		// An unmatched color is replaced by black only in settings mode. In change-style mode the
		// palette is left without that forced choice.
		if ( !bSetStyleColor && !mChangeStyle ) {
			defaultColor = Color.BLACK;
			mColorSelectionView_Line.selectItemByColor(defaultColor);
		}
		// Update palette wheel selection from Style: 面色-FillColors
		int fillLeftColor = Color.BLACK;
		boolean bSetStyleColor_Fill = false;
		final List<Integer> fillC = mStyle.getFillColors();
		// Two fill colors are looked up as a gradation pair and one as a single color. An empty or
		// null list matches nothing.
		if (fillC != null ) {
			if( fillC.size() == 2 ) {
				final int left = fillC.get(0);
				fillLeftColor = left;
				bSetStyleColor_Fill = mColorSelectionView_Fill.selectItemByColor(left, fillC.get(1), false);
			} else if( fillC.size() == 1) {
				final int left = fillC.get(0);
				fillLeftColor = left;
				bSetStyleColor_Fill = mColorSelectionView_Fill.selectItemByColor(left, false);
			}
		}
		if ( !bSetStyleColor_Fill && !mChangeStyle ) {
			fillLeftColor = Color.BLACK;
			mColorSelectionView_Fill.selectItemByColor(fillLeftColor);
		}
		
		// ラジオ更新
		final int paletteGroup_Line = NtInkManager.getGroupNameNumber(mColorSelectionView_Line.getSelectedGroup());
		switch( paletteGroup_Line ) {
		case 1:
			mBottlesRadioGroup_Line.select(R.id.bottle1_line);
			break;
		case 2:
			mBottlesRadioGroup_Line.select(R.id.bottle2_line);
			break;
		default:
			mBottlesRadioGroup_Line.select(R.id.bottle0_line);
			break;
		}
		final int paletteGroup_Fill = NtInkManager.getGroupNameNumber(mColorSelectionView_Fill.getSelectedGroup());
		switch( paletteGroup_Fill ) {
		case 1:
			mBottlesRadioGroup_Fill.select(R.id.bottle1_fill);
			break;
		case 2:
			mBottlesRadioGroup_Fill.select(R.id.bottle2_fill);
			break;
		default:
			mBottlesRadioGroup_Fill.select(R.id.bottle0_fill);
			break;
		}
		
		// 最後のページを復元
		if (mColorViewCurrentPage_Line >= 0) {
			// Runs after the bottle selection above, so the page the user last viewed takes over
			// from the page implied by the selected color.
			mColorSelectionView_Line.reservePage(mColorViewCurrentPage_Line);
		}
		if (mColorViewCurrentPage_Fill >= 0) {
			mColorSelectionView_Fill.reservePage(mColorViewCurrentPage_Fill);
		}

		// スライダー更新
		if( mStyle.isLineWidth() ) {
			// The slider value is the width times 5, so width 2.0 becomes 10. Without a width the
			// slider is disabled, shows no value and holds 3 as its position.
			mSliderWeight.setEnabled(true);
			mSliderWeight.setCurrentValue(Math.round(mStyle.getLineWidth() * 5));
		} else {
			mSliderWeight.setEnabled(false);
			mSliderWeight.setNoValue();
			mSliderWeight.setCurrentValue(3);
		}
		if( mStyle.isLineAlpha() ) {
			mSliderOpacity.setEnabled(true);
			// The slider value is opacity times 100, so alpha 0.35 becomes 35. A missing alpha
			// disables the slider the same way as the width.
			mSliderOpacity.setCurrentValue(Math.round(mStyle.getLineAlpha() * 100));
		} else {
			mSliderOpacity.setEnabled(false);
			mSliderOpacity.setNoValue();
			mSliderOpacity.setCurrentValue(100);
		}
		// Tints the opacity slider with the restored line color, or the black fallback, with alpha
		// cleared plus the full color, as the palette listeners do.
		mSliderOpacity.setSliderColor(defaultColor&0xFFFFFF, defaultColor);
		if(mStyle.isFillAlpha()) {
			mSliderOpacity_Fill.setEnabled(true);
			// The fill opacity uses the same times-100 scale as line opacity.
			mSliderOpacity_Fill.setCurrentValue((int)Math.round(mStyle.getFillAlpha() * 100));
		} else {
			mSliderOpacity_Fill.setEnabled(false);
			mSliderOpacity_Fill.setNoValue();
			mSliderOpacity_Fill.setCurrentValue(100);
		}
		mSliderOpacity_Fill.setSliderColor(fillLeftColor&0xFFFFFF, fillLeftColor);
	}
	
	// ペンテンプレートの既定スタイルを返す（キャッシュがあればそれを返す）
	NtPenStyle getDefaultStyle(final String penId, NtPenStyle cache) {
		// A non-null cache wins. Otherwise the template's default style is returned, or null when
		// mSettings has no template with that id.
		if (cache != null) {
			return cache;
		}
		
		NtPenTemplate tmpl = mSettings.getPenTemplateById(penId);
		if (tmpl == null) {
			return null;
		}
		return tmpl.getDefaultStyle();
	}
	
	private void updateValuesSub(){
		final Resources res = getResources();

		NtPenStyle defStyle = null;

		// 描画部
		NtPenStyle boardStyle = null;
		// The pen radio decides the template. mStyle is forced to type "standard" and to the
		// matching built-in pen id each time.
		if (mGroupPenStandard != null && mGroupPenStandard.getCurrentButtonIndex() == PEN_STD_DASH) {
			defStyle = getDefaultStyle("com.zenvitec.pen.builtin.standard2", mDefaultStd2);
			mDefaultStd2 = defStyle;
			boardStyle = defStyle;
			mStyle.setType("standard");
			mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
		} else {
			defStyle = getDefaultStyle("com.zenvitec.pen.builtin.standard1", mDefaultStd1);
			mDefaultStd1 = defStyle;
			boardStyle = defStyle;
			mStyle.setType("standard");
			mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
		}
		
		// Pen angle, rate and dash always come from the template default, so a dash given by the
		// caller is replaced by the chosen pen's dash.
		if(boardStyle != null) {
			mStyle.setPenAngle(boardStyle.getPenAngle());
			mStyle.setPenRate(boardStyle.getPenRate());
			mStyle.setLineDash(boardStyle.getLineDash());
		}
		
		// フェード部
		if(defStyle != null) {
			// Copies every stay, run and rate/delta value for the begin, end and tail phases from
			// the template, so these values are not edited in this dialog.
			mStyle.setTrans(defStyle.getTrans());
			mStyle.setBeginStay(defStyle.getBeginStay());
			mStyle.setBeginStayRate(defStyle.getBeginStayRate());
			mStyle.setBeginStayDelta(defStyle.getBeginStayDelta());
			mStyle.setBeginRun(defStyle.getBeginRun());
			mStyle.setBeginRunRate(defStyle.getBeginRunRate());
			mStyle.setBeginRunDelta(defStyle.getBeginRunDelta());
			mStyle.setEndStay(defStyle.getEndStay());
			mStyle.setEndStayRate(defStyle.getEndStayRate());
			mStyle.setEndStayDelta(defStyle.getEndStayDelta());
			mStyle.setEndRun(defStyle.getEndRun());
			mStyle.setEndRunRate(defStyle.getEndRunRate());
			mStyle.setEndRunDelta(defStyle.getEndRunDelta());
			mStyle.setTailStay(defStyle.getTailStay());
			mStyle.setTailStayRate(defStyle.getTailStayRate());
			mStyle.setTailStayDelta(defStyle.getTailStayDelta());
			mStyle.setTailRun(defStyle.getTailRun());
			mStyle.setTailRunRate(defStyle.getTailRunRate());
			mStyle.setTailRunDelta(defStyle.getTailRunDelta());
		}

		if (mButtonInkColor != null) {
			final List<Integer> inkColors = mStyle.getInkColors();
			// The header swatch shows a gradation when two ink colors exist, otherwise the line
			// color.
			if (inkColors != null && inkColors.size() == 2) {
				mButtonInkColor.setInkColor(inkColors.get(0), inkColors.get(1));
			} else if (mStyle.isLineColor()) {
				mButtonInkColor.setInkColor(mStyle.getLineColor());
			}
		}

		if (mButtonOpacity != null) {
			String opacity = "";
			// A negative lineAlpha gives an empty subtitle. For example 0.75 gives "75%".
			if (mStyle.lineAlpha >= 0) {
				opacity = String.format(Locale.getDefault(), "%d%%", Math.round(mStyle.lineAlpha * 100));
			}
			mButtonOpacity.setSubTitle(opacity);
		}

		if (mButtonThickness != null) {
			String weight = "";
			// Shows the slider scale, not the raw width. For example width 1.4 gives round(7.0) =
			// 7, shown as "7".
			if (mStyle.lineWidth >= 0) {
				weight = String.format(Locale.getDefault(), "%d", Math.round(mStyle.lineWidth * 5));
			}
			mButtonThickness.setSubTitle(weight);
		}
		
		if (mButtonArrow != null && mArrowStyle != null) {
			// A new icon bitmap at the button image size is drawn on each refresh, using
			// mColorArrow's stroke width of 1 dp.
			final int w = res.getDimensionPixelSize(R.dimen.buttonImageWidth);
			final int h = res.getDimensionPixelSize(R.dimen.buttonImageHeight);
			final Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			RectF r = new RectF(0, 0, w, h);
			UIUtils.drawArrow(canvas , mColorArrow, r, mArrowStyle, null);
			mButtonArrow.setImage(image);
		}

		if (mButtonInkColor_Fill != null) {
			final List<Integer> fillColors = mStyle.getFillColors();
			// Fill lists of length 2 show a gradation and length 1 a single color. Other lengths
			// leave the swatch unchanged.
			if (fillColors != null ) {
				if( fillColors.size() == 2) {
					mButtonInkColor_Fill.setInkColor(fillColors.get(0), fillColors.get(1));
				} else if( fillColors.size() == 1) {
					mButtonInkColor_Fill.setInkColor(fillColors.get(0));
				}
			}
		}
		
		if (mButtonOpacity_Fill != null) {
			String opacity = "";
			if (mStyle.fillAlpha >= 0) {
				opacity = String.format(Locale.getDefault(), "%d%%", Math.round(mStyle.fillAlpha * 100));
			}
			mButtonOpacity_Fill.setSubTitle(opacity);
		}
		
		// The fill pages are re-chosen only while the fill tab is visible and selected, because
		// updateValues may just have switched the fill type between "standard" and "gradation".
		if (mGroupShapeSetting.getVisibility() == View.GONE || mGroupShapeSetting.getCurrentButtonIndex() != SHAPE_SET_FILL)
			return;
		setShowWheelPage_Fill();
	}
	
	private void updateValues() {
		// Returns when onCreateDialog has not built the dialog.
		if (mDialog == null) {
			return;
		}
		// 線
		if (mColorSelectionView_Line.isSelectColorAvailable()) {
			// One color, or two for a gradation, with a matching ink type. The ink id is cleared
			// so the ink is described by its colors alone.
			ArrayList<Integer> colors = new ArrayList<Integer>(2);
			colors.add(mColorSelectionView_Line.getSelectedColor());
			if (mColorSelectionView_Line.isGradationColorSelected()) {
				colors.add(mColorSelectionView_Line.getSelectedColor2());
				mStyle.setInkType("gradation");
			} else {
				mStyle.setInkType("standard");
			}
			mStyle.setInkColors(colors);
			mStyle.setInkId(null);
		}
		mColorViewCurrentPage_Line = mColorSelectionView_Line.getCurrentPage();
		
		// 面
		if (mColorSelectionView_Fill.isSelectColorAvailable()){
			// Fill colors use the same one-or-two rule but set no separate ink type. The fill type
			// is decided below from the list length.
			ArrayList<Integer> colors = new ArrayList<Integer>(2);
			colors.add(mColorSelectionView_Fill.getSelectedColor());
			if ( mColorSelectionView_Fill.isGradationColorSelected()) {
				colors.add(mColorSelectionView_Fill.getSelectedColor2());
			}
			mStyle.setFillColors(colors);
		}
		mColorViewCurrentPage_Fill = mColorSelectionView_Fill.getCurrentPage();

		// 塗りの種類を設定
		if (mFillShapeState == FILL_SHAPE_STATE_OFF) {
			mStyle.setFillType("none");
		} else if( mFillShapeState == FILL_SHAPE_STATE_ON ) {
			final List<Integer> fillColors = mStyle.getFillColors();
			if (fillColors != null ) {
				mStyle.setFillType((fillColors.size() > 1) ? "gradation" : "standard");
			}
		}

		// A disabled slider means "no value", so the style field is left as it was. For example a
		// slider value of 10 gives width 2.0, and opacity 50 gives alpha 0.5.
		if (mSliderWeight.isEnabled()) {
			mStyle.setLineWidth(mSliderWeight.getCurrentValue() / 5.0f);
		}
		if (mSliderOpacity.isEnabled()) {
			mStyle.setLineAlpha(mSliderOpacity.getCurrentValue() / 100.0f);
		}
		
		if (mSliderOpacity_Fill.isEnabled()) {
			mStyle.setFillAlpha(mSliderOpacity_Fill.getCurrentValue() / 100.0f);
		}
		
		updateValuesSub();
	}
	
	/**
	 * Supplies the four arrow kinds 0 to 3 to the arrow list. Each row's sample view is given
	 * UIUtils.getArrowStyle for its item, and recycled rows are reused.
	 */
	private class ListAdapter extends BaseAdapter {
		private int[] ITEMS = new int[] {
				0,
				1,
				2,
				3 };
		private Context context;
		
		public ListAdapter(Context c) {
			context = c;
		}
		
		public int getCount() {
			return ITEMS.length;
		}

		public Object getItem(int position) {
			return ITEMS[position];
		}
		public long getItemId(int position) {
			return (long) position;
		}
		public View getView(int position, View arg1, ViewGroup arg2) {
			View v = arg1;
			if (v == null) {
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(R.layout.item_shape_arrow, arg2, false);
			}

			final int item = CmUtils.toInt(getItem(position));
			final ShapeArrowSampleView sample = (ShapeArrowSampleView) v.findViewById(R.id.sampleview);
			sample.setArrowStyle(UIUtils.getArrowStyle(item));
			
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Builds the icon style from the clicked item with the same forced line (width 1, opaque
		// black). Only arrowType and arrowKinds are copied into mStyle.
		mArrowStyle = UIUtils.getArrowStyle(CmUtils.toInt(parent.getItemAtPosition(position)));
		mArrowStyle.setLineWidth(1);
		mArrowStyle.setLineColor(0xFF000000);
		mArrowStyle.setLineAlpha(1);
		mStyle.arrowType = mArrowStyle.arrowType;
		mStyle.arrowKinds = mArrowStyle.arrowKinds;
		updateSample();
	}

	@Override
	public void onDone(View view) {
		// Writes the final control values and saves history and defaults before the base class
		// handles Done.
		subDone();
		super.onDone(view);
	}
	
	@Override
	public void onCancel(View v) {
		// In change-style mode cancel skips subDone, so no history or defaults are saved. mStyle
		// still holds whatever updateSample last wrote into it.
		if (!mChangeStyle) {
			subDone();
		}
		super.onCancel(v);
	}
	
	private void subDone() {
		// Refreshes mStyle from the controls before anything is saved.
		updateValues();
		// Color history is saved in both modes.
		NtInkManager.saveColorHistoryPen(mColorSelectionView_Line);
		NtInkManager.saveColorHistoryFill(mColorSelectionView_Fill);
		
		// スタイルの値を userDefaults に保存しておく。
		if (!mChangeStyle) {
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			
			// ペン設定
			List<Float> origDsh = mStyle.lineDash;
			if( origDsh != null ) {
				List<Object> store = new ArrayList<Object>(origDsh.size());
				for( int idx=0; idx < origDsh.size(); idx++) {
					store.add(idx, (Object)CmUtils.toDouble(origDsh.get(idx)));
				}
				defaults.setValue("ShapeLineDash", store);
			}
			else
				defaults.removeValue("ShapeLineDash");
			
			List<Integer> origCol = mStyle.getInkColors();
			if( origCol != null ) {
				defaults.setValue("ShapeLineColors", origCol);
			}
			else
				defaults.removeValue("ShapeLineColors");

			defaults.setValue("ShapeLineAlpha", mStyle.lineAlpha);
			defaults.setValue("ShapeLineWidth", mStyle.lineWidth);

			// The fill type is stored only when it is set and non-null; otherwise the key is
			// removed.
			if( mStyle.isFillType() && mStyle.fillType != null)
				defaults.setValue("ShapeFillType", mStyle.fillType);
			else
				defaults.removeValue("ShapeFillType");

			// Fill colors and alpha are stored only for "standard" or "gradation" fills. For
			// "none", or no fill type, both keys are removed.
			if( mStyle.isFillType() && mStyle.fillType != null
			 && ( mStyle.fillType.equals("standard") || mStyle.fillType.equals("gradation") ) ) {
				List<Integer> origColF = mStyle.getFillColors();
				if( origColF != null ) {
					defaults.setValue("ShapeFillColors", origColF);
				}
				else
					defaults.removeValue("ShapeFillColors");
				
				defaults.setValue("ShapeFillAlpha", mStyle.fillAlpha);
			} else {
				defaults.removeValue("ShapeFillColors");
				defaults.removeValue("ShapeFillAlpha");
			}
			
			// Arrow type and kinds are always written, whatever the other fields hold.
			defaults.setValue("ShapeArrowType", mStyle.arrowType);
			defaults.setValue("ShapeArrowKinds", mStyle.arrowKinds);
		}
	}
	
	private void updateSample() {

		// 形状の設定項目を変更
		if (mGroupShapeSetting.getVisibility() != View.GONE) {
			switch (mGroupShapeSetting.getCurrentButtonIndex()) {
			case SHAPE_SET_LINE:
				mGroupPenStandard.setVisibility(View.VISIBLE);
				mButtonShapeFill.setVisibility(View.GONE);
				mStyleLine.setVisibility(View.VISIBLE);
				mStyleFill.setVisibility(View.GONE);
				break;
			case SHAPE_SET_FILL:
				mGroupPenStandard.setVisibility(View.GONE);
				mButtonShapeFill.setVisibility(View.VISIBLE);
				mStyleLine.setVisibility(View.GONE);
				mStyleFill.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			mGroupPenStandard.setVisibility(View.VISIBLE);
			mButtonShapeFill.setVisibility(View.GONE);
			mStyleLine.setVisibility(View.VISIBLE);
			mStyleFill.setVisibility(View.GONE);
		}

		if (mDisableUpdate) {
			return;
		}
		
		updateValues();
		
		// プレビュー更新
		Bitmap bitmap = null;
		boolean hasPreview = false;
		// A preview is drawn only for a "standard" or "markerpen" type with line color, alpha and
		// width all set. Otherwise only the empty frame background is shown.
		if (mStyle.isType() &&
			mStyle.isLineColor() && mStyle.isLineAlpha() && mStyle.isLineWidth() &&
			(mStyle.getType().equals("standard")||mStyle.getType().equals("markerpen")) ) {
			hasPreview = true;
		}
		if (hasPreview) {
			// The preview background is chosen by NtInkManager from the line color and the ink
			// colors.
			mDrawSample.setBackgroundResource(NtInkManager.penPreviewBackgroundId(mStyle.getLineColor(), mStyle.getInkColors()));
			bitmap = createPenPreviewImage();
		} else {
			mDrawSample.setBackgroundResource(R.drawable.hoverselector_pen_preview_frame);
		}
		
		// The new bitmap is set before the old one is recycled, so the view never holds a recycled
		// bitmap.
		mDrawSample.setImageBitmap(bitmap);
		if (mSampleBitmap != null) {
			mSampleBitmap.recycle();
		}
		mSampleBitmap = bitmap;
	}

	private Bitmap createPenPreviewImage() {
		// A 40 by 40 bitmap. The fill rect is placed from CmUtils.toInt(10) and the line rect from
		// CmUtils.toInt(16), each CmUtils.toInt(14) on a side, so the two squares overlap, with
		// the fill up and to the left.
		Bitmap bitmap = Bitmap.createBitmap(SHAPESETTINGS_PREVIEW_WIDTH, SHAPESETTINGS_PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		
		fillRect.left = CmUtils.toInt(10.0f);
		fillRect.top = CmUtils.toInt(10.0f);
		fillRect.right = fillRect.left + CmUtils.toInt(14.0f);
		fillRect.bottom = fillRect.top + CmUtils.toInt(14.0f);
		
		lineRect.left = CmUtils.toInt(16.0f);
		lineRect.top = CmUtils.toInt(16.0f);
		lineRect.right = lineRect.left + CmUtils.toInt(14.0f);
		lineRect.bottom = lineRect.top + CmUtils.toInt(14.0f);
		
		mFillBack.setBounds(fillRect);
		mLineBack.setBounds(lineRect);
		
		// The fill is painted only when the checkbox is ON, at least one fill color exists and a
		// fill alpha is set. Otherwise a placeholder is drawn.
		boolean isDrawFill = (mFillShapeState == FILL_SHAPE_STATE_ON && mStyle.fillColors != null && mStyle.fillColors.size() > 0 && mStyle.isFillAlpha());
		
		// Draw order puts the shape of the selected tab on top: the fill tab draws the line first,
		// and the line tab draws the fill first.
		if (mGroupShapeSetting.getCurrentButtonIndex() == SHAPE_SET_FILL) {
			drawLinePreview(canvas, mStyle.getLineColor(), mStyle.lineAlpha, lineRect);
			drawFillPreview(canvas, isDrawFill, mStyle.fillType, mStyle.fillColors, mStyle.fillAlpha, fillRect);
		} else {
			drawFillPreview(canvas, isDrawFill, mStyle.fillType, mStyle.fillColors, mStyle.fillAlpha, fillRect);
			drawLinePreview(canvas, mStyle.getLineColor(), mStyle.lineAlpha, lineRect);
		}
		
		return bitmap;
	}
	
	private void drawLinePreview(Canvas canvas, final int color, final float alpha, Rect r) {
		
		// The grid background is drawn at the bounds set in createPenPreviewImage.
		mLineBack.draw(canvas);
		
		mColor.setStyle(Paint.Style.STROKE);
		mColor.setStrokeWidth(2);
		// setColor replaces the paint's alpha, so setAlpha must follow it. For example alpha 0.5
		// gives CmUtils.toInt(127.5).
		mColor.setColor(color);
		mColor.setAlpha(CmUtils.toInt(alpha * 255));
		canvas.drawRect(r, mColor);
	}
	
	private void drawFillPreview(Canvas canvas, boolean isDrawFill, String fillType, List<Integer> colors, float alpha, Rect r) {
		
		if (isDrawFill) {
			// The fill grid is drawn only when a real fill is painted over it.
			mFillBack.draw(canvas);
			mColor.setStyle(Paint.Style.FILL);
			mColor.setStrokeWidth(0);
			Integer iColor1,iColor2;
			if ( fillType.equals("gradation")) {
				iColor1 = colors.get(0);
				iColor2 = colors.get(1);
				// The gradient runs corner to corner from the top-left to the bottom-right of r,
				// clamped outside.
				LinearGradient gradient = new LinearGradient(r.left, r.top, r.right, r.bottom, iColor1, iColor2, Shader.TileMode.CLAMP);
				mColor.setShader(gradient);
				mColor.setAlpha(CmUtils.toInt(alpha * 255));
				canvas.drawRect(r, mColor);
				// Clearing the shader keeps it from affecting the later solid draws that share
				// mColor.
				mColor.setShader(null);
			} else if ( fillType.equals("standard")) {
				iColor1 = colors.get(0);
				mColor.setColor(iColor1);
				mColor.setAlpha(CmUtils.toInt(alpha * 255));
				canvas.drawRect(r, mColor);
			}
		} else {
			// No fill is shown as a grey outline with one diagonal line.
			mColor.setStyle(Paint.Style.STROKE);
			mColor.setStrokeWidth(2);
			mColor.setColor(Color.rgb(199, 199, 199));
			mColor.setAlpha(255);
			canvas.drawRect(r, mColor);
			canvas.drawLine(r.left, r.top, r.right, r.bottom, mColor);
		}
	}
	
    @Override
    public void onDestroyView() { 
        super.onDestroyView();
        // Frees the preview pixels when the view goes away. The null reset keeps updateSample from
        // recycling the bitmap a second time.
        if (mSampleBitmap != null) {
            mSampleBitmap.recycle();
            mSampleBitmap = null;
        }
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Copies the current control values into mStyle so that the state being saved matches what
        // is on screen.
        updateValues();
        
        // 再構築フラグを保存
        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }	
}
