/*
 * Builds analytics events for pet import, sharing, generation cost and a once-per-user first-pet
 * funnel, and turns pipeline errors into coded failures and user-facing text. First-pet state
 * lives in a per-user SharedPreferences file. startFirstPetFlow writes a flow id and start time
 * there, firstPetParams reads them back to compute time-to-first-pet, and
 * trackFirstPetAddToConsole starts the flow if needed before it records the added pet. Event maps
 * start from baseEventParams and are sent through OperationTracker.trackEvent. S classifies a
 * throwable into a PipelineFailure, R formats one for display and D logs one.
 */
package androidx.work

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import app.support.PetSummonHelpers
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.data.PetIdentity
import com.example.jishu_yanzheng.pipeline.PipelineFailure
import com.example.jishu_yanzheng.pipeline.PipelineNode
import com.example.jishu_yanzheng.ui.CustomPetActivity
import com.example.jishu_yanzheng.ui.MainActivity
import com.example.jishu_yanzheng.utils.OperationTracker
import com.example.jishu_yanzheng.utils.PetPackageAnalytics
import host.BaseActivity
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.Locale
import java.util.UUID

abstract class a0_2 {
    companion object {
        @JvmField
        @Volatile
        var privacyAgreed: Boolean = false

        /**
         * The prefix is joined with a name-based UUID of the user id, so each user id gets its own
         * preferences file; the key names below also serve as event parameter names in
         * firstPetParams.
         */
        private const val FIRST_PET_EXPERIMENT_PREFS_PREFIX = "AMI_EXPERIMENT_MONITOR_v2_"
        private const val KEY_FIRST_PET_STARTED_AT = "first_pet_started_at"
        private const val KEY_FIRST_PET_FLOW_ID = "first_pet_flow_id"
        private const val KEY_FIRST_PET_COMPLETED = "first_pet_completed"
        private const val KEY_FIRST_PET_ADDED_PACKAGE = "first_pet_added_package"
        /**
         * These are estimated USD amounts per output image; trackGenerationCost uses the higher
         * rate when the model name contains "pro".
         */
        private const val QWEN_MAX_COST_USD = 0.028671
        private const val QWEN_PRO_COST_USD = 0.071676
        private const val USD_TO_CNY_ESTIMATE = 7.25

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun petIdentityParams(activity: BaseActivity, petPath: String?): HashMap<String, Any?> {
            // A null or empty path becomes a null file rather than a File built from an empty
            // string, and the cast assumes the analytics helper returns a HashMap.
            val file = if (!petPath.isNullOrEmpty()) File(petPath) else null
            return PetPackageAnalytics.identityParams(activity, file, "") as HashMap<String, Any?>
        }

        @JvmStatic
        fun firstPetPrefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(
                FIRST_PET_EXPERIMENT_PREFS_PREFIX + UUID.nameUUIDFromBytes(
                    (UserSessionManager.getInstance().getUserId() ?: "").toByteArray(StandardCharsets.UTF_8)
                ).toString(),
                Context.MODE_PRIVATE
            )

        @JvmStatic
        fun D(failure: PipelineFailure, context: String?) {
            // The failure is passed as the throwable argument, so its stack trace is logged along
            // with the code, node and owner.
            Log.e(
                "AMiPipeline",
                failure.diagnosticCode + " node=" + failure.node.id + " owner=" + failure.node.owner +
                    " context=" + context,
                failure
            )
        }

        @JvmStatic
        fun trackFirstPetAddToConsole(activity: CustomPetActivity, petPath: String?, petName: String?) {
            if (!PetSummonHelpers.canTrackEvents(activity)) return
            // startFirstPetFlow runs first so a flow start exists before the console event.
            // startFirstPetFlow does nothing if the flow has already started.
            startFirstPetFlow(activity, "custom_pet_add_to_console")
            val prefs = firstPetPrefs(activity)
            // Once the flow is marked completed, later additions record nothing and leave the
            // stored package untouched.
            if (prefs.getBoolean(KEY_FIRST_PET_COMPLETED, false)) return
            // apply() writes asynchronously; the stored value is the same id that stablePetId
            // returns for this path.
            prefs.edit().putString(KEY_FIRST_PET_ADDED_PACKAGE, stablePetId(petPath)).apply()
            val params = firstPetParams(activity, "custom_pet_add_to_console").apply {
                // putAll runs after the first-pet fields are in place, so an identity key with the
                // same name replaces the first-pet value.
                putAll(petIdentityParams(activity, petPath))
                put("pet_name", petName ?: "")
            }
            OperationTracker.trackEvent(
                activity,
                "first_pet_add_to_console",
                "首宠添加到控制台",
                0L,
                params,
                null
            )
        }

        @JvmStatic
        fun trackGenerationCost(
            activity: CustomPetActivity,
            success: Boolean,
            provider: String?,
            qwenModel: String?,
            actionFrameCount: Int,
            fallbackUsed: Boolean,
            durationMs: Long,
            generationAttemptId: String?,
            jobId: String?
        ) {
            // A failed run counts no images, and a run with any action frames counts 3 whatever
            // the actual frame count; otherwise it counts 1.
            val outputImageCount = when {
                !success -> 0
                actionFrameCount > 0 -> 3
                else -> 1
            }
            // Example: a successful run with 5 frames on a model without "pro" costs 3 × 0.028671
            // = 0.086013 USD.
            val rawCostUsd = outputImageCount * (
                if ((qwenModel ?: "").lowercase(Locale.getDefault()).contains("pro")) QWEN_PRO_COST_USD else QWEN_MAX_COST_USD
            )
            val params = baseEventParams(activity, "custom_pet_generation").apply {
                put("generation_provider", provider ?: "")
                put("qwen_model", qwenModel ?: "")
                put("image_output_count", outputImageCount)
                put("action_frame_count", actionFrameCount)
                put("generation_success", success)
                put("fallback_used", fallbackUsed)
                put("generation_duration_ms", durationMs)
                put("generation_attempt_id", generationAttemptId ?: "")
                put("job_id", jobId ?: "")
                // Both costs are rounded to four decimals: 0.086013 USD becomes 0.086, and
                // 0.086013 × 7.25 = 0.62359425 CNY becomes 0.6236.
                put("estimated_cost_usd", Math.round(rawCostUsd * 10000.0) / 10000.0)
                put("estimated_cost_cny", Math.round(rawCostUsd * USD_TO_CNY_ESTIMATE * 10000.0) / 10000.0)
                put("effective_pet_activated", false)
                put("result_status", if (success) "success" else "failed")
            }
            OperationTracker.trackEvent(
                activity,
                "generation_cost_record",
                "生成成本记录",
                durationMs,
                params,
                null
            )
        }

        @JvmStatic
        fun trackImportFailed(
            activity: MainActivity,
            source: String?,
            shareId: String?,
            error: String?,
            startedAt: Long
        ) {
            // The import source is the event source, where null becomes "unknown". It is also
            // stored raw under import_source, where null stays null.
            val params = baseEventParams(activity, source).apply {
                put("share_id", shareId ?: "")
                put("import_source", source)
                put("import_package_valid", false)
                // o reads the clock on each call, so this value and the event duration below can
                // differ slightly.
                put("import_duration_ms", o(startedAt))
                put("failure_reason", error)
                put("result_status", "failed")
            }
            OperationTracker.trackEvent(
                activity,
                "import_failed",
                "导入失败",
                o(startedAt),
                params,
                null
            )
        }

        @JvmStatic
        fun trackImportStart(
            activity: MainActivity,
            source: String?,
            shareId: String?
        ) {
            val params = baseEventParams(activity, source).apply {
                put("share_id", shareId ?: "")
                put("import_source", source)
            }
            OperationTracker.trackEvent(activity, "import_start", "导入开始", 0L, params, null)
        }

        @JvmStatic
        fun trackShareCardCreated(activity: MainActivity, memeCard: Boolean, shareId: String?) {
            val params = baseEventParams(activity, "share_card").apply {
                put("share_id", shareId ?: "")
                put("share_type", if (memeCard) "meme_card" else "pet_card")
                put("share_source", "main_share_dialog")
            }
            OperationTracker.trackEvent(activity, "share_card_created", "分享卡片生成", 0L, params, null)
        }

        @JvmStatic
        fun stablePetId(petPath: String?): String =
            PetIdentity.resolve(if (!petPath.isNullOrEmpty()) File(petPath) else null, "")

        @JvmStatic
        fun startFirstPetFlow(activity: CustomPetActivity, source: String?) {
            if (!PetSummonHelpers.canTrackEvents(activity)) return
            val prefs = firstPetPrefs(activity)
            // The flow starts at most once per preferences file: a completed flow or any positive
            // stored start time makes this a no-op.
            if (prefs.getBoolean(KEY_FIRST_PET_COMPLETED, false) || prefs.getLong(KEY_FIRST_PET_STARTED_AT, 0L) > 0L) return
            // The flow id and start time are stored before the event is built. firstPetParams
            // below therefore already sees them and reports a time-to-first-pet near zero.
            prefs.edit()
                .putString(KEY_FIRST_PET_FLOW_ID, UUID.randomUUID().toString())
                .putLong(KEY_FIRST_PET_STARTED_AT, System.currentTimeMillis())
                .apply()
            OperationTracker.trackEvent(
                activity,
                "first_pet_flow_start",
                "首宠流程开始",
                0L,
                firstPetParams(activity, source),
                null
            )
        }

        @JvmStatic
        fun R(failure: PipelineFailure?, fallback: String): String {
            // A null failure is replaced by an ENVIRONMENT failure built from no throwable, which
            // S codes as UNKNOWN.
            val resolved = failure ?: S(PipelineNode.ENVIRONMENT, null)
            var text = fallback
            val message = resolved.message
            // The fallback is used only when the failure has no non-blank message, and the default
            // text only when both are blank. The code is always appended in full-width
            // parentheses: with fallback "Upload failed", a blank message and code IO, the result
            // is "Upload failed（IO）".
            if (message != null && message.trim().isNotEmpty()) {
                text = message
            }
            return (if (text.trim().isEmpty()) "操作失败" else text).trim() + "（" + resolved.diagnosticCode + "）"
        }

        /**
         * Wraps a throwable into a pipeline failure, classifying it by type and message.
         */
        @JvmStatic
        fun S(node: PipelineNode, throwable: Throwable?): PipelineFailure {
            // An existing PipelineFailure is returned as-is and keeps its original node, not the
            // one passed in.
            if (throwable is PipelineFailure) {
                return throwable
            }
            // The timeout and socket checks must come before the IOException check; both exception
            // types are IOException subclasses and would otherwise be coded IO.
            val code: String = if (throwable == null) {
                "UNKNOWN"
            } else if (throwable is SocketTimeoutException) {
                "TIMEOUT"
            } else if (throwable is SocketException) {
                "NETWORK"
            } else if (throwable is IOException) {
                "IO"
            } else {
                // Lowercasing with Locale.US keeps the keyword matching independent of the device
                // locale.
                val message = throwable.message?.lowercase(Locale.US) ?: ""
                when {
                    // Message rules run in order and the first match wins, so "failed to decode
                    // empty body" matches "empty" before "decode" and becomes MISSING_DATA. A
                    // message that matches nothing falls back to the class's simple name, such as
                    // IllegalStateException.
                    message.contains("credit") || message.contains("quota") || message.contains("daily_limit") -> "QUOTA"
                    message.contains("404") || message.contains("not_deployed") -> "API_MISSING"
                    message.contains("job_not_found") || message.contains("job_lost") -> "JOB_LOST"
                    message.contains("missing") || message.contains("empty") -> "MISSING_DATA"
                    message.contains("decode") -> "DECODE"
                    message.contains("encode") -> "ENCODE"
                    message.contains("mkdir") || message.contains("write") || message.contains("save") -> "STORAGE"
                    else -> throwable.javaClass.simpleName
                }
            }
            // A null throwable yields the message "unknown"; otherwise the throwable's own message
            // is passed on, and it may be null.
            val message = if (throwable == null) "unknown" else throwable.message
            return PipelineFailure(node, code, message, throwable)
        }

        @JvmStatic
        fun baseEventParams(
            context: Context?,
            source: String?
        ): HashMap<String, Any?> = hashMapOf(
            "source" to (source ?: "unknown"),
            "overlay_enabled" to (context != null && Settings.canDrawOverlays(context))
        )

        @JvmStatic
        fun o(startedAt: Long): Long =
            if (startedAt > 0L) maxOf(0L, System.currentTimeMillis() - startedAt) else 0L

        @JvmStatic
        fun firstPetParams(
            context: Context,
            source: String?
        ): HashMap<String, Any?> {
            val params = baseEventParams(context, source)
            val prefs = firstPetPrefs(context)
            val startedAt = prefs.getLong(KEY_FIRST_PET_STARTED_AT, 0L)
            // Before any flow has started, the stored start time is 0, so the flow id is empty and
            // both durations are 0.
            val ttfpMs = o(startedAt)
            return params.apply {
                put(KEY_FIRST_PET_FLOW_ID, prefs.getString(KEY_FIRST_PET_FLOW_ID, ""))
                put(KEY_FIRST_PET_STARTED_AT, startedAt)
                put("ttfp_ms", ttfpMs)
                // Integer division truncates, so 65432 ms is reported as 65 seconds.
                put("ttfp_seconds", ttfpMs / 1000L)
                // This stays true until the completed flag is set in this preferences file.
                put("is_first_pet", !prefs.getBoolean(KEY_FIRST_PET_COMPLETED, false))
                put("permission_overlay_enabled", Settings.canDrawOverlays(context))
            }
        }

        @JvmStatic
        fun isPrivacyAgreed(context: Context?): Boolean {
            // A null context or an unset preference counts as not agreed.
            if (privacyAgreed) return true
            return context?.applicationContext
                ?.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                ?.getBoolean("agreed_privacy_policy", false) == true
        }

        @JvmStatic
        fun petDisplayName(name: String?): String {
            // Lengths are counted in code points, so surrogate pairs are never split: a name of 12
            // emoji keeps its first 10 whole. A null or blank name gets the default label.
            val s = name?.trim().orEmpty()
            if (s.isEmpty()) return "未命名"
            val count = s.codePointCount(0, s.length)
            return if (count <= 10) s else s.substring(0, s.offsetByCodePoints(0, 10))
        }

        @JvmStatic
        fun normalizedCode(value: String?): String {
            // Example: " net-error 404 " becomes "NET_ERROR_404". Each run of other characters
            // collapses to one underscore, and underscores at either end are stripped.
            val normalized = (value?.trim()?.uppercase(Locale.US) ?: "UNKNOWN")
                .replace(Regex("[^A-Z0-9]+"), "_")
                .replace(Regex("^_+|_+$"), "")
            // Input made only of separators, such as "--", strips down to empty and maps to
            // "UNKNOWN".
            if (normalized.isEmpty()) {
                return "UNKNOWN"
            }
            return normalized
        }
    }
}
