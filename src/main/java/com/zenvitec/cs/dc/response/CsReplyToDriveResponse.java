package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブへの招待に応答した結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsReplyToDriveResponse extends CsResponseBaseAbstract{
}
