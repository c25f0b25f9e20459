package com.zenvitec.cs.dc.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an arbitrary settings map and sends it whole as the nested "keyValue" entry, null
 * included.
 */
public class CsSetClientSettingsParam extends CsParamBaseAbstract{
		public Map<String, Object> keyValue;
		@Override
		protected HashMap<String, Object> getBeanToMap() {
			final HashMap<String, Object> map = new HashMap<>();
			map.put("keyValue", keyValue);
			return map;
		}
	}
