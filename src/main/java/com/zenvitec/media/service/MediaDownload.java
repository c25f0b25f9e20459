/*
 * Sends a plain GET to a URL set by the caller. A null or empty URL makes sendRequest return false
 * without a request.
 */
package com.zenvitec.media.service;

/**
 * URL指定ダウンロードリクエスト.
 *
 */
class MediaDownload extends MediaURLConnection {
	private String _url;	
	public String getUrl() {
		return _url;
	}
	public void setUrl(String url) {
		_url = url;
	}

	public MediaDownload(MediaBgTask bgTask) {
		super(bgTask);
	}
	
	@Override
	public boolean sendRequest() {
		if( _url == null || _url.length() == 0 ) {
			return false;
		}
		
		return getRequest(_url);
	}
}
