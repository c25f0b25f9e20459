/*
 * Model that owns an SQL database. It hands out the database, tracks whether the database was
 * modified, keeps SqlModelDelegate listeners, and reads or writes its content in a document
 * folder. Converter blocks are registered by id and table names by namespace.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.List;

public interface SqlModel extends IModel {
	SqlDatabase				getDatabase() throws SqlDatabaseException;
	void					rememberContentModified();
	void					addDelegate(SqlModelDelegate delegate);
	void					removeDelegate(SqlModelDelegate delegate);
	void					readFrom(File documentFolder,CvDirectoryConvertContext context) throws SqlDatabaseException;
	void					writeTo(File documentFolder,CvDirectoryConvertContext context,SqlConsumer2<IModel,SqlDatabase> converterBlock) throws SqlDatabaseException;
	void					registDataConverterBlock(SqlConsumer2<SqlModel,SqlDatabase> converterBlock,int id);
	void 					registTableName(String ns,List<String> args);
	void					removeTableName(String ns);
	String 					getDatabaseFilePath();
	void					setDatabaseFilePath(String filePath);
	boolean 				isDatabaseModified();

}
