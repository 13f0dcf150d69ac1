package com.pelvavex.xiangdu


/**
 * Bound to MainActivity.finish, so invoking it ends the activity.
 */
internal class FinishRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).finish()
    }

}
