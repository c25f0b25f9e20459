/*
 * Turns on queueing for the owner of a stage's root sprite while this object lives and turns it
 * off on dispose, but only when the stage was not already queueing, so an outer queueing stays on.
 * A null stage, a missing sprite or a missing owner leaves both steps doing nothing.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.SpriteOwner;
import com.zenvitec.df.sprite.Stage;

public class StageQueueingDisposer {
	
	boolean _queueing = false;
	SpriteOwner _owner = null;
	
	
	/**
	 * The sprite must be non-null; a sprite with no stage leaves the disposer inactive.
	 */
	public StageQueueingDisposer(Sprite sprite) {
		init(sprite.getStage());
	}
	
	public StageQueueingDisposer(Stage stage) {
		init(stage);
	}
	
	private void init(Stage stage) {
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
		
		// キューイングされていない Stage だったらキューイングフラグを ON する。
		_queueing = stage.isQueueing();
		
		if(!_queueing && _owner != null) {
			_owner.setQueueing(true);
		}
	}

	/**
	 * A second dispose does nothing because _owner has been cleared.
	 */
	public void dispose() {
		// キューイングされていなかった場合。 解除する。
		if(!_queueing && _owner != null) {
			_owner.setQueueing(false);
		}
		
		_owner = null;
	}
	
}
