@file:JvmName("MainActivityActions")

package com.example.jishu_yanzheng.ui

import android.content.Intent
import com.example.jishu_yanzheng.data.GalleryPet
import org.json.JSONObject

// Home-screen steps shared by the Kotlin callbacks (CheckinCallback, CreditsCallback,
// DiscoveryPageCallback, PublicPetCallback) and MainActivity.

fun clearCheckinLoading(host: MainActivity) {
    host.checkinLoading = false
}

/** The check-in button and the credits line follow the loading, checked-in and credit state. */
fun refreshDailyCheckinViews(host: MainActivity) {
    host.btnCheckin.isEnabled = !host.checkinLoading && !host.checkedInToday
    host.btnCheckin.text = when {
        host.checkinLoading -> "签到中…"
        host.checkedInToday -> "今日已签到"
        else -> "每日签到"
    }
    host.tvCredits.text = when {
        host.unlimitedGeneration -> "动作生成：不限次数"
        host.creativeCredits >= 0 -> "动作生成机会：${host.creativeCredits} 次"
        else -> ""
    }
}

/** The toast for a refused check-in, from the server's message code. */
fun dailyCheckinErrorMessageFor(host: MainActivity, message: String): String = when (message) {
    "already_checked_in" -> "今天已经签到过了"
    "login_required", "user_required", "bmob_token_invalid", "app_session_invalid" -> "登录状态已失效，请重新登录"
    else -> "签到失败，请稍后重试"
}

/**
 * The check-in reply and the credits reply share their data: today's state (checked_in_today, or
 * already_checked_in after a check-in, which means checked in either way), creative_credits and
 * unlimited_generation. Missing fields keep what is shown.
 */
fun applyDailyCheckinDataFor(host: MainActivity, data: JSONObject) {
    host.checkedInToday = data.optBoolean("checked_in_today", data.has("already_checked_in") || host.checkedInToday)
    if (data.has("creative_credits")) host.creativeCredits = data.optInt("creative_credits", host.creativeCredits)
    host.unlimitedGeneration = data.optBoolean("unlimited_generation", host.unlimitedGeneration)
    refreshDailyCheckinViews(host)
}

/** The topic, account or base changed under a page request: the list starts again for the new scope. */
fun triggerRecoverDiscoveryScopeChange(host: MainActivity) {
    if (host.isFinishing || host.isDestroyed) return
    host.discoveryPets.clear()
    host.discoveryOffset = 0
    host.loadCurrentUserDiscoveryPets(false)
}

/** The public detail page of a discover pet, with the listed pets as its siblings. */
fun runOpenDiscoveryPetDetail(host: MainActivity, pet: GalleryPet) {
    val siblings = host.discoveryPets.map { if (it.shareId.isEmpty()) it.packageId else it.shareId }
    val index = siblings.indexOf(if (pet.shareId.isEmpty()) pet.packageId else pet.shareId)
    val intent = Intent(host, GalleryPetDetailActivity::class.java)
        .putExtra("gallery_id", pet.galleryId)
        .putExtra("share_id", pet.shareId)
        .putExtra("package_id", pet.packageId)
        .putExtra("pet_name", pet.name)
        .putExtra("creator_user_id", pet.creatorUserId)
        .putExtra("creator_name", pet.creatorName)
        .putExtra("preview_url", pet.previewUrl)
        .putExtra("package_url", pet.packageUrl)
        .putExtra("image_count", pet.imageCount)
        .putExtra("action_count", pet.actionCount)
        .putExtra("like_count", pet.likeCount)
        .putExtra("creation_style", pet.creation.styleId)
        .putExtra("creation_duration_seconds", pet.creation.durationSeconds)
        .putExtra("creation_prompt_tweak", pet.creation.promptTweak)
        .putExtra(GalleryReturnPolicy.RETURN_EXTRA, true)
        .putExtra(GalleryReturnPolicy.ORIGIN_EXTRA, "discover")
    if (index >= 0) {
        intent.putExtra("sibling_ids", siblings.toTypedArray())
        intent.putExtra("sibling_index", index)
    }
    host.startActivity(intent)
}
