/*
 * A static helper class for an Android app. initialize captures the application object, its UI
 * provider, the app context and the internal, cache and external files directories. The directory
 * getters, display-metric conversions, resource loaders and dialog helpers all read those static
 * fields, so before initialize runs they return null or throw NullPointerException. The import
 * helpers look at a file's path to decide whether it is used in place or copied into a temp folder
 * under the cache directory, and removeTempFileForImport deletes only files inside that folder.
 * The modal dialog helpers block a background thread on a one-shot latch until the dialog shown on
 * the UI thread reports a result, and a ticket-keyed store lets callers park objects and fetch
 * them later by int.
 */
package com.zenvitec.cm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and no instance state exists, so all state below is shared by the whole
 * process.
 */
public final class CmUtils {
    // constants
    static final String DATE_FORMAT = "yyyyMMddHHmmss";

    // members
    private static ICmApplication      _application;
    /**
     * Set only by initialize; getApplicationContext returns null until then, and helpers that call
     * methods on it throw NullPointerException.
     */
    private static Context             _applicationContext;
    /**
     * Internal files directory from Context.getFilesDir, captured once at initialize.
     */
    private static File                _privateDir;
    /**
     * Cache directory from Context.getCacheDir; the import helpers treat any file under it as
     * usable in place, and the import temp folder lives inside it.
     */
    private static File                _cacheDir;
    /**
     * May be null, because getExternalFilesDir(null) returns null when shared storage is not
     * available; getPrivateExtDirectory checks for that.
     */
    private static File                _privateExtDir;
    /**
     * Builds and shows every dialog made by yesNoDialog, selectDialog, confirmDialog and the modal
     * variants, and supplies their OK and CANCEL labels.
     */
    private static ICmUIProvider       _uiProvider;
    /**
     * Maps int tickets to parked objects for the retain-data methods; access is not synchronized,
     * so callers should use it from a single thread.
     */
    private static SparseArray<Object> _retainData = new SparseArray<>();
    /**
     * Last ticket handed out; it starts at 0 and is incremented before each use, so the first
     * ticket is 1 and 0 keeps its meaning of "no data".
     */
    private static int                 _retainTicket = 0;

    /**
     * 指定されたパーミッションに対して許可されているかチェックします.
     *
     * @param ac チェックに使用するコンテキストオブジェクト.
     * @param permission チェックしたいパーミッション名.
     * @return 持っているパーミッションだったらtrue
     */
    public static boolean hasPermission(FragmentActivity ac, String permission){
        // checkSelfPermission reports either PERMISSION_GRANTED or PERMISSION_DENIED, so any
        // answer other than granted yields false.
        if(PackageManager.PERMISSION_GRANTED == ac.checkSelfPermission(permission)){
            // 持っているパーミッションの場合は true
            return true;
        }
        return false;
    }

    public static Uri getUriFromFile(File file, FragmentActivity activity) {
        Uri uri;
        // The cache-directory test is a substring match on the path. Cache files get a plain file
        // Uri. Anything else goes through FileProvider with the authority packageName +
        // ".fileprovider", which must match a provider the app declares; FileProvider throws
        // IllegalArgumentException for files outside its configured paths.
        if(file.getPath().contains(getTemporaryDataDirectory().getPath())) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        }
        return uri;
    }

    public static File getImportTempFolder(boolean create) {
        // Builds the temp folder path by string concatenation of the cache directory and
        // "/cmtemp/".
        File cacheFolder = new File(getTemporaryDataDirectory() + "/cmtemp/");
        // The folder is created only when asked, so removeTempFileForImport can obtain the path
        // without making the folder as a side effect.
        if (create && !cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        return cacheFolder;
    }
    public static Uri getUriFromFileForImport(File file, FragmentActivity activity) {
        Uri uri;
        File importTempFolder;
        // Three cases, tried in order: a file already under the cache directory gets a file Uri, a
        // file under external storage goes through FileProvider, and anything else is copied into
        // the temp folder first.
        if(file.getPath().contains(getTemporaryDataDirectory().getPath())) {
            uri = Uri.fromFile(file);
        } else if (file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            //Cache領域・外部ストレージ以外のファイルは一時フォルダへコピーして使用する
            importTempFolder = getImportTempFolder(true);
            File cacheFile = new File(importTempFolder, file.getName());
            copyFile(file, cacheFile);
            uri = Uri.fromFile(cacheFile);
        }
        return uri;
    }

    public static File getSourceFileForImport(File file) {
        File importTempFolder;
        File targetFile;
        // The same decision as getUriFromFileForImport, but both tests here use absolute-path
        // prefixes; files under the cache directory or external storage are returned unchanged, so
        // callers must not delete them as temporaries.
        if(file.getAbsolutePath().startsWith(getTemporaryDataDirectory().getAbsolutePath()) ||
           file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            targetFile = file;
        } else {
            //Cache領域・外部ストレージ以外のファイルは一時フォルダへコピーして使用する
            importTempFolder = getImportTempFolder(true);
            // Copies into the import temp folder under the source name; removeTempFileForImport
            // later recognises this copy by its location.
            targetFile = new File(importTempFolder, file.getName());
            copyFile(file, targetFile);
        }
        return targetFile;

    }

    public static void removeTempFileForImport(File file) {
        // Null input is ignored, so callers can pass whatever getSourceFileForImport returned
        // without checking it first.
        if(file == null) return;
        File importTempFolder = getImportTempFolder(false);
        // Only files whose absolute path starts with the temp folder are deleted. That keeps an
        // original file that was used in place safe from removal, while the copies made during
        // import are cleaned up.
        if(file.getAbsolutePath().startsWith(importTempFolder.getAbsolutePath())) {
            //一時フォルダ内のファイルはコピーなので削除する
            deleteDirOrFile(file);
        }
    }



    /**
     * 初期化.
     *
     * @param app アプリケーションオブジェクト
     * @param applicationContext Android アプリケーションコンテキスト
     */
    public static void initialize(ICmApplication app, Context applicationContext) {
        // The application is stored first because the UI provider on the next line is taken from
        // it.
        CmUtils._application          = app;
        CmUtils._uiProvider           = app.getUIProvider();
        CmUtils._applicationContext   = applicationContext;
        CmUtils._privateDir           = applicationContext.getFilesDir();
        CmUtils._cacheDir             = CmUtils._applicationContext.getCacheDir();
        // Captured once at startup; if shared storage becomes available later, this field stays
        // null until initialize runs again.
        CmUtils._privateExtDir        = CmUtils._applicationContext.getExternalFilesDir(null);
    }

    /**
     * Androidアプリケーションコンテキスト取得.
     *
     * @return Android アプリケーションコンテキスト
     */
    public static Context getApplicationContext() {
        return _applicationContext;
    }

    /**
     * アプリケーションオブジェクト取得.
     *
     * @return アプリケーションオブジェクト
     */
    public static ICmApplication getApplication() {
        return _application;
    }

    /**
     * 低メモリ管理オブジェクト取得.
     *
     * @return 低メモリ管理オブジェクト
     */
    public static ICmAppLowMemory getAppLowMemoryManager() {
        // Delegates to the application object, so calling this before initialize throws
        // NullPointerException.
        return _application.getLowMemoryManager();
    }

    /**
     * アプリ内部ストレージのディレクトリパス取得.
     *
     * @return ディレクトリパス
     */
    public static File getPrivateDataDirectory() {
        return _privateDir;
    }

    /**
     * アプリ内部キャッシュ領域のディレクトリパス取得.
     *
     * @return ディレクトリパス
     */
    public static File getTemporaryDataDirectory() {
        return _cacheDir;
    }

    /**
     * アプリ外部ストレージのディレクトリパス取得.
     *
     * @return ディレクトリパス
     */
    public static File getPrivateExtDirectory() {
        // The mount state is checked on every call, so the stored directory is returned only while
        // external storage is mounted and the directory is known; otherwise the result is null.
        if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) &&
            null != _privateExtDir                                                      ){
            return _privateExtDir;
        }
        else{
            return null;
        }
    }

    public static String getProductVersion(){
        if(_applicationContext == null){
            return null;
        }
        try {
            String packageName = _applicationContext.getPackageName();
            // Reads versionName from the package manager entry for this app's own package; a
            // missing package surfaces as NameNotFoundException and yields null.
            PackageInfo packageInfo = _applicationContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // =============================================================================================
    // === device
    // =============================================================================================
    public static DisplayMetrics sDisplayMetrics = new DisplayMetrics();

    /**
     * Refills the single shared sDisplayMetrics object on each call and returns it, so every
     * caller holds the same instance and its values are overwritten by the next call from either
     * overload.
     */
    public static DisplayMetrics getDisplayMetrics(){
        WindowManager wm = (WindowManager) CmUtils.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(sDisplayMetrics);
        return sDisplayMetrics;
    }

    /**
     * Same as the overload above, but the WindowManager comes from the given context instead of
     * the application context.
     */
    public static DisplayMetrics getDisplayMetrics( Context ac){
        WindowManager wm = (WindowManager) ac.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(sDisplayMetrics);
        return sDisplayMetrics;
    }

    public static float dipToPx(float dip)
    {
        // Multiplies by density: with density 2.0, 10 dip becomes 20 px.
        return dip * getDisplayMetrics().density;
    }

    public static float dipToPx(Context ac,float dip)
    {
        // Same conversion using the given context's display, e.g. density 3.0 turns 8 dip into 24
        // px.
        return dip * getDisplayMetrics(ac).density;
    }

    public static float pxToDip(float px)
    {
        // Divides by density: with density 2.0, 30 px becomes 15 dip.
        return px / getDisplayMetrics().density;
    }

    public static float spToPx(float sp)
    {
        // scaledDensity also includes the user's font scale: with density 2.0 and font scale 1.5
        // it is 3.0, so 10 sp becomes 30 px.
        return sp * getDisplayMetrics().scaledDensity;
    }

    public static float pxToSp(float px)
    {
        // The inverse of spToPx: with scaledDensity 3.0, 30 px becomes 10 sp.
        return px / getDisplayMetrics().scaledDensity;
    }

    public static float dipToSp(float dip)
    {
        // Goes through pixels: with density 2.0 and scaledDensity 3.0, 12 dip gives 24 px, which
        // gives 8 sp.
        float px = dipToPx(dip);
        return pxToSp(px);
    }

    /**
     * サイズがタブレットサイズか判定.
     *
     * @param context UI制御コンテキスト
     * @retval true タブレットサイズ
     * @retval false それ以外
     */
    public static boolean isTabletSize( FragmentActivity context ) {
        // The decision belongs entirely to the application object set by initialize.
        return _application.isTabletSize( context );
    }


    // =============================================================================================
    // === basic type related
    // =============================================================================================
    @SuppressWarnings("unchecked")
    public static <T> T as(Object obj, Class<T> clazz) {
        // Both a null input and an object of another type return null, so a null result cannot
        // tell the two cases apart.
        if(obj == null) return null;
        return clazz.isInstance(obj) ? (T)obj : null;
    }

    /**
     * Callback for removeAll: return true for each element that should be removed.
     */
    public static interface ICmPredicator<E> {
        public boolean predicate(E item);
    }

    /**
     * Removal goes through the iterator, so it is allowed during the walk; a collection whose
     * iterator does not support remove throws UnsupportedOperationException.
     */
    public static <E> void removeAll(Collection<E> col, ICmPredicator<E> predicator) {
        Iterator<E> it = col.iterator();
        while(it.hasNext()) {
            E o = it.next();
            // The predicate is called once per element, in iteration order.
            if(predicator.predicate(o)) {
                it.remove();
            }
        }
    }


    // float
    public static Float safeParseFloat(String s) {
        // A null or unparsable string throws inside valueOf; the exception is logged and null
        // returned, e.g. "abc" gives null while "1.5" gives 1.5.
        try {
            return Float.valueOf(s);
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static Float toFloat(Object value) {
        try {
            // A Number converts directly. A non-empty String is parsed, and a parse failure is
            // logged and returns null. Null, an empty string and any other type return null
            // without logging.
            if(value instanceof Number) {
                return ((Number) value).floatValue();
            } else if(value instanceof String && !((String) value).isEmpty()) {
                return Float.parseFloat((String) value);
            }
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static float toFloat(Object value, float defValue) {
        Float f = toFloat(value);
        // Falls back to defValue whenever the conversion above gives null, e.g. toFloat("", 1f)
        // returns 1.0.
        return f != null ? f.floatValue() : defValue;
    }

    // double
    public static Double safeParseDouble(String s) {
        try {
            // Same rules as safeParseFloat: a failure is logged and returns null.
            return Double.valueOf(s);
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static Double toDouble(Object value) {
        try {
            // Same rules as toFloat: a Number converts, a non-empty String is parsed, and
            // everything else gives null.
            if(value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if(value instanceof String && !((String) value).isEmpty()) {
                return Double.parseDouble((String) value);
            }
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static double toDouble(Object value, double defValue) {
        Double d = toDouble(value);
        return d != null ? d.doubleValue() : defValue;
    }

    // int
    public static Integer safeParseInt(String s) {
        try {
            // Only whole-number text parses: "42" gives 42, while "4.2" or "" throws, is logged
            // and gives null.
            return Integer.valueOf(s);
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static Integer toInt(Object value) {
        try {
            if(value instanceof Number) {
                // intValue narrows and truncates toward zero, so a Double 3.9 gives 3; a String is
                // parsed strictly, so "3.9" fails, is logged and gives null.
                return ((Number) value).intValue();
            } else if(value instanceof String && !((String) value).isEmpty()) {
                return Integer.parseInt((String) value);
            }
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static int toInt(Object value, int defValue) {
        Integer i = toInt(value);
        // Returns defValue when conversion fails, e.g. toInt("x", -1) logs the parse error and
        // returns -1.
        return i != null ? i.intValue() : defValue;
    }

    // long
    public static Long toLong(Object value) {
        try {
            if(value instanceof Number) {
                // longValue narrows and truncates a Double the same way toInt does; String input
                // must be whole-number text.
                return ((Number) value).longValue();
            } else if(value instanceof String && !((String) value).isEmpty()) {
                return Long.parseLong((String) value);
            }
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static long toLong(Object value, long defValue) {
        Long l = toLong(value);
        // Returns defValue when conversion fails or the value is null or an empty string.
        return l != null ? l.longValue() : defValue;
    }

    // bool
    public static Boolean safeParseBool(String s) {
        try {
            // Boolean.valueOf does not throw: "true" in any letter case gives TRUE and any other
            // string, null included, gives FALSE, so this returns a non-null value in practice.
            return Boolean.valueOf(s);
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static boolean toBool(Object value) {
        // Uses false as the fallback for null and for types the two-argument version does not
        // handle.
        return toBool(value, false);
    }

    public static boolean toBool(Object value, boolean defValue) {
        // A Boolean is used as is. A Number is true when its intValue is non-zero, so 0.5
        // truncates to 0 and gives false. A String is true only for "true" in any case, so "yes"
        // gives false. Only other types and null reach defValue.
        if(value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if(value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if(value instanceof String) {
            return Boolean.parseBoolean((String) value);
        } else {
            return defValue;
        }
    }

    // string
    public static String toString(Object value) {
        // Null becomes an empty string rather than the text "null" that String.valueOf would
        // produce.
        return value == null ? "" : String.valueOf(value);
    }


    // =============================================================================================
    // === other utils
    // =============================================================================================
    public static Double extractDoubleFromString(String s) {
        try {
            // The pattern finds the first signed number anywhere in the text, with optional
            // fractional and exponent parts, e.g. "width 12.5px" gives 12.5 and "x=-3e2" gives
            // -300.0. Text with no digits gives null without logging; matched text that
            // parseDouble cannot read is logged and gives null.
            Pattern p = Pattern.compile("[+-]?[0-9]+(?:[.][0-9]*)*(?:[eE][+-]?[0-9]+)*");
            Matcher m = p.matcher(s);
            if(m.find())
                return Double.parseDouble(m.group());
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    public static double extractDoubleFromString(String s, double defValue) {
        Double d = extractDoubleFromString(s);
        // Falls back to defValue when nothing could be extracted, e.g. ("none", 0) returns 0.0.
        return d == null ? defValue : d.doubleValue();
    }

    /**
     * UNIX時刻計測開始時刻を示す Calendar取得.
     *
     * @return UNIX時刻計測開始時刻を示す Calendar
     */
    public static Calendar getUnixEpoch() {
        // The calendar is created in UTC so these fields describe the epoch itself and not local
        // midnight of that day.
        Calendar   rv_clndr = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        rv_clndr.set( Calendar.YEAR,        1970);
        rv_clndr.set( Calendar.MONTH,          Calendar.JANUARY);
        rv_clndr.set( Calendar.DAY_OF_MONTH,   1);
        rv_clndr.set( Calendar.HOUR_OF_DAY,    0);
        rv_clndr.set( Calendar.MINUTE,         0);
        rv_clndr.set( Calendar.SECOND,         0);
        // The millisecond field must be reset too: getInstance starts from the current time, so
        // the leftover milliseconds would otherwise stay in the result.
        rv_clndr.set( Calendar.MILLISECOND,    0);

        return rv_clndr;
    }

    /**
     * UNIX時刻計測開始時刻を示すDateを取得.
     *
     * @return UNIX時刻計測開始時刻を示すDate
     */
    public static Date getUnixEpochDate() {
        Calendar   epoch  = CmUtils.getUnixEpoch();
        // The resulting Date holds time value 0 ms.
        return epoch.getTime();
    }

    /**
     * ディレクトリまたはファイルの削除.
     *
     * @param dirOrFile     削除対象のディレクトリまたはファイルオブジェクト
     */
    public static boolean deleteDirOrFile(File dirOrFile) {
        // A path that does not exist counts as already deleted and returns true.
        if(!dirOrFile.exists())
            return true;

        if(dirOrFile.isDirectory()) {
            // Recurses depth-first into each child and stops at the first failure, so a failure
            // can leave a directory partly emptied.
            String[] children = dirOrFile.list();
            for(int i = 0; i < children.length; i++) {
                if(!deleteDirOrFile(new File(dirOrFile, children[i]))) {
                    return false;
                }
            }
        }
        // The directory itself is deleted only after its children, because File.delete fails on a
        // non-empty directory.
        return dirOrFile.delete();
    }

    public static boolean deleteDirOrFile(File parent, String childName) {
        // Convenience form that resolves childName under parent before deleting.
        return deleteDirOrFile(new File(parent, childName));
    }

    /**
     * What safeCreateFile does when the file already exists: IGNORE returns the existing file,
     * REMOVE_EXISTING deletes it and creates a new empty one, ERROR_ON_EXISTS logs and returns
     * null.
     */
    public static enum CreationOption {
        IGNORE,
        REMOVE_EXISTING,
        ERROR_ON_EXISTS,
        ;
    }

    /**
     * ファイル作成.
     *
     * @param dir           作成先ディレクトリ
     * @param filename      ファイル名
     * @param option        ファイル作成オプション
     * @return ファイル
     */
    public static File safeCreateFile(File dir, String filename, CreationOption option) {
        try {
            File file = new File(dir, filename);
            if(file.exists()) {
                switch(option) {
                    case IGNORE:
                        return file;
                    case REMOVE_EXISTING:
                        // If the existing file cannot be deleted, this logs and returns null
                        // instead of going on to create the file.
                        if(!file.delete()) {
                            CmLog.error("file %s is already exists and cannot remove it.", file.getAbsolutePath());
                            return null;
                        }
                        // After a successful delete, control falls through to createNewFile below.
                        break;
                    case ERROR_ON_EXISTS:
                        CmLog.error("file %s is already exists.", file.getAbsolutePath());
                        return null;
                }
            }
            // createNewFile returns false if the file appeared in the meantime, and throws if the
            // parent directory is missing; both cases end in null.
            if(!file.createNewFile())
                return null;
            return file;
        } catch(Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * ファイルからの文字列読み込み.
     *
     * @param fileObj       読み込み元ファイルオブジェクト
     * @return 読み込んだ文字列
     */
    public static String readStringFromFile(File fileObj) {

        // Decodes the whole file as UTF-8 in 1024-char chunks. Any failure, such as a missing
        // file, prints the stack trace and returns null, so null means failure while an empty file
        // gives "".
        InputStream inStream = null;
        InputStreamReader inStreamReader = null;
        StringBuilder sb = null;

        try {
            // 読み込むためのオブジェクトを取得
            inStream = new FileInputStream(fileObj);

            //InputStreamReaderのインスタンスを作る
            inStreamReader = new InputStreamReader(inStream, "UTF-8");

            //文字を読み込むバッファを用意
            char buf[] = new char[1024];
            int ret = 0;
            sb = new StringBuilder();

            // read returns -1 at end of file, which ends the loop; each chunk appends only the ret
            // chars actually read.
            while ((ret = inStreamReader.read(buf)) >= 0) {
                sb.append(buf, 0, ret);
            }

            // Returning here still runs the finally block, so the streams are closed on both
            // success and failure.
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The reader is closed first; closing it also closes the wrapped stream, and the
                // second close that follows has no further effect.
                if(inStreamReader != null) inStreamReader.close();
                if(inStream != null) inStream.close();
            } catch ( Exception e) {
                CmLog.error(e);
            }
        }
    }

    /**
     * ファイルへの文字列書き込み.
     *
     * @param fileObj       書き込み先ファイルオブジェクト
     * @param data          書き込む文字列
     * @param isAppend      追記フラグ
     * @retval true 書き込み成功
     * @retval false 書き込み失敗
     */
    public static boolean writeStringToFile(File fileObj, String data, boolean isAppend){
        // isAppend true adds to the end of an existing file; false truncates it first. Text is
        // always encoded as UTF-8.
        OutputStream outStream = null;
        OutputStreamWriter outStreamWriter = null;

        try {
            //ファイルに書き込むためのオブジェクトを取得
            outStream = new FileOutputStream(fileObj, isAppend);

            //OutputStreamWriterのインスタンスを作る（UTF-8で）
            outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");

            //ファイルに書き込んでく
            outStreamWriter.write(data);

            return true;
        } catch (Exception e) {
            CmLog.error(e);
            return false;
        } finally {
            // ファイルをクローズ
            try {
                // The writer is closed before the raw stream so its buffered characters are
                // flushed into outStream while that stream is still open.
                if(outStreamWriter != null) outStreamWriter.close();
                if(outStream != null) outStream.close();
            } catch ( Exception e) {
                CmLog.error(e);
            }
        }
    }

    /**
     * ファイルへの文字列書き込み.
     *
     * @param fileObj       書き込み先ファイルオブジェクト
     * @param data          書き込む文字列
     * @param encoding      文字エンコーディング
     * @param outputBOM     BOM出力フラグ
     * @retval true 書き込み成功
     * @retval false 書き込み失敗
     */
    public static boolean writeCSVToFile(File fileObj, String data, String encoding, boolean outputBOM){
        // The file is always truncated before writing. When outputBOM is true, the byte order mark
        // for the named encoding is written straight to the raw stream, ahead of any text.
        OutputStream outStream = null;
        OutputStreamWriter outStreamWriter = null;

        try {
            //ファイルに書き込むためのオブジェクトを取得
            outStream = new FileOutputStream(fileObj, false);

            if( outputBOM==true ){
                // Encoding names are matched exactly and with letter case, so "utf-8" or any name
                // not listed here gets no mark, although the text is still written in that
                // encoding.
                if( 0==encoding.compareTo("UTF-8") ){
                    outStream.write(0xEF);
                    outStream.write(0xBB);
                    outStream.write(0xBF);
                }
                else if( 0==encoding.compareTo("UTF-16LE") ){
                    outStream.write(0xFF);
                    outStream.write(0xFE);
                }
                else if( 0==encoding.compareTo("UTF-16BE") ){
                    outStream.write(0xFE);
                    outStream.write(0xFF);
                }
                else if( 0==encoding.compareTo("UTF-32LE") ){
                    outStream.write(0xFF);
                    outStream.write(0xFE);
                    outStream.write(0x00);
                    outStream.write(0x00);
                }
                else if( 0==encoding.compareTo("UTF-32BE") ){
                    outStream.write(0x00);
                    outStream.write(0x00);
                    outStream.write(0xFE);
                    outStream.write(0xFF);
                }
            }

            //OutputStreamWriterのインスタンスを作る（指定エンコーディングで）
            outStreamWriter = new OutputStreamWriter(outStream, encoding);

            //ファイルに書き込んでく
            outStreamWriter.write(data);
        } catch (Exception e) {
            // An encoding name the platform does not support throws when the writer is built, so
            // the method returns false; any mark bytes already written stay in the file.
            CmLog.error(e);
            return false;
        } finally {
            // ファイルをクローズ
            try {
                // Closing the writer flushes the encoded text before the underlying stream closes.
                if(outStreamWriter != null) outStreamWriter.close();
                if(outStream != null) outStream.close();
            } catch ( Exception e) {
                CmLog.error(e);
            }
        }
        // Reached only when no exception was caught above.
        return true;
    }


    /**
     *  ファイルからファイルへのコピー.
     *
     *  <p><strong>[重要!!]</strong>基本は「byte単位でバッファへ読み込み⇒書き込み」する CmUtils#copyFileByBuffer() を使用.</p>
     *
     * @param srcFile       コピー元ファイルオブジェクト
     * @param dstFile       コピー先ファイルオブジェクト
     * @retval true コピー成功
     * @retval false コピー失敗
     */
    public static boolean copyFile(File srcFile, File dstFile) {

        FileInputStream  inputStream = null;
        FileOutputStream  outStream = null; // 書き込みオブジェクト

        // The result stays false unless the transfer line completes. FileOutputStream creates or
        // truncates the destination, so even a failed copy can leave an empty destination file.
        boolean rv_isOk = false;
        try{
            inputStream  = new FileInputStream( srcFile );

            outStream    = new FileOutputStream( dstFile );

            FileChannel srcChannel  = inputStream.getChannel(); //FileChannel
            FileChannel destChannel = outStream.getChannel();   //FileChannel

            // Transfers from position 0 for the source size as measured at this moment, moving the
            // data channel to channel without a user-space buffer.
            srcChannel.transferTo(0 /* position*/, srcChannel.size(), destChannel);
            rv_isOk = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        } finally {
            // ファイルをクローズ
            try{
                // Both streams are closed here; closing a FileInputStream or FileOutputStream also
                // closes the channel obtained from it.
                if(inputStream != null) inputStream.close();
                if(outStream != null) outStream.close();
            } catch ( Exception e){
                CmLog.error( e);
            }
        }
        return rv_isOk;
    }


    /**
     * ファイルからファイルへのコピー(バッファ経由).
     *
     * @param src_file     コピー元ファイルオブジェクト
     * @param dst_file     コピー先ファイルオブジェクト
     * @return 処理結果
     */
    public static boolean copyFileByBuffer(File src_file, File dst_file) {

        java.io.InputStream  in  = null;
        java.io.OutputStream out = null; // 書き込みオブジェクト

        try{
            in  = new java.io.BufferedInputStream( new java.io.FileInputStream(  src_file) );
            // Both ends are buffered. The copy itself is done by copyStream, and the finally block
            // closes the streams.
            out = new java.io.BufferedOutputStream(new java.io.FileOutputStream( dst_file) );
            // Returns copyStream's result; the finally block still runs afterwards, and closing
            // out flushes its buffer to the file.
            return copyStream(out, in);
        } catch(java.io.IOException e){
            CmLog.error( e );
        } finally {
            if (in != null) try{ in.close();   } catch (java.io.IOException e) { }
            // Close errors are swallowed without logging, so a failure during the final flush does
            // not change the returned result.
            if (out != null) try{ out.close(); } catch (java.io.IOException e) { }
        }
        return false;
    }

    /**
     * ストリームコピー.
     *
     * @param out      コピー先ストリームオブジェクト
     * @param in       コピー元ストリームオブジェクト
     * @return 処理結果
     */
    public static boolean copyStream(java.io.OutputStream out, java.io.InputStream in) {
        // The scratch buffer is borrowed from CmByteBuffer and given back in the finally block, so
        // it returns to the pool even when read or write throws.
        final byte[] buf = CmByteBuffer.getBuffer();

        try{
            int len;
            // Copies until read reports -1, writing only the len bytes actually read each time.
            // Neither stream is flushed or closed here; the caller owns both.
            while(0 <= (len = in.read(buf))) {
                out.write(buf, 0, len);
            }
            return true; // 読み込みがEOFに達し且つバッファの書き出しが終わったのでtrueを返却
        } catch(java.lang.Throwable e){
            CmLog.error(e);
        } finally {
            CmByteBuffer.releaseBuffer(buf);
        }
        return false;
    }

    /**
     * クローズ可能ストリームの安全クローズ.
     *
     * @param closeableObj 対象のストリーム
     */
    public static void safeCloseStream(final java.io.Closeable closeableObj){
        try{
            // Null is skipped, and any failure during close is logged rather than thrown, so this
            // can be called freely from finally blocks.
            if(null != closeableObj) closeableObj.close();
        }
        catch( java.lang.Throwable e){
            CmLog.error( e, "error on closing stream.");
        }
    }

    /**
     * バッファをファイルに保存.
     *
     * @param dstFileObj ファイルオブジェクト
     * @param buffer バッファ
     * @return 処理結果
     */
    public static boolean saveBufferToFile(File dstFileObj, byte[] buffer) {
        // Creates or overwrites dstFileObj with the whole buffer in one write; any failure is
        // logged and gives false.
        FileOutputStream outStream = null; // 書き込みオブジェクト

        try {
            //ファイルに書き込むためのオブジェクトを取得
            outStream = new FileOutputStream(dstFileObj);

            //ファイルに書き込んでく
            outStream.write(buffer);
            return true;
        } catch (Exception e) {
            CmLog.error(e);
        } finally {
            // ファイルをクローズ
            try{
                if(outStream != null) outStream.close();
            }catch( Exception e){
                CmLog.error(e);
            }
        }

        return false;
    }

    /**
     * ストリームからバッファへ読み込む.
     *
     * @param in 読み込むストリーム
     * @return バッファ (null：読み込み失敗)
     */
    @Deprecated
    public static byte[] loadStreamInBuffer(InputStream in){
        // Reads the stream to its end through copyStream. The caller keeps ownership of in, which
        // is not closed here.
        try{
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The boolean from copyStream is not checked; the bytes collected so far are returned
            // either way.
            copyStream(buffer, new BufferedInputStream(in));

            return buffer.toByteArray();
        } catch(Exception e){
        }
        return null;
    }

    /**
     * ファイルからバッファへ読み込む.
     *
     * @param srcFile  読み込むファイル
     * @return バッファ (null：読み込み失敗)
     */
    public static byte[] loadFileInBuffer(File srcFile){
        FileInputStream fileStream = null;

        try{
            long srcFileSize = srcFile.length();
            // Files larger than an int can index are refused. OutOfMemoryError is an Error, not an
            // Exception, so it bypasses the catch below and reaches the caller.
            if(srcFileSize > Integer.MAX_VALUE){
                throw new OutOfMemoryError();
            }
            // The array is sized from the file length read before the file is opened.
            byte[] buffer = new byte[(int)srcFileSize];

            fileStream= new FileInputStream(srcFile);
            fileStream.read(buffer);

            return buffer;
        }
        catch( Exception e){
            CmLog.error(e);
        }
        finally {
            try{
                if(fileStream != null) fileStream.close();
            }
            catch( Exception e){
                CmLog.error( e );
            }
        }
        return null;
    }


    // =============================================================================================
    // === mime type
    // =============================================================================================
    public static final String MIMETYPE_ATDOC             = "application/vnd.zenvitec.atdoc";           // 親拡張子
    public static final String MIMETYPE_ATDOC_COMPATI     = "application/atdoc";                        // 親拡張子 互換用
    public static final String MIMETYPE_ATDOC_PAGE        = "application/vnd.zenvitec.atdoc.page";      // ページ
    public static final String MIMETYPE_ATSTATE           = "application/vnd.zenvitec.atstate";         // 状態スナップショット(バックアップ) : デバッグ時のみ
    public static final String MIMETYPE_ATSHARE           = "application/vnd.zenvitec.btshare";         // 共有
    public static final String MIMETYPE_ATSHARE_COMPATI   = "application/btshare";                      // 共有 互換用

    public static final String MIMETYPE_UNKNOWN           = "application/octet-stream";                 // タイプ不明

    public static final String MIMETYPE_PNG               = "image/png";                                // PNG
    public static final String MIMETYPE_JPEG              = "image/jpeg";                               // JPG
    public static final String MIMETYPE_GIF               = "image/gif";                                // GIF
    public static final String MIMETYPE_ALL_IMAGES        = "image/*";
    public static final String MIMETYPE_AUDIO_AAC         = "audio/aac";                                // AAC
    public static final String MIMETYPE_AUDIO_M4A         = "audio/x-m4a";                              // M4A
    public static final String MIMETYPE_VIDEO_MP4         = "video/mp4";                                // MP4
    public static final String MIMETYPE_VIDEO_MOV         = "video/quicktime";                          // MOV
    public static final String MIMETYPE_VIDEO_AVI         = "video/x-msvideo";                          // AVI
    public static final String MIMETYPE_VIDEO_WMV         = "video/x-ms-wmv";                           // WMV
    public static final String MIMETYPE_ZIP               = "application/zip";                          // ZIP 圧縮ファイル
    public static final String MIMETYPE_PDF               = "application/pdf";                          // PDF
    public static final String MIMETYPE_PLAINTEXT         = "text/plain";
    public static final String MIMETYPE_CSV               = "text/csv";

    // Resource からのピクセルサイズ取得
	public static int getDimensionPixelSize(int resId) {
		// Resolves the dimension against the application context's resources, which reflect the
		// application-level configuration and not a particular activity's.
		return CmUtils.getApplicationContext().getResources().getDimensionPixelSize(resId);
	}

    // builder
    public static AlertDialog.Builder createAlertDialog(final Context context) {
        // On API 21 and newer the builder uses the context's default dialog theme; older versions
        // get the app's UiAlertDialogTheme style.
        if(checkOsVersion(21)) {
            return new AlertDialog.Builder(context);
        } else {
            return new AlertDialog.Builder(context, com.zenvitec.noteanytime.R.style.UiAlertDialogTheme);
        }

    }

    //
    // <NoReentrantOnClickListener( リエントラントなonClick停止 )>
    //
    public static class NoReentrantOnClickListener implements DialogInterface.OnClickListener
    {
        // フィールド
        boolean                           mDealt = false;
        /**
         * The listener that receives the first click; it may be null, in which case the first
         * click is consumed and nothing is called.
         */
        DialogInterface.OnClickListener   mRealListener;

        // コンストラクタ
        public NoReentrantOnClickListener(DialogInterface.OnClickListener realListener) {
            mRealListener = realListener;
        }

        // コールバック
        public void onClick(DialogInterface dialog, int which) {

            // 二重起動防止＆処理済みフラグ ON
            if (mDealt) return;
            // The flag is set before delegating, so any later click from the same wrapper is
            // dropped, whichever button it comes from and even if it arrives while the first
            // callback is still running.
            mDealt = true;

            // 渡された本当のリスナを実行する
            if( mRealListener != null){
                mRealListener.onClick(dialog, which);
            }
        }
    }

    public static void yesNoDialog(   FragmentActivity                context,
                                      String                    message,
                                      String                    yesTitle,
                                      DialogInterface.OnClickListener  onClick,
                                      boolean                   shouldCallOnCancel){
        // Delegates with a null dialogId, which becomes the default "yesNoDialog" tag.
        yesNoDialog(context, message, yesTitle, onClick, shouldCallOnCancel, null);
    }

    public static void yesNoDialog(   FragmentActivity                context,
                                      String                    message,
                                      String                    yesTitle,
                                      DialogInterface.OnClickListener  onClick,
                                      boolean                   shouldCallOnCancel,
                                      String dialogId) {

        // OnClickListener に リエントラントを防止するフィルタ を挟む
        DialogInterface.OnClickListener   no_rt_onClick = null;
        // One wrapper is shared by both buttons, so at most one of them ever reaches onClick for
        // the life of this dialog.
        if( onClick != null){
            no_rt_onClick = new NoReentrantOnClickListener(onClick);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder(context);
        builder.setMessage(message);
        // The parameter named yesTitle becomes the dialog title, not a button label; both button
        // labels come from the UI provider.
        builder.setTitle(yesTitle);
        builder.setPositiveButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), no_rt_onClick);
        // The negative button reports to onClick only when shouldCallOnCancel is true; otherwise
        // it simply closes the dialog. Back-press or outside-touch cancellation never calls
        // onClick.
        builder.setNegativeButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.CANCEL), shouldCallOnCancel ? no_rt_onClick : null);
        builder.setCancelable(true);

        // The dialog tag defaults to "yesNoDialog" when no id is given.
        _uiProvider.showAlertDialog(context, builder, dialogId == null ? "yesNoDialog" : dialogId);

        return ;
    }

    public static void yesNoDialog(   FragmentActivity                context,
                                      int                       messageId,
                                      int                       titleId,
                                      DialogInterface.OnClickListener  onClick,
                                      boolean                   shouldCallOnCancel){
        yesNoDialog(context, messageId, titleId, onClick, shouldCallOnCancel, null);
    }
    public static void yesNoDialog(   FragmentActivity                context,
                                      int                       messageId,
                                      int                       titleId,
                                      DialogInterface.OnClickListener  onClick,
                                      boolean                   shouldCallOnCancel,
                                      String dialogId){
      Resources     resources = CmUtils.getApplicationContext().getResources();
      // A titleId of 0 or less means no title. messageId is always resolved, so it must be a valid
      // string resource or Resources throws NotFoundException.
      String        title     = (titleId > 0) ? resources.getString(titleId) : null;

      String        message   = resources.getString(messageId);
        yesNoDialog(context, message, title, onClick, shouldCallOnCancel,  dialogId);
    }
    public static void yesNoDialog(   FragmentActivity                context,
                                      String                    message,
                                      String                    yesTitle,
                                      DialogInterface.OnClickListener  onClick){
      // Convenience form that never calls onClick for the negative button.
      yesNoDialog(context, message, yesTitle, onClick, false);
    }

    public static void selectDialog(
                    FragmentActivity                context,
                    String message,
                    String title,
                    String positive,
                    String negative,
                    DialogInterface.OnClickListener listener,
                    boolean cancellable) {

        // OnClickListener に リエントラントを防止するフィルタ を挟む
        DialogInterface.OnClickListener realListener = null;
        if( listener != null){
            // The shared wrapper passes through the button's which value, so the listener tells
            // the choice apart by BUTTON_POSITIVE or BUTTON_NEGATIVE.
            realListener = new NoReentrantOnClickListener(listener);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(positive, realListener);
        builder.setNegativeButton(negative, realListener);
        // When cancellable is true the user can close the dialog without choosing, and the
        // listener is not called.
        builder.setCancelable(cancellable);
        _uiProvider.showAlertDialog(context, builder, "selectDialog");
    }

    public static void selectDialog(
                    FragmentActivity           context,
                    int                        messageId,
                    int                        titleId,
                    int                        positiveId,
                    int                        negativeId,
                    DialogInterface.OnClickListener  onClick,
                    boolean                    cancellable) {
        Resources resources = CmUtils.getApplicationContext().getResources();
        // Only the title id has the 0-or-less escape to mean no title; the message and both button
        // ids must be valid resources.
        String    title     = (titleId > 0) ? resources.getString(titleId) : null;
        String    message   = resources.getString(messageId);
        String    positive  = resources.getString(positiveId);
        String    negative  = resources.getString(negativeId);

        selectDialog(context, message, title, positive, negative, onClick, cancellable);

    }

    /**
     * Turns the first of a button click or a dismissal into exactly one result on the shared
     * SyncObj. Because the dialog dismisses itself after a click, the hasResult flag keeps that
     * follow-up dismissal from overwriting the choice.
     */
    private static class ModelSelectDialogListener implements  DialogInterface.OnClickListener,
                                                               DialogInterface.OnDismissListener {

        SyncObj syncObj;
        boolean hasResult;

        public ModelSelectDialogListener(SyncObj obj) {
            syncObj   = obj;
            hasResult = false;
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(!hasResult) {
                // A dismissal that happens without any click is reported as false.
                hasResult = true; syncObj.setResult(false);
            }
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(!hasResult) {
                // Only the positive button gives true; the negative button gives false.
                hasResult = true;syncObj.setResult(which == AlertDialog.BUTTON_POSITIVE);
            }
        }

    }

    /**
     * One-shot handoff between threads: the latch starts at 1, so getResult blocks until setResult
     * has been called once.
     */
    private static class SyncObj {
        private boolean mResult = false;
        private CountDownLatch mLatch = new CountDownLatch(1);

        void setResult( boolean result) {
            mResult = result;
            // mResult is written before countDown, and the latch makes that write visible to the
            // thread returning from await.
            mLatch.countDown();
        }
        boolean getResult() throws InterruptedException{
            // Blocks without a timeout; if the dialog never reports, the waiting thread waits
            // until it is interrupted.
            mLatch.await();
            return mResult;
        }
    }

    public static boolean modalSelectDialog(
                    final FragmentActivity           context,
                    final String                     message,
                    final String                     title,
                    final String                     positive,
                    final String                     negative) throws Exception {

        // 呼び出しチェック
        // ModalDialogは呼び出し元はUIスレッドNG
        final CmTaskManager mgr = CmTaskManager.getInstance();
        // The caller blocks on the latch while the dialog needs the UI thread to appear and
        // deliver clicks, so a UI-thread call could never finish; it is refused up front.
        if(mgr.isUIThread()) {
            throw new IllegalThreadStateException("Modal dialog must be opened from background thread.");
        }
        // 結果待ちで待機するのでWaitScreenの抑制
        try {
            // The wait screen is suppressed while this thread blocks, and the finally block turns
            // the suppression off again even if waiting is interrupted.
            mgr.suppressWaitScreen(true);

            final SyncObj so = new SyncObj();
            // Building and showing the dialog is posted to the UI thread and not awaited here; the
            // result arrives only through the SyncObj.
            mgr.runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    ModelSelectDialogListener listener =  new ModelSelectDialogListener(so);
                    AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder(context);
                    builder.setMessage(message);
                    builder.setTitle(title);
                    builder.setPositiveButton(positive, listener);
                    builder.setNegativeButton(negative, listener);
                    // Not cancelable, so the result comes from one of the two buttons, or from a
                    // dismissal, which counts as false.
                    builder.setCancelable(false);
                    // The same listener is also passed as the dismiss listener, so a dismissal
                    // without a click still releases the waiting thread.
                    _uiProvider.showAlertDialog(context, builder, listener, "modalSelectDialog");
                }
            }) ;

            // Blocks until the listener reports; InterruptedException propagates to the caller
            // through the throws clause.
            return so.getResult();
        } finally {
            mgr.suppressWaitScreen(false);
        }
    }

    public static boolean modalSelectDialog(
            FragmentActivity           context,
            int                        messageId,
            int                        titleId,
            int                        positiveId,
            int                        negativeId) throws Exception {
        Resources resources = CmUtils.getApplicationContext().getResources();
        // Unlike the non-modal helpers, titleId is always resolved here and must be a valid
        // resource.
        String    title     = resources.getString(titleId);
        String    message   = resources.getString(messageId);
        String    positive  = resources.getString(positiveId);
        String    negative  = resources.getString(negativeId);

        return modalSelectDialog(context, message, title, positive, negative);
    }

    public static boolean modalYesNoDialog(
            FragmentActivity           context,
            String                     message,
            String                     title) throws Exception {
        // Labels come from the UI provider's OK and CANCEL strings; the result is true only when
        // OK was pressed.
        return modalSelectDialog(context, message, title, _uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), _uiProvider.getResourceString(ICmUIProvider.ResourceId.CANCEL));
    }

    public static boolean modalYesNoDialog(
            FragmentActivity           context,
            int                        messageId,
            int                        titleId) throws Exception {

        Resources resources = CmUtils.getApplicationContext().getResources();
        // Both ids are always resolved, so neither can be 0.
        return modalYesNoDialog(context, resources.getString(messageId), resources.getString(titleId));
    }

    public static void modalConfirmDialog(
            final FragmentActivity           context,
            final String                     message,
            final String                     title) {

        // 呼び出しチェック
        // ModalDialogは呼び出し元はUIスレッドNG
        final CmTaskManager mgr = CmTaskManager.getInstance();
        // Same UI-thread guard as modalSelectDialog, for the same reason: the wait below would
        // never end.
        if(mgr.isUIThread()) {
            throw new IllegalThreadStateException("Modal dialog must be opened from background thread.");
        }
        // 結果待ちで待機するのでWaitScreenの抑制
        try {
            mgr.suppressWaitScreen(true);

            final SyncObj so = new SyncObj();
            mgr.runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    // confirmDialog reports both the OK click and a later dismissal, but its
                    // wrapper passes only the first, so the latch is released once; the value set
                    // on it is never read.
                    confirmDialog(context, message, title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            so.setResult(true);
                        }
                    });
                }
            }) ;

            // Only waits; an interruption is logged and the method returns normally.
            so.getResult();
        } catch(InterruptedException e) {
            CmLog.error(e);
        } finally {
            mgr.suppressWaitScreen(false);
        }
    }

    public static void modalConfirmDialog(
            FragmentActivity           context,
            int                        messageId,
            int                        titleId) {

        Resources resources = CmUtils.getApplicationContext().getResources();
        String    message = resources.getString(messageId);
        // A titleId of 0 or less means no title; messageId must be valid.
        String    title   = (titleId > 0) ? resources.getString(titleId) : null;

        modalConfirmDialog(context, message, title);
    }

    public static void confirmDialog(
            FragmentActivity           context,
            String                     message,
            String                     title,
            DialogInterface.OnClickListener  onClick) {

        // The wrapper lets the callback run at most once, even though it is reachable from both
        // the OK button and the dismiss listener below.
        NoReentrantOnClickListener onOK = null;
        if( onClick != null){
            onOK = new NoReentrantOnClickListener(onClick);
        }

        AlertDialog.Builder builder = _uiProvider.createAlertDialogBuilder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(_uiProvider.getResourceString(ICmUIProvider.ResourceId.OK), onOK);
        builder.setCancelable(true);
        // With a listener, dismissal also triggers the callback with which 0. That value differs
        // from BUTTON_POSITIVE (-1), so the callback can tell a dismissal from an OK press. After
        // an OK press the dismissal that follows is dropped by the wrapper.
        if (onOK != null) {
            // A separate local is needed because onOK is reassigned above, so it is not
            // effectively final and cannot be captured by the anonymous class.
            NoReentrantOnClickListener finalOnOK = onOK;
            _uiProvider.showAlertDialog(context, builder, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finalOnOK.onClick(dialog, 0);
                }
            }, "comfirmDialog");
        } else {
            // Without a listener no dismiss hook is registered, and OK simply closes the dialog.
            _uiProvider.showAlertDialog(context, builder, "comfirmDialog");
        }
    }

    public static void confirmDialog(
        FragmentActivity           context,
        int                        messageId,
        int                        titleId,
        DialogInterface.OnClickListener  onClick) {

        Resources resources = CmUtils.getApplicationContext().getResources();
        String    message = resources.getString(messageId);
        String    title = (titleId > 0) ? resources.getString(titleId) : null;

        confirmDialog(context, message, title, onClick);
    }

    public static String loadString(final int id)
    {
        Context ctx = CmUtils.getApplicationContext();
        Resources r = ctx.getResources();
        // Throws Resources.NotFoundException for an unknown id; the text comes from the
        // application context's configuration.
        return r.getString(id);
    }

    public static boolean copyFileFromAsset(String assetFilePath, File dstFile) {

        Resources m = CmUtils.getApplicationContext().getResources();
        AssetManager am = m.getAssets();

        OutputStream out = null;
        InputStream input = null;
        try {
            // A missing asset throws here, which is logged and makes the method return false
            // before the destination is opened.
            input = am.open(assetFilePath);

            // The destination is created or truncated before copying starts.
            out = new FileOutputStream(dstFile);
            // copyStream's own boolean result is not checked; only exceptions thrown here lead to
            // false.
            copyStream(out, input);

        } catch (Exception e) {
            CmLog.error(e);
            return false;
        } finally {
            // The output is closed before the input, and each close has its own try, so a failure
            // closing one still lets the other close.
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }
        }
        return true;
    }

    /**
     * アセットからバイト配列の取得.
     *
     * @param assetFilePath 取得元ファイル
     * @return バイト配列
     */
    public static byte[] getBytesFromAsset(String assetFilePath){

        Resources m = CmUtils.getApplicationContext().getResources();
        AssetManager am = m.getAssets();

        InputStream input = null;
        ByteArrayOutputStream out = null;
        try {
            // The whole asset is collected in memory before the array is returned.
            input = am.open(assetFilePath);

            out = new ByteArrayOutputStream();
            copyStream(out, input);
            // The array is taken before the finally block closes the streams; closing a
            // ByteArrayOutputStream has no effect on the data.
            return out.toByteArray();
        } catch (Exception e) {
            CmLog.error(e);
            return null;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch(IOException e) {
                    CmLog.error(e);
                }
            }
        }
    }

    /********************************************************************************************/
    //
    // === 座標系変換
    //

    /**
     * ViewからViewへ点を移す.
     *
     * @param pt 点
     * @param srcView 移す座標系
     * @param dstView 移すView
     * @return View上の移動先点
     */
    public static PointF transformPoint(PointF pt, View srcView, View dstView){

        // srcView -> dstView
        final   Rect    drawingRect  = new Rect();
        // The offsets stay at (0,0) for a null view, so null on either side means global,
        // root-level coordinates.
        final   Point   srcViewXY    = new Point();
        final   Point   dstViewXY    = new Point();
                

        if(null != srcView){
            // Only the global offset matters; drawingRect is scratch space and is overwritten by
            // the second call.
            srcView.getGlobalVisibleRect(drawingRect, srcViewXY);
        }
        if(null != dstView){
            dstView.getGlobalVisibleRect(drawingRect, dstViewXY);
        }

        PointF dstViewPt = new PointF();
            // Adds the difference between the two views' global offsets: with srcView at (100,200)
            // and dstView at (40,50), the point (10,10) maps to (70,160).
            dstViewPt.x  = pt.x + (srcViewXY.x - dstViewXY.x);
            dstViewPt.y  = pt.y + (srcViewXY.y - dstViewXY.y);

        return dstViewPt;
    }

    /**
     * ViewからViewへ矩形を移す.
     *
     * @param rc 矩形
     * @param srcView 移す座標系
     * @param dstView 移すView
     * @return View上の移動先矩形
     */
    public static RectF transformRect(RectF rc, View srcView, View dstView){

        // srcView -> dstView
        final   Rect    drawingRect  = new Rect();
        final   Point   srcViewXY    = new Point();
        final   Point   dstViewXY    = new Point();


        if(null != srcView){
            // Same offset lookup as transformPoint; a null view contributes (0,0).
            srcView.getGlobalVisibleRect(drawingRect, srcViewXY);
        }
        if(null != dstView){
            dstView.getGlobalVisibleRect(drawingRect, dstViewXY);
        }

        // The rectangle is copied first so the caller's rc is left unchanged, then shifted by the
        // offset difference.
        RectF dstRc = new RectF(rc);
           dstRc.offset( srcViewXY.x-dstViewXY.x, srcViewXY.y-dstViewXY.y );

        return dstRc;
    }
    public static Rect transformRect(Rect rc, View srcView, View dstView){

        // srcView -> dstView
        final   Rect    drawingRect  = new Rect();
        final   Point   srcViewXY    = new Point();
        final   Point   dstViewXY    = new Point();


        if(null != srcView){
            // Integer version of the same conversion; the offsets are already ints, so no rounding
            // takes place.
            srcView.getGlobalVisibleRect(drawingRect, srcViewXY);
        }
        if(null != dstView){
            dstView.getGlobalVisibleRect(drawingRect, dstViewXY);
        }

        Rect dstRc = new Rect(rc);
           // Shifting both corners by (srcX-dstX, srcY-dstY) keeps the width and height unchanged.
           dstRc.offset( srcViewXY.x-dstViewXY.x, srcViewXY.y-dstViewXY.y );

        return dstRc;
    }
    /**
     * クリップボードから文字列の取得.
     *
     * NOTE:テキストが無い場合は null を返す。
     *
     */
    public static String getTextFromClipboard(){
        final String           text;
        {
            final ClipboardManager clipboard = (ClipboardManager)CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData         clip;

            clip                             = clipboard.getPrimaryClip();
            // An empty clipboard, with no primary clip, gives null.
            if(clip==null)return null;

            final StringBuilder            temp     = new StringBuilder();
            int                            cl_count = clip.getItemCount();
            boolean                        isFirst  = true;;
            // Joins the text of every item with no separator and skips items without text. isFirst
            // turns false once any text is appended, so a clip with only non-text items gives
            // null, while items holding empty text give "".
            for(int i=0; i < cl_count ; ++i){
                CharSequence cs;
                cs = clip.getItemAt(i).getText();
                if( cs == null)continue;
                temp.append(cs);
                isFirst=false;
            }
            if(!isFirst){
                text = temp.toString();
            }
            else{
                text = null;
            }
        }

		return text;

	}

    /**
     * Android Version によるサポート切りかえ判断.
     *
     * @param sdkVersionCode PACKAGE_MANAGER Version Code.
     * @return true :指定バージョン以上
     */
    public static boolean checkOsVersion(final int sdkVersionCode) {
        // True when the running API level is at least the given one, e.g. 21 on an API 21 device
        // gives true.
        return Build.VERSION.SDK_INT >= sdkVersionCode;
    }

    /**
     * 写真フォルダ(DIRECTORY_PICTURES)を取得
     *
     * @return 写真フォルダのフルパス
     */
    public static File getPictureDir(){
        // Uses a fixed subfolder of the public Pictures directory and creates it if it is missing;
        // the result of mkdirs is not checked.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(null == f){
            return null;
        }
        String fileName = f.getPath() + "/ZenviTec/";
        f = new File(fileName);
        if(!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * 動画ファルダ(DIRECTORY_MOVIES)を取得
     *
     * @return 動画フォルダフルパス
     */
    public static File getMovieDir(){
        // Same as getPictureDir, but under the public Movies directory.
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if(null == f){
            return null;
        }
        String fileName = f.getPath() + "/ZenviTec/";
        f = new File(fileName);
        if(!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * ユニークなファイル名を生成
     *
     * @param dir ファイルを配置するフォルダ
     * @param pureName フアイル名(拡張子なし)
     * @param ext 拡張子
     * @return ユニークファイル名(フルパス)
     */
    public static File getUniqueFilename(File dir, String pureName, String ext){

        // ファイル名作成
        File       file;
        // Tries pureName+ext first, then pureName-0+ext, pureName-1+ext and so on. If "a.png" and
        // "a-0.png" exist, the result is "a-1.png". ext must include its dot, and after 100000
        // taken names the result is null.
        String     uniqueName = pureName + ext;

        // 同名ファイルが存在していた場合、喪失しないようにユニークな名前を付与する
        for(int count = 0; count < 100000; ++count) {
            file = new File(dir.getPath()+"/"+uniqueName);
            // The file is not created here, so the name is only known to be free at the moment of
            // this check.
            if(!file.exists()){
                return file;
            }
            uniqueName = pureName + "-"+ Integer.toString(count) + ext;
        }
        return null;
    }


    /**
     * ファイルの拡張子からMimetypeを取得.
     *
     * @param extension 拡張子(ドット付き)
     * @return Mimetype
     */
    public static String getMimeTypeByExtension(String extension)
    {
        // Matching ignores case and expects the leading dot, so ".JPG" gives image/jpeg while
        // "jpg" gives MIMETYPE_UNKNOWN. A null extension throws NullPointerException; getExtension
        // never returns null.
        if(extension.equalsIgnoreCase(".png" )) {
            return MIMETYPE_PNG;
        }
        else if(extension.equalsIgnoreCase(".jpeg") ||
                extension.equalsIgnoreCase(".jpg" ) ||
                extension.equalsIgnoreCase(".jpe" )    ) {
            return MIMETYPE_JPEG;
        }
        else if(extension.equalsIgnoreCase(".gif"  ) )
        {
            return CmUtils.MIMETYPE_GIF;
        }
        else if(extension.equalsIgnoreCase(".pdf"  ) )
        {
            return CmUtils.MIMETYPE_PDF;
        }
        else if( extension.equalsIgnoreCase(".atdoc")) {
            return MIMETYPE_ATDOC;
        }
        else if( extension.equalsIgnoreCase(".btshare")) {
            return MIMETYPE_ATSHARE;
        }
        else if( extension.equalsIgnoreCase(".state") && _application.isDebug()) {
            return MIMETYPE_ATSTATE;
        }
        else if(extension.equalsIgnoreCase(".m4a")){
            return MIMETYPE_AUDIO_M4A;
        }
        else if(extension.equalsIgnoreCase(".atdo")) {
            // The four-letter forms map to the same types as their full-length counterparts above.
            return MIMETYPE_ATDOC;
        }
        else if(extension.equalsIgnoreCase(".atsh")){
            return MIMETYPE_ATSHARE;
        }
        else if(extension.equalsIgnoreCase(".mp4")){
            return MIMETYPE_VIDEO_MP4;
        }
        else if(extension.equalsIgnoreCase(".mov")){
            return MIMETYPE_VIDEO_MOV;
        }
        else if(extension.equalsIgnoreCase(".avi")){
            return MIMETYPE_VIDEO_AVI;
        }
        else if(extension.equalsIgnoreCase(".wmv")){
            return MIMETYPE_VIDEO_WMV;
        }
        else if(extension.equalsIgnoreCase(".zip")){
            return MIMETYPE_ZIP;
        }
        else {
             return MIMETYPE_UNKNOWN;
        }
    }

    /**
     * Mimetypeからファイルの拡張子を取得.
     *
     * @param mimetype  取得するmimetype
     * @return 拡張子(ドット付き)
     */
    public static String getExtensionByMimeType(String mimetype)
    {
        // Reverse lookup, also ignoring case; any type not listed here, including the two
        // alternate constants and octet-stream, gives null.
        if(mimetype.equalsIgnoreCase(MIMETYPE_PNG )) {
            return ".png";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_JPEG) )
        {
            return ".jpeg";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_GIF) )
        {
            return ".gif";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_ALL_IMAGES ) )
        {
            return "jpeg";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_PDF) ) {
            return ".pdf";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_AUDIO_M4A)){
            return ".m4a";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_VIDEO_MP4)){
            return ".mp4";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_VIDEO_MOV)){
            return ".mov";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_VIDEO_AVI)){
            return ".avi";
        }
        else if(mimetype.equalsIgnoreCase(MIMETYPE_VIDEO_WMV)){
            return ".wmv";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_ATDOC)) {
            return ".atdoc";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_ATSHARE)) {
            return ".btshare";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_ATSTATE) && _application.isDebug()) {
            return ".state";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_ZIP) ) {
            return ".zip";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_PLAINTEXT) ) {
            return ".txt";
        }
        else if( mimetype.equalsIgnoreCase(MIMETYPE_CSV) ) {
            return ".csv";
        }
        else {
            return null;
        }
    }

    /**
     * ファイル名からMimetypeを取得.
     *
     * @param fileName  ファイル名
     * @return Mimetype
     */
    public static String getMimeTypeByFileName(String fileName)
    {
        // The extension keeps its dot and original case, e.g. "photo.PNG" gives ".PNG" and then
        // image/png; a name without a dot gives "" and therefore MIMETYPE_UNKNOWN.
        String extension = getExtension(fileName);

        return getMimeTypeByExtension(extension);
    }

    /**
     * ファイルからMIMETypeを取得.
     *
     * @param    file  取得対象ファイル
     * @return   Mime Type ( ex: “image/png” )
     */
    public static String getMimeType(File file) {
        // Only the file's name is used; the content is never read.
        return getMimeTypeByFileName(file.getName() );
    }

    /**
     * 不明なMimeTypeか判定.
     *
     * @param    mimeType  mimeType
     * @retval   true 不明なMimeType
     * @retval   false 不明なMimeTypeでない
     */
    public static boolean isUnknownMimeType(String mimeType){
        // Null, empty, octet-stream and the two wildcard types count as unknown; each comparison
        // ignores case.
        if(mimeType == null || mimeType.isEmpty() ||
           MIMETYPE_UNKNOWN.equalsIgnoreCase(mimeType) ||
           "*/*".equalsIgnoreCase(mimeType) ||
           "application/*".equalsIgnoreCase(mimeType)){
            return true;
        }
        return false;
    }

    /**
     * イメージファイル判定.
     *
     * @param    mimeType  mimeType
     * @retval   true イメージファイル
     * @retval   false イメージファイルでない
     */
    public static boolean isImage( String mimeType) {
        return MIMETYPE_JPEG.equalsIgnoreCase(mimeType) ||
                MIMETYPE_PNG.equalsIgnoreCase(mimeType) ||
                MIMETYPE_GIF.equalsIgnoreCase(mimeType) ||
                MIMETYPE_ALL_IMAGES.equalsIgnoreCase(mimeType);
    }

    /**
     * オーディオファイル判定.
     *
     * @param    mimeType  mimeType
     * @retval   true オーディオファイル
     * @retval   false オーディオファイルでない
     */
    public static boolean isAudio( String mimeType) {
        // Only the M4A type counts; MIMETYPE_AUDIO_AAC returns false.
        return MIMETYPE_AUDIO_M4A.equalsIgnoreCase(mimeType);
    }

    /**
     * ビデオファイル判定.
     *
     * @param    mimeType  mimeType
     * @retval   true ビデオファイル
     * @retval   false ビデオファイルでない
     */
    public static boolean isVideo( String mimeType) {
        return MIMETYPE_VIDEO_MP4.equalsIgnoreCase(mimeType) ||
                MIMETYPE_VIDEO_MOV.equalsIgnoreCase(mimeType) ||
                MIMETYPE_VIDEO_AVI.equalsIgnoreCase(mimeType) ||
                MIMETYPE_VIDEO_WMV.equalsIgnoreCase(mimeType);
    }

    // =============================================================================================
    // === URL
    // =============================================================================================
    public static String safeURLDecode(String value) {
        try {
            // Decodes %XX escapes and turns '+' into a space. A malformed escape such as "%zz"
            // throws IllegalArgumentException, which is logged and gives "".
            return URLDecoder.decode(value, "UTF-8");
        } catch(UnsupportedEncodingException | IllegalArgumentException e) {
            CmLog.error(e);
            return "";
        }
    }

    public static String safeURLEncode(String value) {
        try {
            // Spaces become '+' and reserved characters become %XX escapes. A null value throws
            // NullPointerException, which is not caught.
            return URLEncoder.encode(value, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            CmLog.error(e);
            return "";
        }
    }

    /**
     * URLクエリを解析してキーと値のマップにする.
     * "=" を含まない項目は空文字キーに小文字化した値で格納する.
     *
     * @param query クエリ文字列(先頭の"?"は省略可)
     * @return キーと値のマップ
     */
    public static Map<String, String> parseURLQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if(query != null) {
            // Strips one leading "?" and splits on "&". Keys are kept raw and values are
            // URL-decoded. A later duplicate key replaces an earlier one.
            String body = query.startsWith("?") ? query.substring(1) : query;
            for(String param : body.split("&")) {
                int index = param.indexOf('=');
                if(index == -1) {
                    // An item without "=" is lowercased and decoded and stored under the empty
                    // key, e.g. "?a=1&Flag" gives {"a":"1", "":"flag"}; an empty query gives
                    // {"":""}.
                    map.put("", safeURLDecode(param.toLowerCase(Locale.US)));
                } else {
                    // Only the first "=" splits the item, so "k=a=b" gives key "k" and value
                    // "a=b".
                    String key   = param.substring(0, index);
                    String value = safeURLDecode(param.substring(index + 1));
                    map.put(key, value != null ? value : "");
                }
            }
        }
        return map;
    }

//     ----------------------------------------
    public static void registerImageToGallery(Context context, File file , String mimeType)
    {
        // A null type defaults to image/jpeg, and a null context falls back to the application
        // context.
        if (null == mimeType) mimeType = "image/jpeg";

        Context selectedContext = (context == null) ? CmUtils.getApplicationContext() : context;
        // The scan runs without a completion callback, so callers are not told when the file
        // becomes visible in the media store.
        MediaScannerConnection.scanFile(selectedContext, new String[] { file.getPath() }, new String[] { mimeType }, null);
    }


    public static void registerVideoToGallery(Context context, File file , String mimeType)
    {
        // Same as registerImageToGallery, with video/mp4 as the default type.
        if (null == mimeType) mimeType = "video/mp4";

        Context selectedContext = (context == null) ? CmUtils.getApplicationContext() : context;
        MediaScannerConnection.scanFile(selectedContext, new String[] { file.getPath() }, new String[] { mimeType }, null);
    }

    /**
     * ファイルのフルパスから拡張子(.まで)を取得
     *
     * @param fileName ファイル名
     * @return 拡張子
     */
    public static String getExtension(String fileName) {
        if (fileName == null){
            return "";
        }
        // Takes the text from the last dot to the end, dot included, e.g. "a.tar.gz" gives ".gz"
        // and ".hidden" gives ".hidden"; null and names without a dot give "".
        int index = fileName.lastIndexOf(".");

        if (index != -1){
            return fileName.substring(index);
        }
        return "";
    }

    /**
     * ファイルのフルパスから拡張子(.)を取得して除去した結果を返す
     *
     * @param fileName ファイル名
     * @return 拡張子を除去したファイル名
     */
    public static String stripExtension(String fileName) {
        // Removes from the last dot onward, e.g. "a.b.c" gives "a.b"; a name without a dot is
        // returned unchanged. Unlike getExtension, null throws NullPointerException.
        int index = fileName.lastIndexOf(".");

        if (index != -1){
            return fileName.substring(0, index);
        }
        else {
            return fileName;
        }
    }

    // 日付型の現時刻を文字列に変換
    public static String getDateStringNow() {
        // A new formatter is built for each call, since SimpleDateFormat is not safe to share
        // across threads; the time is formatted in the device's default time zone.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * 画面回転の抑制.
     *
     * @param activity 対象アクティビティ
     * @param suppress true:現在の向きに固定, false:固定解除
     */
    public static void suppressOrientationChange(FragmentActivity activity, boolean suppress) {
        int requested;
        if(suppress) {
            // ROTATION_180 and ROTATION_270 are treated as the reversed form of the current
            // orientation, e.g. landscape at ROTATION_270 locks to
            // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
            int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            boolean reversed = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270);
            if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requested = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                requested = reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // UNSPECIFIED releases the lock and lets the system choose the orientation again.
            requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(requested);
    }

    // =============================================================================================
    // === retain data (チケット 0 はデータなしを示す)
    // =============================================================================================
    public static int setRetainData(Object data) {
        // A null object stores nothing and returns ticket 0, which every getter treats as "no
        // data".
        if(data == null) return 0;
        _retainTicket = _retainTicket + 1;
        // The new ticket is always larger than every stored key, so append can add it at the end
        // of the sorted SparseArray.
        _retainData.append(_retainTicket, data);
        return _retainTicket;
    }

    public static Object getRetainData(int ticket) {
        // Ticket 0 and unknown tickets both give null; the entry stays stored for later reads.
        if(ticket == 0) return null;
        return _retainData.get(ticket);
    }

    public static Object getAndRemoveRetainData(int ticket) {
        if(ticket == 0) return null;
        Object data = _retainData.get(ticket);
        // The entry is removed after being read, so a second call with the same ticket gives null.
        _retainData.delete(ticket);
        return data;
    }

    public static void removeRetainData(int ticket) {
        // Removing an unknown ticket, or 0, does nothing.
        _retainData.delete(ticket);
    }

    public static boolean isChromeOs(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // True when the package manager reports the system feature with this exact name.
        return packageManager.hasSystemFeature("org.chromium.arc");
    }

    /**
     * nullの場合は空文字を返す.
     *
     * @param str 対象文字列
     * @return 文字列
     */
    public static String safeString(final String str){
        // Null becomes ""; any other string is returned unchanged.
        return (str == null ? "" : str);
    }

    public static boolean equalsString(String str1, String str2)
    {
        // Two nulls compare equal, while null and "" do not.
        return (str1 == null) ? (str2 == null) : str1.equals(str2);
    }

    public static boolean isValidString(String str)
    {
        // Null and "" are invalid; any other string, even " ", is valid.
        return (str == null) ? false : (str.length() > 0);
    }

}
