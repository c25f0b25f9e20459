package com.zenvitec.cs.dc.response;

/**
 * 共有ドライブからメンバーを外した結果。基底クラスの状態とエラーだけを持つ。
 */
public class CsExcludeMemberFromDriveResponse extends CsResponseBaseAbstract{
}
