/*
 * Forwards a style id to PersonalizationViewModel.selectStyle as a (String) -> Unit function.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

internal class SelectStyleRef(
    private val receiver: PersonalizationViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.selectStyle(id)
    }

}
