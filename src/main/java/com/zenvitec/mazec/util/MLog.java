/*
 * Logging facade keyed by tag. The static d, i and v methods drop their messages, while e and w go
 * through a cached MLog for the tag. Each MLog wraps a java.util.logging Logger, and its instance
 * methods map d to fine, i and v to info, e to severe and w to warning.
 */
package com.zenvitec.mazec.util;

import java.util.HashMap;
import java.util.logging.Logger;

public class MLog {
	private Logger logger = null;
	private static HashMap<String,MLog> loggers = new HashMap<String, MLog>();

	
	public static boolean INFO = false;
	public static void d(String tag, String msg) {
	}
	public static void i(String tag, String msg) {
	}
	public static void e(String tag, String msg) {
			getLogger(tag).e(msg);
	}
	
	public static void w(String tag, String msg) {
			getLogger(tag).w(msg);
	}
	public static void v(String tag, String msg) {
	}	
	/**
	 * Keeps one MLog per name in the static map, so repeated calls with the same tag return the
	 * same wrapper.
	 */
	public static MLog getLogger(String name) {
		if(loggers.containsKey(name)) 
			return loggers.get(name);
		MLog logger = new MLog(name);
		loggers.put(name,logger);
		return logger;
	}
	public void d(String msg) {
		logger.fine(msg);
	}
	public void i(String msg) {
		logger.info(msg);
	}
	public void e(String msg) {
		logger.severe(msg);
	}
	public void w(String msg) {
		logger.warning(msg);
	}
	public void v(String msg) {
		logger.info(msg);
	}
	public MLog(String name) {
		this(Logger.getLogger(name));
	}
	public MLog(Logger logger) {
		this.logger = logger;
	}

	
}
