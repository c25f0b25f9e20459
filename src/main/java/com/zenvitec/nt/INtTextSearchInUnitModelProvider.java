/*
 * Declares how text search runs inside one kind of unit model. A provider names the unit types it
 * serves and gives begin, end and current positions. It steps forward or back to the next match of
 * a search text under compare options and a view mode, and it highlights or selects ranges.
 * NtTextSearchType carries that view mode as a fixed int code.
 */
package com.zenvitec.nt;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.SearchWordUtil;

import java.util.List;

public interface INtTextSearchInUnitModelProvider {

	List<String> useModelTypes();//unit type

	NtTextSearchPosition searchBeginPosition(IModel model);
	NtTextSearchPosition searchEndPosition(IModel model);
	NtTextSearchPosition searchCurrentPosition(IModel model, boolean isSearchNext);
	NtTextSearchPosition searchNext(IModel model, final String findText, SearchWordUtil.CompareOptionType options, NtTextSearchPosition currentPosition, NtTextSearchType viewMode);
	NtTextSearchPosition searchPrev(IModel model, final String findText, SearchWordUtil.CompareOptionType options, NtTextSearchPosition currentPosition, NtTextSearchType viewMode);

	NtTextSearchPosition lastHighlightTextRange(IModel model);
	NtTextSearchPosition positionInRange(NtTextSearchPosition currentPosition, boolean isSearchNext);

	boolean alwaysHightlightOnly();
	boolean hasHighlightText(IModel model);

	int highlightText(IModel model, String highlightText, SearchWordUtil.CompareOptionType options, NtTextSearchType viewMode);

	void setHighlightTextRange(IModel model, NtTextSearchPosition position);

	void setSelectedRange(IModel model, NtTextSearchPosition position);

	/**
	 * @param position_1
	 * @param position_2
	 * @return 同じ位置の場合 true
	 */
	boolean isEqualToPosition(NtTextSearchPosition position_1, NtTextSearchPosition position_2);
	
	/**
	 * 検索結果がhighlightのみ
	 * @param unit
	 * @return highlightのみの場合 true
	 */
	boolean highlightNotCanFocus(NtUnitController unit);
	
	/**
	 * NtTextSearchType
	 */
	public static enum NtTextSearchType {
		/**
		 * The codes 1, 2 and 3 are what toIntValue returns and what fromIntValue maps back to a
		 * constant.
		 */
		NtTextSearchType_EditMode(1), // 編集モード
		NtTextSearchType_ViewMode(2), // 閲覧モード
		NTTextSEarchType_Cabinet(3); // キャビネット

		NtTextSearchType(int n){
			_value = n;
		}

		/**
		 * Scans the constants in order. An int with no match, such as 4, yields null, so callers
		 * must check the result.
		 */
		static public NtTextSearchType fromIntValue(int value){
			for(NtTextSearchType e : values()){
				if(e.toIntValue() == value){
					return e;
				}
			}
			return null;
		}

		public int toIntValue(){
			return _value;
		}
		
		private int _value;
	}
}
