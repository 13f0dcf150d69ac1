/*
 * Signals a refresh-token storage failure with a fixed message and no attached cause.
 */
package com.pelvavex.xiangdu.account

internal class AccountCredentialException : Exception("Account credential storage failed")
