package com.zenvitec.df.sprite;

import android.graphics.Bitmap;

/**
 * A request for the thumbnail of a page near the current one, answered through a TurnOverMediator.
 */
public interface ThumbnailRequest
{
	/** the page asked for: -1 previous, 0 current, 1 next */
	int relativeIndex();

	/** the size of the page, before the thumbnail is ready */
	void putSize(float width, float height);

	/** the thumbnail of the page */
	void putThumbnail(Bitmap bitmap);
}
