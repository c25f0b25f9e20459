package com.zenvitec.mazecclient.strokedraw;

/**
 * Curve-interpolation settings for the CI drawers: the input-time delta the points were reduced
 * with.
 */
public class StrokeCIParams {

	private double delta_;

	public StrokeCIParams(double delta) {
		delta_ = delta;
	}

	public double getDelta() {
		return delta_;
	}
}
