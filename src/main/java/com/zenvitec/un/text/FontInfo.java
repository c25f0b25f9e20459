package com.zenvitec.un.text;

import java.io.File;

public class FontInfo {
    public String   familyName; // フォント名. ex. "Source Han Sans"
    public String   dispName;   // 表示用フォント名. ローカライズしたもの. 
    public FontId fontId;        // システムフォント(デフォルト), 源ノ角ゴシック, 源ノ明朝, UDデジタル教科書体
    /**
     * Both files are null for the system font, and the other fonts have both set.
     */
    public File normalFontFile;     // 通常とBold用のフォントファイルが分かれている
    public File boldFontFile;
    
    public FontInfo(String _familyName, String _dispName, FontId _fontId, File _normalFontFile, File _boldFontFile) {
    	familyName = _familyName;
    	dispName = _dispName;
    	fontId = _fontId;
    	normalFontFile = _normalFontFile;
    	boldFontFile = _boldFontFile;
    }
}
