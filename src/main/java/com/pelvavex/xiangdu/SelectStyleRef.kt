package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Single-argument reference to selectStyle; the String goes straight through with no checks here.
 */
internal class SelectStyleRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).selectStyle(p0)
    }

}
