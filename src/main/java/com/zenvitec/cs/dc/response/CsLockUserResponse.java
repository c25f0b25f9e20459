/*
 * Adds one recovery flag to the base response; it is false unless set.
 */
package com.zenvitec.cs.dc.response;

/**
 * ユーザロック取得の結果。needRecovery はサーバ側でリカバリが必要なとき true。
 */
public class CsLockUserResponse extends CsResponseBaseAbstract{
	public boolean needRecovery;
}
