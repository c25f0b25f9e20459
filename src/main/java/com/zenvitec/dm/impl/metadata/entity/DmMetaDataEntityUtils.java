/*
 * Static helpers that convert between the Date fields of the metadata entities and the numbers
 * their sync maps carry, giving null for absent or unset values.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.zenvitec.dm.fw.DmUtils;

import java.util.Date;
import java.util.HashMap;

public class DmMetaDataEntityUtils
{
  private DmMetaDataEntityUtils()
  {
    return;
  }
  
  public static Double getDoubleFromDictionary(final HashMap<String, Object> dic, final String key)
  {
    Double dval = null;
    // Only a present, non-null Number is converted, whether Integer, Long or Double; any other
    // value, such as a String, yields null.
    if (dic.containsKey(key) == true && dic.get(key) != null && (dic.get(key) instanceof Number)) {
      // to convert Number (Long or Integer) value into Double
      dval = ((Number)dic.get(key)).doubleValue();
    }
    return dval;
  }
  
  public static Date getDateFromDoubleIfNullAsNull(final Double dval)
  {
    if (dval == null) {
      return null;
    }
    
    return DmUtils.dateFromNumber(dval);
  }

  public static Object getDoubleFromDate(final Date date, final boolean minValueAsBool)
  {
    // With minValueAsBool true, a null date or one at or before DmUtils.UNIX_EPOCH returns null.
    // With false, the date always goes to DmUtils.dateAsNumber.
    if (minValueAsBool == true &&
        (date == null || (DmUtils.UNIX_EPOCH.compareTo(date) >= 0))) 
    {
      // if the date is actually "false", return null
      return null;
    }
    
    return DmUtils.dateAsNumber(date);
  }
  
}
