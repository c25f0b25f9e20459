package com.zenvitec.sd.cs.response;

/**
 * Result of releasing edit flags; only the common fields.
 */
public class SdTurnOffEditFlagResult extends SdResponseResult {
}
