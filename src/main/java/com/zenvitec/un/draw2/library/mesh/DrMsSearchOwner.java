package com.zenvitec.un.draw2.library.mesh;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

/**
 * Receives the blocks that a DrMsMeshManager search finds.
 */
public interface DrMsSearchOwner {
	/**
	 * Asked before each candidate block is reported.
	 * @return true to skip the blocks of this id
	 */
	boolean checkExclusionWithId(DrUtId uid);

	/**
	 * Reports one block that meets the search.
	 * @param indexBlock	the block's rectangle
	 * @param indexNumber	the block's index among the blocks of its id
	 */
	void receiveHitReportWithId(DrUtId uid, RectEx indexBlock, int indexNumber);
}
