package com.zenvitec.cs.dc.response;

/**
 * ユーザロック解除の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsUnlockUserResponse extends CsResponseBaseAbstract{
}
