/*
 * Records, per stroke id, which parameter ranges of the stroke have been erased, keeping each
 * stroke's ranges as a sorted flat list of start/end pairs. addEraseInterval merges each new range
 * into that list, joining ranges that overlap or touch. The query methods read the same lists:
 * containsInterval tests whether a single stored range covers a request, and
 * getComplementsOfStroke returns the parts of a request not yet erased. Negative, reversed or
 * null-stroke input is logged and ignored.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DrEraseContext {

	// Per stroke: sorted flat list of erased intervals as start, end, start, end, ...
	private HashMap<DrUtId, ArrayList<Number>> m_intervalsMap;

	public DrEraseContext(){
		m_intervalsMap = new HashMap<DrUtId, ArrayList<Number>>();
	}

	public boolean hasEraseIntervals(){
		return m_intervalsMap.size() > 0;
	}
	/**
	 * Adds [t0, t1] to the stroke's list. A range starting at or after the current last end is
	 * handled in place; any other range rebuilds the list.
	 */
	public void addEraseInterval(double t0, double t1, DrUtId strokeId) {
		if (t0 < 0.0f || t1 < 0.0f || t1 < t0) {
			DrUtLogger.error(0, null);
			return;
		}
		if (strokeId==null) {
			DrUtLogger.error(1, null);
			return;
		}

		ArrayList<Number> nums = m_intervalsMap.get(strokeId);
		if (nums==null) {
			nums = new ArrayList<Number>();
			m_intervalsMap.put(strokeId, nums);
		}

		final int count = nums.size();
		if( count==0 ) {
			nums.add(t0);
			nums.add(t1) ; return;
		}

		final Number aLast = nums.get(count-1);
		final double vLast = aLast.doubleValue();
		// Fast path: the list stays sorted by appending. A t0 equal to the last end extends that
		// pair instead, so touching ranges merge.
		if(t0>=vLast) {
			if (t0==vLast) {
				nums.set(count-1, t1);
			} else {
				nums.add(t0);
				nums.add(t1);
			}
			return;
		}

		// phase 0: before the new interval, 1: inside it, 2: after it
		int phase = 0;
		// Example: [2,4,6,8] plus [3,7]. Pair (2,4) keeps 2 and enters phase 1, then pair (6,8)
		// gives 8 since 7 <= 8, so the result is [2,8].
		ArrayList<Number> newNums = new ArrayList<Number>();
		int index = 0;
		while (index < count) {
			Number a0 = nums.get(index++);
			Number a1 = nums.get(index++);

			switch (phase) {
			case 0:
			{
				double v0 = a0.doubleValue();
				double v1 = a1.doubleValue();

				if(t0<=v0) {
					if( t0==v0 ) {
						newNums.add(a0);
						if( t1<=v1 ) {
							newNums.add(a1);
						} else {
							phase = 1;
							continue;
						}
					} else {
						newNums.add(t0);
						// A t1 strictly before a0 keeps the new range separate; a t1 equal to v0
						// falls through and merges with this pair.
						if( t1<v0 ) {
							newNums.add(t1);
							newNums.add(a0);
							newNums.add(a1);
						} else if (t1<=v1) {
							newNums.add(a1);
						} else {
							phase = 1;
							continue;
						}
					}
				} else if(t0<=v1) {
					newNums.add(a0);
					if (t1<=v1) {
						newNums.add(a1);
					} else {
						phase = 1;
						continue;
					}
				}
				else /* if( t0>v1 ) */ {
					newNums.add(a0);
					newNums.add(a1);
					continue;
				}
				phase = 2;
			}
			break;
			case 1:
			{
				double v0 = a0.doubleValue();
				double v1 = a1.doubleValue();

				if (t1<=v0 ) {
					if (t1==v0) {
						newNums.add(a1);
					} else {
						newNums.add(t1);
						newNums.add(a0);
						newNums.add(a1);
					}
				} else if (t1<=v1) {
					newNums.add(a1);
				} else {
					// This pair lies wholly inside the new range, so both of its ends are dropped.
					continue;
				}
				phase = 2;
			}
			break;
			case 2:
			{
				newNums.add(a0);
				newNums.add(a1);
			}
			break;
			}
		}

		// Phase 0 cannot end the loop, because the fast path ensured t0 is below the last end.
		// Phase 1 means the new range runs past every pair, so it is closed with t1.
		switch (phase) {
		case 0:
		{
			DrUtLogger.error(2, null);
		}
		break;
		case 1:
		{
			newNums.add(t1);
		}
		break;
		case 2:
		default:
		break;
		}

		// The map now holds a new list, so a list returned earlier by getEraseIntervalsOfStroke
		// does not show this merge.
		nums = newNums;

		m_intervalsMap.put(strokeId, nums);
	}

	/**
	 * Returns the map's live key view, so it changes as strokes are added or cleared.
	 */
	public Set<DrUtId> getStrokes() {
		return m_intervalsMap.keySet();
	}

	/**
	 * Returns the stored list itself rather than a copy, or a new empty list when the id is null
	 * or unknown.
	 */
	public List<Number> getEraseIntervalsOfStroke(DrUtId strokeId) {
		if (strokeId==null) {
			DrUtLogger.error(0, null);
			return new ArrayList<Number>();
		}
		ArrayList<Number> intervals = m_intervalsMap.get(strokeId);
		if (intervals==null) {
			return new ArrayList<Number>();
		}
		return intervals;
	}

	/**
	 * The scan stops at the first pair that starts after t0 or contains t0. It is true only when
	 * that same pair also reaches t1: with [2,5], (3,4) is true and (3,6) is false.
	 */
	public boolean containsInterval(double t0, double t1, DrUtId strokeId) {
		if (t0 < 0.0f || t1 < 0.0f || t1 < t0) {
			DrUtLogger.error(0, null);
			return false;
		}
		if (strokeId==null) {
			DrUtLogger.error(1, null);
			return false;
		}
		boolean found = false;
		ArrayList<Number> intervals = m_intervalsMap.get(strokeId);
		if (intervals!=null && intervals.size()!=0) {
			int index = 0;
			while (index < intervals.size()) {
				final Number a0 = intervals.get(index++);
				final double v0 = a0.doubleValue();
				final Number a1 = intervals.get(index++);
				final double v1 = a1.doubleValue();
				if (t0<v0) {
					break;
				} else if (t0<=v1) {
					if (t1<=v1) {
						found = true;
					}
					break;
				}
			}
		}
		return found;
	}


	/**
	 * Returns the gaps of [t0, t1] not covered by erased ranges, as a flat start/end list. A
	 * single-point request gives an empty list.
	 */
	public List<Number> getComplementsOfStroke(DrUtId strokeId, double t0, double t1) {
		if (t0 < 0.0f || t1 < 0.0f || t1 < t0) {
			DrUtLogger.error(0, null);
			return new ArrayList<Number>();
		}
		if (strokeId==null) {
			DrUtLogger.error(1, null);
			return new ArrayList<Number>();
		}
		if( t0==t1 ) {
			return new ArrayList<Number>();
		}
		ArrayList<Number> intervals = m_intervalsMap.get(strokeId);
		if (intervals==null || intervals.size()==0 ) {
			return IOSUtil.listWithObjects(new Number[]{t0, t1});
		}

		final int count = intervals.size();
		final Number aFirst = intervals.get(0);
		// The request lies wholly outside the erased span, so it is returned unchanged.
		if(t0>=intervals.get(count-1).doubleValue() || t1<=aFirst.doubleValue() ) {
			return IOSUtil.listWithObjects(new Number[]{t0, t1});
		}

		// phase 0: before the requested interval, 1: inside it
		int phase = 0;
		ArrayList<Number> tmp = new ArrayList<Number>();
		int index = 0;
		// Example: ranges [2,4,6,8] and request [1,7]. The first pair adds 1, 2 and 4 and enters
		// phase 1; the second pair adds 6, giving the gaps [1,2] and [4,6].
		while (index < count) {
			Number a0 = intervals.get(index++);
			Number a1 = intervals.get(index++);

			final double v0 = a0.doubleValue();
			final double v1 = a1.doubleValue();
			if (phase==0) {
				if (t0<=v0) {
					if (t0==v0) {
						if (t1<=v1) {
							return tmp;
						}
						tmp.add(a1);
					} else {
						tmp.add(t0);
						if( t1<=v0 ) {
							tmp.add(t1);
							return tmp;
						}
						else if( t1<=v1 ) {
							tmp.add(a0);
							return tmp;
						} else {
							tmp.add(a0);
							tmp.add(a1);
						}
					}
				} else if( t0<=v1 ) {
					if( t1<=v1 ) {
						return tmp;
					} else {
						tmp.add(a1);
					}
				} else {
					continue;
				}
				phase = 1;
			} else {
				// Inside the request, each erased pair ends one gap at its start and begins the
				// next gap at its end.
				if( t1<=v0 ) {
					tmp.add(t1);
					return tmp;
				} else if( t1<=v1 ) {
					tmp.add(a0);
					return tmp;
				} else {
					tmp.add(a0);
					tmp.add(a1);
				}
			}
		}
		if (phase==0) {
			// cannot reach, but ...
			DrUtLogger.error(2, null);
		} else if (phase==1) {
			tmp.add(t1);
		}

		return tmp;
	}

public void clear() {
	m_intervalsMap.clear();
}
}
