/*
 * Loads an incoming SQL database item, and all of the work happens in accept. It fills the item
 * for the "$sqldb" key, points the model at a new, uniquely named ".ctagdb" file in the "sqldb"
 * folder of the private data directory, and reads the external file into it. IO and database
 * failures are rethrown as CmException with the codes SQLDB0002 and SQLDB0003.
 */
package com.zenvitec.cv.xml.sqldb;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CvSqlDbIncomingSubconverter implements ICvSubconverter {
	@Override
    public void convert(CvConvertItem _convertItem) {
}	

	@Override
	public String getKey() {
		return "sqldb";
	}
	
	@Override
	public boolean accept(CvConvertItem _convertItem) {
		try {
			CvDirectoryConvertContext ctx = CmUtils.as(_convertItem.context, CvDirectoryConvertContext.class);
			// A null here means the item's context is not a directory context, so the item is
			// declined before anything is created or read.
			if (ctx == null) {
				return false;
			}
			
			ctx.fillIncomingItem(_convertItem, "$sqldb");
			
			SqlModel model = (SqlModel)_convertItem.model;
			
			// DBファイルを置くディレクトリを作成する
			File inDbDir = new File(CmUtils.getPrivateDataDirectory(), "sqldb");
			boolean dirCreationSucceeded = inDbDir.mkdirs();
			if( !dirCreationSucceeded ) {
				// 失敗しても、すでに存在するのならセーフ。
				if( !inDbDir.isDirectory() ) {
					throw new CmException("SQLDB0001", String.format("cannot create cache directory: %s", String.valueOf(inDbDir)));
				}
			}
			
			// ファイル名に使うUUIDを生成
			String fileName = UUID.randomUUID().toString();
			
			// A random UUID gives each item its own file, for example "<uuid>.ctagdb".
			// getCanonicalPath may throw IOException, which is reported as SQLDB0002.
			model.setDatabaseFilePath( new File( inDbDir , String.format("%s.%s", fileName, "ctagdb") ).getCanonicalPath() );
	        model.readFrom(ctx.makeExternalFilePath(_convertItem.externalRef, false), ctx);
	        return true;
		} catch (IOException e) {
			throw new CmException("SQLDB0002", e.getMessage(), e);
		} catch (SqlDatabaseException ex) {
			throw new CmException("SQLDB0003", ex.getMessage(), ex);
		}
	}
}
