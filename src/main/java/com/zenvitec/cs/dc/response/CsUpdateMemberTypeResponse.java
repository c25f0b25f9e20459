package com.zenvitec.cs.dc.response;

/**
 * メンバー種別更新の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsUpdateMemberTypeResponse extends CsResponseBaseAbstract{
}
