/*
 * Checked exception with an optional message; a fixed serialVersionUID keeps its serialized form
 * stable.
 */
package com.zenvitec.mazec.purchase.iab;

public class LbBase64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public LbBase64DecoderException() { 
    }

    public LbBase64DecoderException(String string) { 
        super(string);
    }

}
