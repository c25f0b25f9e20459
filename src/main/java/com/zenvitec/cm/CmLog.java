/*
 * Static logging facade. initialize picks the logger and the file log level, and each static
 * method then forwards to that logger, doing nothing while the logger is still null. Logger writes
 * a message through ErrorInfo only when FILELOG_LEVEL is at or below that message's level, using
 * Android's numbers from VERBOSE 2 to ERROR 6. DebugLogger also sends every message to logcat
 * under TAG, then applies the same check. With the default level of 100 no threshold is met, so in
 * Logger only error(Throwable) and error(Throwable, String), which ignore the level, reach
 * ErrorInfo.
 */
package com.zenvitec.cm;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Map;

// ログ出力サービスクラス
public class CmLog {

	/**
	 * Any level above 6 stops every threshold check from passing, because the highest threshold
	 * used is 6.
	 */
	private static final int FILELOG_LEVEL_NEVER = 100;
	
	private static String TAG = "ZenviTec";
	
	// ファイルログの出力レベル。FILELOG_LEVEL_NEVERの場合はファイルに出力しない
	private static int FILELOG_LEVEL = FILELOG_LEVEL_NEVER;
	private static Logger sLogger;

    /**
     * sLogger is set before initFileLog runs, so the info and error calls made while the log
     * controls are read are not lost. Calling initialize again replaces the logger and reads the
     * level again.
     */
    public static void initialize(boolean enableDebugLog, String tagName, String appName, String fileLogControlFileName)
    {
        TAG = tagName;
        sAppName = appName;
        if (enableDebugLog) {
			sLogger = new DebugLogger();
		} else {
			sLogger = new Logger();
		}
        initFileLog(fileLogControlFileName);
    }
	
	private static String sAppName;
	public static String getAppName() { return sAppName; }
	public static String getTagName() { return TAG; }

	/**
	 * Values outside 2..7 turn file output off; for example, 1 becomes 100. After this is set to
	 * 6, the "enabled" info message is not written to the file because 6 <= 4 fails, although
	 * DebugLogger still sends it to logcat.
	 */
	public static void setFileLogLevel(int logLevel) {
    	if (logLevel < 2 || logLevel > 7  /*ASSERT(7)*/) { // INVALID FOR USE
    		logLevel = FILELOG_LEVEL_NEVER;
    	}
    	FILELOG_LEVEL = logLevel;
    	if (FILELOG_LEVEL != FILELOG_LEVEL_NEVER) {
    		CmLog.info("FileLog enabled by mushroom.");
    	}
	}
    /**
     * Returns true for any level from 2 to 7. At 7 no threshold passes, but the error overloads
     * that ignore the level still write.
     */
    public static boolean isFileLogEnabled() {
    	return (2 <= FILELOG_LEVEL && FILELOG_LEVEL <= 7/*ASSERT*/);
    }
    /**
     * Only the level is reset; the logger stays in place, so errors that ignore the level are
     * still written.
     */
    public static void stopFileLog() {
    	FILELOG_LEVEL = FILELOG_LEVEL_NEVER;
    }
    
	//////////////////////////////////////////////////////////
	// ファイルログ出力制御初期化
    private static void initFileLog(String fileLogControlFileName) {
		try {
			DebugControl dbc = new DebugControl();
			Map<String, Object> logCtrl = dbc.get("LogCtrl");
			if (logCtrl != null) {
				FILELOG_LEVEL = CmUtils.toInt(logCtrl.get("LogLevel"), FILELOG_LEVEL_NEVER);
				return;
			}
		} catch (Throwable e) {
			CmLog.error(e);
		}
		
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File fileLogControlFile = new File(sdcard, fileLogControlFileName);
			if (fileLogControlFile.exists() == false) {
				return;
			}
			
			String fileLogCtrlStr = CmUtils.readStringFromFile(fileLogControlFile);
			if (fileLogCtrlStr != null && fileLogCtrlStr.equals("DebugLog=verbose")) {
				FILELOG_LEVEL = 2;
				CmLog.info("FileLog enabled by control file.");
			}
		} catch (Throwable e) {
            CmLog.error(e);
		}
	}

    public static void error(String msg)
	{
    	// Before initialize, sLogger is null and every call in this group is dropped.
    	if (sLogger == null) return;
        sLogger.error(msg);
	}
    public static void error(String format, Object... args)
	{
    	if (sLogger == null) return;
        sLogger.error(format, args);
	}
    public static void error(Throwable e)
	{
    	if (sLogger == null) return;
        sLogger.error(e);
	}
    
    public static void error(Throwable e, String msg)
	{
    	if (sLogger == null) return;
        sLogger.error(e, msg);
	}
    public static void error(Throwable e, String format, Object... args)
	{
    	if (sLogger == null) return;
        sLogger.error(e, format, args);
	}
   
	public static void warn(String message)
	{
        if (sLogger == null) return;
        sLogger.warn(message);
	}
    
    public static void warn(String format, Object... args)
	{
        if (sLogger == null) return;
        sLogger.warn(format, args);
	}
	
    public static void info(String message)
	{
        if (sLogger == null) return;
        sLogger.info(message);
	}
    
    public static void info(String format, Object... args)
	{
        if (sLogger == null) return;
        sLogger.info(format, args);
	}

    public static void debug(String message)
	{
        if (sLogger == null) return;
        sLogger.debug(message);
	}
    
    public static void debug(String format, Object... args)
	{
        if (sLogger == null) return;
        sLogger.debug(format, args);
	}

    public static void verbose(String message)
	{
        if (sLogger == null) return;
        sLogger.verbose(message);
	}
    
    public static void verbose(String format, Object... args)
	{
        if (sLogger == null) return;
        sLogger.verbose(format, args);
	}

    /**
     * Appends one line per view with its class, id, position and size, going depth first and
     * adding "--" per level: the root gets "", a child "--", a grandchild "----". Only DebugLogger
     * does anything, so with Logger the buffer is left unchanged.
     */
    public static void dumpView(final android.view.View view, StringBuffer buf, String indent)
    {
        if (sLogger instanceof DebugLogger)
        {
            buf.append(indent).append(view.getClass().getSimpleName()).append(" id=").append(view.getId()).append(" x=").append(view.getX()).append(" y=").append(view.getY()).append(" w=").append(view.getWidth()).append(" h=").append(view.getHeight()).append("\n");

            if (view instanceof android.view.ViewGroup)
            {
                android.view.ViewGroup vg = (android.view.ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); ++i)
                {
                    dumpView(vg.getChildAt(i), buf, indent + "--");
                }
            }
        }
    }

    /**
     * Builds the whole tree in one buffer and sends it as a single debug message.
     */
    public static void dumpView(final android.view.View view)
    {
        if (sLogger instanceof DebugLogger)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("dump view tree...\n");
            dumpView(view, buf, "");
            debug(buf.toString());
        }
    }

    //////////////////////////////////////////////////////////
	// デバッグ時 ログ出力サービスクラス
    private static class DebugLogger extends Logger {

    	/**
    	 * Each override writes to logcat first, then calls the Logger method so the file threshold
    	 * still applies. The format overloads format once and call the single-string version.
    	 */
    	public void error(String msg)
        {
        	Log.e(TAG, msg);
            super.error(msg);
        }
        public void error(String format, Object... args)
        {
            error(String.format(format, args));
        }
        /**
         * Delegates to error(Throwable, String), which here writes to logcat and then takes
         * Logger's path that ignores the level.
         */
        public void error(Throwable e)
        {
            error(e, "error");
        }
        public void error(Throwable e, String msg)
    	{
            Log.e(TAG, msg, e);
            super.error(e, msg);
    	}
        /**
         * Because this goes through error(Throwable, String), formatted throwable errors reach the
         * file at every level here, whereas Logger's own overload checks for level 6 or below.
         */
        public void error(Throwable e, String format, Object... args)
        {
            error(e, String.format(format, args));
        }
        
    	public void warn(String message)
    	{
            Log.w(TAG, message);
            super.warn(message);
    	}
        public void warn(String format, Object... args)
        {
            warn(String.format(format, args));
        }
    	
        public void info(String message)
    	{
            Log.i(TAG, message);
            super.info(message);
    	}
        public void info(String format, Object... args)
        {
            info(String.format(format, args));
        }

        public void debug(String message)
    	{
            Log.d(TAG, message);
            super.debug(message);
    	}
        public void debug(String format, Object... args)
        {
            debug(String.format(format, args));
        }

        public void verbose(String message)
    	{
            Log.v(TAG, message);
            super.verbose(message);
    	}
        public void verbose(String format, Object... args)
        {
            verbose(String.format(format, args));
        }
    };
    
    //////////////////////////////////////////////////////////
	// リリース時 ログ出力サービスクラス
    private static class Logger
	{
    	/**
    	 * Each method compares FILELOG_LEVEL with its own priority: ERROR 6, WARN 5, INFO 4, DEBUG
    	 * 3, VERBOSE 2. At level 4, for example, error, warn and info are written, while debug and
    	 * verbose are not.
    	 */
    	public void error(String msg)
        {
	        if (FILELOG_LEVEL <= 6/*ERROR*/) {
	            ErrorInfo.writeLog(msg);
	        }
        }
        /**
         * String.format runs only after the check passes, so skipped messages are never formatted.
         */
        public void error(String format, Object... args)
        {
	        if (FILELOG_LEVEL <= 6/*ERROR*/) {
	        	ErrorInfo.writeLog(String.format(format, args));
	        }
        }
        /**
         * Uses "Error" as the message; DebugLogger overrides this method and uses "error".
         */
        public void error(Throwable e)
        {
            error(e, "Error");
        }
        public void error(Throwable e, String msg)
    	{
        	// ログレベルに関係なく常に出力する
            ErrorInfo.writeError(e, msg);
    	}
        public void error(Throwable e, String format, Object... args)
        {
	        if (FILELOG_LEVEL <= 6/*ERROR*/) {
	            ErrorInfo.writeError(e, String.format(format, args));
	        }
        }
        
        public void warn(String message)
        {
			if (FILELOG_LEVEL <= 5/*WARNING*/) {
				ErrorInfo.writeLog(message);
			}
        }
        public void warn(String format, Object... args)
        {
			if (FILELOG_LEVEL <= 5/*WARNING*/) {
				ErrorInfo.writeLog(String.format(format, args));
			}
        }
        public void info(String message)
        {
			if (FILELOG_LEVEL <= 4/*INFO*/) {
				ErrorInfo.writeLog(message);
			}
        }
        public void info(String format, Object... args)
        {
			if (FILELOG_LEVEL <= 4/*INFO*/) {
				ErrorInfo.writeLog(String.format(format, args));
			}
        }
        public void debug(String message)
        {
			if (FILELOG_LEVEL <= 3/*DEBUG*/) {
				ErrorInfo.writeLog(message);
			}
        }
        public void debug(String format, Object... args)
        {
			if (FILELOG_LEVEL <= 3/*DEBUG*/) {
				ErrorInfo.writeLog(String.format(format, args));
			}
        }
        public void verbose(String message)
        {
			if (FILELOG_LEVEL <= 2/*VERBOSE*/) {
				ErrorInfo.writeLog(message);
			}
        }
        public void verbose(String format, Object... args)
        {
			if (FILELOG_LEVEL <= 2/*VERBOSE*/) {
				ErrorInfo.writeLog(String.format(format, args));
			}
        }
    }
}
