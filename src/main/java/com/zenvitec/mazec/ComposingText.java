/*
 * Holds composing text as layers of StrSegment lists, with one cursor per layer, where each
 * segment's from and to index the layer below. Edits go through insertStrSegment,
 * replaceStrSegment and deleteStrSegment. After each edit, rebuildUpper throws away every layer
 * above the edited one and rebuilds it one segment per segment below, so any grouping up there is
 * lost. setCursor keeps all cursors consistent: lower cursors come from the covered range, upper
 * ones from the first segment not yet passed. Invalid layer numbers are ignored or give 0, null or
 * empty results rather than throwing.
 */
package com.zenvitec.mazec;

import java.util.ArrayList;
import java.util.List;

/**
 * Composing text in layers: LAYER0 holds the keys as typed, LAYER1 the letters they were converted
 * to (each segment covers a range of LAYER0 segments), LAYER2 the clauses over LAYER1. Each layer
 * has its own cursor, counted in segments.
 */
public class ComposingText {
	public static final int LAYER0 = 0;
	public static final int LAYER1 = 1;
	public static final int LAYER2 = 2;
	/**
	 * Number of layers, not the top index; valid() accepts 0 to MAX_LAYER - 1.
	 */
	public static final int MAX_LAYER = 3;

	@SuppressWarnings("unchecked")
	private final ArrayList<StrSegment>[] mLayers = new ArrayList[MAX_LAYER];
	/**
	 * One cursor per layer, counted in segments, from 0 up to that layer's size.
	 */
	private final int[] mCursor = new int[MAX_LAYER];

	public ComposingText() {
		for (int i = 0; i < MAX_LAYER; i++) {
			mLayers[i] = new ArrayList<StrSegment>();
		}
	}

	private boolean valid(int layer) {
		return layer >= 0 && layer < MAX_LAYER;
	}

	public int size(int layer) {
		return valid(layer) ? mLayers[layer].size() : 0;
	}

	public int getCursor(int layer) {
		return valid(layer) ? mCursor[layer] : 0;
	}

	public StrSegment getStrSegment(int layer, int pos) {
		if (!valid(layer) || pos < 0 || pos >= mLayers[layer].size()) {
			return null;
		}
		return mLayers[layer].get(pos);
	}

	public List<StrSegment> getStringLayer(int layer) {
		// Returns the live list, so changes made through it bypass cursor and index upkeep.
		return valid(layer) ? mLayers[layer] : null;
	}

	public String toString(int layer) {
		// An empty layer passes to = -1, so the loop runs zero times and the result is empty.
		return valid(layer) ? toString(layer, 0, mLayers[layer].size() - 1) : "";
	}

	/** from から to (両端を含む) のセグメントの文字列 */
	public String toString(int layer, int from, int to) {
		StringBuilder buf = new StringBuilder();
		if (valid(layer)) {
			List<StrSegment> segs = mLayers[layer];
			for (int i = Math.max(0, from); i <= to && i < segs.size(); i++) {
				buf.append(segs.get(i).string);
			}
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return toString(LAYER1);
	}

	/**
	 * Inserts str at the cursor of layer1 and copies it up to layer2, one segment per layer.
	 */
	public void insertStrSegment(int layer1, int layer2, StrSegment str) {
		if (!valid(layer1) || !valid(layer2) || layer2 < layer1) {
			return;
		}
		// Example: inserting 'k' then 'a' from LAYER0 up to LAYER1 into empty text gives LAYER0
		// [k, a] and LAYER1 [k(0,0), a(1,1)], with both cursors at 2.
		int pos = mCursor[layer1];
		// A copy is stored, so the caller's segment object is never held.
		mLayers[layer1].add(pos, new StrSegment(str.string, str.from, str.to));
		mCursor[layer1] = pos + 1;
		int below = pos;
		for (int l = layer1 + 1; l <= layer2; l++) {
			// The new segment goes after the last segment that covers something before it.
			List<StrSegment> segs = mLayers[l];
			int at = 0;
			// Finds the first segment that is not wholly before the insert point. It and all later
			// segments move up by one, since every lower index from below onward has shifted.
			while (at < segs.size() && segs.get(at).to < below) {
				at++;
			}
			for (int i = at; i < segs.size(); i++) {
				segs.get(i).from++;
				segs.get(i).to++;
			}
			segs.add(at, new StrSegment(str.string, below, below));
			mCursor[l] = at + 1;
			// The next layer up places its copy relative to this new index.
			below = at;
		}
		rebuildUpper(layer2);
	}

	/**
	 * Replaces the num segments before the cursor of layer with str; each new segment covers the
	 * lower segments given by its from and to.
	 */
	public void replaceStrSegment(int layer, StrSegment[] str, int num) {
		if (!valid(layer)) {
			return;
		}
		List<StrSegment> segs = mLayers[layer];
		int end = mCursor[layer];
		// Clamped at 0, so a num larger than the cursor replaces everything before it. Example:
		// with cursor 3 and num 2, segments 1 and 2 are removed and str is inserted from index 1.
		int start = Math.max(0, end - num);
		for (int i = start; i < end; i++) {
			// Always removes at start, because the list shifts left after each removal.
			segs.remove(start);
		}
		for (int i = 0; i < str.length; i++) {
			segs.add(start + i, new StrSegment(str[i].string, str[i].from, str[i].to));
		}
		mCursor[layer] = start + str.length;
		rebuildUpper(layer);
	}

	/**
	 * Deletes the segment before (or, with rightside, after) the cursor and what it covers in
	 * the lower layers.
	 */
	public boolean delete(int layer, boolean rightside) {
		if (!valid(layer)) {
			return false;
		}
		// Left deletion takes the segment before the cursor and right deletion the one at it;
		// false when that side has nothing.
		int pos = rightside ? mCursor[layer] : mCursor[layer] - 1;
		if (pos < 0 || pos >= mLayers[layer].size()) {
			return false;
		}
		deleteStrSegment(layer, pos, pos);
		return true;
	}

	/** from から to (両端を含む) のセグメントと、その下位レイヤの対応部分を削除する */
	public void deleteStrSegment(int layer, int from, int to) {
		if (!valid(layer)) {
			return;
		}
		List<StrSegment> segs = mLayers[layer];
		from = Math.max(0, from);
		// Out-of-range ends are clipped, and a range left empty does nothing.
		to = Math.min(to, segs.size() - 1);
		if (from > to) {
			return;
		}
		if (layer > LAYER0) {
			int lowFrom = segs.get(from).from;
			int lowTo = segs.get(to).to;
			// A -1 range, meaning no lower segments, deletes nothing below and shifts nothing.
			if (lowFrom >= 0 && lowTo >= lowFrom) {
				deleteLower(layer - 1, lowFrom, lowTo);
				int n = lowTo - lowFrom + 1;
				// Later segments are shifted down by n so they still point at the same lower
				// segments after n of those are removed.
				for (int i = to + 1; i < segs.size(); i++) {
					segs.get(i).from -= n;
					segs.get(i).to -= n;
				}
			}
		}
		for (int i = from; i <= to; i++) {
			segs.remove(from);
		}
		int cur = mCursor[layer];
		// Example: deleting 1..2 moves a cursor at 5 to 3 and a cursor at 2 to 1.
		if (cur > to) {
			mCursor[layer] = cur - (to - from + 1);
		} else if (cur > from) {
			mCursor[layer] = from;
		}
		rebuildUpper(layer);
	}

	/**
	 * Recursive form of the lower-layer part of deleteStrSegment. It does no rebuilding, because
	 * the caller rebuilds from its own layer afterwards.
	 */
	private void deleteLower(int layer, int from, int to) {
		List<StrSegment> segs = mLayers[layer];
		if (layer > LAYER0 && from < segs.size()) {
			int lowFrom = segs.get(from).from;
			int lowTo = segs.get(Math.min(to, segs.size() - 1)).to;
			if (lowFrom >= 0 && lowTo >= lowFrom) {
				deleteLower(layer - 1, lowFrom, lowTo);
				int n = lowTo - lowFrom + 1;
				for (int i = to + 1; i < segs.size(); i++) {
					segs.get(i).from -= n;
					segs.get(i).to -= n;
				}
			}
		}
		for (int i = from; i <= to && from < segs.size(); i++) {
			segs.remove(from);
		}
		int cur = mCursor[layer];
		// A cursor inside the removed range moves to the range's start.
		mCursor[layer] = (cur > to) ? cur - (to - from + 1) : Math.min(cur, from);
	}

	/** Layers above layer are rebuilt one segment per segment of the layer below. */
	private void rebuildUpper(int layer) {
		for (int l = layer + 1; l < MAX_LAYER; l++) {
			List<StrSegment> below = mLayers[l - 1];
			List<StrSegment> segs = mLayers[l];
			segs.clear();
			for (int i = 0; i < below.size(); i++) {
				segs.add(new StrSegment(below.get(i).string, i, i));
			}
			// The upper cursor equals the lower one, because the indices now match one to one.
			mCursor[l] = mCursor[l - 1];
		}
	}

	/** カーソルを設定する。下位レイヤのカーソルも対応する位置に合わせる */
	public int setCursor(int layer, int pos) {
		if (!valid(layer)) {
			return -1;
		}
		// Clamped to 0..size, and the clamped value is what gets returned.
		pos = Math.max(0, Math.min(pos, mLayers[layer].size()));
		mCursor[layer] = pos;
		for (int l = layer; l > LAYER0; l--) {
			int p = mCursor[l];
			// A lower cursor sits just after the range covered by the segment before the upper
			// cursor. Example: LAYER1 [か(0,1), a(2,2)] with cursor 1 puts the LAYER0 cursor at 2.
			mCursor[l - 1] = (p == 0) ? 0 : mLayers[l].get(p - 1).to + 1;
		}
		for (int l = layer + 1; l < MAX_LAYER; l++) {
			List<StrSegment> segs = mLayers[l];
			int p = 0;
			// The upper cursor lands on the first segment that still covers something at or after
			// the lower cursor.
			while (p < segs.size() && segs.get(p).to < mCursor[l - 1]) {
				p++;
			}
			mCursor[l] = p;
		}
		return pos;
	}

	/** カーソルを移動する。移動できた場合は true */
	public boolean moveCursor(int layer, int diff) {
		if (!valid(layer)) {
			return false;
		}
		int old = mCursor[layer];
		// False at either end, where clamping leaves the cursor where it was.
		return setCursor(layer, old + diff) != old;
	}

	public void clear() {
		for (int i = 0; i < MAX_LAYER; i++) {
			mLayers[i].clear();
			mCursor[i] = 0;
		}
	}
}
