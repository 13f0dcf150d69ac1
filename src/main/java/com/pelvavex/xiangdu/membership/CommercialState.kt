/*
 * Holds catalog, membership and usage results with a loading flag and a separate error per source.
 */
package com.pelvavex.xiangdu.membership

data class CommercialState(
    val plans: List<MembershipPlan> = emptyList(),
    val membership: MembershipContract? = null,
    val usage: UsageContract? = null,
    val loading: Boolean = false,
    val catalogError: String? = null,
    val membershipError: String? = null,
    val usageError: String? = null,
)
