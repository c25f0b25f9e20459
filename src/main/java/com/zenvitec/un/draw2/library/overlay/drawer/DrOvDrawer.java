/*
 * Stroke-drawing contract made of three groups of calls. Lifecycle calls are begin, end and
 * cancel. Permanent path calls are moveToPoint, addLineToPoint and addQuadCurveToPoint, and there
 * are temporary line and quad-curve variants alongside them. Each drawer is tied to an owner, a
 * layer and an int id.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import android.graphics.PointF;

/**
 * Draws one stroke being written on a DrOvDrawerLayer; end() reports completion to the owner.
 */
public interface DrOvDrawer {
	DrOvDrawerOwner owner();
	void setOwner(DrOvDrawerOwner owner);

	DrOvDrawerLayer layer();
	void setLayer(DrOvDrawerLayer layer);

	int uid();
	void setUid(int uid);

	/** True from end() until the owner has received the completion. */
	boolean ending();

	void begin();
	void end();
	void cancel();
	void repaint();

	void moveToPoint(PointF point);
	void addLineToPoint(PointF point);
	void addQuadCurveToPoint(PointF endPoint, PointF controlPoint);
	void addTemporaryLineToPoint(PointF point);
	void addTemporaryQuadCurveToPoint(PointF endPoint, PointF controlPoint);
}
