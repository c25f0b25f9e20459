package com.zenvitec.nt;

import java.util.Map;

/**
 * PDF出力対象のコンテキスト.
 * ユーザ情報と、ページの配列が入っている.
 */
public class NtPDFExportTargetContext {
    /**
     * 個人のPDF出力か否か.
     */
    public boolean isPrivate = false;

    /**
     * 出力対象ユーザのuserId.
     */
    public String userId = null;

    /**
     * PDFのヘッダーフッターに入れるuserName.
     */
    public String userName = null;

    /**
     * 出力先で見たときに必要な情報.
     */
    public Map<String, Object> outputTargetSchoolLayerInfo = null;

    /**
     * 実際の対象ページ.
     */
    public int[] pages;

    /**
     * ページ出力後に実際にファイルに書き込むかどうか.
     * 複数のuserについてループがある場合は最後の1回だけ書き込む
     */
    public boolean doWrite = true; // デフォルトは書き込む
}
