/*
 * Lists the four HTTP request methods the client can send.
 */
package com.zenvitec.cs;

/**
 * CsHttpClient が送る HTTP メソッド
 */
public enum CsHttpClientMethod {
	GET,
	POST,
	PUT,
	DELETE,
}
