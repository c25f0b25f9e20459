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
 * テンプレートライブラリ検索条件クラス
 *
 */
public class DmLibrarySheetTemplateSearchCondition extends DmSearchCondition {
	
	private String _type;			//テンプレートタイプ
	private	String	_name;			// 表示名
	
	private Date	_createFrom;		// 作成日時 FROM
	private Date	_createTo;			// 作成日時 TO
	private Date	_updateFrom;		// 更新日時 FROM
	private Date	_updateTo;			// 更新日時 TO
	private Date	_lastAccessFrom;	// 最終使用日時 FROM
	private Date	_lastAccessTo;		// 最終使用日時 TO
	private	Date	_useDateFrom;		// 開封日時 FROM
	private	Date	_useDateTo;			// 開封日時 TO
	private	Date	_downloadFrom;		// ダウンロード日時 FROM
	private	Date	_downloadTo;		// ダウンロード日時 TO
	
	private int		_useDateIsNotNULL;		// 開封日時が設定されているか（開かれたことがあるかどうか）UNDEFの場合は条件としてこのパラメータを利用しない。
	private int		_bookmarked;			// しおりフラグ。UNDEFの場合は条件としてこのパラメータを利用しない。
	private	int		_isFree;				// 無料フラグ。UNDEFの場合は条件としてこのパラメータを利用しない。
	private	int		_isTrial;				// 試用版フラグ。UNDEFの場合は条件としてこのパラメータを利用しない。
	
	private	String	_productId;				// 商品ID
	private	String	_productName;			// 商品名
	private	String	_creatorId;				// 作成者ID
	private	String	_creatorName;			// 作成者（書き手）の名前
	private ArrayList<DmSortCondition> _sort;
	
	/**
	 * _type のGetter
	 * @return String
	 */
	public String getType() {
		return _type;
	}
	/**
	 * _type のSetter
	 * @param value String
	 */
	public void setType(String value) {
		_type = value;
	}

	/**
	 * _name のGetter
	 * @return String
	 */
	public String getName() {
		return _name;
	}
	/**
	 * _name のSetter
	 * @param value String
	 */
	public void setName(String value) {
		_name = value;
	}

	/**
	 * _createFrom のGetter
	 * @return Date
	 */
	public Date getCreateFrom() {
		return _createFrom;
	}
	/**
	 * _createFrom のSetter
	 * @param value Date
	 */
	public void setCreateFrom(Date value) {
		_createFrom = value;
	}	
	
	/**
	 * _createTo のGetter
	 * @return Date
	 */
	public Date getCreateTo() {
		return _createTo;
	}
	/**
	 * _createTo のSetter
	 * @param value Date
	 */
	public void setCreateTo(Date value) {
		_createTo = value;
	}	


	/**
	 * _updateFrom のGetter
	 * @return Date
	 */
	public Date getUpdateFrom() {
		return _updateFrom;
	}
	/**
	 * _updateFrom のSetter
	 * @param value Date
	 */
	public void setUpdateFrom(Date value) {
		_updateFrom = value;
	}	
	
	/**
	 * _updateTo のGetter
	 * @return Date
	 */
	public Date getUpdateTo() {
		return _updateTo;
	}
	/**
	 * _updateTo のSetter
	 * @param value Date
	 */
	public void setUpdateTo(Date value) {
		_updateTo = value;
	}	


	/**
	 * _lastAccessFrom のGetter
	 * @return Date
	 */
	public Date getLastAccessFrom() {
		return _lastAccessFrom;
	}
	/**
	 * _lastAccessFrom のSetter
	 * @param value Date
	 */
	public void setLastAccessFrom(Date value) {
		_lastAccessFrom = value;
	}	
	
	/**
	 * _lastAccessTo のGetter
	 * @return Date
	 */
	public Date getLastAccessTo() {
		return _lastAccessTo;
	}
	/**
	 * _lastAccessTo のSetter
	 * @param value Date
	 */
	public void setLastAccessTo(Date value) {
		_lastAccessTo = value;
	}	


	/**
	 * _useDateFrom のGetter
	 * @return Date
	 */
	public Date getUseDateFrom() {
		return _useDateFrom;
	}
	/**
	 * _useDateFrom のSetter
	 * @param value Date
	 */
	public void setUseDateFrom(Date value) {
		_useDateFrom = value;
	}	
	
	/**
	 * _useDateTo のGetter
	 * @return Date
	 */
	public Date getUseDateTo() {
		return _useDateTo;
	}
	/**
	 * _useDateTo のSetter
	 * @param value Date
	 */
	public void setUseDateTo(Date value) {
		_useDateTo = value;
	}	


	/**
	 * _useDateIsNotNULL のGetter
	 * @return int
	 */
	public int getUseDateIsNotNULL() {
		return _useDateIsNotNULL;
	}
	/**
	 * _useDateIsNotNULL のSetter
	 * @param value int
	 */
	public void setUseDateIsNotNULL(int value) {
		_useDateIsNotNULL = value;
	}
	
	/**
	 * bookmarked のGetter
	 * @return int
	 */
	public int getBookmarked() {
		return _bookmarked;
	}
	/**
	 * bookmarked のSetter
	 * @param value int
	 */
	public void setBookmarked(int value) {
		_bookmarked = value;
	}	
	
	
	/**
	 * _downloadFrom のGetter
	 * @return Date
	 */
	public Date getDownloadFrom() {
		return _downloadFrom;
	}
	/**
	 * _downloadFrom のSetter
	 * @param value Date
	 */
	public void setDownloadFrom(Date value) {
		_downloadFrom = value;
	}	
	
	/**
	 * _downloadTo のGetter
	 * @return Date
	 */
	public Date getDownloadTo() {
		return _downloadTo;
	}
	/**
	 * _downloadTo のSetter
	 * @param value Date
	 */
	public void setDownloadTo(Date value) {
		_downloadTo = value;
	}		
	

	/**
	 * productId のGetter
	 * @return String
	 */
	public String getProductId() {
		return _productId;
	}
	/**
	 * _productId のSetter
	 * @param value String
	 */
	public void setProductId(String value) {
		_productId = value;
	}

	/**
	 * productName のGetter
	 * @return String
	 */
	public String getProductName() {
		return _productName;
	}
	/**
	 * _productName のSetter
	 * @param value String
	 */
	public void setProductName(String value) {
		_productName = value;
	}

	/**
	 * creatorId のGetter
	 * @return String
	 */
	public String getCreatorId() {
		return _creatorId;
	}
	/**
	 * _creatorId のSetter
	 * @param value String
	 */
	public void setCreatorId(String value) {
		_creatorId = value;
	}

	/**
	 * creatorName のGetter
	 * @return String
	 */
	public String getCreatorName() {
		return _creatorName;
	}
	/**
	 * _creatorName のSetter
	 * @param value String
	 */
	public void setCreatorName(String value) {
		_creatorName = value;
	}
	
	/**
	 * _isFree のGetter
	 * @return int
	 */
	public int getIsFree() {
		return _isFree;
	}
	/**
	 * _isFree のSetter
	 * @param value int
	 */
	public void setIsFree(int value) {
		_isFree = value;
	}
	
	/**
	 * _isTrial のGetter
	 * @return int
	 */
	public int getIsTrial() {
		return _isTrial;
	}
	/**
	 * _isTrial のSetter
	 * @param value int
	 */
	public void setIsTrial(int value) {
		_isTrial = value;
	}
	
	/**
	 * getSort
	 * @return ArrayList<DmSortCondition> 
	 */
	public ArrayList<DmSortCondition> getSort() {
		return _sort;
	}
	/**
	 * setSort
	 * @param value ArrayList<DmSortCondition> 
	 */
	public void setSort(List<DmSortCondition> sort) {
		_sort = (sort == null || sort instanceof ArrayList) ? (ArrayList<DmSortCondition>) sort : new ArrayList<DmSortCondition>(sort);
	}
	
	/**
	 * The tri-state values are -1, 0 and 1; any other value set on a flag still adds "and" but no
	 * comparison.
	 */
	public final static int BOOL3_TRUE=-1;	// true(1)のみ検索
	public final static int BOOL3_FALSE = 0; // false(0)のみ検索
	public final static int BOOL3_UNDEF = 1; // 指定なし（検索条件として利用しない）
	  
	/**
	 * コンストラクタ
	 */
	public DmLibrarySheetTemplateSearchCondition() {
		// new Date(0) is the "unset" marker for every date bound, so a real bound of exactly the
		// epoch cannot be searched for.
		Date checkDate = new Date(0);
		_createFrom = checkDate;
		_createTo = checkDate;
		_updateFrom = checkDate;
		_updateTo = checkDate;
		_lastAccessFrom = checkDate;
		_lastAccessTo = checkDate;
		_useDateFrom = checkDate;
		_useDateTo = checkDate;
		_downloadFrom = checkDate;
		_downloadTo = checkDate;
		// Tri-state flags start as BOOL3_UNDEF, which leaves them out of the condition.
		_useDateIsNotNULL=BOOL3_UNDEF;
		_bookmarked = BOOL3_UNDEF;
		_isFree=BOOL3_UNDEF;
		_isTrial=BOOL3_UNDEF;
	}
	
	/**
	 * 検索条件生成。
	 * ＊日付は new Date(0) のものは条件として採用しない。
	 * ＊真偽値は BOOL3_UNDEF 指定の場合は検索条件として採用しない。
	 * @param docIdList 絞り込み対象のID
	 * @param where 構築するWhereコンディション
	 * @param args 構築するSelectArg
	 */
	@Override
	public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> where, HashMap<SelectArg, String> args) {

		// Tracks whether a clause has already been written, so that "and" is inserted only between
		// clauses.
		boolean appended = false;
		where.clear();
		// Dates equal to this epoch marker are ignored; null dates are not equal to it, so they
		// would be passed as bounds.
		Date checkDate = new Date(0);
		try {
			do {
				// Id
				if (docIdList != null) {
					SelectArg sel;
					ArrayList<SelectArg> filterArgs = new ArrayList<SelectArg>();
					for(String dId : docIdList) {
						sel = new SelectArg();
						filterArgs.add(sel);
						// Values go into args keyed by their SelectArg and are bound later, not
						// inlined into the SQL.
						args.put(sel, dId);
					}
					
					where.in("entityId", filterArgs);
					appended = true;
				}
				
				// テンプレートタイプ
				if (_type != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.eq("type", sel);
					args.put(sel, String.valueOf(_type));
					appended = true;
				}

				// 表示名（部分一致）
				if (_name != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.like("name", sel);
					// Partial match: "abc" becomes "%abc%". Any % or _ inside the name still acts
					// as a wildcard.
					args.put(sel, "%" + _name + "%");
					appended = true;
				}
			
				// 作成日時
				if (!checkDate.equals(_createFrom)) {
					if (appended)
						where.and();
					where.ge("create", _createFrom);
					appended = true;
				}	
				if (!checkDate.equals(_createTo)) {
					if (appended)
						where.and();
					where.le("create", _createTo);
					appended = true;
				}	
				
				// 更新日時
				if (!checkDate.equals(_updateFrom)) {
					if (appended)
						where.and();
					where.ge("update", _updateFrom);
					appended = true;
				}	
				if (!checkDate.equals(_updateTo)) {
					if (appended)
						where.and();
					where.le("update", _updateTo);
					appended = true;
				}	

				// 最終使用日時
				if (!checkDate.equals(_lastAccessFrom)) {
					if (appended)
						where.and();
					where.ge("lastAccess", _lastAccessFrom);
					appended = true;
				}	
				if (!checkDate.equals(_lastAccessTo)) {
					if (appended)
						where.and();
					where.le("lastAccess", _lastAccessTo);
					appended = true;
				}	

				// 開封日時
				if (!checkDate.equals(_useDateFrom)) {
					if (appended)
						where.and();
					where.ge("useDate", _useDateFrom);
					appended = true;
				}	
				if (!checkDate.equals(_useDateTo)) {
					if (appended)
						where.and();
					where.le("useDate", _useDateTo);
					appended = true;
				}	
				
				// 開封したことがあるかどうか
				if (_useDateIsNotNULL == BOOL3_FALSE) {
					where.or(where.isNull("useDate"), where.le("useDate", checkDate));
					if (appended)
						where.and(2);
					appended = true;
				}
				else if (_useDateIsNotNULL != BOOL3_UNDEF) {
					if (appended)
						where.and();
					where.gt("useDate", checkDate);
					appended = true;
				}	
				
				// しおりがあるかどうか
				if (_bookmarked != BOOL3_UNDEF) {
					if (appended)
						where.and();
					// A flag holding neither TRUE nor FALSE leaves a dangling "and" with no
					// comparison.
					if (_bookmarked == BOOL3_FALSE) {
						where.eq("bookmarked",false);	// しおりなし
					}
					else if (_bookmarked == BOOL3_TRUE) {
						where.eq("bookmarked",true);	// しおりあり
					}
					appended = true;
				}	
				
				// ダウンロード日時
				if (!checkDate.equals(_downloadFrom)) {
					if (appended)
						where.and();
					where.ge("download", _downloadFrom);
					appended = true;
				}	
				if (!checkDate.equals(_downloadTo)) {
					if (appended)
						where.and();
					where.le("download", _downloadTo);
					appended = true;
				}

				// 商品ID
				if (_productId != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.eq("productId", sel);
					args.put(sel, _productId);
					appended = true;
				}
				
				// 商品名
				if (_productName != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.like("productName", sel);
					args.put(sel, "%" + _productName + "%");
					appended = true;
				}
				
				// 作者ID
				if (_creatorId != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.eq("creatorId", sel);
					args.put(sel, _creatorId);
					appended = true;
				}
				
				// 作者名
				if (_creatorName != null) {
					SelectArg sel = new SelectArg();
					if (appended)
						where.and();
					where.like("creatorName", sel);
					args.put(sel, "%" + _creatorName + "%");
					appended = true;
				}
				
				// 無料/有料
				if (_isFree != BOOL3_UNDEF) {
					if (appended)
						where.and();
					if (_isFree == BOOL3_FALSE) {
						where.eq("isFree",false);	// 有料
					}
					else if (_isFree == BOOL3_TRUE) {
						where.eq("isFree",true);	// 無料
					}
					appended = true;
				}	
				
				// 試用版フラグ
				if (_isTrial != BOOL3_UNDEF) {
					if (appended)
						where.and();
					if (_isTrial == BOOL3_FALSE) {
						where.eq("isTrial",false);	// 試用版でない
					}
					else if (_isTrial == BOOL3_TRUE) {
						where.eq("isTrial",true);	// 試用版
					}
					appended = true;
				}	
			
			} while(false);
		}
		catch(SQLException e) {
			where.clear();
			// On a build failure both where and bindings are emptied together so they stay
			// consistent; the caller gets no exception, only the log.
			args.clear();
			CmLog.error("Unable to construct where-condition");
		}
	}
	

}
