package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブから自分が抜けた結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsDeleteMemberToDriveResponse extends CsResponseBaseAbstract{
}
