/*
 * Fixes the block's result to Void and its argument to a string-keyed map, which a success
 * callback reads through getArgument.
 */
package com.zenvitec.sd;

import java.util.Map;

/**
 * Success callback; its argument is the result of the request (may be null).
 */
public abstract class SdSuccessBlock extends SdParameterizedBlock<Void, Map<String, Object>> {
	public SdSuccessBlock() {
		super();
	}

	public SdSuccessBlock(Map<String, Object> argument) {
		super(argument);
	}
}
