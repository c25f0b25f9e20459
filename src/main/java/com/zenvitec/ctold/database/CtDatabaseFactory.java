/*
 * Hands out a single shared factory that builds the SQL-backed object and tag databases for a
 * document. The tag database takes an object database, so the object one must be created first.
 */
package com.zenvitec.ctold.database;

import com.zenvitec.sqldb.SqlModel;

public class CtDatabaseFactory {
    private static final CtDatabaseFactory SINGLETON	= new CtDatabaseFactory();
    
    public static CtDatabaseFactory instance() {
    	return SINGLETON;
    }
    
    // objectDBを構築して返すメソッド
    public CtObjectDatabase createObjectDatabase(SqlModel model, String documentId)
    {
    	return new CtObjectDatabaseImpl(model, documentId);
    }

    // tagDBを構築して返すメソッド
    public CtTagDatabase createTagDatabase(SqlModel model, CtObjectDatabase objectDB)
    {
    	return new CtTagDatabaseImpl(model, objectDB);
    }
    
    private CtDatabaseFactory()
    {
    }
    
}
