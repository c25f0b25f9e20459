/*
 * Result of a billing call, pairing a response code with a message. isSuccess holds only for code
 * 0, so every other code counts as a failure, negative ones included; toString joins both into one
 * line.
 */
package com.zenvitec.mazec.purchase.iab;

/**
 * Outcome of a billing operation: the billing response code (0 is success) and a message.
 */
public class LbIabResult {
    int mResponse;
    String mMessage;

    public LbIabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "LbIabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
