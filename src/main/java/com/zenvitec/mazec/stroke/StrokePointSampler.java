/*
 * Per-stroke sampler: reset before a stroke, addPoint for each touch, endStroke to complete it,
 * and getSamplingPoints to read the points kept so far.
 */
package com.zenvitec.mazec.stroke;

import java.util.List;

/**
 * Turns the raw touches of one stroke into the points that are kept; the sampled list grows as
 * points are added and is completed by endStroke().
 */
public interface StrokePointSampler {
	void reset();
	void addPoint(StrokeTouch touchPoint);
	void endStroke();
	List<StrokeTouch> getSamplingPoints();
}
