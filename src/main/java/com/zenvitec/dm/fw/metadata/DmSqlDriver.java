/*
 * Base class for SQL drivers. It holds the database helper plus a connection source and connection
 * taken from DmDatabaseHelperPool, and declares the data operations that subclasses implement.
 * Transactions are managed by hand: beginTransaction turns auto-commit off and sets a flag, and
 * commit or rollback then acts on the connection and restores auto-commit through endTransaction.
 * executeInTransaction takes a separate route, running a Callable through ORMLite's
 * TransactionManager while holding the helper lock. The transaction flag belongs to this driver
 * instance, while the connection comes from the pool.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;
import com.zenvitec.dm.fw.DmDatabaseHelperPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

abstract public class DmSqlDriver {

    private static final String TAG = DmSqlDriver.class.getSimpleName();

    /**
     * Used only by the constructor body.
     */
    protected Object _lockObj = new Object();
    protected DmDatabaseHelper _dbHelper = null;
    protected ConnectionSource _connectionSource = null;
    protected DatabaseConnection _dbConnection = null;
    // Transaction用変数
    protected boolean _inTransaction = false;

    abstract public ArrayList<DmManagedObjectBase> executeFetchRequest(DmManagedObjectRequest fetchRequest);
    abstract public int countForFetchRequest(DmManagedObjectRequest fetchRequest);

    abstract public boolean putObject(DmManagedObjectBase object);
    abstract public boolean deleteObject(DmManagedObjectBase object);
    abstract public boolean save();
    abstract public void reset();

    abstract public DmManagedObjectBase objectWithId(DmManagedObjectRequest fetchRequest, DmManagedObjectId objectId);
    abstract public DmPredicate getPredicate();

    /**
     * Create an instance of this class.
     * @param dbHelper Database helper to access database.
     */
    public DmSqlDriver(DmDatabaseHelper dbHelper) {
        synchronized(_lockObj){
            _dbHelper = dbHelper;
            _connectionSource = DmDatabaseHelperPool.getConnectionSource(dbHelper);
            _dbConnection = DmDatabaseHelperPool.getDatabaseConnection(_dbHelper);
            // Returns early and leaves the missing field null, and auto-commit is left as it was.
            if(_connectionSource == null || _dbConnection == null){
                CmLog.error(TAG,"Failed to get database ConnectionSource or DatabaseConnection object.");
                return;
            }
            try {
                // SQL engine でオートコミットモードを有効にする
                _dbConnection.setAutoCommit(true);
            } catch (SQLException e) {
                CmLog.error(e,"Failed to set AutoCommit mode to true.");
            }
        }
    }

    /**
     * Call the specific callable within a transaction.
     * @param callable Callable to call during the transaction.
     */
    public <T> T executeInTransaction(Callable<T> callable) throws Exception
    {
        // Locks on the same helper that DmSqlAccessManager locks around its DAO calls, so those
        // calls wait while the transaction runs.
        synchronized(_dbHelper){
            return TransactionManager.callInTransaction(_connectionSource, callable);
        }
    }

    /**
     *  トランザクション中か否かを返す
     *
     *  @return  トランザクション中は {@code true}
     */
    public boolean isInTransaction() {
        return _inTransaction;
    }

    /**
     *  トランザクションを開始させる
     */
    public void beginTransaction() {
        // A call made while a transaction is already open does nothing; transactions do not nest.
        if (!isInTransaction()) {
            try {
                // SQLite API のオートコミットモードを無効にしてトランザクション開始する
                _dbConnection.setAutoCommit(false);
            } catch (SQLException e) {
                CmLog.error(e, "Failed to set auto commit mode");
            }
            // The flag is set even when turning off auto-commit failed.
            _inTransaction = true;
        }
    }

    /*
     *  トランザクションを終了する
     */
    private void endTransaction() {
        try {
            // SQLite API のオートコミットモードを有効にする
            _dbConnection.setAutoCommit(true);
        } catch (SQLException e) {
            CmLog.error(e, "Failed to reset auto commit mode");
        }
        // Called after both commit and rollback, whatever their outcome.
        _inTransaction = false;
    }

    /**
     *  トランザクションをコミットする
     *
     *  @return  コミットに失敗した場合は {@code false}
     */
    public boolean commit() {
        // With no open transaction, this returns true without touching the connection; passing
        // null to commit means no savepoint.
        boolean committed = true;
        if (isInTransaction()) {
            try {
                // SQLite 側で commit する
                _dbConnection.commit(null);
            } catch (SQLException e) {
                CmLog.error(e, "Failed to commit");
                committed = false;
            }
            // Auto-commit is restored and the flag cleared even when the commit failed, so a
            // failed commit still ends the transaction.
            endTransaction();
        }
        return committed;
    }

    /**
     *  トランザクションをロールバックする
     */
    public void rollback() {
        // Does nothing when no transaction is open.
        if (isInTransaction()) {
            try {
                // SQLite 側で rollback する
                _dbConnection.rollback(null);
            } catch (SQLException e) {
                CmLog.error(e, "Failed to rollback");
            }
            endTransaction();
        }
    }
}
