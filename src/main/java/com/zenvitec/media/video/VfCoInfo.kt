/*
 * Holds clip counts and sizes for a company and for a user. The JSON constructor reads each field
 * through safeGetLong from the key with the same name. Defaults of 0 allow an empty instance.
 */
package com.zenvitec.media.video

import com.zenvitec.media.video.network.safeGetLong
import org.json.JSONObject

data class VfCoInfo(var company_id : Long = 0,
                var count_in_company : Long = 0,
                var count_in_user : Long = 0,
                var size_in_company : Long = 0,
                var size_in_user : Long = 0) {
    constructor(jsonObject: JSONObject) : this(
            safeGetLong(jsonObject, "company_id"),
            safeGetLong(jsonObject, "count_in_company"),
            safeGetLong(jsonObject, "count_in_user"),
            safeGetLong(jsonObject, "size_in_company"),
            safeGetLong(jsonObject, "size_in_user")
    )
}
