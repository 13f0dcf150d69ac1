/*
 * Exposes the home view model's practice-text setter as a plain (String) -> Unit callback.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.HomeViewModel

internal class SetPracticeTextAction(private val viewModel: HomeViewModel) : (String) -> Unit {
  override fun invoke(text: String) {
    viewModel.setPracticeText(text)
  }
}
