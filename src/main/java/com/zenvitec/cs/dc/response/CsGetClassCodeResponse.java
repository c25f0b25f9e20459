/*
 * Class code result holding the join code and whether joining is enabled.
 */
package com.zenvitec.cs.dc.response;

public class CsGetClassCodeResponse extends CsResponseBaseAbstract{
    public boolean joinEnabled;
    public String joinCode;
}
