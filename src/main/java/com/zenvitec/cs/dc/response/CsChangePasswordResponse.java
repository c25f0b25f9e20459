package com.zenvitec.cs.dc.response;

/**
 * パスワード変更の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsChangePasswordResponse extends CsResponseBaseAbstract{
}
