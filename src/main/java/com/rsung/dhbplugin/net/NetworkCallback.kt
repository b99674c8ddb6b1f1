/*
 * Receives RSungNet answers; what echoes the caller's tag, and obj is the JSONObject answer.
 */
package com.rsung.dhbplugin.net

interface NetworkCallback {
    fun networkSuccess(what: Int, obj: Any)

    fun networkFailure(what: Int, obj: Any)
}
