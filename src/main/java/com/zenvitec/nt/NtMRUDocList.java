/*
 * Keeps a saved list of recently used documents, newest first, as a lazily created singleton. Each
 * Item holds a local document id, an optional shared-drive id with a document id on that drive, a
 * read-only flag, and, for two-way documents, which side was opened last. The first getInstance
 * call loads the list from NtUserDefaults and drops entries that are trashed, deleted or on hidden
 * drives. Each update method changes the list, sets mDirty, notifies the registered
 * IMruEventHandler listeners and then calls save. save writes the whole list back only when mDirty
 * is set. New entries go in at index 0, and once MAX_COUNT is reached the last entry is dropped.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.ui.UiEventListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近使ったファイル　のリスト<br>
 * ごみ箱以下・削除済みのファイルはリストから除去される
 * 最大登録数は MAX_COUNT で定義
 * singleton
 */
public class NtMRUDocList {

	/** 最大保持数     */
	public static final int	MAX_COUNT		= 21;

	
	/**
	 * MRU追加時の開き元の指定
	 */
	public enum FeedFrom {
		/**
		 * In addOneDocument, LOCAL and SDRIVE set the item's last-opened-from-shared-drive flag to
		 * false and true, and both also apply the passed read-only flag. KEEP_CURRENT leaves both
		 * flags of an existing item unchanged. In replaceUsedDoc, KEEP_CURRENT keeps only the
		 * open-from flag.
		 */
		LOCAL,
		SDRIVE,
		KEEP_CURRENT,			// 保存されている状態を維持する
	};


	/**
	 * 文書リストの１項目のデータ
	 */
	public static interface ItemBase {

		/**
		 * 文書IDの参照
		 * @return	文書ID
		 */
		public String docId();

		/**
		 * ドライブIDの参照
		 * @return	nullの場合はlocal、そうでなければsharedrive
		 */
		public String driveId();

		/**
		 * 読み取り専用状態の参照
		 * @return	true=Read Only
		 */
		public boolean isReadOnly();
	}


	/**
     * 文書リストの１項目のデータ
     */
    public static class Item implements ItemBase {

    	/**
    	 * These keys name the stored map entries in toDictionary and fromDictionary; renaming one
    	 * makes lists saved earlier fail to load that entry.
    	 */
    	private static final String KEY_DRIVEID = "drv";
    	private static final String KEY_DOCID = "doc";
    	private static final String KEY_SRCDOCID = "sdc";
    	private static final String KEY_READONLY = "ro";
    	private static final String KEY_FROMSDRIVE = "fsd";

    	/**
    	 * The ids are stored as given, so an empty driveid is not turned into null here and counts
    	 * as a shared-drive id in has2WayId and hasLocalId.
    	 */
    	public Item(String driveid, String docid, String srcdocid, boolean ro, boolean fromSDrive) {
    		mDriveId = driveid;
    		mDocId = docid;
    		mSrcDocId = srcdocid;
    		mReadOnly = ro;
    		mShareNoteOpenFromSharedDrive = fromSDrive;
    	}

    	@Override
		public String docId() {
	        return this.mDocId;
        }
    	private void setDocId(String value) {
    		mDocId = value;
    	}

    	@Override
		public String driveId() {
	        return this.mDriveId;
        }
    	/** 共有ドライブ上の文書ID */
    	public String srcDocId() {
	        return this.mSrcDocId;
        }
    	private void setDriveId(String value) {
    		mDriveId = value;
    		// An empty drive id is turned into null, so the item is treated as local.
    		if (value != null) {
    			if (value.isEmpty()) {
        			mDriveId = null;
        		}
    		}
    	}

    	@Override
		public boolean isReadOnly() {
            return mReadOnly;
        }

    	/** read only を変更する */
    	public void setReadOnly(boolean value) {
    		mReadOnly = value;
    	}

    	/** 2-wayの場合に最後に共有ドライブから開いたか */
    	public boolean isShareNoteOpenFromSharedDrive() {
	        return mShareNoteOpenFromSharedDrive;
        }
    	/** 2-wayの場合に最後に共有ドライブから開いたかを設定 */
    	public void setShareNoteOpenFromSharedDrive(boolean value) {
    		mShareNoteOpenFromSharedDrive = value;
    	}

    	/** 最後に共有ドライブから開いたか */
    	public boolean isLastOpenFromShareDrive() {
    		// For a local item (null drive id) the result is false. For a shared-only item it is
    		// true. For a two-way item it is the stored flag, e.g. drive "d1", doc "a", src "b"
    		// with the flag false gives false, so MinItem opens local id "a".
    		if (mDriveId == null) {
    			return false;
    		}
    		if (! this.has2WayId()) {
    			// 2-wayでなくdriveidがある場合は共有ドライブ上の文書
    			return true;
    		}
    		return mShareNoteOpenFromSharedDrive;
    	}

    	/** 2-way の文書か */
    	public boolean has2WayId() {
    		// The item is two-way only when a drive id is set and both ids are present but differ.
    		// For example, drive "d1", doc "a", src "b" is two-way, while doc "a", src "a" is a
    		// shared-only document.
    		return mDriveId != null && mDocId != null && mSrcDocId != null && ! mDocId.equals(mSrcDocId);
    	}

    	/** SDrive ID のあるデータか */
    	public boolean hasSDriveId() {
    		// This is just the opposite of hasLocalId, so a two-way item returns false here even
    		// though it has a drive id.
    		return !this.hasLocalId();
    	}

    	/** LocalID のあるデータか */
    	public boolean hasLocalId() {
    		// A local id exists when there is no drive id at all, or when the item is two-way and
    		// mDocId is the local copy.
    		return ((this.mDriveId == null) || this.has2WayId());
    	}

        /** @return    設定を保存するデータ   */
        public Map<String, Object> toDictionary() {
            // A null drive id is written as a null value, and fromDictionary reads it back as a
            // local item.
            Map<String, Object> dataDic = new HashMap<String, Object>(5);
            dataDic.put(KEY_DRIVEID, this.mDriveId);
            dataDic.put(KEY_DOCID, this.mDocId);
            dataDic.put(KEY_SRCDOCID, this.mSrcDocId);
            dataDic.put(KEY_READONLY, this.mReadOnly);
            dataDic.put(KEY_FROMSDRIVE, this.mShareNoteOpenFromSharedDrive);

            return dataDic;
        }

        /** Dictionaryから生成                 */
        static Item fromDictionary(Map src) {
        	// * drive id は省略可
        	Object drv = src.get(KEY_DRIVEID);
        	// Only the drive id may be missing. A missing doc id, source id, read-only or
        	// open-from value makes the method return null, and load then skips that entry.
        	String driveid = null;
        	if (drv != null) {
        		driveid = CmUtils.toString(drv);
        	}
        	Object doc = src.get(KEY_DOCID);
        	if (doc == null) {
        		return null;
        	}
        	String docid = CmUtils.toString(doc);
        	Object sdc = src.get(KEY_SRCDOCID);
        	if (sdc == null) {
        		return null;
        	}
        	String srcdocid = CmUtils.toString(sdc);
        	Object ro = src.get(KEY_READONLY);
        	if (ro == null) {
        		return null;
        	}
        	boolean readonly = CmUtils.toBool(ro);
        	Object fsd = src.get(KEY_FROMSDRIVE);
        	if (fsd == null) {
        		return null;
        	}
        	boolean fromsdrive = CmUtils.toBool(fsd);

            return new Item(driveid, docid, srcdocid, readonly, fromsdrive);
        }

        /** read only を変更する */
        boolean _changeRO(boolean readonly) {
        	// This and the other _change methods return whether a field really changed, so callers
        	// set mDirty and fire events only on a real change.
        	if (this.mReadOnly != readonly) {
	            this.mReadOnly = readonly;
	            return true;
        	} else {
        		return false;
        	}
        }

        /** local id の変更	*/
        boolean _changeDocId(String src) {
        	// mDocId must be non-null here, since equals is called on it.
        	if (! this.mDocId.equals(src)) {
        		this.mDocId = src;
        		return true;
        	} else {
        		return false;
        	}
        }

        /** share drive idとsrc id の変更	*/
        boolean _changeSrcDocId(String drvid, String src) {
        	boolean changed = false;
        	// mSrcDocId must be non-null. Drive ids are compared with null and "" counted as
        	// equal, so moving from null to "" reports no change and keeps null.
        	if (! this.mSrcDocId.equals(src)) {
        		this.mSrcDocId = src;
        		changed = true;
        	}
        	if (! this.isEqualsDriveId(this.mDriveId, drvid)) {
        		this.mDriveId = drvid;
        		changed = true;
        	}
        	return changed;
        }

        /** 2-wayファイル時の最後に開いた場所を変更 */
        boolean _changeOpenFromState(boolean fromDrive) {
        	if (this.mShareNoteOpenFromSharedDrive != fromDrive) {
	            this.mShareNoteOpenFromSharedDrive = fromDrive;
	            return true;
        	} else {
        		return false;
        	}
        }

        /** ドライブIDの比較	*/
        private boolean isEqualsDriveId(String drvid, String drvid2) {
        	// driveidがnullの場合あるので、文字列に置き換えて比較
        	drvid = (drvid == null)? "" : drvid;
        	// Null is compared as the empty string, so a null id and an empty id are equal.
        	drvid2 = (drvid2 == null)? "" : drvid2;
        	return drvid.equals(drvid2);
        }
        /** 文書データ置き換え	*/
        boolean _replace(String driveid, String docid, String srcdocid, boolean readonly, boolean readFromShared) {
        	// Each of the five fields is compared and overwritten on its own. The result is true
        	// if any one of them differed. mDocId and mSrcDocId must be non-null.
        	boolean changed = false;
        	if (! this.isEqualsDriveId(driveid, this.mDriveId)) {
        		this.mDriveId = driveid;
        		changed = true;
        	}
        	if (! this.mDocId.equals(docid)) {
        		this.mDocId = docid;
        		changed = true;
        	}
        	if (! this.mSrcDocId.equals(srcdocid)) {
        		this.mSrcDocId = srcdocid;
        		changed = true;
        	}
        	if (this.mReadOnly != readonly) {
        		this.mReadOnly = readonly;
        		changed = true;
        	}
        	if (this.mShareNoteOpenFromSharedDrive != readFromShared) {
        		this.mShareNoteOpenFromSharedDrive = readFromShared;
        		changed = true;
        	}
        	return changed;
        }

        //---------------------------------------------------------------------------------
        /** 共有ドライブID   localの場合はnull */
        private String mDriveId;
        /** 文書ID */
        private String mDocId;
        /** 共有ドライブ上の文書ID */
        private String mSrcDocId;

        /** Read Only時はtrue */
        private boolean	mReadOnly;

        /** 2-wayの場合に最後に共有ドライブから開いたか     */
        private boolean mShareNoteOpenFromSharedDrive;
    }

    /**
     * 文書リストの最小データ
     */
    public static class MinItem implements ItemBase {
    	/**
    	 * These fields have package access, so code in this package can set them without the
    	 * constructor's empty-to-null step.
    	 */
    	String mDriveId;
    	String mDocId;
    	boolean mReadOnly;

		@Override
		public String docId() {
			return mDocId;
		}

		public void SetDocId(String value) {
    	      mDocId = value;
          }

		@Override
		public String driveId() {
			return mDriveId;
		}

		public void SetDriveId(String value) {
    	      mDriveId = value;
          }

		@Override
		public boolean isReadOnly() {
			return mReadOnly;
		}

		public MinItem(String driveid, String docid, boolean ro) {
    		// An empty or null drive id both become null, marking the item as local.
    		mDriveId = (driveid == null || driveid.isEmpty())? null : driveid;
    		mDocId = docid;
    		mReadOnly = ro;
		}

		/**
		 * This resolves which copy to open. If the item was last opened from the shared drive, it
		 * uses the drive id plus the source document id. Otherwise it uses a null drive plus the
		 * local id, e.g. two-way drive "d1", doc "a", src "b": the flag true gives ("d1", "b"),
		 * false gives (null, "a").
		 */
		public MinItem(Item src) {
			if (src.isLastOpenFromShareDrive()) {
				// 共有ドライブ側の文書としてアクセス
	    		mDriveId = src.driveId();
	    		mDocId = src.srcDocId();
			} else {
				// local側の処理
	    		mDriveId = null;
	    		mDocId = src.docId();
			}
			mReadOnly = src.isReadOnly();
		}
    }


	/** ドキュメント開閉イベントハンドラ	デリゲート型    */
    public static interface IMruEventHandler {
		/** シングル文書の選択  	*/
		public abstract void onMruItemOpened(NtMRUDocList source, NtMRUDocList.Item item);
		/** シングル文書の追加 	*/
		public abstract void onMruItemAppended(NtMRUDocList source, NtMRUDocList.Item item);
		/** シングル文書の削除 		*/
		public abstract void onMruItemDeleted(NtMRUDocList source, String removedDocId);
		/** read write状態, 2-way状態の変更 	*/
		public abstract void onMruItemStatusChanged(NtMRUDocList source, NtMRUDocList.Item item, boolean changeContents);
		/** シングル文書の移動（MRUリスト内部） */
		public abstract void onMruItemMoved(NtMRUDocList source, NtMRUDocList.Item item, int fromindex, int toindex);
		/** 複数文書の処理の開始・終了 */
		public abstract void onMruMultiItemEvent(NtMRUDocList source, boolean start);
	}

    /**
     * 文書情報
     */
	public static class DocInfo {
		/** 文書ID	 */
		public String DocId;
		public String DocTitle;
		/** 共有文書か？   	*/
		public boolean IsKindOfShare;
		/** テンプレートか   */
		public boolean IsKindOfTemplate;

	    /** 新しいインスタンスを開始します。 */
		public DocInfo() {
			// Fields are reset to empty strings and false rather than null, so readers can use
			// them without null checks.
			this.clear();
		}


		/** 新しいインスタンスを開始します。 */
		public DocInfo(String docid, String title, boolean iskindofshare, boolean iskindoftemplate) {
			DocId = docid;
			DocTitle = title;
			IsKindOfShare = iskindofshare;
			IsKindOfTemplate = iskindoftemplate;
		}

		/** クリア				 */
		public void clear() {
			DocId			= "";
			DocTitle		= "";
			IsKindOfShare	= false;
			IsKindOfTemplate= false;
		}
	}


// **************************************************************************************
    /** NtMRUDocList singleton */
    private static NtMRUDocList	sInstance = null;

    /** 内部データ更新フラグ    */
	private boolean mDirty;

    /**
     * 新しい NtMRUDocList オブジェクトを初期化する  never public
     */
    private NtMRUDocList() {
        // The list stays null until load runs; count() checks for that.
        mDirty = false;
        mMruList = null;
        mCurrentSelection = null;
        mTabCount = 1;
        mMaxTabCount = 1;
        mEventListeners = new UiEventListeners<IMruEventHandler>();
    }

    /**
     * @return NtMRUDocListの共通参照
     */
	public static NtMRUDocList getInstance() {
        // The first call builds the instance and loads with cleanup, so trashed or deleted entries
        // are already gone when callers first see the list.
        if (sInstance == null) {
            sInstance = new NtMRUDocList();
            sInstance.load(true);
        }
        return sInstance;
    }

    /** リストの個数  	*/
	public int count() {
	     return (mMruList != null)? mMruList.size() : 0;
	}

    /**
     * タブ数
     * 最大タブ数
     */
    private int	mTabCount;
    /**
     * These counters are plain stored values, both starting at 1.
     */
    public int tabCount() { return mTabCount; }
    public void setTabCount(int value) { mTabCount = value; }

    private int	mMaxTabCount;
    public int maxTabCount() { return mMaxTabCount; }
    public void setMaxTabCount(int value) { mMaxTabCount = value; }

    /** 最後に選択された文書の最小データ    */
    public ItemBase getLastSelectedItem() {
		// A new MinItem is built on each call, resolved to the side the selected document was last
		// opened from.
		return (mCurrentSelection == null)? null : new MinItem(mCurrentSelection);
    }

    public Item getCurrentSelection() {
        return mCurrentSelection;
    }

    /** リスト選択のindex	 	*/
    public int getCurrentSelectionIndex() {
        // Item does not override equals, so indexOf finds the selected object by reference; -1
        // means nothing is selected.
        return (mCurrentSelection != null)? mMruList.indexOf(mCurrentSelection) : -1;
    }

    /**
     * リストに設定されているイベントハンドラ
     */
    private UiEventListeners<IMruEventHandler> mEventListeners;

    public void addEventListener(IMruEventHandler eh) {
    	this.mEventListeners.add(eh);
    }

    public void removeEventListener(IMruEventHandler eh) {
    	this.mEventListeners.remove(eh);
    }

    private void fireMruItemOpenEvent(NtMRUDocList source, NtMRUDocList.Item item) {
    	// Each fire method calls the matching callback on every listener returned by beginInvoke,
    	// in list order.
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruItemOpened(source, item);
		}
    }

    private void fireMruItemAppendEvent(NtMRUDocList source, NtMRUDocList.Item item) {
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruItemAppended(source, item);
		}
    }

    private void fireMruItemDeleteEvent(NtMRUDocList source, String removedDocId) {
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruItemDeleted(source, removedDocId);
		}
    }

    private void fireMruItemMoveEvent(NtMRUDocList source, NtMRUDocList.Item item, int fromindex, int toindex) {
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruItemMoved(source, item, fromindex, toindex);
		}
    }

    private void fireMruItemStatusChangeEvent(NtMRUDocList source, NtMRUDocList.Item item, boolean changeContents) {
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruItemStatusChanged(source, item, changeContents);
		}
    }
    private void fireMruMultiItemEvent(NtMRUDocList source, boolean start) {
    	List<IMruEventHandler> listeners = this.mEventListeners.beginInvoke();
    	int len = listeners.size();
    	for (int index = 0; index < len; index++) {
			IMruEventHandler eh = listeners.get(index);
			eh.onMruMultiItemEvent(source, start);
		}
    }

    // ========================================================================
    // MruList access

    public Item getMruAt(int idx) {
	    // A bad index throws IndexOutOfBoundsException from the underlying list.
	    return mMruList.get(idx);
    }
    /**
     * Only the local document id is matched; the first match is returned, or -1.
     */
    public int findMruIndex(String docid) {
    	int len = mMruList.size();
	    for (int index = 0; index < len; index++) {
	        Item doc = mMruList.get(index);
			if (doc.docId().equals(docid)) {
				return index;
			}
		}
	    return -1;
    }
    /**
     * 共有ドライブ上の文書IDで検索する
     * @param srcdocid
     * @return 見つからない場合は -1
     */
    public int findMruIndexBySrcid(String srcdocid) {
    	int len = mMruList.size();
	    for (int index = 0; index < len; index++) {
	        Item doc = mMruList.get(index);
			// Only items that have a drive id are checked, so a local item is never found by its
			// source id.
			if (doc.driveId() != null && doc.srcDocId() != null &&doc.srcDocId().equals(srcdocid)) {
				return index;
			}
		}
	    return -1;
    }

    /** 選択中の文書を変更し、イベント通知を行う        */
    public void setCurentSelection(Item doc) {
    	// Only an object already in the list can be selected (matched by reference). The open
    	// event fires only when the selection actually changes.
    	if (mMruList.contains(doc)) {
    		if (this.mCurrentSelection != doc) {
    			this.mCurrentSelection = doc;
    			if (this.mEventListeners.hasListener()) {
        			this.fireMruItemOpenEvent(this, doc);
    			}
    		}
    	}
    }

    /** 選択中の文書を変更し、イベント通知を行う        */
    public void setCurentSelection(String docid) {
    	int docIndex = this.findMruIndex(docid);
    	if (docIndex >= 0) {
    		this.setCurentSelection(this.getMruAt(docIndex));
    	}
    }

    /** 選択をリセットする */
    public void resetCurrentSelection() {
    	// No event is fired when the selection is cleared.
    	this.mCurrentSelection = null;
    }


    // ========================================================================
    // MruList update

    /** 文書の登録・更新  	*/
    public void addUsedDoc(final String driveid, final String docid, final String srcdocid, final boolean readonly, final FeedFrom feedFrom) {
		// The work is posted to the UI thread via the task manager. Cleanup runs before the add,
		// so stale entries neither match the new document nor take up one of the MAX_COUNT slots.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
            public void run() {
			    // 削除済みの文書を毎回除く
			    NtMRUDocList.this.cleanupDocList();

				Item curItem = NtMRUDocList.this.addOneDocument(driveid, docid, srcdocid, readonly, feedFrom);
				// The added or updated item becomes the selection. The open event fires only when
				// it was not already selected.
				if (NtMRUDocList.this.mCurrentSelection != curItem) {
					NtMRUDocList.this.mCurrentSelection = curItem;
					if (NtMRUDocList.this.mEventListeners.hasListener()) {
						NtMRUDocList.this.fireMruItemOpenEvent(NtMRUDocList.this, curItem);
					}
				}

				NtMRUDocList.this.save();
            }

        });
	}

    /** 文書の登録・更新  	複数アイテム*/
    public void addUsedDocs(final List<ItemBase> docItemList) {
        // An empty input list returns at once, without cleanup, events or a save.
        if (docItemList.size() == 0) {
            return;
        }

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Start and end events bracket the batch. The finally block sends the end event
                // even if an add throws.
                if (NtMRUDocList.this.mEventListeners.hasListener()) {
                    NtMRUDocList.this.fireMruMultiItemEvent(NtMRUDocList.this, true);
                }
                try {
                    // 削除済みの文書を毎回除く
                    NtMRUDocList.this.cleanupDocList();

                    for (ItemBase itembaseitem : docItemList) {
                        // The document id is passed as both the local and the source id, so the
                        // two-way update branch in addOneDocument is skipped and new items are
                        // never two-way. LOCAL sets the open-from flag to false, and the selection
                        // is not changed.
                        NtMRUDocList.this.addOneDocument(itembaseitem.driveId(), itembaseitem.docId(), itembaseitem.docId(), itembaseitem.isReadOnly(), FeedFrom.LOCAL);
                    }
                } finally {
                    if (NtMRUDocList.this.mEventListeners.hasListener()) {
                        NtMRUDocList.this.fireMruMultiItemEvent(NtMRUDocList.this, false);
                    }
                }

                NtMRUDocList.this.save();
            }
        });
    }

    /** 文書の削除 */
    public void removeUsedDoc(String docid) {
	    // save is called even when the id is not found; it writes only if the list is dirty.
	    int docIndex = this.findMruIndex(docid);
	    if (docIndex >= 0) {
	    	mMruList.remove(docIndex);
	    	mDirty = true;
    		if (this.mEventListeners.hasListener()) {
    			this.fireMruItemDeleteEvent(this, docid);
    		}
	    }
	    this.save();
	}

    /** 文書の置き換え */
    public void replaceUsedDoc(String orgDocId, String driveid, String docid, String srcdocid, boolean ro, FeedFrom feedFrom) {
    	int docIndex = this.findMruIndex(orgDocId);
    	if (docIndex < 0) {
    		return;
    	}
    	Item orgDoc = mMruList.get(docIndex);
    	// The lookup id is updated first, so findMruIndex finds the entry under its new id
    	// afterwards.
    	orgDoc._changeDocId(docid);		// index検索用の文書IDも同時に変化しておく
    	boolean laststate = orgDoc.isShareNoteOpenFromSharedDrive();
		// KEEP_CURRENT keeps the stored open-from flag, SDRIVE sets it true and LOCAL sets it
		// false.
		boolean nextstate = (feedFrom == FeedFrom.KEEP_CURRENT)? laststate : (feedFrom == FeedFrom.SDRIVE);
    	if (orgDoc._replace(driveid, docid, srcdocid, ro, nextstate)) {
    		if (this.mEventListeners.hasListener()) {
    			this.fireMruItemStatusChangeEvent(this, orgDoc, true);
    		}
    		mDirty = true;
    	}
    	this.save();
	}

    /** リスト内の項目を移動する */
    public void moveMru(int idxFrom, int idxTo) {
    	// Equal indexes return early, with no event and no save.
    	if (idxFrom == idxTo) {
    		return;
    	}
    	if ((idxFrom < 0) || (idxFrom >= mMruList.size()) || (idxTo < 0) || (idxTo >= mMruList.size()) ) {
    		throw new IndexOutOfBoundsException("NtMRUDocList.moveMru() error. from=" + Integer.toString(idxFrom) + " to=" + Integer.toString(idxTo) + " size=" + Integer.toString(mMruList.size()));
    	}
    	Item item = mMruList.get(idxFrom);
    	// idxTo is an index in the list after removal, e.g. [A,B,C] with move(0,2): removing A
    	// gives [B,C], and inserting at 2 gives [B,C,A].
    	mMruList.remove(idxFrom);
    	mMruList.add(idxTo, item);
		if (this.mEventListeners.hasListener()) {
			this.fireMruItemMoveEvent(this, item, idxFrom, idxTo);
		}
    	mDirty = true;
		this.save();
	}


    /** read write状態を変更する */
    public boolean setReadOnly(Item item, boolean ro) {
    	// Returns true only when the flag actually changes. The status event is sent with
    	// changeContents false, meaning only the read/write state changed.
    	if (item.isReadOnly() != ro) {
    		item._changeRO(ro);
    		if (this.mEventListeners.hasListener()) {
    			this.fireMruItemStatusChangeEvent(this, item, false);
    		}
    		mDirty = true;
    		return true;
    	}
    	this.save();
    	return false;
    }

    /**
     * ドキュメントタイトルの取得。ドキュメントIDに対応するタイトルを取得する
     * @param docItem    ドキュメント文書データアイテム
     * @return        取得できなかった場合はnull 対象文書が　ごみ箱以下にある・削除済みの場合も null
     */
    public String getDocTitle(Item docItem) {
        String driverId;
        // Local and two-way items are looked up by their local id with a null drive; shared-only
        // items use their drive id and document id.
        if (docItem.hasLocalId()) {
            driverId = null;
        } else {
            driverId = docItem.driveId();
        }
        String docId = docItem.docId();

        if (DvmUtil.isInTrashOrDeleted(driverId, docId)) {
        	return null;
        }

        return DvmUtil.getDocTitle(driverId, docId);
    }

    /**
     * ドキュメント情報の取得。ドキュメントIDに対応する情報項目を取得する
     * @param docItem    ドキュメント文書データアイテム
     * @param docInfo    ターゲットデータ アイテム
     * @return        取得できなかった場合はfalse
     */
    public boolean getDocInfo(Item docItem, DocInfo docInfo) {
    	// docInfo is cleared first, so on every false return the caller sees empty strings and
    	// false flags.
    	docInfo.clear();
    	// ごみ箱以下・削除済みの文書は除外
        String driverId;
        if (docItem.hasLocalId()) {
        	driverId = null;
        } else {
        	driverId = docItem.driveId();
        }

        String docId = docItem.docId();
        if (DvmUtil.isInTrashOrDeleted(driverId, docId)) {
        	return false;
        }

        // The document manager is chosen by drive id, null meaning local. A missing manager gives
        // false.
        DvmDocumentManager docMgr = DvmDriveManager.getInstance().getDvmDocumentManager(driverId);
        if (docMgr == null) {
        	return false;
        }
        DvmDocumentMetaDataBean data = docMgr.getDocumentInfo(docId);
        if (data != null) {
	        docInfo.DocId = docItem.docId();
	        docInfo.DocTitle = data.getTitle();
			// 共有データか否か
	        docInfo.IsKindOfShare = data.getContentsMimeType().equals("application/vnd.zenvitec.model.atshare");
			// テンプレートか否か
	        docInfo.IsKindOfTemplate = data.isTemplate();
        } else {
			// 該当するデータ無し
	        return false;
        }
        return true;
    }




	// ========================================================================
    // Persist data

    /** mMruList を再読み込み	*/
    public void reload() {
    	// A reload skips cleanup and clears the current selection.
    	this.load(false);
    }


    /** mMruList を読み込み	*/
    private void load(boolean NeedCleanup) {
        try {
            // Load resets the dirty flag and selection. It skips list entries that are not maps or
            // lack a required key. Any exception is logged and leaves an empty list.
            mDirty = false;
            mCurrentSelection = null;
            mMruList = new ArrayList<Item>(MAX_COUNT + 1);

            List value = NtUserDefaults.getInstance().getListValue("MMjNtMRUDocList");
            if(value != null) {
            	for (Object obj : value) {
            		if (obj instanceof Map) {
	            		Map objv = (Map)obj;
	                	Item doc = Item.fromDictionary(objv);
	                	if (doc != null) {
	                		this.mMruList.add(doc);
	                	}
            		}
				}
            	// 削除済みの文書をリストから除く
            	if (NeedCleanup) {
            		// Cleanup can set mDirty and fire delete events, but load itself does not
            		// save.
            		this.cleanupDocList();
            	}
            }
        } catch (Exception e) {
            CmLog.error(e, "load mru list error.");
            mMruList = new ArrayList<Item>();
        }
    }


    /** mMruList を保存 */
    private void save() {
    	// Nothing is written unless an update has set mDirty; when it is set, the whole list is
    	// rewritten under the same key load reads.
    	if(! this.mDirty) {
    		return;
    	}

        List<Map<String, Object>> listOfCom = new ArrayList<Map<String, Object>>(mMruList.size() +1);
        for (Item item : mMruList) {
            Map<String, Object> dataDic = item.toDictionary();
            if (dataDic != null) {
                listOfCom.add(dataDic);
            }
        }

       NtUserDefaults.getInstance().setValue("MMjNtMRUDocList",listOfCom);
    }


	/** 削除すべきアイテムを除去する */
    private void cleanupDocList() {
    	Item removedDoc = null;
    	int removedMax = 0;
    	boolean contentRemoved = false;
    	// The loop runs from the end toward the start, so removing an entry does not shift the
    	// indexes still to be visited.
    	int idx = mMruList.size() - 1;
	    for (; idx >=0; idx--) {
	    	Item doc = this.getMruAt(idx);

	    	boolean needremove = false;
	    	// Local and two-way items are checked by their local id with a null drive. Two-way
	    	// items are also removed when their drive is hidden or their shared copy is trashed or
	    	// deleted. Shared-only items are checked on their drive only.
	    	if (doc.hasLocalId()) {
	    		needremove = DvmUtil.isInTrashOrDeleted(null, doc.docId());
	    		if (!needremove && doc.has2WayId()) {
	    			// 2-wayの場合は共有ドライブ側の状態でも判定
	    			needremove = DvmUtil.isHiddenDrive(doc.driveId()) || DvmUtil.isInTrashOrDeleted(doc.driveId(), doc.srcDocId());
	    		}
	    	} else {
	    		needremove = DvmUtil.isHiddenDrive(doc.driveId()) || DvmUtil.isInTrashOrDeleted(doc.driveId(), doc.docId());
	    	}

			if (needremove) {
				removedDoc = doc;
				removedMax++;
				this.mMruList.remove(idx);
				contentRemoved = true;
			}
	    }
	    // 複数削除した場合は文書IDなしで通知
	    if (contentRemoved) {
	    	mDirty = true;
	    	if (this.mEventListeners.hasListener()) {
				this.fireMruItemDeleteEvent(this, removedMax == 1? removedDoc.docId() : null);
			}
	    }
	}

	/** 最大数に達している場合は末尾のアイテムを除去する */
    private void removeLeastImportantItem() {
    	// Below MAX_COUNT nothing is removed. At 21 entries the one at index 20 is dropped, and
    	// the following insert brings the count back to 21.
    	if (this.mMruList.size() < MAX_COUNT) {
    		return;
    	}
	    int idxRemoved = this.mMruList.size() -1;
	    Item removedFile = this.mMruList.get(idxRemoved);
		this.mMruList.remove(idxRemoved);
		if (this.mEventListeners.hasListener()) {
			this.fireMruItemDeleteEvent(this, removedFile.docId());
		}
    	mDirty = true;
    }

    /**
     * 一つのアイテムを登録。 ある場合は操作情報更新
     * @param driveid        ローカルの場合は null
     * @param docid
     * @param srcdocid        2-wayかローカルでの動作かを判断
     */
    private Item addOneDocument(String driveid, String docid, String srcdocid, boolean readonly, FeedFrom feedFrom) {
		// 文書IDで検索し、見つからなければ共有ドライブ上の文書IDで検索
		int docIndex = this.findMruIndex(docid);
		// The search by source id runs only for shared-drive calls, so a local call never matches
		// an entry by its source id.
		if ((docIndex < 0) && (driveid != null)) {
			docIndex = this.findMruIndexBySrcid(srcdocid);
		}
		if (docIndex >= 0) {
			Item orgdoc = this.getMruAt(docIndex);
	    	// The ids are updated only for a two-way call, where the drive id is set and the two
	    	// ids differ.
	    	if ((driveid != null) && (docid != null) && (srcdocid != null) && (!docid.equals(srcdocid))) {
	    		// 2-way update
	    		if (orgdoc._changeDocId(docid)) {
		    		mDirty = true;
	    		}

	    		if (orgdoc._changeSrcDocId(driveid, srcdocid)) {
		    		mDirty = true;
	    		}
	    	}
	    	// A found entry keeps its position in the list. A read-only change fires a status
	    	// event, while an open-from change only marks the list dirty. KEEP_CURRENT skips both.
	    	if (feedFrom != FeedFrom.KEEP_CURRENT) {
		    	if (orgdoc._changeRO(readonly)) {
		    		if (this.mEventListeners.hasListener()) {
		    			this.fireMruItemStatusChangeEvent(this, orgdoc, false);
		    		}
		    		mDirty = true;
		    	}
		    	if (orgdoc._changeOpenFromState(feedFrom == FeedFrom.SDRIVE)) {
		    		mDirty = true;
		    	}
	    	}

	    	return orgdoc;

		} else {
        	// 新規追加
		    if (mMruList.size() >= MAX_COUNT) {
		    	this.removeLeastImportantItem();
		    }
	    	// A new entry is inserted at the front. Its open-from flag is true only for SDRIVE.
	    	Item newdoc = new Item(driveid, docid, srcdocid, readonly, (feedFrom == FeedFrom.SDRIVE));

	        mMruList.add(0, newdoc);
	        if (this.mEventListeners.hasListener()) {
				this.fireMruItemAppendEvent(this, newdoc);
			}

	    	mDirty = true;
	    	return newdoc;
		}
    }

    //---------------------------------------------------------------------------------
    /** 文書リスト	*/
    private List<Item> mMruList;

    /** 選択中の文書	*/
    private Item mCurrentSelection;

}
