package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブへの再招待の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsReInviteToDriveResponse extends CsResponseBaseAbstract{
}
