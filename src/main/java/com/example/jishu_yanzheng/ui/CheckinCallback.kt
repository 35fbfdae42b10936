/*
 * Handles the reply to a daily check-in request. OkHttp delivers it on a background thread, where
 * the body is read and parsed, and the result is posted to the UI thread through MainActivityTask
 * or DeferredActivityTask. There the public methods clear the check-in loading state, refresh the
 * check-in views and show a toast.
 */
package com.example.jishu_yanzheng.ui

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class CheckinCallback(
    private val host: MainActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        host.runOnUiThread(MainActivityTask(this, 1))
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read whatever the status, so a non-2xx reply can still pass its JSON
            // message to the error toast. A missing body becomes "", which JSONObject rejects,
            // sending control to the catch.
            val body = response.body?.string().orEmpty()
            val success = response.isSuccessful
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            host.runOnUiThread(DeferredActivityTask(this, success, json, data, 0))
        } catch (error: Exception) {
            // A body that breaks off or is not JSON lands here and gets the generic failure toast.
            host.runOnUiThread(MainActivityTask(this, 0))
        } finally {
            response.close()
        }
    }

    fun showFailureFallback() {
        clearCheckinLoading(host)
        refreshDailyCheckinViews(host)
        Toast.makeText(host, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }

    fun handleResponse(success: Boolean, json: JSONObject, data: JSONObject?) {
        clearCheckinLoading(host)
        // All three must hold: HTTP success, a code field equal to 200 (a missing code counts as
        // 0), and a data object. Anything else redraws the views from existing state and shows the
        // server message through dailyCheckinErrorMessageFor.
        if (!success || json.optInt("code", 0) != 200 || data == null) {
            refreshDailyCheckinViews(host)
            Toast.makeText(host, dailyCheckinErrorMessageFor(host, json.optString("message", "")), Toast.LENGTH_SHORT).show()
            return
        }
        applyDailyCheckinDataFor(host, data)
        Toast.makeText(
            host,
            if (data.optBoolean("already_checked_in", false)) "今天已经签到过了"
            else "签到成功，已获得 1 次动作生成机会",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun showResponseFailure() {
        clearCheckinLoading(host)
        refreshDailyCheckinViews(host)
        Toast.makeText(host, "签到失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
