/*
 * Wraps one SQLite file behind SqlDatabase, holding the native connection handle in sqlite3 from
 * open() until close(). open() must come first: it creates the parent folder, opens the file,
 * prepares the reused BEGIN/COMMIT/ROLLBACK statements and turns on foreign keys. A transaction
 * runs from begin() or beginImmediate() to commit() or rollback(); a one-permit semaphore is held
 * for that span, and the SqlThreadContext records whether a transaction and an update are in
 * progress. A commit that saw an update notifies the delegate.
 */
package com.zenvitec.sqldb;

import com.zenvitec.cm.CmLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

//------------------------------------------------//
//	SqlDatabaseImpl															
//------------------------------------------------//
@SuppressWarnings("unused")
class SqlDatabaseImpl  implements SqlDatabase {
	//====== constructor ==================================//
	SqlDatabaseImpl(String databaseFilePath) {
		this.databaseFilePath = databaseFilePath;
		this.sqlite3 = 0;
		// There is only one permit. begin() or beginImmediate() takes it, and only commit() or
		// rollback() gives it back, so a second transaction waits until the first ends.
		this.semaphore = new Semaphore(1);
		this.beginTransactionStatement = null;
		this.commitTransactionStatement = null;
		this.rollbackTransactionStatement = null;
		this.beginImmediateTransactionStatement = null;
		this.context = new SqlThreadContext(this.databaseFilePath);
		this.delegate = null;
	}	

	//====== class initializer ============================//
	static {
		// Runs once at class initialization, so it happens before any instance exists and before
		// any native method here can be called.
		new SqlJniCallHarness();
	}


	//====== delegate =====================================//
	public void		setDelegate(SqlDatabaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	//====== public method ================================//
	public void	open()   throws SqlDatabaseException {
		// mkdirs of dbFilePath
		File dbFile = new File(this.databaseFilePath);
		File dir = dbFile.getParentFile();
		dir.mkdirs();

		// open database
		this.sqlite3 = open_(this.databaseFilePath);
		
		// create BEGIN/COMMIT transaction prepared statement
		this.beginTransactionStatement	= new SqlPreparedStatementImpl(this, "BEGIN DEFERRED TRANSACTION");
		// These statements are created only after sqlite3 holds the handle from open_, and they
		// are reused by every transaction. close() releases them before the handle.
		this.commitTransactionStatement	= new SqlPreparedStatementImpl(this, "COMMIT TRANSACTION");
		this.rollbackTransactionStatement	= new SqlPreparedStatementImpl(this, "ROLLBACK TRANSACTION");
		this.beginImmediateTransactionStatement = new SqlPreparedStatementImpl(this, "BEGIN IMMEDIATE TRANSACTION");
		
		// PRAGMA foreign_key
		SqlPreparedStatementImpl st = new SqlPreparedStatementImpl(this, "PRAGMA foreign_keys=ON");
		try {
			st.executeUpdateForTransaction();
		}
		finally {
			st.close();
		}
	}
	
	public void	close()   throws SqlDatabaseException {
		// Each field is nulled after closing, so a second close() does nothing; the statements go
		// before the native handle.
		if (this.beginTransactionStatement != null) {
			this.beginTransactionStatement.close();
			this.beginTransactionStatement = null;
		}
		if (this.commitTransactionStatement != null) {		
			this.commitTransactionStatement.close();
			this.commitTransactionStatement = null;
		}
		if (this.rollbackTransactionStatement != null) {
			this.rollbackTransactionStatement.close();
			this.rollbackTransactionStatement = null;
		}
		if (this.beginImmediateTransactionStatement != null) {
			this.beginImmediateTransactionStatement.close();
			this.beginImmediateTransactionStatement = null;
		}
		if (this.sqlite3 != 0) {
			close_(this.sqlite3);
			this.sqlite3 = 0;
		}
	}
	
	
	public void	setAutoCommit(boolean b) {
		this.context.setAutoCommit(b);
	}
	
	
	public void commit() throws SqlDatabaseException {
		
		// No transaction was begun, so no permit is held and none is released; only the context is
		// reset.
		if (!this.context.isBegunTransaction()) {
			this.context.clear();
			return;
		}
		
		boolean bChanged;
		
		// The permit is released whether COMMIT succeeds or fails. On failure the context is
		// cleared, the error is rethrown, and the delegate hears nothing.
		try {
			this.commitTransactionStatement.executeUpdateForTransaction();
		} catch (SqlDatabaseException e) {
			this.context.clear();
			throw e;
		} finally {
			this.semaphore.release();
		}
		// Captured before the context is cleared. For example, a transaction that recorded an
		// update gives true here and triggers databaseDidChange; a read-only one gives false and
		// no callback.
		bChanged = this.context.isBegunUpdate();

		this.context.clear();

		if (bChanged && this.delegate != null) {
			this.delegate.databaseDidChange(this);
		}
		
	}
	
	public void	rollback() throws SqlDatabaseException {
		if (!this.context.isBegunTransaction()) {
			this.context.clear();
			return;
		}
		
		// A failing ROLLBACK is swallowed, so the permit is still released and the context still
		// cleared.
		try {
			this.rollbackTransactionStatement.executeUpdateForTransaction();
		} catch (SqlDatabaseException ignore) {
		}
		finally {
			this.semaphore.release();
		}
		this.context.clear();
	}
	
	
	public void lock() throws SqlDatabaseException {
		this.beginImmediate();
	}
	
	
	public SqlPreparedStatement	prepareStatement(String sql)  throws SqlDatabaseException {
		return new SqlPreparedStatementImpl(this, sql);
	}
	

	public SqlResultSet executeQuery(String sql)  throws SqlDatabaseException {
		SqlPreparedStatementImpl statement = new SqlPreparedStatementImpl(this,sql);
		// The statement is not closed here. This consumer is passed into executeQuery so the
		// statement can be closed through it later, and the empty array binds no parameters.
		return statement.executeQuery(new SqlConsumer<SqlPreparedStatement>() {
			public void accept(SqlPreparedStatement statement) throws SqlDatabaseException {
				if (statement != null) statement.close();
			}
		}, new Object[0]);
	}
	
	
	public SqlResultSet executeQuery(String sql,Object... args) throws SqlDatabaseException {
		SqlPreparedStatementImpl statement = new SqlPreparedStatementImpl(this,sql);
		return statement.executeQuery(new SqlConsumer<SqlPreparedStatement>() {
			public void accept(SqlPreparedStatement statement) throws SqlDatabaseException {
				if (statement != null) statement.close();
			}
		}, args);
	}	
	
	
	public SqlResultSet executeQuery(String sql,Map<String,Object> hash) throws SqlDatabaseException {
		SqlPreparedStatementImpl statement = new SqlPreparedStatementImpl(this,sql);
		return statement.executeQuery(new SqlConsumer<SqlPreparedStatement>() {
			public void accept(SqlPreparedStatement statement) throws SqlDatabaseException {
				if (statement != null) statement.close();
			}
		}, hash);

	}

	
	public void executeUpdate(String sql) throws SqlDatabaseException {
		SqlPreparedStatement statement = null;
		// Creating the statement inside try means a failing executeUpdate still closes it; the
		// null check covers a constructor that throws.
		try {
			statement = new SqlPreparedStatementImpl(this,sql);
			statement.executeUpdate();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	
	
	public void executeUpdate(String sql,Object... args) throws SqlDatabaseException {
		SqlPreparedStatement statement = null;
		try {
			statement = new SqlPreparedStatementImpl(this,sql);
			statement.executeUpdate(args);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

			
	public void vacuum() throws SqlDatabaseException {
		SqlPreparedStatementImpl statement = null;
		try {
			// SQLite rejects VACUUM while a transaction is open on the connection, so it goes
			// through executeUpdateForTransaction like the BEGIN/COMMIT statements.
			statement = new SqlPreparedStatementImpl(this, "VACUUM");
			statement.executeUpdateForTransaction();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
	
	
	
	public long getLastInsertRowId() throws SqlDatabaseException {
		return getLastInsertRowId(this.sqlite3);
	}

	
	public List<SqlColumnInfo> getColumnInfos(String tableName) throws SqlDatabaseException{
		List<SqlColumnInfo> infos = new ArrayList<SqlColumnInfo>();

		// For a table that does not exist SQLite returns no rows, so the list comes back empty.
		String sql = String.format(Locale.US,"PRAGMA table_info(%s)",tableName);
		SqlPreparedStatement statement = null;
		SqlResultSet resultSet = null;
		try {
			statement = new SqlPreparedStatementImpl(this, sql);
			resultSet = statement.executeQuery();
			SqlColumnType columnType;
			String type;
			while (resultSet.next()) {
				// (sqlite3 dbcolumn table remarks)
				// 0: INTEGER => cid(column number)
				// 1: TEXT 	  => name
				// 2: TEXT	  => dbtype
				// 3: INTEGER => null val 	notnull ? yes:no
				// 4: TEXT    => default value
				// 5: INTEGER => primary key  : 1,2,3... key order
				//								0 is not primary key
				String name	 = resultSet.getString(2);
				// ANY is the fallback for a missing or unmatched declared type; this method never
				// yields NULL.
				columnType = SqlColumnType.SQL_COLUMN_TYPE_ANY;

				// The code reads index 2 as the name and index 3 as the declared type, one above
				// the zero-based positions listed above.
				String tmp = resultSet.getString(3);
				// Locale.ENGLISH keeps a locale such as Turkish from lowercasing "I" to a dotless
				// i, which would break the matches below.
				if (tmp != null)
					type = tmp.toLowerCase(Locale.ENGLISH);
				else 
					type = "";
				
				// Substring checks run in this order and the first match wins. For example,
				// "BIGINTEGER" gives INTEGER, while "INT", "DOUBLE" and "VARCHAR(20)" match
				// nothing and stay ANY.
				if (type.indexOf("integer") >= 0) {
					columnType = SqlColumnType.SQL_COLUMN_TYPE_INTEGER;
				}
				else if (type.indexOf("real") >= 0) {
					columnType = SqlColumnType.SQL_COLUMN_TYPE_REAL;
				}
				else if (type.indexOf("text") >= 0) {
					columnType = SqlColumnType.SQL_COLUMN_TYPE_TEXT;
				}
				else if (type.indexOf("blob") >= 0) {
					columnType = SqlColumnType.SQL_COLUMN_TYPE_BLOB;
				}

				SqlColumnInfo info = new SqlColumnInfoImpl(name,columnType);
				infos.add(info);
			}
		} finally {
			if (resultSet != null) resultSet.close();
			if (statement != null) statement.close();
		}
		return infos;
	}

	
	//====== package method ===============================//
	void	begin() throws SqlDatabaseException {
		// A repeat call inside an open transaction only logs, so it never blocks on the permit
		// this transaction already holds; the first commit() or rollback() then ends the whole
		// transaction.
		if (this.context.isBegunTransaction()) {
			// nested transaction
			CmLog.error("not supported nested transaction");
			return;
		}
		try {
			// Blocks until no other transaction holds the permit. If the wait is interrupted,
			// nothing is held and the error is wrapped.
			this.semaphore.acquire();
		} catch (InterruptedException e) {
			throw new SqlDatabaseException(e);
		}
		try {
			// With DEFERRED, SQLite locks nothing until the first access. The context flags are
			// set only after BEGIN succeeds, and autoCommit defaults to true only when it was
			// never set.
			this.beginTransactionStatement.executeUpdateForTransaction();
			this.context.setBegunTransaction(true);
			this.context.setBegunUpdate(false);
			if (!this.context.containsKey("autoCommit")) {
				this.setAutoCommit(true);
			}
		} catch (Exception e) {
			// Any failure after the permit is taken gives the permit back before
			// rethrowing.
			this.semaphore.release();
			throw new SqlDatabaseException(e);
		}
	}
	
	
	public void	beginImmediate() throws SqlDatabaseException {
		// Same flow as begin(), but BEGIN IMMEDIATE takes SQLite's write lock at once.
		if (this.context.isBegunTransaction()) {
			// nested transaction
			CmLog.error("not supported nested transaction");
			return;
		}
		try {
			this.semaphore.acquire();
		} catch (InterruptedException e) {
			throw new SqlDatabaseException(e);
		}
		try {
			this.beginImmediateTransactionStatement.executeUpdateForTransaction();
			this.context.setBegunTransaction(true);
			this.context.setBegunUpdate(false);
			if (!this.context.containsKey("autoCommit")) {
				this.setAutoCommit(true);
			}
		} catch (Exception e) {
			this.semaphore.release();
			throw new SqlDatabaseException(e);
		}

	}
	
	
	//====== attributes ===================================//
	// friend
	String 					databaseFilePath;
	/**
	 * Native connection handle; 0 means the database is not open.
	 */
	long					sqlite3;

	// private
	private	Semaphore			semaphore;
	private SqlPreparedStatementImpl	beginTransactionStatement;
	private SqlPreparedStatementImpl	commitTransactionStatement;
	private SqlPreparedStatementImpl  rollbackTransactionStatement;
	private SqlPreparedStatementImpl  beginImmediateTransactionStatement;
	/**
	 * Transaction and update flags that begin, beginImmediate, commit and rollback query and
	 * reset; setAutoCommit also writes here.
	 */
	private	SqlThreadContext		 context;
	private	SqlDatabaseDelegate		delegate;

	//====== jni method ===================================//
	private native long 	open_(String documentPath) 	throws SqlDatabaseException;
	private native void  	close_(long sqlite3) 			throws SqlDatabaseException;
	private native long 	getLastInsertRowId(long sqlite3) 		throws SqlDatabaseException;
}
