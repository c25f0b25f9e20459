/*
 * Reads query rows through the native handles of the SqlPreparedStatementImpl it wraps. next()
 * steps the statement, and each column method passes the connection handle, statement handle and
 * column index straight to a native accessor, converting only the date. close() resets the
 * statement for reuse and then hands it to an optional callback. Every method except close
 * dereferences the statement, so none of them may be called after close.
 */
package com.zenvitec.sqldb;

import java.util.Date;

class SqlResultSetImpl implements SqlResultSet {

    private SqlThreadContext context;
    private SqlPreparedStatementImpl statement;
    /**
     * Optional callback run with the statement after close has reset it; null means none, which is
     * what the one-argument constructor supplies.
     */
    private SqlConsumer<SqlPreparedStatement> closeBlock;
    
    SqlResultSetImpl(SqlPreparedStatementImpl statement) {
    	this(statement, null);
    }
    
    SqlResultSetImpl(SqlPreparedStatementImpl statement, SqlConsumer<SqlPreparedStatement> closeBlock) {
        this.context = new SqlThreadContext(statement.database.databaseFilePath);
        this.statement = statement;
        this.closeBlock = closeBlock;
    }
    
    public boolean next() throws SqlDatabaseException {
        // Returns true while a row is available; the column accessors read from the row this step
        // leaves current.
        return step_(this.statement.database.sqlite3,this.statement.sqlite3_stmt);
    }
    
    public void close() throws SqlDatabaseException {
        if(this.statement!=null) {
            try {
                // Reset comes before the callback, so the callback receives a statement back at
                // its start; if reset throws, the callback does not run.
                this.statement.reset();
            	if(this.closeBlock != null){
            		this.closeBlock.accept(this.statement);
            	}
            } finally {
                // Clearing the reference in finally makes a second close a no-op, even when reset
                // or the callback threw.
                this.statement = null;
            }
        }
    }
    
    public int count() throws SqlDatabaseException {
        return count_(this.statement.database.sqlite3,this.statement.sqlite3_stmt);
    }

    public String name(int i) throws SqlDatabaseException {
        return name_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public SqlColumnType type(int i) throws SqlDatabaseException {
        return type_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }

    public byte[] getBlob(int i) throws SqlDatabaseException {
        return getBlob_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }

    public Date getDate(int i) throws SqlDatabaseException {
        // The native value is taken as milliseconds since the epoch, which is what Date(long)
        // expects.
        long time = getDate_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
        return new Date(time);
    }

    public boolean getBoolean(int i) throws SqlDatabaseException {
        return getBoolean_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }

    public char getChar(int i) throws SqlDatabaseException {
        return getChar_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }

    public short getShort(int i) throws SqlDatabaseException {
        return getShort_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public int getInt(int i) throws SqlDatabaseException {
        return getInt_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public long getLong(int i) throws SqlDatabaseException {
        return getLong_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public float getFloat(int i) throws SqlDatabaseException {
        return getFloat_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public double getDouble(int i) throws SqlDatabaseException {
        return getDouble_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    public String getString(int i) throws SqlDatabaseException {
        return getString_(this.statement.database.sqlite3,this.statement.sqlite3_stmt,i);
    }
    
    private native int count_(long sqlite3,long stmt) throws SqlDatabaseException;
    
    /**
     * Its boolean result is returned by next() directly; no row state is cached on the Java side.
     */
    private native boolean step_(long sqlite3,long stmt) throws SqlDatabaseException;

    private native String name_(long sqlite3,long stmt,int i) throws SqlDatabaseException;

    private native SqlColumnType type_(long sqlite3,long stmt,int i) throws SqlDatabaseException;

    private native byte[] getBlob_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native long getDate_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native boolean getBoolean_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native char getChar_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native short getShort_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native int getInt_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native long getLong_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native float getFloat_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native double getDouble_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native String getString_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
}
