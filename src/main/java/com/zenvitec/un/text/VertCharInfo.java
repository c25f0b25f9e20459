/*
 * Sorts a character into a vertical-layout kind, or into no kind, through the static factory
 * getVertCharInfo; isRotateChar then tells whether that kind is drawn rotated.
 */
package com.zenvitec.un.text;

/*! \brief 縦書き文字情報
 */
public class VertCharInfo
{
    // public
    /*! \brief 縦回転種類
     */
    public enum VertCharKind {
        /*! \brief 半角
         */
        rotateHan,
        /*! \brief 全角記号類
         */
        rotateZen,
        /*! \brief 拗音
         */
        yousokuOn,
        /*! \brief 句読点
         */
        kutouTen,
        /*! \brief タブ:その他の文字なのだが返還をかけたい 特定の箇所で使用されるケース
         */
        tab,
    }
    
    /*! \brief 縦回転種別
     */
    private VertCharKind    vertCharKind;
    
    // public
    /*! \brief 縦回転種類
     *  \return 縦回転種類
     */
    public VertCharKind getVertCharKind()
    {
        // Never null for an object from getVertCharInfo, since an object is built only when a kind
        // was found.
        return this.vertCharKind;
    }

    // private
    private static final String rotateZenKigou =
        "\u300c\u300d\u300e\u300f\uff08\uff09\u3010\u3011\uff3b\uff3d\uff5b\uff5d\u3014\u3015\u3008\u3009\u300a\u300b\uff1c\uff1e\uff1a\uff1b\uff5c\uff1d\u00f7\uff5e\u301c\u2500\u2014\u2015\u2015\u2212\u30fc\u201c\u201d\u2018\u2019";
    // private
    private static final String yousokuOn = 
        "ぁぃぅぇぉっゃゅょァィゥェォッャュョ";
    // private
    private static final String kutouTen = 
        "、。，．";



    /*! \brief 縦書き文字の縦回転状態を取得
     *  @param chX  文字情報
     *  \return 縦回転状態
     */
    public static VertCharInfo getVertCharInfo(char chX) {
        
        // result
        VertCharKind vertCharKind = null;
        
        // Branches are tested in order and the first match wins; printable ASCII from 0x20 to
        // 0x7E, the space included, is rotated as half-width.
        if (chX >= 0x20 && chX <= 0x7e)
        {
            // 半角記号の場合 縦回転
            vertCharKind = VertCharKind.rotateHan;
        }
        else if (chX == 0xA5)
        {
            // 半角記号の場合 縦回転
            vertCharKind = VertCharKind.rotateHan;
        }
        else if (chX >= 0xFF61 && chX <= 0xFF9F)
        {
            // 半角カタカナの場合 縦回転
            vertCharKind = VertCharKind.rotateHan;
        }
        else if (rotateZenKigou.indexOf(chX) >= 0)
        {
            // 全角記号の場合 縦回転固定
            vertCharKind = VertCharKind.rotateZen;
        }
        else if (yousokuOn.indexOf(chX) >= 0)
        {
            // 拗音は特別な書式
            vertCharKind = VertCharKind.yousokuOn;
        }
        else if (kutouTen.indexOf(chX) >= 0)
        {
            // 句読点は特別な書式
            vertCharKind = VertCharKind.kutouTen;
        }
        else if (chX == 0x09)
        {
            // 特定のタブ
            vertCharKind = VertCharKind.tab;
        }

        // A character that matches no branch, such as an ordinary kanji, yields null rather than
        // an object, so callers must check for null.
        if (vertCharKind != null) {
            VertCharInfo vertCharInfo = new VertCharInfo();
            vertCharInfo.vertCharKind = vertCharKind;
            return vertCharInfo;
        }
        else {
            return null;
        }
    }
    

    // public
    /*! \brief 縦回転文字か判定
     *  @return 判定結果
     */
    public boolean isRotateChar ()
    {
        // Small kana and punctuation return false because they get their own layout kinds instead
        // of rotation; for example 'A' gives rotateHan and true, while '、' gives kutouTen and
        // false.
        if (this.vertCharKind == VertCharKind.rotateHan ||
            this.vertCharKind == VertCharKind.rotateZen ||
            this.vertCharKind == VertCharKind.tab)
        {
            return true;
        }
        else {
            return false;
        }
    }


}
