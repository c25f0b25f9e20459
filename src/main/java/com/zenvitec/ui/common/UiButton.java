/*
 * Builds a composite button: a horizontal base layout holding a bold main title, then one
 * accessory (subtitle, two-colour ink swatch or image), and an optional invisible right spacer,
 * all styled by an integer type code. The XML constructor builds the views at once, while the type
 * constructor waits for the first attach so that setters called before then can shape the build.
 * Clicks, long clicks and touches land on the base layout and are forwarded to the listeners
 * stored here, with this UiButton as the source. Selected and enabled state live on the base once
 * it exists and are saved through a small Parcelable.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;

public class UiButton extends RelativeLayout {
    // Button Type
    public static final int TYPE_NORMAL		= 0;
    /**
     * Type codes are read only by the switches in init, so a change of mType after init has no
     * visible effect.
     */
    public static final int TYPE_WITHSUBMENU	= 1;
    public static final int TYPE_WITHCHECKBOX	= 2;
    public static final int TYPE_SUB		= 3;
    public static final int TYPE_MINI		= 4;
    public static final int TYPE_BLUE		= 5;
    public static final int TYPE_PURPLE		= 6;
    public static final int TYPE_INAPPPURCHASE  = 7;
    public static final int TYPE_NORMAL_BLUE    = 8;
    public static final int TYPE_SUB_PINK	= 9;
    public static final int TYPE_NORMAL_RED	= 10;
    public static final int TYPE_ACCORDION	= 11;
    public static final int TYPE_ACCORDION_INKCOLOR	= 12;
    public static final int TYPE_WITHSUB_TOP	= 13;
    public static final int TYPE_WITHSUB_MID	= 14;
    public static final int TYPE_WITHSUB_BOTTOM	= 15;
    public static final int TYPE_ACCORDION_IMAGE= 16;
    public static final int TYPE_MENU		= 17;

	/**
	 * Values for mMainTitleGravity; any other value falls back to left alignment in init.
	 */
	public static final int MAINTITLEGRAVITY_LEFT	= 0;
	public static final int MAINTITLEGRAVITY_RIGHT	= 1;
	public static final int MAINTITLEGRAVITY_CENTER_HORIZONTAL = 2;

	/**
	 * Set by setOnClickListener without calling super, so clicks reach it only through the base
	 * layout's own click handler.
	 */
	private View.OnClickListener mListener;
	private View.OnLongClickListener mLongListener = null;
	private View.OnTouchListener mTouchListener = null;
	private LinearLayout mButtonBase = null;
	private UiTextView mMainTitleView = null;
	private UiTextView mSubTitleView = null;
	private UiInkColorView mInkColorView = null;
	private ImageView mImageView = null;
	/**
	 * The bitmap last passed to setImage; it is recycled when a later bitmap replaces it.
	 */
	private Bitmap mImageBitmap = null;
	private boolean mEnabled = true;
	private boolean mSelected = false;
	/**
	 * Marks the checkbox as indeterminate; the next click on a TYPE_WITHCHECKBOX button clears it
	 * and forces the selected state.
	 */
	private boolean mUnknown = false;
	private int mType = TYPE_NORMAL;
	private CharSequence mMainTitle = null;
	private CharSequence mSubTitle = null;
	private int mMainTitleWeight = 2;
	private int mSubTitleWeight = 1;
	private int mButtonPaddingRight = 0;
	private int mMinWidth = 0;
	private int mMainTitleGravity = MAINTITLEGRAVITY_LEFT;
	/**
	 * -1 means no override, so the type's margin is used; 0 or more replaces that margin in init.
	 */
	private int mTitlePaddingLeft = -1;
	private int mTitlePaddingRight = -1;
	private boolean mForceResizable = false;
	/**
	 * Corner radius in pixels, read by the inner ink swatch view for both of its rounded
	 * rectangles.
	 */
	private int mRoundRadius = 5;
	private float mDefSize;

    /**
     * No views exist after this constructor; the setters such as setTitleWeight, setMinWidth or
     * setTitlePadding only take effect if called before the button is first attached.
     */
    public UiButton(int type, Context context) {
        super(context);
        mType = type;
		// The anonymous listener reads and writes fields through this alias.
		final UiButton self = this;

		// Views are built once the button is attached and its layout params are known
		self.addOnAttachStateChangeListener(new UiButton.OnAttachStateChangeListener(){
			@Override
			public void onViewAttachedToWindow( View v ){
				// Layout params are assigned by the parent before attach, so their width and
				// height become the base layout's size.
				ViewGroup.LayoutParams param = self.getLayoutParams();
				int w = param.width;
				int h = param.height;
				// A width of 0, as used with layout weights, is turned into MATCH_PARENT and a
				// height of 0 into WRAP_CONTENT before init sees them.
				if( w == 0 ){
					w = LayoutParams.MATCH_PARENT;
				}
				if( h == 0 ){
					h = LayoutParams.WRAP_CONTENT;
				}
				// This runs on every attach, but the base view is built only on the first one.
				if( self.mButtonBase == null ){
					// isEnabled and isSelected still return the stored fields here because
					// mButtonBase is null, so state set before attach carries into init.
					self.init( self.getContext(), self.mMainTitle, self.mSubTitle, self.mMainTitleWeight, self.mSubTitleWeight, w, h, self.mMinWidth, self.mButtonPaddingRight, self.mMainTitleGravity, self.mTitlePaddingLeft, self.mTitlePaddingRight, self.mForceResizable, self.isEnabled(), self.isSelected() );
				}
			}
			@Override
			public void onViewDetachedFromWindow( View v ){
			}
		});
	}

    /**
     * Unlike the type constructor, this one builds all child views immediately from the XML
     * attributes.
     */
    public UiButton( Context context, AttributeSet attrs) {
        super(context, attrs);
        // With null attrs, as passed by the single-argument constructor, every lookup below
        // returns its default.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UiButton);
		CharSequence mainTitle;
		int mainTitleWeight;
		CharSequence subTitle;
		int subTitleWeight;
		int width;
		int height;
		int minWidth;
		boolean enabled;
		boolean selected;
		int buttonPaddingRight;
		int mainTitleGravity;
		int titlePaddingLeft;
		int titlePaddingRight;
		boolean forceResizable;

		try {
			// The type comes from a custom integer attribute and must match one of the TYPE_
			// constants; unknown values fall into each switch's default branch.
			mType = ta.getInteger(R.styleable.UiButton_type, TYPE_NORMAL);
			mainTitle = ta.getText(R.styleable.UiButton_maintitle);
			mainTitleWeight = ta.getInteger(R.styleable.UiButton_maintitleweight, 2);
			subTitle = ta.getText(R.styleable.UiButton_subtitle);
			subTitleWeight = ta.getInteger(R.styleable.UiButton_subtitleweight, 1);
			// A missing layout_width means WRAP_CONTENT, which also makes the title views
			// non-resizable unless forceResizable is set.
			width = ta.getLayoutDimension(R.styleable.UiButton_android_layout_width, LayoutParams.WRAP_CONTENT);
			if( width == 0 ){
				width = LayoutParams.MATCH_PARENT;
			}

			height = ta.getLayoutDimension(R.styleable.UiButton_android_layout_height, LayoutParams.WRAP_CONTENT);
			if( height == 0 ){
				height = LayoutParams.WRAP_CONTENT;
			}

			minWidth = ta.getLayoutDimension(R.styleable.UiButton_android_minWidth, 0);
			enabled = ta.getBoolean(R.styleable.UiButton_android_enabled, true);
			selected = ta.getBoolean(R.styleable.UiButton_android_selected, false);
			buttonPaddingRight = ta.getLayoutDimension(R.styleable.UiButton_android_paddingRight, 0);
			mainTitleGravity = ta.getLayoutDimension(R.styleable.UiButton_maintitlegravity, 0);
			// -1 defaults keep the type's own title margins unless the XML gives an explicit
			// padding.
			titlePaddingLeft = ta.getLayoutDimension(R.styleable.UiButton_titlePaddingLeft, -1);
			titlePaddingRight = ta.getLayoutDimension(R.styleable.UiButton_titlePaddingRight, -1);
			forceResizable = ta.getBoolean(R.styleable.UiButton_forceResizable, false);
		}
		finally {
			// Recycled in finally so the TypedArray is returned even if a lookup throws.
			ta.recycle();
		}

	    init( context, mainTitle, subTitle, mainTitleWeight, subTitleWeight, width, height, minWidth, buttonPaddingRight, mainTitleGravity, titlePaddingLeft, titlePaddingRight, forceResizable, enabled, selected );
	}

    /**
     * Delegates with null attributes, so all settings take their defaults and the type is
     * TYPE_NORMAL.
     */
    public UiButton(Context context) {
        this(context, null);
    }

    /**
     * Must run once per button: it creates the base and its children and adds the base to this
     * layout, so a second call would add a second base.
     */
    private void init(Context context, CharSequence mainTitle, CharSequence subTitle, int mainTitleWeight, int subTitleWeight, int width, int height, int minWidth, int buttonPaddingRight, int mainTitleGravity, int titlePaddingLeft, int titlePaddingRight, boolean forceResizable, boolean enabled, boolean selected) {
		Resources res = getResources();

		// Set Button Height
		int buttonHeight;
		// Height of the title and subtitle cells; mini and coloured header types get their own
		// dimension, every other type the normal one.
		switch( mType ){
		case TYPE_MINI:
			buttonHeight = res.getDimensionPixelSize( R.dimen.buttonMiniHeight );
			break;
		case TYPE_BLUE:
		case TYPE_PURPLE:
		case TYPE_INAPPPURCHASE:
			buttonHeight = res.getDimensionPixelSize( R.dimen.buttonColorHeight );
			break;
		case TYPE_NORMAL:
		case TYPE_WITHCHECKBOX:
		case TYPE_NORMAL_BLUE:
		case TYPE_NORMAL_RED:
		default:
			buttonHeight = res.getDimensionPixelSize( R.dimen.buttonNormalHeight );
			break;
		}

		// Set Button MinWidth
		switch( mType ){
		// A minimum width of 0 means unset, so only normal and sub families get a default; other
		// types keep 0 and can shrink freely.
		case TYPE_NORMAL:
		case TYPE_NORMAL_BLUE:
		case TYPE_NORMAL_RED:
			if( minWidth == 0 ){
				minWidth = res.getDimensionPixelSize( R.dimen.buttonNormalMinWidth );
			}
			break;
		case TYPE_SUB:
		case TYPE_SUB_PINK:
			if( minWidth == 0 ){
				minWidth = res.getDimensionPixelSize( R.dimen.buttonSubMinWidth );
			}
			break;
		default:
			break;
		}

		// Base
		mButtonBase = new LinearLayout(context);
		// Clickable so that it receives the taps that are forwarded to mListener below.
		mButtonBase.setClickable(true);
		// Centred vertically so a base shorter than this layout sits in its middle.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);

		mButtonBase.setId(R.id.control_button_base);
		mButtonBase.setOrientation(LinearLayout.HORIZONTAL);
		mButtonBase.setMinimumWidth(minWidth);
		mButtonBase.setBackgroundResource(R.drawable.control_button_normal);

		// MainTitle
		mMainTitleView = new UiTextView(context);
		// The title takes pressed, selected and enabled state from the base, so colour state lists
		// on it follow the base.
		mMainTitleView.setDuplicateParentStateEnabled(true);
		// Captured before any size change is applied to the title.
		mDefSize = mMainTitleView.getTextSize();

		mMainTitleView.setId(R.id.control_button_maintitle);
		mMainTitleView.setEnabledColor(ColorUtils.textStandard());
		mMainTitleView.setEllipsize(TextUtils.TruncateAt.END);
		// Centred types show only a main title; clearing subTitle here hides the subtitle view
		// further down even if one was given.
		switch( mType ){
		case TYPE_SUB:
		case TYPE_MINI:
		case TYPE_BLUE:
		case TYPE_PURPLE:
		case TYPE_INAPPPURCHASE:
			mMainTitleView.setGravity(Gravity.CENTER);
			subTitle = null;
			break;
		default:
			switch( mainTitleGravity ){
			case MAINTITLEGRAVITY_LEFT:
			default:
				mMainTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				break;
			case MAINTITLEGRAVITY_RIGHT:
				mMainTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				break;
			case MAINTITLEGRAVITY_CENTER_HORIZONTAL:                                
				mMainTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				break;
			}
			break;
		}

		// Single line with end ellipsis cuts a long title with an ellipsis instead of wrapping it.
		mMainTitleView.setSingleLine(true);
		mMainTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		mMainTitleView.setBackgroundResource(0);
		LinearLayout.LayoutParams lp;
		// With a right spacer the titles wrap their content; otherwise they share the width by
		// weight, for example weights 2 and 1 give the main title two thirds and the subtitle one
		// third of the room left after the margin.
		if( buttonPaddingRight > 0 ){
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		}
		else{
			lp = new LinearLayout.LayoutParams(0, buttonHeight);
			// The gap between the titles is only added when a subtitle will be shown.
			if( subTitle != null ){
				lp.rightMargin = res.getDimensionPixelSize( R.dimen.controlSpace );
			}
			lp.weight = mainTitleWeight;
		}
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Text may be resized only when the button has a fixed or stretched width, or when forced,
		// since a wrap_content button grows with its text.
		mMainTitleView.setResizable( forceResizable || (width != LayoutParams.WRAP_CONTENT) );
		mButtonBase.addView(mMainTitleView, lp);

		// Exactly one accessory follows the main title: an ink swatch, an image, or for every
		// other type a subtitle view.
		switch( mType ){
		case TYPE_ACCORDION_INKCOLOR:
			mInkColorView = new UiInkColorView(context);
			mInkColorView.setId( R.id.control_button_inkcolor );
			// The swatch is a square 8 pixels smaller than the row height, for example 40 by 40
			// for a 48 pixel row.
			lp = new LinearLayout.LayoutParams(buttonHeight-8, buttonHeight-8);
			lp.gravity = Gravity.CENTER_VERTICAL;
			mButtonBase.addView(mInkColorView, lp);
			break;
		case TYPE_ACCORDION_IMAGE:
			mImageView = new ImageView(context);
			mImageView.setId( R.id.control_button_image );
			int imageWidth = res.getDimensionPixelSize( R.dimen.buttonImageWidth );
			int imageHeight = res.getDimensionPixelSize( R.dimen.buttonImageHeight );
			lp = new LinearLayout.LayoutParams(imageWidth, imageHeight);
			lp.gravity = Gravity.CENTER_VERTICAL;
			mButtonBase.addView(mImageView, lp);
			break;
		default:
			// SubTitle
			mSubTitleView = new UiTextView(context);

			// Unlike the main title, the subtitle does not duplicate the parent state and keeps
			// the default typeface.
			mSubTitleView.setId(R.id.control_button_subtitle);
			mSubTitleView.setEnabledColor(ColorUtils.textStandard());
			mSubTitleView.setEllipsize(TextUtils.TruncateAt.END);
			mSubTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mSubTitleView.setSingleLine(true);
			mSubTitleView.setBackgroundResource(0);
			// Sized by the same rule as the main title so the two weights split the row together.
			if( buttonPaddingRight > 0 ){
				lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
			}
			else{
				lp = new LinearLayout.LayoutParams(0, buttonHeight);
				lp.weight = subTitleWeight;
			}
			lp.gravity = Gravity.CENTER_VERTICAL;
			mSubTitleView.setResizable( forceResizable || (width != LayoutParams.WRAP_CONTENT) );
			mButtonBase.addView(mSubTitleView, lp);
			break;
		}

		// buttonPaddingRight
		if( buttonPaddingRight > 0 ){
			// An invisible view still takes its space in a LinearLayout, so it pushes the content
			// left by buttonPaddingRight pixels.
			ImageView tmp = new ImageView(context);
			// 4 is the value of View.INVISIBLE.
			tmp.setVisibility(4);	// INVISIBLE
			lp = new LinearLayout.LayoutParams(buttonPaddingRight, buttonHeight);
			mButtonBase.addView(tmp, lp);
		}

        // Add base to this layout
        addView(mButtonBase, rlp);

		// Set Border Images etc
		int mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.mainTitleMarginLeft );
		// These defaults apply to types not handled below; the switch may replace one margin and
		// the base background, and some types also change the title colour.
		int mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.mainTitleMarginRight );
		switch( mType ){
		case TYPE_WITHCHECKBOX:
			mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.mainTitleMarginLeftWithCheckBox );
			mButtonBase.setBackgroundResource(R.drawable.control_button_withcheckbox);
			break;
		case TYPE_WITHSUBMENU:
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.subTitleMarginRightWithSubMenu );
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsubmenu);
			break;
		case TYPE_WITHSUB_TOP:
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.subTitleMarginRightWithSubMenu );
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_top);
			break;
		case TYPE_WITHSUB_MID:
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.subTitleMarginRightWithSubMenu );
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_mid);
			break;
		case TYPE_WITHSUB_BOTTOM:
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.subTitleMarginRightWithSubMenu );
			mButtonBase.setBackgroundResource(R.drawable.control_button_withsub_bottom);
			break;
		case TYPE_MENU:
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.mainTitleMarginRightMenu );
			mButtonBase.setBackgroundResource(R.drawable.control_button_menu);
			break;
		case TYPE_SUB:
			mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.buttonSubTitleMargin );
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.buttonSubTitleMargin );
			mButtonBase.setBackgroundResource(R.drawable.control_button_sub);
			break;
		case TYPE_SUB_PINK:
			mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.buttonSubTitleMargin );
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.buttonSubTitleMargin );
			mButtonBase.setBackgroundResource(R.drawable.control_button_sub_pink);
			break;
		case TYPE_MINI:
			mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.buttonMiniTitleMargin );
			mainTitleMarginRight = res.getDimensionPixelSize( R.dimen.buttonMiniTitleMargin );
			break;
		case TYPE_BLUE:
			mButtonBase.setBackgroundResource(R.drawable.control_button_header_blue);
			mMainTitleView.setEnabledColor(res.getColor( R.color.button_header_blue ));
			break;
		case TYPE_NORMAL_BLUE:
			// Uses a colour state list so the blue title colour can follow the pressed and
			// selected state of the base.
			mMainTitleView.setTextColorStateList(R.drawable.control_button_textcolor_blue);
			mButtonBase.setBackgroundResource(R.drawable.control_button_normal_blue);
			break;
		case TYPE_PURPLE:
			mMainTitleView.setEnabledColor(res.getColor( R.color.button_header_purple ));
			mButtonBase.setBackgroundResource(R.drawable.control_button_normal_purple);
			break;
		case TYPE_INAPPPURCHASE:
			mMainTitleView.setTextColorStateList(R.drawable.control_button_textcolor_blue);
			mButtonBase.setBackgroundResource(R.drawable.control_button_normal_blue);
			break;
		case TYPE_NORMAL_RED:
			mMainTitleView.setEnabledColor(res.getColor( R.color.button_normal_red ));
			mButtonBase.setBackgroundResource(R.drawable.control_button_normal_red);
			break;
		case TYPE_ACCORDION:
		case TYPE_ACCORDION_INKCOLOR:
		case TYPE_ACCORDION_IMAGE:
			mainTitleMarginLeft = res.getDimensionPixelSize( R.dimen.mainTitleMarginLeftWithAccordion );
			mButtonBase.setBackgroundResource(R.drawable.control_button_accordion);
			break;
		}

		// Explicit paddings win over every type-specific margin, including 0.
		if( titlePaddingLeft >= 0 ){
			mainTitleMarginLeft = titlePaddingLeft;
		}

		if( titlePaddingRight >= 0 ){
			mainTitleMarginRight = titlePaddingRight;
		}

		// Applied as horizontal padding of the base, so it insets all children, not only the main
		// title.
		mButtonBase.setPadding(mainTitleMarginLeft, 0, mainTitleMarginRight, 0);

		// Set Main Title & Sub Title
		setMainTitle(mainTitle);
		// A null subtitle leaves the subtitle view GONE so its weight no longer takes space.
		if( subTitle != null ){
			setSubTitle(subTitle);
		}
		else if( mSubTitleView != null ){
			mSubTitleView.setVisibility( View.GONE );
		}

		// Enabled&Selected
		setEnabled( enabled );
		// Applied after the children exist so both reach the base and, for enabled, both title
		// views.
		setSelected( selected );

		// All clicks come through the base, which covers the whole button area that receives
		// touches.
		mButtonBase.setOnClickListener( new UiButton.OnClickListener(){
			@Override
			public void onClick( View v ){
				// Checkbox buttons toggle the base selection before the listener runs, so the
				// listener already sees the new state via isSelected.
				if( mType == TYPE_WITHCHECKBOX ){
					// From the indeterminate state a click always ends selected and restores the
					// normal checkbox background.
					if( mUnknown ){
						mButtonBase.setBackgroundResource(R.drawable.control_button_withcheckbox);
						mUnknown = false;
						mButtonBase.setSelected( true );
					}
					else{
						mButtonBase.setSelected( !mButtonBase.isSelected() );
					}
				}
				if( mListener != null ){
					mListener.onClick( UiButton.this );
				}
			}
		} );

        // Forwards the long press with this button as the source.
        mButtonBase.setOnLongClickListener( new UiButton.OnLongClickListener(){
            @Override
            public boolean onLongClick( View v ){
				if( mLongListener != null ){
					mLongListener.onLongClick( UiButton.this );
				}
				// Returning false leaves the long press unconsumed, so the platform may still
				// treat the gesture as a click.
				return false;
			}
        } );

		// Lets a caller watch raw touch events on the base with this button as the source.
		mButtonBase.setOnTouchListener(new UiButton.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mTouchListener != null) {
					mTouchListener.onTouch( UiButton.this, event);
				}
				// Returning false keeps the base's own touch handling, such as pressed state and
				// click detection, running after the forwarded call.
				return false;
			}
		});
    }

	/**
	 * Does not call super, so this layout itself is not made clickable; only the base reports
	 * clicks.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

    /**
     * Also passed to super, so a long press on this layout outside the base still reaches the
     * listener directly.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mLongListener = l;
    }

	/**
	 * Registered on this layout too, so the listener may get events both from this layout and,
	 * forwarded, from the base.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		mTouchListener = l;
	}

    /**
     * A null title leaves the shown text unchanged but still clears mMainTitle, which a deferred
     * init would then use.
     */
    public void setMainTitle(CharSequence mainText) {
    	if (mMainTitleView != null && mainText != null) {
            mMainTitleView.setText(mainText);
    	}
		// Stored so the type constructor's deferred init can apply a title set before attach.
		mMainTitle = mainText;
    }

    /**
     * Null hides the subtitle view with GONE, so the main title's weight takes the freed width.
     */
    public void setSubTitle(CharSequence subText) {
		if (mSubTitleView != null) {
			if (subText != null) {
				mSubTitleView.setText(subText);
				mSubTitleView.setVisibility( View.VISIBLE );
			}
			else{
				mSubTitleView.setVisibility( View.GONE );
			}
		}
		mSubTitle = subText;
    }

	/**
	 * Stored only; used by the deferred init, so it has no effect once the views are built.
	 */
	public void setTitleWeight(int mainWeight, int subWeight) {
		mMainTitleWeight = mainWeight;
		mSubTitleWeight = subWeight;
	}

	public void setMinWidth(int minWidth) {
		mMinWidth = minWidth;
	}

	public void setButtonPaddingRight(int paddingRight) {
		mButtonPaddingRight = paddingRight;
	}

	public void setMainTitleGravity( int gravity ){
		mMainTitleGravity = gravity;
	}

	public void setTitlePadding( int left, int right ){
		mTitlePaddingLeft = left;
		mTitlePaddingRight = right;
	}

	public void setForceResize( boolean resizable ){
		mForceResizable = resizable;
	}

	/**
	 * Does nothing unless the button was built as TYPE_ACCORDION_INKCOLOR.
	 */
	public void setInkColor( int color1, int color2 ){
		if (mInkColorView != null) {
			mInkColorView.setInkColor(color1, color2);
		}
	}

	public void setInkColor( int color1 ){
		if (mInkColorView != null) {
			mInkColorView.setInkColor(color1);
		}
	}

	/**
	 * The button takes ownership: the previous bitmap is recycled when a new one is set, so
	 * callers must not draw with an earlier bitmap afterwards.
	 */
	public void setImage( Bitmap bmp ){
		if( mImageView != null ){
			mImageView.setImageBitmap( bmp );
			// Recycled only after the image view has switched to the new bitmap.
			if( mImageBitmap != null ){
				mImageBitmap.recycle();
			}
			mImageBitmap = bmp;
		}
	}

	/**
	 * Only works once the base exists; the minus background marks the indeterminate state until
	 * the next click.
	 */
	public void setCheckBoxUnknown(){
		if( mButtonBase != null ){
			mUnknown = true;
			mButtonBase.setBackgroundResource(R.drawable.button_withcheckbox_minus);
		}
	}

	public float getMainTitleTextSize(){
		return mMainTitleView.getTextSize();
	}

	/**
	 * Before init the value is kept in mSelected and handed to init by the attach listener.
	 */
	@Override
	public void setSelected(boolean selected) {
		if( mButtonBase != null ){
			mButtonBase.setSelected( selected );
		}
		mSelected = selected;
	}

	/**
	 * Reads the base once it exists, so toggles made by the checkbox click handler are reported.
	 */
	@Override
	public boolean isSelected() {
		if( mButtonBase != null ){
			return mButtonBase.isSelected();
		}
		return mSelected;
	}

	/**
	 * Propagated to the title views as well, since the subtitle does not duplicate the base state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if( mButtonBase != null ){
			mButtonBase.setEnabled( enabled );
		}
		if( mMainTitleView != null ){
			mMainTitleView.setEnabled( enabled );
		}
		if( mSubTitleView != null ){
			mSubTitleView.setEnabled( enabled );
		}
		mEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		if( mButtonBase != null ){
			return mButtonBase.isEnabled();
		}
		return mEnabled;
	}

    /**
     * Only selection and enabled state are saved; titles and type are rebuilt from constructor
     * input.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
    	super.onSaveInstanceState();
        return new UiButtonParcelable( mButtonBase.isSelected(), isEnabled() );
    }

    /**
     * The parent is restored with null, and only a UiButtonParcelable restores selection and
     * enabled state.
     */
    @Override
    protected void  onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState( null );
        // Any other Parcelable leaves the current state as it is.
        if( state instanceof UiButtonParcelable ){
        	UiButtonParcelable p = (UiButtonParcelable)state;
        	if( mButtonBase != null ){
        		mButtonBase.setSelected( p.isSelected );
        	}
        	setEnabled( p.isEnabled );
        }
    }

    /**
     * Carries the two flags across a save and restore, written as a two-element int array of 1 or
     * 0.
     */
    static class UiButtonParcelable implements Parcelable {
        public boolean isSelected;
        public boolean isEnabled;

        public static final Parcelable.Creator<UiButtonParcelable> CREATOR
                = new Parcelable.Creator<UiButtonParcelable>() {

            @Override
			public UiButtonParcelable createFromParcel(Parcel in) {
                return new UiButtonParcelable(in);
            }

            @Override
			public UiButtonParcelable[] newArray(int size) {
                return new UiButtonParcelable[size];
            }
        };

        @Override
		public int describeContents() {
            return 0;
        }

        /**
         * Selected is written first and enabled second; the reading constructor relies on this
         * order.
         */
        @Override
		public void writeToParcel(Parcel dest, int flags) {
        	// For example selected and disabled is written as {1, 0}.
        	int vals[] = new int[2];
       		vals[0] = isSelected ? 1 : 0;
       		vals[1] = isEnabled ? 1 : 0;
       		dest.writeIntArray( vals );
        }

        /**
         * Used by CREATOR when the state is unparcelled.
         */
        private UiButtonParcelable(Parcel in) {
        	int vals[] = new int[2];
        	// The array must have the same length, 2, as the one written, or Parcel.readIntArray
        	// fails.
        	in.readIntArray( vals );
            isSelected = vals[0] != 0;
            isEnabled  = vals[1] != 0;
        }

        UiButtonParcelable(boolean sel, boolean enabled) {
        	isSelected = sel;
        	isEnabled = enabled;
        }
    }

	/**
	 * Rounded swatch showing one colour, or two colours split down the middle, inside a grey
	 * outline.
	 */
	private class UiInkColorView extends View {
		/**
		 * One Paint is reused for the border and the fill by changing its colour and shader.
		 */
		Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		RectF mBorderRect = new RectF();
		RectF mColorRect = new RectF();
		int mColor1 = 0;
		int mColor2 = 0;
		boolean mValidColor1 = false;
		boolean mValidColor2 = false;
		
		public UiInkColorView(Context context) {
			super(context);
		}

		/**
		 * Shows two colours; the stored flag tells onDraw to use the split gradient.
		 */
		public void setInkColor( int color1, int color2 ){
			setInkColor( color1, color2, true );
		}

		/**
		 * Shows one colour; color2 is stored as 0 and marked invalid so onDraw fills plainly.
		 */
		public void setInkColor( int color1 ){
			setInkColor( color1, 0, false );
		}

		/**
		 * Both public setters end here; invalidate schedules a redraw with the new colours.
		 */
		private void setInkColor( int color1, int color2, boolean color2Valid ){
			mColor1 = color1;
			mColor2 = color2;
			mValidColor1 = true;
			mValidColor2 = color2Valid;
			invalidate();
		}

	    /**
	     * Draws the grey rounded rectangle over the full size first, then the colour rectangle
	     * inset by one pixel on each side, leaving a one pixel grey border.
	     */
	    @Override
	    protected void onDraw(Canvas canvas) {
	    	int[] colors = null;
	    	float[] position = null;
	    	
	        // Nothing is drawn until a colour has been set, so a new swatch is empty.
	        if( mValidColor1 == false ){
	        	return;
	        }
	        // Stops 0, 0.5, 0.5 and 1 with paired colours make a hard switch at the midpoint
	        // rather than a blend.
	        if( mValidColor2 == true ){
	        	colors = new int[4];
	    		position = new float[4];
	        	position[0] = 0;
	        	position[1] = 0.5f;
	        	position[2] = 0.5f;
	        	position[3] = 1;
	        }
	        // Opaque light grey used for the outline.
	        mColor.setColor( 0xffc1c1c1 );
	        canvas.drawRoundRect( mBorderRect, mRoundRadius, mRoundRadius, mColor );
			// With one colour the fill uses the plain paint colour and no shader.
			if( mValidColor2 == false ){
		        mColor.setColor( mColor1 );
		        canvas.drawRoundRect( mColorRect, mRoundRadius, mRoundRadius, mColor );
			}
			else {
		        // Left half in color1, right half in color2
		        colors[0] = colors[1] = mColor1;
		        colors[2] = colors[3] = mColor2;
		        // The gradient runs from the top-left to the bottom-right corner of the inset
		        // rectangle, so the colour boundary crosses its centre at right angles to that
		        // diagonal.
		        LinearGradient gradient = new LinearGradient( mColorRect.left, mColorRect.top, mColorRect.right, mColorRect.bottom, colors, position, Shader.TileMode.REPEAT );
		        mColor.setShader( gradient );
		        canvas.drawRoundRect( mColorRect, mRoundRadius, mRoundRadius, mColor );
		        // The shader is cleared so the next border draw uses the plain grey colour again.
		        mColor.setShader( null );
			}
	    }

	    /**
	     * Both rectangles start empty, so nothing shows until the view gets a size.
	     */
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    	super.onSizeChanged(w, h, oldw, oldh);
	    	// For a 40 by 40 view the border covers 0 to 40 and the colour area 1 to 39 on each
	    	// axis.
	    	mBorderRect = new RectF( 0, 0, w, h);
	    	mColorRect = new RectF( 1, 1, w-1, h-1);
	    }
	}
}
