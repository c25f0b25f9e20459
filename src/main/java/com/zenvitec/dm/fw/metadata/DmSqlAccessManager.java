/*
 * Provides ORMLite-backed reads and writes for one entity type T. The constructor resolves T's
 * class, gets a Dao for it, creates the table if it is missing and reads the table name from T's
 * @DatabaseTable annotation. executeFetchRequest turns a DmManagedObjectRequest's predicate, sort
 * descriptors, limit and offset into a fresh QueryBuilder, fills its SelectArg bindings and runs
 * the query; countForFetchRequest and objectWithId are built on top of it. putObject tries an
 * update and then an insert, deleteObject deletes, and save hands off to the inherited commit. DAO
 * calls are synchronized on the database helper shared with the base class.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A manager class for SQL based ORM data access
 * It uses the ORMLite API to implement the backend functionality
 *
 * @param <T> the type of metadata entity class
 */
public class DmSqlAccessManager<T extends DmManagedObjectBase> extends DmSqlDriver
{
    private static final String TAG = DmSqlDriver.class.getSimpleName();

    /**
     * Set to null when the helper cannot supply a DAO for T.
     */
    Dao<T, Integer> _dao;
    private Class<T>_type;
    /**
     * Created lazily by getQueryPredicate and then reused, so repeated calls there return the same
     * Where; executeFetchRequest builds its own builder instead.
     */
    private QueryBuilder<T, Integer> _queryBuilder = null;
    private Where<T, Integer> _queryPredicate;

    private String _tableName;

    /**
     * Create the instance of this class by specifying the target T type and database helper.
     * @param dbHelper Database helper to access database.
     * @param forType Example of type T, just to perform type inference.
     */
    public DmSqlAccessManager(DmDatabaseHelper dbHelper, T ... forType)
    {
        super(dbHelper);

        // With generic varargs the compiler creates a T[] at the call site even when no arguments
        // are passed, so new DmSqlAccessManager<Foo>(helper) yields Foo.class here.
        _type = (Class<T>) forType.getClass().getComponentType();
        try {
            _dao = dbHelper.getDao(_type);
        } catch (SQLException e) {
            CmLog.error(e, "Unable to get Dao");
            _dao = null;
        }

        try {
            // A failure to create the table is only logged, and construction continues.
            TableUtils.createTableIfNotExists(_connectionSource, _type);
        } catch (SQLException e) {
            CmLog.error("Unable to create table : %s", _type.getName());
        }
        // T's class must carry @DatabaseTable, because getAnnotation returns null without it.
        _tableName = _type.getAnnotation(DatabaseTable.class).tableName();
    }

    /**
     * Both the builder and its Where are created on the first call and cached, so every caller
     * shares one accumulating predicate.
     */
    public Where<T, Integer> getQueryPredicate()
    {
        if (_queryBuilder == null)
        {
            _queryBuilder = _dao.queryBuilder();
        }
        if (_queryPredicate == null)
        {
            _queryPredicate = _queryBuilder.where();
        }
        return _queryPredicate;
    }

    /**
     * Returns the number of rows updated, or 0 when the DAO throws; putObject reads 0 as "row not
     * present" and falls back to insert.
     */
    private int update(T object)
    {
        synchronized(_dbHelper) {
            try {
                return _dao.update(object);
            } catch (SQLException e) {
                CmLog.error("Unable to update record");
                return 0;
            }
        }
    }

    /**
     * Returns the number of rows deleted, or 0 on SQLException.
     */
    private int delete(T object)
    {
        synchronized(_dbHelper) {
            try {
                return _dao.delete(object);
            } catch (SQLException e) {
                CmLog.error("Unable to delete record");
                return 0;
            }
        }
    }

    /**
     * Returns the number of rows created, or 0 on SQLException.
     */
    private int insert(T object) {
        synchronized(_dbHelper) {
            try {
                return _dao.create(object);
            } catch (SQLException e) {
                CmLog.error("Unable to create record");
                return 0;
            }
        }
    }

    @Override
    public ArrayList<DmManagedObjectBase> executeFetchRequest(DmManagedObjectRequest fetchRequest){

        // Holding the helper lock across building, binding and running the query keeps SelectArg
        // values set here from interleaving with other users of the same helper.
        synchronized(_dbHelper) {

            Where<T, Integer> where = null;

            // pick up bindings and predicate from DmPredicate object
            HashMap<SelectArg, String> bindingMap = null;
            DmPredicate predicate = fetchRequest.predicate();
            if (predicate != null) {
                bindingMap = predicate.getBindings();
                where     = fetchRequest.predicate().getPredicate();
                if (where != null) {
                    // With no bindings, preparing the predicate is used as a probe: if it throws,
                    // the predicate is treated as incomplete and the query runs with no filter.
                    try {
                        if (bindingMap == null || bindingMap.size() == 0) {
                            where.prepare();
                        }
                    } catch (Exception e) {
                        where = null;
                    }
                }
            }

            // A new builder per call keeps ordering, limit and offset from earlier requests from
            // accumulating.
            QueryBuilder<T, Integer> builder = _dao.queryBuilder();

            // predicate
            if (where != null) {
                builder.setWhere(where);
            }

            // sort descriptors
            ArrayList<DmSortDescriptor> sortDescriptors = fetchRequest.sortDescriptors();
            if (sortDescriptors != null) {
                for (DmSortDescriptor sorter : sortDescriptors) {
                    // Orderings are appended in list order, so the first descriptor is the primary
                    // sort key.
                    builder.orderBy(sorter.itemForComparing(), sorter.isAscending());
                }
            }

            //fetch result count
            long limit = fetchRequest.fetchLimit();
            // A limit of zero or less means no limit; for example, limit 20 with offset 40 returns
            // rows 41 to 60 of the sorted result.
            if(limit > 0){
                builder.limit(limit);
            }

            // fetch offset
            long offset = fetchRequest.fetchOffset();
            if (offset > 0) {
                try {
                    builder.offset(offset);
                } catch (SQLException e) {
                    CmLog.error("Unable to set fetch offset");
                    // Failures return null rather than an empty list, so callers must tell the two
                    // apart.
                    return null;
                }
            }

            // generate actual query
            PreparedQuery<T> query = null;
            try {
                query = builder.prepare();
            } catch (SQLException e) {
                CmLog.error("Unable to prepare query");
                return null;
            } catch (Exception e) {
                CmLog.error("Unexpected failure in preparing query");
                return null;
            }

            // add bindings to predicate
            if (bindingMap != null) {
                // SelectArg values are read when the query executes, so setting them after prepare
                // still binds them.
                for (SelectArg arg : bindingMap.keySet()) {
                    arg.setValue(bindingMap.get(arg));
                }
            }

            // execute query
            List<T> resultList = null;
            try {
                resultList = _dao.query(query);
            } catch (SQLException e) {
                CmLog.error("Unable to execute query");
                return null;
            } catch (Exception e) {
                CmLog.error("Unexpected failure in executing query");
                return null;
            }

            ArrayList<DmManagedObjectBase> results;
            // Copies the typed list into a list of the base type that the abstract signature
            // requires.
            results = new ArrayList<DmManagedObjectBase>(resultList);
            return results;
        }
    }

    @Override
    public int countForFetchRequest(DmManagedObjectRequest fetchRequest)
    {
        // TODO - optimize
        ArrayList<DmManagedObjectBase> list = executeFetchRequest(fetchRequest);
        // A failed fetch counts as 0, so an error cannot be told apart from an empty result; the
        // count also loads every matching row.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public boolean putObject(DmManagedObjectBase object)
    {
        if (object == null) {
            CmLog.debug("error: object for putObject is null");
            return false;
        }

        if (object.getEntityId() == null) {
            CmLog.debug("error: entityId for putObject is null");
            return false;
        }

        // Update first, and insert only when no row was updated or the update failed. A new object
        // gives update 0, then insert 1, then true; any count other than exactly 1 gives false.
        int nCount = update((T)object);
        if (nCount < 1) {
            nCount = insert((T)object);
        }

        if (nCount == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean deleteObject(DmManagedObjectBase object)
    {
        if (object == null) {
            CmLog.debug("error: object for deleteObject is null");
            return false;
        }

        if (object.getEntityId() == null) {
            CmLog.debug("error: entityId for deleteObject is null");
            return false;
        }

        // True only when exactly one row was deleted; 0 or several rows give false.
        int nCount = delete((T)object);
        if (nCount < 1) {
            return false;
        }

        if (nCount == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean save()
    {
        // SQL engine 側で commit する
        return commit();
    }

    /**
     * Holds no cached state, so there is nothing to clear.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public DmManagedObjectBase objectWithId(DmManagedObjectRequest fetchRequest, DmManagedObjectId objectId)
    {

        // Builds an "entityId = ?" query bound to objectId.id() and returns the first match, or
        // null when nothing matches or the fetch fails.
        Where<T, Integer> where = _dao.queryBuilder().where();
        DmPredicate predicate = new DmPredicate(where);
        HashMap<SelectArg, String> bindingMap = predicate.getBindings();

        SelectArg arg = new SelectArg();
        try {
            where = where.eq("entityId", arg);
        } catch (SQLException e) {
            CmLog.error("Unable to add predicate to query");
            return null;
        }

        // The binding goes into the map from predicate.getBindings(), which executeFetchRequest
        // reads back to set the SelectArg value.
        bindingMap.put(arg, objectId.id());
        // Replaces any predicate the caller had already set on fetchRequest.
        fetchRequest.setPredicate(predicate);

        ArrayList<DmManagedObjectBase> result = executeFetchRequest(fetchRequest);
        if (result == null) {
            return null;
        }
        if (result.size() <= 0) {
            return null;
        }
        return result.get(0);
    }

    @Override
    public DmPredicate getPredicate()
    {
        // Unlike getQueryPredicate, each call returns a new, empty Where wrapped in a DmPredicate.
        Where<T, Integer> where = _dao.queryBuilder().where();
        DmPredicate predicate = new DmPredicate(where);

        return predicate;
    }
}
