/*
 * Adds timestamped error and log entries through SecureFile to a file in the app's private
 * external directory, rolling it to one backup once it passes 2 MB. Every write first calls
 * prepare, which rotates the file and writes a header of app name, tag and product version on the
 * first call in the process or when the file is missing. writeError and writeLog catch every
 * Throwable, so logging never throws to the caller.
 */
package com.zenvitec.cm;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ErrorInfo {
	static public final String FILENAME = "error.log";
	private static final String FILENAME_OLD = "error.log.old";
	private static final int MAX_SIZE = 2 * 1024 * 1024;
	private static final String CRLF = "\r\n";

	/**
	 * Cleared only after a header is written, so later entries get a header only when the file is
	 * missing or was just rotated.
	 */
	static private boolean mOutputVersionInfo = true;

	static File prepare() {
		File rootDir = CmUtils.getPrivateExtDirectory();
		if (rootDir == null) {
			return null;
		}

		File logfile = new File(rootDir, FILENAME);

		// Past 2 MB any earlier backup is deleted and the current file becomes the backup, so at
		// most two log files exist.
		if (logfile.exists() && logfile.length() > MAX_SIZE) {
			File oldlogfile = new File(CmUtils.getPrivateExtDirectory(), FILENAME_OLD);
			if (oldlogfile.exists()) {
				oldlogfile.delete();
			}
			logfile.renameTo(oldlogfile);
		}

		if (!logfile.exists() || mOutputVersionInfo) {
			try {
				StringWriter sw = new StringWriter();
				sw.append(CmLog.getAppName());
				sw.append(CRLF);
				sw.append(CmLog.getTagName());
				sw.append(CRLF);
				sw.append(CmUtils.getProductVersion());
				sw.append(CRLF);
				sw.append(CRLF);

				SecureFile secf = new SecureFile(logfile);
				secf.writeString(sw.toString());
				mOutputVersionInfo = false;
			} catch (Throwable e) {

			}
		}

		return logfile;
	}

	public static void writeError(Throwable e, String message) {
		try {
			File logfile = prepare();
			if (logfile == null) {
				return;
			}

			StringWriter sw = new StringWriter();
			sw.append(TimeUtils.getDateTimeTextEx(new Date()));
			sw.append(CRLF);
			if (message != null) {
				sw.append(message);
				sw.append(CRLF);
			}
			// The stack trace follows the timestamp and optional message; a null e throws inside
			// the try and is swallowed.
			e.printStackTrace(new PrintWriter(sw));

			SecureFile secf = new SecureFile(logfile);
			secf.writeString(sw.toString());
		} catch (Throwable e1) {

		}
	}

	public static void writeLog(String message) {
		try {
			File logfile = prepare();
			if (logfile == null) {
				return;
			}

			StringWriter sw = new StringWriter();
			sw.append(TimeUtils.getDateTimeTextEx(new Date()));
			sw.append(": ");
			sw.append(message);

			SecureFile secf = new SecureFile(logfile);
			secf.writeString(sw.toString());
		} catch (Throwable e1) {

		}
	}

	public static File getFile() {
		return new File(CmUtils.getPrivateExtDirectory(), FILENAME);
	}
}
