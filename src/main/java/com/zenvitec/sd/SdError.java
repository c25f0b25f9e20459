/*
 * Holds an error code with an optional map of extra details; the one-argument constructor leaves
 * the map null.
 */
package com.zenvitec.sd;

import com.zenvitec.dvm.DvmErrCode;

import java.util.Map;

public class SdError {

    public SdError(DvmErrCode errCode) {
        this(errCode, null);
    }

    public SdError(DvmErrCode errCode, Map<String, Object> userInfo) {
        m_errCode = errCode;
        m_userInfo = userInfo;
    }

    /* Getter/Setter */
    public DvmErrCode getErrCode() {
        return m_errCode;
    }
    public void setErrCode(DvmErrCode value) {
        m_errCode = value;
    }
    public Map<String, Object> getUserInfo() {
        return m_userInfo;
    }
    public void setUserInfo(Map<String, Object> value) {
        m_userInfo = value;
    }

    private DvmErrCode m_errCode;
    private Map<String, Object>  m_userInfo;
}
