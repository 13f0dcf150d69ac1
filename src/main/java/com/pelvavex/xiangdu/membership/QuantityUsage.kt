/*
 * Holds a used count plus optional limit and remaining values, built from JSON whose missing
 * "used" makes getLong throw.
 */
package com.pelvavex.xiangdu.membership

import org.json.JSONObject

data class QuantityUsage(val used: Long, val limit: Long?, val remaining: Long?) {
    companion object {
        fun fromJson(json: JSONObject) =
            QuantityUsage(json.getLong("used"), json.nullableLong("limit"), json.nullableLong("remaining"))
    }
}
