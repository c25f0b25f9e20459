/*
 * Carries the upload ticket and an uploaded flag for the broadcast event named MediaUploaded.
 */
package com.zenvitec.media;

import com.zenvitec.df.controller.BroadcastContext;

public class MediaUploadedEventContext extends BroadcastContext {
	static public final String EventName = "MediaUploaded";

	/** ticket */
	public String ticket = null;
	/** whether uploaded */
	public boolean uploaded = false;
}
