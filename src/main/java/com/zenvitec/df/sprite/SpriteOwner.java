package com.zenvitec.df.sprite;

import android.graphics.RectF;

/**
 * The owner of a sprite tree (set on its root sprite), normally a Stage.
 */
public interface SpriteOwner
{
	/** the stage that shows the sprite tree */
	Stage toStage();

	/** redraw the given area (in root sprite coordinates) */
	void invalidateSpriteRect(RectF r);

	/** collect redraw requests and apply them when set back to false */
	void setQueueing(boolean queueing);

	/** drop redraw requests while frozen */
	void setFrozen(boolean frozen);
}
