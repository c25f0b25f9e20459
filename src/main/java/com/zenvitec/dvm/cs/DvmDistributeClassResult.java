package com.zenvitec.dvm.cs;

/**
 * ドリルサービス 文書配信の結果
 *
 */
public class DvmDistributeClassResult extends DvmResultBase {
}
