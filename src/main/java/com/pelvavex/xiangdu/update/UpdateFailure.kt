/*
 * Exception whose message the coordinator shows users when an update fails.
 */
package com.pelvavex.xiangdu.update

class UpdateFailure(message: String) : Exception(message)
