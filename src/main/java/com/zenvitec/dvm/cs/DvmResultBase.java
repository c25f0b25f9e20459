package com.zenvitec.dvm.cs;

/**
 * ドリルサービス クラウドサービスAPI結果の基本
 *
 */
public class DvmResultBase {
    /** レスポンスコード */
    public int responseCode;
    /** エラーコード */
    public int errorCode;
    /** エラーメッセージ */
    public String errorMessage;
}
