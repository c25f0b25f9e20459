/*
 * Packs files into a zip and unpacks a zip into a new working directory. zip uses the sorted
 * source map as a work queue, taking the first key each time and replacing directories with their
 * children. Entries are therefore written in key order, and empty directories add nothing. unzip
 * extracts each entry under the folder from FileUtil and deletes that folder if anything fails.
 */
package com.zenvitec.mazec.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** 
 * 
 * Zip Utility
 * 
 */
public class ZipUtil {

    static final int BUFF_SIZE = 4096;

	/*******************************************************************************
	 * Zip圧縮.
	 * @param ctx コンテキスト
	 * @param mapSrc 入力ファイル（ディレクトリ可）のマップ。キーは出力zipファイル内でのパス。値がinputFileオブジェクト。
	 * @param outputFile 出力zipファイル
	 * @throws IOException
	 ******************************************************************************/
	static public void zip(Context ctx, SortedMap<String, File> mapSrc, File outputFile) throws IOException {
        byte[] buff = new byte[BUFF_SIZE];
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
        try {
    	    // This loop empties the caller's map. Example: key "doc" for a directory holding a.txt
    	    // queues "doc/a.txt", which is then written as a file entry.
    	    for (;!mapSrc.isEmpty();) {
    			String zipFileName = mapSrc.firstKey();
                File f  = mapSrc.remove(zipFileName);
        		// Missing sources are skipped without writing an entry.
        		if (! f.exists()) {
        			continue;
        		}
        		if (f.isDirectory()) {
        			for (File child : f.listFiles()) {
        				mapSrc.put(String.format("%s/%s", zipFileName, child.getName()), child);
        			}
        		} else {
	            	// The entry is opened before the file is read and closed after; the input
	            	// stream is closed in finally even if a write throws.
	            	zipOut.putNextEntry(new ZipEntry(zipFileName));
		            InputStream in = new BufferedInputStream(new FileInputStream(f));
			        try {
				        for (;;) {
						    int len = in.read(buff);
						    if (len <= 0) {
						        break;
						    }
						    zipOut.write(buff, 0, len);
						}
			        } finally {
			            in.close();
			        }
			        zipOut.closeEntry();
        		}
    	    }
        } finally {
            // Closing the zip stream also finishes the archive by writing its central directory.
            zipOut.close();
        }
	}

	/*******************************************************************************
	 * 圧縮されたファイルを、ワーキングカレントフォルダに展開します。
	 * @param ctx コンテキスト
	 * @param zipFile 展開するファイル(ZIP)
	 ******************************************************************************/
	static public File unzip(Context ctx, File zipFile) throws IOException {
		// ワーキングフォルダの生成
		File workFolder = FileUtil.createWorkingDirectory(ctx);
		try {
			// 展開
			ZipFile zip = new ZipFile( zipFile );
			try {
				// The trailing separator makes the prefix test match only paths inside the folder,
				// not a sibling whose name begins with the same text.
				String rootPath = workFolder.getCanonicalPath() + File.separator;
				Enumeration<ZipEntry> enumZip = (Enumeration<ZipEntry>)zip.entries();
				for (;enumZip.hasMoreElements();) {
					// エントリ取得
					ZipEntry entry = enumZip.nextElement();
					File file = new File( workFolder, entry.getName() );
					// ワーキングフォルダ外を指すエントリは展開しない
					if( !file.getCanonicalPath().startsWith( rootPath ) ) {
						continue;
					}
					if( entry.isDirectory() ){
						file.mkdirs();
					}
					else {
						BufferedInputStream in = new BufferedInputStream( zip.getInputStream( entry ) );
						try {
		                    File parent = file.getParentFile();
		                    // Parents are created here because an archive may list a file before,
		                    // or without, its directory entry.
		                    if (! parent.exists()) {
		                        parent.mkdirs();
		 		            }
							BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( file ) );
							try {
								byte[] buff = new byte[BUFF_SIZE];
								for( int read;;) {
									read = in.read( buff );
									if( read < 0 ) {
										break;
									}
									// Zero-length reads write nothing, and only a negative count
									// ends the copy.
									if( read > 0 ) {
										out.write( buff, 0, read );
									}
								}
							}
							finally {
								out.close();
							}
						}
						finally {
							in.close();
						}
					}
				}
			}
			finally {
				zip.close();
			}
		}
		catch( Throwable ex ){
			// 失敗したワーキングフォルダを削除する
			FileUtil.delete(workFolder);
			// The failure is rethrown after cleanup, so the caller sees the exception and gets no
			// folder.
			throw ex;
		}

		return workFolder;
	}
}
