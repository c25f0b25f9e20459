package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブ削除の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsDeleteDriveResponse extends CsResponseBaseAbstract{
}
