/*
 * Searches background image library items in the "metadata" database. A
 * DmLibraryItemSearchCondition writes its filters into a predicate's where clause and bindings,
 * and its sort entries are mapped to sort descriptors. One fetch then runs through the shared core
 * data manager while its lock is held. searchLibraryItem returns the fetched objects and
 * searchLibraryItemId returns only their entity ids; the shorter overloads pass a size of 0 and no
 * probable target ids. The manager is a lazy singleton with a static SQL driver, and getPredicate
 * needs sqlAccessManager to have created that driver first.
 */
package com.zenvitec.dm.impl.metadata;

import com.zenvitec.dm.fw.DmDatabaseHelperPool;
import com.zenvitec.dm.fw.metadata.DmCoreDataManager;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.fw.metadata.DmMetaDataManagerBase;
import com.zenvitec.dm.fw.metadata.DmPredicate;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.fw.metadata.DmSortDescriptor;
import com.zenvitec.dm.fw.metadata.DmSqlAccessManager;
import com.zenvitec.dm.fw.metadata.DmSqlDriver;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryBgImageMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;

import java.util.ArrayList;

public class DmLibraryBgImageMetaDataManager extends DmMetaDataManagerBase {

    private static final Object _lockObject = new Object();
    private static DmLibraryBgImageMetaDataManager _instance;
    private static DmSqlDriver _sqlDriver;

    /**
     * Constructor
     * @param coreDataManager
     */
    private DmLibraryBgImageMetaDataManager(
            DmCoreDataManager coreDataManager) {
        m_coreDataManager = coreDataManager;
    }

    /**
     * get LibraryBgImageMetaDataManager Instance
     * @return DmLibraryBgImageMetaDataManager
     */
    public static DmLibraryBgImageMetaDataManager getInstance() {
        synchronized (_lockObject) {
            if(_instance == null) {
                DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
                _instance = new DmLibraryBgImageMetaDataManager(coreDataManager);
            }
        }
        return _instance;
    }

    /**
     * new MetaDataMutableDataObject as MetaData
     */
    @Override
    public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext moc) {
        return new DmLibraryBgImageMetaData();
    }

    /**
     * create search predicate
     * @param condition .
     * @return DmPredicate .
     */
    public DmPredicate createSearchPredicate(DmLibraryItemSearchCondition condition, ArrayList<String> probableTargetIds) {
        // Starts from a fresh predicate and lets the condition fill in both the where clause and
        // the bindings, passing along the probable target ids, which may be null.
        DmPredicate predicate = getPredicate();
        condition.createCondition(probableTargetIds, predicate.getPredicate(), predicate.getBindings());
        return predicate;
    }

    /**
     * create selection sort conditions
     * @param condition search condition holding the sort conditions
     * @return sort descriptor
     */
    public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryItemSearchCondition condition) {
        // Returns null, not an empty list, when the condition has no sort entries, whether the
        // list is null or empty.
        ArrayList<DmSortCondition> sortCondition = condition.getSort();
        ArrayList<DmSortDescriptor> sort = null;

        if (sortCondition != null && condition.getSort().size() > 0) {
            sort = new ArrayList<DmSortDescriptor>();

            for (DmSortCondition descriptor : condition.getSort()) {
                String key = null;

                // Each known name maps to a fixed index of DmLibraryItemMetaData's sort keys, 0
                // through 14. Matching is exact and case-sensitive, and unknown names leave key
                // null.
                if (descriptor.getSortKey().equals("entityId")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(0);
                } else if (descriptor.getSortKey().equals("type")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(1);
                } else if (descriptor.getSortKey().equals("name")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(2);
                } else if (descriptor.getSortKey().equals("create")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(3);
                } else if (descriptor.getSortKey().equals("update")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(4);
                } else if (descriptor.getSortKey().equals("lastaccess")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(5);
                } else if (descriptor.getSortKey().equals("useDate")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(6);
                } else if (descriptor.getSortKey().equals("bookmarked")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(7);
                } else if (descriptor.getSortKey().equals("download")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(8);

                } else if (descriptor.getSortKey().equals("productId")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(9);
                } else if (descriptor.getSortKey().equals("productName")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(10);
                } else if (descriptor.getSortKey().equals("creatorId")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(11);
                } else if (descriptor.getSortKey().equals("creatorName")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(12);
                } else if (descriptor.getSortKey().equals("isFree")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(13);
                } else if (descriptor.getSortKey().equals("isTrial")) {
                    key = DmLibraryItemMetaData.sortKeyItemOfObject(14);

                }

                // Unmatched names are skipped. Example: entries name ascending, foo descending,
                // update descending give two descriptors, key 2 ascending and key 4 descending.
                if(key != null) {
                    DmSortDescriptor sortDescriptor = new DmSortDescriptor(key, descriptor.isAscending());
                    sort.add(sortDescriptor);
                }
            }
        }

        return sort;
    }

    /**
     * search _datas with condition
     * @param conditions search conditons .
     * @return search result _datas .
     */
    public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition conditions) {
        // A size of 0 here matches what searchLibraryItemId passes when called without a size.
        return searchLibraryItem(conditions, 0, null);
    }

    /**
     * search _datas with condition
     * @param conditions search conditons
     * @param size maximum count of returned data
     * @return search result _datas
     */
    public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition conditions, int size, ArrayList<String> probableTargetIds) {
        // Builds the predicate and sort, and runs the fetch, all under the shared manager's lock,
        // so no other code locking that object runs in between.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest fetRequest = createMyFetchRequest();
            DmPredicate predicate = createSearchPredicate(conditions, probableTargetIds);
            ArrayList<DmSortDescriptor> sort = createSearchSortCondition(conditions);

            DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
            // The list comes straight from executeFetchRequest; the size argument is the row limit
            // and the offset is 0.
            return m_coreDataManager.executeFetchRequest(fetRequest, moc, predicate, sort, 0, size);
        }
    }

    /**
     * search _datas with condition
     * @param conditions
     * @return search result
     */
    public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition conditions) {
        return searchLibraryItemId(conditions, 0);
    }

    /**
     * search _datas with condition
     * @param conditions
     * @param size - maximum count of returned data
     * @return search result
     */
    public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition conditions, int size) {
        return searchLibraryItemId(conditions, size, null);
    }

    /**
     * search _datas with condition
     * @param conditions
     * @param size - maximum count of returned data
     * @return search result
     */
    public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition conditions, int size, ArrayList<String> probableTargetIds) {
        // Runs the same query as searchLibraryItem and then keeps only each result's entity id, in
        // the fetched order.
        synchronized (m_coreDataManager) {
            DmManagedObjectRequest fetRequest = createMyFetchRequest();
            DmPredicate predicate = createSearchPredicate(conditions, probableTargetIds);
            ArrayList<DmSortDescriptor> sort = createSearchSortCondition(conditions);

            DmManagedObjectContext moc = m_coreDataManager.managedObjectContext();
            ArrayList<DmManagedObjectBase> fetMDOs = m_coreDataManager.executeFetchRequest(fetRequest, moc, predicate, sort, 0, size);

            ArrayList<String> entityIdList = new ArrayList<String>();
            for (DmManagedObjectBase item : fetMDOs){
                entityIdList.add(item.getEntityId());
            }

            return entityIdList;
        }
    }

    /**
     * Predicate
     * @return Predicate
     */
    @Override
    protected DmPredicate getPredicate() {
        // Reads the static driver without a null check, so sqlAccessManager must have been called
        // earlier.
        return _sqlDriver.getPredicate();
    }

    /**
     * SqlAccessManager
     */
    @Override
    public DmSqlDriver sqlAccessManager() {
        // The driver is created once under the same lock as the singleton, and the database helper
        // is fetched only on that first call.
        synchronized (_lockObject) {
            if(_sqlDriver == null) {
                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");
                _sqlDriver = new DmSqlAccessManager<DmLibraryBgImageMetaData>(m_databaseHelper, new DmLibraryBgImageMetaData[0]);
            }
        }
        return _sqlDriver;
    }

}
