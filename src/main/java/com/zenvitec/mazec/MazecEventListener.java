/*
 * Callbacks that a MazecIms sends when its drawing settings, language, strokes or results change,
 * or when its contents are cleared; each call names the sending ims. onEvent carries any other
 * event as an extra id with an untyped payload.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * MazecIms のイベントを受け取るリスナ
 */
public interface MazecEventListener {
	void onEvent(int eventIdExtra, Object object);
	void onInputLineColorChanged(MazecIms ims, int color);
	void onInputLineWidthTypeChanged(MazecIms ims, int lwt);
	void onBackgroundColorChanged(MazecIms ims, int color);
	void onFilterChanged(MazecIms ims, int filters);
	void onLanguageChanged(MazecIms ims, String lang, boolean isNatural);
	void onStrokeUpdated(MazecIms ims, List<HwStroke> added, List<HwStroke> deleted);
	void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result);
	void onConvertResultUpdated(MazecIms ims, ConvertResult result);
	void onContentsCleared(MazecIms ims);
}
