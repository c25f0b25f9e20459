/*
 * Connects text models to a generic find framework by carrying text locations inside
 * NtTextSearchPosition objects tagged with model type "$text". A start point holds a TextPosition
 * under textPosition, and a found or highlighted match holds a TextRange under textRange.
 * searchNext and searchPrev take a start point and return a match, and positionInRange turns a
 * match back into a start point for the next call. The begin, end and current-selection methods
 * supply the first start point. Selection and highlight changes are written to the model and then
 * to the UnTextUnit controller that the current NtEditorWindowController document maps to the
 * model.
 */
package com.zenvitec.un.text;

import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.INtTextSearchInUnitModelProvider;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtTextSearchPosition;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.util.ArrayList;
import java.util.List;

public class NtTextSearchInTextUnitModelProvider implements
		INtTextSearchInUnitModelProvider {

	/**
	 * Key under which start points (TextPosition) are stored; positions holding only a range are
	 * not usable as start points.
	 */
	public static final String MMJNT_TEXTSEARCH_KEY_TEXTPOSITION = "textPosition";
	/**
	 * Key under which match and highlight results (TextRange) are stored.
	 */
	public static final String MMJNT_TEXTSEARCH_KEY_TEXTRANGE = "textRange";
	
	@Override
	public List<String> useModelTypes() {
		
		// Builds a new single-element list on each call; every model-type check in this class
		// compares against it.
		List<String> list = new ArrayList<String>();
		list.add("$text");
		
		return list;
	}

	@Override
	public NtTextSearchPosition searchNext(IModel model, String target, SearchWordUtil.CompareOptionType compareOption, NtTextSearchPosition position,
			NtTextSearchType type) {

		// Any model that is not a TextModel yields null, meaning no match.
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return null;
		}
		
		// A position tagged with another model type is discarded, so the search falls back to the
		// beginning of the document; the same happens when the position carries a range instead of
		// a TextPosition.
		if (position != null) {
			String modelType = position.getModelType();
			if (modelType == null || (useModelTypes().contains(modelType)) == false) {
				position = null;
			}
		}
		TextPosition from = null;
		if (position != null) {
			Object posInfo = position.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
			if (posInfo != null && (posInfo instanceof TextPosition)) {
				from = (TextPosition) posInfo;
			}
		}
		if (from == null) {
			from = textModel.beginningOfDocument();
		}
		
		// A null result means no match from this point. A match is returned as a range, not a
		// start point, so callers pass it through positionInRange before searching again.
		TextRange resultRange = SearchWordUtil.searchForward(textModel.getStringWsArrayObject(), target, from, compareOption);

		NtTextSearchPosition result = null;
		if (resultRange != null) {
			// 結果を返却
			result = new NtTextSearchPosition();
			result.setModelType("$text");
			result.setPosInfo(resultRange, MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		}
		
		return result;
	}

	@Override
	public NtTextSearchPosition searchPrev(IModel model, String target,
			SearchWordUtil.CompareOptionType compareOption, 
			NtTextSearchPosition position,
			final NtTextSearchType type) {
		// Mirrors searchNext, except that the default start is the end of the document and the
		// search runs backward.
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return null;
		}
		
		if (position != null) {
			String modelType = position.getModelType();
			if (modelType == null || (useModelTypes().contains(modelType)) == false) {
				position = null;
			}
		}
		TextPosition from = null;
		if (position != null) {
			Object posInfo = position.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
			if (posInfo != null && (posInfo instanceof TextPosition)) {
				from = (TextPosition) posInfo;
			}
		}
		if (from == null) {
			from = textModel.endOfDocument();
		}
		
		// A null result means no match before the start point.
		TextRange resultRange = SearchWordUtil.searchBackward(textModel.getStringWsArrayObject(), target, from, compareOption);

		NtTextSearchPosition result = null;
		if (resultRange != null) {
			// 結果を返却
			result = new NtTextSearchPosition();
			result.setModelType("$text");
			result.setPosInfo(resultRange, MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		}
		return result;
	}

	@Override
	public NtTextSearchPosition searchBeginPosition(IModel model) { // 指定されたモデルの先頭位置
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return null;
		}
		
		// The start point for a forward pass over the whole model.
		NtTextSearchPosition result = new NtTextSearchPosition();
		result.setModelType("$text");
		result.setPosInfo(textModel.beginningOfDocument(), MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		
		return result;
	}

	@Override
	public NtTextSearchPosition searchEndPosition(IModel model) { // 指定されたモデルの最終位置
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return null;
		}

		NtTextSearchPosition result = new NtTextSearchPosition();
		result.setModelType("$text");
		// The start point for a backward pass over the whole model.
		result.setPosInfo(textModel.endOfDocument(), MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		
		return result;
	}

	@Override
	public NtTextSearchPosition searchCurrentPosition(IModel model, boolean isNext) { // 指定されたモデルのカレント位置(選択位置：先に検索開始する位置)
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return null;
		}
		
		// With no selection there is no current position, and the method returns null.
		TextRange selectedRange = textModel.getSelectedTextRange();
		if (selectedRange == null) {
			return null;
		}
		
		TextPosition pos = null;
		// A collapsed caret starts at its end. For a real selection, a forward search starts one
		// position after the normalized start, and a backward search starts one position before
		// its end. For example, a selection of [5,8) starts forward at 6 and backward at 7, so the
		// selected text is not matched again at its own start or end. A null from
		// positionFromPosition ends with null.
		if (selectedRange.isEmpty() == true) {
			pos = selectedRange.getEnd();
		} else {
			TextRange normalizedRange = selectedRange.getNormalizedTextRange();
			if (isNext) {
				pos = textModel.positionFromPosition(normalizedRange.getStart(), 1);
			} else {
				pos = textModel.positionFromPosition(normalizedRange.getEnd(), -1);
			}
		}
		if (pos == null) {
			return null;
		}
		// 結果を返却
		NtTextSearchPosition result = new NtTextSearchPosition();
		result.setModelType("$text");
		result.setPosInfo(pos, MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		
		return result;
	}

	@Override
	public NtTextSearchPosition positionInRange(NtTextSearchPosition range, boolean isNext) { // 与えられた範囲内の始点もしくは終点の位置を返す。
		// Turns a match into the next start point. The value is a new TextPosition built from the
		// range's end (forward) or start (backward), so later searches continue past the current
		// match in that direction.
		if (range == null) {
			return null;
		}
		
		String modelType = range.getModelType();
		if (modelType == null || (useModelTypes().contains(modelType)) == false) {
			return null;
		}

		TextRange textRange = null;
		Object posInfo = range.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		if (posInfo != null && (posInfo instanceof TextRange)) {
			textRange = (TextRange) posInfo;
		}
		if (textRange == null) {
			return null;
		}
		
		TextPosition pos = null;
		if (isNext) {
			pos = new TextPosition(textRange.getEnd()); 
		} else {
			pos = new TextPosition(textRange.getStart()); 
		}
		if (pos == null) {
			return null;
		}
		
		// 結果を返却
		NtTextSearchPosition result = new NtTextSearchPosition();
		result.setModelType("$text");
		result.setPosInfo(pos, MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		
		return result;
	}

	@Override
	public void setSelectedRange(IModel model, NtTextSearchPosition range) {
		
		// A range with a foreign model type leaves the selection unchanged. A null range, or one
		// without a TextRange, passes null to setSelectedTextRange.
		TextRange textRange = null;
		if (range != null) {
			String modelType = range.getModelType();
			if (modelType == null || (useModelTypes().contains(modelType)) == false) {
				return;
			}
			Object posInfo = range.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
			if (posInfo != null && (posInfo instanceof TextRange)) {
				textRange = (TextRange) posInfo;
			}
			if (textRange == null) {
				textRange = null;
			}
		}
		
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return;
		}
		
		// モデルを保持しているUnitControllerを取得する
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		if (windowController == null) {
			return;
		}
		NtDocument doc = windowController.getDocument();
		if (doc == null) {
			return;
		}
		DfController controller = doc.getControllerOf(model);
		if (controller == null) {
			return;
		}
		UnTextUnit unitCtrlText = (controller instanceof UnTextUnit) 
				? (UnTextUnit) controller : null;
		if (unitCtrlText != null) {
			// コントローラの選択範囲を更新
			unitCtrlText.setSelectedTextRange(textRange);
			// Called after the selection has changed, so that it works with the new range.
			unitCtrlText.checkVisibleCursor();
		}
	}

	@Override
	public int highlightText(IModel model, String target, SearchWordUtil.CompareOptionType compareOption, NtTextSearchType type) {
		
		// Returns the match count reported by the controller's updateSearchResult, or 0 when the
		// model is not text or the controller chain cannot be resolved.
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return 0;
		}
		
		// モデルを保持しているUnitControllerを取得する
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		if (windowController == null) {
			return 0;
		}
		NtDocument doc = windowController.getDocument();
		if (doc == null) {
			return 0;
		}
		DfController controller = doc.getControllerOf(model);
		if (controller == null) {
			return 0;
		}
		UnTextUnit unitCtrlText = (controller instanceof UnTextUnit) 
				? (UnTextUnit) controller : null;
		int match = 0;
		if (unitCtrlText != null) {
			// コントローラの検索結果を更新
			match = unitCtrlText.updateSearchResult(target, compareOption);
		}
		return match;
	}

	@Override
	public boolean hasHighlightText(IModel model) {

		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null) {
			return false;
		}
		
		boolean result = false;
		List<TextRange> matchList = textModel.getSearchResults();
		// True only when the model holds at least one search result; a null list counts as none.
		if (matchList != null && matchList.size() > 0) {
			result = true;
		}
		return result;
	}

	@Override
	public void setHighlightTextRange(IModel model, NtTextSearchPosition range) {
		// ハイライト範囲を設定する。
		TextRange textRange = null;
		// A foreign model type returns early, while a null range or one without a TextRange clears
		// the highlight.
		if (range != null) {
			String modelType = range.getModelType();
			if (modelType == null || (useModelTypes().contains(modelType)) == false) {
				return;
			}
			Object posInfo = range.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
			if (posInfo != null && (posInfo instanceof TextRange)) {
				textRange = (TextRange) posInfo;
			}
			if (textRange == null) {
				textRange = null;
			}
		}
		
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null ) {
			return;
		}
		
		// The model's search results are replaced with at most this one range, before the
		// controller lookup, so the model changes even when no controller is found to redraw.
		if (textRange == null) {
			textModel.setSearchResults(null);
		} else {
			List<TextRange> matchList = new ArrayList<TextRange>();
			matchList.add(textRange);
			textModel.setSearchResults(matchList);
		}
		
		// モデルを保持しているUnitControllerを取得する
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		if (windowController == null) {
			return;
		}
		NtDocument doc = windowController.getDocument();
		if (doc == null) {
			return;
		}
		DfController controller = doc.getControllerOf(model);
		if (controller == null) {
			return;
		}
		UnTextUnit unitCtrlText = (controller instanceof UnTextUnit) 
				? (UnTextUnit) controller : null;
		if (unitCtrlText != null) {
			// コントローラを再描画する
			unitCtrlText.setNeedsDisplayFrom(null);
		}
	}

	@Override
	public NtTextSearchPosition lastHighlightTextRange(IModel model) { // 最後にハイライトされた範囲を返す。
		TextModel textModel = null;
		if (model instanceof TextModel) {
			textModel = (TextModel) model;
		}
		if (textModel == null) {
			return null;
		}
		TextRange textRange = null;
		List<TextRange> matchList = textModel.getSearchResults();
		if (matchList == null) {
			return null;
		}
		int count = matchList.size();
		if (count <= 0) {
			return null;
		}
		// Takes the final element of the model's list, for example index 2 when there are three
		// results; an empty list or a null entry yields null.
		textRange = matchList.get(count - 1);
		if (textRange == null) {
			return null;
		}
		
		// 検索結果を作成する
		NtTextSearchPosition result = null;
		if (textRange != null) {
			result = new NtTextSearchPosition();
			result.setModelType("$text");
			result.setPosInfo(textRange, MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		}
		
		return result;
	}

	@Override
	public boolean isEqualToPosition(NtTextSearchPosition pos1, NtTextSearchPosition pos2) { // 2つのポジションが同じか。
		// Two identical references, including two nulls, are equal without further checks.
		if (pos1 == pos2) {
			return true;
		}
		if (pos1 == null || pos2 == null) {
			return false;
		}
		String modelType1 = pos1.getModelType();
		String modelType2 = pos2.getModelType();
		
		List<String> useModels = useModelTypes();
		
		if (modelType1 == null ||
				(useModels.contains(modelType1)) == false) {
			return false;
		}
		if (modelType2 == null ||
				(useModels.contains(modelType2)) == false) {
			return false;
		}
		
		TextPosition posInfo1 = null;
		Object otherPosInfo = pos1.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		if (otherPosInfo != null && (otherPosInfo instanceof TextPosition)) {
			posInfo1 = (TextPosition) otherPosInfo;
		}
		TextPosition posInfo2 = null;
		otherPosInfo = pos2.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTPOSITION);
		if (otherPosInfo != null && (otherPosInfo instanceof TextPosition)) {
			posInfo2 = (TextPosition) otherPosInfo;
		}
		TextRange rangeInfo1 = null;
		otherPosInfo = pos1.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		if (otherPosInfo != null && (otherPosInfo instanceof TextRange)) {
			rangeInfo1 = (TextRange) otherPosInfo;
		}
		TextRange rangeInfo2 = null;
		otherPosInfo = pos2.getPosInfo(MMJNT_TEXTSEARCH_KEY_TEXTRANGE);
		if (otherPosInfo != null && (otherPosInfo instanceof TextRange)) {
			rangeInfo2 = (TextRange) otherPosInfo;
		}
		
		// Two start points are compared with compareTo, and two matches with isEqualToRange. A
		// start point compared with a match, or a pair with neither kind of info, is never equal.
		boolean result = false;
		if (posInfo1 != null && posInfo2 != null) {
			result = (posInfo1.compareTo(posInfo2) == 0);
		} else if (rangeInfo1 != null && rangeInfo2 != null) {
			result = rangeInfo1.isEqualToRange(rangeInfo2);
		}
		
		return result;
	}
	
	// ハイライト部分にフォーカスが当てられない状況か
	// ひとつでも該当する場合はここでtrueをあたえる
	@Override
	public boolean highlightNotCanFocus(NtUnitController unit) {

		// True only for an UnTextUnit that is locked for shared editing or is not
		// owner-and-editable; any other unit type returns false.
		UnTextUnit unitController =	(unit instanceof UnTextUnit) ? (UnTextUnit) unit : null;
		return (unitController != null && (unitController.isLockingShareEditing() || !unitController.isOwnerAndEditability()));
	}
	
	// ハイライトのみになる場合か（フォーカスをあてられなくてもハイライトは表示する場合はここでtrueを返す）
	@Override
	public boolean alwaysHightlightOnly() {
		// Highlights in text units are never shown without focus.
		return false;
	}

}
