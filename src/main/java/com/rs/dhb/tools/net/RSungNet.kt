/*
 * Posts form-encoded requests on a new thread and hands the parsed JSON answer to NetworkCallback
 * on the main thread, routed by its success flag. Each value is turned into JSON text first, so a
 * nested map travels as one encoded JSON string.
 */
package com.rs.dhb.tools.net

import android.app.Activity
import com.rsung.dhbplugin.net.NetworkCallback
import com.rsung.dhbplugin.util.ToastUtil
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

object RSungNet {
    /** Posts a form off the main thread; a JSON answer without `success` shows its `message`. */
    fun doPostWithHandleError(activity: Activity, callback: NetworkCallback, url: String, what: Int, params: Map<String, Any>) {
        thread {
            val answer = try {
                // A map value {skey=key} under key v is sent as v=%7B%22skey%22%3A%22key%22%7D,
                // while a plain String passes through wrap unchanged.
                val body = params.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(JSONObject.wrap(v).toString(), "UTF-8") }
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
                JSONObject(conn.inputStream.use { it.reader().readText() })
            } catch (e: Exception) {
                // Any network or parse failure becomes an answer without success, so it too shows
                // this message and reaches networkFailure.
                JSONObject().put("message", "网络连接失败")
            }
            activity.runOnUiThread {
                // optBoolean gives false when success is missing.
                if (answer.optBoolean("success")) {
                    callback.networkSuccess(what, answer)
                } else {
                    ToastUtil.show(answer.getString("message"))
                    callback.networkFailure(what, answer)
                }
            }
        }
    }
}
