/*
 * Fetches check-in credit data and, on the UI thread, applies it when the reply has code 200 and a
 * data object; other replies are dropped silently.
 */
package com.example.jishu_yanzheng.ui

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class CreditsCallback(
    private val host: MainActivity,
    private val quiet: Boolean
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // When quiet is true, a network failure shows nothing.
        if (!quiet) host.runOnUiThread(::showFailureToast)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string().orEmpty()
        try {
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            if (json.optInt("code", 0) == 200 && data != null) {
                host.runOnUiThread {
                    applyCheckinData(data)
                }
            }
        } catch (error: Exception) {
            // A parse failure is only logged, whatever quiet is set to.
            android.util.Log.w("MainActivity", "parse credits failed", error)
        } finally {
            response.close()
        }
    }

    fun showFailureToast() {
        Toast.makeText(host, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }

    fun applyCheckinData(data: JSONObject) {
        applyDailyCheckinDataFor(host, data)
    }
}
