/*
 * Decides whether page controllers may be purged by keeping a short list of recently activated
 * page model IDs. Activating a page moves its ID to the tail, or adds it and drops the head once
 * the list is full. A page is a purge target only if it is not the owner's current page, every
 * installed checker allows it, and its ID is not in the list.
 */
package com.zenvitec.df.controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PurgeManager {

    private static final int RELEASE_MAX_PAGES = 3;
    private static final int DEBUG_MAX_PAGES = 3;


    
    private DfNoteController _owner;
    /**
     * Model IDs ordered oldest first and newest last, never more than _maxSize entries.
     */
    private List<Integer> _lru_list;
    private List<IPurgeableChecker> _purgeableCheckers;
    /**
     * Capacity of the list, set from RELEASE_MAX_PAGES, which is 3.
     */
    private int _maxSize;
    
	public PurgeManager(DfNoteController owner) {
		_owner = owner;
		_lru_list = new LinkedList<Integer>();
		_purgeableCheckers = new ArrayList<IPurgeableChecker>();
		_maxSize = RELEASE_MAX_PAGES;
    }
	
	
	public void onPageActivate(DfPageController page) {
        if(page != null) {
            int modelID = page.getModel().getModelID();
            int pos = _lru_list.indexOf(modelID);
            
            //既に最後ならなにもしない
            if(_lru_list.size() != 0 && (pos == _lru_list.size()-1)) {
                return;
            }
            
            if(pos >= 0) { // 存在ずみ
                _lru_list.remove(pos); // 末尾に持っていく
                _lru_list.add(modelID);
            }
            else { // 新規
                // With [5, 7, 9] and a maximum of 3, activating 11 gives [7, 9, 11]; activating 7
                // instead gives [5, 9, 7].
                if(_lru_list.size() >= _maxSize) { // 最大数に到達済なら先頭を降ろす
                    _lru_list.remove(0);
                }
                _lru_list.add(modelID);
            }
        }
	}

	public void onPageRestoreCancelled(DfPageController page) {
		int modelID = page.getModelID();
		// The Integer cast selects remove(Object), so the ID value is removed rather than the
		// element at that index.
		_lru_list.remove((Integer)modelID);
	}

    public void installPurgeableChecker(IPurgeableChecker checker) {
        _purgeableCheckers.add(checker);
    }
    
    public void uninstallPurgeableChecker(IPurgeableChecker checker) {
    	_purgeableCheckers.remove(checker);
    }
    
	public boolean isPurgeTarget(DfPageController page) {
		if(page == null) {
			return false;
		}

		// カレントページはパージ対象に含めない
		if(_owner.getCurrentPageIndex() == _owner.getPageIndex(page)) {
			return false;
		}
		
		// 追加されているパージチェッカーに聞く
		for(IPurgeableChecker checker : _purgeableCheckers) {
			if(!checker.isPurgeable(page)) {
				return false;
			}
		}
		
		// 判定する
		int modelID = page.getModel().getModelID();
		if(_lru_list.indexOf(modelID) < 0) {
			return true;
		}
		else {
			return false;	
		}	
	}


	public void onMemoryWarning() {
		// After the list is emptied, every non-current page that the checkers allow becomes a
		// purge target.
		_lru_list.clear();
	}



	public void destroy() {
	}



	public interface IPurgeableChecker {
		public boolean isPurgeable(DfPageController page);
	}
}
