/*
 * Static helpers for the data model code: conversion between Date and Unix time in fractional
 * seconds, parsing of date strings, file copying, creation of uniquely named temporary files and
 * folders under a folder inside the CmUtils temporary directory, URL encoding through Android's
 * Uri.Builder, and a US-locale number format. None of the methods keep state; the four temp-file
 * and temp-folder helpers all end in createTempFileOrFolder.
 */
package com.zenvitec.dm.fw;

import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * ユーティリティ集.
 */
public class DmUtils {

	/*******************************************************************
	 * Constants
	 *******************************************************************/
	public static final Date UNIX_EPOCH = new Date(0);
	
	/*******************************************************************
	 * Methods
	 *******************************************************************/
	/**
	 * 日時を秒単位（Unix Time）に変換する. nullの場合は現在時刻を変換する.
	 * 
	 * @param date
	 * @return 秒単位（Unix Time）
	 */
	public static double dateAsNumber(Date date) {
		// A null date stands for the current time.
		if (date == null) {
			return nowDateAsNumber();
		}
		else {
			// Milliseconds divided by 1000.0 keep the fraction, e.g. 1500 ms gives 1.5.
			return date.getTime() / 1000.0;
		}
	}
	
	/**
	 * 現在時刻を秒単位（Unix Time）に変換する.
	 * @return 秒単位（Unix Time）
	 */
	public static double nowDateAsNumber() {
		return System.currentTimeMillis() / 1000.0;
	}
	
	/**
	 * 秒単位のUnix Time（double型）からDateへ変換する.
	 *
	 * @param asNumber 秒単位のUnix Time（double型）
	 * @return Dateインスタンス
	 */
	public static Date dateFromNumber(double asNumber) {
		// Multiplies back to milliseconds and truncates toward zero, e.g. 1.5 gives 1500 ms and
		// 1.0009 gives 1000 ms.
		return new Date((long)(asNumber * 1000));
	}
	
	/**
	 * yyyy-MM-dd H:mm:ss または longvalue (数値であること)の日付文字列を Date型にして返す.
	 * 
	 * @param dateStr
	 * @return 変換したDate。変換できない場合はnull
	 */
	public static Date dateFromString(String dateStr) {
		if (dateStr == null) {
			return null;
		}
		try {
			// yyyy-MM-dd H:mm:ssの形式かそれ以外か
			Pattern pattern = Pattern.compile("[0-9]{4}-[0-1]{0,1}[0-9]{1}-[0-3]{0,1}[0-9]{1} [0-2]{0,1}[0-9]{1}:[0-5]{0,1}[0-9]{1}:[0-5]{0,1}[0-9]{1}");
			// The pattern allows one-digit month, day, hour, minute and second parts, e.g.
			// "2020-1-5 3:04:05" matches.
			if (pattern.matcher(dateStr).matches()) {
				// The matched text is parsed with this same yyyy-MM-dd H:mm:ss layout;
				// a ParseException falls to the catch.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.US);
				return df.parse(dateStr);
			}
			else {
				// Any other text is read as a number with the default locale's NumberFormat and
				// taken as milliseconds since the epoch; parse reads only the leading number, so
				// "1500abc" gives 1500 ms.
				Number num = NumberFormat.getInstance().parse(dateStr);
				return new Date(num.longValue());
			}
		} catch (ParseException ppex) {
			// When either parse fails, a last attempt uses the default locale's date-time format,
			// and failure there returns null.
			try {
				DateFormat df = DateFormat.getDateTimeInstance();
				return df.parse(dateStr);
			} catch (ParseException ppex2) {
				return null;
			}
		}
	}
	
	/**
	 * ファイルをコピーする.
	 * 
	 * @param src コピー元ファイルオブジェクト
	 * @param dst コピー先ファイルオブジェクト
	 * @return 成功時：true, 失敗時：false
	 */
	public static boolean copyFile(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			try {
				// FileOutputStream creates dst or truncates an existing one before the copy.
				inChannel = new FileInputStream(src).getChannel();
				outChannel = new FileOutputStream(dst).getChannel();
				// The whole source length is transferred to the destination starting at position
				// 0.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				
			}
			catch (IOException e) {
				CmLog.error("Unable to copy file. (%s)", e.getMessage());
				return false;
			}
		}
		finally {
			// Each channel that was opened is closed whatever happened, and close errors are
			// swallowed so they never change the result.
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
				}
			}
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	/*******************************************************************
	 * Fields
	 *******************************************************************/
	private static final String TEMP_FOLDER_NAME = "dmTempFolder";

	/**
	 * テンポラリフォルダを取得する
	 * 
	 * @return テンポラリフォルダのFile
	 */
	public static File getDmCacheDir() {
		// The folder is not created here; createTempFileOrFolder creates it when it is first
		// needed.
		return new File(CmUtils.getTemporaryDataDirectory(), TEMP_FOLDER_NAME);
	}
	
	/**
	 * テンポラリフォルダを削除する.
	 */
	public static void removeDmTempFolder() {
		File tempDir = getDmCacheDir();
		CmUtils.deleteDirOrFile(tempDir);
	}
	
	/**
	 * テンポラリファイルを作成する.
	 * 名前は現在時刻（秒）を元にし、既に存在する場合は乱数を加えた名前を探す.
	 * 
	 * @param prefix ファイル名プレフィックス
	 * @param suffix ファイル拡張子
	 * @return 作成したテンポラリファイルのFile
	 */
	public static File createTempFileWithPrefix(String prefix, String suffix) {
		return createTempFileInFolder(getDmCacheDir(), prefix, suffix);
	}
	
	/**
	 * フォルダ内にテンポラリフォルダを作成する.
	 * 名前は現在時刻（秒）を元にし、既に存在する場合は乱数を加えた名前を探す.
	 * 
	 * @param dir 作成対象のフォルダ
	 * @param prefix フォルダ名プレフィックス
	 * @return 作成したテンポラリフォルダのFile
	 */
	public static File createTempFolderInFolder(File dir, String prefix) {
		return createTempFileOrFolder(true, dir, prefix, null);
	}

	/**
	 * テンポラリフォルダを作成する.
	 * 名前は現在時刻（秒）を元にし、既に存在する場合は乱数を加えた名前を探す.
	 * 
	 * @param prefix フォルダ名プレフィックス
	 * @return 作成したテンポラリフォルダのFile
	 */
	public static File createTempFolderWithPrefix(String prefix) {
		return createTempFolderInFolder(getDmCacheDir(), prefix);
	}

	/**
	 * フォルダ内にテンポラリファイルを作成する.
	 * 名前は現在時刻（秒）を元にし、既に存在する場合は乱数を加えた名前を探す.
	 * 
	 * @param dir 作成対象のフォルダ
	 * @param prefix ファイル名プレフィックス
	 * @param suffix ファイル拡張子
	 * @return 作成したテンポラリファイルのFile
	 */
	public static File createTempFileInFolder(File dir, String prefix, String suffix) {
		return createTempFileOrFolder(false, dir, prefix, suffix);
	}
	
	/**
	 * フォルダ内にテンポラリファイルまたはフォルダを作成する.
	 * 
	 * @param isFolder ファイル作成ならfalse, フォルダ作成ならtrue
	 * @param dir 作成対象のフォルダ
	 * @param prefix プレフィックス
	 * @param suffix サフィックス
	 * @return 作成したテンポラリファイルまたはフォルダのFile
	 */
	public static File createTempFileOrFolder(boolean isFolder, File dir, String prefix, String suffix) {
		// 対象ディレクトリが無い場合は作成
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		String childName;
		// The name counter starts at the current Unix time in whole seconds.
		int time = (int) nowDateAsNumber();
		
		Random rand = new Random();
		
		if(isFolder) {
			while(true) {
				// Names have the form prefix-counter[.suffix], e.g. prefix "img", suffix "jpg" and
				// counter 1000 give "img-1000.jpg".
				childName = prefix + "-" + String.valueOf(time);
				if(suffix != null) {
					childName += "." + suffix;
				}
				// The counter moves on by 0 to 99 after each try, so the loop stops at the first
				// name not yet present in dir; a step of 0 tries the same name again.
				time += rand.nextInt(100);
				if(!new File(dir, childName).exists()) {
					break;
				}
			}
			
			File tempFolder = new File(dir, childName);
			
			// ないなら作成
			if(!tempFolder.exists()) {
				tempFolder.mkdirs();
			}
			return tempFolder;
		}
		else {
			while(true) {
				childName = prefix + "-" + String.valueOf(time);
				if(suffix != null) {
					childName += "." + suffix;
				}
				time += rand.nextInt(100);
				if(!new File(dir, childName).exists()) {
					break;
				}
			}
			
			// The file itself is made by CmUtils.safeCreateFile with the IGNORE option.
			return CmUtils.safeCreateFile(dir, childName, CmUtils.CreationOption.IGNORE);
		}
	}
	
	/**
	 * ディレクトリ作成する.すでにあるときは開く.
	 * mkdir() は存在しているときfalseを返すため、このような関数が必要となった.
	 * 
	 * @param folder 格納先ディレクトリ
	 * @param name 作成するディレクトリ名
	 * @return 作成、または存在しているFolderのFile
	 */
	public static File createDirectoryOpenIfExists(File folder, String name) {
		try {
			File dir = new File(folder, name);
			// Any existing entry at that path is returned as is, whether it is a folder or a file.
			if(dir.exists()) { return dir; }
			// mkdir creates only the last level, so a missing parent folder makes it fail and the
			// method returns null.
			boolean isSuccess = dir.mkdir();
			if(!isSuccess) { return null; }
			return dir;
		} catch (Exception ex) {
			CmLog.error(ex);
		}
		return null;
	}
	
	/**
	 * encodeURIComponent.
	 * / はエンコードしない.
	 *
	 * @param string 対象文字列
	 * @return "/"以外をエンコードした文字列
	 */
	public static String getUrlEncodedString(String string) {
	    Uri.Builder builder = new Uri.Builder();
	    
	    int schemeEndIndex;
	    // Only the http and https prefixes are recognised; any other text is taken as starting at
	    // the authority and gets the http scheme.
	    if (string.startsWith("http://")) {
	        builder.scheme("http");
	        schemeEndIndex = 7;
	    } else if (string.startsWith("https://")) {
	        builder.scheme("https");
	        schemeEndIndex = 8;
	    } else {
	        builder.scheme("http");
	        schemeEndIndex = 0;
	    }
	    
	    // The first "/" after the scheme splits authority from path, and the first "?" after that
	    // splits path from query.
	    int pathStartIndex = string.indexOf("/", schemeEndIndex);
	    if (pathStartIndex >= 0) {
	        // encodedAuthority keeps the host text exactly as given.
	        builder.encodedAuthority(string.substring(schemeEndIndex, pathStartIndex));

	        int queryStartIndex = string.indexOf("?", pathStartIndex);
	        if (queryStartIndex >= 0) {
	            builder.path(string.substring(pathStartIndex, queryStartIndex));
	            // The text after "?" is handed over as decoded text, so the builder encodes it.
	            builder.query(string.substring(queryStartIndex + 1));
	        } else {
	            builder.path(string.substring(pathStartIndex));
	        }
	    } else {
	        builder.encodedAuthority(string.substring(schemeEndIndex));
	        builder.path("");
	    }
	    
	    return builder.build().toString();
	}
	
	public static DecimalFormat getDecimalFormatForSync(String strFormat) {
		// The US locale fixes "." as decimal separator whatever the device locale, e.g. pattern
		// "0.00" formats 1.5 as "1.50".
		DecimalFormat deciFmt = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		deciFmt.applyPattern(strFormat);
		return deciFmt;
	}

}
