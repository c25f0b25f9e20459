/*
 * Keeps the fixed catalog of selectable fonts and turns a family name into a FontInfo or an
 * Android Typeface. The catalog is built on first use from string resources and from file paths
 * under DownloadableFontManager's font directory. Name lookups scan the catalog in order, and
 * getRenderingFontInfo falls back to the alternative name when a name is unknown. Typefaces loaded
 * from font files are cached per font ID and style in a static map shared by all callers.
 */
package com.zenvitec.un.text;

import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.util.Pair;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FontUtils {
    /**
     * This is the family name of the system font entry, which has no font files.
     */
    private static String SYSTEM_FONT_NAME = "!System Font!";
    private static String _alternativeFontName = SYSTEM_FONT_NAME; // 搭載されていないフォント指定時に指定される代替フォント

    private static List<FontInfo> fontInfos;
    private static HashMap<Pair<FontId, Integer>, Typeface> customFontTF = new HashMap<Pair<FontId, Integer>, Typeface>();

    public static List<FontInfo> getFontInfos() {
        // The catalog is built once and then reused; Arrays.asList gives a fixed-size list, so
        // adding or removing entries throws UnsupportedOperationException.
        if (fontInfos == null) {
            Resources resources = CmUtils.getApplicationContext().getResources();
            File fontDir = DownloadableFontManager.getFontDir();
            fontInfos = Arrays.asList(
                    new FontInfo(SYSTEM_FONT_NAME, resources.getString(R.string.FontName_SystemFont), FontId.SystemFont, 
                            null, null),
                    new FontInfo("Source Han Sans", resources.getString(R.string.FontName_SourceHanSans), FontId.SourceHanSans, 
                            new File(fontDir, "SourceHanSans-Regular.otf"), new File(fontDir, "SourceHanSans-Bold.otf")),
                    new FontInfo("Source Han Serif", resources.getString(R.string.FontName_SourceHanSerif), FontId.SourceHanSerif, 
                            new File(fontDir, "SourceHanSerif-Regular.otf"), new File(fontDir, "SourceHanSerif-Bold.otf")),
                    new FontInfo("UDDigiKyokasho ProN", resources.getString(R.string.FontName_UDDigiKyokashoProN), FontId.UDDigiKyokasyoProN, 
                            new File(fontDir, "UDDigiKyokashoProN-Regular.ttf"), new File(fontDir, "UDDigiKyokashoProN-Bold.ttf"))
            );
        }
        return fontInfos;
    }

    public static FontInfo getFontInfoFromFamilyName(String familyName) {
        if (familyName == null) {
            return null;
        }
        List<FontInfo> fontInfos = getFontInfos();
        for (FontInfo fontinfo: fontInfos) {
            if (familyName.equals(fontinfo.familyName)) {
                return fontinfo;
            }
        }
        return null;
    }

    public static String getDispFontFamilyName(String familyName) {
        FontInfo fontInfo = getFontInfoFromFamilyName(familyName);
        if (fontInfo != null) {
            return fontInfo.dispName;
        } else {
            // An unknown or null family name yields an empty display name rather than null.
            return "";
        }
    }
    
    /** 代替フォント込みで, レンダリング用フォントのFontInfoを返す */
    public static FontInfo getRenderingFontInfo(String familyName) {
        FontInfo fontInfo = getFontInfoFromFamilyName(familyName);
        // For example, "Arial" matches no entry, so the lookup is repeated with "!System Font!"
        // and the system font entry is returned.
        if (fontInfo == null) { // フォント名を取得できなかった場合は代替フォントを使う
            fontInfo = getFontInfoFromFamilyName(_alternativeFontName);
        }
        return fontInfo;
    }
    
    public static Typeface createTypeface(String fontFamilyName, int style) {
        FontInfo fontInfo = getFontInfoFromFamilyName(fontFamilyName);
        return createTypeface(fontInfo, style);
    }
    
    public static Typeface createTypeface(FontInfo fontInfo, int style) {
        Typeface typeface = null;
        // A null FontInfo, such as one from an unknown family name, returns null.
        if (fontInfo != null) {
            if (fontInfo.fontId == FontId.SystemFont) { // システムフォント
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            } else { // SourceHanなど
                // androidx Pair compares both members, so each combination of font ID and style
                // gets its own cache slot.
                Pair<FontId, Integer> fontIdAndStyle = new Pair<FontId, Integer>(fontInfo.fontId, style);
                typeface = customFontTF.get(fontIdAndStyle);
                if (typeface == null) {
                    // createFromFile throws a RuntimeException for a file it cannot read; nothing
                    // is cached then, so a later call tries again, for example after the fonts are
                    // installed.
                    try {
                        // Only NORMAL loads the regular file; any other style value, such as BOLD
                        // or ITALIC, loads the bold file.
                        if (style == Typeface.NORMAL) {
                            typeface = Typeface.createFromFile(fontInfo.normalFontFile);
                        } else {
                            typeface = Typeface.createFromFile(fontInfo.boldFontFile);
                        }
                    } catch (RuntimeException ex) { // フォントファイルを読み込めない場合は null のまま
                    }
                    if (typeface != null) {
                        customFontTF.put(fontIdAndStyle, typeface);
                    }
                }
            }
        }
        return typeface;
    }
}
