/*
 * Starts the floating pet service from a pending auto-summon request, sets view tooltips across
 * API levels, and decides whether analytics events may be logged. All state is shared through the
 * "AMI_PREFS" preferences: the pending directory and its timestamp, the last auto-summon result,
 * and the stored privacy-consent flag. tryAutoSummon reads the pending entry and checks it against
 * PetSettings and the file system. It then stops and restarts FloatingWindowService and records
 * the outcome, putting the entry back when the start throws. trackLocalizedEvent fills in a label
 * and hands off to logEventLocally, which only writes a debug log.
 */
package app.support

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.appcompat.widget.TooltipCompat
import com.example.jishu_yanzheng.MyApplication
import com.example.jishu_yanzheng.config.PetSettings
import com.example.jishu_yanzheng.config.ShareLinks
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.ui.FloatingWindowService
import com.example.jishu_yanzheng.ui.MainActivity
import com.example.jishu_yanzheng.ui.SystemApiHelper
import com.example.jishu_yanzheng.utils.PetAutoSummon
import com.example.jishu_yanzheng.utils.PetUsageTracker
import java.io.File

abstract class PetSummonHelpers {
    companion object {
        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            // From API 26, View has its own tooltipText property, so the platform handles the
            // tooltip and the compat path is skipped.
            if (Build.VERSION.SDK_INT >= 26) {
                view.tooltipText = text
                return
            }
            // Below API 26 appcompat's own tooltip handler does the bookkeeping: a tooltip still
            // waiting to show for this view is dropped; null or empty text hides the visible
            // tooltip for this view and removes the long-press and hover hooks; other text
            // installs a new handler.
            TooltipCompat.setTooltipText(view, text)
        }

        @JvmStatic
        fun clearAutoSummonPending(activity: MainActivity) {
            // Both pending keys are removed in a single edit, so neither survives without the
            // other. apply() writes asynchronously, and any exception is swallowed so callers
            // never fail on a preferences error.
            try {
                activity.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .remove("auto_summon_pending_dir")
                    .remove("auto_summon_pending_at")
                    .apply()
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun tryAutoSummon(activity: MainActivity): Boolean {
            // The lambda trim drops every char up to and including space, as Java's String.trim
            // does. A missing key and a null value both end up as "".
            val pending = try {
                activity.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                    .getString("auto_summon_pending_dir", "")
                    ?.trim { it <= ' ' }
                    .orEmpty()
            } catch (e: Exception) {
                ""
            }
            // With no request pending, this returns false without touching any preferences.
            if (pending.isEmpty()) return false

            val sdk = Build.VERSION.SDK_INT
            // Unlike the checks below, a missing overlay permission leaves the pending keys in
            // place, so a later call after the permission is granted can still act on them.
            if (!Settings.canDrawOverlays(activity)) return false

            val settings = PetSettings.getInstance(activity)
            val savedPetDir = settings.getCustomPetImagePath()
            val selectedPetPkgPath = settings.getSelectedCustomPetPackageDir()
            // The trimmed pending path must equal the selected package dir exactly. For example,
            // pending ".../petA" with ".../petB" selected is treated as stale: the keys are
            // cleared and false is returned.
            if (selectedPetPkgPath == null || pending != selectedPetPkgPath) {
                clearAutoSummonPending(activity)
                return false
            }
            // A null or blank saved image path also discards the request.
            if (savedPetDir == null || savedPetDir.trim { it <= ' ' }.isEmpty()) {
                clearAutoSummonPending(activity)
                return false
            }
            // The pending directory must still exist on disk. A deleted or renamed package clears
            // the request.
            if (!File(pending).isDirectory) {
                clearAutoSummonPending(activity)
                return false
            }

            var summonResult: PetAutoSummon.Result? = null
            var lastError: RuntimeException? = null
            // Any RuntimeException from here through the start call lands in lastError. Because of
            // that, clearAutoSummonPending below runs only if the start call returned normally.
            try {
                ShareLinks.markSwitchPet(activity, "switch_pet")
                // The running service is stopped first only when it has reported a positive
                // contract time in this process. Otherwise the stop is skipped and logged.
                if (FloatingWindowService.foregroundContractAtMs() > 0L) {
                    activity.stopService(Intent(activity, FloatingWindowService::class.java))
                } else {
                    Log.i("PetAutoSummon", "skip pre-stop: floating service never reported contract in this process")
                }

                PetUsageTracker.beginSummon("auto_after_create")
                System.currentTimeMillis()
                val intent = Intent(activity, FloatingWindowService::class.java)
                intent.putExtra("auto_summon_arrive_center", true)
                intent.putExtra("auto_summon", true)
                intent.putExtra("ami_start_reason", "auto_after_create")
                // From API 26 the start goes through SystemApiHelper; below that, startService is
                // called directly.
                if (sdk >= 26) {
                    SystemApiHelper.startMainForegroundService(activity, intent)
                } else {
                    activity.startService(intent)
                }
                // This is reached only after the start call returned, so a thrown start keeps the
                // pending keys as they were.
                clearAutoSummonPending(activity)
            } catch (e: RuntimeException) {
                lastError = e
            }

            // On the success path, "started" is stored as the last result. summonResult becomes
            // STARTED only if the logging step below also completes without throwing.
            if (lastError == null) {
                try {
                    activity.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                        .edit()
                        .putString("auto_summon_last_result", "started")
                        .apply()
                } catch (e: Exception) {
                }
                try {
                    Log.i("PetAutoSummon", "auto summon started for ${File(pending).name}")
                    summonResult = PetAutoSummon.Result.STARTED
                } catch (e: RuntimeException) {
                    lastError = e
                }
            }

            // This branch runs whenever STARTED was not reached, whatever RuntimeException caused
            // it. It writes the pending dir back with a fresh timestamp, which also restores it if
            // it had already been cleared. It then stores "background_blocked" and reports the
            // failure to PetUsageTracker.
            if (summonResult != PetAutoSummon.Result.STARTED) {
                Log.w("PetAutoSummon", "auto summon blocked, will retry in foreground", lastError)
                try {
                    activity.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                        .edit()
                        .putString("auto_summon_pending_dir", pending)
                        .putLong("auto_summon_pending_at", System.currentTimeMillis())
                        .apply()
                } catch (e: Exception) {
                }
                try {
                    activity.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                        .edit()
                        .putString("auto_summon_last_result", "background_blocked")
                        .apply()
                } catch (e: Exception) {
                }
                PetUsageTracker.failPendingSummon(activity, "auto_after_create", "background_blocked")
                summonResult = PetAutoSummon.Result.BACKGROUND_BLOCKED
            }
            // The caller gets true only for STARTED; every early return and every failure yields
            // false.
            return summonResult == PetAutoSummon.Result.STARTED
        }

        @JvmStatic
        fun canTrackEvents(context: Context?): Boolean {
            // The checks run in order: null context, then consent, then login, then isUserCached.
            // The first failing check returns false.
            if (context == null) {
                return false
            }
            val applicationContext = context.applicationContext
            // Consent counts if either the in-memory flag is set or the persisted
            // "agreed_privacy_policy" preference is true.
            val agreed = com.example.jishu_yanzheng.MyApplication.privacyAgreed
                    || applicationContext.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                .getBoolean("agreed_privacy_policy", false)
            if (!agreed) {
                return false
            }
            if (!UserSessionManager.getInstance()
                    .isLoggedIn()
            ) {
                return false
            }

            // A logged-in, consenting user is still excluded when isUserCached reports true for
            // the application context.
            return !UserSessionManager.getInstance()
                .isUserCached(applicationContext)
        }

        /**
         * Whether the first-pet flow may be tracked: the same consent, login and test-account
         * checks as every other event.
         */
        @JvmStatic
        fun shouldTrackFirstPet(context: Context?): Boolean = canTrackEvents(context)

        @JvmStatic
        fun trackLocalizedEvent(
            context: Context?,
            eventId: String,
            eventName: String?,
            propertiesJson: String?
        ) {
            val params = HashMap<String, String?>()
            // A null or empty eventName is replaced by the default label for eventId. For example,
            // ("foo", null, null) yields {event_name=foo}, because unknown ids map to themselves.
            params["event_name"] = if (eventName.isNullOrEmpty()) defaultEventName(eventId) else eventName
            // propertiesJson is passed through as a raw string without parsing, and only when
            // non-empty.
            if (!propertiesJson.isNullOrEmpty()) {
                params["properties"] = propertiesJson
            }
            logEventLocally(context, eventId, params)
        }

        @JvmStatic
        fun logEventLocally(context: Context?, eventId: String?, params: Map<String, *>) {
            // A null context, a null id, or an id that is blank after trimming is ignored
            // silently.
            if (context == null || eventId == null || eventId.trim { it <= ' ' }.isEmpty()) {
                return
            }

            val applicationContext = context.applicationContext
            // The cached-user check runs before the consent check. Unlike canTrackEvents, no login
            // is required here.
            if (UserSessionManager.getInstance().isUserCached(applicationContext)) {
                return
            }

            val agreed = MyApplication.privacyAgreed ||
                    applicationContext.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                        .getBoolean("agreed_privacy_policy", false)
            if (!agreed) {
                return
            }

            // FLAG_DEBUGGABLE reflects the installed app's debuggable flag. On a non-debuggable
            // build an event that passes every check still produces no output, because nothing is
            // stored or sent.
            val isDebug = (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (isDebug) {
                Log.d(
                    "AMI_EventTracker",
                    "track (local-only) eventId=$eventId, params=$params"
                )
            }
        }

        /**
         * The match is exact and case-sensitive, and unknown ids fall through to eventId itself.
         * So event_name is never empty when eventId is non-empty.
         */
        private fun defaultEventName(eventId: String): String {
            return when (eventId) {
                "app_open" -> "打开应用"
                "channel_landing_open" -> "渠道落地打开"
                "share_open" -> "分享打开"
                "share_package_exported" -> "导出 .ami 包"
                "user_login" -> "用户登录"
                "user_logout" -> "用户退出登录"
                "pet_interaction" -> "宠物互动"
                "user_permission_status" -> "用户权限状态"
                "floating_window_start" -> "悬浮窗启动"
                "floating_window_summary" -> "悬浮窗使用汇总"
                "floating_edge_state_duration" -> "贴边状态时长"
                "floating_non_edge_state_duration" -> "非贴边状态时长"
                "floating_window_killed_suspected" -> "疑似被系统杀死"
                "daily_pet_usage_summary" -> "每日宠物使用汇总"
                "pet_summon_failed" -> "桌宠召唤失败"
                "pet_summon_succeeded" -> "桌宠实际召唤成功"
                "overlay_permission_on" -> "悬浮窗权限已开启"
                "overlay_permission_off" -> "悬浮窗权限未开启"
                "anti_cleanup_guide_open" -> "防清理教程打开"
                "low_battery_sleep_off" -> "低电量休眠已关闭"
                "low_battery_sleep_on" -> "低电量休眠已开启"
                "custom_pet_created" -> "制作自定义宠物"
                "custom_pet_create_failed" -> "制作自定义宠物失败"
                "custom_pet_selected" -> "选择自定义宠物"
                "custom_pet_activated" -> "唤醒自定义宠物"
                "custom_pet_add_to_console" -> "添加自定义宠物到控制台"
                "custom_pet_remove_from_console" -> "取消添加自定义宠物"
                "custom_pet_restore_default" -> "恢复默认宠物"
                "custom_pet_deleted" -> "删除自定义宠物"
                "import_start" -> "导入开始"
                "import_success" -> "导入成功"
                "import_failed" -> "导入失败"
                "import_summon" -> "导入后首次唤醒"
                "creator_second_pet_created" -> "创建第二只宠物"
                "pet_session_start" -> "宠物使用开始"
                "pet_session_end" -> "宠物使用结束"
                "first_pet_flow_start" -> "首宠流程开始"
                "first_pet_flow_complete" -> "首宠闭环完成"
                "first_pet_generate_success" -> "首宠生成成功"
                "first_pet_add_to_console" -> "首宠添加到控制台"
                "first_pet_upload_success" -> "首宠上传成功"
                "first_pet_first_summon" -> "首宠首次唤醒"
                "pet_like" -> "点赞插画"
                "pet_unlike" -> "取消点赞插画"
                "artist_message_submit" -> "留言给画师"
                "pet_detail_view" -> "查看插画详情"
                "public_report" -> "公开举报"
                "public_submit" -> "公开提交"
                "channel_import_success" -> "渠道导入成功"
                "share_card_created" -> "分享卡片生成"
                "custom_pet_image_process_start" -> "开始处理宠物图片"
                "custom_pet_image_process_success" -> "宠物图片处理成功"
                "custom_pet_image_process_failed" -> "宠物图片处理失败"
                "custom_pet_upload_success" -> "上传宠物图片成功"
                "custom_pet_upload_failed" -> "读取宠物图片失败"
                "custom_pet_cutout_requested" -> "请求自定义宠物生成"
                "custom_pet_cutout_failed" -> "自定义宠物生成失败"
                "custom_pet_action_generate_start" -> "开始生成自定义宠物动作"
                "custom_pet_action_generate_success" -> "自定义宠物动作生成成功"
                "custom_pet_action_generate_failed" -> "自定义宠物动作生成失败"
                "generation_partial_delivered" -> "待机动作先行交付"
                "generation_emotion_upgraded" -> "表情动作后台补全"
                "generation_emotion_fallback_kept" -> "表情动作保留兜底"
                "generation_cancelled" -> "用户取消生成"
                "generation_cost_record" -> "生成成本记录"
                "custom_pet_cutout_success" -> "自定义宠物生成成功"
                "custom_pet_draft_resumed" -> "恢复自定义宠物草稿"
                else -> eventId
            }
        }
    }

}
