/*
 * Eagerly created singleton that builds the package's model, database, statement, result set and
 * column info objects, and works out the path of a document's database file. Nothing is opened
 * here: createDatabase only wraps the path.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ModelManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings("unused")
public class SqlFactory {
	//====== singleton method =============================//
	public static SqlFactory instance() {
		return SINGLETON;
	}

	//====== public method ================================//
	public SqlModel createModel(ModelManager modelManager,int modelId) {
		return new SqlModelImpl(modelManager,modelId);
	}
	
	public SqlDatabase createDatabase(String databaseFilePath) {
		return new SqlDatabaseImpl(databaseFilePath);
	}
	
	public SqlPreparedStatement createPreparedStatement(SqlDatabaseImpl database, String sql) throws SqlDatabaseException {
		return new SqlPreparedStatementImpl(database, sql);
	}
	
	public SqlResultSet createResultSet(SqlPreparedStatementImpl statement) {
		return this.createResultSet(statement, null);
	}

	/**
	 * The consumer may be null, which is what the one-argument overload passes; it is handed to
	 * the result set unchanged.
	 */
	public SqlResultSet createResultSet(SqlPreparedStatementImpl statement,SqlConsumer<SqlPreparedStatement> closeBlockIfExits) {
		return new SqlResultSetImpl(statement,closeBlockIfExits);
	}
	
	public SqlColumnInfo createColumnInfo(String name,SqlColumnType type) {
		return new SqlColumnInfoImpl(name,type); 
	}
	
	public String createDatabaseFilePath(String documentId){
		File privDataDir = CmUtils.getPrivateDataDirectory();
		File sqldbCacheDir = new File(privDataDir, SqlDef.SQL_DATA_PATH_COMPONENT);
		// mkdirs() also returns false when the folder already exists, so failure is reported only
		// when the path is still not a directory.
		if (sqldbCacheDir.mkdirs() == false) {
			if (sqldbCacheDir.isDirectory() == false) throw new CmException("SQLDB0003", String.format(Locale.US,"cannot create cache directory: %s",sqldbCacheDir));
		}
		String databaseFilePath;
		try 
		{
			// For example, documentId "abc" gives <private data dir>/sqldb/abc.ctagdb, made
			// canonical. An IOException is rethrown with the same code.
			File file = new File(sqldbCacheDir,String.format(Locale.US,"%s.%s",documentId,"ctagdb"));
			databaseFilePath = file.getCanonicalPath();
		} 
		catch (IOException e) 
		{
			throw new CmException("SQLDB0003", e.getMessage(), e);
		}
		return databaseFilePath;
	}
	
	//====== attributes ===================================//
	private static final SqlFactory SINGLETON	= new SqlFactory();
}
