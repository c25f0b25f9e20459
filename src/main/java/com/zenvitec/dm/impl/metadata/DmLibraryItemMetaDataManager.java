/*
 * Searches library item metadata through a lazily created singleton. A
 * DmLibraryItemSearchCondition is turned into a predicate and a list of sort descriptors, and one
 * fetch then runs through the shared DmCoreDataManager. Each search holds the core manager's lock
 * while it builds the fetch request, predicate and sort and runs the fetch, so searches through
 * this manager run one at a time. The SQL driver is a static field created once by
 * sqlAccessManager under the same lock as the instance. getPredicate reads that field directly, so
 * the driver must exist before any search builds a predicate. Id searches run the same fetch and
 * keep only each result's entity id, in fetch order.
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
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;

import java.util.ArrayList;

/**
 * Only getInstance can build this class because the constructor is private, and every search runs
 * against the core manager captured at construction.
 */
public class DmLibraryItemMetaDataManager extends DmMetaDataManagerBase
{
        /**
         * Assigned once, inside getInstance under _lockObject, and never reset, so every call
         * after the first returns the same object.
         */
        private static DmLibraryItemMetaDataManager _instance = null;
        /**
         * One lock guards both lazy initialisations, the singleton in getInstance and the static
         * driver in sqlAccessManager, so they never run at the same time.
         */
        private static final Object _lockObject = new Object();

        /**
         * Static, so a single driver is shared by every instance; it stays null until
         * sqlAccessManager first runs, and getPredicate depends on it.
         */
        private static DmSqlDriver _sqlDriver = null;

        private DmLibraryItemMetaDataManager(DmCoreDataManager coreDataManager)
        {
                // Inherited field; the searches both lock on it and call executeFetchRequest
                // through it.
                m_coreDataManager = coreDataManager;
        }

        public static DmLibraryItemMetaDataManager getInstance()
        {
                synchronized (_lockObject)
                {
                        if(_instance == null)
                        {
                                // The instance keeps the core manager that sharedManager returns
                                // at this first creation.
                                DmCoreDataManager coreDataManager = DmCoreDataManager.sharedManager();
                                _instance = new DmLibraryItemMetaDataManager(coreDataManager);
                        }
                }

                // Read outside the lock, but every caller has just left the synchronized block, so
                // it sees the value assigned there.
                return _instance;
        }

        @Override
        public DmManagedObjectBase newMetaDataInner(DmManagedObjectContext objectContext)
        {
                // objectContext is ignored; each call returns a new DmLibraryItemMetaData.
                DmManagedObjectBase metaData = new DmLibraryItemMetaData();

                return metaData;
        }

        /*
         * ライブラリ情報の検索用インターフェイス
         */
        /*-----------------------------------------------------------------------*/
        // ライブラリ情報　情報の取得・検索用
        /*-----------------------------------------------------------------------*/
        //-----------------------------------------------------------------------
        @Override
        protected DmPredicate getPredicate()
        {
                // Precondition: sqlAccessManager must already have created the static driver,
                // because this reads _sqlDriver directly and it is null before then.
                return _sqlDriver.getPredicate();
        }

        //-----------------------------------------------------------------------
        // 検索条件作成
        //-----------------------------------------------------------------------
        public DmPredicate createSearchPredicate(DmLibraryItemSearchCondition condition, ArrayList<String> entityIdList)
        {
                // The condition writes its clauses into the predicate's where builder and bindings
                // map; a null entityIdList adds no id filter, while a non-null one restricts
                // results to those ids.
                DmPredicate predicate = getPredicate();
                condition.createCondition(entityIdList, predicate.getPredicate(), predicate.getBindings());
                return predicate;
        }


        //-----------------------------------------------------------------------
        // Sort条件作成
        //-----------------------------------------------------------------------
        @SuppressWarnings("unchecked")
        public ArrayList<DmSortDescriptor> createSearchSortCondition(DmLibraryItemSearchCondition condition)
        {
                // Maps each requested sort name to a column key taken from DmLibraryItemMetaData
                // by fixed index, keeping the request order. Returns null when the condition has
                // no sort list or an empty one, and an empty list when every name is unknown. For
                // example, [name ascending, size descending, update descending] gives two
                // descriptors, index 2 ascending and then index 4 descending; size has no branch
                // and is dropped.
                ArrayList<DmSortDescriptor> sortCondition = null;
                if((condition.getSort() != null) && (condition.getSort().size() > 0))
                {
                        sortCondition = new ArrayList<DmSortDescriptor>();

                        for(DmSortCondition sort : condition.getSort())
                        {
                                String sortKey = null;
                                // Names are matched exactly and case-sensitively, and each sort
                                // key must be non-null since equals is called on it.
                                if(sort.getSortKey().equals("entityId"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(0);
                                else if(sort.getSortKey().equals("type"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(1);
                                else if(sort.getSortKey().equals("name"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(2);
                                else if(sort.getSortKey().equals("create"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(3);
                                else if(sort.getSortKey().equals("update"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(4);
                                else if(sort.getSortKey().equals("lastaccess"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(5);
                                else if(sort.getSortKey().equals("useDate"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(6);
                                else if(sort.getSortKey().equals("bookmarked"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(7);
                                else if(sort.getSortKey().equals("download"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(8);
                                else if(sort.getSortKey().equals("productId"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(9);
                                else if(sort.getSortKey().equals("productName"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(10);
                                else if(sort.getSortKey().equals("creatorId"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(11);
                                else if(sort.getSortKey().equals("creatorName"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(12);
                                else if(sort.getSortKey().equals("isFree"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(13);
                                else if(sort.getSortKey().equals("isTrial"))
                                        sortKey = DmLibraryItemMetaData.sortKeyItemOfObject(14);

                                // A name without a branch leaves sortKey null and is dropped
                                // without error.
                                if(sortKey != null)
                                {
                                        DmSortDescriptor s = new DmSortDescriptor(sortKey, sort.isAscending());
                                        sortCondition.add(s);
                                }
                        }
                }

                return sortCondition;
        }


        //-----------------------------------------------------------------------
        // 検索 ( ライブラリ情報の検索 )
        //-----------------------------------------------------------------------
        //-----------------------------------------------------------------------
        // ライブラリ全部を取得する
        //-----------------------------------------------------------------------
        public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition condition)
        {
                // Passes 0 as the count and no id list, so only the condition's own fields filter
                // the result.
                return searchLibraryItem(condition, 0, null);
        }

        //-----------------------------------------------------------------------
        // ライブラリをコンテントつきで取得する
        //-----------------------------------------------------------------------
        public ArrayList<DmManagedObjectBase> searchLibraryItem(DmLibraryItemSearchCondition condition, int maxCount, ArrayList<String> entityIdList)
        {
                // The lock on the shared core manager covers building the request, predicate and
                // sort and running the fetch, so searches here run one at a time and do not
                // interleave with other code locking the same object.
                synchronized (m_coreDataManager)
                {
                        DmManagedObjectRequest fetchRequest = createMyFetchRequest();
                        DmPredicate predicate = createSearchPredicate(condition, entityIdList);
                        ArrayList<DmSortDescriptor>sort = createSearchSortCondition(condition);
                        DmManagedObjectContext managedObjectContext = m_coreDataManager.managedObjectContext();
                        ArrayList<DmManagedObjectBase> ret;

                        // sort is null when the condition has no sort list, and the predicate
                        // carries the bindings the condition filled in.
                        ret = m_coreDataManager.executeFetchRequest(fetchRequest, managedObjectContext, predicate, sort, 0, maxCount);

                        return ret;
                }
        }

        /*-----------------------------------------------------------------------*/
        // ライブラリ情報のIDの取得・検索用
        /*-----------------------------------------------------------------------*/
        public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition)
        {
                // Chains to the two-argument form with a count of 0, which in turn passes no id
                // list.
                return searchLibraryItemId(condition, 0);
        }

        public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition, int maxCount)
        {
                return searchLibraryItemId(condition, maxCount, null);
        }
        //-----------------------------------------------------------------------
        // ライブラリの文書IDリストを取得する
        //-----------------------------------------------------------------------
        public ArrayList<String> searchLibraryItemId(DmLibraryItemSearchCondition condition, int maxCount, ArrayList<String> entityIdList)
        {
                // Runs the same locked fetch as searchLibraryItem but returns only entity ids.
                synchronized (m_coreDataManager)
                {
                        DmManagedObjectRequest fetchRequest = createMyFetchRequest();
                        DmPredicate predicate = createSearchPredicate(condition, entityIdList);
                        ArrayList<DmSortDescriptor>sort = createSearchSortCondition(condition);
                        DmManagedObjectContext managedObjectContext = m_coreDataManager.managedObjectContext();
                        ArrayList<DmManagedObjectBase> libraryList;
                        ArrayList<String> idlist;

                        libraryList = m_coreDataManager.executeFetchRequest(fetchRequest, managedObjectContext, predicate, sort, 0, maxCount);

                        idlist = new ArrayList<String>();
                        // Ids keep the fetch order, so the condition's sort also orders this list;
                        // an empty fetch gives an empty list.
                        for(DmManagedObjectBase _library : libraryList)
                        {
                                idlist.add(_library.getEntityId());
                        }

                        return idlist;
                }
        }

        /**
         * Creates the shared driver once, over the database helper pooled under the name
         * "metadata", and returns that same driver on every later call; m_databaseHelper is set
         * only on the instance whose call creates the driver.
         */
        @Override
        @SuppressWarnings("unchecked")
        public DmSqlDriver sqlAccessManager()
        {
                synchronized (_lockObject)
                {
                        if(_sqlDriver == null)
                        {
                                m_databaseHelper = DmDatabaseHelperPool.getDatabaseHelper("metadata");

                                _sqlDriver = new DmSqlAccessManager<>(m_databaseHelper, new DmLibraryItemMetaData[0]);
                        }
                }

                return _sqlDriver;
        }

}
