/*
 * Provides strict JSON field readers and a validator for WeChat authorization URLs. requiredString
 * rejects any non-string value. optionalString treats an absent key and JSON null alike as null.
 * utcInstant parses an ISO date-time with an offset into an Instant.
 */
package com.pelvavex.xiangdu.account

import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime

import org.json.JSONObject

fun JSONObject.requiredString(key: String): String {
  // get throws JSONException for a missing key, and require throws IllegalArgumentException for
  // numbers, booleans or nested objects.
  val value = get(key)
  require(value is String) { "Invalid field: $key" }
  return value
}

fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) requiredString(key) else null

fun JSONObject.utcInstant(key: String): Instant =
    OffsetDateTime.parse(requiredString(key)).toInstant()

// Checks that the URL is a WeChat QR-connect authorization request carrying each required parameter exactly once.
fun validWechatAuthorizationUrl(value: String): Boolean {
  return try {
    val uri = URI(value)
    // A URL with no query splits into one empty pair, which then fails the exactly-once parameter
    // check.
    val pairs = uri.rawQuery.orEmpty().split('&').map {
      val parts = it.split('=', limit = 2)
      URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
    val names = listOf("appid", "redirect_uri", "response_type", "scope", "state")
    // toMap keeps the last value of a repeated name, but repeats are rejected below by the count
    // check.
    val values = pairs.toMap()
    val callback = URI(values["redirect_uri"] ?: "")
    uri.scheme == "https" &&
      uri.host == "open.weixin.qq.com" &&
      uri.port == -1 &&
      uri.userInfo == null &&
      uri.path == "/connect/qrconnect" &&
      uri.fragment == "wechat_redirect" &&
      names.all { pairs.count { pair -> pair.first == it } == 1 } &&
      !values["appid"].isNullOrEmpty() &&
      !values["state"].isNullOrEmpty() &&
      values["response_type"] == "code" &&
      values["scope"] == "snsapi_login" &&
      callback.scheme == "https" &&
      callback.host == "" && callback.port == -1 && callback.userInfo == null &&
      callback.path == "/v1/auth/wechat/callback" &&
      callback.query == null && callback.fragment == null
  } catch (error: Exception) {
    // Any parse or decode failure, such as a malformed percent escape, yields false instead of
    // propagating.
    false
  }
}
