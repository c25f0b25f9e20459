/*
 * Handles the voice-link entry in pasteboard extras. It adds nothing when copying and applies
 * nothing when pasting. Its only working step is checkVersion, which reads the "extra_voice_link"
 * entry and decides whether a paste that carries it may go ahead.
 */
package com.zenvitec.media.voice.pasteboard;

import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPasteboardExtrasApplyHandler;
import com.zenvitec.nt.NtPasteboardExtrasMakeHandler;
import com.zenvitec.nt.NtPasteboardExtrasMakeHandlerContext;

import java.util.List;
import java.util.Map;

public class VcPasteboardExtrasHandler implements NtPasteboardExtrasMakeHandler, NtPasteboardExtrasApplyHandler
{
	// Voice Doc
	public static final int VC_PASTEBOARD_EXTRAS_MODEL_VERSION_1 = 1;
	public static final String VC_PASTEBOARD_EXTRAS_MODEL_TYPE = "voiceLinks";

	public static final String VC_PASTEBOARD_EXTRAS_MODEL_PROPERTY_VOICE_LINKS = "voiceLinks";
	public static final String VC_PASTEBOARD_EXTRAS_MODEL_PROPERTY_VOICE_MODELS = "voiceModels";
	public static final String VC_PASTEBOARD_EXTRAS_MODEL_PROPERTY_VOICE_DATAS = "voiceDatas";

	public static final String VC_PASTEBOARD_EXTRAS_INDEX_KEY = "indexKey";
	public static final String VC_PASTEBOARD_EXTRAS_OBJECT_KEY = "objectKey";
	public static final String VC_PASTEBOARD_EXTRAS_TICKET_KEY = "ticketKey";

	/**
	 * Copying adds no voice-link entry, so the extras map is left as the caller built it.
	 */
	public void handleMakePasteboardExtra(Map<String, Object> extras, List<CtTaggableObject> taggableObjects, NtPasteboardExtrasMakeHandlerContext makeHandlerContext) {
		// 何もしない
	}


	/**
	 * The result depends only on the "extra_voice_link" entry. With no entry the extras can be
	 * ignored. An entry that is not an IModel, or an IModel whose version is not 1, blocks the
	 * paste. For example, a model reporting version 2 gives CANNOT_PASTE. The extras map must be
	 * non-null, or get throws NullPointerException.
	 */
	public NtPasteboardExtrasHandlerVersionCheckResult checkVersion(Map<String, Object> extras) {
		Object obj = extras.get("extra_voice_link");
		if (obj == null) {
			return NtPasteboardExtrasHandlerVersionCheckResult.CAN_IGNORE;
		}

		if (obj instanceof IModel == false) return NtPasteboardExtrasHandlerVersionCheckResult.CANNOT_PASTE;
		IModel doc = (IModel)obj;
		if (doc.getVersion() != VC_PASTEBOARD_EXTRAS_MODEL_VERSION_1) {
			return NtPasteboardExtrasHandlerVersionCheckResult.CANNOT_PASTE;
		}

		return NtPasteboardExtrasHandlerVersionCheckResult.CAN_PASTE;
	}

	public void handleApplyPasteboardExtra(Map<String, Object> extras, NtDocument ntDocument, NtPageController targetPageController) {
		// 貼り付け時は何もしない
	}

}
