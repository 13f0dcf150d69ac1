/*
 * Holds a style entry: its name, category and variant strings.
 */
package com.pelvavex.xiangdu.data

data class PlainStyle(val id: String, val name: String, val category: String, val variant: String)
