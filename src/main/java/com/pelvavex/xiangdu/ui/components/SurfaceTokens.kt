/*
 * Shared rounded-corner shapes for cards, with 18 dp corners for standard cards and 24 dp for
 * large ones.
 */
package com.pelvavex.xiangdu.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

val XiangduCardShape = RoundedCornerShape(18.dp)
val XiangduLargeCardShape = RoundedCornerShape(24.dp)
