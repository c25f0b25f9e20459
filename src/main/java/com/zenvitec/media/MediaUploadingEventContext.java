package com.zenvitec.media;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * media uploading event.
 */
public class MediaUploadingEventContext extends BroadcastContext {
	/** event name */
	static public final String EventName = "MediaUploading";

	/** upload ticket  */
	public String ticket = null;
	/** record id */
	public String recordId = null;
	/** upload url */
	public String url = null;
}
