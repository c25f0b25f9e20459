package com.zenvitec.dvm.fw;

import com.zenvitec.sd.SdError;

import java.util.Map;

public class DvmDocumentManagerResult
{

    /**
     * The error object is null on success; succeeded() depends on this being the only marker of
     * success.
     */
    private SdError _err = null;

    public SdError GetErrorInfo(){
        return _err;
    }

    /**
     * Returns this as Object, so callers must cast it back to DvmDocumentManagerResult or a
     * subclass to chain calls.
     */
    public Object initWithErrorInfo(SdError errorInfo){
        _err = errorInfo;
        return this;
    }

    /**
     * Takes a failure block's argument as it comes; it must be an SdError or null.
     */
    public Object initWithErrorInfo(Object errorInfo){
        return initWithErrorInfo((SdError) errorInfo);
    }

    /**
     * Passing a null SdError to initWithErrorInfo makes the result count as a success.
     */
    public boolean succeeded(){

        return _err == null;
    }

    /**
     * The map argument is ignored in this class and the error state is left as it was.
     */
    public Object initWithDictionary(Map<String,Object> dictionaryArg){

        return this;
    }



}
