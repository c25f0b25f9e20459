/*
 * Reads one ink template from an IModel into fields at construction and exposes them through
 * getters. Colors arrive as lists of red, green and blue values and are stored as opaque ARGB
 * ints. A three-value list becomes one Integer and any other list becomes a List of Integers, so
 * getColors holds a mix of both. The current ink quantity is not stored; it is read from the
 * system ink settings by id on each call, and toString reports it as a rate of the maximum.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NtInkTemplate {

	private String m_id;
	private String m_group;
	private String m_name;
	private String m_type;
	private int m_version;
	private List<Object> m_colors;
	private int m_maxQuantity;
	private Date m_createdDate;
	private Date m_usedDate;
	private Date m_updatedDate;

	/**
	 * Property keys used to read the model and to label the toString output.
	 */
	public final class ModelProp {

		public static final String ID = "id";
		public static final String GROUP = "group";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String VERSION = "version";
		public static final String COLORS = "colors";
		public static final String MAXQUANTITY = "maxQuantity";
		public static final String SERVERQUANTITY = "serverQuantity";
		public static final String USEDQUANTITY = "usedQuantity";
		public static final String CURRENTQUANTITY = "currentQuantity";
		public static final String WARNING_DONE = "warningDone";

		public static final String CREDATE = "createdDate";
		public static final String USEDATE = "usedDate";
		public static final String UPDDATE = "updatedDate";
	}

	public NtInkTemplate(IModel model) {
		this.initialize(model);
	}

	private void initialize(IModel model) {

		m_id = model.getPropertyAsString(NtInkTemplate.ModelProp.ID);
		m_group = model.getPropertyAsString(NtInkTemplate.ModelProp.GROUP);
		m_name = model.getPropertyAsString(NtInkTemplate.ModelProp.NAME);
		m_type = model.getPropertyAsString(NtInkTemplate.ModelProp.TYPE);

		// A missing version defaults to 1, a missing maximum quantity to -1 and missing dates to
		// unix time 0.
		m_version = model.getPropertyAsInt(NtInkTemplate.ModelProp.VERSION, 1);

		List<?> colors = model.getPropertyAsList(NtInkTemplate.ModelProp.COLORS);
		m_colors = new ArrayList<Object>();
		// Parsing stops at the first entry that is not a List, so all later entries are dropped;
		// each value is cast to Integer and alpha is forced to 0xff.
		for (Object colorsObj : colors) {
			if (!(colorsObj instanceof List)) {
				break;
			}
			List<?> colorValues = (List<?>) colorsObj;
			if (3 == colorValues.size()) {
				// 3 values in colorsObj mean a single color.
				int color = Color.argb(0xff, (Integer)colorValues.get(0), (Integer)colorValues.get(1), (Integer)colorValues.get(2));
				m_colors.add(color);
			} else {
				// otherwise every 3 values in colorsObj make one color.
				List<Integer> multipleColors = new ArrayList<Integer>();
				// Rounds down to whole triples: 7 values give max 6 and two colors, and the
				// seventh value is ignored; an empty list adds an empty List.
				int max = (colorValues.size() / 3) * 3;
				for (int index = 0; index < max; index += 3) {
					int color = Color.argb(0xff, (Integer)colorValues.get(index+0), (Integer)colorValues.get(index+1), (Integer)colorValues.get(index+2));
					multipleColors.add(color);
				}
				m_colors.add(multipleColors);
			}
		}


		m_maxQuantity = model.getPropertyAsInt(NtInkTemplate.ModelProp.MAXQUANTITY, -1);

		m_createdDate = TimeUtils.unixtime2datetime(model.getPropertyAsDouble(NtInkTemplate.ModelProp.CREDATE, 0.0));
		m_usedDate = TimeUtils.unixtime2datetime(model.getPropertyAsDouble(NtInkTemplate.ModelProp.USEDATE, 0.0));
		m_updatedDate = TimeUtils.unixtime2datetime(model.getPropertyAsDouble(NtInkTemplate.ModelProp.UPDDATE, 0.0));
	}

	public String getId() {
		return m_id;
	}

	public String getGroup() {
		return m_group;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	public int getVersion() {
		return m_version;
	}


	/**
	 * Counts entries, not single colors, so a multi-color entry counts as one.
	 */
	public int getCount() {
		return ((m_colors != null) ? m_colors.size() : 0);
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this template.
	 */
	public List<Object> getColors() {
		return m_colors;
	}

	public int getMaxQuantity() {
		return m_maxQuantity;
	}

	/**
	 * Read fresh from the system ink settings by this template's id on each call.
	 */
	public int getCurrentQuantity() {
		NtSystemSettings settings = NtSystemSettings.getInstance();
		NtSystemInkSettings systemInkSettings = (NtSystemInkSettings)settings.getSettings("MMJNtSystemInkSettings");

		return systemInkSettings.getCurrentQuantityById(getId());
	}

	/**
	 * A maximum of 0 or less always reports 1.0; otherwise, for example, 30 left out of 120 gives
	 * 0.25.
	 */
	public float getCurrentQuantityRate() {
		if (m_maxQuantity <= 0) {
			return 1.0f;
		}
		return (float)getCurrentQuantity()/(float)getMaxQuantity();
	}

	public Date getCreatedDate() {
		return m_createdDate;
	}

	public Date getUsedDate() {
		return m_usedDate;
	}

	public Date getUpdatedDate() {
		return m_updatedDate;
	}

	/**
	 * Produces one line of key=value pairs. Single colors print as hex, so opaque blue prints as
	 * ff0000ff. The quantity prints as a rate, which queries the system settings.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(ModelProp.ID);
		sb.append('=');
		sb.append(getId());
		sb.append(',');

		sb.append(ModelProp.TYPE);
		sb.append('=');
		sb.append(getType());
		sb.append(',');

		sb.append(ModelProp.GROUP);
		sb.append('=');
		// Only the group prints as (null) when missing; the other null strings print as null
		// through StringBuilder.
		sb.append((getGroup() != null) ? getGroup() : "(null)");
		sb.append(',');

		sb.append(ModelProp.NAME);
		sb.append('=');
		sb.append(getName());
		sb.append(',');


		sb.append(ModelProp.CURRENTQUANTITY);
		sb.append('=');
		sb.append(getCurrentQuantityRate());
		sb.append(',');

		sb.append(ModelProp.COLORS);
		sb.append('=');
		sb.append('[');

		// A single color is printed as hex; a multi-color List entry is printed as its list.
		for(int index = 0; index < getCount(); index++){
			if(index > 0){
				sb.append(',');
			}
			Object color = getColors().get(index);
			sb.append((color instanceof Integer) ? Integer.toHexString((Integer)color) : String.valueOf(color));
		}
		sb.append(']');
		sb.append(',');

		sb.append(ModelProp.MAXQUANTITY);
		sb.append('=');
		sb.append(getMaxQuantity());

		return sb.toString();
	}
}
