/*
 * Tag style for voice tags that draws a play-track button bitmap. On a sprite it draws one image
 * scaled to the bounds height; on a thumbnail it stretches another image into the bounds
 * rectangle. Both bitmaps are loaded in each constructor, so every instance holds its own
 * references. Persistence uses only the base "type" entry, and equality ignores the bitmaps, so
 * any two voice styles compare equal.
 */
package com.zenvitec.ctold.style;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.noteanytime.R;

/*------------------------------------------------------------------------------------------*/
/*		TagStyle: Voice
/*------------------------------------------------------------------------------------------*/
class CtVoiceTagStyle extends CtAbstractTagStyle {
	/*------------------------------------------------------------------------------------------*/
	/*		Constructor & Destructor
	/*------------------------------------------------------------------------------------------*/
	CtVoiceTagStyle() {
		super(CtTagStyleType.CT_STYLE_VOICE);
		// Both constructors load the same two bitmaps, and the drawing methods use them without
		// null checks.
		playTrackBtnOnPages = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_pages);
		playTrackBtnOnContents = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_contents);
	}

	CtVoiceTagStyle(IModel propertyList) {
		// The model contributes only the type. The bitmaps are loaded again rather than restored
		// from the model.
		super(propertyList);
		playTrackBtnOnPages = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_pages);
		playTrackBtnOnContents = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_contents);
	}

	/*------------------------------------------------------------------------------------------*/
	/*      Drawing
	/*------------------------------------------------------------------------------------------*/
	@Override
	public void drawForSprite(Sprite sprite, RectEx bounds, String displayName, CtTagInstance tagInstance) {
		Graphics gr = sprite.getGraphics();
		// The scale makes the image height fill bounds.height. For example, a 40-pixel image in
		// 20-pixel bounds gives 0.5. The same factor is applied to the width to keep the aspect
		// ratio, so the drawn width can differ from bounds.width.
		float scale = bounds.height / (float) playTrackBtnOnContents.getHeight();
		gr.drawImage(bounds.x, bounds.y, playTrackBtnOnContents, scale, scale);		// 縦の倍率に合わせる
	}

	@Override
	public void drawForDialog(Canvas canvas, RectEx bounds, String displayName) {
	}

	@Override
	public void drawForThumbnail(Canvas canvas, RectEx bounds, String displayName, CtTagInstance tagInstance) {
		Rect dstRect = bounds.getRect();
		// The source rectangle covers the whole bitmap, so drawBitmap stretches it into dstRect
		// separately in each axis. Filtering smooths the resampling.
		Rect srcRect = new Rect(0, 0, playTrackBtnOnPages.getWidth(), playTrackBtnOnPages.getHeight());
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(playTrackBtnOnPages, srcRect, dstRect, paint);
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Object operations
	/*------------------------------------------------------------------------------------------*/
	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		}
		if (!(that instanceof CtVoiceTagStyle)) {
			return false;
		}
		return equalsCtVoiceTagStyle((CtVoiceTagStyle) that);
	}

	public boolean equalsCtVoiceTagStyle(CtVoiceTagStyle that) {
		// No fields beyond the type are compared, so two instances with separately loaded bitmaps
		// are still equal.
		return super.equalsCtAbstractTagStyle(that);
	}

	@Override
	public int hashCode() {
		// Unchanged from the base because equality adds nothing beyond the type.
		return super.hashCode();
	}

	/*------------------------------------------------------------------------------------------*/
	/*		Attributes
	/*------------------------------------------------------------------------------------------*/
	private Bitmap playTrackBtnOnPages;
	private Bitmap playTrackBtnOnContents;
}
