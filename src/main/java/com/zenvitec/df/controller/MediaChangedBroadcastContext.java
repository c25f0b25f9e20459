/*
 * Broadcast payload for a media change: the event name is always MEDIA_CHANGED, and the media type
 * comes from the constructor and is returned by getMediaType.
 */
package com.zenvitec.df.controller;

public class MediaChangedBroadcastContext extends BroadcastContext {

	private EventName _eventName = EventName.MEDIA_CHANGED;
	public EventName getEventName() {return _eventName;}

	private ControllerContext.MediaType _mediaType = null;
	public ControllerContext.MediaType getMediaType() { return _mediaType; }


	public enum EventName {
		MEDIA_CHANGED,
	}

	public MediaChangedBroadcastContext(ControllerContext.MediaType mediaType) {
		_mediaType = mediaType;
	}

}
