/*
 * Identifies the system font and the three file-backed font families.
 */
package com.zenvitec.un.text;

public enum FontId {
    SystemFont,
    SourceHanSans,
    SourceHanSerif,
    UDDigiKyokasyoProN
}
