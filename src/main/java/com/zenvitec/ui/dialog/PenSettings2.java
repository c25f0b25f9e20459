/*
 * Builds and runs a pen settings dialog that edits a private copy of an NtPenStyle through pen
 * type thumbnails, standard and calligraphy sub-type radio groups, an ink palette split into
 * bottle pages, and sliders for opacity, width, nib angle and nib ratio. onCreateDialog binds the
 * views and listeners, then initDlgValues normalizes the incoming style's type and pen ID against
 * the available features and pushes its values into the controls. Slider, palette and radio
 * listeners call updateSample, which writes the controls back into mStyle through updateValues and
 * updateValuesSub and then redraws the preview bitmaps. mDisableUpdate holds those write-backs off
 * from onCreateDialog until onStart. Ink colors and opacity are backed up per ink family, marker
 * versus the rest, so that switching pen types can restore them.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.HoverSelector;
import com.zenvitec.ui.common.IUiRadioItem;
import com.zenvitec.ui.common.UiAngleSlider;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiImageRadioButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Callers read the edited style through getPenStyle. The default constructor leaves mStyle null
 * and marks the instance as re-created, so onCreateDialog and onStart skip all setup for it.
 */
public class PenSettings2 extends UiDialog {

	// ペンタイプのラジオグループ内のボタン番号
	public static final int PEN_STD_MAPPING = 0;	//マッピングペン
	/**
	 * Index of the dash pen in the standard radio group; updateValuesSub treats index 1 as
	 * standard2 and any other index as standard1.
	 */
	public static final int PEN_STD_DASH = 1;		//破線ペン
	/**
	 * Button indices in the calligraphy radio group; updateValuesSub maps 0 (and any unknown
	 * index) to calligraphy1, 1 to calligraphy2, and 2 to calligraphy.plus, whose angle and ratio
	 * come from the sliders.
	 */
	public static final int PEN_CAL_A = 0;			//カリグラフィーA
	public static final int PEN_CAL_B = 1;			//カリグラフィーB
	public static final int PEN_CAL_OPTION = 2;		//カリグラフィーオプション版(角度・比率変更)

	// インクボトルのID
	static final int[] mBottlesIds = new int[] {
		R.id.bottle0,
		R.id.bottle1,
		R.id.bottle2,
		R.id.bottle3,
		R.id.bottle4,
	};

	// ペンタイプ設定サムネイルTableのID
	static final int[] mPenTypeIds = new int[] {
		R.id.pentypeStd1,
		R.id.pentypeMrk1,
		R.id.pentypeCal1,
		R.id.pentypeFnt1,
		R.id.pentypeBrs1,
	};

	// 線の太さプリセットのID
	static final int[] mWeightPresetIds = new int[] {
		R.id.penWeight0,
		R.id.penWeight1,
		R.id.penWeight2,
		R.id.penWeight3,
		R.id.penWeight4,
	};

	//ペン角度プリセットのID
	static final int[] mAnglePresetIds = new int[] {
		R.id.preAngle0,
		R.id.preAngle1,
		R.id.preAngle2,
		R.id.preAngle3,
		R.id.preAngle4,
		R.id.preAngle5,
	};

	// ペン角度を増減するボタンのID
	static final int[] mAngleManipulationIds = new int[] {
		R.id.angleDec,
		R.id.angleDec10,
		R.id.angleInc,
		R.id.angleInc10,
	};

	//比率プリセットのID
	static final int[] mRatioPresetIds = new int[] {
		R.id.ratio0,
		R.id.ratio1,
		R.id.ratio2,
		R.id.ratio3,
		R.id.ratio4,
		R.id.ratio5,
	};


	//標準ペンのペン太さプリセット値
	static final int[] mWeightPresetStandard = new int[] {
		3,
		5,
		7,
		10,
		20,
	};

	//カリグラフィーペンのペン太さプリセット値
	static final int[] mWeightPresetCalligraphy = new int[] {
		5,
		7,
		10,
		20,
		41,
	};
	/**
	 * Weight values currently on the five preset buttons. initWeightPreset points this at the
	 * calligraphy table for calligraphy and at the standard table otherwise, and the preset click
	 * handler reads it by button position.
	 */
	int[] mWeightPresets;

	//ペン角度のプリセット値
	static final int[] mAnglePreset = new int[] {
		10,
		30,
		45,
		52,
		150,
		175,
	};

	//ペン角度 Plus/Minus 増減量
	static final int[] mAngleManipulationAmount = new int[] {
		-1,
		-10,
		1,
		10,
	};

	//比率のプリセット値
	static final int[] mRatioPreset = new int[] {
		1,
		3,
		5,
		10,
		15,
		30,
	};

	//線の太さのスライダの目盛り
	static final UiPlainSlider.TickInfo[] mTickWeight = new UiPlainSlider.TickInfo[] {
		new UiPlainSlider.TickInfo(0, 1),
		new UiPlainSlider.TickInfo(250, 10),
		new UiPlainSlider.TickInfo(500, 20),
		new UiPlainSlider.TickInfo(750, 50),
		new UiPlainSlider.TickInfo(1000, 100),
	};

	//不透明度のスライダの目盛り
	static final UiPlainSlider.TickInfo[] mTickOpacity = new UiPlainSlider.TickInfo[] {
		new UiPlainSlider.TickInfo(0, 10),
		new UiPlainSlider.TickInfo(250, 25),
		new UiPlainSlider.TickInfo(500, 50),
		new UiPlainSlider.TickInfo(750, 75),
		new UiPlainSlider.TickInfo(1000, 100),
	};

	//比率のスライダの目盛り
	static final UiPlainSlider.TickInfo[] mTickRatio = new UiPlainSlider.TickInfo[] {
		new UiPlainSlider.TickInfo(0, 1),
		new UiPlainSlider.TickInfo(200, 10),
		new UiPlainSlider.TickInfo(400, 20),
		new UiPlainSlider.TickInfo(600, 30),
		new UiPlainSlider.TickInfo(800, 40),
		new UiPlainSlider.TickInfo(1000, 50),
	};

	// ScrollView
	ScrollView mScrollView;

	//--ペンスポイト
	UiButton mButtonPenDropper;
	//--■設定値
	//--ペン設定を表すスタイル名
	UiTextView				mStyleName;						// 「スタイル」→「マッピングペン」
	//--標準ペンタイプの選択
	UiRadioGroup			mGroupPenStandard;				// マッピング／破線ペンタイプラジオグループ
	//--カリグラフィーペンタイプの選択
	UiRadioGroup			mGroupPenCalligraphy;			// Ａ／Ｂ／登録ペンタイプラジオグループ
	//--図形ペンを利用
	UiButton				mButtonDrawShape;				// 図形ペンを作成
	//--■インクカラー
	//--１．インクカラー設定パネルを開く
	UiButton				mButtonInkColor;				// タップしてインクカラーへ
	//--２．インクカラー設定パネル
	View					mStyleInkColor;

	//--■不透明度
	//--１．不透明度設定パネルを開く
	UiButton				mButtonOpacity;					// タップして不透明度へ
	//--２．不透明度設定パネル
	View					mStyleOpacity;
	//--３．不透明度スライダー
	UiPlainSlider			mSliderOpacity;

	//--■線の太さ
	//--１．線の太さパネルを開く
	UiButton				mButtonThickness;				// タップして線の太さへ
	//--２．線の太さパネル
	View					mStyleThickness;
	//--３．線の太さスライダー
	UiPlainSlider			mSliderWeight;
	//--４．プレビュー
	ImageView				mDrawSample;					// 線の太さのプレビューサンプル

	//--■カリグラフィーペンの角度
	//--１．ペン角度設定パネルを開く
	UiButton				mButtonPenAngle;				// タップしてペン角度へ
	//--２．ペン角度設定パネル
	View					mStylePenAngle;
	/**
	 * Shows the raw slider angle as θ=N°, or just θ= while the angle slider is disabled.
	 */
	UiTextView				mAngleValueView;
	//--３．ペン角度スライダー
	UiAngleSlider			mAngleSlider;
	//--４．プレビュー
	ImageView				mCalligraphySampleAngle;		// カリグラフィーペンの設定の角度と比率の表示用のプレビューサンプル

	//--■カリグラフィーペンの比率
	//--１．比率設定パネルを開く
	UiButton				mButtonPenRate;					// タップして比率へ
	//--２．比率設定パネル
	View					mStylePenRate;
	//--３．比率スライダー
	UiPlainSlider			mPenRateSlider;

	//--４．プレビュー
	ImageView				mCalligraphySampleRate;			// カリグラフィーペンの設定の角度と比率の表示用のプレビューサンプル


	/**
	 * Bottle buttons indexed like the palette pages, so setShowPage can hide a page and its bottle
	 * together.
	 */
	UiImageRadioButton[]	mBottle			= new UiImageRadioButton[5];

	/**
	 * Keeps the bottle selection and the palette page in step: selecting a bottle pages the
	 * palette, and a palette group change selects the bottle at the same index.
	 */
	UiRadioContoller		mBottlesRadioGroup;				// インクボトルラジオグループ
	/**
	 * Its selected ID, one of mPenTypeIds, decides which branch updateValuesSub takes; a change
	 * runs the type-switch listener set up in onCreateDialog.
	 */
	UiRadioContoller		mPenTypeRadioGroup;				// ペンタイプラジオグループ

	UiColorSelectionView2	mColorSelectionView;			// インクカラーパレット

    /**
     * Parallel to mStyleViewList: index i of each list is one accordion button and its panel, and
     * updateStyleView relies on that pairing.
     */
    ArrayList<UiButton>		mStyleButtonList;				//スタイル設定アコーディオンのボタン一覧
    ArrayList<View>			mStyleViewList;					//スタイル設定アコーディオンのパネル一覧

	/**
	 * Set from super.onCreateDialog; updateValues and the title loop in initWeightPreset do
	 * nothing while it is null.
	 */
	Dialog					mDialog = null;

	/**
	 * Last pen type ID chosen in the type listener; -1 until the first selection.
	 */
	int						mCurrentPenType = -1;			// 現在ペンタイプ

	/**
	 * Palette page saved by updateValues. When it is zero or more, initDlgValues reserves it so
	 * the palette reopens on the same page.
	 */
	int						mColorViewCurrentPage = -1;

    /**
     * True when editing an existing style. It switches the title, lets the dropper button appear,
     * leaves the shape pen button unbound, skips the black fallback color, and makes the angle and
     * ratio sliders start from mStyle instead of the remembered calligraphy values.
     */
    boolean 				mChangeStyle = false;
    /**
     * When true, initDlgValues disables the shape pen button.
     */
    boolean					mFromMazec = false;

	/**
	 * While true, updateSample returns at once, so control setup in onCreateDialog cannot write
	 * half-initialized control values back into mStyle.
	 */
	boolean					mDisableUpdate = false;
	NtSystemPenSettings		mSettings;
	/**
	 * Private copy of the style given to the constructor; the controls write into it, and
	 * getPenStyle returns it.
	 */
	NtPenStyle				mStyle;

	/**
	 * Fallback style drawn in the angle and ratio previews when mStyle is not complete enough to
	 * preview; built in initDlgValues.
	 */
	NtPenStyle				mDefaultSampleStyle;			//Calligraphy

	/**
	 * Template default styles fetched lazily through getDefaultStyle and cached, so each template
	 * is looked up once per dialog.
	 */
	private NtPenStyle		mDefaultStd1 = null;
	private NtPenStyle		mDefaultStd2 = null;
	private NtPenStyle		mDefaultCal1A = null;
	private NtPenStyle		mDefaultCal1B = null;
	private NtPenStyle		mDefaultCal2 = null;
	private NtPenStyle		mDefaultMrk1 = null;
	private NtPenStyle		mDefaultFntS = null;
	private NtPenStyle		mDefaultFntD = null;

	/**
	 * Backups hold one color, or two for a gradation; backupInkColorsAndOpacity fills them and
	 * restoreInkColorsAndOpacity reads them when the pen type changes.
	 */
	ArrayList<Integer>		mInkColorsNormal;				// "標準", "アウトライン", "グラデーション", "色鉛筆"の入力インクカラー
	/**
	 * Opacities here are on a 0 to 255 scale, with -1 meaning unset.
	 */
	int						mOpacityNormal;					// "標準", "アウトライン", "グラデーション", "色鉛筆"の入力インク不透明度
	ArrayList<Integer>		mInkColorsMarker;				// "マーカ"の入力インクカラー
	int						mOpacityMarker;					// "マーカ"の入力インク不透明度
	/**
	 * Set once backupInkColorsAndOpacity has run; until then the first backup also seeds the other
	 * ink family's defaults.
	 */
	boolean					mInitializedInkColorsAndOpacity;

	/**
	 * Remembered angle and ratio for the calligraphy.plus pen, with -1 meaning not yet set. The
	 * angle and ratio slider listeners keep them current, so switching pen types does not lose
	 * them.
	 */
	float					mCal2Angle = -1f;
	float					mCal2Rate = -1f;

	/**
	 * Current preview bitmaps; each is recycled when updateSample replaces it, and again in
	 * onDestroyView.
	 */
	Bitmap					mSampleBitmap = null;
	Bitmap					mCalligraphyBitmap = null;

	boolean 				mReConstructed = false;			// true: フラグメントシステムがインスタンスを再生成した場合
	/**
	 * Debug mode offers pen types and pens whose features are unavailable, skipping the hiding and
	 * downgrading done elsewhere.
	 */
	boolean 				mDebug = false;					// デバッグモード

	/**
	 * Repeat timer for a held angle button; it is null when no repeat is running, and
	 * clearAngleManipulationTimer reports which case held.
	 */
	UiTimer					mAngleManipulationTimer = null;

	/**
	 * Used when the instance is re-created without a style: it loads the pen settings but has
	 * nothing to edit, so mReConstructed makes the lifecycle methods skip setup.
	 */
	public PenSettings2(){
		super();
		mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
		mReConstructed = true;
	}

	/**
	 * The shorter constructors chain down, passing false for each flag not given.
	 */
	public PenSettings2(NtPenStyle style){
		this(style, false);
	}

	public PenSettings2(NtPenStyle style, boolean changeStyle){
		this(style, changeStyle, false);
	}

	public PenSettings2(NtPenStyle style, boolean changeStyle, boolean fromMazec){
		this(style,changeStyle,fromMazec, false);
	}

	/**
	 * Copies the incoming style, so edits stay local until the caller reads getPenStyle.
	 */
	public PenSettings2(NtPenStyle style, boolean changeStyle, boolean fromMazec, boolean debug){
		super();

		mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");

		mStyle = new NtPenStyle(style);		// 参照でなく値をコピーする

		mChangeStyle = changeStyle;
		mFromMazec = fromMazec;
		mDebug = debug;
		mDoneOnTouchOutsize = true;
	}

	/**
	 * Returns the live working copy. Its values are only as current as the last updateValues call,
	 * which updateSample, onDone and onSaveInstanceState make.
	 */
	public NtPenStyle getPenStyle(){
		return mStyle;
	}

    /**
     * Builds the dialog in a fixed order: bind views and listeners, reset the ink backups on a
     * fresh start, load the style through initDlgValues, then take the first ink backup. The
     * palette, sliders and radio controllers must exist before initDlgValues, because it drives
     * all of them.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
    	mDisableUpdate = true;							// onStart までサンプルの更新を止める
    	mViewId = R.layout.dialog_pensettings2;
    	mTitleId = mChangeStyle ? R.string.ChangeStyle_Title : R.string.PenSettings_Title;

    	// The parent builds the dialog from mViewId and mTitleId, so both are set before this
    	// call.
    	mDialog = super.onCreateDialog(savedInstanceState);

    	// A re-created instance has no style, so it gets the bare dialog with nothing bound.
    	if(mReConstructed){
    		return mDialog;
    	}

    	mScrollView = (ScrollView) mDialog.findViewById(R.id.PenSettingsScrollView);

		//---------------
		//1.ペンスポイト
		//---------------
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.PenDropper)){
			// The dropper appears only in style-change mode. Its click hands the current working
			// style to the main sheet's changePenSettings and does nothing when there is no
			// controller or sheet.
			if ( mChangeStyle ) {
				mButtonPenDropper = (UiButton) mDialog.findViewById(R.id.button_pendropper);
				mButtonPenDropper.setVisibility(View.VISIBLE);
				mButtonPenDropper.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final NtEditorWindowController controller = NtEditorWindowController.getInstance();
							if (controller != null) {
								final NtNoteController mainSheet = controller.getMainSheet();
								if (mainSheet != null) {
									mainSheet.changePenSettings(mStyle);
								}
							}
						}
					}
				);
			}
		}

		//----------------
		//ペン設定を表すスタイル名
		//----------------
		mStyleName = (UiTextView) mDialog.findViewById(R.id.styleName);

		//--------------------
		//2.標準ペンタイプの選択
		//--------------------
		mGroupPenStandard = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_standard);
		// The standard group may be missing from the layout, so every use of it is null-checked.
		// Checking a button calls updateSample, which re-reads the index in updateValuesSub.
		if ( mGroupPenStandard != null ){
			//初期値はマッピング
			mGroupPenStandard.setCurrentButtonIndex(0);
			mGroupPenStandard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateSample();
				}
			});
		}

		//-----------------------
		//3.カリグラフィーペンタイプの選択
		//-----------------------
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy)){
			// The full calligraphy group, with its third option button, is bound when the option
			// feature is available or the product check returns true; otherwise the lite group is
			// bound. With the calligraphy feature off, neither is bound and the field stays null.
			boolean isEnableOptionPen = (LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX));

			if( NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) || isEnableOptionPen ){
				//高機能版
				mGroupPenCalligraphy = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_calligraphy);
			}else{
				//通常版
				mGroupPenCalligraphy = (UiRadioGroup) mDialog.findViewById(R.id.radiogroup_pen_calligraphy_lite);
			}
		}

		// Starts on index 0 (calligraphy1); initDlgValues may move it to 1 or 2 based on the
		// style's pen ID.
		if ( mGroupPenCalligraphy != null ){
			mGroupPenCalligraphy.setCurrentButtonIndex(0);
			mGroupPenCalligraphy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateSample();
				}
			});
		}
		//--------------------
		//4.図形ペンを利用 //マーカペンも
		//--------------------
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.DrawShape)){
			// In style-change mode mButtonDrawShape stays null, which turns off all shape pen
			// handling, including the type rewrite in onDone.
			if ( !mChangeStyle ){		//スタイル変更画面では無効
				mButtonDrawShape = (UiButton) mDialog.findViewById(R.id.button_drawshape);			// 図形ペンを作成
			}
		}

		//-----------------
		//5-1.スタイル設定のアコーディオン
		//-----------------
		mStyleButtonList = new ArrayList<UiButton>();
		mStyleViewList = new ArrayList<View>();

		//--インクカラー ボタン
		mButtonInkColor = (UiButton) mDialog.findViewById(R.id.button_inkcolor);				// インクカラー ボタン
		mStyleInkColor = (View) mDialog.findViewById(R.id.style_inkcolor);
		mStyleButtonList.add(mButtonInkColor);
		mStyleViewList.add(mStyleInkColor);

		//--不透明度 ボタン
		mButtonOpacity = (UiButton) mDialog.findViewById(R.id.button_opacity);					// 不透明度　ボタン
		mStyleOpacity = (View) mDialog.findViewById(R.id.style_opacity);
		mStyleButtonList.add(mButtonOpacity);
		mStyleViewList.add(mStyleOpacity);

		//--線の太さ ボタン
		mButtonThickness = (UiButton) mDialog.findViewById(R.id.button_thickness);				// 線の太さ ボタン
		mStyleThickness = (View) mDialog.findViewById(R.id.style_thickness);					// 線の太さ

		mStyleButtonList.add(mButtonThickness);
		mStyleViewList.add(mStyleThickness);

		//--カリグラフィーの角度
		mButtonPenAngle = (UiButton) mDialog.findViewById(R.id.button_penangle);				// カリグラフィーの角度
		mStylePenAngle = (View) mDialog.findViewById(R.id.style_penangle);

		mStyleButtonList.add(mButtonPenAngle);
		mStyleViewList.add(mStylePenAngle);


		//--カリグラフィーの比率
		mButtonPenRate = (UiButton) mDialog.findViewById(R.id.button_penrate);					// カリグラフィーの比率
		mStylePenRate = (View) mDialog.findViewById(R.id.style_penrate);

		mStyleButtonList.add(mButtonPenRate);
		mStyleViewList.add(mStylePenRate);

		// Each accordion button opens its panel when the panel is gone and closes it otherwise.
		mButtonInkColor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateStyleView(mButtonInkColor, (mStyleInkColor.getVisibility() == View.GONE));
			}
		});

		mButtonOpacity.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateStyleView(mButtonOpacity, (mStyleOpacity.getVisibility() == View.GONE));
			}
		});

		mButtonThickness.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateStyleView(mButtonThickness, (mStyleThickness.getVisibility() == View.GONE));
			}
		});

		mButtonPenAngle.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateStyleView(mButtonPenAngle, (mStylePenAngle.getVisibility() == View.GONE));
			}
		});

		mButtonPenRate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				updateStyleView(mButtonPenRate, (mStylePenRate.getVisibility() == View.GONE));
			}
		});

		//-------------------------
		//5-2.インクカラーに関する設定
		//-------------------------
		mColorSelectionView = (UiColorSelectionView2)mDialog.findViewById(R.id.colorPalette);
		// Keeps the bottle radio in step with the palette group, and shows the page arrows only
		// where further paging is possible.
		mColorSelectionView.setColorSetGroupChangedListener(new UiColorSelectionView2.IColorSetGroupChanged() {
			@Override
			public void onColorSetGroupChanged(int colorSetGroupId) {
				CmLog.info("color set group changed");
				// colorSetGroupId is used directly as an index into mBottlesIds, so it must be 0
				// to 4.
				mBottlesRadioGroup.select(mBottlesIds[colorSetGroupId]);

				int leftButtonVisibility = (mColorSelectionView.canPagePrev() ? View.VISIBLE : View.INVISIBLE);
				int rightButtonVisibility = (mColorSelectionView.canPageNext() ? View.VISIBLE : View.INVISIBLE);
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(leftButtonVisibility);
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(rightButtonVisibility);

			}
		});
		// Picking a color refreshes the preview and tints the opacity slider. Masking with
		// 0x00ffffff gives the fully transparent end, so 0xFF3366CC becomes 0x003366CC.
		mColorSelectionView.setSelectionChangedListener(new UiColorSelectionView2.IColorSelectionChanged() {
			@Override
			public void onColorSelected(String keyGroup, String keySet, int colorSetIndex, int originalColor) {
				CmLog.info("single color selected");
				updateSample();
				mSliderOpacity.setSliderColor(originalColor & 0x00ffffff, originalColor);
			}

			@Override
			public void onGradationColorSelected(String keyGroup, String keySet, int colorSetIndex, int originalColor1, int originalColor2) {
				CmLog.info("gradation color selected");
				updateSample();	mSliderOpacity.setSliderColor(originalColor1 & 0x00ffffff, originalColor1);
			}
		});
		mBottlesRadioGroup = new UiRadioContoller(mDialog, mBottlesIds);
		// Maps the selected bottle ID back to its position and shows the palette page with that
		// index.
		mBottlesRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				for (int i=0; i<mBottlesIds.length; ++i) {
					if (mBottlesIds[i] == id) {
						mColorSelectionView.setPage(i);
						break;
					}
				}
			}
		});
		// Caches the bottle buttons by index for setShowPage.
		for (int i = 0; i < mBottlesIds.length; ++i) {
			mBottle[i] = (UiImageRadioButton)mDialog.findViewById(mBottlesRadioGroup.idFromIndex(i));
		}

		//------------------------
		//6-1.ペンタイプチェンジ　mPenTypeRadioGroup
		//------------------------
		mPenTypeRadioGroup = new UiRadioContoller(mDialog, mPenTypeIds);

		// Hides the thumbnails of pen types whose feature is off, unless in debug mode.
		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) && !mDebug ){
			mDialog.findViewById(R.id.pentypeFnt1).setVisibility(View.GONE);	//隠す
			mDialog.findViewById(R.id.pentypeBrs1).setVisibility(View.GONE);	//隠す
		}

		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy) && !mDebug){
			mDialog.findViewById(R.id.pentypeCal1).setVisibility(View.GONE);	//隠す
		}

		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenMarker) && !mDebug){
			mDialog.findViewById(R.id.pentypeMrk1).setVisibility(View.GONE);	//隠す
		}

		// Runs on every pen type change. It backs up the outgoing type's ink, shows the palette
		// pages for the new type, moves off panels the new type cannot use, restores the ink for
		// the new type's family, then refreshes the preview and the weight presets.
		mPenTypeRadioGroup.setSelectChangedListener(new IUiRadioItem.IUiSelectChanged() {
			@Override
			public void onSelected(int id) {
				String type = null;
				// type is the outgoing pen type, because mStyle has not been updated for the new
				// selection yet.
				if(mStyle.isType())	type = mStyle.getType();
				// The fourth argument is true only for the very first backup, which also seeds the
				// other family's defaults.
				backupInkColorsAndOpacity(mStyle.getInkColors(), mStyle.getLineAlpha(), type, !mInitializedInkColorsAndOpacity);	// 最初のみならバックアップのコピーもする

				mCurrentPenType = id;

				String penTypeForInk;
				// The switch decides which palette pages and bottles appear. Fountain, brush and
				// calligraphy show page 1 plus the wheel or gradation page, marker shows only page
				// 2, and standard shows pages 0 and 3.
				switch (mCurrentPenType) {
				case R.id.pentypeFnt1:
					if ( mGroupPenStandard != null ){
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if ( mGroupPenCalligraphy != null ){
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					setShowPage(0, false);
					setShowPage(1, true);
					setShowPage(2, false);
					setShowWheelPage();

					penTypeForInk = "fountainpen";
					break;
				case R.id.pentypeBrs1:
					if ( mGroupPenStandard != null ){
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if ( mGroupPenCalligraphy != null ){
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					setShowPage(0, false);
					setShowPage(1, true);
					setShowPage(2, false);
					setShowWheelPage();
					penTypeForInk = "fountainpen";
					break;
				case R.id.pentypeCal1:
					if ( mGroupPenStandard != null ){
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if ( mGroupPenCalligraphy != null ){
						mGroupPenCalligraphy.setVisibility(View.VISIBLE);
					}
					setShowPage(0, false);
					setShowPage(1, true);
					setShowPage(2, false);
					setShowWheelPage();
					penTypeForInk = "calligraphy";
					break;
				case R.id.pentypeMrk1:
					if ( mGroupPenStandard != null ){
						mGroupPenStandard.setVisibility(View.GONE);
					}
					if ( mGroupPenCalligraphy != null ){
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}

					//マーカペン用ページを表示
					setShowPage(0, false);
					setShowPage(1, false);
					setShowPage(2, true);
					setShowPage(3, false);
					setShowPage(4, false);
					penTypeForInk = "markerpen";
					break;
				// Standard falls through to case -1, which initDlgValues produces when the style
				// has no pen ID. Case -1 shows the same pages but leaves the standard group's
				// visibility as it was.
				case R.id.pentypeStd1:
					if ( mGroupPenStandard != null ){
						mGroupPenStandard.setVisibility(View.VISIBLE);
					}
					// Fall Through
				case -1:
					if ( mGroupPenCalligraphy != null ){
						mGroupPenCalligraphy.setVisibility(View.GONE);
					}
					//ノーマルペン用ページを表示
					setShowPage(0, true);
					setShowPage(1, false);
					setShowPage(2, false);
					setShowPage(3, true);
					setShowPage(4, false);
					penTypeForInk = "standard";
					break;
				// Any other ID keeps the current pages and uses the standard ink family.
				default:
					penTypeForInk = "standard";
					break;
				}

				// 表示中のページが隠れた場合は先頭の表示ページへ
				if (mColorSelectionView.isPageHidden(mColorSelectionView.getCurrentPage())) {
					mColorSelectionView.setVisibleHeadPage();
				}

				// ページ送りボタンの表示切り替え
				int leftBtnVisibility = (mColorSelectionView.canPagePrev() ? View.VISIBLE : View.INVISIBLE);
				int rightBtnVisibility = (mColorSelectionView.canPageNext() ? View.VISIBLE : View.INVISIBLE);
				// Arrows that become visible start at alpha 0 and fade in; arrows that are hidden
				// switch to INVISIBLE at once.
				if(leftBtnVisibility == View.VISIBLE) mDialog.findViewById(R.id.paletteLeftButton).setAlpha(0.0f);
				mDialog.findViewById(R.id.paletteLeftButton).setVisibility(leftBtnVisibility);
				if(leftBtnVisibility == View.VISIBLE) mDialog.findViewById(R.id.paletteLeftButton).animate().alpha(1.0f);
				if(rightBtnVisibility == View.VISIBLE) mDialog.findViewById(R.id.paletteRightButton).setAlpha(0.0f);
				mDialog.findViewById(R.id.paletteRightButton).setVisibility(rightBtnVisibility);
				if(rightBtnVisibility == View.VISIBLE) mDialog.findViewById(R.id.paletteRightButton).animate().alpha(1.0f);

				getResources();
				// The value is -1 without a calligraphy group. The check below opens the ink color
				// panel, closing the angle or ratio panel, when either of those is visible and the
				// new type is not calligraphy, or is calligraphy with button index 2.
				int curCalligraphyIndex = (mGroupPenCalligraphy != null ? mGroupPenCalligraphy.getCurrentButtonIndex() : -1);

				// 角度・比率のパネルが開いていて、角度・比率を使わないペンならインクカラーのパネルに切り替える
				if ((!penTypeForInk.equals("calligraphy") || ((penTypeForInk.equals("calligraphy") && ((2 == curCalligraphyIndex))))) && ((mStylePenAngle.getVisibility() == View.VISIBLE) || (mStylePenRate.getVisibility() == View.VISIBLE)))
				{
					updateStyleView(mButtonInkColor, true);	// カラーバーを表示する
				}

				// カリカリ系・筆・マーカの切り替えを含む場合
				if ((type != null && (penTypeForInk.equals("calligraphy") || penTypeForInk.equals("fountainpen")))
						|| (type != null && (type.equals("calligraphy") || type.equals("fountainpen"))) != (penTypeForInk.equals("calligraphy") || penTypeForInk.equals("fountainpen"))
						|| (type != null && type.equals("markerpen")) || penTypeForInk.equals("markerpen")) {
					// Reached when the switch involves calligraphy, fountain or marker on either
					// side, but only a move into standard acts here. A two-color normal backup,
					// for example from a gradation, is replaced by single black, so standard never
					// receives two colors.
					if (!penTypeForInk.equals("markerpen") && mInkColorsNormal != null && mInkColorsNormal.size() > 0 ) {
						if(penTypeForInk.equals("standard")){
							if(mInkColorsNormal.size() > 1){	// グラデーションの場合は黒単色に戻す
								mInkColorsNormal = new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}};
							}
						}
					}
				}

				// Selects the saved color and opacity for the new type's ink family in the palette
				// and the opacity slider.
				restoreInkColorsAndOpacity(penTypeForInk);

				// ペン変更タイプ表示
				updateSample();
				// 太さプリセット変更
				initWeightPreset();
			}
		});

		mDialog.findViewById(R.id.paletteLeftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView.pagePrev();
			}
		});
		mDialog.findViewById(R.id.paletteRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mColorSelectionView.pageNext();
			}
		});

		//-----------------
		//7-1．線の太さ
		//-----------------
		mSliderWeight = (UiPlainSlider)mDialog.findViewById(R.id.sliderWeight);
		mSliderWeight.setTickList(mTickWeight);
		// A weight change refreshes the preview, which stores the width as the slider value
		// divided by 5.
		mSliderWeight.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int id, int value, boolean disableAction) {
				updateSample();
			}
		});
		// A preset enables the slider if it was off and sets the value from mWeightPresets by
		// button position. The second argument is true only when the slider had been disabled, and
		// an unknown ID gives 1.
		final View.OnClickListener onWeightPresetClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean change = !mSliderWeight.isEnabled();
				mSliderWeight.setEnabled(true);
				mSliderWeight.setCurrentValue(getWeightByPresetId(v.getId()), change);
			}
			private int getWeightByPresetId(int id) {
				for (int i=mWeightPresetIds.length-1; i>=0; --i) {
					if (mWeightPresetIds[i] == id) {
						return mWeightPresets[i];
					}
				}
				return 1;
			}
		};
		for (int i=mWeightPresetIds.length-1; i>=0; --i) {
			((UiButton)mDialog.findViewById(mWeightPresetIds[i])).setOnClickListener(onWeightPresetClickListener);
		}

		//-----------------
		//7-2.不透明度スライダー
		//-----------------
		mSliderOpacity = (UiPlainSlider)mDialog.findViewById(R.id.sliderOpacity);
		mSliderOpacity.setTickList(mTickOpacity);

		mSliderOpacity.setValueChangedListener(new UiPlainSlider.IOnValueChanged(){
			@Override
			public void onValueChanged(int id, int value, boolean disableAction){
				updateSample();
			}});

		//---------
		//8-1.キャンバス(Style Sample)
		//---------
		mDrawSample = (ImageView) mDialog.findViewById(R.id.drawSample);

		//---------
		//8-2.ペン角度
		//---------
		mAngleValueView = (UiTextView) mDialog.findViewById(R.id.angleValue);
		mAngleSlider = (UiAngleSlider) mDialog.findViewById(R.id.angleSlider);
		// The slider angle is offset by 180° from the stored pen angle: slider 45 gives a stored
		// 225, and slider 200 gives 20. The result is capped at 359 and remembered in mCal2Angle.
		mAngleSlider.setOnValueChangedListener(new UiAngleSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int angle) {
				int n = angle >= 180 ? angle - 180 : angle + 180;
				n = (n > 359) ? 359 : n;
				mCal2Angle = n;
				mAngleValueView.setText(mAngleSlider.isEnabled()? String.format("θ=%d°", angle) : "θ=");
				updateSample();
			}
		});

		// Presets hold slider angles, passed with whether the slider had been disabled; an unknown
		// ID gives 45.
		final View.OnClickListener onPresetAngleClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean change = !mAngleSlider.isEnabled();
				mAngleSlider.setEnabled(true);
				mAngleSlider.setAngleDegree(getAngleByPresetId(v.getId()), change);
			}
			private int getAngleByPresetId(int id){
				for (int i=mAnglePresetIds.length-1; i>=0; --i){
					if(mAnglePresetIds[i] == id){
						return mAnglePreset[i];
					}
				}
				return 45;
			}
		};
		for (int i=mAnglePresetIds.length -1; i>=0; --i){
			((UiButton)mDialog.findViewById(mAnglePresetIds[i])).setOnClickListener(onPresetAngleClickListener);
		}

		// ペン角度を増減するボタンに対するリスナー -----------------------------------------------

		final View.OnClickListener onAngleManipulationClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// 長押しのリピート中だった場合は止めるだけ
				if(clearAngleManipulationTimer()){
					// A held-button repeat was running, so the click only stops it without adding
					// another step.
					return;
				}

				mAngleSlider.setEnabled(true);
				// Adds the button's step of -1, -10, +1 or +10 to the current slider angle.
				int n = mAngleSlider.getAngleDegree() + getAngleManipulationAmountByPresetId(v.getId());
				mAngleSlider.setAngleDegree(n);
			}
		};

		// A long press enables the slider and starts the repeat; returning true consumes the long
		// click.
		final View.OnLongClickListener onAngleManipulationLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mAngleSlider.setEnabled(true);
    			startAngleManipulationTimer(v);
    			return true;
			}
		};

		//ボタンを離したときにリピートを止める
		final View.OnTouchListener onAngleManipulationTouchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_OUTSIDE) {
					clearAngleManipulationTimer();
				}
				// Returning false lets the click and long-click handling still receive the touch.
				return false;
			}
		};

		// Every step button gets the same three listeners, and the handlers tell the buttons apart
		// by view ID.
		for(int i = mAngleManipulationIds.length - 1; i >= 0; --i){
			UiButton obj = (UiButton)mDialog.findViewById(mAngleManipulationIds[i]);
			obj.setOnClickListener(onAngleManipulationClickListener);
			obj.setOnLongClickListener(onAngleManipulationLongClickListener);
			obj.setOnTouchListener(onAngleManipulationTouchListener);
		}

		//--------------
		//9-1.ペンの比率
		//--------------
		mPenRateSlider = (UiPlainSlider)mDialog.findViewById(R.id.sliderRatio);
		mPenRateSlider.setTickList(mTickRatio);
		// The ratio slider value is a percentage: 20 gives an mCal2Rate of 0.2.
		mPenRateSlider.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			@Override
			public void onValueChanged(int id, int value, boolean disableAction) {
				mCal2Rate = (float) value / 100.0f;
				updateSample();
			}
		});

		//9-2.比率プリセット
		final View.OnClickListener onPresetRatioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// A ratio preset enables the slider and sets the preset percentage; an unknown ID
				// gives 1.
				mPenRateSlider.setEnabled(true);
				mPenRateSlider.setCurrentValue(getRatioByPresetId(v.getId()));
			}
			private int getRatioByPresetId(int id){
				for(int i = mRatioPresetIds.length - 1; i >= 0; --i){
					if(mRatioPresetIds[i] == id){
						return mRatioPreset[i];
					}
				}
				return 1;
			}
		};
		for(int i = mRatioPresetIds.length - 1; i >= 0; --i){
			 ((UiButton)mDialog.findViewById(mRatioPresetIds[i])).setOnClickListener(onPresetRatioClickListener);
		}

		//-----------------
		//カリグラフィーの角度・比率のサンプル
		mCalligraphySampleAngle = (ImageView) mDialog.findViewById(R.id.penLocus_Angle);
		mCalligraphySampleRate = (ImageView) mDialog.findViewById(R.id.penLocus_Rate);

		// Only a fresh start resets the ink backups; marker opacity starts from the alpha of
		// NtInkManager.markerTopColor.
		if (savedInstanceState == null){
			mInkColorsNormal = null;		// "標準", "アウトライン", "グラデーション", "色鉛筆"の入力インクカラー
			mOpacityNormal = -1;			// "標準", "アウトライン", "グラデーション", "色鉛筆"の入力インク不透明度
			mInkColorsMarker = null;		// "マーカ"の入力インクカラー
			mOpacityMarker = Color.alpha(NtInkManager.markerTopColor());	// "マーカ"の入力インク不透明度
		}

		// Stops the child views of control_dialog from saving and restoring their own state along
		// with the parent.
		mDialog.findViewById(R.id.control_dialog).setSaveFromParentEnabled(false);
		initDlgValues();

		// Takes the first backup unless the pen type selection in initDlgValues has already caused
		// one.
		if(!mInitializedInkColorsAndOpacity){
			String type = null;
			if(mStyle.isType())	type = mStyle.getType();
			backupInkColorsAndOpacity(mStyle.getInkColors(), mStyle.getLineAlpha(), type, true);	// 初回なのでコピーする
		}

		return mDialog;
	}

	/**
	 * Shows or hides palette page id together with its bottle; id must be 0 to 4.
	 */
	private void setShowPage(int id, boolean show) {
		if (mColorSelectionView == null) return;

		mBottle[id].setVisibility(show ? View.VISIBLE : View.GONE);
		mColorSelectionView.hidePage(id, !show);
    }

	//ホイールページとグラデーションページの表示を切り替える
	private void setShowWheelPage() {
		// Gradation ink shows page 4 in place of the wheel page 3.
		boolean isGrad = mStyle.isInkType() && mStyle.getInkType().equals("gradation");	//グラデーションか否か

		setShowPage(3, !isGrad);		//グラデーションならホイール隠す
		setShowPage(4, isGrad);			//グラデーションなら２色表示欄出す
	}

	/**
	 * Keeps at most one accordion panel open. Buttons that are gone are deselected and skipped,
	 * leaving their panels untouched, and passing isOpen false closes every visible panel.
	 */
	private void updateStyleView(UiButton currentBtn, boolean isOpen) {
		for(int i = 0; i < mStyleButtonList.size(); i++){
			UiButton btn = mStyleButtonList.get(i);
			if(btn.getVisibility() == View.GONE){
				btn.setSelected(false);
				continue;
			}

			View v = mStyleViewList.get(i);
			if(btn == currentBtn){
				v.setVisibility(isOpen ? View.VISIBLE : View.GONE);
				btn.setSelected(isOpen);
			}else{
				v.setVisibility(View.GONE);
				btn.setSelected(false);
			}
		}

		// Opening scrolls to the button's top, and closing scrolls back to 0. The round trip
		// through a background task makes the scroll run on the UI thread after this call has
		// returned.
		if((mScrollView != null)&&(currentBtn != null)){
			// バックグラウンドを経由してからUIスレッドでスクロールする
			final int y = isOpen ? currentBtn.getTop() : 0;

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

	/**
	 * Returns the step for an angle button ID, or 0 for any other view.
	 */
	private int getAngleManipulationAmountByPresetId(int id){
		for(int i = mAngleManipulationIds.length - 1; i >= 0; --i){
			if(mAngleManipulationIds[i] == id){
				return mAngleManipulationAmount[i];
			}
		}
		return 0;
	}

	/**
	 * Stops any running repeat, then schedules one with the arguments 0 and 50 that steps the
	 * angle and retunes the timer period after each step.
	 */
	public void startAngleManipulationTimer(final View v){
    	clearAngleManipulationTimer();

    	mAngleManipulationTimer = new UiTimer();
    	mAngleManipulationTimer.schedule(new Runnable(){
    		@Override
    		public void run(){
    			int amount = getAngleManipulationAmountByPresetId(v.getId());

				int n = mAngleSlider.getAngleDegree() + amount;
				mAngleSlider.setAngleDegree(n);
				// Reads the angle back from the slider, so the interval check uses the value the
				// slider actually took.
				n = mAngleSlider.getAngleDegree();
    			int interval = CalcIntervalPenAnglePlusMinus(n, amount);
    			mAngleManipulationTimer.setPeriod(interval);
    		}
    	}, 0, 50);
	}

	//ペン角度±ボタン長押し時のインターバル調整
	private int CalcIntervalPenAnglePlusMinus(int valuePenAngle, int valuPlusMinus){
		final int INTERVAL_TIME_SHORT = 50;			//インターバル時間短め
		final int INTERVAL_TIME_LONG = 400;			//インターバル時間長め

		// Single steps pause with 400 on multiples of 10, such as 30, and run at 50 otherwise.
		// Ten-degree steps compare angle/90 with (angle-10)/90: 90 gives 1 against 0 and pauses,
		// while 100 gives 1 against 1 and runs fast. A non-positive angle-10 is compared without
		// division, so 5 gives 0 against -5 and pauses, while 10 gives 0 against 0.
		switch(valuPlusMinus){
			case -1:								//★-1
			case +1:								//★＋1
				if(valuePenAngle % 10 == 0){
					return INTERVAL_TIME_LONG;		//10の倍数で一旦止める
				}else{
					return INTERVAL_TIME_SHORT;
				}

			case -10:								//★-10
			case +10:								//★＋10
				int line = valuePenAngle - 10;		//判定値を作る
				if((valuePenAngle / 90) != (line > 0 ? line / 90 : line)){		//90度の区切りをまたぐ場合は長め
					return INTERVAL_TIME_LONG;
				}
				return INTERVAL_TIME_SHORT;

			default:
				return INTERVAL_TIME_SHORT;
		}
	}

	/**
	 * Cancels and drops the repeat timer, returning true only if one was running.
	 */
	public  boolean clearAngleManipulationTimer(){
		boolean canceled = false;

		if(null != mAngleManipulationTimer){
			mAngleManipulationTimer.cancel();
			mAngleManipulationTimer = null;
			canceled = true;
		}

		return canceled;
	}

	/**
	 * Allows preview updates from here on, then draws the first preview and labels the weight
	 * presets; a re-created instance skips all of this.
	 */
	@Override
	public void onStart(){
		super.onStart();

		if(mReConstructed){
			return;
		}

		mDisableUpdate = false;
    	updateSample();

    	initWeightPreset();
	}


	/**
	 * Calligraphy uses the presets 5 to 41 and every other type 3 to 20. The button titles show
	 * these same numbers, which are slider values, that is, line width times 5, so 20 means width
	 * 4.
	 */
	private void initWeightPreset() {
		if (mStyle.isType() && mStyle.getType().equals("calligraphy")) {
			mWeightPresets = mWeightPresetCalligraphy;
		} else {
			mWeightPresets = mWeightPresetStandard;
		}
		if (mDialog != null) {
			for (int i = mWeightPresetIds.length - 1; i >= 0; --i) {
				((UiButton) mDialog.findViewById(mWeightPresetIds[i])).setMainTitle(Integer.toString(mWeightPresets[i]));
			}
		}
	}

	/**
	 * Normalizes the incoming style, then loads it into every control. The steps run in order:
	 * undo the shape pen types, derive a pen ID from the type when none is set, downgrade pens the
	 * current features do not allow, select the matching pen type, then set the palette, the
	 * sliders and the remembered calligraphy angle and ratio.
	 */
	private void initDlgValues(){
    	//--図形ペンを利用--------------------------------
		if(mStyle.isType()){
			// Shape pen types are held as their base type while editing, and onDone restores them
			// when the shape button is still selected.
			if(mStyle.type.equals("shapepen")){					// "standard"に戻す
				mStyle.type = "standard";
				if(mButtonDrawShape != null)	mButtonDrawShape.setSelected(true);	//チェック入れる
			}else if(mStyle.type.equals("shapemarkerpen")){		// "markerpen"に戻す
				mStyle.type = "markerpen";
				if(mButtonDrawShape != null)	mButtonDrawShape.setSelected(true);	//チェック入れる
			}
    	}

		if(mButtonDrawShape != null)	mButtonDrawShape.setEnabled(!mFromMazec);

		// Sample values in slider terms: angle 225 shows as slider 45, rate 0.1 is a ratio of 10%,
		// and width 4 is weight 20.
		mDefaultSampleStyle = new NtPenStyle();		//サンプル用ペンスタイル
		mDefaultSampleStyle.setType("calligraphy");	//サンプル用ペンスタイル
		mDefaultSampleStyle.setLineAlpha(1.0f);		// インク不透明度（0.0f～1.0f）デフォルト値
		mDefaultSampleStyle.setLineWidth(4.0f);		// 太さ				デフォルト値
		mDefaultSampleStyle.setPenAngle(225.0f);	// ペン角度			デフォルト値
		mDefaultSampleStyle.setPenRate(0.1f);		//比率	（0.0f～1.0f）デフォルト値
		mDefaultSampleStyle.setPenId("com.zenvitec.pen.calligraphy.plus");
		mDefaultSampleStyle.setInkId("com.zenvitec.ink.builtin.standard1");
		mDefaultSampleStyle.setInkType("standard");
		mDefaultSampleStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}});		//黒

  		boolean isEnableOptionPen = (LbInAppPurchaseUtils.isPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX));

    	// ペンIDが無い場合はタイプからペンIDを決める
		if( !mStyle.isPenId() && mStyle.isType() ){
			// Pen ID derivation for standard: a null dash list gives standard1, a non-empty one
			// gives standard2, and an empty one leaves the ID unset.
			if(mStyle.getType().equals("standard")){
				if(mStyle.getLineDash() != null)
				{
					if(mStyle.getLineDash().size() > 0 ){						//破線
						mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
					}
				}else{															//実線
					mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
				}
			}else if(mStyle.getType().equals("calligraphy")){
				// Calligraphy becomes calligraphy.plus when the option is allowed. Otherwise A or
				// B is picked by an exact float match of angle and rate against each template
				// default, leaving the ID unset when neither matches; without the calligraphy
				// feature the style drops to standard with black standard ink.
				if(NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) || isEnableOptionPen || mDebug ){
					mStyle.setPenId("com.zenvitec.pen.calligraphy.plus");									//登録ペンのカリカリ
				}else {
					if( NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy)){
						//カリカリA/Bかどうかは角度・比率で判定
						NtPenTemplate item1 = mSettings.getPenTemplateById("com.zenvitec.pen.builtin.calligraphy1");		//テンプレートのStyle設定の確認
						NtPenTemplate item2 = mSettings.getPenTemplateById("com.zenvitec.pen.builtin.calligraphy2");		//テンプレートのStyle設定の確認

          				if( mStyle.getPenAngle() == item1.getDefaultStyle().getPenAngle() && mStyle.getPenRate() == item1.getDefaultStyle().getPenRate()){
          					mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy1");							//カリカリA
						}
						else if( mStyle.getPenAngle() == item2.getDefaultStyle().getPenAngle() && mStyle.getPenRate() == item2.getDefaultStyle().getPenRate()){
          					mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy2");							//カリカリB
						}
					}else{
						mStyle.setPenId("com.zenvitec.pen.builtin.standard1");								//マッピングペン
						mStyle.setType("standard");
          				if( mStyle.isInkType() && !mStyle.getInkType().equals("standard") )
          				{
          					mStyle.setInkType("standard");
          					mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
          					mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}});		//黒
          				}
          			}
				}
			}else if(mStyle.getType().equals("fountainpen")){
				// A fountain pen is resolved only when beginRun is set: a beginRun equal to the
				// fountainpen4 default gives the brush, and anything else gives fountainpen3.
				if( mStyle.isBeginRun() ){
					if( NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) || mDebug ){
          				NtPenStyle st4;
						NtPenTemplate item;
          				item = mSettings.getPenTemplateById("com.zenvitec.pen.builtin.fountainpen4");		//テンプレートのStyle設定
          				st4 = item.getDefaultStyle();
						if( st4.beginRun == mStyle.beginRun ){
							mStyle.penId = "com.zenvitec.pen.builtin.fountainpen4";						//筆
						}
						else {
							mStyle.penId = "com.zenvitec.pen.builtin.fountainpen3";						//万年筆
						}
					}else{
						mStyle.setPenId("com.zenvitec.pen.builtin.standard1");							//マッピングペン
						mStyle.setType("standard");
						if( mStyle.isInkType() && !mStyle.getInkType().equals("standard") )
						{
							mStyle.setInkType("standard");
							mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
							mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}});		//黒
						}
					}
				}
			}else if(mStyle.getType().equals("markerpen")){
				mStyle.penId = "com.zenvitec.pen.buildin.markerpen";
			}
		}

		// 登録ペンのカリカリ
		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) && !mDebug){
			// Without the option feature and outside debug, a calligraphy.plus style becomes the
			// standard mapping pen unless the product check passes.
			if( mStyle.isPenId() ){
				if(mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus")){
					if( !isEnableOptionPen ){
						//オプションの購入が無い場合、ノーマルペンに変換
						mStyle.setPenId("com.zenvitec.pen.builtin.standard1");						//マッピングペン
						mStyle.setType("standard");
						if( mStyle.isInkType() && !mStyle.getInkType().equals("standard") )
						{
							mStyle.setInkType("standard");
							mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
							mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}});		//黒
						}
					}
				}
			}
		}

		int selectedPentype = -1;			//ペンタイプ設定サムネイルTableのid
		boolean isCalligraphyPlus = false;	//登録ペンのカリカリが選択されているか
    	// isWarningPen marks pens this build may not use: any calligraphy pen without the
    	// calligraphy feature, calligraphy.plus without the option feature, and fountainpen1 to 4
    	// without the fountain feature. Such a style becomes the standard mapping pen with black
    	// standard ink.
    	if( mStyle.isPenId() ){
    		// 利用できないペンが選択されているか
    		boolean isWarningPen = (!NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphy) && !mDebug
    				&& ( mStyle.getPenId().equals("com.zenvitec.pen.builtin.calligraphy1")
    					 || mStyle.getPenId().equals("com.zenvitec.pen.builtin.calligraphy2")
    					 || mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus")));
    		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenCalligraphyOption) && !mDebug
    				&& mStyle.getPenId().equals("com.zenvitec.pen.calligraphy.plus") ){
    			isWarningPen = true;
    		}
    		if( !NtFeatureManager.getInstance().isAvailable(NtFeature.PenFountain) && !mDebug
    				&& ( mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen1")
    					 || mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen2")
    					 || mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen3")
    					 || mStyle.getPenId().equals("com.zenvitec.pen.builtin.fountainpen4")) ){
    			isWarningPen = true;
    		}

    		if(isWarningPen){
  				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");						//マッピングペン
    			mStyle.setType("standard");
    			if( mStyle.isInkType() && !mStyle.getInkType().equals("standard") )
    			{
    				mStyle.setInkType("standard");
    				mStyle.setInkId("com.zenvitec.ink.builtin.standard1");
    				mStyle.setInkColors(new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}});		//黒
    			}
			}

    		// Here type holds the pen ID; it sets the sub-type button and the thumbnail to select,
    		// and unknown IDs fall back to the standard thumbnail.
    		String type = mStyle.getPenId();

			if( type.equals("com.zenvitec.pen.builtin.standard1") ){
				if(mGroupPenStandard != null)mGroupPenStandard.setCurrentButtonIndex(0);
				selectedPentype = R.id.pentypeStd1;
			}
			else if( type.equals("com.zenvitec.pen.builtin.standard2") ){
				if(mGroupPenStandard != null)mGroupPenStandard.setCurrentButtonIndex(1);
				selectedPentype = R.id.pentypeStd1;
			}
			else if( type.equals("com.zenvitec.pen.builtin.calligraphy1") ){
				if(mGroupPenCalligraphy != null)mGroupPenCalligraphy.setCurrentButtonIndex(0);
				selectedPentype = R.id.pentypeCal1;
			}
			else if( type.equals("com.zenvitec.pen.builtin.calligraphy2") ){
				if(mGroupPenCalligraphy != null)mGroupPenCalligraphy.setCurrentButtonIndex(1);
				selectedPentype = R.id.pentypeCal1;
			}
			else if( type.equals("com.zenvitec.pen.calligraphy.plus") ){
				if(mGroupPenCalligraphy != null)mGroupPenCalligraphy.setCurrentButtonIndex(2);
				selectedPentype = R.id.pentypeCal1;
				isCalligraphyPlus = true;
			}
			else if( type.equals("com.zenvitec.pen.builtin.fountainpen3") ){
				selectedPentype = R.id.pentypeFnt1;
			}
			else if( type.equals("com.zenvitec.pen.builtin.fountainpen4") ){
				selectedPentype = R.id.pentypeBrs1;
			}
			else if( type.equals("com.zenvitec.pen.buildin.markerpen") ){
				selectedPentype = R.id.pentypeMrk1;
			}
			else{
				selectedPentype = R.id.pentypeStd1;
			}
		}

		// A style with a lineColor but no ink list gets a one-color list built from that color.
		if(mStyle.isLineColor() && mStyle.getInkColors() == null){
        	mStyle.setInkColors(new ArrayList<Integer>(){{add(mStyle.getLineColor());}});
        }
		// selectedPentype stays -1 when the style has no pen ID, which matches the type listener's
		// case -1.
		mPenTypeRadioGroup.select(selectedPentype, true);

		// 現在選択されているインクの色
		int currentPageColor = Color.argb(255, 0x00, 0x00, 0x00);	// 初期値黒
		List<Integer> inkColor = mStyle.getInkColors();
		boolean selected;
		// Two ink colors select a gradation swatch. Otherwise lineColor is used, and for a marker
		// its alpha is replaced by mOpacityMarker to match the marker swatches.
		if(inkColor != null && inkColor.size() == 2){
			currentPageColor = inkColor.get(0);
			selected = mColorSelectionView.selectItemByColor(currentPageColor, inkColor.get(1), false);
		}else{
	        // カラー、不透明度設定
			if(mStyle.isLineColor()){
				currentPageColor = mStyle.getLineColor();
				if( mStyle.isType() && mStyle.getType().equals("markerpen") ){
					int red = Color.red(currentPageColor);
					int green = Color.green(currentPageColor);
					int blue = Color.blue(currentPageColor);
					currentPageColor = Color.argb(mOpacityMarker, red, green, blue);
				}
				selected = mColorSelectionView.selectItemByColor(currentPageColor, false);
			}
			else{
				selected = false;
			}


		}
		// If no swatch matched, a new style (not change mode) falls back to black, which also
		// becomes currentPageColor for the slider tint.
		if(!selected && !mChangeStyle){
			mColorSelectionView.selectItemByColor(currentPageColor = Color.argb(255, 0x00, 0x00, 0x00));	//ここで色が決まらない場合黒にする
		}
		// The selected group's number picks the bottle, and numbers other than 1 to 4 pick bottle
		// 0.
		int groupId = NtInkManager.getGroupNameNumber(mColorSelectionView.getSelectedGroup());
		switch (groupId) {
		case 1: mBottlesRadioGroup.select(R.id.bottle1); break;
		case 2: mBottlesRadioGroup.select(R.id.bottle2); break;
		case 3: mBottlesRadioGroup.select(R.id.bottle3); break;
		case 4: mBottlesRadioGroup.select(R.id.bottle4); break;
		default: mBottlesRadioGroup.select(R.id.bottle0); break;
		}
		if (mColorViewCurrentPage >= 0) {
			mColorSelectionView.reservePage(mColorViewCurrentPage);
		}
		// The weight slider value is width times 5, so width 4.0 gives 20. An unset width disables
		// the slider, shows no value and parks it at 3, so updateValues leaves the width unset.
		if(mStyle.isLineWidth()){
			mSliderWeight.setEnabled(true);
			mSliderWeight.setCurrentValue(Math.round(mStyle.getLineWidth() * 5.0f));
		}else{
			mSliderWeight.setEnabled(false);
			mSliderWeight.setNoValue();
			mSliderWeight.setCurrentValue(3);
		}
		// The opacity slider value is alpha times 100, so 0.75 gives 75; an unset alpha disables
		// it in the same way.
		if(mStyle.isLineAlpha()){
			mSliderOpacity.setEnabled(true);
			mSliderOpacity.setCurrentValue(Math.round(mStyle.getLineAlpha() * 100.0f));
		}else{
			mSliderOpacity.setEnabled(false);
			mSliderOpacity.setNoValue();
			mSliderOpacity.setCurrentValue(100);
		}
		mSliderOpacity.setSliderColor(currentPageColor & 0x00ffffff, currentPageColor);



		//無ければ初期値にしてメンバ変数に保存
		mDefaultCal2 = getDefaultStyle("com.zenvitec.pen.calligraphy.plus", mDefaultCal2);
		if(!isCalligraphyPlus){	//登録ペンのカリカリ以外を選択
			if(mCal2Angle == -1f){
				mCal2Angle = mDefaultCal2.getPenAngle();
			}

			if(mCal2Rate == -1f){
				mCal2Rate = mDefaultCal2.getPenRate();
			}
		}
		else{
			mCal2Angle = mStyle.getPenAngle();
			mCal2Rate = mStyle.getPenRate();
		}


		// ペン角度・比率スライダー -------------------------------------------
		if(mChangeStyle){
			// In change mode the slider shows the style's angle offset by 180, so a stored 225
			// shows as 45; an unset angle disables the slider at 225.
			if(mStyle.isPenAngle()){
				int x = Math.round(mStyle.getPenAngle());
				int n = (x >= 180 ? x - 180 : x + 180);
				mAngleSlider.setAngleDegree(n);
			}else{
				mAngleSlider.setEnabled(false);
				mAngleSlider.setAngleDegree(225);
			}
		}else{
			// Outside change mode the remembered calligraphy angle is shown, with the same 180
			// offset.
			int n = Math.round(mCal2Angle);
			n = (n >= 180 ? n - 180 : n + 180);
			mAngleSlider.setAngleDegree(n);
		}

		// The ratio slider value is rate times 100. In change mode an unset rate disables it at
		// 20; otherwise the remembered calligraphy rate is shown and stays editable.
		if(mChangeStyle){
			if(mStyle.isPenRate()){
				mPenRateSlider.setEnabled(true);
				mPenRateSlider.setCurrentValue(Math.round(mStyle.getPenRate() * 100.0f));
			}else{
				mPenRateSlider.setEnabled(false);
				mPenRateSlider.setNoValue();
				mPenRateSlider.setCurrentValue(20);
			}
		}else{
			mPenRateSlider.setEnabled(true);
			mPenRateSlider.setCurrentValue(Math.round(mCal2Rate * 100.0f));
		}
	}

	//指定したpenIDに対応したテンプレートのデフォルトスタイルを取得
	//既に取得済みならそれを返す
	NtPenStyle getDefaultStyle(String penID, NtPenStyle penStyle){
		// Returns the cached style when one is passed, so callers pass their cache field and store
		// the result; returns null when the template is missing.
		if(null != penStyle){
			return penStyle;
		}

		NtPenTemplate item = mSettings.getPenTemplateById(penID);		//テンプレートのStyle設定
		if(null == item){
			return null;
		}
		return item.getDefaultStyle();
	}

	/**
	 * Applies the selected pen type to mStyle. It sets the type and pen ID, copies angle, rate and
	 * dash from the template default, shows the angle and ratio buttons only for calligraphy.plus,
	 * then copies the template's stroke shaping values and refreshes the button colors and
	 * subtitles.
	 */
	private void updateValuesSub(int pentypeId){
		NtPenStyle style = null;		//テンプレートのデフォルトスタイル
		getResources();

		switch (pentypeId) {
		case R.id.pentypeStd1:
			// Index 1 of the standard group is the dash pen; any other index, or a missing group,
			// gives the mapping pen.
			if ( mGroupPenStandard != null && mGroupPenStandard.getCurrentButtonIndex() == 1 ) {
				mStyleName.setText(R.string.PenSettings_Dash_Title);

				mDefaultStd2 = getDefaultStyle("com.zenvitec.pen.builtin.standard2", mDefaultStd2);
				style = mDefaultStd2;

				mStyle.setType("standard");
				mStyle.setPenId("com.zenvitec.pen.builtin.standard2");
			}
			else {

				mStyleName.setText(R.string.PenSettings_Mapping_Title);


				mDefaultStd1 = getDefaultStyle("com.zenvitec.pen.builtin.standard1", mDefaultStd1);
				style = mDefaultStd1;

				mStyle.setType("standard");
				mStyle.setPenId("com.zenvitec.pen.builtin.standard1");
			}
			if (style != null) {
				mStyle.setPenAngle(style.getPenAngle());
				mStyle.setPenRate(style.getPenRate());
				mStyle.setLineDash(style.getLineDash());
			}
			if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
			if(mStylePenAngle != null)	mStylePenAngle.setVisibility(View.GONE);
			if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
			if(mStylePenRate != null)	mStylePenRate.setVisibility(View.GONE);
			if(mButtonDrawShape != null)	mButtonDrawShape.setVisibility(View.GONE);
			break;

		case R.id.pentypeCal1:
			mStyleName.setText(R.string.PenSettings_Calligraphy_Title);
			{
				mStyle.setType("calligraphy");

				// Without a calligraphy group, index 0 (calligraphy1) is used.
				int st = (mGroupPenCalligraphy != null ? mGroupPenCalligraphy.getCurrentButtonIndex() : 0);
				switch(st){
				case 1:
					//カリカリB
					mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy2");

					mDefaultCal1B = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy2", mDefaultCal1B);
					style = mDefaultCal1B;
					if (style != null) {
						mStyle.setPenAngle(style.getPenAngle());
						mStyle.setPenRate(style.getPenRate());
						mStyle.setLineDash(style.getLineDash());
					}
					if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
					if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
					break;

				case 2:
					//登録ペンのカリカリ（角度・比率を変更可能）
					mStyle.setPenId("com.zenvitec.pen.calligraphy.plus");

					mDefaultCal2 = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy2", mDefaultCal2);
					style = mDefaultCal2;

					{
						// Angle and rate come from the sliders, and a disabled slider stores -1,
						// meaning unset. Slider 45 stores 225 and slider 200 stores 20, capped at
						// 359; ratio slider 20 stores 0.2.
						int degree = -1;
						if (mAngleSlider.isEnabled()) {
							degree = mAngleSlider.getAngleDegree();
							degree = (degree >= 180 ? (degree - 180) : (degree + 180));
							if (degree > 359) degree = 359;
						}
						mStyle.setPenAngle(degree);
					}
					mStyle.setPenRate(mPenRateSlider.isEnabled() ? (float)mPenRateSlider.getCurrentValue() / 100.0f : -1.0f);

					mStyle.setLineDash(mDefaultCal2.getLineDash());

					// This branch shows the angle and ratio buttons; the other calligraphy
					// variants and the other pen types hide them.
					if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.VISIBLE);
					if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.VISIBLE);

					break;

				default:
					//カリカリA
					mStyle.setPenId("com.zenvitec.pen.builtin.calligraphy1");

					mDefaultCal1A = getDefaultStyle("com.zenvitec.pen.builtin.calligraphy1",mDefaultCal1A);
					style = mDefaultCal1A;
					if (style != null) {
						mStyle.setPenAngle(style.getPenAngle());
						mStyle.setPenRate(style.getPenRate());
						mStyle.setLineDash(style.getLineDash());
					}
					if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
					if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
					break;
				}
				if(mButtonDrawShape != null)	mButtonDrawShape.setVisibility(View.GONE);
				setShowWheelPage();
			}
			break;


		case R.id.pentypeMrk1:
			mStyleName.setText(R.string.PenSettings_Marker_Title);


			mDefaultMrk1 = getDefaultStyle("com.zenvitec.pen.buildin.markerpen", mDefaultMrk1);
			style = mDefaultMrk1;

			mStyle.setType("markerpen");
			mStyle.setPenId("com.zenvitec.pen.buildin.markerpen");
			if (style != null) {
				mStyle.setPenAngle(style.getPenAngle());
				mStyle.setPenRate(style.getPenRate());
				mStyle.setLineDash(style.getLineDash());
			}
			if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
			if(mStylePenAngle != null)	mStylePenAngle.setVisibility(View.GONE);
			if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
			if(mStylePenRate != null)	mStylePenRate.setVisibility(View.GONE);
			if(mButtonDrawShape != null)	mButtonDrawShape.setVisibility(View.GONE);
			break;


		case R.id.pentypeFnt1:
			mStyleName.setText(R.string.PenSettings_Fountain_Title);


			mDefaultFntS = getDefaultStyle("com.zenvitec.pen.builtin.fountainpen3", mDefaultFntS);
			style = mDefaultFntS;

			mStyle.setType("fountainpen");
			mStyle.setPenId("com.zenvitec.pen.builtin.fountainpen3");
			if (style != null) {
				mStyle.setPenAngle(style.getPenAngle());
				mStyle.setPenRate(style.getPenRate());
				mStyle.setLineDash(style.getLineDash());
			}

			if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
			if(mStylePenAngle != null)	mStylePenAngle.setVisibility(View.GONE);
			if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
			if(mStylePenRate != null)	mStylePenRate.setVisibility(View.GONE);
			if(mButtonDrawShape != null)	mButtonDrawShape.setVisibility(View.GONE);
			setShowWheelPage();

			break;

		case R.id.pentypeBrs1:
			mStyleName.setText(R.string.PenSettings_Brush_Title);


			mDefaultFntD = getDefaultStyle("com.zenvitec.pen.builtin.fountainpen4", mDefaultFntD);
			style = mDefaultFntD;

			mStyle.setType("fountainpen");
			mStyle.setPenId("com.zenvitec.pen.builtin.fountainpen4");
			if (style != null) {
				mStyle.setPenAngle(style.getPenAngle());
				mStyle.setPenRate(style.getPenRate());
				mStyle.setLineDash(style.getLineDash());
			}

			if(mButtonPenAngle != null)	mButtonPenAngle.setVisibility(View.GONE);
			if(mStylePenAngle != null)	mStylePenAngle.setVisibility(View.GONE);
			if(mButtonPenRate != null)	mButtonPenRate.setVisibility(View.GONE);
			if(mStylePenRate != null)	mStylePenRate.setVisibility(View.GONE);
			if(mButtonDrawShape != null)	mButtonDrawShape.setVisibility(View.GONE);
			setShowWheelPage();

			break;

		default:
			mStyleName.setText(R.string.PenSettings_Style);

			break;
		}

		// Copies trans and every stay and run parameter for the begin, end and tail of a stroke
		// from the template, so a type switch replaces them all; the default case leaves them as
		// they were.
		if (style != null){
			mStyle.setTrans(style.getTrans());
			mStyle.setBeginStay(style.getBeginStay());
			mStyle.setBeginStayRate(style.getBeginStayRate());
			mStyle.setBeginStayDelta(style.getBeginStayDelta());
			mStyle.setBeginRun(style.getBeginRun());
			mStyle.setBeginRunRate(style.getBeginRunRate());
			mStyle.setBeginRunDelta(style.getBeginRunDelta());
			mStyle.setEndStay(style.getEndStay());
			mStyle.setEndStayRate(style.getEndStayRate());
			mStyle.setEndStayDelta(style.getEndStayDelta());
			mStyle.setEndRun(style.getEndRun());
			mStyle.setEndRunRate(style.getEndRunRate());
			mStyle.setEndRunDelta(style.getEndRunDelta());
			mStyle.setTailStay(style.getTailStay());
			mStyle.setTailStayRate(style.getTailStayRate());
			mStyle.setTailStayDelta(style.getTailStayDelta());
			mStyle.setTailRun(style.getTailRun());
			mStyle.setTailRunRate(style.getTailRunRate());
			mStyle.setTailRunDelta(style.getTailRunDelta());
		}

		// Two ink colors show as a gradation on the button; otherwise the single line color is
		// shown.
		if(mButtonInkColor != null)
		{
			List<Integer> inkColor = mStyle.getInkColors();
			if(inkColor != null && inkColor.size() == 2){	// グラデーションの色
				mButtonInkColor.setInkColor(inkColor.get(0), inkColor.get(1));
			}
			else if(mStyle.isLineColor() == true){	// 単色
				mButtonInkColor.setInkColor(mStyle.getLineColor());
			}
		}

		// 各ボタンのサブタイトルに現在値を表示
		if ( mButtonOpacity != null )
		{
			// Subtitles show values in slider units: alpha 0.5 as 50%, width 4.0 as 20, angle 225
			// as 45°, and rate 0.2 as 20%. A negative value shows blank.
			String subTitle = (mStyle.lineAlpha >= 0 ? String.format(Locale.getDefault(), "%d%%", Math.round(mStyle.lineAlpha * 100)) : "");
			mButtonOpacity.setSubTitle(subTitle);
		}

		if ( mButtonThickness != null )
		{
			String subTitle = (mStyle.lineWidth >= 0 ? String.format(Locale.getDefault(), "%d", Math.round(mStyle.lineWidth * 5.0f)) : "");
			mButtonThickness.setSubTitle(subTitle);
		}

		if ( mButtonPenAngle != null )
		{
			String subTitle;
			if(mStyle.penAngle >= 0){
				int x = Math.round(mStyle.penAngle);
				x = (x >= 180 ? x - 180 : x + 180);
				subTitle = String.format(Locale.getDefault(), "%d°", x);
			}
			else{
				subTitle = "";
			}

			mButtonPenAngle.setSubTitle(subTitle);
		}

		if ( mButtonPenRate != null )
		{
			String subTitle = (mStyle.penRate >= 0 ? String.format(Locale.getDefault(), "%d%%", Math.round(mStyle.penRate * 100)) : "");
			mButtonPenRate.setSubTitle(subTitle);
		}

	}

	/**
	 * Copies the control values into mStyle, then applies the pen type through updateValuesSub;
	 * called from updateSample, onDone and onSaveInstanceState.
	 */
	private void updateValues(){
		if (mDialog == null) return;

		// 色が選択されていればインクカラーを更新
		if(mColorSelectionView.isSelectColorAvailable()){
			// A selected swatch replaces the ink list with one color, or with two colors and ink
			// type gradation, and clears the ink ID.
			ArrayList<Integer> newColorList = new ArrayList<Integer>(2);
			newColorList.add(mColorSelectionView.getSelectedColor());

			if (mColorSelectionView.isGradationColorSelected()) {			// 選択されているのがグラデーション
				newColorList.add(mColorSelectionView.getSelectedColor2());
				mStyle.setInkType("gradation");
			} else {														// 選択されているのが単色
				mStyle.setInkType("standard");
			}

			mStyle.setInkColors(newColorList);
			mStyle.setInkId(null);
		}

		mColorViewCurrentPage = mColorSelectionView.getCurrentPage();

		// Disabled sliders leave the style value untouched, so an unset width or alpha stays
		// unset. Width is the slider value divided by 5 (20 gives 4.0), and alpha is the slider
		// value divided by 100.
		if (mSliderWeight.isEnabled()){
			mStyle.setLineWidth(mSliderWeight.getCurrentValue() / 5.0f);
		}

		if (mSliderOpacity.isEnabled()){
			mStyle.setLineAlpha(mSliderOpacity.getCurrentValue() / 100.0f);
		}

		// ペン種切り替え
        updateValuesSub(mPenTypeRadioGroup.getSelected());
	}

	/**
	 * Saves the outgoing colors and opacity into the family they belong to: marker, or normal for
	 * every other type. Opacity from 0.0 to 1.0 becomes 0 to 255, so 0.5 gives 128, and a negative
	 * opacity becomes -1. With init true the other family is seeded as well: a marker backup gives
	 * normal black at 255 (or -1 when unset), and a normal backup gives marker markerTopColor.
	 */
	private void backupInkColorsAndOpacity(final List<Integer> inkColors, float opacity, String type, boolean init){
   		// 不透明度を0～255に変換（未設定は-1）
		int iOpa;
		iOpa = opacity < 0 ? -1: Math.round(opacity * 255);

		//インク種別保存領域指定
		if(type != null && (type.equals("markerpen")))
		{
			// The marker backup keeps only the first color.
			if(inkColors != null)
			{
				mInkColorsMarker = new ArrayList<Integer>(){{
										add(inkColors.get(0));}};
				if(init)	// 初回
				{
					mInkColorsNormal = new ArrayList<Integer>(){{add(Color.argb(255, 0x00, 0x00, 0x00));}};		//黒
				}
			}else{
				mInkColorsMarker = null;
				if(init)	// 初回
				{
					mInkColorsNormal = null;
				}
			}

			if(iOpa >= 0){
				mOpacityMarker = iOpa;
				if(init)	// 初回
				{
					mOpacityNormal = 255;
				}
			}else{
				if(init)	// 初回
				{
					mOpacityNormal = -1;
				}
			}
		}else{
			if(inkColors != null)
			{
				// The normal backup keeps up to two colors; an empty non-null list leaves the
				// previous normal backup in place.
				if( inkColors.size() > 1 )
				{
					mInkColorsNormal = new ArrayList<Integer>(){{add(inkColors.get(0));
																 add(inkColors.get(1));}};
				}else if(inkColors.size() > 0){
					mInkColorsNormal = new ArrayList<Integer>(){{add(inkColors.get(0));}};
				}
				if(init)	// 初回
				{
					mInkColorsMarker = new ArrayList<Integer>(){{add(NtInkManager.markerTopColor());}};
				}
			}else{
				mInkColorsNormal = null;
				if(init)	// 初回
				{
					mInkColorsMarker = null;
				}
			}

			if(iOpa >= 0){
				mOpacityNormal = iOpa;
			}
			else{
				mOpacityNormal = -1;
			}
		}

        mInitializedInkColorsAndOpacity = true;
	}

	/**
	 * Puts the saved colors and opacity for the given family back into the palette and the opacity
	 * slider.
	 */
	private void restoreInkColorsAndOpacity(String penTypeForInk){
		// インクカラー
		if(penTypeForInk.equals("markerpen"))
		{
			// マーカで色が選択されていれば、マーカの色
			if(mInkColorsMarker != null && (mInkColorsMarker.size() > 0))
			{
				mColorSelectionView.selectItemByColor(mInkColorsMarker.get(0));
			}
			// そうでない場合、前回の標準の線の色があれば選択
			else{
				// With no marker backup, the normal color's RGB is reused at marker opacity. If a
				// list was built but no swatch matches it, the palette selection in the current
				// group is cleared.
				int r, g, b;
				ArrayList<Integer> inkClrList = null;
				if(mInkColorsNormal != null && mInkColorsNormal.size() > 0)
				{
					r = Color.red(mInkColorsNormal.get(0));
					g = Color.green(mInkColorsNormal.get(0));
					b = Color.blue(mInkColorsNormal.get(0));
					inkClrList = new ArrayList<Integer>(){{add(Color.argb(mOpacityMarker, r, g, b));}};
				}
				if(mColorSelectionView.selectItemByColor(inkClrList))
				{
					mInkColorsMarker = inkClrList;
				}
				else if(inkClrList != null)
				{
					mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
				}
			}
		}else
		{
			// 標準の線の色が選択されていれば、標準の線の色に戻す。
			if(mInkColorsNormal != null && (mInkColorsNormal.size() > 0))
			{
				// setSelectedPage brings the restored swatch's page into view.
				mColorSelectionView.selectItemByColor(mInkColorsNormal);
				mColorSelectionView.setSelectedPage();
			}else{
				// With no normal color, the selection in the current group is cleared.
				mColorSelectionView.selectItem(mColorSelectionView.getSelectedGroup(), "", -1);
			}
		}
		if(penTypeForInk.equals("markerpen"))
		{
			if(mOpacityMarker >= 0)
			{
				mSliderOpacity.setEnabled(true);
				// Converts 0 to 255 back to a percentage, so 128 gives 50. Marker opacity also
				// seeds an unset normal opacity.
				mSliderOpacity.setCurrentValue(Math.round((float)mOpacityMarker * 100/255));
				if(mOpacityNormal < 0)	mOpacityNormal = mOpacityMarker;
			}
		}else
		{
			if(mOpacityNormal >= 0)
			{
				mSliderOpacity.setEnabled(true);
				mSliderOpacity.setCurrentValue(Math.round((float)mOpacityNormal * 100/255));
			}
			else{
				// An unset normal opacity disables the slider, so updateValues keeps alpha unset.
				mSliderOpacity.setEnabled(false);
				mSliderOpacity.setNoValue();
				mSliderOpacity.setCurrentValue(100);
			}
		}
	}

	/**
	 * Writes the controls into mStyle, turns standard back into shapepen and markerpen into
	 * shapemarkerpen while the shape button is selected, and saves the palette's color history
	 * before closing.
	 */
	@Override
	public void onDone(View view){

		updateValues();

		//図形ペンを利用 状態の書き込み
		if(mButtonDrawShape != null && mButtonDrawShape.isSelected()){
			if(mStyle.type.equals("standard"))	mStyle.type = "shapepen";
			else if(mStyle.type.equals("markerpen"))	mStyle.type = "shapemarkerpen";
		}

		NtInkManager.saveColorHistoryPen(mColorSelectionView);

		super.onDone(view);
	}

	/**
	 * Closes without a final write; mStyle still holds whatever updateSample had already written
	 * into it.
	 */
	@Override
	public void onCancel(View view){
		super.onCancel(view);
	}

	// パラメーターの変更後、サンプルの表示を更新する
	private void updateSample() {

		// Skipped until onStart clears mDisableUpdate.
		if (mDisableUpdate){
			return;
		}

		updateValues();		//画面で変更された値の設定

		// The preview stroke size grows with width: width 4.0 gives 1 + 4 * 6 / 20 = 2.2.
		float iPoint = 1.0f + mStyle.getLineWidth() * 6.0f / 20.0f;

		Bitmap img = null;
		// A full preview needs type, color, alpha and width, plus angle and rate for calligraphy
		// and beginRun for fountain pens. Otherwise only the empty frame is shown and the dropper
		// is disabled.
		boolean isPenStyle = ( mStyle.isType() && mStyle.isLineColor() && mStyle.isLineAlpha() && mStyle.isLineWidth() &&
				((mStyle.getType().equals("standard")) || (mStyle.getType().equals("markerpen"))
				|| (mStyle.getType().equals("calligraphy") && mStyle.isPenAngle() && mStyle.isPenRate())
				|| (mStyle.getType().equals("fountainpen") && mStyle.isBeginRun())) );

		if (isPenStyle) {
			mDrawSample.setBackgroundResource(NtInkManager.penPreviewBackgroundId(mStyle.getLineColor(), mStyle.getInkColors()));	//枠を付ける
			img = HoverSelector.CreatePenPreview(mStyle, iPoint, 80, 4, false);
		}
		else{
			mDrawSample.setBackgroundResource(R.drawable.hoverselector_pen_preview_frame);	//枠を付ける
		}

		if( null != mButtonPenDropper ){
			mButtonPenDropper.setEnabled(isPenStyle);
		}

		// The new bitmap, or null, is set before the old one is recycled, so the view never holds
		// a recycled bitmap.
		mDrawSample.setImageBitmap(img);
		if(null != mSampleBitmap){	// 前のビットマップを解放
			mSampleBitmap.recycle();
		}
		mSampleBitmap = img;


		// カリカリ専用　角度・比率のサンプル書き込み
		if( mPenTypeRadioGroup.getSelected() == R.id.pentypeCal1 && mGroupPenCalligraphy != null &&
				mGroupPenCalligraphy.getCurrentButtonIndex() == 2 ) {					//カリカリ,2：登録ペンのカリカリ選択時
			// The angle and ratio previews are drawn only for calligraphy button index 2, using
			// mDefaultSampleStyle when mStyle cannot be previewed; a null result keeps the
			// previous images and bitmap.
			img = HoverSelector.CreatePenPreview(isPenStyle ? mStyle : mDefaultSampleStyle, iPoint, 80, 4, true);
			if(null != img) {
				mCalligraphySampleAngle.setImageBitmap(img);
				mCalligraphySampleRate.setImageBitmap(img);

				if(null != mCalligraphyBitmap){			// 前のビットマップを解放
					mCalligraphyBitmap.recycle();
				}
				mCalligraphyBitmap = img;
			}
		}
	}

	/**
	 * Recycles both preview bitmaps when the view goes away and nulls the fields, so updateSample
	 * does not recycle them a second time.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();

		// サンプル用ビットマップの解放
		if(null != mSampleBitmap){
			mSampleBitmap.recycle();
			mSampleBitmap = null;
		}
		if(null != mCalligraphyBitmap){
			mCalligraphyBitmap.recycle();
			mCalligraphyBitmap = null;
		}
	}

	/**
	 * 回転したときなどの再作成時に呼ばれる
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){

		// Writes the current control values into mStyle before saving, and sets the parent's
		// re-create flag in the bundle.
		super.onSaveInstanceState(outState);
		updateValues();
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

}
