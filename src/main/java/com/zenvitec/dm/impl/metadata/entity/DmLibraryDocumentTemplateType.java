/*
 * Lists the document template kinds with fixed integer codes from 1 to 6, which the sync
 * dictionaries store, and turns a code back into its constant.
 */
package com.zenvitec.dm.impl.metadata.entity;

/**
 * 文書テンプレートタイプ
 *
 * IntValueは数値固定のため、新規時はUndefinedより前に記述してください。
 */
public enum DmLibraryDocumentTemplateType {
    System(1),          //システムから提供されたもの
    Downloaded(2),      //ダウンロードされたもの
    UserNotDCSync(3),   //DropBoxまたはローカルフォルダから取り込んだもの
    UserDCSynced(4),   //DocumentCloudからダウンロードしたもの (DC同期)
    UserAll(5),        //↑のUserのすべてを含むステート
    Undefined(6);

    private final int _iValue;

    DmLibraryDocumentTemplateType(final int iValue){_iValue = iValue;}

    public int getIntValue() {
        return _iValue;
    }

    /**
     * 数値に対応するタイプを返します。該当しない場合はnull。
     *
     * @param value 数値
     * @return タイプ
     */
    public static DmLibraryDocumentTemplateType valueOf(int value) {
        // Every constant is scanned in turn: 4 gives UserDCSynced, while 0 or 7 gives null instead
        // of an exception, unlike the built-in valueOf(String).
        for (DmLibraryDocumentTemplateType t : values()) {
            if (t.getIntValue() == value) {
                return t;
            }
        }
        return null;
    }
}
