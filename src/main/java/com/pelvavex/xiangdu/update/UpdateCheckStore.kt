/*
 * Abstracts storing the last successful check time and last prompted version code.
 */
package com.pelvavex.xiangdu.update

internal interface UpdateCheckStore {
    var lastSuccessMillis: Long
    var lastPromptedCode: Long
}
