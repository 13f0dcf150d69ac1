/*
 * Categories of device-auth failure, which DeviceAuthError.fromHttp chooses from the HTTP status.
 */
package com.pelvavex.xiangdu.network

internal enum class DeviceFailureKind { AUTHENTICATION, RATE_LIMITED, UNAVAILABLE }
