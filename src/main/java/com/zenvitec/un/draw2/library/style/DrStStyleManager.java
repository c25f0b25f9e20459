/*
 * Keeps the styles in use, keyed by id, and mirrors them into an optional manager model. In that
 * model each style's own model sits under the string form of its id, and the id counter sits under
 * a counter property. The constructor restores the counter, moving it from the older property name
 * when only that one exists, then rebuilds a style from each model-valued property. useStyle
 * registers a style on first use and counts its users. disuseStyle counts down and, with
 * cleanAlways on, drops a style at zero, while clean drops all unused styles at once. After
 * destroy most public methods log and return null, zero, false or nothing.
 */
package com.zenvitec.un.draw2.library.style;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//
// スタイル管理
//
public class DrStStyleManager {

	/**
	 * Older name of the counter property; it is read only when the current name is missing, then
	 * moved across.
	 */
	private static final String MODEL_PROPERTY_ID_COUNT_OLD = "!C";
	private static final String MODEL_PROPERTY_ID_COUNT = "C!";

	public static final String MODEL_TYPE = "SM";

	private IModel m_model;

	private Map<DrUtId, DrStStyle> m_styleMap;

	private DrUtIdGenerator m_idGenerator;

	/**
	 * When true, disuseStyle unregisters a style as soon as its user count reaches zero.
	 */
	private boolean m_cleanAlways;

	/**
	 * Set once by destroy; the guards in the public methods test it before doing any work.
	 */
	private boolean m_closed;

	public DrStStyleManager(IModel model) {
		this(model, (long)(0));
	}

	/**
	 * idPrefix becomes the generator prefix, which setIdToStyle compares with the prefix of each
	 * restored id.
	 */
	public DrStStyleManager(IModel model, long idPrefix) {
		m_model = model;

		m_styleMap = new HashMap<DrUtId, DrStStyle>();

		m_idGenerator = new DrUtIdGenerator();

		m_idGenerator.setPrefix(idPrefix);

		if (m_model != null) {
			String numberText = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT, m_model);			

			if (numberText != null) {
				m_idGenerator.setCount(DrUtIdGenerator.numberFromString(numberText));
			} else {
				numberText = DrAcModel.stringPropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model);
				// Migration path: the old counter value is used, then stored under the current
				// name only, so later writes use one name.
				if (numberText != null) {
					m_idGenerator.setCount(DrUtIdGenerator.numberFromString(numberText));

					DrAcModel.removePropertyForName(MODEL_PROPERTY_ID_COUNT_OLD, m_model);
					DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, numberText, m_model);
				}
			}

			// Properties that are not valid models are skipped. Restored styles start with zero
			// users because initWithModel resets the count. setIdToStyle raises the counter past
			// restored ids with the same prefix, so new ids do not repeat them. For a duplicate id
			// the first style is kept and the second is logged with error 1 and dropped.
			for (String propertyName: DrAcModel.allPropertyNames(m_model)) {
				IModel styleModel = DrAcModel.modelPropertyForName(propertyName, m_model);

				if (!DrAcModel.checkModel(styleModel)) {
					continue;
				}

				DrStStyle style = DrStStyle.restoreStyleFromModel(styleModel);
				if (style == null) {
					DrUtLogger.error(0, null);
				} else {
					setIdToStyle(style);

					if (m_styleMap.get(style.uid()) == null) {
						m_styleMap.put(style.uid(), style);
					} else {
						DrUtLogger.error(1, DrUtIdGenerator.stringFromId(style.uid()));
					}
				}
			}
		}
	}

	/**
	 * Safety net that releases the map and model if destroy was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (!m_closed) {
				destroy();
			}
		} finally {
			super.finalize();
		}
	}

	public boolean cleanAlways() {
		return m_cleanAlways;
	}

	public void setCleanAlways(boolean value) {
		m_cleanAlways = value;
	}

	public IModel model() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		return m_model;
	}

	public int styleCount() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return 0;
		}

		return m_styleMap.size();
	}

	public Set<DrUtId> allStyleIds() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		synchronized(this) {
			// Returns the map's live key view rather than a copy; the lock covers only fetching
			// it.
			return m_styleMap.keySet();
		}
	}

	public void useStyle(DrStStyle style) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		if (style == null) {
			DrUtLogger.error(1, null);
			return;
		}

		synchronized(this) {
			// A style is looked up only when it has an id. A different instance already under that
			// id is rejected with error 2 and not counted. A new style is registered, and given an
			// id if it has none, before its count rises.
			DrStStyle style2 = (style.uid() != null)? m_styleMap.get(style.uid()): null;
			if (style2 != null) {
				if (style2 != style) {
					DrUtLogger.error(2, null);
					return;
				}
			} else {
				if (!registerStyle(style)) {
					DrUtLogger.error(3, null);
					return;
				}
			}

			style.incrementUserCount();
		}
	}

	public void disuseStyle(DrStStyle style) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		if (style == null) {
			DrUtLogger.error(1, null);
			return;
		}

		synchronized(this) {
			DrStStyle style2 = (style.uid() != null)? m_styleMap.get(style.uid()): null;
			// Styles that are not registered are ignored without logging.
			if (style2 == null) {
				return;
			}

			if (style2 == style) {
				style.decrementUserCount();

				if (cleanAlways() && (style.userCount() == 0)) {
					unregisterStyle(style);
				}
			} else {
				DrUtLogger.error(2, null);
			}
		}
	}

	/**
	 * Unregisters the style whatever its user count is.
	 */
	public void removeStyle(DrStStyle style) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		if (style == null) {
			DrUtLogger.error(1, null);
			return;
		}

		synchronized(this) {
			DrStStyle style2 = (style.uid() != null)? m_styleMap.get(style.uid()): null;
			if (style2 != null) {
				if (style2 == style) {
					unregisterStyle(style);
				} else {
					DrUtLogger.error(2, null);
				}
			} else {
				DrUtLogger.error(3, null);
			}
		}
	}

	public void removeAllStyles() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		synchronized(this) {
			// Each style's model property is removed first; the style objects keep their ids and
			// counts.
			if (m_model != null) {
				for (DrUtId uid: m_styleMap.keySet()) {
					DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(uid), m_model);
				}
			}

			m_styleMap.clear();
		}
	}

	public DrStStyle getStyleById(DrUtId styleId) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		if (styleId == null) {
			return null;
		}

		synchronized(this) {
			return m_styleMap.get(styleId);
		}
	}

	public DrStStyle getStyleByModel(IModel styleModel) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		if (!DrStStyle.checkStyleModel(styleModel)) {
			DrUtLogger.error(1, null);
			return null;
		}

		synchronized(this) {
			DrUtId styleId = DrStStyle.getStyleIdFromModel(styleModel);
			if (styleId == null) {
				return null;
			}

			DrStStyle style = m_styleMap.get(styleId);
			if (style == null) {
				return null;
			}

			// A matching id is not enough: the registered style's own model must also equal the
			// given model, or the result is null.
			if (!DrAcModel.equals(style.model(), styleModel)) {
				style = null;
			}

			return style;
		}
	}

	/**
	 * Returns the argument itself when it is registered. Otherwise it returns the first registered
	 * style the argument judges equal; HashMap order is unspecified, so with several equal styles
	 * the one returned is not fixed.
	 */
	public DrStStyle getStyleEqualsToStyle(DrStStyle style) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		if (style == null) {
			return null;
		}

		synchronized(this) {
			if (checkStyle(style)) {
				return style;
			}

			for (DrStStyle style2: m_styleMap.values()) {
				if (style.isEqualToStyle(style2)) {
					return style2;
				}
			}

			return null;
		}
	}

	public boolean checkStyle(DrStStyle style) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return false;
		}

		if ((style == null) || (style.uid() == null)) {
			return false;
		}

		synchronized(this) {
			return m_styleMap.get(style.uid()) == style;
		}
	}

	public DrUtId generateStyleId() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return null;
		}

		synchronized(this) {
			DrUtId styleId = m_idGenerator.generateId();
			if (styleId == null) {
				DrUtLogger.error(1, null);
				return null;
			}

			// The counter is saved after each id so that a manager rebuilt from this model carries
			// on past it.
			if (m_model != null) {
				DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
			}

			return styleId;
		}
	}

	public void clean() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		synchronized(this) {
			// Unused styles are gathered first because removing from the map while iterating its
			// values would throw ConcurrentModificationException.
			ArrayList<DrStStyle> unusedStyleList = new ArrayList<DrStStyle>();

			for (DrStStyle style: m_styleMap.values()) {
				if (style.userCount() == 0) {
					unusedStyleList.add(style);
				}
			}

			for (DrStStyle style: unusedStyleList) {
				unregisterStyle(style);
			}
		}
	}

	/**
	 * Only ids generated later use the new prefix; existing ids and the counter stay as they are.
	 */
	public void resetIdPrefix(long idPrefix) {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}

		synchronized(this) {
			m_idGenerator.setPrefix(idPrefix);
		}
	}

	/**
	 * The closed flag is checked before locking, so repeated calls return at once.
	 */
	public void destroy() {
		if (m_closed) {
			return;
		}

		synchronized(this) {
			m_closed = true;

			m_model = null;

			if (m_styleMap != null) {
				m_styleMap.clear();
				m_styleMap = null;
			}

			m_idGenerator = null;
		}
	}

	public static IModel newEmptyStyleManagerModelWithFamily(IModel family) {
		IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
		if (model == null) {
			DrUtLogger.error(0, null);
			return null;
		}

		return model;
	}

	private boolean registerStyle(DrStStyle style) {
		if (!setIdToStyle(style)) {
			DrUtLogger.error(0, null);
			return false;
		}

		m_styleMap.put(style.uid(), style);

		// A style without its own model is kept only in the map.
		if ((m_model != null) && (style.model() != null)) {
			DrAcModel.setModelPropertyForName(DrUtIdGenerator.stringFromId(style.uid()), style.model(), m_model);
		}

		return true;
	}

	private void unregisterStyle(DrStStyle style) {
		m_styleMap.remove(style.uid());

		if (m_model != null) {
			DrAcModel.removePropertyForName(DrUtIdGenerator.stringFromId(style.uid()), m_model);
		}
	}

	/**
	 * Returns false only when a fresh id cannot be generated or is already registered.
	 */
	private boolean setIdToStyle(DrStStyle style) {
		boolean makeupDone = false;

		DrUtId styleId = style.uid();
		if (styleId == null) {
			style.setUid(m_idGenerator.generateId());
			if (style.uid() == null) {
				DrUtLogger.error(0, null);
				return false;
			} else if (m_styleMap.get(style.uid()) != null) {
				DrUtLogger.error(1, null);
				return false;
			}

			makeupDone = true;

		} else {
			// Example: with generator prefix 3 and count 10, a style id with prefix 3 and count 12
			// sets the counter to 12; an id with any other prefix leaves it unchanged.
			if ((style.uid().prefix() == m_idGenerator.prefix()) && (style.uid().count() > m_idGenerator.count())) {
				m_idGenerator.setCount(style.uid().count());

				makeupDone = true;
			}
		}

		// The counter property is rewritten only when the counter or the style's id has changed.
		if (makeupDone && (m_model != null)) {
			DrAcModel.setStringPropertyForName(MODEL_PROPERTY_ID_COUNT, DrUtIdGenerator.stringFromNumber(m_idGenerator.count()), m_model);
		}

		return true;
	}
}
