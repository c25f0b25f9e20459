/*
 * Lays out, draws and hit-tests the candidate pickers shown over handwriting, one selector per
 * recognized character block. The static init loads the shared images and sizes from resources and
 * must run before calcSelectorPositions. calcSelectorPositions builds a selector for each
 * candidate set from the stroke bounds through initUpperPart and initLowerPart, then resolves
 * horizontal overlaps by moving selectors between two rows. The static draw paints every selector,
 * and click passes a touch to the listener with the candidate index and, for the upper strip, the
 * tapped text. All images, sizes, the language and the upper-strip and clear-button switches are
 * static, so every selector shares them.
 */
package com.zenvitec.mazec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.List;

public class HwrCandidateSelector {
	/**
	 * Language code read by layout, category lookup and image choice; it is static, so setLang
	 * changes it for every selector, including ones already built.
	 */
	private static String mLang = MazecConfig.DEFAULT_LANG;

	/**
	 * 選択肢がクリックされた場合に呼び出すリスナー
	 * 
	 * [onClickメソッドの引数]
	 * idx ... この選択肢に対応する候補のインデックスが入る。
	 * text ... 候補表示領域がクリックされた場合, クリックされた候補文字が入る。それ以外の場合はnull。
	 * isClicked ... 下段ボタンがクリックされ、かつクリアボタンが有効な場合にtrue。
	 */
	public interface OnClickListener{
		void onClick(int idx, String text, boolean isClicked);
	}

	/**
	 * Results of contains: NONE for a miss, UPPER for the candidate strip, LOWER for the button
	 * beneath the strokes. The upper strip is tested first, so a point inside both counts as
	 * UPPER.
	 */
	public static final int CONTAINS_NONE					= 0;

	public static final int CONTAINS_UPPER					= 1;
	public static final int CONTAINS_LOWER					= 2;

	/**
	 * Copied from the service preferences in init; when false, only the lower button is laid out,
	 * drawn and hit-tested.
	 */
	private static boolean mEnableUpperPart;
	/**
	 * Never changed in this class, so it stays true; it selects the clear-strokes image and layout
	 * and is passed to the listener as isClicked for lower-button taps.
	 */
	private static boolean mEnableClearButton = true;

	private static Bitmap mImgRestHwrCandidates = null;
	private static Bitmap mImgAllHwrCandidatesButton = null;
	private static NinePatchDrawable mImgAllHwrCandidatesSymbol = null;
	private static NinePatchDrawable mImgAllHwrCandidatesNumber = null;
	private static NinePatchDrawable mImgAllHwrCandidatesAlphabet = null;
	private static NinePatchDrawable mImgAllHwrCandidatesAlphabetJa = null;
	private static NinePatchDrawable mImgAllHwrCandidatesKatakana = null;
	private static NinePatchDrawable mImgAllHwrCandidatesHiragana = null;
	private static NinePatchDrawable mImgAllHwrCandidatesKanji = null;
	private static NinePatchDrawable mImgAllHwrCandidatesUnlearned = null;
	private static NinePatchDrawable mImgAllHwrCandidates = null;
	private static Drawable mImgCandidatesArrow = null;

	private static Bitmap mImgClearStrokesButton = null;

	/**
	 * Pixel sizes of the more-candidates marker and the show-all button; init fills them either
	 * from dimension resources or from the decoded bitmaps.
	 */
	private static int mRestImgWidth;
	private static int mRestImgHeight;
	private static int mAllImgWidth;
	private static int mAllImgHeight;

	private static float mClearStrokesButtonWidth;
	private static float mClearStrokesButtonHeight;

	/**
	 * mRectSize is the height of a candidate box and, in calcSelectorPositions, its minimum width;
	 * mRectPadding is the gap between boxes; mClickSensitivity is the extra touch margin.
	 */
	private static int mRectSize;
	private static int mRectPadding;
	private static float mTextSize;
	private static float mClickSensitivity;

	private static int mColorTouched;

	private static int mColorBlockUnderline;
	private static float mBlockUnderlineHeight;

	private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

	private HwCandidates mHwCandidates = null;
	/**
	 * Position of this selector's candidate set in the list given to calcSelectorPositions; it is
	 * handed back to the listener on every click.
	 */
	private int mCandIndex = -1;

	/**
	 * Shown texts and their categories. The arrays are reallocated only when a larger count is
	 * needed, so their length can exceed mCount, which holds the number of valid entries.
	 */
	private String[] mTexts = null;
	private int[] mCategories = null;
	private int mCount = 0;
	/**
	 * Width of one candidate box; boxes are drawn mUnitSize + mRectPadding apart.
	 */
	private int mUnitSize = 0;
	/**
	 * Bounds of the upper candidate strip.
	 */
	private float mLeft;
	private float mTop;
	private float mRight;
	private float mBottom;
	/**
	 * Bounds of the lower button, set by initLowerPart.
	 */
	private float mButtonLeft;
	private float mButtonTop;
	private float mButtonRight;
	private float mButtonBottom;
	/**
	 * Horizontal extent of the stroke block, used for the underline drawn in clear-button mode.
	 */
	private float mBlockLeft;
	private float mBlockRight;
	private OnClickListener mOnClickListener = null;
	private Paint mPaintForTextMeasure = null;

	public HwrCandidateSelector(HwCandidates cand, int candIndex) {
		super();
		this.mHwCandidates = cand;
		this.mCandIndex = candIndex;
	}

	/**
	 * Loads every shared image and size. Layout, drawing and hit tests read these values, and
	 * mClickSensitivity is derived here, so this must run before any of them.
	 */
	static void init() {
		MazecIms service = MazecIms.getInstance();
		MazecIms mazecIme = service;
		mEnableUpperPart = service.getPrefs().showCnvCandidates;

		BitmapFactory.Options	options		= null;
		// On this vendor, decoding with inScaled false keeps bitmaps at their stored pixel size
		// instead of scaling them to screen density. Elsewhere options stays null, which gives the
		// default scaling.
		if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			options = new BitmapFactory.Options();
			options.inScaled = false;
		}
		Resources r = mazecIme.getResources();

		// This branch scales the marker bitmap to the size given in dimension resources and loads
		// the category nine-patches and the arrow used by the lower-only button. The other branch
		// takes sizes from the decoded bitmaps.
		if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE
			&& (BuildConfig.DEVICE_NAME == BuildOption.DeviceName.NONE || BuildConfig.DEVICE_NAME == BuildOption.DeviceName.KINDLEFIRE)) {
			// 通常のイメージ利用ではなく指定サイズに変更して利用
			// get image size in pixels
			mRestImgWidth = r.getDimensionPixelSize(RHelper.getResource("dimen.img_w_next_hwr_candidates"));
			mRestImgHeight = r.getDimensionPixelSize(RHelper.getResource("dimen.img_h_next_hwr_candidates"));

			mImgRestHwrCandidates = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, RHelper.getResource("drawable.next_candidates_n")), mRestImgWidth, mRestImgHeight, true);

			// get image size in pixels
			mAllImgWidth = r.getDimensionPixelSize(RHelper.getResource("dimen.img_w_hwr_candidates"));
			mAllImgHeight = r.getDimensionPixelSize(RHelper.getResource("dimen.img_h_hwr_candidates"));

			// load each images
			mImgAllHwrCandidatesSymbol = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_symbol"));
			mImgAllHwrCandidatesNumber = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_number"));
			mImgAllHwrCandidatesAlphabet = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet"));
			mImgAllHwrCandidatesAlphabetJa = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet_ja"));
			mImgAllHwrCandidatesKatakana = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_katakana"));
			mImgAllHwrCandidatesHiragana = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_hiragana"));
			mImgAllHwrCandidatesKanji = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_kanji"));
			mImgAllHwrCandidatesUnlearned = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_unlearned"));
			mImgAllHwrCandidates = (NinePatchDrawable) r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_other"));

			mImgCandidatesArrow = r.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_arrow"));
		} else {
			mImgRestHwrCandidates = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.next_candidates_n"));
			mRestImgWidth = mImgRestHwrCandidates.getWidth();
			mRestImgHeight = mImgRestHwrCandidates.getHeight();
	
			mImgAllHwrCandidatesButton = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.show_all_hwr_candidates"), options);
			mAllImgWidth = mImgAllHwrCandidatesButton.getWidth();
			mAllImgHeight = mImgAllHwrCandidatesButton.getHeight();
		}

		mColorTouched	= Color.argb(128, 128, 128, 128);

		mTextSize = r.getDimension(RHelper.getResource("dimen.hwr_list_text_size"));
		mRectSize = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_size"));
		mRectPadding = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_padding"));
		// A third of the button width; for example, 60 px gives a 20 px margin added around the
		// hit areas in contains and click.
		mClickSensitivity = mAllImgWidth / 3.0f;

		mColorBlockUnderline = r.getColor(RHelper.getResource("color.bkcolor_block_underline"));
		mBlockUnderlineHeight = r.getDimensionPixelSize(RHelper.getResource("dimen.hwr_block_underline_height"));

		// Decoded after both branches, so the show-all bitmap is available to draw whichever
		// branch ran.
		mImgAllHwrCandidatesButton = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.show_all_hwr_candidates"), options);
		mImgClearStrokesButton = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.clear_strokes"), options);
		mClearStrokesButtonWidth = mImgClearStrokesButton.getWidth();
		mClearStrokesButtonHeight = mImgClearStrokesButton.getHeight();
	}
	
	public static void setLang(String lang) {
		mLang = lang;
	}

	public static boolean enableUpperPart() {
		return mEnableUpperPart;
	}

	/**
	 * The upper strip gets the margin only above and below, while the lower button gets it on all
	 * four sides.
	 */
	public int contains(float x, float y) {
		if(mEnableUpperPart
				&& mLeft <= x && mTop - mClickSensitivity <= y && x < mRight && y < mBottom + mClickSensitivity) {
			return CONTAINS_UPPER;
		} else if(mButtonLeft - mClickSensitivity <= x && mButtonTop - mClickSensitivity <= y && x < mButtonRight + mClickSensitivity && y < mButtonBottom + mClickSensitivity) {
			return CONTAINS_LOWER;
		} else {
			return CONTAINS_NONE;
		}
	}

	public int getCandidatesIndex() {
		return mCandIndex;
	}

	/**
	 * Fills the texts shown in the upper strip and stores the strip bounds. count must not exceed
	 * the number of candidates in the set, since the first count candidates are read by index.
	 */
	public void initUpperPart(int count, int unitSize, float left, float top, float right, float bottom, int prevCat, int filter) {
		if(mCount != count) {
			if(mCount < count) {
				mTexts = new String[count];
				mCategories = new int[count];
			}
			mCount = count;
		}
		mUnitSize = unitSize;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;

        // The most probable candidate must appear in the strip. If the first count candidates
        // don't include it, it overwrites the last slot: count 3 with A, B, C and top D shows A,
        // B, D.
        String topCandText = mHwCandidates.getMostProbableCandidate().text;
        int len = mCount;
		boolean contains = false;
		for(int i = 0; i < len; i++) {
			String text = mHwCandidates.getCandidateAt(i).text;
			mTexts[i] = text;
			if(topCandText.equals(text)) {
				contains = true;
			}
		}
		if(!contains && count > 0) {
			mTexts[count - 1] = topCandText;
		}
		// Categories are computed after the texts are final, so a replaced last slot gets the top
		// candidate's category.
		updateCandCategories(prevCat, filter);
	}

	/**
	 * Places the lower button relative to baseline y and the stroke block from left to right, then
	 * shifts it to stay between minX and limit. Languages that are neither CJK nor Latin return
	 * early and leave the button bounds unchanged.
	 */
	public void initLowerPart(float y, float minX, float limit, float left, float top, float right, float bottom) {
		mBlockLeft = left;
		mBlockRight = right;

		if(LocaleUtil.isCJKLanguage(mLang)) {

			if(mEnableClearButton) {
				mButtonRight = right;
				mButtonLeft = mButtonRight - mClearStrokesButtonWidth;
				// The clear button is right-aligned with the block, with its top 7/6 of its height
				// above y; a height of 48 gives a top at y - 56 and a bottom at y - 8.
				mButtonTop = y - mClearStrokesButtonHeight * 7 / 6;
				mButtonBottom = mButtonTop + mClearStrokesButtonHeight;
			} else {
				// Centered on the block. With integer arithmetic, a 40 px image rises to y - 50
				// when the strip is off, against y - 46 with the strip on.
				mButtonLeft = left + (right - left - mAllImgWidth) / 2;
				if(mEnableUpperPart) {
					mButtonTop = y - mAllImgHeight * 7 / 6;
				} else {
					mButtonTop = y - mAllImgHeight * 5 / 4;
				}
				mButtonRight = mButtonLeft + mAllImgWidth;
				mButtonBottom = mButtonTop + mAllImgHeight;
			}
		} else if(LocaleUtil.isLatinLanguage(mLang)) {

			if(mEnableUpperPart) {
				if(mEnableClearButton) {
					mButtonLeft = left;
					mButtonTop = y - mClearStrokesButtonHeight * 7 / 6;
					// Left-aligned with the block and at least as wide as the image, stretching to
					// the block's right edge when the block is wider.
					mButtonRight = (right > left + mClearStrokesButtonWidth ? right : left + mClearStrokesButtonWidth);
					mButtonBottom = mButtonTop + mClearStrokesButtonHeight;
				} else {
					mButtonLeft = left;
					mButtonTop = y - mAllImgHeight * 7 / 6;
					mButtonRight = (right > left + mAllImgWidth ? right : left + mAllImgWidth);
					mButtonBottom = mButtonTop + mAllImgHeight;
				}
			} else {
				// Without the upper strip, the button shows the top candidate text, so its width
				// comes from that text. It is the measured width plus one text size of margin on
				// each side for texts longer than one character, never narrower than the button
				// image, and centered on the block.
				float textSize;
				if(mTexts != null && mTexts.length > 0) {
					String text = mTexts[0];
					// Created once per selector and kept; it uses mTextSize so that measurement
					// matches the size used in draw.
					if(mPaintForTextMeasure == null) {						// lazy creation
						mPaintForTextMeasure = new Paint();
						mPaintForTextMeasure.setAntiAlias(true);
						mPaintForTextMeasure.setDither(true);
						mPaintForTextMeasure.setTextSize(mTextSize);
					}
					textSize = mPaintForTextMeasure.measureText(text);
					if(text.length() > 1) {
						textSize += mTextSize * 2;						// 左右の余白
					}
				} else {
					textSize = right - left;
				}

				if(textSize < mAllImgWidth) {
					textSize = mAllImgWidth;
				}
				mButtonLeft = (left + right - textSize) / 2;
				mButtonTop = y - mAllImgHeight * 5 / 4;
				mButtonRight = mButtonLeft + textSize;
				mButtonBottom = mButtonTop + mAllImgHeight;
			}
		} else {
			return;
		}

		// Keeps the button inside minX and limit. If it starts left of minX, it is centered
		// between minX and the block's right edge when it fits (minX 100, right 300 and width 80
		// give 160 to 240); otherwise it ends at the block's right edge.
		if(mButtonLeft < minX) {
			float width = mButtonRight - mButtonLeft;
			if(minX + width < right) {
				mButtonLeft = (int)((minX + right - width) / 2.0);
			} else {
				mButtonLeft = right - width;
			}
			mButtonRight = mButtonLeft + width;
		} else if(mButtonRight > limit) {
			float width = mButtonRight - mButtonLeft;
			float newLeft = limit - width;
			if(newLeft > left) {
				mButtonLeft = (int)((left + limit - width) / 2.0);
			} else if(right < limit) {
				mButtonLeft = newLeft;
			} else {
				mButtonLeft = left;
			}
			mButtonRight = mButtonLeft + width;
		}
	}

    /**
     * Used when the upper strip is off. The selector then holds exactly one text, the top
     * candidate, which the button shows and whose category picks its image.
     */
    private void initLowerPartLowerOnly(float y, float minX, float limit, float left, float top, float right, float bottom, int prevCat, int filter) {
        // initialize
        final int count  = 1;
        if(mCount != count) {
            if(mCount < count) {
                mTexts      = new String[count];
                mCategories = new int   [count];
            }
            mCount = count;
        }
        mTexts[0] = mHwCandidates.getMostProbableCandidate().text;
        updateCandCategories(prevCat, filter);

		initLowerPart(y, minX, limit, left, top, right, bottom);
	}

    /**
     * prevCat is the category of the previous candidate set, or -1 for the first, and is passed to
     * the lookup for each text.
     */
    private void updateCandCategories(int prevCat, int filter) {
        for(int i = 0, len = mCount; i < len; i++) {
            mCategories[i] = HwrCandidatesView.getCategory(mTexts[i], filter, prevCat, mLang);
        }
    }

    /**
     * Draws the upper strip and then the lower button, each only when its bounds meet the canvas
     * clip, so partial invalidations skip untouched parts. It relies on the center alignment and
     * text size set by the static draw.
     */
    public void draw(Canvas canvas, Paint paint, Paint borderPaint, boolean isTouched) {
		if(mHwCandidates == null) {
			return;
		}
		Rect rect = canvas.getClipBounds();
		Paint.FontMetrics metrics = paint.getFontMetrics();

		String topCandText;
		if(mEnableUpperPart
				&& rect.intersects((int)mLeft, (int)mTop, (int)mRight + 1, (int)mBottom + 1)) {
			// rectangles

			MazecIms mazecIme = MazecIms.getInstance();
			int count = mCount;
			int size = mRectSize;
			int stride = mUnitSize + mRectPadding;
            topCandText = mHwCandidates.getMostProbableCandidate().text;
			// ascent is negative, so subtracting the average of ascent and descent puts the middle
			// of the text at the middle of the box.
			float textY = mTop + size / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
			float textX = mLeft;
			for(int i = 0; i < count; i++) {
				// Each box gets a background color with a shadow, plus a border when
				// getBorderColor returns nonzero. The shadow is cleared before the text so the
				// glyphs cast none.
				paint.setColor(HwrCandidatesView.getBkColor(mazecIme, mTexts[i], mCategories[i], mLang));
				paint.setShadowLayer(2.0f, 2.0f, 2.0f, mShadowColor);
				float rectLeft = textX;
				canvas.drawRect(rectLeft, mTop, rectLeft + mUnitSize, mTop + size, paint);
				int borderColor = HwrCandidatesView.getBorderColor(mazecIme, mTexts[i], mCategories[i], mLang);
				if(borderColor != 0) {
					borderPaint.setColor(borderColor);
					canvas.drawRect(rectLeft, mTop, rectLeft + mUnitSize, mTop + size, borderPaint);
				}
				paint.clearShadowLayer();

				// text
				String text = mTexts[i];
				// The top candidate is drawn in the selected color and every other text in the
				// unselected color.
				paint.setColor(topCandText.equals(text) ? HwrCandidatesView.colorSelectedCandidate : HwrCandidatesView.colorUnselectedCandidate);
				canvas.drawText(text, 0, text.length(),
						rectLeft + mUnitSize / 2.0f, textY, paint);

				textX += stride;
			}

			// The marker goes right after the last box, aligned to the box bottom, only when the
			// strip shows fewer texts than the set holds.
			if(mCount < mHwCandidates.getCount()) {
				canvas.drawBitmap(mImgRestHwrCandidates, (int)textX, (int) mTop + size - mRestImgHeight, null);
			}
		}

		// "すべて表示" button
		if(rect.intersects((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight + 1, (int)mButtonBottom + 1)) {
			// image
			NinePatchDrawable buttonImg;
			// With the strip on, the button is a fixed bitmap with no text. The vendor check comes
			// first, so on that vendor no underline is drawn.
			if(mEnableUpperPart) {
				// 下段・クリアボタンでの処理分岐
				if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
					// image
					Matrix m = new Matrix();
					m.setTranslate(mButtonLeft, mButtonTop);
					canvas.drawBitmap(mImgAllHwrCandidatesButton, m, null);
				} else if(mEnableClearButton){
					//クリアボタン使用時は筆跡ブロックの下にアンダーバー（区切り線）を描画させる
					paint.setColor(mColorBlockUnderline);
					// The underline spans the whole stroke block and is centered vertically on the
					// button.
					float centerY = (mButtonTop + mButtonBottom) / 2.0f;
					canvas.drawRect(mBlockLeft, centerY - mBlockUnderlineHeight / 2.0f, mBlockRight, centerY + mBlockUnderlineHeight / 2.0f, paint);

					// image
					Matrix m = new Matrix();
					m.setTranslate(mButtonLeft, mButtonTop);
					canvas.drawBitmap(mImgClearStrokesButton, m, null);
				} else {
					canvas.drawBitmap(mImgAllHwrCandidatesButton, (int)mButtonLeft, (int)mButtonTop, null);
				}
			} else {
				// With the strip off, the nine-patch background is chosen from the category of the
				// single text; categories not listed fall back to the generic image.
				if(mCategories[0] == 0x00000002) {
					buttonImg = mImgAllHwrCandidatesKatakana;
				} else if(mCategories[0] == 0x00000008) {
					buttonImg = mImgAllHwrCandidatesNumber;
				} else if(mCategories[0] == 0x00000004) {
					if(LocaleUtil.isLatinLanguage(mLang)){							/*ヨーロッパ言語のアルファベットならば英字のイメージを利用*/
						buttonImg = mImgAllHwrCandidatesAlphabet;
					} else {
						buttonImg = mImgAllHwrCandidatesAlphabetJa;
					}
				} else if(mCategories[0] == 0x00000020) {
					// image
					if(mLang.equals("ja_JP")){
						// 学習済みの文字、または学習済み漢字の情報がない場合
						String classRoomLearnedKanjiChars = MazecIms.getInstance().getClassroomLearnedKanjiCharactersIfLearnedPreced();
						if(	classRoomLearnedKanjiChars == null ||
								mTexts.length <= 0 ||
									classRoomLearnedKanjiChars.indexOf(mTexts[0]) >=0 ) {
							buttonImg = null;
						} else {
							// 未修得文字の場合
							buttonImg = mImgAllHwrCandidatesUnlearned;
						}
						if(buttonImg == null) {
							buttonImg = mImgAllHwrCandidatesKanji;
						}
					} else {
						buttonImg = mImgAllHwrCandidatesHiragana;
					}
				} else if(mCategories[0] == 0x00000001) {
					buttonImg = mImgAllHwrCandidatesHiragana;
				} else if(mCategories[0] == 0x00000100) {
					buttonImg = mImgAllHwrCandidatesHiragana;
				} else if(mCategories[0] == 0x00000010) {
					buttonImg = mImgAllHwrCandidatesSymbol;
				} else {
					buttonImg = mImgAllHwrCandidates;
				}
				
				// Drawable bounds are integers, so the float bounds are truncated.
				buttonImg.setBounds((int) mButtonLeft, (int) mButtonTop, (int) mButtonRight,
						(int) mButtonBottom);
				buttonImg.draw(canvas);

				// click effect
				if(isTouched) {
					RectF rectF = new RectF(mButtonLeft, mButtonTop, mButtonRight, mButtonBottom);
					paint.setColor(mColorTouched);
					canvas.drawRoundRect(rectF, 3.0f, 3.0f, paint);
				}

				// image
				// 矢印画像を下段候補表示ボタン中央に表示させる
				mImgCandidatesArrow.setBounds((int) ((mButtonLeft + mButtonRight) / 2.0 - mAllImgHeight / 2.0), (int) mButtonTop,
						(int) ((mButtonLeft + mButtonRight) / 2.0 + mAllImgHeight / 2.0), (int) mButtonBottom);
				mImgCandidatesArrow.draw(canvas);

				// text
				paint.setColor(Color.BLACK);
				// The baseline is placed so that the middle of the text sits at three fifths of
				// the button height, below its center.
				canvas.drawText(mTexts[0], 
						(mButtonLeft + mButtonRight) / 2.0f,
						mButtonTop + (mButtonBottom - mButtonTop) * 3.0f / 5.0f - (metrics.ascent + metrics.descent) / 2.0f,
						paint);
			}
		}
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Repeats the hit test from contains to tell the strip from the button. Nothing is reported
	 * when the listener is null or the point misses both.
	 */
	public void click(float x, float y) {
		if(contains(x, y) == CONTAINS_NONE) {
			return;
		}
		if(mEnableUpperPart
				&& mLeft <= x && mTop - mClickSensitivity <= y && x < mRight && y < mBottom + mClickSensitivity) {
			if(mOnClickListener != null) {
				// The index of the tapped box is the horizontal offset divided by the box stride,
				// truncated: unit 45, padding 5 and offset 130 give index 2. An index at or past
				// the text array length gives null text.
				int wholeWidth = (int)((x - mLeft) / (mUnitSize + mRectPadding));

				String clicked = wholeWidth < mTexts.length ? mTexts[wholeWidth] : null;
				mOnClickListener.onClick(mCandIndex, clicked, false);
			}
		} else if(mButtonLeft - mClickSensitivity <= x && mButtonTop - mClickSensitivity <= y && x < mButtonRight + mClickSensitivity && y < mButtonBottom + mClickSensitivity) {
			if(mOnClickListener != null) {
				//下段ボタンは候補文字ではないので、第二引数にはnull、第三引数にクリアボタンの有効状態を渡す
				mOnClickListener.onClick(mCandIndex, null, mEnableClearButton);
			}
		}
	}

	//----------------------------------------
	// Class method
	//----------------------------------------

	public static void calcSelectorPositions(
			List<HwCandidates> candidatesList,
			int filter, HwStrokes strokes,
			float y, OnClickListener listener,
			List<HwrCandidateSelector> outList,
			float minX, float limitX,
			Paint paint) {
		// Builds a selector for each candidate set, in order, into outList, which is cleared
		// first, and stops at the first set whose target strokes are null. y is the baseline for
		// the lower buttons and minX to limitX their horizontal range. When the strip is off, the
		// lower-only layout is used.
		if(!mEnableUpperPart) {
			calcSelectorPositionsLowerOnly(candidatesList, filter, strokes, y, minX, limitX, listener, outList);

			return;
		}

		// items
		outList.clear();
		int minWidth = mRectSize;
		int padding = mRectPadding;

		// Overlaps are resolved with two rows: the top row from 0 to mRectSize and a lower row
		// starting 2 px below it. New selectors start at a third of the height; mRectSize 60 gives
		// rows 0–60 and 62–122 with a starting top of 20.
		int heightUpper = mRectSize;

		float top = 0;
		float initTop = heightUpper / 3.0f;
		float bottom = heightUpper + top;
		float lowerTop = bottom + 2;
		float lowerBottom = lowerTop + heightUpper;

		int[] categories = HwrCandidatesView.getCategory(candidatesList, filter, mLang);

		int len = candidatesList.size();
		for(int i = 0; i < len; i++ ) {
			HwCandidates candidates = candidatesList.get(i);
			int candidatesCount = candidates.getCount();
			int rectWidth = minWidth;

			// 候補横幅を探索して該当の横幅を算出
			for(int j = 0; j < candidatesCount; j++) {
				String text = candidates.getCandidateAt(j).text;
				int textLength = text.length();
				if(textLength > 1) {
					int measuredWidth = (int)Math.ceil(paint.measureText(text, 0, textLength));
					if(measuredWidth + padding * 2 > rectWidth) {
						rectWidth = measuredWidth + padding * 2;
					}
				}
			}

			// パディングを付与
			rectWidth += padding;

			// 筆跡外形の取得
			HwStrokes candTargetStrokes = candidates.getTargetStrokes(strokes);
			if(candTargetStrokes == null) {
				break;
			}
			RectF bounds = candTargetStrokes.innerBounds();
			RectF nextRect = null;
			float candStrokeRight;

			// 次の文字左位置を探索
			if(i + 1 < len && candidatesList.get(i + 1).getTargetStrokes(strokes) != null) {
				HwCandidates nextCandidates = candidatesList.get(i + 1);
				HwStrokes nextTargetStrokes = nextCandidates.getTargetStrokes(strokes);
				nextRect = nextTargetStrokes.innerBounds();
				candStrokeRight = nextRect.left < bounds.right ? nextRect.left : bounds.right;
			} else {
				candStrokeRight = bounds.right;
			}

			// 表示できる候補数を算出
			int displayCount = Math.min((int)(candStrokeRight - bounds.left) / rectWidth, 8);
			if(displayCount < candidatesCount) {
				// 表示候補がすべて表示できない場合、イメージ横幅も加味して再計算
				displayCount = Math.min((int)(candStrokeRight - bounds.left - mRestImgWidth - padding) / rectWidth, 8);
			} else {
				displayCount = candidatesCount;
			}
			// When at most one box fits and some are hidden, the block's own width is tried
			// instead. If that also gives fewer than two, the last set, or one whose narrowed
			// space still fits two, shows two and the others show one. The count never exceeds the
			// number of candidates.
			if(displayCount < 2 && displayCount < candidatesCount) {
				// 1つ以内の候補ならば筆跡幅を判定
				int strokeCount = Math.min((int)bounds.width() / rectWidth, 8);
				if(strokeCount < candidatesCount) {
					strokeCount = Math.min((int)(bounds.width() - mRestImgWidth - padding) / rectWidth, 8);
				}
				if(strokeCount < 2) {
					// 最終文字で無く、更に余裕がない場合は1つだけ表示
					if(i == len - 1 || (int)(candStrokeRight - bounds.left - mRestImgWidth - padding) / rectWidth >= 2) {
						displayCount = 2;
					} else {
						displayCount = 1;
					}
				} else {
					displayCount = strokeCount;
				}

				// 候補以上に表示数を増やさない
				if(candidatesCount < displayCount) {
					displayCount = candidatesCount;
				}
			}

			// Strip width is the boxes plus, when the strip is truncated, the marker and one
			// padding.
			int width = rectWidth * displayCount;
			if(displayCount < candidatesCount) {
				width += mRestImgWidth + padding;
			}

			HwrCandidateSelector selector = new HwrCandidateSelector(candidates, i);
			// 上位候補表示エリアと下位候補表示エリアの初期化
			selector.initUpperPart(displayCount, rectWidth - padding,
					bounds.left, initTop,
					bounds.left + width, initTop + heightUpper,
					i == 0 ? -1 : categories[i - 1],
					filter);
			selector.initLowerPart(y, minX, limitX, bounds.left, bounds.top, bounds.right, bounds.bottom);
			// A strip narrower than its strokes moves right by half the difference to center it; a
			// 100 px strip under 160 px of strokes shifts by 30.
			float selectorWidth = selector.mRight - selector.mLeft;
			float strokeWidth = bounds.width();
			if(selectorWidth < strokeWidth) {
				// 選択肢の幅が筆跡幅より狭い場合は筆跡の中央に寄せる
				float adjust = (strokeWidth - selectorWidth) / 2.0f;
				selector.mLeft += adjust;
				selector.mRight += adjust;
			}
			selector.setOnClickListener(listener);
			outList.add(selector);
		}

		// 重なりを解決するために各セレクターを上段・下段に振り分けて位置調整
		len = outList.size();
		float prevSuperLeft = 0, prevSubLeft = 0;
		for(int i = 0; i < len; i++) {
			HwrCandidateSelector selector = outList.get(i);
			float adjustedWidth;
			float l = selector.mLeft;
			if(prevSuperLeft > l || prevSubLeft > l) {
				// 重なっている場合の補正
				if(prevSuperLeft < prevSubLeft) {
					// 上段へ移動
					selector.mTop = top;
					selector.mBottom = bottom;
					if(l < prevSuperLeft) {
						adjustedWidth = prevSuperLeft - l;
						selector.mRight += adjustedWidth;
						selector.mLeft = prevSuperLeft;
					}
					if(prevSuperLeft < selector.mRight) {
						prevSuperLeft = selector.mRight;
					}
				} else {
					// 下段へ移動
					selector.mTop = lowerTop;
					selector.mBottom = lowerBottom;
					if(l < prevSubLeft) {
						adjustedWidth = prevSubLeft - l;
						selector.mRight += adjustedWidth;
						selector.mLeft = prevSubLeft;
					}
					if(prevSubLeft < selector.mRight) {
						prevSubLeft = selector.mRight;
					}
				}
			} else {
				// 重なっていない
				if(i < len - 1) {
					HwrCandidateSelector next = outList.get(i + 1);
					float width = selector.mRight;
					if(width <= next.mLeft) {
						// そのままで大丈夫
						if(prevSuperLeft < width) {
							prevSuperLeft = width;
						}
						if(prevSubLeft < width) {
							prevSubLeft = width;
						}
					} else {
						// 次と重なるので上段に移動
						selector.mTop = top;
						selector.mBottom = bottom;
						if(prevSuperLeft < width) {
							prevSuperLeft = width;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one selector with only a lower button for each candidate set, stopping at the first
	 * set without target strokes; the previous set's category feeds each selector's own category
	 * lookup.
	 */
	private static void calcSelectorPositionsLowerOnly(List<HwCandidates> candidatesList, int filter, HwStrokes strokes,
			float y, float minX, float limitX, OnClickListener listener, List<HwrCandidateSelector> outList) {
		// items
		outList.clear();

		int[] categories = HwrCandidatesView.getCategory(candidatesList, filter, mLang);

		int len = candidatesList.size();
		for(int i = 0; i < len; i++ ) {
			HwCandidates candidates = candidatesList.get(i);

			HwStrokes candTargetStrokes = candidates.getTargetStrokes(strokes);
			if(candTargetStrokes == null) {
				return;
			}
			RectF bounds = candTargetStrokes.innerBounds();
			HwrCandidateSelector selector = new HwrCandidateSelector(candidates, i);
			selector.initLowerPartLowerOnly(y, minX, limitX, bounds.left, bounds.top, bounds.right, bounds.bottom,
					i == 0 ? -1 : categories[i - 1],
					filter);
			selector.setOnClickListener(listener);
			outList.add(selector);
		}
	}

	/**
	 * Sets center alignment and the shared text size, which the per-selector draw needs for
	 * placing text. tappedIdx marks the selector drawn with the touch highlight, and a value
	 * outside the list marks none.
	 */
	public static void draw(Canvas canvas, Paint paint, Paint borderPaint, List<HwrCandidateSelector> list, int tappedIdx) {
		// Paint
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(mTextSize);

		// draw all selectors
		int len = list.size();
		for(int i = 0; i < len; i++) {
			HwrCandidateSelector selector = list.get(i);
			boolean touched = (i == tappedIdx);
			selector.draw(canvas, paint, borderPaint, touched);
		}
	}

	/**
	 * Invalidates the two-row strip area, 0 to 2 * mRectSize + 2, which matches the rows used by
	 * calcSelectorPositions, plus a band from 1.5 button heights above y down to y for the lower
	 * buttons.
	 */
	public static void invalidate(View view, int left, int right, float y) {
		if(mEnableUpperPart) {
			view.invalidate(left, 0, right, mRectSize + 2 + mRectSize);
		}
		view.invalidate(left, (int)(y - mAllImgHeight * 1.5), right, (int)y);
	}

	/**
	 * Invalidates only this selector's button bounds, truncated to int.
	 */
	public void invalidateLowerButton(View view) {
		view.invalidate((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight, (int)mButtonBottom);
	}
}
