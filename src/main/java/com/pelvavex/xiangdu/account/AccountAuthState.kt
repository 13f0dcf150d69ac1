package com.pelvavex.xiangdu.account

enum class AccountAuthState { RESTORING, ANONYMOUS, AUTHENTICATED }
