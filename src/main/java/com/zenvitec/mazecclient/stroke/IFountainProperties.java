/*
 * Read-only, serialisable values for the fountain pen's shape. There is one transparency, plus a
 * stay value and a run value, each with its own rate and delta, for the beginning, end and tail of
 * a stroke.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

/**
 * Shape values of the fountain pen: transparency, and stay/run values with their rate and delta
 * for the beginning, end and tail of a stroke.
 */
public interface IFountainProperties extends ISerializable {

	double getTrans();

	double getBeginStay();

	double getBeginStayRate();

	double getBeginStayDelta();

	double getBeginRun();

	double getBeginRunRate();

	double getBeginRunDelta();

	double getEndStay();

	double getEndStayRate();

	double getEndStayDelta();

	double getEndRun();

	double getEndRunRate();

	double getEndRunDelta();

	double getTailStay();

	double getTailStayRate();

	double getTailStayDelta();

	double getTailRun();

	double getTailRunRate();

	double getTailRunDelta();
}
