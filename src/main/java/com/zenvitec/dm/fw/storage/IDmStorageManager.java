/*
 * Declares file operations on two storage areas, data and cache. Each area has the same write,
 * read, delete, move, copy and exists calls, the cache ones with a Cache suffix, so code picks the
 * area by which method it calls.
 */
package com.zenvitec.dm.fw.storage;

import java.io.InputStream;

/**
 * ストレージ管理のインターフェース. パスはデータ領域・キャッシュ領域それぞれのルートからの相対パス.
 */
public interface IDmStorageManager {
	/** データ領域のルートの絶対パス */
	String getDataRootPath();

	/** キャッシュ領域のルートの絶対パス */
	String getCacheRootPath();

	boolean write(InputStream is, String dest, boolean overwrite);

	InputStream read(String src);

	boolean delete(String src);

	boolean move(String src, String dest, boolean overwrite);

	boolean copy(String src, String dest, boolean overwrite);

	boolean exists(String check);

	boolean writeCache(InputStream is, String dest, boolean overwrite);

	InputStream readCache(String src);

	boolean deleteCache(String src);

	boolean moveCache(String src, String dest, boolean overwrite);

	boolean copyCache(String src, String dest, boolean overwrite);

	boolean existsCache(String check);
}
