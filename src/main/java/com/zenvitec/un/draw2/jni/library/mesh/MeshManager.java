/*
 * Keeps rectangles, called blocks, per id in in-memory meshes addressed by long handles, and
 * answers point, segment and rectangle hit tests. Each Mesh holds every id's blocks in insertion
 * order plus a 128x128 grid of cell lists; a block is listed in each cell its rectangle covers, so
 * a search gathers candidates only from the cells its query box spans and then runs an exact test.
 * Handles come from a global counter and map to meshes in a static map guarded by its own lock.
 * Batched adds and updates run Begin, any number of Exec, then End, holding the queued rectangles
 * in the mesh between calls.
 */
package com.zenvitec.un.draw2.jni.library.mesh;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchOwner;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Spatial index of rectangular blocks, each filed under an element id (prefix, count) and its
 * index among that id's blocks. The blocks are kept in a uniform grid over the bounds (blocks
 * outside the bounds go to the edge cells) so that searches look only at the cells they cross.
 * Instances are reached through a handle, as the subclass DrMsMeshManager expects.
 */
public class MeshManager {

	/** Cells per side of the grid. */
	private static final int GRID = 128;

	/**
	 * Starts at 1 and only increases, so a handle is not handed out twice in one process.
	 */
	private static final AtomicLong s_nextHandle = new AtomicLong(1);
	/**
	 * Read and written only inside synchronized (s_meshes); a destroyed or unknown handle finds no
	 * mesh, and every operation then does nothing or returns 0 or false.
	 */
	private static final Map<Long, Mesh> s_meshes = new HashMap<Long, Mesh>();

	protected MeshManager() {
	}

	//-------------------------------------------------------------------------
	// search owners

	/**
	 * Passes the search results on to the owner that DrMsMeshManager sets before each search.
	 */
	public static class OwnerProxy {
		public DrMsSearchOwner owner;

		/**
		 * With no owner every id counts as excluded, so report passes nothing on.
		 */
		boolean checkExclusion(DrUtId id) {
			return (owner == null) || owner.checkExclusionWithId(id);
		}

		void receiveHitReport(DrUtId id, Block block) {
			if (owner != null) {
				// The block goes out with its index among its id's blocks; the rectangle is given
				// as left and top plus right - left and bottom - top.
				owner.receiveHitReportWithId(id,
					new RectEx(block.left, block.top, block.right - block.left, block.bottom - block.top),
					block.index);
			}
		}
	}

	/**
	 * Collects, per id, the indices of the blocks hit.
	 */
	public static class InternalOwner {
		public final Map<DrUtId, int[]> result = new HashMap<DrUtId, int[]>();

		/**
		 * Each hit appends one index for its id; repeated searches into the same owner keep
		 * adding, duplicates included.
		 */
		void add(DrUtId id, int index) {
			int[] a = result.get(id);
			if (a == null) {
				a = new int[] { index };
			} else {
				int[] b = new int[a.length + 1];
				System.arraycopy(a, 0, b, 0, a.length);
				b[a.length] = index;
				a = b;
			}
			result.put(id, a);
		}
	}

	//-------------------------------------------------------------------------
	// the mesh

	static final class Key {
		final long prefix, count;
		Key(long prefix, long count) { this.prefix = prefix; this.count = count; }
		@Override public boolean equals(Object o) {
			return (o instanceof Key) && ((Key) o).prefix == prefix && ((Key) o).count == count;
		}
		/**
		 * Equal keys give equal hashes, which lookups with a freshly built Key depend on.
		 */
		@Override public int hashCode() { return (int) (prefix * 31 + count) ^ (int) (count >>> 32); }
	}

	static final class Block {
		final Key key;
		/**
		 * Position in its id's list: add gives it the list size, and removal only ever takes a
		 * whole id, so indices run 0..n-1 without gaps.
		 */
		int index;
		/**
		 * Stored as given, corners possibly reversed, so every geometric use takes min and max.
		 */
		float left, top, right, bottom;
		int c0, r0, c1, r1; // covered cells
		Block(Key key, int index) { this.key = key; this.index = index; }
	}

	private static final class Mesh {
		float left, top, right, bottom;
		/**
		 * Until setBounds runs, col and row return 0, so every block sits in cell 0 and each
		 * search scans them all.
		 */
		boolean hasBounds;
		@SuppressWarnings("unchecked")
		final ArrayList<Block>[] cells = new ArrayList[GRID * GRID];
		/**
		 * Insertion-ordered, which setBounds follows when refiling.
		 */
		final LinkedHashMap<Key, ArrayList<Block>> blocks = new LinkedHashMap<Key, ArrayList<Block>>();
		/**
		 * Sum of all list sizes: add raises it by one, remove subtracts a whole id's count,
		 * removeAll sets it to 0.
		 */
		int total;

		// state of a Begin/Exec/End sequence
		Key pendingKey;
		/**
		 * Non-null only between a Begin and its End; Exec appends here.
		 */
		ArrayList<float[]> pending;
		boolean pendingIsUpdate;

		int col(float x) {
			if (!hasBounds || right <= left) return 0;
			// Positions outside the bounds clamp to the edge cells. Example: bounds 0..1024 give 8
			// units per cell, so x = 100 is column 12, x = -5 column 0 and x = 2000 column 127.
			int c = (int) Math.floor((x - left) * GRID / (right - left));
			return Math.max(0, Math.min(GRID - 1, c));
		}

		int row(float y) {
			if (!hasBounds || bottom <= top) return 0;
			int r = (int) Math.floor((y - top) * GRID / (bottom - top));
			return Math.max(0, Math.min(GRID - 1, r));
		}

		/**
		 * Stores the covered cell range in the block so unfile can later remove it from exactly
		 * those cells; it must run again whenever the rectangle or the grid changes.
		 */
		void file(Block b) {
			b.c0 = col(Math.min(b.left, b.right));
			b.c1 = col(Math.max(b.left, b.right));
			b.r0 = row(Math.min(b.top, b.bottom));
			b.r1 = row(Math.max(b.top, b.bottom));
			for (int r = b.r0; r <= b.r1; r++) {
				for (int c = b.c0; c <= b.c1; c++) {
					ArrayList<Block> cell = cells[r * GRID + c];
					if (cell == null) {
						cell = new ArrayList<Block>();
						cells[r * GRID + c] = cell;
					}
					cell.add(b);
				}
			}
		}

		void unfile(Block b) {
			for (int r = b.r0; r <= b.r1; r++) {
				for (int c = b.c0; c <= b.c1; c++) {
					ArrayList<Block> cell = cells[r * GRID + c];
					if (cell != null) {
						// Block has no equals, so this removes the very same object, once per
						// cell.
						cell.remove(b);
					}
				}
			}
		}

		void add(Key key, float l, float t, float r, float btm) {
			ArrayList<Block> v = blocks.get(key);
			if (v == null) {
				v = new ArrayList<Block>();
				blocks.put(key, v);
			}
			// The new block's index is its position in the id's list, so an id's first block gets
			// 0.
			Block b = new Block(key, v.size());
			b.left = l; b.top = t; b.right = r; b.bottom = btm;
			v.add(b);
			file(b);
			total++;
		}

		boolean update(Key key, int n, float l, float t, float r, float btm) {
			ArrayList<Block> v = blocks.get(key);
			// Only existing indices can be updated; an unknown id or index leaves the mesh
			// unchanged and returns false.
			if (v == null || n < 0 || n >= v.size()) {
				return false;
			}
			Block b = v.get(n);
			// Unfiled with the old cell range before the rectangle changes; doing it after would
			// miss the old cells and leave stale entries there.
			unfile(b);
			b.left = l; b.top = t; b.right = r; b.bottom = btm;
			file(b);
			return true;
		}

		void remove(Key key) {
			ArrayList<Block> v = blocks.remove(key);
			if (v != null) {
				for (Block b : v) {
					unfile(b);
				}
				total -= v.size();
			}
		}

		void removeAll() {
			blocks.clear();
			// Drops every cell list in one pass instead of unfiling block by block.
			for (int i = 0; i < cells.length; i++) {
				cells[i] = null;
			}
			total = 0;
		}

		void setBounds(float l, float t, float r, float btm) {
			// If right <= left or bottom <= top, that axis collapses to a single column or row,
			// which still finds every block, only with more candidates.
			left = l; top = t; right = r; bottom = btm;
			hasBounds = true;
			// refile everything for the new grid
			for (int i = 0; i < cells.length; i++) {
				cells[i] = null;
			}
			// Refiles every block so its stored cell range matches the new grid.
			for (ArrayList<Block> v : blocks.values()) {
				for (Block b : v) {
					file(b);
				}
			}
		}

		/** Blocks in the cells that the rectangle covers, each once, in the order they were added. */
		List<Block> candidates(float l, float t, float r, float btm) {
			int c0 = col(Math.min(l, r)), c1 = col(Math.max(l, r));
			int r0 = row(Math.min(t, btm)), r1 = row(Math.max(t, btm));
			// A block spanning several cells is met in each of them; the set lets only its first
			// meeting through.
			HashSet<Block> seen = new HashSet<Block>();
			ArrayList<Block> out = new ArrayList<Block>();
			for (int rr = r0; rr <= r1; rr++) {
				for (int c = c0; c <= c1; c++) {
					ArrayList<Block> cell = cells[rr * GRID + c];
					if (cell == null) continue;
					for (Block b : cell) {
						if (seen.add(b)) out.add(b);
					}
				}
			}
			return out;
		}
	}

	private static Mesh mesh(long instance) {
		synchronized (s_meshes) {
			return s_meshes.get(instance);
		}
	}

	//-------------------------------------------------------------------------
	// geometry

	private static boolean rectIntersects(Block b, float l, float t, float r, float btm) {
		// Closed intervals on both axes, so rectangles that only touch at an edge count as
		// intersecting.
		return Math.min(b.left, b.right) <= Math.max(l, r) && Math.max(b.left, b.right) >= Math.min(l, r)
			&& Math.min(b.top, b.bottom) <= Math.max(t, btm) && Math.max(b.top, b.bottom) >= Math.min(t, btm);
	}

	/** Whether segment p1-p2 passes within margin of block b. */
	private static boolean segmentHits(Block b, float x1, float y1, float x2, float y2, float margin) {
		// The block grows by margin on every side, so a point is a hit when within margin on each
		// axis, a square tolerance rather than a round one.
		float l = Math.min(b.left, b.right) - margin, r = Math.max(b.left, b.right) + margin;
		float t = Math.min(b.top, b.bottom) - margin, btm = Math.max(b.top, b.bottom) + margin;
		// Liang-Barsky clipping of the segment against the enlarged rectangle
		float dx = x2 - x1, dy = y2 - y1;
		// The part of the segment still inside runs from u0 to u1, as fractions of the way from p1
		// to p2; each edge narrows it, and an edge that would leave nothing ends the test with
		// false.
		float u0 = 0, u1 = 1;
		float[] p = { -dx, dx, -dy, dy };
		float[] q = { x1 - l, r - x1, y1 - t, btm - y1 };
		for (int i = 0; i < 4; i++) {
			// p = 0 means the segment runs parallel to that edge, which is always the case for a
			// point query, where dx = dy = 0; it then hits only if it lies on the inner side.
			if (p[i] == 0) {
				if (q[i] < 0) return false;
			} else {
				float u = q[i] / p[i];
				if (p[i] < 0) {
					if (u > u1) return false;
					if (u > u0) u0 = u;
				} else {
					if (u < u0) return false;
					if (u < u1) u1 = u;
				}
			}
		}
		return true;
	}

	private interface Hit {
		boolean test(Block b);
	}

	private static List<Block> search(Mesh m, float l, float t, float r, float btm, Hit hit) {
		ArrayList<Block> out = new ArrayList<Block>();
		// A missing mesh, destroyed or unknown, gives no hits.
		if (m == null) return out;
		// Cells only narrow the candidates; the exact test decides, since a cell can hold blocks
		// far from the query.
		for (Block b : m.candidates(l, t, r, btm)) {
			if (hit.test(b)) out.add(b);
		}
		return out;
	}

	private static void report(List<Block> hits, OwnerProxy owner) {
		for (Block b : hits) {
			// The id is rebuilt from the key's two parts; when that gives null the block is
			// skipped.
			DrUtId id = DrUtId.idWithCount(b.key.count, b.key.prefix);
			if (id == null || owner.checkExclusion(id)) {
				continue;
			}
			owner.receiveHitReport(id, b);
		}
	}

	private static void collect(List<Block> hits, InternalOwner owner) {
		for (Block b : hits) {
			DrUtId id = DrUtId.idWithCount(b.key.count, b.key.prefix);
			if (id != null) {
				owner.add(id, b.index);
			}
		}
	}

	private static List<Block> hitsWithPoint(long instance, final float x, final float y, final float margin) {
		// The query box is the point grown by margin, matching the margin segmentHits adds to each
		// block; the point is tested as a segment of zero length.
		return search(mesh(instance), x - margin, y - margin, x + margin, y + margin, new Hit() {
			public boolean test(Block b) { return segmentHits(b, x, y, x, y, margin); }
		});
	}

	private static List<Block> hitsWithSegment(long instance, final float x1, final float y1, final float x2, final float y2, final float margin) {
		// The segment's bounding box grown by margin picks the cells; the exact test still checks
		// the segment itself.
		return search(mesh(instance),
			Math.min(x1, x2) - margin, Math.min(y1, y2) - margin, Math.max(x1, x2) + margin, Math.max(y1, y2) + margin,
			new Hit() {
				public boolean test(Block b) { return segmentHits(b, x1, y1, x2, y2, margin); }
			});
	}

	private static List<Block> hitsWithBounds(long instance, final float l, final float t, final float r, final float btm) {
		return search(mesh(instance), l, t, r, btm, new Hit() {
			public boolean test(Block b) { return rectIntersects(b, l, t, r, btm); }
		});
	}

	//-------------------------------------------------------------------------
	// instance handle

	protected static long native_create() {
		// The handle is taken outside the map lock; only the insertion needs it.
		long h = s_nextHandle.getAndIncrement();
		synchronized (s_meshes) {
			s_meshes.put(h, new Mesh());
		}
		return h;
	}

	protected static void native_destroy(long instance) {
		synchronized (s_meshes) {
			s_meshes.remove(instance);
		}
	}

	protected static void native_updateBounds(long instance, float left, float top, float right, float bottom) {
		Mesh m = mesh(instance);
		// Blocks added before any bounds start in cell 0 and move to their real cells on this
		// call.
		if (m != null) m.setBounds(left, top, right, bottom);
	}

	//-------------------------------------------------------------------------
	// blocks

	protected static void native_addBlock(long instance, float left, float top, float right, float bottom, long prefix, long count) {
		Mesh m = mesh(instance);
		if (m != null) m.add(new Key(prefix, count), left, top, right, bottom);
	}

	protected static void native_addBlocksBegin(long instance, long prefix, long count) {
		Mesh m = mesh(instance);
		if (m == null) return;
		// A batch still pending from an earlier Begin is discarded.
		m.pendingKey = new Key(prefix, count);
		m.pending = new ArrayList<float[]>();
		m.pendingIsUpdate = false;
	}

	protected static void native_addBlocksExec(long instance, float left, float top, float right, float bottom) {
		Mesh m = mesh(instance);
		// Exec outside a Begin/End pair is ignored.
		if (m == null || m.pending == null) return;
		m.pending.add(new float[] { left, top, right, bottom });
	}

	protected static void native_addBlocksEnd(long instance) {
		Mesh m = mesh(instance);
		// Only an add batch is committed here, in Exec order, continuing the id's indices.
		if (m == null || m.pending == null || m.pendingIsUpdate) return;
		for (float[] f : m.pending) {
			m.add(m.pendingKey, f[0], f[1], f[2], f[3]);
		}
		// Clearing the batch means a repeated End adds nothing.
		m.pending = null;
		m.pendingKey = null;
	}

	protected static boolean native_updateBlock(long instance, float left, float top, float right, float bottom, int n, long prefix, long count) {
		Mesh m = mesh(instance);
		return m != null && m.update(new Key(prefix, count), n, left, top, right, bottom);
	}

	/** Fails when the id has no blocks. */
	protected static boolean native_updateBlocksBegin(long instance, long prefix, long count) {
		Mesh m = mesh(instance);
		if (m == null) return false;
		Key key = new Key(prefix, count);
		// An update batch needs the id to have blocks already; an add batch has no such rule.
		if (!m.blocks.containsKey(key)) return false;
		m.pendingKey = key;
		m.pending = new ArrayList<float[]>();
		m.pendingIsUpdate = true;
		return true;
	}

	protected static void native_updateBlocksExec(long instance, float left, float top, float right, float bottom) {
		// Both kinds of batch just queue rectangles; End decides what happens to them.
		native_addBlocksExec(instance, left, top, right, bottom);
	}

	/** Replaces the id's blocks only when as many were given as it had; otherwise nothing changes. */
	protected static boolean native_updateBlocksEnd(long instance) {
		Mesh m = mesh(instance);
		if (m == null || m.pending == null || !m.pendingIsUpdate) return false;
		ArrayList<float[]> pending = m.pending;
		Key key = m.pendingKey;
		// The batch ends before the count check, so a failed End also discards the queued
		// rectangles.
		m.pending = null;
		m.pendingKey = null;
		ArrayList<Block> v = m.blocks.get(key);
		// Example: an id with 3 blocks and 2 queued rectangles returns false and keeps all 3
		// unchanged.
		if (v == null || v.size() != pending.size()) return false;
		for (int i = 0; i < pending.size(); i++) {
			float[] f = pending.get(i);
			// Rectangle i replaces block i, keeping each block's index.
			m.update(key, i, f[0], f[1], f[2], f[3]);
		}
		return true;
	}

	protected static void native_removeBlocksWithId(long instance, long prefix, long count) {
		Mesh m = mesh(instance);
		if (m != null) m.remove(new Key(prefix, count));
	}

	protected static void native_removeAllBlocks(long instance) {
		Mesh m = mesh(instance);
		if (m != null) m.removeAll();
	}

	protected static int native_blockCount(long instance) {
		Mesh m = mesh(instance);
		// Counts blocks over all ids together.
		return (m == null) ? 0 : m.total;
	}

	protected static int native_blockCountWithId(long instance, long prefix, long count) {
		Mesh m = mesh(instance);
		if (m == null) return 0;
		ArrayList<Block> v = m.blocks.get(new Key(prefix, count));
		return (v == null) ? 0 : v.size();
	}

	//-------------------------------------------------------------------------
	// searches reported to an owner (blocks of excluded ids are skipped)

	protected static void native_searchWithPoint(long instance, OwnerProxy owner, float x, float y, float margin) {
		report(hitsWithPoint(instance, x, y, margin), owner);
	}

	protected static void native_searchWithSegment(long instance, OwnerProxy owner, float x1, float y1, float x2, float y2, float margin) {
		report(hitsWithSegment(instance, x1, y1, x2, y2, margin), owner);
	}

	protected static void native_searchWithBounds(long instance, OwnerProxy owner, float left, float top, float right, float bottom) {
		report(hitsWithBounds(instance, left, top, right, bottom), owner);
	}

	//-------------------------------------------------------------------------
	// searches collected into a map

	protected static void native_directSearchWithPoint(long instance, InternalOwner owner, float x, float y, float margin) {
		// Direct searches skip exclusion and add each hit's index to the owner's map under the
		// rebuilt id.
		collect(hitsWithPoint(instance, x, y, margin), owner);
	}

	protected static void native_directSearchWithSegment(long instance, InternalOwner owner, float x1, float y1, float x2, float y2, float margin) {
		collect(hitsWithSegment(instance, x1, y1, x2, y2, margin), owner);
	}

	protected static void native_directSearchWithBounds(long instance, InternalOwner owner, float left, float top, float right, float bottom) {
		collect(hitsWithBounds(instance, left, top, right, bottom), owner);
	}
}
