/*
 * A named invoker for send-side work; all behaviour is inherited from NsInvoker.
 */
package com.zenvitec.ns.direction;

/**
 * コラボ 送信用の invoker．サーバへの送信やブースの接続・切断を送った順に一本のスレッドで行う。
 ******************************************************************/
public class NsSendInvoker extends NsInvoker {
	public NsSendInvoker() {
		super("NsSendInvoker");
	}
}
