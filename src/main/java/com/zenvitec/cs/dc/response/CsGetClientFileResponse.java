/*
 * Client file result that carries a single URL string.
 */
package com.zenvitec.cs.dc.response;

public class CsGetClientFileResponse extends CsResponseBaseAbstract{
	public String url;
}
