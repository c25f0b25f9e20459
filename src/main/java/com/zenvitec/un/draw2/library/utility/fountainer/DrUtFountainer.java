/*
 * Converts the bezier points kept by the DrUtFountainReducer superclass into drawable Path objects
 * through a FountainFactory built from the pen width, the coupling distances, trans and eighteen
 * begin, end and tail parameters. updateBezierPaths is the one-shot route: it refreshes the
 * points, builds a fresh factory and replaces bezierPaths with a single path over the whole point
 * range. The incremental route starts with beginFountainerAtPoint, which records a start time,
 * starts the reducer and creates one factory that every later call reuses. Each addPoint then
 * feeds the reducer and may append a path for the newest range, and createInferentialPath returns
 * a provisional tail path without storing it. Both routes depend on m_fountainerBegan, which is
 * true only between beginFountainerAtPoint and the addPoint call made with last set to true.
 */
package com.zenvitec.un.draw2.library.utility.fountainer;

import android.graphics.PointF;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.reducer.DrUtFountainReducer;

import java.util.ArrayList;
import java.util.Calendar;

public class DrUtFountainer
	extends DrUtFountainReducer {

	// member: scalar property
	private double m_penWidth = 0.0;
	public double penWidth() {
		return m_penWidth;
	}
	public void setPenWidth(double value) {
		// Negative widths are clamped to 0, so penWidth never returns a negative value; most
		// setters below clamp the same way.
		m_penWidth = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
	private double m_scDist;
	public double scDist() {
		return m_scDist;
	}
	public void setScDist(double value) {
		// Unlike most setters here, no clamping is applied: the value goes unchanged to the
		// factory's strongCouplingDistance, as wcDist does to weakCouplingDistance.
		m_scDist = value;
	}

	// member: scalar property
	private double m_wcDist;
	public double wcDist() {
		return m_wcDist;
	}
	public void setWcDist(double value) {
		m_wcDist = value;
	}

	// member: scalar property
    private double m_trans;
	public double trans() {
		return m_trans;
	}
	public void setTrans(double value) {
		// The factory receives the reciprocal of this value as highDensityFatness, so trans 2.0
		// gives a fatness of 0.5.
		m_trans = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginStay;
	public double beginStay() {
		return m_beginStay;
	}
	public void setBeginStay(double value) {
		// The stay, run, rate and delta values for the begin, end and tail sections map one to one
		// onto the factory's mu, mu0, omega, omega0, nu and nu0 groups in createFountainFactory.
		m_beginStay = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginStayRate;
	public double beginStayRate() {
		return m_beginStayRate;
	}
	public void setBeginStayRate(double value) {
		m_beginStayRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginStayDelta;
	public double beginStayDelta() {
		return m_beginStayDelta;
	}
	public void setBeginStayDelta(double value) {
		m_beginStayDelta = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginRun;
	public double beginRun() {
		return m_beginRun;
	}
	public void setBeginRun(double value) {
		m_beginRun = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginRunRate;
	public double beginRunRate() {
		return m_beginRunRate;
	}
	public void setBeginRunRate(double value) {
		m_beginRunRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_beginRunDelta;
	public double beginRunDelta() {
		return m_beginRunDelta;
	}
	public void setBeginRunDelta(double value) {
		m_beginRunDelta = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endStay;
	public double endStay() {
		return m_endStay;
	}
	public void setEndStay(double value) {
		m_endStay = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endStayRate;
	public double endStayRate() {
		return m_endStayRate;
	}
	public void setEndStayRate(double value) {
		m_endStayRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endStayDelta;
	public double endStayDelta() {
		return m_endStayDelta;
	}
	public void setEndStayDelta(double value) {
		m_endStayDelta = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endRun;
	public double endRun() {
		return m_endRun;
	}
	public void setEndRun(double value) {
		m_endRun = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endRunRate;
	public double endRunRate() {
		return m_endRunRate;
	}
	public void setEndRunRate(double value) {
		m_endRunRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_endRunDelta;
	public double endRunDelta() {
		return m_endRunDelta;
	}
	public void setEndRunDelta(double value) {
		m_endRunDelta = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailStay;
	public double tailStay() {
		return m_tailStay;
	}
	public void setTailStay(double value) {
		m_tailStay = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailStayRate;
	public double tailStayRate() {
		return m_tailStayRate;
	}
	public void setTailStayRate(double value) {
		m_tailStayRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailStayDelta;
	public double tailStayDelta() {
		return m_tailStayDelta;
	}
	public void setTailStayDelta(double value) {
		m_tailStayDelta = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailRun;
	public double tailRun() {
		return m_tailRun;
	}
	public void setTailRun(double value) {
		m_tailRun = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailRunRate;
	public double tailRunRate() {
		return m_tailRunRate;
	}
	public void setTailRunRate(double value) {
		m_tailRunRate = value < 0.0 ? 0.0 : value;
	}

	// member: scalar property
    private double m_tailRunDelta;
	public double tailRunDelta() {
		return m_tailRunDelta;
	}
	public void setTailRunDelta(double value) {
		m_tailRunDelta = value < 0.0 ? 0.0 : value;
	}

	// member: shortcut property
	// memvar: object property(ArrayList<Path>)
	private ArrayList<Path> m_bezierPaths;
	/**
	 * Returns the live list, not a copy. It is null until updateBezierPaths or
	 * beginFountainerAtPoint runs, and null again after clear.
	 */
	public ArrayList<Path> bezierPaths() {
		return m_bezierPaths;
	}

	// member: utility
	public boolean updateBezierPaths() {
		// check
		if (!updateBezierPoints()) {
			// If the reducer cannot update its points, bezierPaths keeps whatever list it held
			// before.
			DrUtLogger.error(0, null);
			return false;
		}

		// create
		m_bezierPaths = new ArrayList<Path>();
		// A fresh factory is built on every call, so parameter changes made since the last call
		// take effect.
		FountainFactory fountainFactory = createFountainFactory(m_penWidth, this.delta(), this.zoom(),
																m_scDist, m_wcDist, m_trans,
																m_beginStay, m_beginStayRate, m_beginStayDelta,
																m_beginRun,  m_beginRunRate,  m_beginRunDelta,
																m_endStay,   m_endStayRate,   m_endStayDelta,
																m_endRun,    m_endRunRate,    m_endRunDelta,
																m_tailStay,  m_tailStayRate,  m_tailStayDelta,
																m_tailRun,   m_tailRunRate,   m_tailRunDelta);
		fountainFactory.bezierPoints = this.bezierPoints().getBackingStoreList();
		fountainFactory.penAttrArray = this.penAttrArray();
		// The full-range overload resets the factory and builds one path over every point.
		Path path = createPathFromFountainFactory(fountainFactory);
		if (path == null) {
			// On this failure bezierPaths is left as a new, empty list.
			DrUtLogger.error(1, null);
			return false;
		}
        m_bezierPaths.add(path);

		// return
		return true;
	}

	// member: scalar property
	private int m_addedBezierPathCount;
	/**
	 * Set to 1 whenever addPoint or a one-shot call appends a path. Within addPoint it is never
	 * set back to 0; only beginFountainerAtPoint and clear reset it.
	 */
	public int addedBezierPathCount() {
		return m_addedBezierPathCount;
	}

	// member: private variable
	private long   m_startTime;
	/**
	 * The bezier point count seen by the last addPoint call that got past the early checks. It is
	 * used to detect new points and to place the start of the recomputed range.
	 */
	private int    m_bezierCount;
	/**
	 * Gates addPoint and createInferentialPath. It is set by beginFountainerAtPoint and cleared by
	 * a last point, by a failed final path, or by clear.
	 */
	private boolean m_fountainerBegan;

	// member: private variable
	private FountainFactory m_fountainFactory;

	// clear objects
	@Override
	public void clear() {

		// invalidate object
		m_bezierPaths = null;

		// clear own members
		m_fountainFactory = null;
		m_addedBezierPathCount = 0;
		// Clearing the flag makes later addPoint calls pass points to the reducer only, and makes
		// createInferentialPath return null until the next begin.
		m_fountainerBegan = false;

		// super
		super.clear();
	}

	// Fountainer starter #1
	public void beginFountainerAtPoint(PointF point, Calendar dateTime) {

		// check: no assertion
		m_fountainerBegan = true;

		// start
		m_startTime = (dateTime != null ? dateTime : Calendar.getInstance()).getTimeInMillis();
		// The start time has just been taken from dateTime, or from the current time when dateTime
		// is null. The two-argument addPoint measures its intervals from it, and a zero count
		// makes the first new points count as unseen.
		m_bezierCount = 0;

		// init for incremental creation
		m_bezierPaths = new ArrayList<Path>();
		// Incremental paths go into a fresh list, so paths from an earlier stroke are dropped.
		m_addedBezierPathCount = 0;

		// begin reducer
		beginReducerAtPoint(point, true, 0);

		// setup fountain factory
		m_fountainFactory = createFountainFactory(m_penWidth, this.delta(), this.zoom(),
												  m_scDist, m_wcDist, m_trans,
												  m_beginStay, m_beginStayRate, m_beginStayDelta,
												  m_beginRun,  m_beginRunRate,  m_beginRunDelta,
												  m_endStay,   m_endStayRate,   m_endStayDelta,
												  m_endRun,    m_endRunRate,    m_endRunDelta,
												  m_tailStay,  m_tailStayRate,  m_tailStayDelta,
												  m_tailRun,   m_tailRunRate,   m_tailRunDelta);
		// The factory is handed the point list and pen attributes only here. Every later addPoint
		// and createInferentialPath reuses this same factory.
		m_fountainFactory.bezierPoints = this.bezierPoints().getBackingStoreList();
		m_fountainFactory.penAttrArray = this.penAttrArray();
	}

	// Fountainer updater - time interval measured from the fountainer start
	@Override
	public void addPoint(PointF point, boolean last) {
		// The interval is in milliseconds, from Calendar's epoch millis minus the start time.
		addPoint(point, Calendar.getInstance().getTimeInMillis() - m_startTime, last);
	}

	// Fountainer updater
	public void addPoint(PointF point, long timeInterval, boolean last) {

		// add point
		super.addPoint(point, last, timeInterval);

		// check: no assertion
		if (!m_fountainerBegan) {
			// The point has already reached the reducer before this check, so points added outside
			// a begun stroke still update the reducer's points.
			return;
		}

		// addedハンドリング
		if (addedBezierPointCount() == 0) {
			// Nothing new came out of the reducer, but a last point must still end the stroke.
			if (last) {
				m_fountainerBegan = false;
			}
			return;
		}

		// get bezier points
		int bezierCount = DrAcPointArray.count(this.bezierPoints());
		// Fewer than 3 points are too few for a path; the count is only recorded.
		if (bezierCount < 3) {
			m_bezierCount = bezierCount;
			if (last) {
				m_fountainerBegan = false;
			}
			return;
		}
		// The point count has not grown since the last processed call, so no new path is needed.
		if (bezierCount == m_bezierCount) {
			if (last) {
				m_fountainerBegan = false;
			}
			return;
		}

		// get ROI image range
		int rangeStart = m_bezierCount - 1 - 6 - 2; // ROIイメージだけ計算する場合
		if (rangeStart < 0) {
			rangeStart = 0;
		}
		int rangeEnd = bezierCount - 1;
		if (rangeEnd < 0) {
			rangeEnd = 0;
		}

		// パスを作成する
		if (rangeEnd >= 4) {
			if (rangeEnd > 0) {
				// The factory's final boolean is passed as true for every incremental path, while
				// createInferentialPath passes false.
				Path nextPath = createPathFromFountainFactory(m_fountainFactory, rangeStart, rangeEnd, true);
				if (nextPath == null) {
					DrUtLogger.error(0, null);
					if (last) {
						m_fountainerBegan = false;
					}
					return;
				}
				m_bezierPaths.add(nextPath);
				m_addedBezierPathCount = 1;
			}
		} else {
			if (last) {
				// With 3 or 4 points, no ranged path is drawn, and a full-range path is built only
				// when the stroke ends.
				Path lastPath = createPathFromFountainFactory(m_fountainFactory);
				if (lastPath == null) {
					DrUtLogger.error(1, null);
					// A failed final path ends the stroke here, because the early return skips the
					// flag update at the end of the method.
					m_fountainerBegan = false;
					return;
				}
				m_bezierPaths.add(lastPath);
				m_addedBezierPathCount = 1;
			}
		}

		// remember bezier count
		m_bezierCount = bezierCount;

		// check
		if (last) {
			// A stroke ends only with a call that has last set to true; until then the factory and
			// bezierPaths keep growing.
			m_fountainerBegan = false;
		}
	}

	// Fountainer updater
	public Path createInferentialPath() {

		// check: no assertion
		if (!m_fountainerBegan) {
			// Returns null when beginFountainerAtPoint has not been called or the stroke has
			// already ended.
			DrUtLogger.error(0, null);
			return null;
		}

		// check count
		int pointCount = DrAcPointArray.count(this.bezierPoints());
		// Returns null for fewer than 3 points, and the rangeEnd check below also returns null for
		// 3 or 4.
		if (pointCount < 3) {
			return null;
		}

		// get ROI image range
		int rangeStart = m_bezierCount - 1 - 6 - 2; // ROIイメージだけ計算する場合
		int rangeEnd = pointCount - 1;
		if (rangeEnd < 0) {
			rangeEnd = 0;
		}

		// パスを作成する
		if (rangeEnd >= 4) {
			if (rangeEnd > 0) {
				// Covers only the last four segments: 10 points give the range 5 to 9. The result
				// is neither added to bezierPaths nor counted.
				return createPathFromFountainFactory(m_fountainFactory, rangeEnd - 4, rangeEnd, false);
			}
		}

		// return
		return null;
	}

	// create fountain factory
	private static FountainFactory createFountainFactory(double      penWidth,
														 double      delta,
														 double      zoom,
														 double      scDist,
														 double      wcDist,
														 double      trans,
														 double      beginStay,
														 double      beginStayRate,
														 double      beginStayDelta,
														 double      beginRun,
														 double      beginRunRate,
														 double      beginRunDelta,
														 double      endStay,
														 double      endStayRate,
														 double      endStayDelta,
														 double      endRun,
														 double      endRunRate,
														 double      endRunDelta,
														 double      tailStay,
														 double      tailStayRate,
														 double      tailStayDelta,
														 double      tailRun,
														 double      tailRunRate,
														 double      tailRunDelta) {

		// Copies each argument into a new factory's fields and attaches no points; callers set
		// bezierPoints and penAttrArray afterwards.
		FountainFactory fountainFactory = new FountainFactory();

		// configurable
		fountainFactory.penWidth = penWidth;

		// set high density parameters
		fountainFactory.strongCouplingDistance = scDist;
		fountainFactory.weakCouplingDistance = wcDist;

		// set input time parameters scaled by zoom
		fountainFactory.deltaOfInputTime = delta * zoom;
		// The input-time delta is scaled by zoom: delta 2.0 with zoom 1.5 gives 3.0, and zoom
		// itself becomes the time scale.
		fountainFactory.scaleOfInputTime = zoom;

		// set ink parameters
		fountainFactory.highDensityFatness = 1.0 / trans;

		// beginSection
		fountainFactory.mu       = beginStay;
		// The begin section's stay values fill the mu fields and its run values fill the mu0
		// fields, and the same pattern follows for omega and nu.
		fountainFactory.muRate   = beginStayRate; ;
		fountainFactory.muDelta  = beginStayDelta;
		fountainFactory.mu0      = beginRun;
		fountainFactory.mu0Rate  = beginRunRate;;
		fountainFactory.mu0Delta = beginRunDelta;
		// endSection
		fountainFactory.omega       = endStay;
		fountainFactory.omegaRate   = endStayRate;
		fountainFactory.omegaDelta  = endStayDelta;
		fountainFactory.omega0      = endRun;
		fountainFactory.omega0Rate  = endRunRate;
		fountainFactory.omega0Delta = endRunDelta;
		// outSection
		fountainFactory.nu        = tailStay;
		fountainFactory.nuRate    = tailStayRate;
		fountainFactory.nuDelta   = tailStayDelta;
		fountainFactory.nu0       = tailRun;
		fountainFactory.nu0Rate   = tailRunRate;
		fountainFactory.nu0Delta  = tailRunDelta;

		// return
		return fountainFactory;
	}

	// create path from fountain factory
	private static Path createPathFromFountainFactory(FountainFactory fountainFactory) {
		// The factory is reset before every build, because one factory instance is reused across
		// many addPoint calls.
		fountainFactory.reset();
		android.graphics.Path androidPath = fountainFactory.createPath();
		if (androidPath == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		return new Path(androidPath);
	}

	// create path from fountain factory
	private static Path createPathFromFountainFactory(FountainFactory fountainFactory,
													  int idxBz,
													  int nMaxBz,
													  boolean last) {
		fountainFactory.reset();
		// idxBz and nMaxBz are the first and last point indexes of the range, as computed by
		// addPoint and createInferentialPath.
		android.graphics.Path androidPath = fountainFactory.createPath(idxBz, nMaxBz, last);
		if (androidPath == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		return new Path(androidPath);
	}
}
