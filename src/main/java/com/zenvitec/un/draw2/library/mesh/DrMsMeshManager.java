/*
 * Keeps a spatial index of rectangles grouped by a DrUtId, held by a native instance and reached
 * through native calls. When the constructor gets a null rectangle, blocks are queued per id in a
 * Java map instead. The first updateBounds that passes its area check sends the bounds, replays
 * each queued list to the native side and drops the queue, so every later call goes native. A
 * read-write lock guards the queue, the bounds and the native calls; mutators take the write lock,
 * while bounds, counts and searches take the read lock. Rectangles cross as x, y, x+width,
 * y+height and ids as prefix and count.
 */
package com.zenvitec.un.draw2.library.mesh;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.jni.library.mesh.MeshManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DrMsMeshManager extends MeshManager {
	
	private final RectEx m_bounds = new RectEx();
	/**
	 * Null means native mode and non-null means bounds are still unknown; every method branches on
	 * this.
	 */
	private HashMap<DrUtId, ArrayList<RectEx>> m_queued_blocks = null;
	private long m_instance;
	private final ReentrantReadWriteLock m_rwl = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock  m_rlock = m_rwl.readLock();
	private final ReentrantReadWriteLock.WriteLock m_wlock = m_rwl.writeLock();
	
	public DrMsMeshManager(RectEx bounds) {
		// The native instance is created in both modes, but bounds are sent only when they are
		// known.
		m_instance = native_create();
		
		if (IOSUtil.CGRectIsNull(bounds)) {
			m_queued_blocks = new HashMap<DrUtId, ArrayList<RectEx>>();
		} else {
			m_bounds.set(bounds);
			native_updateBounds(m_instance,
				bounds.x, bounds.y,
				bounds.x + bounds.width, bounds.y + bounds.height);
		}
	}// DrMsMeshManager
	
	public RectEx bounds() {
		try {
			m_rlock.lock();
			
			// While queuing, callers get null instead of the empty m_bounds.
			return (null != m_queued_blocks)? null : new RectEx(m_bounds);
		} finally {
			m_rlock.unlock();
		}
	}// bounds
	
	public void addBlock(final RectEx block, final DrUtId id) {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				ArrayList<RectEx> v = m_queued_blocks.get(id);
				
				if (null == v) {
					v = new ArrayList<RectEx>();
					m_queued_blocks.put(id, v);
				}
				
				// Blocks for one id are appended in call order, so adding the same block twice
				// stores it twice.
				v.add(block);
				
				return;
			}
			
			native_addBlock(m_instance,
				block.x, block.y, block.x + block.width, block.y + block.height,
				id.prefix(), id.count()
			);
		} finally {
			m_wlock.unlock();
		}
	}// addBlock
	
	public void addBlocks(final List<RectEx> blocks, final DrUtId id) {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				ArrayList<RectEx> v = m_queued_blocks.get(id);
				
				if (null == v) {
					// The ArrayList copy keeps later appends from changing the caller's list.
					m_queued_blocks.put(id, new ArrayList<RectEx>(blocks));
				} else {
					v.addAll(blocks);
				}
				
				return;
			}
			
			// Begin, Exec and End run under one write lock, so no other call can slip into the
			// native batch.
			native_addBlocksBegin(m_instance, id.prefix(), id.count());
			for (final RectEx r: blocks) {
				native_addBlocksExec(m_instance, r.x, r.y, r.x + r.width, r.y + r.height);
			}
			native_addBlocksEnd(m_instance);
		} finally {
			m_wlock.unlock();
		}
	}// addBlocks
	
	public boolean updateBlock(final RectEx block, int n, final DrUtId id) {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				ArrayList<RectEx> v = m_queued_blocks.get(id);
				
				if (null != v) {
					// A queued update needs an existing slot; with 3 blocks queued, n=3 returns
					// false.
					if (n < v.size()) {
						v.set(n, block);
						return true;
					}
				}
				
				return false;
			}
			
			return native_updateBlock(m_instance,
				block.x, block.y, block.x + block.width, block.y + block.height,
				n, id.prefix(), id.count()
			);
		} finally {
			m_wlock.unlock();
		}
	}// updateBlock
	
	public boolean updateBlocks(final List<RectEx> blocks, final DrUtId id) {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				ArrayList<RectEx> v = m_queued_blocks.get(id);
				
				if (null != v) {
					// Queued blocks are replaced only when the counts match; with 2 queued and 3
					// given, it returns false and the queue is unchanged.
					if (blocks.size() == v.size()) {
						v.clear();
						v.addAll(blocks);
						return true;
					}
				}
				
				return false;
			}
			
			// If the batch can't begin, no Exec or End call is made.
			if (! native_updateBlocksBegin(m_instance, id.prefix(), id.count())) {
				return false;
			}
			for (final RectEx r: blocks) {
				native_updateBlocksExec(m_instance, r.x, r.y, r.x + r.width, r.y + r.height);
			}
			
			return native_updateBlocksEnd(m_instance);
		} finally {
			m_wlock.unlock();
		}
	}// updateBlocks
	
	public void removeBlocksWithId(final DrUtId id) {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				m_queued_blocks.remove(id);
				return;
			}
			
			native_removeBlocksWithId(m_instance, id.prefix(), id.count());
		} finally {
			m_wlock.unlock();
		}
	}// removeBlocksWithId
	
	public void removeAllBlocks() {
		try {
			m_wlock.lock();
			
			if (null != m_queued_blocks) {
				m_queued_blocks.clear();
				return;
			}
			
			native_removeAllBlocks(m_instance);
		} finally {
			m_wlock.unlock();
		}
	}// removeAllBlocks
	
	public int blockCount() {
		try {
			m_rlock.lock();
			
			if (null != m_queued_blocks) {
				int n = 0;
				// The total sums the lists of all ids.
				for (ArrayList<RectEx> v: m_queued_blocks.values()) {
					n += v.size();
				}
				
				return n;
			}
			
			return native_blockCount(m_instance);
		} finally {
			m_rlock.unlock();
		}
	}// blockCount
	
	public int blockCountWithId(final DrUtId id) {
		try {
			m_rlock.lock();
			
			if (null != m_queued_blocks) {
				ArrayList<RectEx> v = m_queued_blocks.get(id);
				
				return (null == v)? 0 : v.size();
			}
			
			return native_blockCountWithId(m_instance, id.prefix(), id.count());
		} finally {
			m_rlock.unlock();
		}
	}// blockCountWithId
	
	/**
	 * boundsの更新処理。
	 * @param bounds
	 */
	public void updateBounds(final RectEx bounds) {
		try {
			m_wlock.lock();
			
			// 現在の範囲に含まれ、面積が現在の 1/4 より大きい場合は更新しない。
			if (IOSUtil.CGRectContainsRect(m_bounds, bounds)) {
				float newArea = bounds.width * bounds.height;
				float rate = 0.25f;
				if (newArea > m_bounds.width * m_bounds.height * rate) {
					return;
				}
			}
			
			m_bounds.set(bounds);
			
			native_updateBounds(m_instance,
				bounds.x, bounds.y,
				bounds.x + bounds.width, bounds.y + bounds.height
			);
			
			// The replay runs after the native bounds are set, one batch per id; nulling the queue
			// then switches the manager to native mode for good.
			if (null != m_queued_blocks) {
				for (Map.Entry<DrUtId, ArrayList<RectEx>> entry : m_queued_blocks.entrySet()) {
					DrUtId id = entry.getKey();
					List<RectEx> v = entry.getValue();
					
					native_addBlocksBegin(m_instance, id.prefix(), id.count());
					
					for (final RectEx block: v) {
						native_addBlocksExec(m_instance,
							block.x, block.y, block.x + block.width, block.y + block.height
						);
					}
					
					native_addBlocksEnd(m_instance);
				}
				
				m_queued_blocks.clear();
				m_queued_blocks = null;
			}
		} finally {
			m_wlock.unlock();
		}
	}// updateBounds
	
	// thread_local変数です。
	// ネイティブ側からJavaのownerオブジェクトを取得するのに使います。
	static private ThreadLocal<OwnerProxy> localOwnerProxy = new ThreadLocal<OwnerProxy>() {
		// Each thread gets its own OwnerProxy, so concurrent searches under the shared read lock
		// don't overwrite each other's owner.
		@Override
		protected OwnerProxy initialValue() {
			return new OwnerProxy();
		}
	};
	

	
	/**
	 * 指定された条件にしたがってBlockの検索を行う。
	 * @param context	検索条件
	 */
	public void searchWithContext(final DrMsSearchContext context) {
		
		OwnerProxy proxy = localOwnerProxy.get();
		// The owner is placed in this thread's proxy before the native search, which reports its
		// hits through that proxy.
		proxy.owner = context.owner;
		
		try {
			m_rlock.lock();
			
			// 検索タイプによって検索方法を変える。
			switch (context.type) {
			case HIT_TEST_WITH_POINT:
				{
					PointF p = context.point1;
					native_searchWithPoint(m_instance, proxy, p.x, p.y, context.hitTestMargin);
				}
				break;
			case HIT_TEST_WITH_SEGMENT:
				{
					PointF p1 = context.point1;
					PointF p2 = context.point2;
					native_searchWithSegment(m_instance, proxy, p1.x, p1.y, p2.x, p2.y, context.hitTestMargin);
				}
				break;
			case HIT_TEST_WITH_AREA:
				{
					// Area searches use only the bounding box of the path.
					RectF r = IOSUtil.CGPathGetPathBoundingBox(context.area);
					native_searchWithBounds(m_instance, proxy, r.left, r.top, r.right, r.bottom);
				}
				break;
			}// switch
		} finally {
			m_rlock.unlock();
		}
	}// searchWithContext
	
	
	
	
	/**
	 * 指定された条件にしたがってBlockの検索を行い、結果を返す。
	 * @param context	検索条件
	 */
	public Map<DrUtId, int[]> directSearchWithContext(final DrMsSearchContext context) {
		
		try {
			// A fresh owner for each call collects the native results, and its map is returned
			// after the search.
			InternalOwner owner = new InternalOwner();
			m_rlock.lock();

			// 検索タイプによって検索方法を変える。
			switch (context.type) {
				case HIT_TEST_WITH_POINT: {
					PointF p = context.point1;
					native_directSearchWithPoint(m_instance, owner, p.x, p.y, context.hitTestMargin);
				}
				break;
				case HIT_TEST_WITH_SEGMENT: {
					PointF p1 = context.point1;
					PointF p2 = context.point2;
					native_directSearchWithSegment(m_instance, owner, p1.x, p1.y, p2.x, p2.y, context.hitTestMargin);
				}
				break;
				case HIT_TEST_WITH_AREA: {
					RectF r = IOSUtil.CGPathGetPathBoundingBox(context.area);
					native_directSearchWithBounds(m_instance, owner, r.left, r.top, r.right, r.bottom);
				}
				break;
			}// switch

			return owner.result;
			
		} finally {
			m_rlock.unlock();
		}
	}//directSearchWithContext



	/**
	 * 明示的にmesh managerの後片付け。
	 * オブジェクトが保持するネイティブリソースを解放する。
	 */
	public void destroy() {
		native_destroy(m_instance);
		// Zeroing the handle makes finalize skip a second native_destroy.
		m_instance = 0;
	}//destroy
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (m_instance != 0) {
				native_destroy(m_instance);
			}
		} finally {
			super.finalize();
		}
	}//finalize
}// class DrMsMeshManager
