/*
 * Pen style palette. initView stores the style list, binds at most the first eight styles by index
 * to pen_palette_N buttons, and reserves one item space per style in the full list. Button images
 * are drawn once, on the first layout pass, because each bitmap is sized from the button's current
 * drawable bounds; mIsImageLoaded stops later layouts from redrawing. Each image is a frame
 * bitmap, gray for white pens, scaled to the button square with a stroke preview drawn over it.
 * initView must run before the first layout, since onLayout reads mPenStyles without a null check.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.PenPreviewUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.List;
import java.util.Locale;

public class MenuSelectPen extends MenuSelectWithCircleIndicator {
	private List<NtPenStyle> mPenStyles = null;
	boolean mIsImageLoaded = false;

	public MenuSelectPen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSelectPen(Context context) {
		super(context);
	}

	public void initView(List<NtPenStyle> penStyles, int currentIndex) {
		// Base setup, including mDensity used later by createPenButton, runs before the styles are
		// stored.
		super.initView(currentIndex);
		mPenStyles = penStyles;

		int size = penStyles.size();
		for (int i = 0; i < size; i++) {
			// Click listeners go to the same first eight pens whose images are drawn below.
			if (i >= 8) {
				// Limit the count of pen style buttons to 8.
				break;
			}
			setOnClickListener(getButtonId(i), i);
		}

		// Uses the full list length, not the capped eight, so the dummy count in
		// setCountOfItemSpace is zero for this call.
		setCountOfItemSpace(mPenStyles.size());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The images are built at most once; the flag is set only after every button in the loop
		// has been drawn.
		if (mIsImageLoaded) {
			return;
		}

		int size = mPenStyles.size();
		for (int i = 0; i < size; i++) {
			if (i >= 8) {
				// Limit the count of pen style buttons to 8.
				break;
			}
			int resourceID = getButtonId(i);
			setPenButtonImage(resourceID, mPenStyles.get(i));
		}
		
		mIsImageLoaded = true;
	}

	private void setPenButtonImage(int resourceID, final NtPenStyle style) {
		ImageView imageButton = (ImageView)findViewById(resourceID);
		Bitmap bm = createPenButton(imageButton, style);
		imageButton.setImageBitmap(bm);
	}

	private Bitmap createPenButton(ImageView imageButton, final NtPenStyle style) {
		// The size comes from the width of the drawable already on the button, so each button
		// needs a drawable with non-zero bounds; a zero width would make Bitmap.createBitmap
		// throw.
		final int buttonSize = imageButton.getDrawable().getBounds().right
				- imageButton.getDrawable().getBounds().left;
		Bitmap bmPenButton = Bitmap.createBitmap(buttonSize, buttonSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmPenButton);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // anti alias, bitmap filtering

		// Only the RGB bits are compared, so any alpha with pure white colour, e.g. 0x80ffffff,
		// gets the gray frame.
		if ((style.getLineColor() & 0xffffff) == 0xffffff) {
			// gray frame for a white pen
			Bitmap bmFrame = BitmapFactory.decodeResource(
					MazecIms.getInstance().getResources(), RHelper.getResource("drawable.pen_preview_frame_gray"));
			// The whole frame bitmap is scaled to fill the buttonSize square.
			canvas.drawBitmap(bmFrame, new Rect(0, 0,
					bmFrame.getWidth(), bmFrame.getHeight()), new Rect(0, 0,
					buttonSize, buttonSize), paint);
		} else {
			// get pen button bitmap from resource
			Bitmap bmFrame = BitmapFactory.decodeResource(
					MazecIms.getInstance().getResources(), RHelper.getResource("drawable.pen_preview_frame"));
			canvas.drawBitmap(bmFrame, new Rect(0, 0,
					bmFrame.getWidth(), bmFrame.getHeight()), new Rect(0, 0,
					buttonSize, buttonSize), paint);
		}

		final float penPreviewWeight = PenPreviewUtil.getPenPreviewWeight(style);
		// The preview is half the button height; mDensity times two is passed to PenPreviewUtil
		// unchanged.
		final float penPreviewHeight = buttonSize / 2.0f;
		Bitmap bmPreview = PenPreviewUtil.createPenPreview(style,
				penPreviewWeight, penPreviewHeight, mDensity * 2, false);

		// The same rect is used as source and destination, so the preview is drawn unscaled from
		// the top-left corner.
		final Rect rect = new Rect(0, 0, bmPreview.getWidth(), bmPreview.getHeight());
		canvas.drawBitmap(bmPreview, rect, rect, paint);

		return bmPenButton;
	}

	@Override
	protected int getButtonId(int val) {
		String id = String.format(Locale.ENGLISH, "id.pen_palette_%d", val);
		return RHelper.getResource(id);
	}

	@Override
	protected void setCountOfItemSpace(int countOfItemSpace) {
		super.setCountOfItemSpace(countOfItemSpace);
		
		// Hide the dummy buttons that do not display any pen.
		int countOfPen = mPenStyles.size();
		// Example: 10 spaces for 7 pens hides pen_palette_7 through pen_palette_9, since dummy ids
		// continue numbering after the pens.
		int countOfDummyButton = countOfItemSpace - countOfPen;
		for (int val = 0; val < countOfDummyButton; val++) {
			// Invisible the dummy button in place of pen button.
			int buttonId = getButtonId(countOfPen + val);
			ImageView imageView = (ImageView)findViewById(buttonId);
			if (imageView == null) {
				continue;
			}
			imageView.setVisibility(INVISIBLE);
		}
	}
}
