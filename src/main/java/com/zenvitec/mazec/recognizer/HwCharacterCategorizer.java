/*
 * Thin static wrappers over native calls: one maps text to category codes for a language, and a
 * null native result becomes the single-element array {0}. The other fetches filter characters for
 * a language and a configuration handle.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACConfig;

public class HwCharacterCategorizer {

    public static int[] categoryForText(String text, String language, int flags) {
        int[] resultInternal = MazecRACLibJNI.categoryForText(text, language, flags);
        return (resultInternal == null) ? new int [] { 0 } :resultInternal;
    }

    public static String getFilterCharacters(String language, RACConfig racConf, int flag){
        return MazecRACLibJNI.getFilterCharactersJNI(language, racConf.getHandle(), flag);
    }
}
