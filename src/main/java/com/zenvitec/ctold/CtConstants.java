package com.zenvitec.ctold;

/**
 * タグシステムで利用する定数.<br>
 *
 */
public final class CtConstants {

    /**
     * @param CT_VOICE_TAG_ICON_DISTANCE 音声タグの配置に利用するアイコン間の距離
     */
    public static final double CT_VOICE_TAG_ICON_DISTANCE = 8.0;

    //---------------------------------------------------------------------------------
    //設定ファイルで使う定数
    /**
     * @param CT_TAG_MANAGER_HANDLER_ID 設定ファイルにかかれたHandlerId
     */
    public static final String CT_TAG_MANAGER_HANDLER_ID = "TagManagerHandler";

    // カスタムタグ定義時に用いるキーの名前
    /**
     * @param CT_TC_CONDITIONS    条件の配列を渡すときに用いるキー
     */
    public static final String CT_TC_CONDITIONS = "c";
    /**
     * @param CT_TC_TAGNAME        タグ名を渡すときに用いるキー
     */
    public static final String CT_TC_TAGNAME = "n";

    // プロパティ検索条件定義時に用いるキーの名前
    /**
     * @param CT_PC_OPERATOR        プロパティ検索条件で、エンコードした配列に用いられる演算子を表すキーの名前
     */
    public static final String CT_PC_OPERATOR = "o";
    /**
     * @param CT_PC_PROPERTY_NAME    プロパティ検索条件で、エンコードした配列に用いられるプロパティ名を表すキーの名前
     */
    public static final String CT_PC_PROPERTY_NAME = "p";
    /**
     * @param CT_PC_TYPE            プロパティ検索条件で、エンコードした配列に用いられる型を表すキーの名前
     */
    public static final String CT_PC_TYPE = "t";
    /**
     * @param CT_PC_VALUE            プロパティ検索条件で、エンコードした配列に用いられる値を表すキーの名前
     */
    public static final String CT_PC_VALUE = "v";
    /**
     * @param CT_PC_VALUE_TYPE        プロパティ検索条件で、エンコードした配列に用いられる値の型を表すキーの名前
     */
    public static final String CT_PC_VALUE_TYPE = "y";

    // 検索条件定義時に用いるキーの名前
    /**
     * @param CT_SC_AND_CONDITIONS    論理積の条件の組が格納される配列を表すキーの名前
     */
    public static final String CT_SC_AND_CONDITIONS = "a";
    /**
     * @param CT_SC_EXTRA_CONDITIONS    各種対象の判定を行う条件が格納された配列を表すキーの名前
     */
    public static final String CT_SC_EXTRA_CONDITIONS = "e";
    /**
     * @param CT_SC_SORT_CONDITIONS    ソート条件が格納された配列を表すキーの名前
     */
    public static final String CT_SC_SORT_CONDITIONS = "s";

    // Opeの項目定義にで用いるキーの名前
    /**
     * @param CT_OP_HEIGHT            Ope項目で用いている「高さ」を表すキー
     */
    public static final String CT_OP_HEIGHT = "h";
    /**
     * @param CT_OP_IMAGE            Ope項目で用いている「画像」を表すキー
     */
    public static final String CT_OP_IMAGE = "i";
    /**
     * @param CT_OP_OBJECT_ID        Ope項目で用いている「オブジェクトID」を表すキー
     */
    public static final String CT_OP_OBJECT_ID = "e";
    /**
     * @param CT_OP_OWNER_ID        Ope項目で用いている「オーナーID」を表すキー
     */
    public static final String CT_OP_OWNER_ID = "o";
    /**
     * @param CT_OP_PAGE_ID            Ope項目で用いている「ページID」を表すキー
     */
    public static final String CT_OP_PAGE_ID = "p";
    /**
     * @param CT_OP_TYPE            Ope項目で用いている「型」を表すキー
     */
    public static final String CT_OP_TYPE = "t";
    /**
     * @param CT_OP_WIDTH            Ope項目で用いている「幅」を表すキー
     */
    public static final String CT_OP_WIDTH = "w";
    /**
     * @param CT_OP_X                Ope項目で用いている「X座標」を表すキー
     */
    public static final String CT_OP_X = "x";
    /**
     * @param CT_OP_Y                Ope項目で用いている「Y座標」を表すキー
     */
    public static final String CT_OP_Y = "y";

}
