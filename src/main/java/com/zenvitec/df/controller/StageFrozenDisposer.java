/*
 * Freezes the owner of a stage's root sprite while this object lives and undoes it on dispose, but
 * only when the stage was not already frozen, so an outer freeze stays in place. A null stage, a
 * missing sprite or a missing owner leaves both steps doing nothing.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;

public class StageFrozenDisposer {
	
	boolean _frozen = false;
	SpriteOwner _owner = null;
	
	public StageFrozenDisposer(Stage stage) {
		if ( stage == null ) {
			// 何もしない。
			return;
		}
		
		Sprite sprite = stage.getSprite();
		if ( sprite == null ) {
			// 何もしない。
			return;
		}
		
		_owner = sprite.getRoot().getOwner();
		
		// 凍結されていない Stage だったら凍結フラグを ON する。
		_frozen = stage.isFrozen();
		
		if(!_frozen && _owner != null) {
			_owner.setFrozen(true);
		}
	}

	/**
	 * A second dispose does nothing because _owner has been cleared.
	 */
	public void dispose() {
		// 凍結されていなかった場合。 解凍する。
		if(!_frozen && _owner != null) {
			_owner.setFrozen(false);
		}
		
		_owner = null;
	}
	
}
