/*
 * Enumerates plan actions, including distinct values for unavailable upgrades and unsupported
 * cases.
 */
package com.pelvavex.xiangdu.membership

enum class PlanAction { INCLUDED, PURCHASE, RENEW, UPGRADE, UPGRADE_UNAVAILABLE, UNSUPPORTED }
