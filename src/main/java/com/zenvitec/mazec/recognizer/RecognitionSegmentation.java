/*
 * Keeps user-drawn segmentation marks as x coordinates: split positions that break a word and join
 * positions that merge neighboring words. Each mark is checked against the stroke blocks given by
 * setRecogResult. Blocks with strokes are treated as words, and empty blocks as gaps between them.
 * Adding a mark first finds the matching block area and removes opposite marks inside it, so a new
 * join and earlier splits do not share that area, nor a new split and earlier joins. shift,
 * ClearWithStrokes and cleanup keep the lists in step as strokes change.
 * isPositionContainedInSpace walks the recognition candidates alongside the blocks to find gaps.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.StringChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 認識セグメンテーションに関するユーティリティクラス。
 *
 * @hide
 */
public class RecognitionSegmentation {
	/**
	 * コンストラクタ。
	 */
	public RecognitionSegmentation() {
		// Both lists start empty, while the blocks and result stay null until setRecogResult, so
		// both add methods return false before it is called.
		mSplitPositions = new ArrayList<Float>();
		mJoinPositions = new ArrayList<Float>();
	}

	/**
	 * ストロークで指定された位置にある単語の境目にくっつけるマークを追加する。
	 * （ストロークは半分囲むようなくっつける線を書くと想定している）
	 * @param xpos 単語の境目のX座標。
	 * @param strokes くっつけたい部分を囲んでいるストローク
	 * @return true 正常にアノテーションが追加できた。</br>
	 * 	false 単語間の境目が指定された位置になかったり、
	 * ストロークブロックの情報がなかったりして、指定された位置に
	 * くっつけるアノテーションが追加できるような状況でない。
	 */
	public boolean addJoinPosition(float xpos, HwStrokes strokes) {
		// Uses the merged area of the two word blocks around xpos, so a join also removes split
		// marks across both neighboring words.
		RectF leftAndRightArea = leftAndRightSideBlockAreaForXPos(xpos, mStrokeBlocks);
		if(leftAndRightArea.isEmpty())
		{
			return false;
		}
		//指定領域内の分割マークを削除する。
		clearSplitPositionInRect(leftAndRightArea);

		{
			// xposがストロークの範囲内にある場合だけ位置を追加する。
			RectF strokeBounds = strokes.innerBounds();
			// Once an area is found the method returns true even if xpos lies outside the stroke's
			// inner bounds and no join is recorded; split marks in the area are cleared either
			// way.
			if( strokeBounds.left<= xpos && xpos <= strokeBounds.right )
			{
				mJoinPositions.add(Float.valueOf(xpos));
			}
		}


		return true;
	}

	/**
	 * ストロークで指定された位置にある単語の中に境目を追加する。
	 * （ストロークは単語の間に縦の分割線を書くと想定している）
	 * @param xpos 単語の境目のX座標。
	 * @param strokes 分割線を示すストローク
	 * @return true 正常にアノテーションが追加できた。</br>
	 * 	false 単語の中の指定された位置になかったり、
	 * ストロークブロックの情報がなかったりして、指定された位置に
	 * 分割アノテーションが追加できるような状況でない。
	 */
	public boolean addSplitPosition(float xpos, HwStrokes strokes) {
		// Only a single word block that contains xpos qualifies; an xpos in the gap between words
		// gives an empty rect and false.
		RectF leftAndRightArea = containingBlockAreaForXPos(xpos, mStrokeBlocks);
		if(leftAndRightArea.isEmpty())
		{
			return false;
		}
		//指定領域内のくっつけるマークを削除する。
		clearJoinPositionInRect(leftAndRightArea);

		{
			// xposがストロークの範囲内にある場合だけ位置を追加する。
			RectF strokeBounds = strokes.innerBounds();
			// As in addJoinPosition, true is returned even when xpos is outside the stroke bounds
			// and nothing is recorded.
			if( strokeBounds.left<= xpos && xpos <= strokeBounds.right )
			{
				mSplitPositions.add(Float.valueOf(xpos));
			}
		}

		return true;
	}

	/**
	 * 単語実体の分割位置を抽出する。
	 * @return 分割位置
	 */
	public List<Float> getSplitPosition() {
		// Returns the live list, not a copy; shift replaces the list object, so a list obtained
		// before a shift keeps the old values.
		return mSplitPositions;
	}

	/**
	 * 単語実体の結合位置を抽出する。
	 * @return 結合位置
	 */
	public List<Float> getJoinPosition() {
		return mJoinPositions;
	}

	/**
	 * xposで指定されている位置にspaceが挿入されているかチェックする。
	 * @param xpos スペースの位置をx座標値で示す。
	 * @return true スペース挿入が指定されている。</br>
	 * false スペース挿入がされていない。xposの位置にある単語の境目の
	 * X座標値と一致していないか、あるいはスペースの挿入をそこに挿入する条件を
	 * 満たしていない。
	 */
	public boolean isPositionContainedInSpace(float xpos) {
		// Without stroke blocks there is nothing to compare against, so no space is reported.
		if(mStrokeBlocks == null) return false;
		return isPositionContainedInSpace(xpos, mRecogResult, mStrokeBlocks);
	}

	/**
	 * For candidates a and b with blocks [strokes of a, empty, strokes of b]: the first pass has
	 * no previous letter and only reads a's block, so it continues. The second pass has letter a
	 * and nextLetter b, and reads the empty block, recording it, and then b's block. If both
	 * StringChecker tests pass, the result is whether xpos lies in the empty block's outer bounds,
	 * left exclusive, right inclusive.
	 */
	private static boolean isPositionContainedInSpace(float xpos, HwRecognitionResult recogResult, List<HwStrokes> strokeBlocks) {
		// 認識候補のセグメントとストロークブロックを並行して読み進め、
		// 二つの文字の間にある空のストロークブロックの範囲にxposがあるかを調べる。
		// イテレータ
		Iterator<HwCandidates> candIter = recogResult.getCandidatesList().iterator();
		Iterator<HwStrokes> strokesListIter = strokeBlocks.iterator();
		String nextLetter = null;
		HwStrokes prevStrokeBlock = null;

		// Ends only by returning: false once the candidates run out, true on the first matching
		// gap.
		while(true) {
			String letter = nextLetter;
			nextLetter = null;
			// 次の候補セグメント(nextLetter)が取り出せなければ、
			// 指定されたxposの位置にスペースはない。
			if(!candIter.hasNext())	return false;

			nextLetter = candIter.next().getMostProbableCandidate().text;
			// A candidate with empty text still uses up one block, which keeps the two iterators
			// aligned.
			if(nextLetter.length() == 0) {
				// 空の候補はストロークブロックをひとつ読み飛ばし、直前の文字はそのまま保持する。
				if(strokesListIter.hasNext()) strokesListIter.next();
				nextLetter = letter;
				continue;
			}
			// 指定された位置がseg1seg2の間にあるか確かめる。
			// セグメントの候補文字とそのセグメント範囲、そのセグメント間の
			// セグメントブロックを参照するイテレータ
			boolean hasEmptyBlock = false;

			// nextLetterに一致する空でない候補文字を持つセグメント
			// の前にあるセグメントブロックを読み出す。
			HwStrokes strokeBlock;
			// Empty blocks before the next non-empty one are gaps, and the last one read is kept
			// for the bounds test; running out of blocks just ends this loop.
			while(true) {
				if(!strokesListIter.hasNext()) break;
				strokeBlock = strokesListIter.next();
				// 空でないブロックで読み出しを終える。
				if(strokeBlock.strokeCount() > 0) break;
				hasEmptyBlock = true;
				// 空のセグメンテーションブロックが取り出されているので、
				// チェック位置判定に使う。
				prevStrokeBlock = strokeBlock;
			}

			// No gap is reported next to an explicit space candidate, when no empty block was
			// read, or before the first letter.
			if(nextLetter.equals(" ")) continue;
			if(!hasEmptyBlock) continue;
			if(letter == null) continue;
			if(!StringChecker.tailWordString(letter)) continue;
			if(!StringChecker.headWordString(nextLetter)) continue;

			RectF strokesBounds = prevStrokeBlock.outerBounds();
			if(strokesBounds.left < xpos && xpos <= strokesBounds.right) {
				return true;
			}
		}
	}

	/**
	 * 保持されたアノテーションをクリアする。
	 */
	public void Clear() {
		if(mJoinPositions != null)
		{
			mJoinPositions.clear();
		}
		if(mSplitPositions != null)
		{
			mSplitPositions.clear();
		}
	}

	/**
	 * 指定したストローク領域内のアノテーションをクリアする。
	 * @param strokes ストローク。
	 */
	public void ClearWithStrokes(HwStrokes strokes) {
		// Marks inside the given strokes' own bounds are cleared first, splits and joins alike.
		RectF bbox = strokes.innerBounds();
		clearSplitPositionInRect(bbox);
		clearJoinPositionInRect(bbox);

		if(mStrokeBlocks != null)
		{
			for(HwStrokes strokeBlock : mStrokeBlocks)
			{
				int strokeBlockCount = strokeBlock.strokeCount();
				for(int i = 0; i < strokeBlockCount; i++)
				{
					//もし、Ｓｔｒｏｋｅｓがセグメントブロックのストロークを含んでいたならば、セグメントブロックの範囲に入っている
					//アノテーションをすべてクリアする
					if(strokes.getStrokeByStrokeOrder(strokeBlock.getStroke(i).strokeOrder()) != null)
					{
						bbox = strokeBlock.innerBounds();
						clearJoinPositionInRect(bbox);
					}
				}
			}
		}
	}

	/**
	 * 認識結果をセットして、その結果に対して自分の分割・
	 * くっつけ位置リストの内容をクリーンアップする。
	 * @param recogResult 認識結果。
	 */
	public void setRecogResult(HwRecognitionResult recogResult, List<HwStrokes> strokeBlocks) {
		// The result and blocks are kept and used by later calls; cleanup runs right away so marks
		// past the last block are dropped.
		mRecogResult = recogResult;
		mStrokeBlocks = strokeBlocks;
		cleanup();
	}

	/**
	 * 埋め込まれたアノテーション位置のオフセットを調整する。
	 * あらたなストロークが追加されれば、それ以降にあるアノテーション
	 * の位置もオフセットしてあげる必要がある。
	 * @param shiftWidth シフト（ストロークの追加）があった幅
	 * @param fromXPos ストロークが追加されたＸ座標位置
	 * @param exclude シフトしない位置のリスト。
	 */
	public void shift(float shiftWidth, float fromXPos, List<Float> exclude) {
		List<Float> preservedPositions;
		if(mSplitPositions != null)
		{
			preservedPositions = new ArrayList<Float>(mSplitPositions.size());
			// With split marks {10, 50}, fromXPos 30, shiftWidth 20 and an empty exclude list, the
			// result is {10, 70}; a mark equal to fromXPos moves too, and a mark whose exact value
			// is in exclude stays put.
			for(float position : mSplitPositions){
				//除外位置のポジションはそのまま
				if(exclude.indexOf(Float.valueOf(position)) >= 0)
				{
					preservedPositions.add(Float.valueOf(position));
				}
				else if(position >= fromXPos)
				{
					preservedPositions.add(Float.valueOf(position + shiftWidth));
				}
				else
				{
					preservedPositions.add(Float.valueOf(position));
				}
			}
			mSplitPositions = preservedPositions;
		}

		if(mJoinPositions != null)
		{
			preservedPositions = new ArrayList<Float>(mJoinPositions.size());
			for(float position : mJoinPositions)
			{
				// Same rule as for split marks; != -1 here and >= 0 above both mean the value is
				// in exclude.
				if(exclude.indexOf(Float.valueOf(position)) != -1)
				{
					preservedPositions.add(Float.valueOf(position));
				}
				else if(position >= fromXPos)
				{
					preservedPositions.add(Float.valueOf(position + shiftWidth));
				}
				else
				{
					preservedPositions.add(Float.valueOf(position));
				}
			}
			mJoinPositions = preservedPositions;
		}
	}

	/**
	 * 現在の認識結果にノードがなくなったアノテーションのクリーンアップを実行する。
	 * クリーンアップ範囲は、最終ワード（文字）実体以降のすべての領域である。
	 */
	private void cleanup() {
		if(mStrokeBlocks == null)
		{
			return;
		}
		RectF bbox;
		// maxRight starts at 0, so when no block reaches past 0 the cleared range begins at 0.
		float maxRight = 0;

		Iterator<HwStrokes> strokeBlocksIter = mStrokeBlocks.iterator();
		while(strokeBlocksIter.hasNext()){
			bbox = strokeBlocksIter.next().innerBounds();
			if(maxRight < bbox.right)
			{
				maxRight = bbox.right;
			}
		}
		//MAX_SCROLL_AREA_WIDTH = 10000
		bbox = new RectF(maxRight, 0,maxRight + 10000 ,0);
		clearJoinPositionInRect(bbox);
		clearSplitPositionInRect(bbox);
	}

	/**
	 * 領域内のすべてのアノテーション位置を削除する。
	 * @param bbox 分割アノテーションの位置を削除するboundingBox範囲。
	 */
	private void clearSplitPositionInRect(RectF bbox) {
		if(mSplitPositions == null)
		{
			return;
		}
		// Matches are collected first and removed afterward, so removal does not shift the indices
		// being scanned; each collected value removes one equal element, so duplicates all go.
		List<Float> removedPosition = new ArrayList<Float>();
		int count = mSplitPositions.size();
		for(int i = 0; i < count; i++)
		{
			if(bbox.left <= mSplitPositions.get(i).floatValue() && mSplitPositions.get(i).floatValue() <= bbox.right)
			{
				removedPosition.add(mSplitPositions.get(i));
			}
		}

		Iterator<Float> iter = removedPosition.iterator();
		while(iter.hasNext())
		{
			mSplitPositions.remove(iter.next());
		}
	}

	/**
	 * 領域内のすべてのアノテーション位置を削除する。
	 * @param bbox くっつけるアノテーションの位置を削除するboundingBox範囲。
	 */
	private void clearJoinPositionInRect(RectF bbox) {
		if(mJoinPositions == null)
		{
			return;
		}
		List<Float> removedPosition = new ArrayList<Float>();
		int count = mJoinPositions.size();
		for(int i = 0; i < count; i++)
		{
			// Same inclusive range test on left and right as for split marks.
			if(bbox.left <= mJoinPositions.get(i).floatValue() && mJoinPositions.get(i).floatValue() <= bbox.right)
			{
				removedPosition.add(mJoinPositions.get(i));
			}
		}

		Iterator<Float> iter = removedPosition.iterator();
		while(iter.hasNext())
		{
			mJoinPositions.remove(iter.next());
		}
	}

	/**
	 * strokeBlocksの中からxposが指定する領域を含むストロークブロックのBBoxを取得する。
	 * @param xpos ブロックの領域に含まれるチェック。
	 * @param strokeBlocks ストロークブロックを格納するリスト
	 * @return ストローク領域が含まれるストロークブロックのBBox。
	 */
	private static RectF containingBlockAreaForXPos(float xpos, List<HwStrokes> strokeBlocks) {
		HwStrokes strokeBlock;
		RectF bbox;
		if(strokeBlocks == null)
		{
			return new RectF();
		}
		// 単語領域のストロークブロックだけに絞って取り出す。
		List<HwStrokes> wordStrokeBlocks = new ArrayList<HwStrokes>(strokeBlocks.size());
		Iterator<HwStrokes> iter = strokeBlocks.iterator();
		while(iter.hasNext()) {
			strokeBlock = iter.next();
			if(strokeBlock.strokeCount() > 0) {
				wordStrokeBlocks.add(strokeBlock);
			}
		}

		iter = wordStrokeBlocks.iterator();
		while(iter.hasNext()) {
			strokeBlock = iter.next();
			bbox = strokeBlock.innerBounds();
			// 指定された領域を調べて、一致が見つかれば検索を打ち切る。
			if(bbox.left <= xpos && xpos <= bbox.right) {
				return bbox;
			}
		}
		// An all-zero RectF is empty, which callers treat as not found.
		return new RectF();
	}

	/**
	 * strokeBlocksの中からxposが指定する領域に最も領域がちかい左、右のストロークブロックのBBoxを取得する。
	 * @param xpos ブロックの領域に含まれるチェック。
	 * @param strokeBlocks ストロークブロックを格納するリスト
	 * @return ストローク領域に一番領域的に近い、左右のストロークブロックが含まれるストロークブロックのBBox。
	 */
	private static RectF leftAndRightSideBlockAreaForXPos(float xpos, List<HwStrokes> strokeBlocks) {
		if(strokeBlocks == null)
		{
			return new RectF();
		}
		// 単語領域のストロークブロックだけに絞って取り出す。
		List<HwStrokes> wordStrokeBlocks = new ArrayList<HwStrokes>(strokeBlocks.size());
		Iterator<HwStrokes> iter = strokeBlocks.iterator();
		while(iter.hasNext()) {
			HwStrokes strokeBlock = iter.next();

			if(strokeBlock.strokeCount() > 0)
			{
				wordStrokeBlocks.add(strokeBlock);
			}
		}
		// With no word, or one word that does not contain xpos, there is no area; a single
		// containing word is returned as is.
		if(wordStrokeBlocks.size() == 0){
			return new RectF();
		}
		else if(wordStrokeBlocks.size() == 1)
		{
			RectF bbox;
			bbox = wordStrokeBlocks.get(0).innerBounds();
			if(bbox.left <= xpos && xpos <= bbox.right)
			{
				return bbox;
			}
			else
			{
				return new RectF();
			}
		}
		else
		{
			// 検索された文字ブロックの数
			int foundBlockCount = 0;
			// xposを含む隣接ブロック対の結合領域（最大二つ）
			RectF foundSegmentsArea[] = new RectF[2];
			int count = wordStrokeBlocks.size();
			// Each adjacent pair of words is merged in both x and y and tested against xpos; the
			// search stops after two hits.
			for(int i = 1; i < count; i++)
			{
				HwStrokes leftStrokes = wordStrokeBlocks.get(i-1);
				HwStrokes rightStrokes = wordStrokeBlocks.get(i);
				RectF leftInnerBounds = leftStrokes.innerBounds();
				//隣接する二つのストロークの領域を結合した領域
				RectF bbox = new RectF(leftInnerBounds.left, leftInnerBounds.top, leftInnerBounds.right, leftInnerBounds.bottom);
				bbox.union(rightStrokes.innerBounds());

				if(bbox.left <= xpos && xpos <= bbox.right)
				{
					//指定されたXPOSITIONが二つの文字の結合領域に含まれている
					foundSegmentsArea[foundBlockCount] = bbox;
					foundBlockCount++;
					if(foundBlockCount == 2)
					{
						break;
					}
				}
			}
			if(foundBlockCount == 0)
			{
				// 指定されたxposの左右にあるストロークブロックが検索できない時には
				// 何もしない。
				// xposが指定する位置がどこにも含まれない。
				return new RectF();
			}
			else if (foundBlockCount == 1){
				// セグメントエリアがひとつしかない場合は、そのエリアを返して。スペース挿入が入る位置を指定する。
				return foundSegmentsArea[0];
			}
			else
			{
				// xposが二つにセグメントに含まれている場合は、中点のX座標から右
				// にxposがあるか、左にxposがあるかを判断する。

				// それぞれの領域の中点のX座標
				float xloc0 = (foundSegmentsArea[0].left + foundSegmentsArea[0].right) / 2;
				float xloc1 = (foundSegmentsArea[1].left + foundSegmentsArea[1].right) / 2;
				if(Math.abs(xpos - xloc0) <= Math.abs(xpos - xloc1))
				{
					// xposが最初に見つかったストロークブロックのほうに属している。
					return foundSegmentsArea[0];
				}
				else
				{
					return foundSegmentsArea[1];
				}
			}
		}
	}

	/** 単語間の分割を指定する単語の境目位置。*/
	private List<Float> mSplitPositions = null;

	/** 単語間の結合を指定する単語の境目位置。*/
	private List<Float> mJoinPositions = null;

	/** 単語単語間の領域を示す情報。*/
	private List<HwStrokes> mStrokeBlocks = null;

	/** 現在の認識結果。*/
	private HwRecognitionResult mRecogResult = null;
}
