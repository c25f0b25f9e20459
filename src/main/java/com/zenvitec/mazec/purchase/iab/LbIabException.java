/*
 * Checked exception that carries an LbIabResult. Every constructor funnels into the (result,
 * cause) one, which takes the exception message from the result and keeps the result for
 * getResult.
 */
package com.zenvitec.mazec.purchase.iab;

public class LbIabException extends Exception {
    private static final long serialVersionUID = 1L;
    LbIabResult mResult;

    
    public LbIabException(LbIabResult r) {
        this(r, null);
    }
    public LbIabException(int response, String message) {
        this(new LbIabResult(response, message));
    }
    public LbIabException(LbIabResult r, Exception cause) {
        // The result must not be null, since its message is read here.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public LbIabException(int response, String message, Exception cause) {
        this(new LbIabResult(response, message), cause);
    }
    
    public LbIabResult getResult() { return mResult; }
}
