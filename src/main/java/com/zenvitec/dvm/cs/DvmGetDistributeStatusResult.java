package com.zenvitec.dvm.cs;

import java.util.List;

/**
 * ドリルサービス 配信ステータス取得結果
 *
 */
public class DvmGetDistributeStatusResult extends DvmResultBase {
    /** 配信ステータス アイテムリスト */
    public List<Object> statusList;
}
