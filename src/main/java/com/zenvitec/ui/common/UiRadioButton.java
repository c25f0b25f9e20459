/*
 * Builds a composite radio-style button: an inner RelativeLayout stacks an invisible sizing image,
 * a RadioButton that supplies the tab or checkbox background and the checked state, and a
 * horizontal row with the main title (optionally beside an icon), an invisible placeholder title
 * and a weighted subtitle. The tree is built once by init, either straight from XML attributes in
 * the AttributeSet constructor or, for the type constructor, when the view is first attached,
 * using whatever the setters stored in fields beforehand. Before that build, the title, checked
 * and enabled setters and getters only read and write fields; afterwards they also update the
 * child views. Clicks reach OnClickedListener with this view's id and are forwarded to a parent
 * UiRadioGroup; the four submenu-with-checkbox types report only touches released to the right of
 * the checkbox area.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;

/**
 * ラジオボタン
 */

public class UiRadioButton extends RelativeLayout {

    //--------------------------------------------------------------------------------
    // 定期値定義
    //--------------------------------------------------------------------------------

    public static final int TYPE_NORMAL = 0;

    /**
     * The three small types make init use buttonSmallHeight for the title row. Their padding is
     * adjusted too: LEFT adds buttonSmallTitleOffset to the left padding and RIGHT adds it to the
     * right padding.
     */
    public static final int TYPE_SMALL_LEFT = 1;
    public static final int TYPE_SMALL_CENTER = 2;
    public static final int TYPE_SMALL_RIGHT = 3;
    public static final int TYPE_WITHCHECKBOX	= 4;
    public static final int TYPE_WITHSUBMENU_AND_CHECKBOX	= 5;
    public static final int TYPE_MINI				= 6;	// 小ボタン
    public static final int TYPE_ROUND_LEFT	= 7;		// 角丸ボタン(左)
    public static final int TYPE_ROUND_CENTER = 8;		// 角丸ボタン(中)
    public static final int TYPE_ROUND_RIGHT	= 9;		// 角丸ボタン(右)
    public static final int TYPE_ROUND_LEFT_PINK = 10;	// 角丸ボタン(左(ピンク))
    public static final int TYPE_ROUND_CENTER_PINK = 11; // 角丸ボタン(中(ピンク))
    public static final int TYPE_ROUND_RIGHT_PINK = 12;  // 角丸ボタン(右(ピンク))
    public static final int TYPE_WITHCHECKBOX_TOP = 13;
    public static final int TYPE_WITHCHECKBOX_MID = 14;
    public static final int TYPE_WITHCHECKBOX_BOTTOM = 15;

    /**
     * These six types keep the default mainTitleMarginLeft and mainTitleMarginRight padding and
     * differ from each other only in the background and sizing images.
     */
    public static final int TYPE_LEFT	= 16;
    public static final int TYPE_CENTER = 17;
    public static final int TYPE_RIGHT	= 18;
    public static final int TYPE_TOP = 19;
    public static final int TYPE_MID = 20;
    public static final int TYPE_BOTTOM	= 21;

    /**
     * The page types use their own backgrounds but reuse the TYPE_LEFT, TYPE_CENTER and TYPE_RIGHT
     * sizing images, so they take the same height.
     */
    public static final int TYPE_WITHPAGE_LEFT	= 22;
    public static final int TYPE_WITHPAGE_CENTER	= 23;
    public static final int TYPE_WITHPAGE_RIGHT	= 24;
    /**
     * For every submenu-with-checkbox type, the click listener skips OnClickedListener. The touch
     * listener fires it instead, when a touch is released to the right of the checkbox margin.
     */
    public static final int TYPE_WITHSUBMENU_AND_CHECKBOX_TOP = 25;
    public static final int TYPE_WITHSUBMENU_AND_CHECKBOX_MID = 26;
    public static final int TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM = 27;
	
    /**
     * callerId is this UiRadioButton's getId(), so one listener can serve several buttons.
     */
    public interface OnClickedListener {
        void onClick(int callerId);
    }
    
    //--------------------------------------------------------------------------------
    // メンバーフィールド
    //--------------------------------------------------------------------------------

    // リスナー
    private OnClickedListener mListener = null;

    // ラジオボタン
    private RadioButton mRadioButton = null;

    // アイコンのView
    private ImageView mIconView = null;

    // メインタイトルのView
    private UiTextView mMainTitleView = null;

    // サブタイトルのView
    private UiTextView mSubTitleView = null;

    // dummyのView
    private UiTextView mDummyTitleView = null;

    // ボタンタイプ
    private int mType = TYPE_NORMAL;

    // メインタイトルの幅
    private int mMainTitleWeight = 2;

    // サブタイトルの幅
    private int mSubTitleWeight = 1;

    // リサイズの強制実行
    private boolean mForceResizable = false;

    // 有効フラグ
    private boolean mEnabled = true;

    // チェック状態
    private boolean mChecked = false;

    //--------------------------------------------------------------------------------
    // メンバーメソッド
    //--------------------------------------------------------------------------------
	
	
public UiRadioButton(Context context) {
	// Goes through the AttributeSet constructor with no attributes. Every default applies
	// (TYPE_NORMAL, weights 2:1, no icon, enabled, unchecked) and the layout is built at once.
	this(context, null);
}

public UiRadioButton(int type, Context context) {
	super(context);
	mType = type;
	// The build is deferred until attach, so that titles, weights, icon, force-resize, enabled and
	// checked set after construction are collected in fields first. It also means the layout
	// params given by the parent are known by then.
	addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

		@Override
		public void onViewAttachedToWindow(View arg0) {
			// After the first build mRadioButton is non-null. Re-attaching the view therefore
			// never builds a second tree.
			if (null != mRadioButton) {
				return;
			}
			ViewGroup.LayoutParams param = getLayoutParams();
			
			int width = param.width;
			int height = param.height;
			
			// A 0 size, as used with layout weights, becomes MATCH_PARENT for the width and
			// WRAP_CONTENT for the height. The XML constructor maps these sizes the same way.
			if(width == 0){
				width = LayoutParams.MATCH_PARENT;
			}
			if(height == 0){
				height = LayoutParams.WRAP_CONTENT;
			}
			
			// Before the build, isEnabled() and isChecked() return the mEnabled and mChecked
			// fields, so values set earlier through setEnabled and setChecked are carried into
			// init.
			init(getContext(),mMainTitle, mSubTitle, mDummyTitle,mMainTitleWeight, mSubTitleWeight, mIcon, width, height,mForceResizable, isEnabled(), isChecked());
		}

		@Override
		public void onViewDetachedFromWindow(View arg0) {
		}
	});
}

/**
 * コンストラクタ
 * @param context    コンテキスト
 * @param attrs      属性
 */
public UiRadioButton(Context context, AttributeSet attrs) {
	super(context, attrs);
	
	// 属性値を取得
	TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UiRadioButton);
	
	CharSequence mainTitle;
	int mainTitleWeight;
	CharSequence subTitle;
	int subTitleWeight;
	CharSequence dummyTitle;
	int icon;
	boolean enabled;
	int width;
	int height;
	boolean isForceResizable;
	boolean checked;
	try {
		// The defaults are normal type, weights 2:1, no icon (0), enabled and unchecked.
		mType             = typedArray.getInteger(R.styleable.UiRadioButton_radioType, TYPE_NORMAL);
		mainTitle         = typedArray.getText(R.styleable.UiRadioButton_maintitle);
		mainTitleWeight   = typedArray.getInteger(R.styleable.UiRadioButton_maintitleweight, 2);
		subTitle          = typedArray.getText(R.styleable.UiRadioButton_subtitleText);
		subTitleWeight    = typedArray.getInteger(R.styleable.UiRadioButton_subtitleweight, 1);
		dummyTitle        = typedArray.getText(R.styleable.UiRadioButton_dummyTitle);
		icon              = typedArray.getResourceId(R.styleable.UiRadioButton_image, 0);
		// An absent attribute yields WRAP_CONTENT. For example, android:layout_width="0dp" with a
		// weight reads as 0 and is turned into MATCH_PARENT for the inner row.
		width             = typedArray.getLayoutDimension(R.styleable.UiRadioButton_android_layout_width, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(width == 0){
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		height            = typedArray.getLayoutDimension(R.styleable.UiRadioButton_android_layout_height, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(height == 0){
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		isForceResizable  = typedArray.getBoolean(R.styleable.UiRadioButton_forceResizable, false);
		enabled           = typedArray.getBoolean(R.styleable.UiRadioButton_android_enabled, true);
		checked           = typedArray.getBoolean(R.styleable.UiRadioButton_android_checked, false);
	}
	finally{
		// Recycling in finally returns the TypedArray even if a read throws.
		typedArray.recycle();
	}
	
	// The XML path builds immediately and registers no attach listener. setTitleWeight, setIcon
	// and setForceResize therefore have no effect on a button inflated from XML.
	init(context, mainTitle, subTitle, dummyTitle, mainTitleWeight, subTitleWeight, icon, width, height, isForceResizable, enabled, checked);
}

/**
 * 初期化
 * @param context          コンテキスト
 * @param mainTitle        メインタイトルに設定する文字列
 * @param subTitle         サブタイトルに設定する文字列
 * @param dummyTitle       一時的に保持する文字列
 * @param mainTitleWeight  メインタイトルの重み
 * @param subTitleWeight   サブタイトルの重み
 * @param icon             使用するアイコンのリソースID
 * @param widthSpec        横幅のWrapContent or MatchParent
 * @param heightSpec       縦幅のWrapContent or MatchParent
 * @param isForceResizable 強制的にリサイズするかどうか
 * @param enabled          有効かどうか
 * @param checked          checkされているかどうか
 */
private void init(Context context,
				  CharSequence mainTitle, CharSequence subTitle, CharSequence dummyTitle,
				  int mainTitleWeight, int subTitleWeight, int icon, int widthSpec, int heightSpec,
				  boolean isForceResizable, boolean enabled, boolean checked) {
	Resources resources = getResources();
	
	int height = 0;

	// The type picks one row height, shared by the main-title frame and the subtitle. The three
	// small types use buttonSmallHeight, TYPE_MINI uses buttonMiniHeight, and every other value,
	// including unknown ones, uses buttonNormalHeight.
	switch (mType) {
		case TYPE_SMALL_LEFT:
		case TYPE_SMALL_CENTER:
		case TYPE_SMALL_RIGHT:
			height = resources.getDimensionPixelSize(R.dimen.buttonSmallHeight);
			break;
		case TYPE_MINI:
			height = resources.getDimensionPixelSize(R.dimen.buttonMiniHeight);
			break;
		default:
			height = resources.getDimensionPixelSize(R.dimen.buttonNormalHeight);
			break;
	}

	////////////////////////////////////////////////////////////
	// Layoutの作成
	////////////////////////////////////////////////////////////

	RelativeLayout layout = new RelativeLayout(context);
	
	// radiobuttonを設定

	ImageView dummy = new ImageView(context);
	// This id is the anchor for the radio button's ALIGN_BOTTOM rule, and setRadioButtonType finds
	// the image again by it.
	dummy.setId(R.id.control_radiobutton_dummy);
	// This image is replaced by the type switch below, except for TYPE_NORMAL and unlisted types.
	dummy.setImageResource(R.drawable.control_button_normal_tab);
	// INVISIBLE, unlike GONE, keeps the image's measured size. Its drawable can then set how far
	// down the radio button reaches, without being drawn.
	dummy.setVisibility(View.INVISIBLE);
	RelativeLayout.LayoutParams dummyLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	layout.addView(dummy,dummyLayoutParam);

	mRadioButton = new RadioButton(context);
	// With no id, the framework neither saves nor restores this RadioButton's own state. The
	// checked state is kept only through mChecked and setChecked.
	mRadioButton.setId(View.NO_ID);
	mRadioButton.setBackgroundResource(R.drawable.control_button_normal_tab);
	
	// The check mark is removed so that only the background drawable shows. API 23 and later
	// accept 0 here; older releases get the clear drawable instead.
	if(Build.VERSION.SDK_INT >= 23) {
		mRadioButton.setButtonDrawable(0);//marshmallow以降
	}else{
		mRadioButton.setButtonDrawable(R.drawable.clear);
	}
	
	// RelativeLayout resolves anchor ids among its siblings at measure time. These rules can
	// therefore name control_button_base even though that row is added to the layout afterwards.
	LayoutParams radioButtonLayoutParam = new LayoutParams(UiRadioButton.LayoutParams.MATCH_PARENT, UiRadioButton.LayoutParams.WRAP_CONTENT);
	// 上端揃えはmarshmallow以降のみ
	if(Build.VERSION.SDK_INT >= 23) {
		// The top is aligned with the title row only on API 23 and later. Left and right always
		// follow the row, and the bottom follows the sizing image.
		radioButtonLayoutParam.addRule(ALIGN_TOP, R.id.control_button_base);	
	}
	radioButtonLayoutParam.addRule(ALIGN_LEFT, R.id.control_button_base);
	radioButtonLayoutParam.addRule(ALIGN_RIGHT, R.id.control_button_base);
	radioButtonLayoutParam.addRule(ALIGN_BOTTOM,R.id.control_radiobutton_dummy);

	mRadioButton.setPadding(0, 0, 0, 0);
	layout.addView(mRadioButton,radioButtonLayoutParam);
	
	// Buttonと同じようなレイアウトの作成
	// タイトルテキスト、アイコンを表示する
	LinearLayout buttonLayout = new LinearLayout(context);
	// This id is the anchor that the radio button's ALIGN_TOP, ALIGN_LEFT and ALIGN_RIGHT rules
	// refer to.
	buttonLayout.setId(R.id.control_button_base);
	buttonLayout.setBackgroundResource(0);
	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

	// The row takes the requested width and height, after 0 has been mapped, and is centred
	// vertically over the radio background.
	LayoutParams layoutParams = new LayoutParams(widthSpec, heightSpec);
	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	
	// メインタイトル作成
	FrameLayout mainTitleLayout = new FrameLayout(context);
	// With a 0 width, LinearLayout shares the row's spare width by weight. For example, with
	// weights 2 and 1 and 300 px free, the main title gets 200 px and the subtitle 100 px. A GONE
	// subtitle takes no share.
	LinearLayout.LayoutParams mainTitleLayoutParam = new LinearLayout.LayoutParams(0, height);
	mainTitleLayoutParam.weight = mainTitleWeight;
	mainTitleLayoutParam.gravity = Gravity.CENTER;
	
	// サブタイトルはチェックボックス系のタイプでのみ表示する
	CharSequence visibleSubTitle = null;

	// アイコンが設定されている場合はアイコンを配置
	LinearLayout iconLayout = null;
	FrameLayout.LayoutParams iconLayoutParam = null;
	// With an icon, the icon and the main title sit together in a centred horizontal LinearLayout.
	// visibleSubTitle then stays null, so the subtitle is hidden whatever text was given.
	if (icon != 0){
		iconLayout = new LinearLayout(context);
		iconLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLayoutParam.gravity = Gravity.CENTER;
		
		// アイコンメイン
		int verticalSpace = resources.getDimensionPixelSize(R.dimen.iconPadding);
		int iconSize = resources.getDimensionPixelSize(R.dimen.iconHeight);
		
		mIconView = new ImageView(context);
		mIconView.setImageResource(icon);
		mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LinearLayout.LayoutParams iconLayoutParam2 = new LinearLayout.LayoutParams(iconSize, iconSize);
		// iconPadding is applied above and below the icon only, and the icon is scaled to fit an
		// iconHeight square.
		iconLayoutParam2.setMargins(0, verticalSpace, 0, verticalSpace);
		iconLayout.addView(mIconView, iconLayoutParam2);
	}

	// テキスト部分を作成
	mMainTitleView = new UiTextView(context);
	mMainTitleView.setId(R.id.control_button_maintitle);
	mMainTitleView.setEnabledColor(ColorUtils.textStandard());
	mMainTitleView.setEllipsize(TextUtils.TruncateAt.END);
	mMainTitleView.setSingleLine(true);
	mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
	mMainTitleView.setBackgroundResource(0);
	if(icon != 0) {
		LinearLayout.LayoutParams mainTitleLayoutParam2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainTitleLayoutParam2.gravity = Gravity.CENTER_VERTICAL;
		// The title counts as resizable when forced, or whenever the width is anything other than
		// WRAP_CONTENT. The subtitle below uses the same rule.
		mMainTitleView.setResizable(isForceResizable ? true : (widthSpec != ViewGroup.LayoutParams.WRAP_CONTENT));
		iconLayout.addView(mMainTitleView, mainTitleLayoutParam2);
		mainTitleLayout.addView(iconLayout, iconLayoutParam);
	}
	else{
		FrameLayout.LayoutParams mainTitleLayoutParam3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainTitleLayoutParam3.gravity = Gravity.CENTER;

		// Only the checkbox-style types left-align the title, leave controlSpace to its right, and
		// let a subtitle be shown.
		switch (mType) {
		case TYPE_WITHCHECKBOX:
		case TYPE_WITHSUBMENU_AND_CHECKBOX:
		case TYPE_WITHCHECKBOX_TOP:
		case TYPE_WITHCHECKBOX_MID:
		case TYPE_WITHCHECKBOX_BOTTOM:
		case TYPE_WITHSUBMENU_AND_CHECKBOX_TOP:
		case TYPE_WITHSUBMENU_AND_CHECKBOX_MID:
		case TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM:
		{
			mainTitleLayoutParam3.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			mainTitleLayoutParam3.rightMargin = resources.getDimensionPixelSize(R.dimen.controlSpace);
			visibleSubTitle = subTitle;
			break;
		}	
		default:
			mainTitleLayoutParam3.gravity = Gravity.CENTER;
		}
		
		mMainTitleView.setResizable(isForceResizable ? true : (widthSpec != ViewGroup.LayoutParams.WRAP_CONTENT));
		mainTitleLayout.addView(mMainTitleView, mainTitleLayoutParam3);
	}
	
	// The placeholder title is INVISIBLE, so its text still takes space in the title frame without
	// being drawn. Unlike the main title, its resizable flag ignores isForceResizable.
	mDummyTitleView = new UiTextView(context);
	mDummyTitleView.setId(R.id.control_radiobutton_title_dummy);
	mDummyTitleView.setVisibility(View.INVISIBLE);
	mDummyTitleView.setEllipsize(TextUtils.TruncateAt.END);
	mDummyTitleView.setGravity(Gravity.CENTER);
	mDummyTitleView.setSingleLine(true);
	mDummyTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
	mDummyTitleView.setBackgroundResource(0);
	mDummyTitleView.setResizable(widthSpec != ViewGroup.LayoutParams.WRAP_CONTENT);

	FrameLayout.LayoutParams dummyLayoutParams2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	if (icon != 0) {
		// When there is an icon, the placeholder is shifted right by iconHeight, the width of the
		// icon square.
		dummyLayoutParams2.setMargins(resources.getDimensionPixelSize(R.dimen.iconHeight), 0, 0, 0);
	}
	mainTitleLayout.addView(mDummyTitleView, dummyLayoutParams2);
	
	buttonLayout.addView(mainTitleLayout, mainTitleLayoutParam);
	
	// サブタイトル作成
	mSubTitleView = new UiTextView(context);
	mSubTitleView.setId(R.id.control_button_subtitle);
	mSubTitleView.setEnabledColor(ColorUtils.textStandard());
	mSubTitleView.setEllipsize(TextUtils.TruncateAt.END);
	mSubTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	mSubTitleView.setSingleLine(true);
	mSubTitleView.setBackgroundResource(0);
	LinearLayout.LayoutParams subTitleLayoutParam = new LinearLayout.LayoutParams(0, height);
	subTitleLayoutParam.weight = subTitleWeight;

	mSubTitleView.setResizable(isForceResizable ? true : (widthSpec != ViewGroup.LayoutParams.WRAP_CONTENT));
	buttonLayout.addView(mSubTitleView, subTitleLayoutParam);
	
	// The row is added after the radio button, so it is drawn above the radio background.
	layout.addView(buttonLayout, layoutParams);
	
	// 自分自身に追加
	addView(layout);

	////////////////////////////////////////////////////////////
	// 分岐処理
	////////////////////////////////////////////////////////////
	
	// ワーク
	int leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
	// These defaults remain for TYPE_NORMAL, the page types, the plain
	// LEFT/CENTER/RIGHT/TOP/MID/BOTTOM types and any unknown value. Each case overrides only the
	// side it names.
	int rightSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginRight);
	
	switch (mType) {
	// For example, TYPE_SMALL_LEFT pads the row by mainTitleMarginLeft + buttonSmallTitleOffset on
	// the left and keeps mainTitleMarginRight on the right.
	case TYPE_SMALL_LEFT: // TabButton(小)（左）
		leftSpace  = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		leftSpace  += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_small_left);
		dummy.setImageResource(R.drawable.button_small_left);
		break;
	case TYPE_SMALL_CENTER: // TabButton(小)（中）
		leftSpace  = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		mRadioButton.setBackgroundResource(R.drawable.control_button_small_center);
		dummy.setImageResource(R.drawable.button_small_center);
		break;
	case TYPE_SMALL_RIGHT: // TabButton(小)（右）
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		rightSpace += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_small_right);
		dummy.setImageResource(R.drawable.button_small_right);
		break;
	case TYPE_WITHCHECKBOX:	// CheckBox状ボタン（単一）
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_one);
		dummy.setImageResource(R.drawable.control_button_withcheckbox_one);
		break;
	case TYPE_WITHSUBMENU_AND_CHECKBOX:	// CheckBox＋サブメニュー状ボタン
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox);
		dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox);
		rightSpace = resources.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
		break;
	case TYPE_WITHSUBMENU_AND_CHECKBOX_TOP:	// CheckBox＋サブメニュー状ボタン(配置 : 上)
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_top);
		dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_top);
		rightSpace = resources.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
		break;
	case TYPE_WITHSUBMENU_AND_CHECKBOX_MID:	// CheckBox＋サブメニュー状ボタン(配置 : 中)
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_mid);
		dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_mid);
		rightSpace = resources.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
		break;
	case TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM:	// CheckBox＋サブメニュー状ボタン(配置 : 下)
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_bottom);
		dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_bottom);
		rightSpace = resources.getDimensionPixelSize(R.dimen.subTitleMarginRightWithSubMenu);
		break;
	case TYPE_MINI:
		leftSpace	= resources.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
		rightSpace	= resources.getDimensionPixelSize(R.dimen.buttonMiniTitleMargin);
		mRadioButton.setBackgroundResource(R.drawable.control_button_mini_tab);
		dummy.setImageResource(R.drawable.control_button_mini_tab);
		break;
	case TYPE_ROUND_LEFT:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		leftSpace += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_left);
		dummy.setImageResource(R.drawable.button_tab_round_left);
		break;
	case TYPE_ROUND_CENTER:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_center);
		dummy.setImageResource(R.drawable.button_tab_round_center);
		break;
	case TYPE_ROUND_RIGHT:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		rightSpace += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_right);
		dummy.setImageResource(R.drawable.button_tab_round_right);
		break;
	case TYPE_ROUND_LEFT_PINK:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		leftSpace += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_left_pink);
		dummy.setImageResource(R.drawable.button_tab_round_left_pink);
		// This pink title colour holds only while unchecked. The setChecked call at the end of
		// init switches the pink types' title to black when checked.
		mMainTitleView.setEnabledColor(resources.getColor(R.color.button_header_pink));
		break;
	case TYPE_ROUND_CENTER_PINK:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_center_pink);
		dummy.setImageResource(R.drawable.button_tab_round_center_pink);
		mMainTitleView.setEnabledColor(resources.getColor(R.color.button_header_pink));
		break;
	case TYPE_ROUND_RIGHT_PINK:
		leftSpace = resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeft);
		rightSpace += resources.getDimensionPixelSize(R.dimen.buttonSmallTitleOffset);
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_round_right_pink);
		dummy.setImageResource(R.drawable.button_tab_round_right_pink);
		mMainTitleView.setEnabledColor(resources.getColor(R.color.button_header_pink));
		break;
	//チェック状ボタン(上)
	case TYPE_WITHCHECKBOX_TOP:
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_top);
		dummy.setImageResource(R.drawable.control_button_withcheckbox_top);
		break;
	//チェック状ボタン(中)
	case TYPE_WITHCHECKBOX_MID:
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_mid);
		dummy.setImageResource(R.drawable.control_button_withcheckbox_mid);
		break;
	//チェック状ボタン(下)
	case TYPE_WITHCHECKBOX_BOTTOM:
		leftSpace	= resources.getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
		mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_bottom);
		dummy.setImageResource(R.drawable.control_button_withcheckbox_bottom);
		break;
	case TYPE_LEFT:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_left);
		dummy.setImageResource(R.drawable.button_tab_left);
		break;
	case TYPE_CENTER:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_center);
		dummy.setImageResource(R.drawable.button_tab_center);
		break;
	case TYPE_RIGHT:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_right);
		dummy.setImageResource(R.drawable.button_tab_right);
		break;
	case TYPE_TOP:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_top);
		dummy.setImageResource(R.drawable.button_v_top);
		break;
	case TYPE_MID:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_mid);
		dummy.setImageResource(R.drawable.button_v_mid);
		break;
	case TYPE_BOTTOM:
		mRadioButton.setBackgroundResource(R.drawable.control_button_tab_bottom);
		dummy.setImageResource(R.drawable.button_v_bottom);
		break;
	case TYPE_WITHPAGE_LEFT:
		mRadioButton.setBackgroundResource(R.drawable.control_button_withpage_left);
		dummy.setImageResource(R.drawable.button_tab_left);
		break;
	case TYPE_WITHPAGE_CENTER:
		mRadioButton.setBackgroundResource(R.drawable.control_button_withpage_center);
		dummy.setImageResource(R.drawable.button_tab_center);
		break;
	case TYPE_WITHPAGE_RIGHT:
		mRadioButton.setBackgroundResource(R.drawable.control_button_withpage_right);
		dummy.setImageResource(R.drawable.button_tab_right);
		break;
	}

	
	// Only the left and right padding vary by type; top and bottom are always 0.
	buttonLayout.setPadding(leftSpace, 0, rightSpace, 0);
	
	setMainTitle(mainTitle);
	
	// visibleSubTitle is non-null only for checkbox types without an icon that were given a
	// subtitle. In every other case the subtitle view is GONE, and its weight share goes to the
	// main title.
	if (visibleSubTitle != null) {
		setSubTitle(visibleSubTitle);
	}
	else{
		if (null != mSubTitleView) {
			mSubTitleView.setVisibility(View.GONE);
		}
	}
	
	if(dummyTitle != null){
		setDummyTitle(dummyTitle);
	}
	
	// setEnabled re-applies mChecked to the radio button, and in the XML path mChecked is still
	// false at this point. setChecked must therefore run afterwards, or the requested checked
	// state would be lost.
	setEnabled(enabled);

	// 最後にチェック状態を設定
	setChecked(checked);

	// クリックのリスナーを登録
	mRadioButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The submenu types skip the listener here because their touch listener fires it only
			// for releases right of the checkbox. The group check below runs for every type.
			switch (mType) {
			case TYPE_WITHSUBMENU_AND_CHECKBOX:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_TOP:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_MID:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM:
				break;
			default:
				if(mListener != null) {
					mListener.onClick(getId());
				}
				break;
			}
			
			// Tapping the radio button makes a UiRadioGroup parent check this view's id.
			if(getParent() instanceof UiRadioGroup){
				UiRadioGroup group = (UiRadioGroup)getParent();
				if(group != null){
					group.check(getId());
				}
			}
		}
	});
	
	mRadioButton.setOnTouchListener(new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the release of a touch is examined. All other actions fall through to the
			// RadioButton's normal handling.
			if(event.getAction() != MotionEvent.ACTION_UP){
				return false;
			}
			
			switch (mType) {
			case TYPE_WITHSUBMENU_AND_CHECKBOX:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_TOP:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_MID:
			case TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM:
				break;
			default:
				return false;
			}
			
			float x = event.getX();
			float y = event.getY();
			
			// The width of the checkbox area is taken to be the checkbox-type left title margin.
			int checkboxWidth = getResources().getDimensionPixelSize(R.dimen.mainTitleMarginLeftWithCheckBox);
			
			// For example, with a 48 px margin and a 300 px wide button, a release at x = 100
			// fires the listener, while one at x = 20 only checks the radio. The bounds are this
			// view's size.
			if(x > checkboxWidth && x < getWidth() && y > 0 && y < getHeight()){
				if(mListener != null) {
					mListener.onClick(getId());
				}
			}
			
			// Returning false lets the RadioButton still process the touch, so its click and group
			// check still run.
			return false;
		}
	});
}

/**
 * Only the eight checkbox-style types are handled; others change nothing. mType, padding and title
 * layout are left unchanged. It needs the layout to be built already, since it uses mRadioButton
 * and the dummy image.
 */
public void setRadioButtonType(int type) {
	ImageView dummy = (ImageView)findViewById(R.id.control_radiobutton_dummy);
	
	switch (type) {
		case TYPE_WITHCHECKBOX:	// CheckBox状ボタン（単一）
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_one);
			dummy.setImageResource(R.drawable.control_button_withcheckbox_one);
			break;
		}
		case TYPE_WITHSUBMENU_AND_CHECKBOX:	// CheckBox＋サブメニュー状ボタン
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox);
			dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox);
			break;
		}
		case TYPE_WITHSUBMENU_AND_CHECKBOX_TOP:	// CheckBox＋サブメニュー状ボタン(配置 : 上)
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_top);
			dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_top);
			break;
		}
		case TYPE_WITHSUBMENU_AND_CHECKBOX_MID:	// CheckBox＋サブメニュー状ボタン(配置 : 中)
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_mid);
			dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_mid);
			break;
		}
		case TYPE_WITHSUBMENU_AND_CHECKBOX_BOTTOM:	// CheckBox＋サブメニュー状ボタン(配置 : 下)
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withsubmenu_and_checkbox_bottom);
			dummy.setImageResource(R.drawable.control_button_withsubmenu_and_checkbox_bottom);
			break;
		}	
		//チェック状ボタン(上)
		case TYPE_WITHCHECKBOX_TOP:
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_top);
			dummy.setImageResource(R.drawable.control_button_withcheckbox_top);
			break;
		}
		//チェック状ボタン(中)
		case TYPE_WITHCHECKBOX_MID:
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_mid);
			dummy.setImageResource(R.drawable.control_button_withcheckbox_mid);
			break;
		}
		//チェック状ボタン(下)
		case TYPE_WITHCHECKBOX_BOTTOM:
		{
			mRadioButton.setBackgroundResource(R.drawable.control_button_withcheckbox_bottom);
			dummy.setImageResource(R.drawable.control_button_withcheckbox_bottom);
			break;
		}
	}
}

/**
 * ボタンが押されたときに呼ばれるリスナーを設定
 * @param listener 登録するリスナー
 */
public void setOnClickListener(OnClickedListener listener){
	// This overload takes the custom OnClickedListener, not View.OnClickListener. It replaces any
	// previous listener, and null stops notifications.
	mListener = listener;
}

@Override
protected Parcelable onSaveInstanceState() {
	// The superclass state is wrapped in a Bundle under "parent" next to the placeholder title.
	// Main title, subtitle and checked state are not saved here.
	Parcelable parcelable = super.onSaveInstanceState();
	Bundle bundle = new Bundle();
	bundle.putParcelable("parent", parcelable);
	bundle.putCharSequence("dummyTitle", mDummyTitle);
	return bundle;
}

@Override
protected void onRestoreInstanceState(Parcelable state) {
	// The state must be the Bundle produced by onSaveInstanceState above. Its "parent" entry is
	// unwrapped before passing it to the superclass.
	Bundle bundle = (Bundle) state;
	Parcelable parcelable = bundle.getParcelable("parent");
	super.onRestoreInstanceState(parcelable);
	CharSequence dummyTitle = bundle.getCharSequence("dummyTitle");
	if (dummyTitle != null) {
		setDummyTitle(dummyTitle);
	}
}

/**
 * メインタイトルのテキストを設定
 * 
 * @param title メインタイトルに設定する文字列
 */
public void setMainTitle(CharSequence title) {
	
	// Before the build, only the field is set. The deferred-build path then passes mMainTitle to
	// init as the initial title.
	if (null != mMainTitleView) {
		mMainTitleView.setText(title);
	}
	mMainTitle = title;
}
/**
 * These fields hold the last text given to each setter, whether or not the views exist yet. The
 * deferred build reads mMainTitle, mSubTitle and mDummyTitle.
 */
private CharSequence mMainTitle;
private CharSequence mSubTitle;
private CharSequence mDummyTitle;

/**
 * サブタイトルのテキストを設定
 * 
 * @param title サブタイトルに設定する文字列
 */
public void setSubTitle(CharSequence title) {
	if (null != mSubTitleView) {
		// A null title hides the subtitle (GONE), so its weight share goes to the main title.
		// Non-null text shows it and calls resize.
		if (title != null) {
			mSubTitleView.setText(title);
			mSubTitleView.setVisibility(View.VISIBLE);
			mSubTitleView.resize();
		}
		else{
			mSubTitleView.setVisibility(View.GONE);
		}
	}
	// Stored even before the build, but init shows a stored subtitle only for the checkbox-style
	// types without an icon.
	mSubTitle = title;
}

/** 
 * メインタイトルとサブタイトルの大きさの比を設定
 * 
 * @param mainTitleWeight メインタイトルの大きさの比
 * @param subTitleWeight  サブタイトルの大きさの比
 */
public void setTitleWeight(int mainTitleWeight, int subTitleWeight) {
	// The weights are read only by the deferred build at attach time. Changing them after the
	// layout exists does not re-weight the views.
	mMainTitleWeight = mainTitleWeight;
	mSubTitleWeight  = subTitleWeight;
}

/**
 * 自身を強制的にリサイズするかどうか設定
 * 
 * @param isForceResize  強制的にリサイズする場合true
 */
public void setForceResize(boolean isForceResize) {
	// Like the weights, this flag takes effect only if it is set before the deferred build runs.
	mForceResizable = isForceResize;
}

/**
 * アイコンを設定
 * 
 * @param resId R.drawable.*
 */
public void setIcon(int resId) {
	// The icon resource is read only by the deferred build. 0, the default, means no icon.
	mIcon = resId;
}
/**
 * Holds the icon resource id for the attach-time build.
 */
private int mIcon;

/**
 * チェック状態を設定
 * @param checked 設定したいチェック状態
 */
public void setChecked(boolean checked){
	// Before the build, only mChecked is recorded. isChecked and the deferred init then pick it
	// up.
	if (null != mRadioButton) {
		mRadioButton.setChecked(checked);
		mChecked = checked;
		
		// The pink types show a black title when checked and a pink one when unchecked. Every
		// other type keeps its enabled colour, and only the disabled colour and the weight change.
		switch (mType) {
		case TYPE_ROUND_LEFT_PINK:
		case TYPE_ROUND_CENTER_PINK:
		case TYPE_ROUND_RIGHT_PINK:
			int color = Color.BLACK;
			if (!checked) {
				color = getResources().getColor(R.color.button_header_pink);
			}
			mMainTitleView.setEnabledColor(color);
			mMainTitleView.setEnabled(mMainTitleView.isEnabled());
			break;
		default:
			// When checked, the disabled colour becomes black and the title is bold only while
			// enabled. When unchecked, the title is bold with a light-grey disabled colour.
			if(checked){
				mMainTitleView.setDisabledColor(Color.BLACK);
				if (mEnabled) {
					mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				}
				else{
					mMainTitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
			}
			else{
				mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				mMainTitleView.setDisabledColor(Color.LTGRAY);
			}
			mMainTitleView.setEnabled(mMainTitleView.isEnabled());
			break;
		}
		
		// Only checking, never unchecking, is forwarded to a UiRadioGroup parent, with this view's
		// id.
		if(checked && getParent() instanceof UiRadioGroup){
			UiRadioGroup group = (UiRadioGroup)getParent();
			if(group != null){
				group.check(getId());
			}
		}
	}
	else{
		mChecked = checked;
	}
}

/** 
 * チェック状態を取得
 */
public boolean isChecked(){
	// Once built, the RadioButton's own state is reported. This can differ from mChecked while the
	// button is disabled, because setEnabled(false) clears the radio but keeps mChecked.
	if (null != mRadioButton) {
		return mRadioButton.isChecked();
	}
	else{
		return mChecked;
	}
}


/**
 * Does not call super, so the container's own View flag is left as it was; isEnabled reads the
 * radio button or mEnabled instead. For example, disabling a checked button unchecks the radio but
 * keeps mChecked true, and re-enabling checks it again.
 */
@Override
public void setEnabled(boolean isEnabled) {
	// 有効フラグの設定
	if (null != mRadioButton) {
		mRadioButton.setEnabled(isEnabled);
		// A disabled button never shows as checked. The remembered mChecked decides the state once
		// it is enabled again.
		mRadioButton.setChecked(isEnabled ? mChecked : false);
	}
	
	// メインタイトルの設定
	if (null != mMainTitleView) {
		// mMainTitleView is created only after mRadioButton inside init, so the radio button
		// exists whenever this block runs. Title styling follows the radio's state just set above.
		if(mRadioButton.isChecked()){
			mMainTitleView.setDisabledColor(Color.BLACK);
			if (isEnabled) {
				mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			}
			else{
				mMainTitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
		}
		else{
			mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			mMainTitleView.setDisabledColor(Color.LTGRAY);
		}
		mMainTitleView.setEnabled(isEnabled);
	}
	
	// サブタイトルの設定
	if (null != mSubTitleView) {
		mSubTitleView.setEnabled(isEnabled);
	}
	
	// フラグの設定
	mEnabled = isEnabled;
}

@Override
public boolean isEnabled() {
	// Before the build, mEnabled is returned, so the deferred build starts with any enabled state
	// set earlier.
	if (null != mRadioButton) {
		return mRadioButton.isEnabled();
	}
	else{
		return mEnabled;
	}
}

/** 
 * 現在設定されているメインタイトルを取得
 */
public CharSequence getMainTitle() {
	return mMainTitle;
}

/** 
 * dummyタイトルを設定
 */
public void setDummyTitle(CharSequence title) {
	// Before the build, only the field is kept, and it is passed to init when the view attaches.
	// The same path restores it from saved state.
	if(null != mDummyTitleView){
		mDummyTitleView.setText(title);
	}
	mDummyTitle = title;
}

public CharSequence getDummyTitle(){
	return mDummyTitle;
}

/**
 * radiobuttonの実幅を取得
 * @return 実幅（radiobutton未作成の場合は0）
 */
public int getRadioButtonWidth(){
	// Returns 0 before the build, and also before the radio button has been measured.
	if (null != mRadioButton) {
		return mRadioButton.getMeasuredWidth();
	}
	else {
		return 0;
	}
}
} //class
