/*
 * Parses a user's optional display name and avatar URL from a JSON object.
 */
package com.pelvavex.xiangdu.account

import org.json.JSONObject

data class AccountUser(val displayName: String?, val avatarUrl: String?) {
    companion object {
        /**
         * Both fields are read through optionalString.
         */
        fun fromJson(json: JSONObject): AccountUser = AccountUser(
            displayName = json.optionalString("displayName"),
            avatarUrl = json.optionalString("avatarUrl"),
        )
    }
}
