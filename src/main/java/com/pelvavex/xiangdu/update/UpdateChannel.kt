/*
 * Names the distribution channel an UpdateProvider reports.
 */
package com.pelvavex.xiangdu.update

enum class UpdateChannel { DIRECT, HUAWEI, STORE }
