/*
 * Holds the filter and sort settings for a library item search and turns the filters into an
 * ORMLite where clause with bound arguments. Date bounds use Date(0) to mean not set, and the flag
 * filters take three values (true, false, not set); the constructor puts both defaults in place,
 * while string filters are skipped when null. createCondition clears the where builder and appends
 * one clause per set filter, joined with AND. Each string value goes into the bindings map under
 * its SelectArg rather than into the SQL text. The sort list is only stored here, and
 * DmLibraryItemMetaDataManager translates it into sort descriptors.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.HashMap;

/**
 * Extends DmSearchCondition, whose createCondition hook the metadata manager calls with its
 * predicate's where builder and bindings.
 */
public class DmLibraryItemSearchCondition extends DmSearchCondition
{
        /*
          メタデータ
          型                名称
          type                種別
          entityId            entity ID
          create                作成日時
          update              更新日時
          lastaccess          最終アクセス日時
          name                名称
          bookmarked          ブックマーク
          useDate                使用日時
          download            ダウンロード日時
          productId           商品ID
          productName         商品名
          creatorId           作成者ID
          creatorName         作成者名
          isFree                    無料フラグ
          isTrial             試用かどうか
        */
        private String _type;
        /**
         * Matched as a substring: createCondition wraps it in % for a LIKE, so null means no name
         * filter.
         */
        private String _name;
        /**
         * Each From/To pair gives inclusive bounds (ge and le) on one column, and each side is
         * checked on its own, so setting only From leaves the range open above; Date(0) on either
         * side means that side is not set.
         */
        private Date _createFrom;
        private Date _createTo;
        private Date _updateFrom;
        private Date _updateTo;
        private Date _lastAccessFrom;
        private Date _lastAccessTo;
        private Date _useDateFrom;
        private Date _useDateTo;
        private Date _downloadFrom;
        private Date _downloadTo;
        /**
         * Holds one of the BOOL3 constants; createCondition shows the clause each value adds.
         */
        private int _useDateIsNotNULL;
        /**
         * BOOL3_TRUE and BOOL3_FALSE filter the bookmarked column to true or false, and
         * BOOL3_UNDEF adds no clause; _isFree and _isTrial work the same way.
         */
        private int _bookmarked;
        /**
         * _productId and _creatorId match exactly, _productName and _creatorName as substrings;
         * null means not set.
         */
        private String _productId;
        private String _productName;
        private String _creatorId;
        private String _creatorName;
        private int _isFree;
        private int _isTrial;
        /**
         * Stored only; DmLibraryItemMetaDataManager maps it to sort descriptors and treats null or
         * empty as no sort.
         */
        private ArrayList<DmSortCondition> _sort;

        // [Constants] 三値論理
        public static final int BOOL3_FALSE = 0;    // False
        /**
         * TRUE is -1, not 1, and 1 means unset, so these fields must be compared with the
         * constants rather than read as plain true/false ints.
         */
        public static final int BOOL3_TRUE = -1;    // True
        public static final int BOOL3_UNDEF = 1;    // 未指定(未定義)
        
        public String getType()
        {
                return _type;
        }

        /**
         * Passing null clears the type filter.
         */
        public void setType(String _type)
        {
                this._type = _type;
        }

        public String getName()
        {
                return _name;
        }

        public void setName(String _name)
        {
                this._name = _name;
        }

        /**
         * Returns the Date(0) sentinel when no lower creation bound was set.
         */
        public Date getCreateFrom()
        {
                return _createFrom;
        }

        public void setCreateFrom(Date _createFrom)
        {
                this._createFrom = _createFrom;
        }

        public Date getCreateTo()
        {
                return _createTo;
        }

        public void setCreateTo(Date _createTo)
        {
                this._createTo = _createTo;
        }

        public Date getUpdateFrom()
        {
                return _updateFrom;
        }

        public void setUpdateFrom(Date _updateFrom)
        {
                this._updateFrom = _updateFrom;
        }

        public Date getUpdateto()
        {
                return _updateTo;
        }

        public void setUpdateTo(Date _updateTo)
        {
                this._updateTo = _updateTo;
        }

        public Date getLastAccessFrom()
        {
                return _lastAccessFrom;
        }

        public void setLastAccessFrom(Date _lastAccessFrom)
        {
                this._lastAccessFrom = _lastAccessFrom;
        }

        public Date getLastAccessTo()
        {
                return _lastAccessTo;
        }

        public void setLastAccessTo(Date _lastAccessTo)
        {
                this._lastAccessTo = _lastAccessTo;
        }
        
        public Date getUseDateFrom()
        {
                return _useDateFrom;
        }

        public void setUseDateFrom(Date _useDateFrom)
        {
                this._useDateFrom = _useDateFrom;
        }

        public Date getUseDateTo()
        {
                return _useDateTo;
        }

        public void setUseDateTo(Date _useDateTo)
        {
                this._useDateTo = _useDateTo;
        }
        
        public int getUseDateIsNotNULL()
        {
                return _useDateIsNotNULL;
        }

        /**
         * Expects one of the BOOL3 constants.
         */
        public void setUseDateIsNotNULL(int _useDateIsNotNULL)
        {
                this._useDateIsNotNULL = _useDateIsNotNULL;
        }
        
        public int getBookmarked()
        {
                return _bookmarked;
        }

        public void setBookmarked(int _bookmarked)
        {
                this._bookmarked = _bookmarked;
        }

        public Date getDownloadFrom()
        {
                return _downloadFrom;
        }

        public void setDownloadFrom(Date _downloadFrom)
        {
                this._downloadFrom = _downloadFrom;
        }

        public Date getDownloadTo()
        {
                return _downloadTo;
        }

        public void setDownloadTo(Date _downloadTo)
        {
                this._downloadTo = _downloadTo;
        }
        
        public String getProductId()
        {
                return _productId;
        }

        public void setProductId(String _productId)
        {
                this._productId = _productId;
        }

        public String getProductName()
        {
                return _productName;
        }

        public void setProductName(String _productName)
        {
                this._productName = _productName;
        }

        public String getCreatorId()
        {
                return _creatorId;
        }

        public void setCreatorId(String _creatorId)
        {
                this._creatorId = _creatorId;
        }

        public String getCreatorName()
        {
                return _creatorName;
        }

        public void setCreatorName(String _creatorName)
        {
                this._creatorName = _creatorName;
        }
        
        public int getIsFree()
        {
                return _isFree;
        }

        public void setIsFree(int _isFree)
        {
                this._isFree = _isFree;
        }

        public int getIsTrial() {
                return _isTrial;
        }

        public void setIsTrial(int _isTrial) {
                this._isTrial = _isTrial;
        }
        
        public ArrayList<DmSortCondition> getSort()
        {
                return _sort;
        }

        public void setSort(List<DmSortCondition> sort)
        {
                // An ArrayList is kept by reference, so later changes the caller makes to it show
                // up here; any other List is copied, and null stays null.
                this._sort = (sort == null || sort instanceof ArrayList) ? (ArrayList<DmSortCondition>) sort : new ArrayList<DmSortCondition>(sort);
        }

        /**
         * Java defaults would break the filters: a null date never equals Date(0) and so would be
         * added as a bound, and an int flag defaulting to 0 would read as BOOL3_FALSE.
         */
        public DmLibraryItemSearchCondition()
        {
                // 日付条件は Date(0) を未指定とみなす
                Date dmy = new Date(0);
                
                // All ten bounds start as the same Date object, so mutating it through one getter
                // changes every unset bound at once.
                _createFrom = dmy;
                _createTo = dmy;
                _updateFrom = dmy;
                _updateTo = dmy;
                _lastAccessFrom = dmy;
                _lastAccessTo = dmy;
                _useDateFrom = dmy;
                _useDateTo = dmy;
                _downloadFrom = dmy;
                _downloadTo = dmy;
                
                // 三値論理の項目は未指定で初期化する
                _useDateIsNotNULL = BOOL3_UNDEF;
                _bookmarked = BOOL3_UNDEF;
                _isFree = BOOL3_UNDEF;
                _isTrial = BOOL3_UNDEF;
                
        }

        // [DmSearchCondition override]
        @Override
        public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> where, HashMap<SelectArg, String> bindings)
        {
                where.clear();
                // A fresh Date(0) for comparison; equals compares milliseconds, so any date field
                // holding epoch zero counts as unset, whether or not it is the constructor's
                // object. Only where is cleared on entry; bindings is emptied just in the catch.
                Date dmy = new Date(0);
                
                // Every ORMLite clause call below sits inside the try, so a failure partway can be
                // rolled back in the catch.
                try
                {
                        // isAnd becomes true once any clause exists and makes the next clause call
                        // where.and() first. For example, type "pdf" with name "abc" gives type =
                        // ? AND name LIKE ?, with the bindings "pdf" and "%abc%".
                        boolean isAnd = false;
                
                        // idリストによる検索
                        if(docIdList != null)
                        {
                                // Each id gets its own SelectArg and bindings entry, so ids reach
                                // SQL only as parameters, and an id listed twice is bound twice.
                                // This clause always comes first, so it needs no and().
                                ArrayList<SelectArg> argList = new ArrayList<SelectArg>();
                                
                                for(String id : docIdList)
                                {
                                        SelectArg arg = new SelectArg();
                                        argList.add(arg);
                                        bindings.put(arg, id);
                                }
                                
                                where.in("entityId", argList);

                                isAnd = true;
                        }

                        // 種別
                        if(_type != null)
                        {
                               SelectArg arg = new SelectArg();
                               if(isAnd) where.and();
                               where.eq("type", arg);
                               bindings.put(arg, (_type == null) ? "" : _type.toString());
                               isAnd = true;
                        }
                        
                        // 名称あいまい検索
                        if(_name != null)
                        {
                               SelectArg arg = new SelectArg();
                               if(isAnd) where.and();
                               where.like("name", arg);
                               // For name "abc" the bound value is "%abc%", matching any name
                               // containing abc.
                               bindings.put(arg, '%' + ((_name == null) ? "" : _name) + '%');
                               isAnd = true;
                        }
                        
                        // 作成日（以降）
                        if(!dmy.equals(_createFrom))
                        {
                                // Dates are passed as plain values rather than SelectArgs; ge
                                // makes the bound inclusive, so a createFrom of exactly 10:00
                                // keeps an item created at 10:00.
                                if(isAnd) where.and();
                                where.ge("create", _createFrom);
                                isAnd = true;
                        }
                        // 作成日（以前）
                        if(!dmy.equals(_createTo))
                        {
                                if(isAnd) where.and();
                                where.le("create", _createTo);
                                isAnd = true;
                        }
                        
                        // 更新日（以降）
                        if(!dmy.equals(_updateFrom))
                        {
                                if(isAnd) where.and();
                                where.ge("update", _updateFrom);
                                isAnd = true;
                        }
                        // 更新日（以前）
                        if(!dmy.equals(_updateTo))
                        {
                                if(isAnd) where.and();
                                where.le("update", _updateTo);
                                isAnd = true;
                        }
        
                        // 最終アクセス日時（以降）
                        if(!dmy.equals(_lastAccessFrom))
                        {
                                if(isAnd) where.and();
                                where.ge("lastAccess", _lastAccessFrom);
                                isAnd = true;
                        }
                       // 最終アクセス日時（以前）
                        if(!dmy.equals(_lastAccessTo))
                        {
                                if(isAnd) where.and();
                                where.le("lastAccess", _lastAccessTo);
                                isAnd = true;
                        }
                        
                        // 最終使用開始日時（以降）
                        if(!dmy.equals(_useDateFrom))
                        {
                                if(isAnd) where.and();
                                where.ge("useDate", _useDateFrom);
                                isAnd = true;
                        }
                        // 最終使用開始日時（以前）
                        if(!dmy.equals(_useDateTo))
                        {
                                if(isAnd) where.and();
                                where.le("useDate", _useDateTo);
                                isAnd = true;
                        }

                        // 最終使用開始日時
                        if(_useDateIsNotNULL != BOOL3_UNDEF)
                        {
                                // TRUE adds useDate > Date(0), meaning the use date is later than
                                // the epoch marker. FALSE adds the complement: useDate is NULL or
                                // not later than the epoch marker.
                                if(_useDateIsNotNULL == BOOL3_FALSE)
                                {
                                        where.or(where.isNull("useDate"), where.le("useDate", dmy));
                                        // and(2) joins the OR clause with the clause before it,
                                        // since ORMLite's and(int) combines that many clauses
                                        // already built, so here it follows the or rather than
                                        // preceding it as and() does in the other branches.
                                        if(isAnd) where.and(2);
                                }
                                else
                                {
                                        // For TRUE the usual pattern applies: and() first, then a
                                        // single gt clause.
                                        if(isAnd) where.and();
                                        where.gt("useDate", dmy);
                                }
                                isAnd = true;
                        }
                        
                        // ブックマーク
                        if(_bookmarked != BOOL3_UNDEF)
                        {
                                if(isAnd) where.and();
                                // BOOL3_TRUE (-1) compares the column with true and BOOL3_FALSE
                                // (0) with false.
                                switch(_bookmarked)
                                {
                                        case BOOL3_FALSE: where.eq("bookmarked", false); break;
                                        case BOOL3_TRUE:  where.eq("bookmarked", true);  break;
                                }
                                isAnd = true;
                        }
                        
                        // ダウンロード日（以降）
                        if(!dmy.equals(_downloadFrom))
                        {
                                if(isAnd) where.and();
                                where.ge("download", _downloadFrom);
                                isAnd = true;
                        }
                        
                        // ダウンロード日（以前）
                        if(!dmy.equals(_downloadTo))
                        {
                                if(isAnd) where.and();
                                where.le("download", _downloadTo);
                                isAnd = true;
                        }
                        
                        // 商品ID（一致）
                        if(_productId != null)
                        {
                                SelectArg arg = new SelectArg();
                                if(isAnd) where.and();
                                where.eq("productId", arg);
                                // Exact match bound as a parameter, like the type filter.
                                bindings.put(arg, _productId);
                                isAnd = true;
                        }
                        
                        // 商品名（あいまい検索）
                        if(_productName != null)
                        {
                                SelectArg arg = new SelectArg();
                                if(isAnd) where.and();
                                where.like("productName", arg);
                                // Substring match: a product name of "vol" binds "%vol%".
                                bindings.put(arg, '%' + _productName + '%');
                                isAnd = true;
                        }
                        
                        // 作成者ID（一致）
                        if(_creatorId != null)
                               {
                                       SelectArg arg = new SelectArg();
                                       if(isAnd) where.and();
                                       where.eq("creatorId", arg);
                                       bindings.put(arg, _creatorId);
                                       isAnd = true;
                               }
                               
                        // 作成者名（あいまい検索）
                        if(_creatorName != null)
                        {
                                SelectArg arg = new SelectArg();
                                if(isAnd) where.and();
                                where.like("creatorName", arg);
                                bindings.put(arg, '%' + _creatorName + '%');
                                isAnd = true;
                        }
                        
                        // 無料フラグ
                        if(_isFree != BOOL3_UNDEF)
                        {
                                if(isAnd) where.and();
                                switch(_isFree)
                                {
                                        case BOOL3_FALSE: where.eq("isFree", false); break;
                                        case BOOL3_TRUE:  where.eq("isFree", true);  break;
                                }
                                isAnd = true;
                        }
                        
                        // 試用かどうか
                        if(_isTrial != BOOL3_UNDEF)
                        {
                                if(isAnd) where.and();
                                switch(_isTrial)
                                {
                                        case BOOL3_FALSE: where.eq("isTrial", false); break;
                                        case BOOL3_TRUE:  where.eq("isTrial", true);  break;
                                }
                                isAnd = true;
                        }
                }
                catch (SQLException e)
                {
                        where.clear();
                        // On failure both where and bindings are emptied so no partial condition
                        // survives. The error is only logged, not rethrown, so the caller receives
                        // a predicate with no clauses.
                        bindings.clear();

                        CmLog.error("Unable to construct where-condition");
                }
        }
        
}
