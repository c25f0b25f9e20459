package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブ名変更の結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsRenameDriveResponse extends CsResponseBaseAbstract{
}
