/*
 * Implements MazecEventListener with an empty body for every callback, so a subclass can override
 * only the events it needs and silently drop the rest. None of the methods reads its arguments or
 * touches state, so passing null values to any of them does nothing.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * 何もしない MazecEventListener のアダプタ
 */
public class MazecEventAdapter implements MazecEventListener{
	
	/**
	 * Drops every generic event whatever its id or payload.
	 */
	@Override
	public void onEvent(int eventIdExtra, Object object) {
	}

	@Override
	public void onInputLineColorChanged(MazecIms ims, int color) {
	}

	@Override
	public void onInputLineWidthTypeChanged(MazecIms ims, int lwt) {
	}

	@Override
	public void onBackgroundColorChanged(MazecIms ims, int color) {
	}

	@Override
	public void onFilterChanged(MazecIms ims, int filters) {
	}

	@Override
	public void onLanguageChanged(MazecIms ims, String lang, boolean isNatural) {
	}

	/**
	 * Added and deleted stroke lists are ignored; override to track stroke changes.
	 */
	@Override
	public void onStrokeUpdated(MazecIms ims, List<HwStroke> added, List<HwStroke> deleted) {
	}

	@Override
	public void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result) {
	}

	@Override
	public void onConvertResultUpdated(MazecIms ims, ConvertResult result) {
	}

	@Override
	public void onContentsCleared(MazecIms ims) {
	}

}
