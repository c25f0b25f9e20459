/*
 * Subclass it to handle the error; the second constructor hands the error to the base block up
 * front.
 */
package com.zenvitec.sd;

/**
 * Failure callback; its argument is the error that stopped the request.
 */
public abstract class SdFailureBlock extends SdParameterizedBlock<Void, SdError> {
	public SdFailureBlock() {
		super();
	}

	public SdFailureBlock(SdError argument) {
		super(argument);
	}
}
