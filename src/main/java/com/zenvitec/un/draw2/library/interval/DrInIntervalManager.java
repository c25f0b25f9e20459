package com.zenvitec.un.draw2.library.interval;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 区間ごとのデータ管理マネージャ。
 */
public class DrInIntervalManager {
	/**
	 * 区間のグループ情報を保持するクラスです。
	 * @note グループ内の区間は、開始値・終了値の昇順で整列されます。
	 */
	private static class IntervalGroupType {
		/**
		 * グループ ID です。
		 */
		final DrUtId id;
		
		/**
		 * グループ内の区間。
		 */
		private final TreeSet<IntervalType> m_intervals = new TreeSet<DrInIntervalManager.IntervalType>();
		
		/**
		 * Groups are created on the first add to a new group ID and are removed once their last
		 * interval is removed.
		 */
		IntervalGroupType(DrUtId group) {
			id = group;
		}
		
		SortedSet<IntervalType> intervals() {
			return m_intervals;
		}
		
		/**
		 * Returns null when an interval with the same start and end is already in this group,
		 * because compareTo treats it as equal even if the ID differs.
		 */
		IntervalType insert(DrUtId interval, double start, double end) {
			IntervalType it = new IntervalType(interval, start, end, this);
			if (!m_intervals.add(it)) {
				return null;
			}
			return it;
		}
		
		void erase(final IntervalType it) {
			m_intervals.remove(it);
		}
		
		int size() {
			return m_intervals.size();
		}
	}// class IntervalGroupType
	
	
	/**
	 * Ordering uses only start, then end. The ID is ignored, so two intervals with identical
	 * bounds count as duplicates in a group.
	 */
	private static class IntervalType implements Comparable<IntervalType> {
		final DrUtId id;     // インターバル ID
		final double start;  // 開始値
		final double end;    // 終了値
		final IntervalGroupType group;
		
		IntervalType(DrUtId id, double start, double end, IntervalGroupType group) {
			this.id    = id;
			this.start = start;
			this.end   = end;
			this.group = group;
		}
		
		@Override
		public int compareTo(IntervalType rhs) {
			// Double.compare gives a total order that includes NaN and -0.0, so the TreeSet
			// ordering stays consistent.
			int c = Double.compare(this.start, rhs.start);
			if (0 == c) {
				return Double.compare(this.end, rhs.end);
			}
			return c;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "ID=%s [%f, %f]", id, start, end);
		}
	}// class IntervalType
	

	/**
	 * [グループ ID] => [グループ情報] 辞書。
	 */
	private final HashMap<DrUtId, IntervalGroupType> m_groups = new HashMap<DrUtId, IntervalGroupType>();
	
	/**
	 * [区間ＩＤ] => [区間情報] 辞書。
	 */
	private final HashMap<DrUtId, IntervalType> m_intervals = new HashMap<DrUtId, IntervalType>();

	/**
	 * 指定された区間をグループに追加します。
	 * <p>
	 * 同じ区間 ID がすでに登録されている場合や、開始値・終了値がまったく同じ区間が
	 * グループにすでに登録されている場合は、追加するのに失敗します。
	 * </p>
	 * @param iid     グループ内で区間を識別するのに使う ID
	 * @param start   開始値
	 * @param end     終了値
	 * @param gid     グループ ID
	 */
	public void addInterval(final DrUtId iid, double start, double end, final DrUtId gid) {
		// A null group ID is ignored without logging. A duplicate interval ID is logged and
		// rejected before any group is touched.
		if (null == gid) {
			return;
		} else if (m_intervals.containsKey(iid)) {
			DrUtLogger.error(0, String.format("同じ ID=%s の interval が既にある", iid));
			return;
		}
		
		IntervalGroupType group = m_groups.get(gid);
		
		if (null == group) {
			group = new IntervalGroupType(gid);
			m_groups.put(gid, group);
		}
		
		// A null result means the group already holds identical bounds. The interval ID is then
		// not registered, so a later removeInterval on it will log "not found".
		final IntervalType it = group.insert(iid, start, end);
		
		if (null == it) {
			return;
		}
		
		// Both maps must be updated together. m_intervals holds only intervals that are actually
		// stored in a group.
		m_intervals.put(iid, it);
	}// addInterval
	
	/**
	 * 指定 ID の区間を区間情報から消去します。
	 * @param iid  区間ＩＤ
	 */
	public void removeInterval(final DrUtId iid) {
		// 区間情報を取得します。
		IntervalType it = m_intervals.get(iid);
		
		if ( null == it ) {
			DrUtLogger.error(0,
				String.format("指定された ID=%s の interval が見つからなかった", iid));
			return;
		}
		
		// 区間情報からグループ情報を取得します。
		IntervalGroupType group = it.group;
		// The group ID is read before erase so that the now-empty group can be dropped from
		// m_groups afterwards.
		final DrUtId gid = group.id;
		
		// グループから区間を消去します。
		group.erase(it);
		
		// 区間情報から区間を消去します。
		m_intervals.remove(iid);
		
		// グループから区間が消去された後、グループ内に区間が存在しなくなった場合は、グループを削除します。
		if (group.size() == 0) {
			m_groups.remove(gid);
		}
	}// removeInterval
	
	/**
	 * 指定 ID のグループに登録されている区間をすべて消去します。
	 * @param gid  グループＩＤ
	 */
	public void removeAllIntervalsInGroup(final DrUtId gid) {
		// グループ情報を取得します。
		IntervalGroupType group = m_groups.get(gid);
		
		if (null == group) {
			DrUtLogger.error(0,
				String.format("指定された ID=%s の group が見つからなかった", gid));
			return;
		}
		
		// グループ内の区間を繰り返し、区間 ID ⇒ 区間情報のペアをすべて消去します。
		for (final IntervalType it: group.intervals()) {
			m_intervals.remove(it.id);
		}
		m_groups.remove(gid);
	}// removeAllIntervalsInGroup
	
	/**
	 * すべての区間とグループをクリアします。
	 */
	public void removeAllIntervals() {
		if (null != m_groups) m_groups.clear();
		if (null != m_groups) m_intervals.clear();
	}// removeAllIntervals
	
	/**
	 * 指定値を持つグループが存在するか否かを返します。
	 * @param  gid   グループ ID
	 * @return         指定 ID を持つグループが存在する場合は true
	 */
	public boolean checkGroup(final DrUtId gid) {
		return m_groups.containsKey(gid);
	}// checkGroup
	
	/**
	 * 指定区間が属するグループ ID を返します。
	 * @param iid      区間の ID
	 * @return         指定区間が属するグループ ID を返します。
	 */
	public DrUtId getGroupOfInterval(final DrUtId iid) {
		IntervalType it = m_intervals.get(iid);
		
		if (null == it) {
			DrUtLogger.error(0,
				String.format("指定された ID=%s の interval が見つからなかった", iid));
			return null;
		}
		
		return it.group.id;
	}// getGroupOfInterval
	
	/**
	 * 指定グループ ID に含まれる区間 ID のリストを返します。
	 * @param  gid    グループ ID
	 * @return        指定されたグループ ID に含まれるすべての区間 ID のリストを返します。ただし、グループが存在しない場合は null を返します。
	 */
	public List<DrUtId> getIntervalsInGroup(final DrUtId gid) {
		if (null == m_groups) {
			return null;
		}
		
		IntervalGroupType group = m_groups.get(gid);
		
		if (null == group) {
			return null;
		}
		
		List<DrUtId> subintervals = new ArrayList<DrUtId>();
		
		for (final IntervalType it: group.intervals()) {
			subintervals.add(it.id);
		}
		
		return subintervals;
	}// getIntervalsInGroup
	
	/**
	 * 指定された開始値・終了値に完全に含まれる区間を返します(開始値、終了値の区間以内の区間のみを返します)。
	 * @param start  開始値。
	 * @param end    終了値。
	 * @param gid    グループ ID。
	 * @return       指定された開始値・終了値に完全に含まれる区間を、開始値の昇順で返します。
	 */
	public List<DrUtId> getSubIntervalsOfInterval(double start, double end, final DrUtId gid) {
		IntervalGroupType group = m_groups.get(gid);
		
		if (null == group) {
			return null;
		} else if (0 == group.size()) {
			DrUtLogger.error(0, String.format("なぜかグループ ID=%s 内の区間が 0 個", gid));
			return null;
		}
		
		ArrayList<DrUtId> subintervals = new ArrayList<DrUtId>();
		Iterator<IntervalType> it = group.intervals().iterator();
		
		// next() yields null at the end, so both loops below stop cleanly on an exhausted
		// iterator.
		IntervalType e = next(it);
		
		// 開始値と一致する値からコピーするようにするために、開始値以上の値である区間まで飛ばします。
		while (null != e && (e.start < start)) {
			e = next(it);
		}
		
		// Because the set is sorted by start, the first interval starting after the query end
		// means no later interval can be contained. For example, with the query [0,10] and
		// intervals [0,2], [1,12], [3,4], the result is [0,2] and [3,4].
		while (null != e && e.start <= end) {
			if (e.end <= end) {
				subintervals.add(e.id);
			}
			e = next(it);
		}
		
		return subintervals;
	}// getSubIntervalsOfInterval
	
	/**
	 * 指定された開始値・終了値が交差する区間（ア）を返します（区間（ア）が戻り値に含まれる条件
	 * は、（ア）の終端が start 未満ではなく、区間の始点が end より大きくは無い）。
	 * @param start  開始値。
	 * @param end    終了値。
	 * @param gid    グループ ID。
	 * @return       指定された開始値・終了値と交差する区間を、開始値の昇順で返します。
	 */
	public List<DrUtId> getIntervalsIntersectingInterval(double start, double end, final DrUtId gid) {
		IntervalGroupType group = m_groups.get(gid);
		
		if (null == group) {
			return null;
		} else if (0 == group.size()) {
			DrUtLogger.error(0, String.format("なぜかグループ ID=%s 内の区間が 0 個", gid));
			return null;
		}
		
		ArrayList<DrUtId> intersectingIntervals = new ArrayList<DrUtId>();
		Iterator<IntervalType> it = group.intervals().iterator();
		
		IntervalType e = next(it);
		
		// 終了値が開始値より小さい区間を飛ばします。
		while (null != e && e.end < start) {
			e = next(it);
		}
		
		// Because the set is sorted by start, the first interval starting after the query end
		// means no later interval can intersect.
		while (null != e && e.start <= end) {
			if (!(e.end < start)) {
				intersectingIntervals.add(e.id);
			}
			e = next(it);
		}
		
		return intersectingIntervals;
	}// getIntervalsIntersectingInterval
	
	/**
	 * 指定された開始値・終了値を含む区間を返します。
	 * 区間として、指定開始値・終了値の区間と一致する区間に対しては、null を返します。
	 * @param start  開始値。
	 * @param end    終了値。
	 * @param gid    グループ ID。
	 * @return       指定された開始値・終了値を含む区間を返します。指定区間と一致する区間に対しては、null を返します。
	 */
	public DrUtId getIntervalContainingInterval(double start, double end, final DrUtId gid) {
		IntervalGroupType group = m_groups.get(gid);
		DrUtId rid = null;
		
		if (null == group) {
			return null;
		}
		
		// At most one interval is returned: the first in sort order whose end reaches the query
		// end. For example, the query [2,5] against [1,4], [1,6], [2,9] returns the interval
		// [1,6].
		for (final IntervalType it: group.intervals()) {
			// 終了値が指定終了値に満たない区間は飛ばします。
			if (! (it.end >= end)) {
				continue;
			} else if (! (it.start <= start)) {
				// 区間は開始値の昇順に並んでいるので、これ以降の区間も指定区間を含みません。
				rid = null;
				break;
			} else {
				// 指定区間と一致する区間は見つかりませんでした扱いとします。
				if (it.start == start && it.end == end) {
					rid = null;
					break;
				}
				rid = it.id;
				break;
			}
		}
		
		return rid;
	}// getIntervalContainingInterval
	
	public void destroy() {
		removeAllIntervals();
	}
	
	/**
	 * Turns the iterator into a null-terminated sequence.
	 */
	private static <T> T next(Iterator<T> it) {
		return (it.hasNext())? it.next() : null;
	}
}// class DrInIntervalManager
