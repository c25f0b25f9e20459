/*
 * Holds the settings for one WebDAV server: the root URL normalized to end in one slash, the host
 * part derived from it, and the credentials and display name.
 */
package com.zenvitec.ex.webdav;

import com.zenvitec.cm.CmLog;

import java.net.URL;

public class WebDAVInfo {
	private String _root = null;
	private String _host = null;
	private String _userName = null;
	private String _password = null;
	private String _displayName = null;
	
	public WebDAVInfo (String root, String userName, String password, String displayName) {
		try {
			// One trailing slash is stripped and one added, so roots ending in /dav or /dav/ both
			// become .../dav/; the URL path /dav/ is then cut from the end, leaving scheme, host
			// and port.
			_root = root.replaceAll("/$", "") + "/";
			String path = new URL(_root).getPath();
			_host = _root.substring(0, _root.length() - path.length());
			_host = _host.replaceAll("/$", "");
			_userName = userName;
			_password = password;
			_displayName = displayName;
		} catch (Exception e) {
			// A bad root is only logged and fields not yet assigned stay null; a malformed URL
			// leaves _root set but host, credentials and display name null.
			CmLog.error(e);
		}
	}
	
	public String getRoot() {
		return _root;
	}
	/**
	 * Setting the root does not recompute the host.
	 */
	public void setRoot(String value) {
		_root = value;
	}
	public String getHost() {
		return _host;
	}
	public void setHots(String value) {
		_host = value;
	}
	public String getUserName() {
		return _userName;
	}
	public void setUserName(String value) {
		_userName = value;
	}
	public String getPassword() {
		return _password;
	}
	public void setPassword(String value) {
		_password = value;
	}
	public String getDisplayName() {
		return _displayName;
	}
	public void setDisplayName(String value) {
		_displayName = value;
	}
	
}
