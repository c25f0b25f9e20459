/*
 * Paging values copied into the status request's offset and limit fields.
 */
package com.zenvitec.dvm.cs;

/**
 * ドリルサービス 配信ステータス取得パラメータ
 *
 */
public class DvmGetDistributeStatusParams {
    public int offset;
    public int limit;
}
