/*
 * Expands a selection from its start caret to the surrounding run of same-kind characters.
 * getTextCharKind buckets each char by code range, and isSameTextCharKind groups full-width
 * letters and digits together and half-width ones together. The two goto helpers walk backward and
 * forward across string-with-strokes entries until the kind changes or they reach an entry that
 * renders strokes. expandSelectRangeTextKind combines their results, validates them through the
 * TextModel, and uses the LineTable to decide whether to set the end's lineEndPosition flag.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

public class TextSelectUtil {

	// 文字列区分
	public enum MMJEdTextCharKind {
		MMJEdTextCharKind_OTHER(0),			// その他
		MMJEdTextCharKind_HIRA(1),			// ひらがな (0x3041 ≦ ch ≦ 0x309e)
		MMJEdTextCharKind_ZEN_KATA(2),		// 全角カナ (0x30a1 ≦ ch ≦ 0x30ff)
		MMJEdTextCharKind_HAN_KATA(3),		// 半角カナ (0xff62 ≦ ch ≦ 0xff9f)
		MMJEdTextCharKind_ZEN_NUM(4),		// 全数字 (0xff10 ≦ ch ≦ 0xff19)
		MMJEdTextCharKind_ZEN_A(5),			// 全英字大文字 (0xff21 ≦ ch ≦ 0xff3a)
		MMJEdTextCharKind_ZEN_a(6),			// 全英字小文字 (0xff41 ≦ ch ≦ 0xff5a)
		MMJEdTextCharKind_HAN_NUM(7),		// 半数字 (0x30 ≦ ch ≦ 0x39)
		MMJEdTextCharKind_HAN_A(8),			// 半英字大文字 (0x41 ≦ ch ≦ 0x5a)
		MMJEdTextCharKind_HAN_a(9),			// 半英字小文字 (0x61 ≦ ch ≦ 0x7a)
		MMJEdTextCharKind_GREEK(10),		// ギリシア文字 (0x0391 ≦ ch ≦ 0x03c9)
		MMJEdTextCharKind_CYRILLIC(11),		// キリル文字 (0x0401 ≦ ch ≦ 0x04ff)
		MMJEdTextCharKind_KANJI(12);		// 漢字 (0x4e00 ≦ ch ≦ 0x9fff)

		private int _value;

		MMJEdTextCharKind(int value) {
			_value = value;
		}

		public int toIntValue() {
			return _value;
		}
	};

	/**
	 * 文字列属性を取得する
	 * @param ch 調査対象の文字
	 * @return 指定された文字の文字列属性
	 */
	public static MMJEdTextCharKind getTextCharKind(char ch) {
		// The ranges do not overlap, so the order of the tests does not change the result.
		// Anything outside them is OTHER, for example an ASCII space (0x20) or either half of a
		// surrogate pair (0xD800 to 0xDFFF).
		MMJEdTextCharKind ret = MMJEdTextCharKind.MMJEdTextCharKind_OTHER;

		if (ch >= 0x3041 && ch <= 0x309e) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HIRA;	// ひらがな
		}
		else if (ch >= 0x30a1 && ch <= 0x30ff) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_KATA;	// 全角カナ
		}
		else if (ch >= 0xff62 && ch <= 0xff9f) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_KATA;	// 半角カナ
		}
		else if (ch >= 0xff10 && ch <= 0xff19) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_NUM;	// 全数字
		}
		else if (ch >= 0xff21 && ch <= 0xff3a) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_A;	// 全英字大文字
		}
		else if (ch >= 0xff41 && ch <= 0xff5a) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_ZEN_a;	// 全英字小文字
		}
		else if (ch >= 0x30  && ch <= 0x39) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_NUM;	// 半数字
		}
		else if (ch >= 0x41 && ch <= 0x5a) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_A;	// 半英字大文字
		}
		else if (ch >= 0x61 && ch <= 0x7a) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_HAN_a;	// 半英字小文字
		}
		else if (ch >= 0x0391 && ch <= 0x03c9) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_GREEK;			// ギリシア文字
		}
		else if (ch >= 0x0401 && ch <= 0x04ff) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_CYRILLIC;			// キリル文字
		}
		else if (ch >= 0x4e00 && ch <= 0x9fff) {
			ret = MMJEdTextCharKind.MMJEdTextCharKind_KANJI;			// 漢字
		}
		return ret;
	}

	/**
	 * 与えられた選択範囲をテキスト種別で自動拡張する
	 * @param stringWsArray 拡張対象の選択範囲のstringWsArray
	 * @param inFromPosition 拡張対象の選択範囲の起点
	 * @param inToPosition 拡張対象の選択範囲の終点
	 * @param model テキストモデル
	 * @param lineTable 文書を構成する行の矩形のリスト
	 * @return 自動拡張された選択範囲
	 */
	public static TextRange	expandSelectRangeTextKind(
		StringWithStrokesArray	stringWsArray,
		TextPosition			inFromPosition,
		TextPosition			inToPosition,
		TextModel				model,
		LineTable				lineTable)
	{
		TextPosition fromPosition = null;
		TextPosition toPosition = null;
		{
			// Expansion is tried only when the start lies inside an existing entry that does not
			// render strokes; otherwise the inputs pass through to the line check unchanged.
			int swsaCount = stringWsArray.getCount();
			TextPosition newFromPosition = null;
			TextPosition newToPosition = null;
			// 手書き以外の文字列上から選択開始した場合
			if (inFromPosition.swsaOffset < swsaCount) {
				StringWithStrokes stringWs = stringWsArray.textsAtIndex(inFromPosition.swsaOffset);
				if (stringWs != null && !stringWs.isRenderStrokes()) {
					newFromPosition = gotoPrevSelectPositionTextKind(stringWsArray, inFromPosition);
					if (newFromPosition != null) {
						model.validatePosition(newFromPosition);
						// Both walks start from inFromPosition, so the run found is the one
						// holding the char at the start caret, whatever inToPosition is.
						newToPosition = gotoNextSelectPositionTextKind(stringWsArray, inFromPosition);
						if (newToPosition != null) {
							model.validatePosition(newToPosition);
							// 終点が拡張範囲より後ろにあり、終点直前の文字が同じ文字種であれば終点を維持する
							if (1 == inToPosition.compareTo(newToPosition)) {
								// Take the text 漢字x漢 with the start before 漢字 and the original end
								// after the last 漢. The run ends after 字, but the char before the
								// original end is also kanji, so the whole drag, x included, stays
								// selected.
								StringWithStrokes stringWsFrom = stringWsArray.textsAtIndex(newFromPosition.swsaOffset);
								if (newFromPosition.textOffset < stringWsFrom.getStringLength()) {
									MMJEdTextCharKind fromCharKind = getTextCharKind(stringWsFrom.characterAtIndex(newFromPosition.textOffset));
									StringWithStrokes stringWsTo = stringWsArray.textsAtIndex(inToPosition.swsaOffset);
									if (inToPosition.textOffset - 1 < stringWsTo.getStringLength()
										&& isSameTextCharKind(fromCharKind, getTextCharKind(stringWsTo.characterAtIndex(inToPosition.textOffset - 1))))
									{
										newToPosition = inToPosition;
									}
								}
							}
							// 変更結果のfromとtoが逆転する場合は更新しない
							if (1 == newFromPosition.compareTo(newToPosition)) {
								// A reversed result is dropped, which sends the code to the
								// unexpanded inputs, as does a null from either helper.
								newToPosition = null;
							}
						}
					}
				}
			}
			if (newFromPosition != null &&
				newToPosition != null)
			{
				fromPosition = newFromPosition;
				toPosition = newToPosition;
			}
			else {
				fromPosition = inFromPosition;
				toPosition = inToPosition;
			}
			// 異なる行にまたがる場合のみ、終点の行頭判定を行う
			int fromLineIndex = lineTable.getLineIndex(fromPosition);
			int toLineIndex = lineTable.getLineIndex(toPosition);
			if (fromLineIndex != toLineIndex) {
				// The line-start test is skipped when the end is exactly one model position after
				// the start.
				TextPosition nextFromPosition = model.positionFromPosition(fromPosition, 1);
				if (0 != toPosition.compareTo(nextFromPosition)) {
					LineInfo toLineInfo = lineTable.getLineInfoAtIndex(toLineIndex);
					if (toLineInfo.getRectOfTextPosition(toPosition, model).left <= toLineInfo.origin.x) {	// 行頭までselect対象に入ってしまった場合のみ対処
						// This mutates the TextPosition object itself, which is the caller's
						// inToPosition when no expansion happened.
						toPosition.lineEndPosition = true;	// 次行行頭にフォーカスを表示するフラグをONにする
					}
				}
			}
		}
		return new TextRange(fromPosition, toPosition);
	}

	/**
	 * テキスト種が同一かを判定
	 * @param codeKind チェックする対象の文字種
	 * @param targetKind チェックに使用する基準の文字種
	 * @return テキスト種が同一と判断された場合はtrue、そうでない場合はfalse
	 */
	private static boolean isSameTextCharKind(MMJEdTextCharKind codeKind, MMJEdTextCharKind targetKind) {
		// Identical kinds always match. Otherwise full-width digit, upper and lower match each
		// other, and so do half-width digit, upper and lower. So 'A' and '1' match, while 'A' and
		// full-width 'Ａ' do not. Every other pair, such as hiragana and katakana, is false.
		boolean result = false;

		if (codeKind == targetKind) {
			return true;
		}
		else {
			switch (codeKind) {
				case MMJEdTextCharKind_ZEN_NUM:
				case MMJEdTextCharKind_ZEN_A:
				case MMJEdTextCharKind_ZEN_a:
					switch(targetKind) {
					case MMJEdTextCharKind_ZEN_NUM:
					case MMJEdTextCharKind_ZEN_A:
					case MMJEdTextCharKind_ZEN_a:
						result = true;
						break;

					default:
						break;
					}
					break;

				case MMJEdTextCharKind_HAN_NUM:
				case MMJEdTextCharKind_HAN_A:
				case MMJEdTextCharKind_HAN_a:
					switch(targetKind) {
					case MMJEdTextCharKind_HAN_NUM:
					case MMJEdTextCharKind_HAN_A:
					case MMJEdTextCharKind_HAN_a:
						result = true;
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
		}
		return result;
	}

	/**
	 * キャレット位置を選択範囲の始点位置として文字列の先頭方向に自動選択で移動する
	 * @param stringWsArray 選択範囲の始点位置を含むstringWsArray
	 * @param inPosition 検索実行位置
	 * @return 移動後の文字列位置、文字の種別が「その他」の場合はnull
	 */
	private static TextPosition gotoPrevSelectPositionTextKind(StringWithStrokesArray stringWsArray, TextPosition inPosition) {
		if (inPosition == null) return null;

		int swIndex = inPosition.swsaOffset;
		int stIndex = inPosition.textOffset;
		char ch;
		MMJEdTextCharKind textCharKind;

		// If the caret is outside the array, or at or past its entry's end, the input coordinates
		// come back unchanged rather than null.
		if (swIndex < stringWsArray.getCount()) {
			StringWithStrokes stringWs = stringWsArray.textsAtIndex(swIndex);
			if (stIndex < stringWs.getStringLength()) {
				ch = stringWs.characterAtIndex(stIndex);
				textCharKind = TextSelectUtil.getTextCharKind(ch);
				// 文字の種別が「その他」なら自動選択範囲の移動は行わない
				if (MMJEdTextCharKind.MMJEdTextCharKind_OTHER == textCharKind) {
					return null;
				}

				// Each pass proposes the previous char and commits it only if its entry does not
				// render strokes and its kind matches. In "ab漢字" starting at 3 (字), index 2 (漢) is
				// committed, then 'b' stops the walk, giving offset 2.
				while (stringWs != null) {
					int prevSwIndex;
					int prevStIndex;
					if (stIndex > 0 ) {
						prevStIndex = stIndex - 1;
						// UTF16 4バイト文字を判定
						if (stringWs.isFollowigCodeAtIndex(prevStIndex)) {
							prevStIndex--;
						}
						prevSwIndex = swIndex;
					}
					else if (swIndex > 0) {
						// At an entry's start the walk crosses to the previous entry's last char,
						// or to index 0 if that entry is empty.
						prevSwIndex = swIndex - 1;
						stringWs = stringWsArray.textsAtIndex(prevSwIndex);
						prevStIndex = stringWs.getStringLength();
						if (prevStIndex > 0) {
							prevStIndex--;
							// UTF16 4バイト文字を判定
							if (stringWs.isFollowigCodeAtIndex(prevStIndex)) {
								prevStIndex--;
							}
						}
						else {
							prevStIndex = 0;
						}
					}
					else {
						break;
					}
					if (stringWs.isRenderStrokes() ||
						!isSameTextCharKind(textCharKind, getTextCharKind(stringWs.characterAtIndex(prevStIndex))))
					{
						break;
					}
					// 同じ文字種の場合のみ位置を確定する
					stIndex = prevStIndex;
					swIndex = prevSwIndex;
				}
			}
		}
		return new TextPosition(swIndex, stIndex);
	}

	/**
	 * キャレット位置を選択範囲の終点位置として文字列の末尾方向に自動選択で移動する
	 * @param stringWsArray 選択範囲の終点位置を含むstringWsArray
	 * @param inPosition 検索実行位置
	 * @return 移動後の文字列位置、文字の種別が「その他」の場合はnull
	 */
	private static TextPosition gotoNextSelectPositionTextKind(StringWithStrokesArray stringWsArray, TextPosition inPosition) {
		if (inPosition == null) return null;

		int swIndex = inPosition.swsaOffset;
		int stIndex = inPosition.textOffset;
		char ch;
		MMJEdTextCharKind textCharKind;
		int swsaCount = stringWsArray.getCount();
		// position is an exclusive end that starts just past the start char, so a one-char run
		// gives offset+1.
		int position = stIndex + 1;

		if (swIndex < swsaCount) {
			StringWithStrokes stringWs = stringWsArray.textsAtIndex(swIndex);
			int stringLength = stringWs.getStringLength();
			if (stIndex < stringLength) {
				ch = stringWs.characterAtIndex(stIndex);
				textCharKind = TextSelectUtil.getTextCharKind(ch);
				// 文字の種別が「その他」なら自動選択範囲の移動は行わない
				if (MMJEdTextCharKind.MMJEdTextCharKind_OTHER == textCharKind) {
					return null;
				}

				// stIndex advances to the next char, or into the next entry at 0 (at 1 when 0 is a
				// following unit). position and swIndex move only after the char passes both
				// checks. In "ab漢字x" from 2, 字 passes and position becomes 4, then 'x' fails,
				// giving (0, 4).
				while (stringWs != null) {
					int nextSwIndex;
					if (stIndex < stringLength - 1) {
						stIndex++;
						// UTF16 4バイト文字を判定
						if (stringWs.isFollowigCodeAtIndex(stIndex)) {
							stIndex++;
						}
						nextSwIndex = swIndex;
					}
					else if (swIndex < swsaCount - 1) {
						nextSwIndex = swIndex + 1;
						stringWs = stringWsArray.textsAtIndex(nextSwIndex);
						stringLength = stringWs.getStringLength();
						if (stringWs.isFollowigCodeAtIndex(0)) {
							stIndex = 1;
						}
						else {
							stIndex = 0;
						}
					}
					else {
						break;
					}
					if (stringWs.isRenderStrokes() ||
						!isSameTextCharKind(textCharKind, getTextCharKind(stringWs.characterAtIndex(stIndex))))
					{
						break;
					}
					position = stIndex + 1;
					// UTF16 4バイト文字を判定
					if (stringWs.isFollowigCodeAtIndex(position)) {
						position++;
					}
					swIndex = nextSwIndex;
				}
			}
		}
		// An out-of-range start returns its entry index with stIndex+1 rather than null.
		return new TextPosition(swIndex, position);
	}
}
