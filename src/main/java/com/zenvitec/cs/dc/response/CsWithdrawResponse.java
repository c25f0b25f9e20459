package com.zenvitec.cs.dc.response;

/**
 * 退会の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsWithdrawResponse extends CsResponseBaseAbstract{
}
