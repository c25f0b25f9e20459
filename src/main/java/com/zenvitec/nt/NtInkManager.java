/*
 * Supplies the built-in color palettes for pens, markers, gradations and text backgrounds, reads
 * and writes per-category color histories held in NtUserDefaults, and picks pen preview frame
 * drawables. Each history is a list under a string key whose entries are lists of ARGB ints: one
 * color for a plain entry, two (from and to) for a gradation. saveColorHistory routes a
 * UiColorSelectionView2 choice by its mode flags and by the view's group and set tags. Picks from
 * a color wheel are inserted at the front of one or more histories, while picks from a history
 * list move that entry to the front. The group and type constants become those tags as decimal
 * strings.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiColorSelectionView2;

import java.util.ArrayList;
import java.util.List;

public class NtInkManager {

	/**
	 * Filled by gradationColorArray as parallel arrays of equal length: index i of colors0 is the
	 * start color and index i of colors1 the end color of the same gradation.
	 */
	public static class GradationTable {
		public int[] colors0;
		public int[] colors1;
	}

	/**
	 * History rows kept in parallel arrays: for each index, colors0 and colors1 hold the from and
	 * to colors and type holds TYPE_STANDARD or TYPE_GRADATION; a standard row repeats its color
	 * in both arrays.
	 */
	public static class StandardAndGradationTable {
		public int[] colors0;
		public int[] colors1;
		public int[] type;
	}

	/**
	 * Returned by getGroupNameNumber when a tag does not parse to a number.
	 */
	public static final int GROUP_NAME_INVALID = -1;

	// types have same value as group except for gradation type.
	public static final int TYPE_INVALID = GROUP_NAME_INVALID;

	public static final int GROUP_NAME_STANDARD = 0;
	public static final int TYPE_STANDARD = GROUP_NAME_STANDARD;

	public static final int GROUP_NAME_INKSET = GROUP_NAME_STANDARD + 1;
	public static final int GROUP_NAME_GRADATION = GROUP_NAME_INKSET + 1;
	/**
	 * Equals GROUP_NAME_INKSET (1), not GROUP_NAME_GRADATION (2), so for gradations a type value
	 * cannot stand in for a group value.
	 */
	public static final int TYPE_GRADATION = 1;

	public static final int TYPE_MARKER = 2;


	// -----------------------------------
	// gradation type ink is treated as 'gradation' on ui
	// and when select from pen color history, 'type' is filled with gradation


	public static final int TYPE_HISTORY_STANDARD = 3;
	/**
	 * History set types become set tags through getColorTypeId, and saveColorHistory matches them
	 * against the view's selected set to decide which history a pick came from and must move up.
	 */
	public static final int TYPE_HISTORY_GRADATION = 4;
	public static final int TYPE_HISTORY_BACKGROUND = 5;
	public static final int TYPE_HISTORY_FILL = 6;

	/**
	 * Per-channel minimum on the 0-255 scale, used by isWhiteColor; red, green, blue and alpha
	 * must all reach it.
	 */
	private static final int MMJNT_WHITE_THRESHOLD = 248;

	/**
	 * Group indexes for the standard picker; each _MAX constant is one past the last index of its
	 * family.
	 */
	public static final int GROUP_NAME_STD_COLORPALETTE_STANDARD = 0;
	public static final int GROUP_NAME_STD_COLORWHEEL_STANDARD = GROUP_NAME_STD_COLORPALETTE_STANDARD + 1;
	public static final int GROUP_NAME_STD_MAX = GROUP_NAME_STD_COLORWHEEL_STANDARD + 1;

	/**
	 * Pen picker groups run from 0 to 4, so GROUP_NAME_PEN_MAX is 5.
	 */
	public static final int GROUP_NAME_PEN_COLORPALETTE_STANDARD = 0;
	public static final int GROUP_NAME_PEN_COLORPALETTE_GRADATION = GROUP_NAME_PEN_COLORPALETTE_STANDARD + 1;
	public static final int GROUP_NAME_PEN_COLORPALETTE_MARKER = GROUP_NAME_PEN_COLORPALETTE_GRADATION + 1;
	public static final int GROUP_NAME_PEN_COLORWHEEL_STANDARD = GROUP_NAME_PEN_COLORPALETTE_MARKER + 1;
	public static final int GROUP_NAME_PEN_COLORWHEEL_GRADATION = GROUP_NAME_PEN_COLORWHEEL_STANDARD + 1;
	public static final int GROUP_NAME_PEN_MAX = GROUP_NAME_PEN_COLORWHEEL_GRADATION + 1;

	/**
	 * Line and fill groups reuse the pen values 0 to 2 with other meanings, so a group tag alone
	 * does not identify the picker; saveColorHistory relies on its mode flags for that.
	 */
	public static final int GROUP_NAME_LINE_COLORPALETTE_STANDARD = GROUP_NAME_PEN_COLORPALETTE_STANDARD;
	public static final int GROUP_NAME_LINE_COLORPALETTE_CHANGESTYLE = GROUP_NAME_PEN_COLORPALETTE_GRADATION;
	public static final int GROUP_NAME_LINE_COLORWHEEL_STANDARD = GROUP_NAME_PEN_COLORPALETTE_MARKER;
	public static final int GROUP_NAME_LINE_MAX = 3;

	/**
	 * For fill, 1 is the standard wheel and 2 the gradation wheel, whereas for pen the wheels are
	 * 3 and 4.
	 */
	public static final int GROUP_NAME_FILL_COLORPALETTE_GRADATION = GROUP_NAME_PEN_COLORPALETTE_STANDARD;
	public static final int GROUP_NAME_FILL_COLORWHEEL_STANDARD = GROUP_NAME_PEN_COLORPALETTE_GRADATION;
	public static final int GROUP_NAME_FILL_COLORWHEEL_GRADATION = GROUP_NAME_PEN_COLORPALETTE_MARKER;
	public static final int GROUP_NAME_FILL_MAX = 3;

	/**
	 * Builds a new array of ten opaque colors on each call.
	 */
	static public int[] standardColorArray() {
		int[] color = {
				Color.argb(255,0,0,0),
				Color.argb(255,251,0,0),
				Color.argb(255,0,0,251),
				Color.argb(255,0,167,0),
				Color.argb(255,251,133,0),
				Color.argb(255,150,150,150),
				Color.argb(255,255,255,255),
				Color.argb(255,251,101,251),
				Color.argb(255,0,167,251),
				Color.argb(255,255,240,68)};
		return color;
	}

	/**
	 * Marker colors use alpha 204 of 255, about 80 percent opacity, so they are partly
	 * transparent.
	 */
	static public int markerTopColor() {
		return Color.argb(204, 102, 204, 255);
	}

	/**
	 * The first entry comes from markerTopColor, so the two always agree.
	 */
	static public int[] markerColorArray() {
		int[] color = {
				markerTopColor(),
				Color.argb(204, 204, 255, 51),
				Color.argb(204, 255, 153, 255),
				Color.argb(204, 255, 255, 102),
				Color.argb(204, 255, 153, 51),
				Color.argb(204, 0, 255, 255),
				Color.argb(204, 102, 255, 0),
				Color.argb(204, 255, 51, 204),
				Color.argb(204, 255, 255, 0),
				Color.argb(204, 255, 102, 0)};
		return color;
	}

	/**
	 * Ten gradations; entry i runs from colors0[i] to colors1[i], for example index 0 from opaque
	 * (255,204,0) to (255,0,0).
	 */
	static public GradationTable gradationColorArray() {

		GradationTable g = new GradationTable();

		g.colors0 = new int[]{
				Color.argb(255,255,204,0),
				Color.argb(255,128,230,0),
				Color.argb(255,255,153,255),
				Color.argb(255,51,221,238),
				Color.argb(255,204,255,0),
				Color.argb(255,0,255,255),
				Color.argb(255,0,238,145),
				Color.argb(255,221,196,255),
				Color.argb(255,255,221,0),
				Color.argb(255,221,221,221)};

		g.colors1 = new int[]{
				Color.argb(255,255,0,0),
				Color.argb(255,255,0,0),
				Color.argb(255,136,0,51),
				Color.argb(255,255,51,187),
				Color.argb(255,0,119,0),
				Color.argb(255,51,85,255),
				Color.argb(255,85,85,255),
				Color.argb(255,68,51,230),
				Color.argb(255,119,77,0),
				Color.argb(255,51,51,51)};
		return g;
	}

	static public int[] backgroundColorArray() {
		int[] color = {
				Color.argb(255,254,255,153),
				Color.argb(255,205,238,255),
				Color.argb(255,204,255,154),
				Color.argb(255,255,212,221),
				Color.argb(255,255,255,255),
				Color.argb(255,255,253,79),
				Color.argb(255,140,224,255),
				Color.argb(255,206,255,58),
				Color.argb(255,255,151,212),
				Color.argb(255,210,154,255)};
		return color;
	}

	/**
	 * Returns null when no standard pen history is stored, otherwise one color per stored entry,
	 * newest first, in the order kept by saveColorHistory.
	 */
	static public int[] standardHistoryColorArray() {
		List<?> historyColorList = historyColorArray("SetPenColorHistoryStandard");
		return historyStandardColorArray(historyColorList);
	}

	static public StandardAndGradationTable gradationHistoryColorArray() {

		return gradationHistoryColorArray("SetPenColorHistoryGradation");
	}

	static public int[] backgroundHistoryColorArray() {
		List<?> historyColorList = historyColorArray("TextBackgroundColorHistory");
		return historyStandardColorArray(historyColorList);
	}

	/**
	 * The shape fill history is stored in the same one-or-two-color format as the pen gradation
	 * history, so the same reader serves both.
	 */
	static public StandardAndGradationTable gradationFillHistoryColorArray() {

		return gradationHistoryColorArray("ShapeFillColorHistory");
	}

	/**
	 * Takes only the first color of each entry; an entry that is null or empty leaves 0 at its
	 * index, so the result length always equals the history length.
	 */
	static private int[] historyStandardColorArray(List<?> data) {

		if (data == null) {
			return null;
		}
		int list_size = data.size();

		int[] retColor = new int[list_size];

		for (int index = 0; index < data.size(); index++) {
			List<?> keyColorList = (List<?>)data.get(index);
			if (keyColorList != null) {
				if (1 <= keyColorList.size()) {
					// in case of standard
					// color is fromColor only
					// toColor is invalid.
					int keyColor = CmUtils.toInt(keyColorList.get(0));

					retColor[index] = keyColor;
				}
			}
		}

		return retColor;
	}

	/**
	 * Builds parallel arrays sized to the history. An entry with one color fills both color slots
	 * and is marked TYPE_STANDARD; an entry with two or more colors uses its first two as from and
	 * to and is marked TYPE_GRADATION. Example: [c] gives colors0=c, colors1=c, type=0, and [a,b]
	 * gives a, b, 1. A null or empty entry stays 0 in all three arrays, which reads as
	 * TYPE_STANDARD.
	 */
	static public StandardAndGradationTable gradationHistoryColorArray(String key) {
		List<?> data = historyColorArray(key);

		if (data == null) {
			return null;
		}

		StandardAndGradationTable g = new StandardAndGradationTable();

		g.colors0 = new int[data.size()];
		g.colors1 = new int[data.size()];
		g.type = new int[data.size()];

		for (int index = 0; index < data.size(); index++) {

			List<?> keyColorList = (List<?>)data.get(index);
			if (keyColorList != null) {
				int keyColorsSize = keyColorList.size();
				if (1 <= keyColorsSize) {
					// if keyColorList contains 2 colors, it means gradation
					// or it contains 1 color, then it means standard
					if (keyColorsSize == 1) {

						// in case of standard
						// 0 color is fromColor
						// and 1 color is same as 0 color.
						int keyColor = CmUtils.toInt(keyColorList.get(0));

						g.colors0[index] = keyColor;
						g.colors1[index] = keyColor; // same

						g.type[index] = NtInkManager.TYPE_STANDARD;  // standard
					}
					else {
						// 0 color is fromColor
						// 1 color is toColor.
						int fromColor = CmUtils.toInt(keyColorList.get(0));
						int toColor = CmUtils.toInt(keyColorList.get(1));

						g.colors0[index] = fromColor;
						g.colors1[index] = toColor;

						g.type[index] = NtInkManager.TYPE_GRADATION; // 1
					}
				}
			}
		}

		return g;
	}

	/**
	 * Every history read goes through here and passes on whatever NtUserDefaults holds for the
	 * key, null included; callers treat null as no history.
	 */
	static private List<?> historyColorArray(String key) {

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		List<?> data = userDefaults.getListValue(key);

		return data;
	}

	/**
	 * Returns the gray frame for colors that pass isWhiteColor and the default frame for all
	 * others.
	 */
	static public int penPreviewBackgroundId(int lineColor)
	{
		if (isWhiteColor(lineColor) == true) {
			return penPreviewBackgroundIdForWhiteColor();
		} else {
			// use default
			return R.drawable.hoverselector_pen_preview_frame;
		}
	}

	/**
	 * With one fill color the decision rests on that color alone. With two fill colors (a
	 * gradation), gray is chosen only when both ends are white, so white-to-yellow gives the
	 * default frame. A null list or any other size falls back to the line color.
	 */
	static public int penPreviewBackgroundId(int lineColor, List<Integer> fillColors)
	{
		if (fillColors != null) {
			if (fillColors.size() == 1) {
				return penPreviewBackgroundId(fillColors.get(0));

			}
			else if (fillColors.size() == 2) {
				if ( (isWhiteColor(fillColors.get(0)) == true)
					&& (isWhiteColor(fillColors.get(1)) == true)) {
					return penPreviewBackgroundIdForWhiteColor();
				}
				else {
					// use default
					return R.drawable.hoverselector_pen_preview_frame;
				}
			}
		}

		return penPreviewBackgroundId(lineColor);
	}

	/**
	 * Example: (255,255,255,255) counts as white; (255,255,240,68) does not, since green 240 is
	 * below 248; a white with alpha 0 also fails.
	 */
	static public boolean isWhiteColor(int color)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int a = Color.alpha(color);

		return ((r >= MMJNT_WHITE_THRESHOLD) && (g >= MMJNT_WHITE_THRESHOLD)
				&& (b >= MMJNT_WHITE_THRESHOLD) && (a >= MMJNT_WHITE_THRESHOLD));
	}

	/**
	 * Group index as decimal text, so 3 gives "3"; saveColorHistory compares these strings with
	 * the view's selected group tag.
	 */
	static public String getColorGroupId(int groupIndex) {

		return Integer.toString(groupIndex); // to tag id of ui widget
	}

	/**
	 * Reverses getColorGroupId, so "3" gives 3; when CmUtils.safeParseInt returns null, the result
	 * is GROUP_NAME_INVALID.
	 */
	static public int getGroupNameNumber(String groupId) {

		Integer num = CmUtils.safeParseInt(groupId);
		if (num != null) {
			return num.intValue(); // to tag id of ui widget
		}
		return GROUP_NAME_INVALID;

	}

	static public String getColorTypeId(int type) {

		return Integer.toString(type); // to tag id of ui widget
	}

	/**
	 * Maps the three top-level groups to built-in ink ids; any other value gives null.
	 */
	static public String getInkId(int groupName) {

		switch (groupName) {
			case GROUP_NAME_STANDARD:
				return "com.zenvitec.ink.builtin.standard1";
			case GROUP_NAME_INKSET:
				return "com.zenvitec.ink.builtin.standard2";
		    case GROUP_NAME_GRADATION:
		    	return "com.zenvitec.ink.gradation";
		    default:
		    	break;
		}
		return null;
	}

	/**
	 * Looks up the ink id in the system ink settings and returns that template's type string; a
	 * null id returns null without touching the settings.
	 */
	static public String getInkType(String inkId) {

		if (inkId == null) {
			return null;
		}
		NtSystemSettings settings = NtSystemSettings.getInstance();
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings)settings.getSettings("MMJNtSystemInkSettings");

		NtInkTemplate inkTemplate = systemInkSettings.getInkTemplateById(inkId);

		return inkTemplate.getType();
	}

	/**
	 * Each of the four wrappers sets at most one mode flag; with no flag set, saveColorHistory
	 * treats the view as the standard picker.
	 */
	static public void saveColorHistoryPen(UiColorSelectionView2 colorSelectionView) {

		NtInkManager.saveColorHistory(colorSelectionView, true, false, false);
	}

	static public void saveColorHistoryStandard(UiColorSelectionView2 colorSelectionView) {

		NtInkManager.saveColorHistory(colorSelectionView, false, false, false);
	}

	static public void saveColorHistoryBackground(UiColorSelectionView2 colorSelectionView) {

		NtInkManager.saveColorHistory(colorSelectionView, false, true, false);
	}

	static public void saveColorHistoryFill(UiColorSelectionView2 colorSelectionView) {

		NtInkManager.saveColorHistory(colorSelectionView, false, false, true);
	}

	// color widget value loads to user defaults based on the current status or condition

	static public void saveColorHistory(UiColorSelectionView2 colorSelectionView, boolean isPenMode, boolean isTextBackgroundMode, boolean isFillMode) {

		// Nothing is saved when the view, its selected colors or its group tag is missing, or when
		// the color list is empty.
		if (colorSelectionView == null) {
			return;
		}
		List<Integer> saveInkColors = colorSelectionView.getSelectedColors();
		if ((saveInkColors == null) || (saveInkColors.size() == 0)) {
			return;
		}
		String selectedGroup = colorSelectionView.getSelectedGroup(); // tag contains group name
		if (selectedGroup == null) {
			return;
		}

		// Pen mode is checked before fill mode, so the pen rules apply if both flags are set. A
		// wheel pick is a new color and is inserted into several histories; standard picks also go
		// into the gradation and fill histories, where a single color is a valid entry.
		if (isPenMode == true) {
			// Gradation picks go only to the histories that accept two-color entries; the standard
			// pen history is left out.
			if (selectedGroup.equals(getColorGroupId(GROUP_NAME_PEN_COLORWHEEL_GRADATION)) == true) {
				// gradation table
				saveColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				saveColorHistory(saveInkColors, "ShapeFillColorHistory");
			}
			else if (selectedGroup.equals(getColorGroupId(GROUP_NAME_PEN_COLORWHEEL_STANDARD)) == true) {
				// standard table
				saveColorHistory(saveInkColors, "SetPenColorHistoryStandard");
				saveColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				saveColorHistory(saveInkColors, "ShapeFillColorHistory");
			}
			else { // standard or gradation history

				// A group that matches neither wheel is taken to be a history list, and the set
				// tag tells which one. The list that was picked from is reordered by the view's
				// selected index; the other histories are searched by value, which does nothing
				// when the colors are not in them.
				String selectedSet = colorSelectionView.getSelectedSet(); // tag contains set name
				if (selectedSet == null) {
					return;
				}
				if (selectedSet.equals(getColorTypeId(NtInkManager.TYPE_HISTORY_STANDARD)) == true) {
					sortColorHistory(saveInkColors, "SetPenColorHistoryStandard", colorSelectionView.getSelectedIndex());
					sortColorHistory(saveInkColors, "ShapeFillColorHistory");
					sortColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				}
				else if (selectedSet.equals(getColorTypeId(NtInkManager.TYPE_HISTORY_GRADATION)) == true) {
					sortColorHistory(saveInkColors, "SetPenColorHistoryGradation", colorSelectionView.getSelectedIndex());
					sortColorHistory(saveInkColors, "ShapeFillColorHistory");
					sortColorHistory(saveInkColors, "SetPenColorHistoryStandard");
				}
			}
		}
		else if (isFillMode == true) {
			// The fill standard wheel feeds all three pen and fill histories, while the fill
			// gradation wheel skips the standard history.
			if (selectedGroup.equals(getColorGroupId(GROUP_NAME_FILL_COLORWHEEL_STANDARD)) == true) {
				saveColorHistory(saveInkColors, "ShapeFillColorHistory");
				saveColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				saveColorHistory(saveInkColors, "SetPenColorHistoryStandard");
			}
			else if (selectedGroup.equals(getColorGroupId(GROUP_NAME_FILL_COLORWHEEL_GRADATION)) == true) {
				saveColorHistory(saveInkColors, "ShapeFillColorHistory");
				saveColorHistory(saveInkColors, "SetPenColorHistoryGradation");
			}
			else { // fill history

				String selectedSet = colorSelectionView.getSelectedSet(); // tag contains set name
				if (selectedSet == null) {
					return;
				}
				// Only TYPE_HISTORY_FILL is acted on here; any other set tag saves nothing.
				if (selectedSet.equals(getColorTypeId(NtInkManager.TYPE_HISTORY_FILL)) == true) {
					sortColorHistory(saveInkColors, "ShapeFillColorHistory", colorSelectionView.getSelectedIndex());
					sortColorHistory(saveInkColors, "SetPenColorHistoryGradation");
					sortColorHistory(saveInkColors, "SetPenColorHistoryStandard");
				}
			}
		}
		else if (selectedGroup.equals(getColorGroupId(GROUP_NAME_STD_COLORWHEEL_STANDARD)) == true) {
			if (isTextBackgroundMode == true) {
				saveColorHistory(saveInkColors, "TextBackgroundColorHistory");
			}
			else {
				saveColorHistory(saveInkColors, "SetPenColorHistoryStandard");
				saveColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				saveColorHistory(saveInkColors, "ShapeFillColorHistory");
			}
		}
		else { // standard or background history

			String selectedSet = colorSelectionView.getSelectedSet(); // tag contains set name
			if (selectedSet == null) {
				return;
			}
			// A standard history pick also moves the colors up in the gradation and fill
			// histories, while a background history pick reorders only the background history.
			if (selectedSet.equals(getColorTypeId(NtInkManager.TYPE_HISTORY_STANDARD)) == true) {
				sortColorHistory(saveInkColors, "SetPenColorHistoryStandard", colorSelectionView.getSelectedIndex());
				sortColorHistory(saveInkColors, "SetPenColorHistoryGradation");
				sortColorHistory(saveInkColors, "ShapeFillColorHistory");
			}
			else if (selectedSet.equals(getColorTypeId(NtInkManager.TYPE_HISTORY_BACKGROUND)) == true) {
				sortColorHistory(saveInkColors, "TextBackgroundColorHistory", colorSelectionView.getSelectedIndex());
			}
		}

	}

	/**
	 * Inserts the colors at the front of the history under historyKey. If an equal list is already
	 * stored, that entry is moved to the front instead of being added again. Equality is
	 * List.equals, so the values and their order must both match.
	 */
	static public void saveColorHistory(List<Integer> saveInkColors, String historyKey) {

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		List<?> data = userDefaults.getListValue(historyKey);
		List<List<Integer>> newData = null;

		if (data == null) {
			newData = new ArrayList<List<Integer>>();
		}
		else {
			@SuppressWarnings("unchecked")
			List<List<Integer>> oldData = (List<List<Integer>>)data;

			// Is exist keyColors in oldData
			int existindex = oldData.indexOf(saveInkColors);
			int curSize = oldData.size();
			// indexOf returns -1 when the colors are absent, so only a found entry takes this
			// branch.
			if((existindex >= 0) && (existindex < curSize)) {
				// sort color history
				sortColorHistory(saveInkColors, historyKey, existindex);
				return;
			}

			newData = oldData;
		}

		// add new key colors at first position
		newData.add(0, saveInkColors);

		// save max history
		if (newData.size() > 50) {
			// Caps the history at 50 entries: adding to a full list of 50 makes 51, and the last,
			// oldest entry is dropped.
			newData.remove(newData.size() - 1);
		}

		// Writes the whole list back under the same key.
		userDefaults.setValue(historyKey, newData);
	}

	/**
	 * Moves the entry equal to the given colors to the front, finding it by value.
	 */
	static private void sortColorHistory(List<Integer> saveInkColors, String historyKey) {

		sortColorHistory(saveInkColors, historyKey, -1);
	}

	/**
	 * A negative index means the entry is looked up by value. The method returns early when the
	 * index is 0, when the entry is not found, or when the index is past the end. Otherwise it
	 * removes the entry at that index and inserts the given colors, not the removed entry, at the
	 * front. Example: history [A,B,C] with index 2 and colors C gives [C,A,B].
	 */
	static private void sortColorHistory(List<Integer> saveInkColors, String historyKey, int selectedIndex) {

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		List<?> data = userDefaults.getListValue(historyKey);
		List<List<Integer>> newData = null;

		// With no stored history there is nothing to reorder, and no history is created here.
		if (null == data) {
			// invalid sort
			return;
		}

		@SuppressWarnings("unchecked")
		List<List<Integer>> oldData = (List<List<Integer>>)data;
		int curSize = oldData.size();

		if(selectedIndex < 0){

			selectedIndex = oldData.indexOf(saveInkColors);
		}

		if (selectedIndex <= 0) {
			// current index is already at first position or invalid selected index
			return;
		}

		if (selectedIndex >= curSize) {
			// invalid selected index
			return;
		}

		oldData.remove(selectedIndex);
		oldData.add(0, saveInkColors);
		newData = oldData;

		userDefaults.setValue(historyKey, newData);
	}

	/**
	 * Gray frame used for white or near-white preview colors.
	 */
	public static int penPreviewBackgroundIdForWhiteColor()
	{
		// use gray
		return R.drawable.hoverselector_pen_preview_frame_gray;
	}
}
