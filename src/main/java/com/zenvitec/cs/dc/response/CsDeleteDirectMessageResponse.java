package com.zenvitec.cs.dc.response;

/**
 * ダイレクトメッセージ削除の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsDeleteDirectMessageResponse extends CsResponseBaseAbstract{
}
