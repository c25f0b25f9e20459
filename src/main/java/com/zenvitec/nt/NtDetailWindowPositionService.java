/*
 * Computes where a detail (magnified) window moves next over a form, using the horizontal ruled
 * lines of the form region under the window. downFrame steps down by ruled lines when at least two
 * exist and by a fraction of the window height otherwise. upFrame mirrors that step upward, and
 * nextFrame takes the downward step while resetting x to a margin. The region-to-lines map is
 * supplied once at construction and may be null.
 */
package com.zenvitec.nt;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.form.UnFormPositionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NtDetailWindowPositionService {
	//
	// Member value
	//
	private HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> m_dic;

	//
	// Constructor
	//
	public NtDetailWindowPositionService(HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> hLinesInfo) {
		m_dic = hLinesInfo;
	}

	public PointF nextFrame(NtDetailWindowContext context) {
		// x becomes the last margin, in list order, that is no greater than the window's current
		// x, or 0 when there is none or margins are off.
		PointF retVal = downFrame(context);
		retVal.x = 0;
		if (context.useMarginLine()) {
			ArrayList<Float> margins = context.marginLine();
			double x = context.dwRect().x;
			for (float m : margins) {
				if (m <= x) {
					retVal.x = m;
				}
			}
		}
		return retVal;
	}

	public PointF upFrame(NtDetailWindowContext context) {
		PointF retVal = downFrame(context);
		RectEx targetWindowRect = context.dwRect();
		// Moves up by the same distance downFrame would move down: with y = 100 and a down target
		// of 130, the result is y = 70.
		float heightangle = retVal.y - targetWindowRect.y;
		retVal = new PointF(targetWindowRect.x, targetWindowRect.y - heightangle);
		return retVal;
	}

	public PointF downFrame(NtDetailWindowContext context) {
		RectEx targetWindowRect = context.dwRect();
		UnFormPositionData.NtUnitHLineInfo hLineInfo = hLines(targetWindowRect);
		ArrayList<Float> hLinesArray = null;
		// With forceWindowStep set, ruled lines are ignored and the height-times-rate step is
		// always used.
		if (!context.forceWindowStep()) {
			if (hLineInfo != null)
				hLinesArray = hLineInfo.hLines();
		}
		PointF retVal = new PointF(targetWindowRect.x, targetWindowRect.y);
		if (hLinesArray != null && 2 <= hLinesArray.size()) { // けい線含めて2つ以上
			retVal = downFrameInner(hLinesArray, context);
		} else { // 行けいなしの場合はwindowサイズ×windowStepRate分下
			retVal.y += targetWindowRect.height * context.windowStepRate();
		}

		return retVal;
	}

	private PointF downFrameInner(ArrayList<Float> hLines, NtDetailWindowContext context) {
		RectEx targetWindowRect = context.dwRect();

		boolean isLargeMode = context.isLargeMode();
		int stepCount = 1;
		if (isLargeMode) {
			stepCount = (int) context.feedStep();
		}

		float y = targetWindowRect.y;
		float gap = -1f;
		float frame = 0.0f;
		float retval = 0.0f;
		int validCount = 0;

		for (int i = 0, max = hLines.size(); i < max; i++) {
			float hLine = hLines.get(i);
			// Lines are expected in ascending order; lines above the window top are ignored.
			if (hLine < y)
				continue;
			if (gap == -1) {
				gap = hLine - y;
				frame = hLine;
			}
			validCount++;

			if (validCount == stepCount + 1) { // 欲しいけい線に到達しているか（間隔付き）
				if (!isLargeMode) { // rate modeの時は線にあわせない
					retval = (hLine - frame) * context.feedStep();
					retval += frame; // 送りステップに合わせる
				} else
					retval = hLine;
				break;

			} else if (!isLargeMode) { // rate modeの時に、一番下のけい線がwindowより下ならfeedStepから計算
				float bottom = hLines.get(max - 1);
				if (bottom > (y + targetWindowRect.height)) {
					return new PointF(targetWindowRect.x, y + (bottom - hLines.get(max - 2)) * context.feedStep());
				}
			}
		}
		// A retval of 0 means no target line was reached, so the window falls back to the
		// height-times-rate step.
		if (retval != 0)
			y = retval - gap;
		else
			y += targetWindowRect.height * context.windowStepRate();
		return new PointF(targetWindowRect.x, y);
	}

	public UnFormPositionData.NtUnitHLineInfo hLines(RectEx rect) {
		if (m_dic == null)
			return null;
		// Probes the point 20 units right of and below the window's top-left corner. When several
		// regions contain it, HashMap iteration order decides which one wins.
		PointF loc = new PointF(rect.x + 20, rect.y + 20);
		Iterator<RectEx> itr = m_dic.keySet().iterator();
		while (itr.hasNext()) {
			RectEx key = (RectEx) itr.next();
			if (key.contains(loc)) {
				return m_dic.get(key);
			}
		}
		return null;
	}

	public class NtDetailWindowContext {
		private float m_feedStep;
		private float m_windowStepRate;
		private boolean m_useMarginLine;
		private ArrayList<Float> m_marginLine;
		private RectEx m_rect;
		private boolean m_forceWindowStep;

		public NtDetailWindowContext(float feedStep, float windowStepRate, boolean useMarginLine,
				ArrayList<Float> marginLine, RectEx rect, boolean forceWindowStep) {
			m_feedStep = feedStep;
			m_windowStepRate = windowStepRate;
			m_useMarginLine = useMarginLine;
			m_marginLine = marginLine;
			m_rect = rect;
			m_forceWindowStep = forceWindowStep;
		}

		public boolean isLargeMode() {
			// A feedStep of 1 or more selects whole-line stepping; smaller values are treated as a
			// fraction of one line gap.
			return (0.99 < m_feedStep);
		}

		public float feedStep() {
			return m_feedStep;
		}

		public float windowStepRate() {
			return m_windowStepRate;
		}

		public boolean useMarginLine() {
			return m_useMarginLine;
		}

		public ArrayList<Float> marginLine() {
			return m_marginLine;

		}

		public RectEx dwRect() {
			return m_rect;
		}

		public boolean forceWindowStep() {
			return m_forceWindowStep;
		}
	}

}
