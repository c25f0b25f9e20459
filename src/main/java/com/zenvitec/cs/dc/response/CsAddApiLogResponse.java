/*
 * Response type with no fields beyond those inherited from CsResponseBaseAbstract.
 */
package com.zenvitec.cs.dc.response;

public class CsAddApiLogResponse extends CsResponseBaseAbstract{
}
