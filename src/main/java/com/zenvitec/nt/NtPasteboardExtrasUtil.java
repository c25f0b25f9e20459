/*
 * Builds key selectors and converters that add or strip a slash-joined suffix on keys starting
 * with extra_, and copies an extras map under converted keys. Also finds the earlier page id that
 * a remapped page id came from.
 */
package com.zenvitec.nt;

import java.util.HashMap;
import java.util.Map;

/**
 * NtPasteboardExtrasUtil
 * 
 */
public class NtPasteboardExtrasUtil {

   
   public
   static IKeySelectorProc trueSelector() {
      return new IKeySelectorProc() {
         public boolean select(String key) {
            return true;
         }
      };
   }
   
   public
   static IKeySelectorProc extraKeySelectorWithSuffix(final String suffix) {
      // With suffix "a" this is "/a", so "extra_x/a" passes, "extra_x" is dropped and "title"
      // passes.
      final String adjustSuffix = "/" + suffix;
      return new IKeySelectorProc() {
         public boolean select(String key) {
            // 選ぶ条件は、「extra_」で始まるキーにおいて「/」+suffix で終わるもの
            return !key.startsWith("extra_") || key.endsWith(adjustSuffix);
         }
      };
   }
   
   public
   static IKeyConverterProc extraKeyConverterAppendSuffix(final String suffix) {
      final String adjustSuffix = "/" + suffix;
      return new IKeyConverterProc() {
         public String convert(String key) {
            // Only extra_ keys change: "extra_x" becomes "extra_x/a", and applying it again gives
            // "extra_x/a/a".
            return key.startsWith("extra_") ? String.format("%s%s", key, adjustSuffix): key;
         }
      };
   }

   public
    static IKeyConverterProc extraKeyConverterRemoveSuffix(final String suffix) {
        final String adjustSuffix = "/" + suffix;
        return new IKeyConverterProc() {
            public String convert(String key) {
                if (key.startsWith("extra_")) {
                    if (key.endsWith(adjustSuffix)) {
                        // Strips one trailing "/a" from "extra_x/a"; an extra_ key with another
                        // suffix is returned unchanged.
                        return key.substring(0, key.length() - adjustSuffix.length());
                    }
                }
                return key;
            }
        };
     }

   public
   interface IKeySelectorProc {
      boolean select(String key);
   }
   
   public
   interface IKeyConverterProc {
      String convert(String key);
   }

  static public Map<String, Object> convertKey(Map<String, Object> source, IKeySelectorProc selectorProc, IKeyConverterProc converterProc) {
      Map<String, Object> result = new HashMap<String, Object>();
      for (String key: source.keySet()) {
         if (selectorProc.select(key)) {
            // If two selected keys convert to the same key, only one value survives, and which one
            // depends on the source map's iteration order.
            result.put(converterProc.convert(key), source.get(key));
         }
      }
      return result;
  }

  public static String oldPageIdFromNewPageId(String currentPageId, Map<String, String> pageRemapDic)
  {
     // Linear reverse search that returns the first old id whose new id matches, or null when none
     // does.
     for (String oldPageId: pageRemapDic.keySet())
     {
        String newPageId = (String)pageRemapDic.get(oldPageId);
        if (newPageId.equals(currentPageId))
           return oldPageId;
     }
     return null;
  }
}
