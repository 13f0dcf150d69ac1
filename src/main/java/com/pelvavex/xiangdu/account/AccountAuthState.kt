package com.pelvavex.xiangdu.account

internal enum class AccountAuthState { RESTORING, ANONYMOUS, AUTHENTICATED }
