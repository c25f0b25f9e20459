package com.zenvitec.df.sprite;

/**
 * Connects the Viewport's page turning by scrolling to the pages of the document.
 */
public interface TurnOverMediator
{
	/**
	 * @param req request for the page at req.relativeIndex()
	 * @return false if there is no such page (the request is not answered)
	 */
	boolean requestThumbnail(ThumbnailRequest req);

	/** scrolling reached the point where the page turns */
	void turnOverStart(boolean next);

	/** the turning animation ended; turn the page and then run doneJob */
	void turnOverEnd(boolean next, Runnable doneJob);
}
