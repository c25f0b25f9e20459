package com.zenvitec.cs.dc.response;

/**
 * パスワード再発行の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsResetPasswordResponse extends CsResponseBaseAbstract{
}
