/*
 * Searches text that is a sequence of text segments and stroke segments for a pattern, picks the
 * next or previous text model to search in the model tree, and moves the editor to a found range.
 * searchForward and searchBackward use a Boyer-Moore-Horspool style skip table. They step over
 * positions produced by the private move helpers, where each stroke segment counts as one position
 * and reads as '\0'. The tree walkers visit models in pre-order (next) or reverse order (prev),
 * wrap around, and stop once they get back to the start model. The visible-layer walkers pass each
 * candidate's page to an UnTextSearchContext, which temporarily restores one page at a time and
 * overrides its layer visibility until endContext is called. changeCurrentPageAndSetFocus switches
 * page if needed, either focuses the text unit with the range selected or marks the range as a
 * search result, and ends in processAfterSearchText.
 */
package com.zenvitec.un.text;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.mutable.MutableChar;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.Model;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtSearchTextWordChangeEventContext;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchWordUtil {
	/**
	 * None compares characters exactly. NoCase folds only the ASCII letters a to z onto A to Z
	 * before comparing, so any other letter, including full-width ones, still compares exactly.
	 */
	public static enum CompareOptionType {
		None,
		NoCase
	}

	/**
	 * パターンの前後の空白を除去して返す。除去後が空なら元のパターンを返す
	 * @param patternText
	 * @return
	 */
	public static String trimmingPatternText(String patternText) {
		// 無駄な空白を除外してみる
		String trimedPatternText = patternText != null ? patternText.trim() : null;
		// A whitespace-only pattern trims to empty, so the untrimmed pattern is returned instead:
		// "  ab " gives "ab", while "   " stays "   " and is searched as spaces. A null pattern
		// stays null.
		if (trimedPatternText != null && trimedPatternText.length() > 0) {
			return trimedPatternText;
		}
		return patternText;
	}

	private static boolean isEqualCharacterCode(char c1, char c2, CompareOptionType compareOption) {
		// 大文字と小文字の区別をしない場合
		if (CompareOptionType.NoCase == compareOption) {
			// 小文字を大文字に変換
			if ('a' <= c1 && c1 <= 'z') {
				// Adding 'A' - 'a' (-32) through a compound assignment narrows back to char, so
				// 'b' (98) becomes 'B' (66). Characters outside a to z are left as they are.
				c1 += 'A' - 'a';
			}
			if ('a' <= c2 && c2 <= 'z') {
				c2 += 'A' - 'a';
			}
		}

		return c1 == c2;
	}

	/**
	 * 前向き検索
	 * パターン末尾から照合し、不一致時はスキップテーブルに従ってジャンプする
	 */
	public static TextRange searchForward(StringWithStrokesArray stringWsArray, String pattern, TextPosition startPosition, CompareOptionType compareOption) {
		String patternText = trimmingPatternText(pattern);
		int patternLength = patternText.length();
		TextRange resultRange = null;
		// Only the empty string reaches this, since a whitespace-only pattern comes back untrimmed
		// and non-empty.
		if (patternLength <= 0) {
			return null;
		}

		// スキップテーブル作成(末尾の文字を除く各文字の末尾からの距離)
		Map<Character, Integer> skipTable = new HashMap<Character, Integer>();
		int lastIndex = patternLength - 1;
		// Each character except the last maps to its distance from the pattern end. A later
		// occurrence overwrites an earlier one, so the smallest distance wins: "abca" gives a=3,
		// b=2, c=1. A text character missing from the table allows a full pattern-length shift.
		for (int i = 0; i < lastIndex; i++) {
			char code = patternText.charAt(i);
			skipTable.remove(code);
			skipTable.put(code, patternLength - i - 1);
		}

		// A start on a stroke segment moves to offset 0 of the next text segment, so the first
		// alignment begins on text. If no text segment follows, this is null, every later position
		// is null too, and the method returns null.
		TextPosition searchStartPosition = forwardTextPosition(stringWsArray, startPosition);
		// checkPosition is where the last pattern character is compared for the current alignment.
		// It becomes null once the alignment would reach or pass the end of the array, which ends
		// the outer loop without a match.
		TextPosition checkPosition = moveTextForwardPosition(stringWsArray, searchStartPosition, lastIndex);
		char targetCode = '\0';
		while (checkPosition != null) {
			int patternIndex = lastIndex;
			while (patternIndex >= 0) {
				// Reads the character at checkPosition itself; a stroke segment or a position past
				// the last segment reads as '\0', so strokes inside a candidate break the match.
				targetCode = getCharactorWithForwardOffset(stringWsArray, checkPosition, 0);
				if (!isEqualCharacterCode(targetCode, patternText.charAt(patternIndex), compareOption)) {
					break;
				}
				// When the first pattern character matches, checkPosition has walked back to where
				// the match starts, so the range runs patternLength positions forward from there.
				if (patternIndex == 0) {
					// 全文字一致
					resultRange = getTextRange(stringWsArray, checkPosition, patternLength);
					break;
				}
				patternIndex--;
				checkPosition = moveTextBackwardPosition(stringWsArray, checkPosition, 1);
				// compareTo returning 1 means searchStartPosition lies after checkPosition, so the
				// comparison has walked left of the search start. The alignment is then treated as
				// a mismatch on '\0', and the shift below is taken from the search start.
				if (1 == searchStartPosition.compareTo(checkPosition)) {
					// 検索開始位置より前に戻ってしまった場合
					checkPosition = searchStartPosition;
					targetCode = '\0';
					break;
				}
			}

			if (resultRange != null) {
				return resultRange;
			}

			// The shift starts from the mismatch position, not the alignment end. A text character
			// missing from the table moves a whole pattern length. Otherwise the move is the
			// larger of its table distance and matchedShift, the number of characters compared so
			// far (matched ones plus the mismatch). In plain text this puts the next alignment at
			// least one position further right.
			Integer skip = skipTable.get(targetCode);
			if (skip == null) {
				checkPosition = moveTextForwardPosition(stringWsArray, checkPosition, patternLength);
			} else {
				// Example: pattern "abc" on "xxabc". The first alignment ends at index 2 ('a'),
				// which fails against 'c'. patternIndex is 2, so matchedShift is 1 and skip(a) is
				// 2, and the check moves to index 4. There "c", "b" and "a" match right to left,
				// and the range starts at index 2.
				int matchedShift = patternLength - patternIndex;
				if (skip > matchedShift) {
					checkPosition = moveTextForwardPosition(stringWsArray, checkPosition, skip);
				} else {
					checkPosition = moveTextForwardPosition(stringWsArray, checkPosition, matchedShift);
				}
			}
		}

		// Reached only after checkPosition becomes null with no match, so this is always null
		// here.
		return resultRange;
	}

	/**
	 * 後向き検索
	 * パターン先頭から照合し、不一致時はスキップテーブルに従って前方へジャンプする
	 */
	public static TextRange searchBackward(StringWithStrokesArray stringWsArray, String pattern, TextPosition startPosition, CompareOptionType compareOption) {
		// Mirrors searchForward. The pattern is aligned to end just before startPosition, compared
		// left to right, and alignments move toward the start of the array.
		String patternText = trimmingPatternText(pattern);
		int patternLength = patternText.length();
		TextRange resultRange = null;
		if (patternLength <= 0) {
			return null;
		}

		// スキップテーブル作成(先頭の文字を除く各文字の先頭からの距離)
		Map<Character, Integer> skipTable = new HashMap<Character, Integer>();
		int lastIndex = patternLength - 1;
		// Each character except the first maps to its index from the pattern start. The loop runs
		// from the end, so an earlier occurrence overwrites a later one and the smallest index
		// wins: "abcb" gives b=1, c=2.
		for (int i = lastIndex; i >= 1; i--) {
			char code = patternText.charAt(i);
			skipTable.remove(code);
			skipTable.put(code, i);
		}

		// Fewer than patternLength positions lie before startPosition, so no match can fit.
		if (moveTextBackwardPosition(stringWsArray, startPosition, patternLength) == null) {
			return null;
		}

		// searchEndPosition is the last position before startPosition, moved back onto text if it
		// falls on a stroke segment. A match must end at or before it, so text at and after
		// startPosition is never searched.
		TextPosition searchEndPosition = backwardTextPosition(stringWsArray, moveTextBackwardPosition(stringWsArray, startPosition, 1));
		// checkStartPosition is where the first pattern character is compared for the current
		// alignment.
		TextPosition checkStartPosition = moveTextBackwardPosition(stringWsArray, searchEndPosition, lastIndex);
		char targetCode = '\0';
		while (checkStartPosition != null) {
			TextPosition checkPosition = checkStartPosition;
			int patternIndex = 0;
			while (patternIndex < patternLength) {
				targetCode = getCharactorWithForwardOffset(stringWsArray, checkPosition, 0);
				if (!isEqualCharacterCode(targetCode, patternText.charAt(patternIndex), compareOption)) {
					break;
				}
				if (patternIndex == lastIndex) {
					// 全文字一致
					resultRange = getTextRange(stringWsArray, checkStartPosition, patternLength);
					break;
				}
				patternIndex++;
				checkPosition = moveTextForwardPosition(stringWsArray, checkPosition, 1);
				// compareTo returning 1 means checkPosition has gone past searchEndPosition; that
				// alignment is treated as a mismatch on '\0'.
				if (1 == checkPosition.compareTo(searchEndPosition)) {
					// 検索終端位置を越えてしまった場合
					checkPosition = searchEndPosition;
					targetCode = '\0';
					break;
				}
			}

			// Stops after a match, or when the alignment already starts at the first position of
			// the array, since no earlier alignment is left to try.
			if (resultRange != null || moveTextBackwardPosition(stringWsArray, checkStartPosition, 1) == null) {
				return resultRange;
			}

			// The shift goes back from the mismatch position by the larger of the character's
			// table index and patternIndex + 1 (the characters compared so far), or by a whole
			// pattern length when the character is missing from the table. A null result means the
			// alignment would start before the array, which ends the loop with null.
			Integer skip = skipTable.get(targetCode);
			if (skip == null) {
				checkStartPosition = moveTextBackwardPosition(stringWsArray, checkPosition, patternLength);
			} else {
				// Example: pattern "abc" on "abcxx", searched back from the end. The first
				// alignment starts at index 2 ('c'), which fails against 'a'. skip(c) is 2 and
				// matchedShift is 1, so the next alignment starts at index 0, where "abc" matches.
				int matchedShift = patternIndex + 1;
				if (skip > matchedShift) {
					checkStartPosition = moveTextBackwardPosition(stringWsArray, checkPosition, skip);
				} else {
					checkStartPosition = moveTextBackwardPosition(stringWsArray, checkPosition, matchedShift);
				}
			}
		}

		return resultRange;
	}

	/**
	 * 選択範囲から検索開始位置を取得
	 */
	public static TextPosition getSearchStartPos(TextModel textModel, boolean directionForward) {
		TextRange selectedRange = textModel.getSelectedTextRange();
		TextPosition startPos;
		// With only a caret, the search starts at the caret.
		if (selectedRange.isEmpty()) {
			startPos = selectedRange.getEnd();
		} else {
			// With a selection, the forward search starts one position after its start and the
			// backward search one position before its end. The selected match is therefore not
			// found again, while a match that overlaps it still can be.
			TextRange normalizedRange = selectedRange.getNormalizedTextRange();
			startPos = directionForward ? textModel.positionFromPosition(normalizedRange.getStart(), 1)
					: textModel.positionFromPosition(normalizedRange.getEnd(), -1);
		}
		return startPos;
	}

	public static TextModel getNextTextModel(IModel startModel) {
		// The model manager's root bounds the walk and is the point where it wraps round.
		IModel knownRoot = startModel.getModelManager().getRootModel();
		return getNextTextModel(startModel, knownRoot);
	}

	/**
	 * 連続検索用 : 次に現れるTextModelを取得
	 * @param startModel
	 * @return
	 */
	public static TextModel getNextTextModel(IModel startModel, IModel rootModel) {
		IModel toSearch = startModel;
		// Walks the tree in pre-order, wrapping through the root, and returns the first text model
		// that belongs to the current edit state. startModel is itself checked last, on the step
		// that brings the walk back to it; if it fails too, the result is null.
		do {
			toSearch = getNextModel(toSearch, rootModel);
			if (toSearch instanceof TextModel) {
				if (belongCurrentEditState(toSearch)) {
					return (TextModel)toSearch;
				}
			}
		} while (toSearch != startModel);

		return null;
	}

	/**
	 * 連続検索用 : 次に現れるTextModelを取得。
	 * 非表示のレイヤーに含まれるテキストはスキップする。
	 * @param startModel
	 * @param currentDocument
	 * @return
	 */
	public static TextModel getNextTextModelVisibleLayer(IModel startModel, NtDocument currentDocument, UnTextSearchContext searchContext) {
		// The model manager's root is used as the wrap point of the walk.
		IModel knownRoot = startModel.getModelManager().getRootModel();
		return getNextTextModelVisibleLayer(startModel, knownRoot, currentDocument, searchContext);
	}

	/**
	 * 連続検索用 : 次に現れるTextModelを取得。
	 * 非表示のレイヤーに含まれるテキストはスキップする。
	 * @param startModel
	 * @param currentDocument
	 * @return
	 */
	public static TextModel getNextTextModelVisibleLayer(IModel startModel, IModel rootModel, NtDocument currentDocument, UnTextSearchContext searchContext) {
		IModel toSearch = startModel;

		// Same walk as getNextTextModel, but a text model also needs a UnTextUnit controller whose
		// layer is visible. Each candidate's page goes to searchContext first, which restores that
		// page temporarily and sets its layer visibility for searching before the controller and
		// layer are checked.
		do {
			toSearch = getNextModel(toSearch, rootModel);
			if (toSearch != null && toSearch instanceof TextModel) {
				if (belongCurrentEditState((Model)toSearch)) {
					IModel pageModel = getPageModelFromPageInnerModel(toSearch);
					searchContext.checkPurgedAndRestorePage(pageModel);

					DfController elemCtrlr = currentDocument.getControllerOf(toSearch);

					if (elemCtrlr != null) {
						UnTextUnit utu = null;
						if (elemCtrlr != null && elemCtrlr instanceof UnTextUnit) {
							utu = (UnTextUnit)elemCtrlr;
						}

						if (utu != null) {
							NtLayerController layer = utu.layerController();
							if (layer != null && layer.getVisible()) {
								return (TextModel)toSearch;
							}
						}
					}
				}
			}
		} while (toSearch != startModel);

		return null;
	}

	/** 現在の編集モード(通常・共有・個人)に所属しているかチェック */
	public static boolean belongCurrentEditState(IModel model) {
		// With no editor window, every model passes.
		NtEditorWindowController wCtrlr = NtEditorWindowController.getInstance();
		if (wCtrlr == null) {
			// 未初期化の場合はOK
			return true;
		}

		NsCollaboManager colManager = NsCollaboManager.getInstance();
		if (colManager == null || colManager.isCollabo() == false) {
			// 通常モードであれば作成者チェックを行わない
			return true;
		}

		NsCollaboManager.CollaboMode colMode = colManager.collaboMode();

		// Climbs from the model itself toward the top and decides on the first model whose !type
		// is $layer. A model with no such ancestor passes.
		while (model != null) {
			String type = model.getPropertyAsString("!type");
			if (type != null) {
				if ("$layer".equals(type)) {
					String layerType = model.getPropertyAsString("layerType");
					if (layerType != null) {
						// A system:private layer counts as the user's own. PRIVATE mode keeps only
						// those and COLLABO mode drops them, while any other mode keeps both. A
						// layer without layerType passes.
						boolean isLayerMine = "system:private".equals(layerType);

						if (NsCollaboManager.CollaboMode.PRIVATE == colMode && isLayerMine == false) {
							return false;
						}
						if (NsCollaboManager.CollaboMode.COLLABO == colMode && isLayerMine) {
							return false;
						}
					}

					// 確認対象要素がレイヤーならチェック終了
					break;
				}
			}

			// 1つ親要素をチェックする
			model = model.getParent();
		}

		return true;
	}

	/**
	 * 連続検索用 : 次に現れるようなモデルを取得(TextModelではないかも)
	 * @param startModel
	 */
	private static IModel getNextModel(IModel startModel, IModel knownRoot) {
		// Pre-order step: the first child, else the next sibling, else the next sibling of the
		// nearest ancestor that has one. Reaching knownRoot returns knownRoot, whose next step is
		// its first child again, which makes the walk cyclic. A childless root returns itself, so
		// the callers' loops end after one step.
		IModel firstChild = startModel.getFirstChild();
		if(firstChild != null) {
			return firstChild;
		}
		if(startModel == knownRoot) {
			return knownRoot;
		}
		IModel nextSib = startModel.getNextSibling();
		if (nextSib != null) {
			return nextSib;
		} else {
			return getParentNextSibModel(startModel, knownRoot);
		}
	}
	/**
	 * Climbs one ancestor per call until an ancestor has a next sibling, returning rootModel as
	 * soon as the climb reaches it.
	 */
	private static IModel getParentNextSibModel(IModel startModel, IModel rootModel) {
		IModel parent = startModel.getParent();
		if (parent == rootModel) {
			return rootModel;
		} else {
			IModel nextSib = parent.getNextSibling();
			if (nextSib != null) {
				return nextSib;
			} else {
				return getParentNextSibModel(parent, rootModel);
			}
		}
	}

	/**
	 * 連続検索用 : 一つ前に現れるTextModelを取得
	 * @param startModel
	 * @return
	 */
	public static TextModel getPrevTextModel(IModel startModel) {
		// Reverse of getNextTextModel using getPrevModel, which wraps at the parentless top model
		// rather than at a given root; startModel is checked last.
		IModel toSearch = startModel;
		do {
			toSearch = getPrevModel(toSearch);
			if (toSearch instanceof TextModel) {
				if (belongCurrentEditState(toSearch)) {
					return (TextModel)toSearch;
				}
			}
		} while(toSearch != startModel);

		return null;
	}

	/**
	 * 連続検索用 : 一つ前に現れるTextModelを取得。
	 * 非表示のレイヤーに含まれるテキストはスキップする。
	 * @param startModel
	 * @param currentDocument
	 * @return
	 */
	public static TextModel getPrevTextModelVisibleLayer(IModel startModel, NtDocument currentDocument, UnTextSearchContext searchContext) {
		// Same restore and visible-layer checks as getNextTextModelVisibleLayer, walking in
		// reverse order with getPrevModel.
		IModel toSearch = startModel;

		do {
			toSearch = getPrevModel(toSearch);
			if (toSearch != null && toSearch instanceof TextModel) {
				if (belongCurrentEditState((Model)toSearch)) {
					IModel pageModel = getPageModelFromPageInnerModel(toSearch);
					searchContext.checkPurgedAndRestorePage(pageModel);

					DfController elemCtrlr = currentDocument.getControllerOf(toSearch);

					if (elemCtrlr != null) {
						UnTextUnit utu = null;
						if (elemCtrlr != null && elemCtrlr instanceof UnTextUnit) {
							utu = (UnTextUnit)elemCtrlr;
						}

						if (utu != null) {
							NtLayerController layer = utu.layerController();
							if (layer != null && layer.getVisible()) {
								return (TextModel)toSearch;
							}
						}
					}
				}
			}
		} while (toSearch != startModel);

		return null;
	}

	/**
	 * 連続検索用 : 一つ前に現れるようなモデルを取得(TextModelではないかも)
	 * @param startModel
	 * @return
	 */
	private static IModel getPrevModel(IModel startModel) {
		// ＜＜自分の1つ前(Sibling)を親要素に置き換えて＞＞
		// 自分の一つ前に兄弟があれば→その兄弟の最深部のLastChild
		// 自分の一つ前に兄弟が無ければ→自分の親要素
		// 親要素が無ければ→自分の最深部のLastChild

		/* 補足
		   パラグラフ内の(子要素の無い)各要素を深さ優先で順に走査していくイメージ
		 */

		// 自分が持つ1つ前(Sibling)の要素を使って1つ前の要素を判定
		IModel parent = null;
		// Example: for a root R with children A (holding a1 and a2) and B, the order from B is a2,
		// a1, A, R, and then B again as R's deepest last child.
		IModel prevSib = startModel.getPrevSibling();

		if (prevSib != null) {
			// 自分の前にSiblingが存在する→その最深部のLastChildを求める
			return getLastChildModel(prevSib);
		}

		// 自分の前にSiblingは存在しない→親要素が居る場合は親を、居なければ自分の最深部のLastChildを求める
		parent = startModel.getParent();
		if (parent != null) {
			return parent;
		} else {
			return getLastChildModel(startModel);
		}
	}

	public static IModel getLastChildModel(IModel startModel) {
		// Follows last children down to a leaf; a model without children is its own deepest last
		// child.
		IModel lastChild = startModel.getLastChild();
		if (lastChild == null) {
			return startModel;
		} else {
			return getLastChildModel(lastChild);
		}
	}

	/**
	 * 検索結果のテキストを含むページへ移動し、テキストにフォーカスまたは検索結果範囲を設定する
	 */
	public static void changeCurrentPageAndSetFocus(final NtNoteController noteCtrlr, final TextModel textModel, final TextRange range) {
		IModel pageModel = getPageModelFromPageInnerModel(textModel);
		// Text outside any page gets no focus and no after-search processing.
		if (pageModel == null) {
			return;
		}

		boolean isCurrentPage = noteCtrlr.getCurrentPage().getModel().equalsToModel(pageModel);
		// The page switch is asynchronous. The focus work runs in setCurrentPageIndex's
		// completion, is skipped when that reports cancellation, and is deferred a further 500 ms
		// on the UI thread.
		if (!isCurrentPage) {
			// 別ページならページ移動後にフォーカス設定
			noteCtrlr.broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
			// The target page's index comes from its controller, so the page model must map to an
			// NtPageController in the document.
			int pageIndex = ((NtPageController)noteCtrlr.getDocument().getControllerOf(pageModel)).getPageIndex();
			noteCtrlr.setCurrentPageIndex(pageIndex, DfPageController.WaType.UNDEFINED, null, new IAction1<Boolean>() {
				@Override
				public void perform(Boolean isCanceled) {
					if (isCanceled) {
						return;
					}
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							UnTextUnit textUnit = null;
							// In view mode nothing is focused, and textUnit reaches
							// processAfterSearchText as null.
							if (noteCtrlr.getEditMode() != NtDocument.EditMode.VIEWMODE) {
								textUnit = (UnTextUnit)noteCtrlr.getDocument().getControllerOf(textModel);
								if (textUnit != null) {
									boolean canFocus = textUnit.canFocus();
									NtLayerController currentLayer = noteCtrlr.getCurrentPage().getCurrentLayer();
									// Only a unit on the new page's current layer, with the text
									// command enabled, gets keyboard focus and a selection.
									// Otherwise the range is shown as a search result and the soft
									// keyboard is hidden.
									if (currentLayer != textUnit.layerController()) {
										canFocus = false;
									}

									if (canFocus && noteCtrlr.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CAN_NOTEMODE_TEXT)) {
										INtEditor editorDelegate = NtEditorWindowController.getInstance().getEditorDelegate();
										if (editorDelegate != null) {
											editorDelegate.closeDetailWindow();
										}
										noteCtrlr.endTextSelectModeIfNeeded();
										noteCtrlr.requestSetFocus(textUnit);
										textUnit.setSelectedTextRange(range);
									} else {
										textUnit.setSearchResultTextRange(range);
										NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
									}
								}
							}
							SearchWordUtil.processAfterSearchText(textUnit, true);
						}
					}, 500L);
				}
			});
		} else {
			// 同じページならそのままフォーカス設定
			UnTextUnit textUnit = null;
			if (noteCtrlr.getEditMode() != NtDocument.EditMode.VIEWMODE) {
				textUnit = (UnTextUnit)noteCtrlr.getDocument().getControllerOf(textModel);
				UnTextUnit focusUnit = UnTextUnitStateManager.sharedInstance().focusTextUnit();
				// A different unit that holds focus loses it before the found unit is handled.
				if (focusUnit != null && focusUnit != textUnit) {
					noteCtrlr.requestKillFocus();
				}

				boolean canFocus = textUnit.canFocus();
				// Unlike the page-switch path, this branch needs only canFocus and the current
				// layer; it neither checks the text command nor ends text select mode.
				if (noteCtrlr.getCurrentPage().getCurrentLayer() == textUnit.layerController() && canFocus) {
					INtEditor editorDelegate = NtEditorWindowController.getInstance().getEditorDelegate();
					if (editorDelegate != null) {
						editorDelegate.closeDetailWindow();
					}
					noteCtrlr.requestSetFocus(textUnit);
					textUnit.setSelectedTextRange(range);
				} else {
					textUnit.setSearchResultTextRange(range);
					NtEditorWindowController.getInstance().hideSoftInput(textUnit.getViewForSoftInput());
				}
			}
			processAfterSearchText(textUnit, true);
		}
	}

	/**
	 * 検索後の後処理。見つからなかった場合はメッセージを表示する
	 */
	public static void processAfterSearchText(UnTextUnit textUnit, boolean showNotFoundMessage) {
		// Reopens the soft keyboard only when the text tool is active and the found unit already
		// has focus.
		if (textUnit != null
				&& NtEditorWindowController.getInstance().getMainSheet().getToolMode() == NtDocument.ToolMode.TEXT
				&& textUnit.hasFocus()) {
			textUnit.focusToViewForSoftInputAndShowSoftInput();
		}

		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
		if (mainSheet == null) {
			return;
		}

		// In view mode the current page's descendants get the search-word change event.
		if (mainSheet.getEditMode() == NtDocument.EditMode.VIEWMODE) {
			mainSheet.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
		}

		// A null textUnit with showNotFoundMessage counts as not found. The dialog is posted
		// through the viewport rather than shown inline.
		if (showNotFoundMessage && textUnit == null) {
			mainSheet.getViewport().post(new Runnable() {
				@Override
				public void run() {
					CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(),
							R.string.SearchText_Msg_NotFound, R.string.SEARCH_TEXT_MENU, null);
				}
			});
		}
	}

	private static IModel getPageModelFromPageInnerModel(IModel toSearch) {
		// Returns the nearest model whose type is $page, the model itself included, or null when
		// none is found up to the top.
		IModel next = toSearch;
		while (next != null) {
			final String type = next.getModelType();
			if ("$page".equals(type)) {
				break;
			}
			next = next.getParent();
		}

		return next;
	}

	/** 現在編集中の検索結果が存在するモデルを取得 */
	public static TextModel getNextSearchResultTextModel(IModel startModel, NtDocument currentDocument) {
		// The model manager's root is used as the wrap point of the walk.
		IModel knownRoot = startModel.getModelManager().getRootModel();
		return getNextSearchResultTextModel(startModel, knownRoot, currentDocument);
	}

	/** 当該子要素に検索結果データが存在するモデルを取得 */
	public static TextModel getNextSearchResultTextModel(IModel startModel, IModel knownRoot, NtDocument currentDocument) {
		// Same cyclic pre-order walk, but picks the first text model whose UnTextUnit still holds
		// a last search result range. Unlike the other walkers, it filters by neither edit state
		// nor layer visibility.
		IModel toSearch = startModel;
		do {
			toSearch = getNextModel(toSearch, knownRoot);
			if (toSearch != null && toSearch instanceof TextModel) {
				DfController elemCtrlr = currentDocument.getControllerOf(toSearch);

				if (elemCtrlr != null) {
					UnTextUnit utu = null;
					if (elemCtrlr != null && elemCtrlr instanceof UnTextUnit) {
						utu = (UnTextUnit)elemCtrlr;
					}

					if (utu != null) {
						if (utu.lastSearchResultTextRange() != null) {
							return (TextModel)toSearch;
						}
					}
				}
			}
		} while (toSearch != startModel);

		return null;
	}

	/**
	 * 渡したModelの子孫要素検索結果が1つ以上あるかチェック
	 * @param model
	 * @return
	 */
	public static boolean hasSearchResultInChildModels(IModel model) {
		// A childless text model answers by whether it has search results. Any other model answers
		// true as soon as one child subtree does, so a childless non-text model gives false and a
		// text model with children is not checked itself.
		IModel firstChildModel = model.getFirstChild();
		if (firstChildModel == null && model instanceof TextModel) {
			return ((TextModel)model).getSearchResults() != null ? true : false;
		}

		while (firstChildModel != null) {
			if (hasSearchResultInChildModels(firstChildModel)) {
				return true;
			}
			firstChildModel = firstChildModel.getNextSibling();
		}
		return false;
	}

	/**
	 * 前向き検索用 :
	 * 引数のpositionがストローク上にある場合は後ろにある文字列のポジションを返す
	 */
	private static TextPosition forwardTextPosition(StringWithStrokesArray swsa, TextPosition position) {
		if (position == null) {
			return null;
		}

		// 一時変数
		int swsaIndex = position.swsaOffset;
		// Returns the position unchanged when its segment is text. Otherwise it returns offset 0
		// of the first later text segment, or null if only strokes follow.
		int textOffset = position.textOffset;

		int swsaCount = swsa.getCount();
		TextPosition result = null;

		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = swsa.textsAtIndex(swsaIndex);
			if (!textAtIndex.isRenderStrokes()) {
				// 文字列ならポジションを返して終了
				result = new TextPosition(swsaIndex, textOffset);
				break;
			}

			// 次のインデックスを参照する
			swsaIndex = swsaIndex + 1;
			textOffset = 0;
		}

		return result;
	}

	/**
	 * 後向き検索用 :
	 * 引数のpositionがストローク上にある場合は前にある文字列のポジションを返す
	 */
	private static TextPosition backwardTextPosition(StringWithStrokesArray swsa, TextPosition position) {
		if (position == null) {
			return null;
		}

		// 一時変数
		int swsaIndex = position.swsaOffset;
		int textOffset = position.textOffset;

		int swsaCount = swsa.getCount();
		TextPosition result = null;

		// インデックスが範囲外なら末尾に補正する
		if (swsaIndex >= swsaCount && swsaCount > 0) {
			swsaIndex = swsaCount - 1;
		}

		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = swsa.textsAtIndex(swsaIndex);
			if (!textAtIndex.isRenderStrokes()) {
				// 文字列ならポジションを返して終了
				if (swsaIndex != position.swsaOffset && textAtIndex.getStringLength() > 0) {
					// 現在のSWSAの逆側(前)にオフセットを移動
					// ただし 指定文字列が存在し 文字列長が0でない場合
					textOffset = textAtIndex.getStringLength() - 1;
				}

				result = new TextPosition(swsaIndex, textOffset);
				break;
			}

			// 次のインデックスを参照する
			if (swsaIndex == 0) {
				break;
			}
			swsaIndex = swsaIndex - 1;
			textOffset = 0;
		}

		return result;
	}

	/**
	 * 前向き
	 * 指定されたオフセット分進めたポジションを返す
	 *
	 * @param startPosition
	 * @param offset
	 * @return
	 */
	private static TextPosition moveTextForwardPosition(StringWithStrokesArray swsa, TextPosition startPosition, int offset) {
		if (startPosition == null) {
			return null;
		}

		// 一時変数
		int swsaIndex = startPosition.swsaOffset;
		int textOffset = startPosition.textOffset;

		int swsaCount = swsa.getCount();
		TextPosition result = null;
		// Each stroke segment and each text character counts as one position. A move that lands
		// exactly on the end of a text segment goes on to the start of the next segment, so the
		// end of the array is never returned and moving onto or past it gives null. For segments
		// "ab", stroke, "cd", moving 3 from (0,0) passes a, b and the stroke and returns (2,0).
		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = swsa.textsAtIndex(swsaIndex);
			if (textAtIndex.isRenderStrokes()) {
				// 線ならオフセットを消費して次のインデックスを参照する
				if (offset <= 0) {
					return new TextPosition(swsaIndex, 0);
				}

				// オフセットを消費して次に
				offset--;
				swsaIndex++;
				continue;
			}

			// 文字列の場合
			// 指定されたオフセット分進めて、そのポジションが依然文字列なら返す、線ならループの最初から繰り返し
			int textLength = textAtIndex.getStringLength();
			int avaiableDiffCount = textLength - textOffset;
			// The move stays inside this segment only when offset is smaller than the characters
			// remaining after textOffset.
			if (offset - avaiableDiffCount < 0) {
				// 指定された長さ分の位置を返す
				return new TextPosition(swsaIndex, textOffset + offset);
			}
			// offsetからテキストの残り長さ分を引いてtextOffsetを戻しして次のインデックスへ
			offset -= avaiableDiffCount;
			swsaIndex++;
			textOffset = 0;
		}

		return result;
	}

	/**
	 * 後向き
	 * 指定されたオフセット分戻したポジションを返す
	 *
	 * @param startPosition
	 * @param offset
	 * @return
	 */
	private static TextPosition moveTextBackwardPosition(StringWithStrokesArray swsa, TextPosition startPosition, int offset) {
		if (startPosition == null) {
			return null;
		}

		// 一時変数
		int swsaIndex = startPosition.swsaOffset;
		int textOffset = startPosition.textOffset;

		int swsaCount = swsa.getCount();
		TextPosition result = null;

		// インデックスが範囲外なら末尾に補正する
		if (swsaIndex >= swsaCount && swsaCount > 0) {
			swsaIndex = swsaCount - 1;
		}

		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = swsa.textsAtIndex(swsaIndex);
			// Each stroke segment consumes one step. Running out of steps on it returns that
			// segment at offset 0, and stepping past the first segment gives null.
			if (textAtIndex.isRenderStrokes()) {
				// 線ならオフセットを消費して次のインデックスを参照する

				if (offset <= 0) {
					return new TextPosition(swsaIndex, 0);
				}

				// オフセットを消費して次に
				offset--;
				if (swsaIndex == 0) {
					break;
				}
				swsaIndex--;
				continue;
			}

			// 文字列の場合
			// 指定されたオフセット分戻して、そのポジションが依然文字列なら返す、線ならループの最初から繰り返し
			int textLength = textAtIndex.getStringLength();

			// An earlier text segment is entered from its end, at offset textLength, while the
			// starting segment uses the given textOffset. For segments "ab", stroke, "cd", moving
			// back 2 from (2,1) uses one step in "cd" and one on the stroke, and returns (0,2),
			// the end of "ab".
			if (swsaIndex != startPosition.swsaOffset && textLength > 0) {
				// 現在のSWSAの逆側(前)にオフセットを移動
				// ただし 指定文字列が存在し 文字列長が0でない場合
				textOffset = textLength;
			}

			int avaiableDiffCount = textOffset;
			if (avaiableDiffCount >= offset) {
				int ret = avaiableDiffCount - offset;
				if (ret <= textLength) {
					// 指定された長さ分の位置を返す
					return new TextPosition(swsaIndex, ret);
				}
			}

			// offsetからテキストの残り長さ分を引いてtextOffsetを戻しして次のインデックスへ
			offset -= avaiableDiffCount;
			if (offset <= 0) {
				// 最後の0位置を返す
				if (swsaIndex <= 0) {
					return new TextPosition(swsaIndex, 0);
				}
			}

			// Reaching the first segment with steps still left gives null.
			if (swsaIndex <= 0) {
				break;
			}

            swsaIndex--;
			textOffset = 0;
		}

		return result;
	}

	/**
	 * 前向き
	 * スタートポジションから指定文字数分のテキストレンジを返す
	 */
	private static TextRange getTextRange(StringWithStrokesArray swsa, TextPosition rangeStartPosition, int rangeLength) {
		// 一時変数
		int swsaIndex = rangeStartPosition.swsaOffset;
		// Unlike moveTextForwardPosition, the end may sit exactly at the end of a text segment,
		// because a rangeLength equal to the remaining characters ends here: "abc" from (0,0) with
		// length 3 ends at (0,3). Strokes inside the range count one position each, and a range
		// running past the array gives null.
		int textOffset = rangeStartPosition.textOffset;

		int swsaCount = swsa.getCount();
		TextPosition rangeEndPositon = null;

		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = swsa.textsAtIndex(swsaIndex);
			if (textAtIndex.isRenderStrokes()) {
				// オフセットを消費して次に
				if (rangeLength <= 0) {
					rangeEndPositon = new TextPosition(swsaIndex, 0);
					break;
				}

				rangeLength--;
				swsaIndex++;
				continue;
			}

			// 文字列の場合
			// 指定されたオフセット分進めて、そのポジションが依然文字列なら返す、線ならループの最初から繰り返し
			int textLength = textAtIndex.getStringLength();
			int avaiableDiffCount = textLength - textOffset;
			if (rangeLength <= avaiableDiffCount) {
				// テキスト範囲の終点ポジションを返す
				rangeEndPositon = new TextPosition(swsaIndex, textOffset + rangeLength);
				break;
			}

			// offsetからテキストの残り長さ分を引いてtextOffsetを戻しして次のインデックスへ
			rangeLength -= avaiableDiffCount;
			swsaIndex++;
			textOffset = 0;
		}

		TextRange resStringTextRange = null;
		if (rangeStartPosition != null && rangeEndPositon != null) {
			resStringTextRange = new TextRange(rangeStartPosition, rangeEndPositon);
		}

		return resStringTextRange;
	}

	/**
	 * 前向き
	 * ターゲット文字コードを取得
	 *
	 * @param stringWsArray
	 * @param startPosition
	 * @param offset
	 */
	private static char getCharactorWithForwardOffset(StringWithStrokesArray stringWsArray, TextPosition startPosition, int offset) {
		// 一時変数
		int swsaIndex = startPosition.swsaOffset;
		int textOffset = startPosition.textOffset;

		// Counts positions like moveTextForwardPosition and returns the character reached. It
		// returns '\0' when the position falls on a stroke segment or past the last segment, and a
		// textOffset at the end of a text segment reads the next segment's first position.
		int swsaCount = stringWsArray.getCount();

		while(swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = stringWsArray.textsAtIndex(swsaIndex);
			if (textAtIndex.isRenderStrokes()) {
				// 線ならオフセットを消費して次のインデックスを参照する
				if (offset <= 0) {
					return '\0';
				}

				// オフセットを消費して次に
				offset--;
				swsaIndex++;
				continue;
			}

			// 文字列の場合
			// 指定されたオフセット分進めて、そのポジションが依然文字列なら返す、線ならループの最初から繰り返し
			int textLength = textAtIndex.getStringLength();
			int avaiableDiffCount = textLength - textOffset;
			if (offset - avaiableDiffCount < 0) {
				// 指定された長さ分の文字を返す
				return textAtIndex.characterAtIndex(textOffset + offset);
			}
			// offsetからテキストの残り長さ分を引いてtextOffsetを戻しして次のインデックスへ
			offset -= avaiableDiffCount;
			swsaIndex++;
			textOffset = 0;
		}

		return '\0';
	}

	/**
	 * 後向き
	 * ターゲット文字コードを取得
	 *
	 * @param stringWsArray
	 * @param startPosition
	 * @param offset
	 */
	private static TextPosition getCharactorWithBackwardOffset(StringWithStrokesArray stringWsArray, TextPosition startPosition, int offset, MutableChar outTargetCode) {
		// 一時変数
		int swsaIndex = startPosition.swsaOffset;
		int textOffset = startPosition.textOffset;
		// Steps back like moveTextBackwardPosition and also reports the character at the resulting
		// position through outTargetCode, or '\0' when it lands on a stroke or runs off the start.
		// It returns that position, or null when it runs off the start.
		int swsaCount = stringWsArray.getCount();
		char targetCode = '\0';
		TextPosition rangeEndPositon = null;

		while (swsaIndex < swsaCount) {
			// 文字列あるならポジションを返して終わり
			ImmutableStringWithStrokes textAtIndex = stringWsArray.textsAtIndex(swsaIndex);
			if (textAtIndex.isRenderStrokes()) {
				// 線ならオフセットを消費して次のインデックスを参照する
				if (offset <= 0) {
					rangeEndPositon = new TextPosition(swsaIndex, 0);
					break;
				}

				// オフセットを消費して次に
				offset--;
				if (swsaIndex <= 0) {
					break;
				}
				swsaIndex--;
				continue;
			}

			// 文字列の場合
			// 指定されたオフセット分戻して、そのポジションが依然文字列なら返す、線ならループの最初から繰り返し
			int textLength = textAtIndex.getStringLength();

			if (swsaIndex != startPosition.swsaOffset && textLength > 0) {
				// 現在のSWSAの逆側(前)にオフセットを移動
				// ただし 指定文字列が存在し 文字列長が0でない場合
				textOffset = textLength;
			}

			int avaiableDiffCount = textOffset;
			if (avaiableDiffCount >= offset) {
				int ret = avaiableDiffCount - offset;
				// A position is taken only where a character exists (ret < textLength), so the end
				// of a segment is passed over.
				if (ret < textLength) {
					// 指定された長さ分の文字を取得
					targetCode = textAtIndex.characterAtIndex(ret);
					rangeEndPositon = new TextPosition(swsaIndex, ret);
					break;
				}
			}

			// offsetからテキストの残り長さ分を引いてtextOffsetを戻しして次のインデックスへ
			offset -= avaiableDiffCount;
			if (offset <= 0 && swsaIndex <= 0) {
				// 最後の0位置を返す
				targetCode = textAtIndex.characterAtIndex(0);
				rangeEndPositon = new TextPosition(swsaIndex, 0);
				break;
			}

            if (swsaIndex <= 0) {
            	break;
            }

            swsaIndex--;
			textOffset = 0;
		}

		outTargetCode.setValue(targetCode);
		return rangeEndPositon;
	}

	/**
	 * Holds at most one page in a temporary restore, with its layers' visibility overridden for
	 * searching, and records each layer it changed so endContext can put them back.
	 */
	public static class UnTextSearchContext {
		/**
		 * The page currently restored. While it is null, the next checkPurgedAndRestorePage call
		 * restores again.
		 */
		private IModel _restorePageModel = null;
		/**
		 * The context given to restoreTemporary, handed back to turnInTemporary when the restore
		 * ends.
		 */
		private ControllerContext _restoreContext = null;
		private NtPageController _restorePageController = null;
		/**
		 * The common layer, set only when its visibility was changed for the search.
		 */
		private NtLayerController _commonLayerController = null;
		/**
		 * Layers that were visible and were hidden for the search; endContext shows them again.
		 */
		private List<NtLayerController> _wasVisiblePersonalLayerArray = null;
		/**
		 * Layers that were hidden and were shown for the search; endContext hides them again.
		 */
		private List<NtLayerController> _wasInvisiblePersonalLayerArray = null;
		/**
		 * Target visibility of the common layer from the school output settings. It keeps its
		 * earlier value when the settings lack the key.
		 */
		private boolean _visibleCommonLayer = false;

		// 前まで有効だったページが一時破棄されているケースに対処して、一時破棄から復帰
		public void checkPurgedAndRestorePage(IModel pageModel) {
			// Does nothing while the same page stays in use, and a null pageModel also leaves the
			// current restore in place. Any other page, or the first call, ends the previous
			// restore first, so only one page is ever held.
			if ((_restorePageModel == null) || (pageModel != null && _restorePageModel.equalsToModel(pageModel) == false)) {
				endContext();

				// 前回のPageModelでなければ Page系を一時リストアする
				NtEditorWindowController windowCtr = NtEditorWindowController.getInstance();
				NtNoteController mainSheetCtr = windowCtr != null ? windowCtr.getMainSheet() : null;
				NtDocument currentDoc = mainSheetCtr != null ? mainSheetCtr.getDocument() : null;

				// Without a main sheet document, nothing is restored and _restorePageModel stays
				// null.
				if (currentDoc != null) {
					_restorePageController = null;
					DfController pageController = currentDoc.getControllerOf(pageModel);
					if (pageController != null && pageController instanceof NtPageController) {
						_restorePageController = (NtPageController)pageController;
					}

					// ページあったら一時リストア
					if (_restorePageController != null) {
						Map<String,Object> targetSchoolInfo = ScSchoolUtils.outputTargetSchoolLayerInfo();
						if (targetSchoolInfo.containsKey("visibleCommonLayer")) {
							_visibleCommonLayer = (boolean)NsCollaboUtils.GetValue(targetSchoolInfo, "visibleCommonLayer");
						}
						Map<Integer,String> visiblePersonalIdSuffixDic = (Map<Integer,String>)NsCollaboUtils.GetValue(targetSchoolInfo, "visiblePersonalLayerIdSuffixDic");
						Map<String,String> visibleTeacherPersonalIdSuffixDic = (Map<String,String>)NsCollaboUtils.GetValue(targetSchoolInfo, "visibleTeacherPersonalLayerIdSuffixDic");

						// メディアタイプなしで一時リストア状態にする
						_restoreContext = currentDoc.createControllerContext(null);
						_restoreContext.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
						_restorePageController.restoreTemporary(_restoreContext);

						_wasVisiblePersonalLayerArray = new ArrayList<NtLayerController>();
						_wasInvisiblePersonalLayerArray = new ArrayList<NtLayerController>();

						// currentPageType feeds the personal and template layer rules; a value of
						// 0 always keeps template layers hidden.
						int currentPageType = _restorePageController.getSchoolPageType();

						// 現在の設定に合わせて可視非可視を「検索用」に上書き
						int nLayer = _restorePageController.getNumberOfLayers();
						NtLayerController layer = null;
						for (int iLayer = 0; iLayer < nLayer; iLayer++) {
							layer = _restorePageController.getLayer(iLayer);

							// Each layer is changed only when its target visibility differs from
							// its current one, so the lists hold just the layers endContext must
							// flip back.
							if ("system:common".equals(layer.getLayerType())) {
								boolean visible = layer.getVisible();
								if(_visibleCommonLayer != visible){
									layer.setVisible(_visibleCommonLayer);
									_commonLayerController = layer;
								}
							} else if("system:personal".equals(layer.getLayerType())){
								boolean visible = ScSchoolUtils.isOutputTargetPersonalLayerId(layer.getLayerId(), currentPageType, visiblePersonalIdSuffixDic);
								if (visible != layer.getVisible()) {
									layer.setVisible(visible);

									if (visible) {
										_wasInvisiblePersonalLayerArray.add(layer);
									} else {
										_wasVisiblePersonalLayerArray.add(layer);
									}
								}
							} else if("system:personal_template".equals(layer.getLayerType())){
								// テンプレートレイヤーは個別化ページを配布中(教師のみ)にだけ表示
								boolean visible = false;
								// In a collaboration document, template layers show only for a
								// teacher on a nonzero page type outside both personal modes;
								// otherwise they show on any nonzero page type.
								if (currentDoc.isCollabo()) {
									// 配布用作成編集-教師のモードであれば 表示
									ScSchoolManager manager = ScSchoolManager.sharedInstance();
									if (manager.isTeacher() && currentPageType != 0 && !manager.isFeaturedPersonalMode() && !manager.isPersonalMode()) {
										visible = true;
									}
								} else if (currentPageType != 0) {
									visible = true;
								}

								if (visible != layer.getVisible()) {
									// 可視範囲変更
									layer.setVisible(visible);
									if (visible) { // visible
										_wasInvisiblePersonalLayerArray.add(layer);
									} else {
										_wasVisiblePersonalLayerArray.add(layer);
									}
								}
							} else if("system:teacher_personal".equals(layer.getLayerType())){
								boolean visible = ScSchoolUtils.isOutputTargetTeacherPersonalLayerId(layer.getLayerId(), visibleTeacherPersonalIdSuffixDic);
								if (visible != layer.getVisible()) {
									// 可視範囲変更
									layer.setVisible(visible);
									if (visible) { // visible
										_wasInvisiblePersonalLayerArray.add(layer);
									} else {
										_wasVisiblePersonalLayerArray.add(layer);
									}
								}
							}
						}

						// Set last, so a page without an NtPageController stays unrecorded and is
						// tried again on the next call.
						_restorePageModel = pageModel;
					}
				}
			}
		}

		public NtLayerController getRestorePageCurrentLayer() {
			// Null when no page is restored.
			return _restorePageController != null ? _restorePageController.getCurrentLayer() : null;
		}

		public void endContext() {
			// 一時リストアの後始末
			if (_restorePageController != null) {
				// レイヤーを表示/非表示状態と可視属性に戻す
				NtLayerController layerCtr = null;
				if (_commonLayerController != null) {
					// The layer is held only when its visibility differed from _visibleCommonLayer,
					// so its original visibility is the opposite of that flag.
					_commonLayerController.setVisible(!_visibleCommonLayer);

					_commonLayerController = null;
				}

				if (_wasVisiblePersonalLayerArray != null) {
					for (int iLayer = 0; iLayer < _wasVisiblePersonalLayerArray.size(); iLayer++) {
						layerCtr = _wasVisiblePersonalLayerArray.get(iLayer);
						layerCtr.setVisible(true);
					}

					_wasVisiblePersonalLayerArray = null;
				}

				if (_wasInvisiblePersonalLayerArray != null) {
					for (int iLayer = 0; iLayer < _wasInvisiblePersonalLayerArray.size(); iLayer++) {
						layerCtr = _wasInvisiblePersonalLayerArray.get(iLayer);
						layerCtr.setVisible(false);
					}

					_wasInvisiblePersonalLayerArray = null;
				}

				// ページを本来のリストア状態に戻す
				_restorePageController.turnInTemporary(_restoreContext);
				_restorePageController = null;
			}

			_restoreContext = null;
			_restorePageModel = null;
		}
	}
}
