/*
 * Stores cache data per entity identifier and column as files on disk and records in the
 * DmCacheContext key-value store which file currently holds each column. The key is the relative
 * path "/com.zenvitec.dm.cache/.<contentsType>/<identifier>/<column>" and the value is a generated
 * raw file name such as "thumb.42" inside the identifier's folder. Writes and copies first create
 * a new raw file through the storage manager, then point the key at it in a transaction, and only
 * then delete the previous raw file. Public methods lock on the instance and then on a static
 * object shared by all managers, so key reads and updates of different managers do not interleave.
 */
package com.zenvitec.dm.fw.contents;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

public abstract class DmCacheManagerBaseAbstract {

	/*******************************************************************
	 * Static Fields
	 *******************************************************************/
	protected static Object _lockObject = new Object();
	
	/** キャッシュデータを保存するルートフォルダの名前. */
	private static final String CACHE_DATA_DIR = "com.zenvitec.dm.cache";
	
	/*******************************************************************
	 * Fields
	 *******************************************************************/
	/** DmCacheContextのオブジェクト. */
	protected DmCacheContext m_ctx;
	
	protected DmCacheManagerBaseAbstract(DmCacheContext context) {
		m_ctx = context;
	}
	
	public DmCacheContext getConctext() {
		return m_ctx;
	}
	
	/**
	 * キャッシュデータのストレージルートディレクトリのフルパスを取得する.
	 *
	 * @return キャッシュデータのストレージルートディレクトリのフルパス
	 */
	private File getStorageRootDir() {
		// All cache paths are built under the cache root path that the context's storage manager
		// reports.
		return new File(m_ctx.getStorageManager().getCacheRootPath());
	}
	
	/**
	 * キャッシュデータのストレージルートディレクトリからフルパスを相対パスへ変換する.
	 *
	 * @param fullPath フルパス
	 * @return 相対パス
	 */
	private String toRelativePath(File fullPath) {
		String rootPath = getStorageRootDir().getAbsolutePath();
		// Removes the root path text, so the result keeps its leading separator, e.g.
		// "/com.zenvitec.dm.cache/...".
		return fullPath.getAbsolutePath().replace(rootPath, "");
	}
	
	/**
	 * キャッシュファイルのルートディレクトリの相対パスを取得する.
	 *
	 * @return キャッシュファイルのルートディレクトリの相対パス
	 */
	protected synchronized String getCacheRootPath() {
		return toRelativePath(getCacheRootDir());
	}

	/**
	 * キャッシュファイルのルートディレクトリを取得する.
	 *
	 * @return キャッシュファイルのルートディレクトリのFolderのFile
	 */
	private synchronized File getCacheRootDir() {
		File storageRootDir = getStorageRootDir();
		File cacheDir = new File(storageRootDir, CACHE_DATA_DIR);
		if(!cacheDir.exists()) {
			cacheDir.exists();
		}
		
		return cacheDir;
	}

	/**
	 * キャッシュカテゴリーディレクトリの相対パスを取得する.
	 *
	 * @return キャッシュカテゴリーディレクトリの相対パス
	 */
	protected String getCacheCategoryPath() {
		return toRelativePath(getCacheCategoryDir());
	}

	/**
	 * キャッシュカテゴリーディレクトリを取得する.
	 *
	 * @return キャッシュカテゴリーディレクトリのFolderのFile
	 */
	private File getCacheCategoryDir() {
		File rootDir = getCacheRootDir();
		// The category folder name is the contents type with a leading dot, e.g. type "photo"
		// gives ".photo".
		File cacheCategoryDir = new File(rootDir, "."+m_ctx.getContentsType());
		if(!cacheCategoryDir.exists()) {
			cacheCategoryDir.exists();
		}
		return cacheCategoryDir;
	}

	/**
	 * キャッシュディレクトリの相対パスを取得する.
	 *
	 * @param identifier EntityのID
	 * @return キャッシュディレクトリの相対パス
	 */
	protected synchronized String getCachePath(String identifier) {
		return toRelativePath(getCacheDir(identifier));
	}

	/**
	 * キャッシュディレクトリを取得する.
	 *
	 * @param identifier EntityのID
	 * @return キャッシュディレクトリのFolderのFile
	 */
	protected File getCacheDir(String identifier) {
		
		// A null or empty identifier gives null, so callers building paths from it get no
		// identifier folder.
		if (identifier == null || identifier.length() < 1) { 
			return null; 
		}
		
		File cacheFolder = getCacheCategoryDir();
		try {
			File dir = new File(cacheFolder, identifier);
			
			// キャッシュ有無を判定したいのでここではディレクトリを作成しない
			if(dir.exists()) {
				if(dir.isDirectory()) {
					return dir;
				}
				else {
					// A path taken by a plain file is not usable as a cache folder, so null is
					// returned.
					return null;
				}
			}
			else {
				// A path that does not exist yet is still returned, which lets writers place new
				// files there.
				return dir;
			}
		}
		catch(Exception ex) {
			// Any exception while building or checking the path gives null.
			return null;
		}
	}

	/**
	 * 指定されたIDを使ってEntityに対応するディレクトリにキャッシュ用ファイルのFileを取得する.
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return キャッシュ用ファイルのFile
	 */
	private synchronized File getCacheFileInner(String identifier, String column) {
		// The column name itself is the file under the identifier folder; this path is only used
		// to form the key, not as the file's real name.
		File cacheDir = getCacheDir(identifier);
		return new File(cacheDir, column);
	}

	/**
	 * 指定されたIDを使ってEntityに対応するディレクトリにキャッシュ用ファイルのFileを取得する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return キャッシュ用ファイルのFile
	 */
	public synchronized File getCacheFile(String identifier, String column) {
		// Wraps the absolute path of the column's raw file, which getCacheFilePath reserves if
		// none is recorded.
		return new File(getCacheFilePath(identifier, column));
	}

	/**
	 * 指定されたIDを使ってEntityに対応するディレクトリにキャッシュ用ファイルの相対パスを取得する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 相対パス
	 */
	private synchronized String getCacheFileRelativePath(String identifier, String column) {
		return toRelativePath(getCacheFileInner(identifier, column));
	}

	/**
	 * 指定されたIDを使ってEntityに対応するディレクトリにキャッシュ用ファイルの絶対パスを取得する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 絶対パス
	 */
	public synchronized String getCacheFilePath(String identifier, final String column) {
		// The key is the column path relative to the storage root; the stored value is the raw
		// file name.
		final String key = getCacheFileRelativePath(identifier, column);
		final File cacheDir = getCacheDir(identifier);
		
		synchronized (_lockObject) {
			String fileName = m_ctx.getValueAsString(key);
			final DmCacheContext ctx = m_ctx;
			// For a column with no record, a new raw name is reserved and stored; no file is
			// created here, so the returned path may not exist yet.
			if(fileName == null) {
				final String rfn = createUniqueFileName(identifier, column);
				
				try {
					fileName = ctx.executeInTransaction(new Callable<String>() {
						@Override
						public String call() throws Exception {
							ctx.updateValue(key, rfn);
							return rfn;
						}
					});
				} catch (Exception e) {
					CmLog.error(e);
					return null;
				} 
			}
			// The raw name is resolved inside the identifier folder, e.g. ".../id1/thumb.42".
			return new File(cacheDir, fileName).getAbsolutePath();
		}
	}

	/**
	 * InputStreamからキャッシュデータを作成する.
	 *
	 * @param is データが格納されているInputStream
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 成功時：true, 失敗時：false
	 */

	public synchronized boolean writeCacheDataFromInputStream(InputStream is, final String identifier, final String column) {
		final String k = getCacheFileRelativePath(identifier, column);
		final File cacheDir = getCacheDir(identifier);

		synchronized (_lockObject) {
			// The previous raw name is kept so its file can be deleted once the key points to the
			// new one.
			final String oldkey = m_ctx.getValueAsString(k);
			final String nrfn = createUniqueFileName(identifier, column);
			final File nrf = new File(cacheDir, nrfn);
			
			if (nrf.exists()) {
				return false;
			}
			
			// New data always goes to a fresh raw file, so the previous file stays readable until
			// the key switches.
			boolean result = m_ctx.getStorageManager().writeCache(is, toRelativePath(nrf), true);
			if (!result) {
				return false;
			}
			
			final DmCacheContext ctx = m_ctx;
			
			try {
				result = ctx.executeInTransaction(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// If the key update fails, the new raw file is deleted and the thrown
						// exception ends in the catch below, so the method returns false.
						boolean result = ctx.updateValue(k, nrfn);
						if (!result) {
							nrf.delete();
							throw new CmException();
						}
						return result;
					}
				});
			}
			catch (Exception e) {
				CmLog.error(e);
				return false;
			}
			
			// 書き込みが終わったら、古いキャッシュデータを削除する
			if (result) {
				// The old file is removed only when a different, non-empty name was recorded, e.g.
				// old "thumb.7" and new "thumb.42" delete "thumb.7".
				if ((oldkey != null) && (oldkey.length() > 0) && !oldkey.equals(nrfn)) {
					File oldRawFile = new File(cacheDir, oldkey);
					if (oldRawFile.exists()) {
						oldRawFile.delete();
					}
					
				}
			}
			
			return result;
		}
	}
	
	/**
	 * バイト配列からキャッシュデータを作成する.
	 *
	 * @param data 書き込むデータ
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 成功時：true, 失敗時：false
	 */
	public synchronized boolean writeCacheDataFromData(byte[] data, String identifier, String column) {
		// A null array writes nothing and reports failure.
		if (data == null) {
			return false;
		}
		
		InputStream dataStream = new ByteArrayInputStream(data);
		return writeCacheDataFromInputStream(dataStream, identifier, column);
	}
	
	/**
	 * ファイルシステム上にあるファイルからキャッシュデータを作成する.
	 *
	 * @param file ファイルのFile
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 成功時：true, 失敗時：false
	 */
	public synchronized boolean writeCacheDataFromFile(File file, String identifier, String column) {
		boolean result = false;
		InputStream rawStream = null;
		try {
			// A missing or unreadable file makes the stream constructor throw, which returns
			// false.
			rawStream = new FileInputStream(file);
			result = writeCacheDataFromInputStream(rawStream, identifier, column);
		}
		catch (Exception e) {
			return false;
		}
		finally {
			// The stream is closed whatever the outcome, and close errors are ignored.
			if (rawStream != null) {
				try {
					rawStream.close();
				} catch (Exception e) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * キャッシングファイル名を作成する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return キャッシングファイル名
	 */
	private synchronized String createUniqueFileName(String identifier, String column) {
		// The seed is the current Unix second, so calls within the same second draw the same
		// sequence; the loop keeps drawing until the name is unused.
		long seed = Double.valueOf(DmUtils.dateAsNumber(new Date())).longValue();
		Random rnd = new Random(seed);
		// Names range from column.0 to column.99, e.g. "thumb.42".
		String fileName = column + "." + rnd.nextInt(100);
		File cacheDir = getCacheDir(identifier);
		
		File file = new File(cacheDir, fileName);
		while (file.exists()) {
			fileName = column + "." + rnd.nextInt(100);
			file = new File(cacheDir, fileName);
		}
		
		return fileName;
	}
	
	/**
	 * Returns the raw file name recorded for the column, or null when none is recorded.
	 */
	protected synchronized String getRawFileName(String identifier, String column) {
		final String k = getCacheFileRelativePath(identifier, column);
		synchronized (_lockObject) {
			return m_ctx.getValueAsString(k);
		}
	}

	/**
	 * キャッシュから指定されたカラムのデータを削除する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 成功時：true, 失敗時：false
	 */
	public synchronized boolean deleteCacheData(String identifier, final String column) {
		final String k = getCacheFileRelativePath(identifier, column);
		synchronized (_lockObject) {
			final String q = m_ctx.getValueAsString(k);
			// A column with no recorded raw file counts as already deleted.
			if (q == null || q.length() < 1) {
				return true;
			}
			
			final File cacheDir = getCacheDir(identifier);
			
			try {
				final DmCacheContext ctx = m_ctx;
				boolean result = ctx.executeInTransaction(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						// The key is removed first, and the raw file is deleted only after that
						// succeeded.
						return ctx.deleteKey(k);
					}
				});
				
				if (result) {
					m_ctx.getStorageManager().deleteCache(toRelativePath(new File(cacheDir, q)));
					// The identifier folder is removed once it holds no more files; listFiles
					// gives null when the folder is not readable as one.
					File[] files = cacheDir.listFiles();
					if ((files == null) || (files.length == 0)) {
						cacheDir.delete();
					}
				}
				return result;
			}
			catch (Exception e) {
				CmLog.error(e);
				return false;
			}
		}
	}
	
	/**
	 * キャッシュから指定されたカラムのデータコピーを作成する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @param toIdentifier コピー先のEntityのID
	 * @param toColumn コピーさき カラム名
	 * @return 成功時：true, 失敗時：false
	 */
	public synchronized boolean copyCacheData(String identifier, String column, String toIdentifier, String toColumn) {
		final File cacheDir = getCacheDir(identifier);
		final String k = getCacheFileRelativePath(identifier, column);
		synchronized (_lockObject) {
			final String q = m_ctx.getValueAsString(k);
			// Copying needs a recorded source raw file; without one nothing is copied.
			if (q == null) {
				return false;
			}
			
			final File toCacheDir = getCacheDir(toIdentifier);
			
			final String tk = getCacheFileRelativePath(toIdentifier, toColumn);
			// The copy gets its own new raw name in the target identifier folder, so source and
			// target never share a file.
			final String trfn = createUniqueFileName(toIdentifier, toColumn);
			
			final String oldkey = m_ctx.getValueAsString(tk);
			
			File srcRawFile = new File(cacheDir, q);
			File dstRawFile = new File(toCacheDir, trfn);
			boolean result = m_ctx.getStorageManager().copyCache(toRelativePath(srcRawFile), toRelativePath(dstRawFile), true);
			if (!result) {
				// A failed copy removes any partly written target file before returning false.
				m_ctx.getStorageManager().deleteCache(dstRawFile.getAbsolutePath());
				return false;
			}
			
			try {
				final DmCacheContext ctx = m_ctx;
				result = ctx.executeInTransaction(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						boolean result = ctx.updateValue(tk, trfn);
						if (!result) {
							throw new CmException();
						}
						return result;
					}
				});
			}
			catch (Exception e) {
				CmLog.error(e);
				return false;
			}
			
			if (result) {
				// As in writing, the target's previous raw file is deleted only after the key
				// points to the new copy.
				if ((oldkey != null) && (oldkey.length() > 0) && !oldkey.equals(trfn)) {
					File oldRawFile = new File(toCacheDir, oldkey);
					if (oldRawFile.exists()) {
						oldRawFile.delete();
					}
				}
			}
			
			return true;
		}
	}
	
	/**
	 * キャッシュから指定されたカラムのデータを取得する.
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return byte[]
	 */
	public synchronized byte[] getCacheData(String identifier, String column) {
		final String k = getCacheFileRelativePath(identifier, column);
		final File cacheDir = getCacheDir(identifier);
		
		synchronized (_lockObject) {
			final String q = m_ctx.getValueAsString(k);
			if (q == null) {
				return null;
			}
			
			String relPath = toRelativePath(new File(cacheDir, q));
			// The recorded raw file is read through the storage manager, not directly from disk.
			InputStream is = m_ctx.getStorageManager().readCache(relPath);
			
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			
			try {
				byte[] readBuffer = new byte[1024];
				int readCount = 0;
				
				// Reads in 1024-byte chunks until read returns -1 at end of stream.
				while (true) {
					readCount = is.read(readBuffer);
					if (readCount < 0) { break; }
					bs.write(readBuffer, 0, readCount);
				}
			}
			catch (IOException e) {
				// A read error discards the partial data and returns null instead of a truncated
				// array.
				bs.reset();
				return null;
			}
			finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			
			return bs.toByteArray();
		}
	}
	
	/**
	 * キャッシュに指定されたカラムのデータがあるか確認する.
	 *
	 * @param identifier EntityのID
	 * @param column カラム名
	 * @return 存在する場合：true, 存在しない場合：false
	 */
	public synchronized boolean existsCacheData(String identifier, String column) {
		final String k = getCacheFileRelativePath(identifier, column);
		final File cacheDir = getCacheDir(identifier);
		
		synchronized (_lockObject) {
			String fileName = m_ctx.getValueAsString(k);
			// A column without a recorded raw name counts as absent.
			if (fileName == null) {
				return false;
			}
			
			File rawFile = new File(cacheDir, fileName);
			// A record alone is not enough; the raw file must also exist on disk.
			return rawFile.exists();
		}
	}
	
}
