package com.zenvitec.cs.dc.response;

/**
 * EULA 同意の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsAgreeEulaResponse extends CsResponseBaseAbstract{
}
