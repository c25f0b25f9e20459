/*
 * Formats log lines for the drawing library and sends them to CmLog, tagging each line with the
 * class and method that called the logger. Each public overload reads its caller from the stack
 * and passes it to the private formatter. The formatter writes nothing until setEnable(true) sets
 * the static flag that every caller shares. Errors go to CmLog.error and all other lines to
 * CmLog.debug.
 */
package com.zenvitec.un.draw2.library.utility.application;

import com.zenvitec.cm.CmLog;

public class DrUtLogger {

	/** ロガーの有効化フラグ */
	private static boolean DR_UT_LOGGER_ENABLED = false;

	public static void setEnable(boolean enable) {
		DR_UT_LOGGER_ENABLED = enable;
	}

	/**
	 * 通常ログ出力
	 * @param message String
	 */
	public static void log(String message) {
		StackTraceElement location = getCallerLocation();
		log(false, simpleClassName(location.getClassName()), location.getMethodName(), -1, message, location);
	}

	/**
	 * 通常ログ出力
	 * @param code int
	 * @param message String
	 */
	public static void log(int code, String message) {
		StackTraceElement location = getCallerLocation();
		log(false, simpleClassName(location.getClassName()), location.getMethodName(), code, message, location);
	}

	/**
	 * エラーログ出力
	 * @param message String
	 */
	public static void error(String message) {
		StackTraceElement location = getCallerLocation();
		log(true, simpleClassName(location.getClassName()), location.getMethodName(), -1, message, location);
	}

	/**
	 * エラーログ出力
	 * @param code int
	 * @param message String
	 */
	public static void error(int code, String message) {
		StackTraceElement location = getCallerLocation();
		log(true, simpleClassName(location.getClassName()), location.getMethodName(), code, message, location);
	}

	/**
	 * エラーログ出力
	 * @param code int
	 * @param message String
	 * @param e Exception
	 */
	public static void error(int code, String message, Exception e) {
		// A null message is replaced so the line still has text. The exception is then passed to
		// CmLog.error even when logging is disabled, because that call does not check the flag.
		if(message == null) {
			message = "Caught an exception";
		}
		StackTraceElement location = getCallerLocation();
		log(true, simpleClassName(location.getClassName()), location.getMethodName(), code, message, location);
		CmLog.error(e);
	}

	private static void log(boolean toError, String category, String subcategory, int code, String message,
			StackTraceElement location) {
		if( !DR_UT_LOGGER_ENABLED ){
			return;
		}
		// For example, category "Foo", subcategory "bar", code 3 and message "x" give "#Draw
		// (Foo|bar|3) x", then a newline, a tab, "at " and the caller. A negative code, such as
		// the -1 from the overloads without a code, is left out.
		StringBuilder builder = new StringBuilder("#Draw");
		if (category != null) {
			builder.append(" (");
			builder.append(category);
			if (subcategory != null) {
				builder.append("|");
				builder.append(subcategory);
			}
			if (code >= 0) {
				builder.append("|");
				builder.append(code);
				builder.append(")");
			} else {
				builder.append(")");
			}
		} else if (subcategory != null) {
			builder.append(" (|");
			builder.append(subcategory);
			if (code >= 0) {
				builder.append("|");
				builder.append(code);
				builder.append(")");
			} else {
				builder.append(")");
			}
		} else {
			if (code >= 0) {
				builder.append(" (|");
				builder.append(code);
				builder.append(")");
			}
		}
		if (message != null) {
			builder.append(" ");
			builder.append(message);
		}
		if (location != null) {
			builder.append("\n\tat ");
			builder.append(location);
		}
		if (toError) {
			CmLog.error(builder.toString());
		} else {
			CmLog.debug(builder.toString());
		}
	}

	/**
	 * Stack index 0 is this method, 1 is the public overload and 2 is that overload's caller. For
	 * that reason this must be called directly from a public overload.
	 */
	private static StackTraceElement getCallerLocation() {
		Throwable e = new Throwable();
		return e.getStackTrace()[2];
	}

	private static String simpleClassName(String className) {
		// For a name with no dot, lastIndexOf gives -1, so the whole name is kept.
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
