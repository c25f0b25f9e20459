/*
 * Wraps one native prepared SQL statement. The constructor compiles the SQL against the connection
 * handle held by SqlDatabaseImpl, and the bind methods map Java values onto the statement's
 * parameter slots. The execute methods then either hand the bound statement to a result set or
 * step it once as an update. Update execution reads the per-thread, per-database-file flags in
 * SqlThreadContext to decide whether to begin, commit or roll back around the step, and a
 * statement handle of 0 marks the statement as closed.
 */
package com.zenvitec.sqldb;

import java.util.Date;
import java.util.Map;

class SqlPreparedStatementImpl implements SqlPreparedStatement {
    
    static {
        // The static initializer constructs the harness once, when this class is first
        // initialized, so it runs before any native method below can be reached.
        new SqlJniCallHarness();
    }
    
    SqlDatabaseImpl database;
    
    /**
     * Native statement handle returned by prepare_; close sets it to 0, and both close and reset
     * skip the native call while it is 0, so repeating either is harmless.
     */
    long sqlite3_stmt;
    
    /**
     * Holds only the database path; the flags it reads and writes live in per-thread storage
     * shared with every other context for the same file on the same thread.
     */
    SqlThreadContext context;
    
    
    SqlPreparedStatementImpl(SqlDatabaseImpl db,String sql) throws SqlDatabaseException {
        this.database = db;
        this.sqlite3_stmt = prepare_(db.sqlite3,sql);
        this.context = new SqlThreadContext(this.database.databaseFilePath);
    }
    
    public void close() throws SqlDatabaseException {
        if(this.sqlite3_stmt!=0L) {
            close_(this.database.sqlite3,this.sqlite3_stmt);
            this.sqlite3_stmt = 0L;
        }
    }
    
    public void reset() throws SqlDatabaseException {
        if(this.sqlite3_stmt!=0L) {
            reset_(this.database.sqlite3,this.sqlite3_stmt);
        }
    }
    
    public SqlResultSet executeQuery(Object ... params) throws SqlDatabaseException {
    	return this.executeQuery(null, params);
    }
    
    public SqlResultSet executeQuery(SqlConsumer<SqlPreparedStatement> closeBlock,Object ... params) throws SqlDatabaseException {
        bindParameters(params);
        // Only binding happens here and no row is stepped; closeBlock goes to the factory
        // unchanged, null when called through the params-only overload.
        return SqlFactory.instance().createResultSet(this, closeBlock);
    }
    
    public SqlResultSet executeQuery(SqlConsumer<SqlPreparedStatement> closeBlock,Map<String,Object> namedParams) throws SqlDatabaseException {
    	bindNamedParameter(namedParams);
    	return SqlFactory.instance().createResultSet(this, closeBlock);
    }
    
    public int executeUpdate(Object ... params) throws SqlDatabaseException {
        return executeUpdate(true,params);
    }
    
    public int executeUpdate(boolean setBegunUpdate,Object ... params) throws SqlDatabaseException {
        bindParameters(params);
        // A transaction is begun only when this thread's context records none for this file; with
        // auto-commit off it is left open after the step for the caller to finish.
        if(!context.isBegunTransaction()) {
            this.database.begin();
        }
        int changes = 0;
        try {
            step_(this.database.sqlite3,this.sqlite3_stmt);
            changes = changes_(this.database.sqlite3);
            // The flag is recorded only after step_ succeeds, and reset_ returns the statement to
            // its start so the same object can run again with new parameters.
            context.setBegunUpdate(setBegunUpdate);
            reset_(this.database.sqlite3,this.sqlite3_stmt);
        } catch(Throwable e) {
            // A failure in step_, changes_ or reset_ rolls back only in auto-commit mode;
            // rethrowing the Throwable compiles because the try body can throw only
            // SqlDatabaseException or unchecked types.
            if(context.isAutoCommit()) {
                this.database.rollback();
            }
            throw e;
        }
        if(context.isAutoCommit()) {
            this.database.commit();
        }
        return changes;
    }
    
    /**
     * SQLite parameter numbers start at 1, so slot i takes params[i-1], and a null array binds
     * nothing. The instanceof order picks the stored type: Float and Double are tested before
     * Number, so 2.5f binds as 2.5 instead of being cut to 2 by longValue(), while Integer 7 or a
     * BigDecimal 2.5 reach the Number branch and bind as 7 and 2.
     */
    void bindParameters(Object ...params) throws SqlDatabaseException {
        if(params!=null) {
            int n = params.length;
            for(int i=1;i<=n;i++) {
                Object obj = params[i-1];
                if(obj==null) {
                    // null
                    this.bindNull_(this.database.sqlite3,this.sqlite3_stmt,i);
                } else if(obj instanceof byte[]) {
                    // byte[]
                    byte[] v = (byte[])obj;
                    this.bindBlob_(this.database.sqlite3,this.sqlite3_stmt,i,v);
                } else if(obj instanceof Date) {
                    // Date
                    Date v = (Date)obj;
                    // Dates are stored as seconds since the epoch with a fraction: a getTime() of
                    // 1500 ms binds 1.5.
                    this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.getTime()/1000d);
                } else if(obj instanceof Character) {
                    // Character
                    Character v = (Character)obj;
                    // The character's code unit is bound as an integer, so 'A' binds 65; booleans
                    // below likewise become 1 or 0.
                    this.bindLong_(this.database.sqlite3,this.sqlite3_stmt,i,v.charValue());
                } else if(obj instanceof Boolean) {
                    // Boolean
                    Boolean v = (Boolean)obj;
                    this.bindLong_(this.database.sqlite3, this.sqlite3_stmt, i, v.booleanValue() ? 1L : 0L);
                } else if(obj instanceof Float) {
                    // Float
                    Float v = (Float)obj;
                    this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.doubleValue());
                } else if(obj instanceof Double) {
                    // Double
                    Double v = (Double)obj;
                    this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.doubleValue());
                } else if(obj instanceof Number) {
                    // Number
                    Number v = (Number)obj;
                    this.bindLong_(this.database.sqlite3,this.sqlite3_stmt,i,v.longValue());
                } else {
                    // otherwise
                    String v = obj.toString();
                    // A toString() that returns null binds SQL NULL rather than handing null to
                    // bindString_.
                    if(v==null) {
                        this.bindNull_(this.database.sqlite3,this.sqlite3_stmt,i);
                    } else {
                        this.bindString_(this.database.sqlite3,this.sqlite3_stmt,i,v);
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same type mapping as bindParameters, but resolves each map key to a parameter
     * number with bindParameterIndex_. A result of 0 means the statement has no parameter of that
     * name, so that entry is skipped, and a null map binds nothing.
     */
    void bindNamedParameter(Map<String,Object> namedParams) throws SqlDatabaseException {
    	if(namedParams==null) return;
    	for(String name:namedParams.keySet()) {
    		int i = bindParameterIndex_(this.database.sqlite3, this.sqlite3_stmt, name);
    		if(i==0) continue; // name is not included in the prepared statement
            Object obj = namedParams.get(name);
            if(obj==null) {
                // null
                this.bindNull_(this.database.sqlite3,this.sqlite3_stmt,i);
            } else if(obj instanceof byte[]) {
                // byte[]
                byte[] v = (byte[])obj;
                this.bindBlob_(this.database.sqlite3,this.sqlite3_stmt,i,v);
            } else if(obj instanceof Date) {
                // Date
                Date v = (Date)obj;
                this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.getTime()/1000d);
            } else if(obj instanceof Character) {
                // Character
                Character v = (Character)obj;
                this.bindLong_(this.database.sqlite3,this.sqlite3_stmt,i,v.charValue());
            } else if(obj instanceof Boolean) {
                // Boolean
                Boolean v = (Boolean)obj;
                this.bindLong_(this.database.sqlite3, this.sqlite3_stmt, i, v.booleanValue() ? 1L : 0L);
            } else if(obj instanceof Float) {
                // Float
                Float v = (Float)obj;
                this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.doubleValue());
            } else if(obj instanceof Double) {
                // Double
                Double v = (Double)obj;
                this.bindDouble_(this.database.sqlite3,this.sqlite3_stmt,i,v.doubleValue());
            } else if(obj instanceof Number) {
                // Number
                Number v = (Number)obj;
                this.bindLong_(this.database.sqlite3,this.sqlite3_stmt,i,v.longValue());
            } else {
                // otherwise
                String v = obj.toString();
                if(v==null) {
                    this.bindNull_(this.database.sqlite3,this.sqlite3_stmt,i);
                } else {
                    this.bindString_(this.database.sqlite3,this.sqlite3_stmt,i,v);
                }
            }
    	}
    }

    
    /**
     * Steps with whatever values are already bound and never begins, commits, rolls back or sets
     * the begun-update flag, so transaction control rests with the caller; if step_ throws, no
     * reset is done.
     */
    public int executeUpdateForTransaction() throws SqlDatabaseException {
        int update = 0;
        step_(this.database.sqlite3,this.sqlite3_stmt);
        update = changes_(this.database.sqlite3);
        reset_(this.database.sqlite3,this.sqlite3_stmt);
        return update;
    }
    
    private native long prepare_(long sqlite3,String sql) throws SqlDatabaseException;
    
    private native int bindParameterIndex_(long sqlite3,long stmt,String name) throws SqlDatabaseException;
    
    private native void bindBlob_(long sqlite3,long stmt,int i,byte[] v) throws SqlDatabaseException;
    
    private native void bindDouble_(long sqlite3,long stmt,int i,double v) throws SqlDatabaseException;
    
    private native void bindLong_(long sqlite3,long stmt,int i,long v) throws SqlDatabaseException;

    private native void bindNull_(long sqlite3,long stmt,int i) throws SqlDatabaseException;
    
    private native void bindString_(long sqlite3,long stmt,int i,String v) throws SqlDatabaseException;

    private native void step_(long sqlite3,long stmt) throws SqlDatabaseException;
    
    private native int changes_(long sqlite3) throws SqlDatabaseException;

    private native void reset_(long sqlite3,long stmt) throws SqlDatabaseException;

    private native void close_(long sqlite3,long stmt) throws SqlDatabaseException;

}
