/*
 * Runs as a WorkManager job that uploads one local co-created pet directory to the sync service
 * for the logged-in user. queueSync enqueues a unique, network-constrained job that carries the
 * directory, the sanitized group id, the pet name and the user id. doWork checks those inputs
 * against the current session and resolves the canonical pet id. It then builds a filtered zip in
 * the cache directory with buildSyncPackage and addFilesToZip, and tries uploadIncremental first;
 * when that returns FALLBACK, it posts the whole zip as one multipart form. retryOrFail turns
 * transient failures into retries until MAX_ATTEMPTS runs are used, and the temporary zip is
 * deleted whatever the outcome.
 */
package com.example.jishu_yanzheng.sync

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.example.jishu_yanzheng.config.ShareLinks
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.data.AppSessionClient
import com.example.jishu_yanzheng.data.PetIdentity
import com.example.jishu_yanzheng.data.SharedPetIdentity
import com.example.jishu_yanzheng.pet.SortingComparator
import com.example.jishu_yanzheng.ui.MainActivity
import com.example.jishu_yanzheng.utils.AnalyticsTracker
import com.example.jishu_yanzheng.utils.SessionStateLogger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each run reads its inputs only from inputData written by queueSync under the KEY_* constants, so
 * both sides must keep using the same keys.
 */
class SharedPetSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    /**
     * Returns failure for bad input, a changed user or a rejected identity, and retry (through
     * retryOrFail) for a missing session, transient server or network errors. On success it writes
     * the watermark before returning.
     */
    override fun doWork(): Result {
        val context = applicationContext
        // A missing key yields an empty path, so File("") is not a directory and the run fails at
        // the check below rather than throwing.
        val packageDir = File(getInputString(KEY_PACKAGE_DIR))
        // The id was already sanitized in queueSync, and sanitizing again changes nothing, because
        // the output contains only characters the regex keeps.
        val groupId = sanitizeId(getInputString(KEY_GROUP_ID))
        val petName = getInputString(KEY_PET_NAME)
        val expectedUserId = getInputString(KEY_USER_ID)
        // These are permanent failures, not retries: the same input data would fail the same way
        // on every later attempt.
        if (!packageDir.isDirectory || groupId.isEmpty() || expectedUserId.isEmpty()) {
            Log.w(TAG, "shared pet sync invalid input dir=${packageDir.absolutePath} dirExists=${packageDir.isDirectory} group=$groupId expectedUserId=$expectedUserId")
            return Result.failure()
        }
        // A RuntimeException from requireUserId is treated as a temporary lack of login, so the
        // job is retried rather than dropped.
        val userId = try {
            UserSessionManager.getInstance().requireUserId(context)
        } catch (_: RuntimeException) {
            SessionStateLogger.record(context, "sync_worker_fail", "login_identity_unavailable")
            return retryOrFail("login_identity_unavailable")
        }
        // The job was enqueued under one user; if the account changed before the run, the work
        // fails instead of uploading the pet under the new user.
        if (expectedUserId != userId) {
            Log.w(TAG, "shared pet sync uid mismatch expected=$expectedUserId current=$userId group=$groupId")
            return Result.failure()
        }
        val sessionToken = UserSessionManager.getInstance().getCurrentSessionToken()
        // A blank token is retried, since the session may be restored before the next attempt.
        if (sessionToken.trim().isEmpty()) {
            SessionStateLogger.record(context, "sync_worker_fail", "bmob_token_required")
            return retryOrFail("bmob_token_required")
        }

        // Both are declared outside the try so that the catch blocks can log the id and the
        // finally block can delete the zip.
        var canonicalGroupId = groupId
        var packageFile: File? = null
        return try {
            canonicalGroupId = SharedPetIdentity.canonical(packageDir, canonicalGroupId)
            // Whatever SharedPetIdentity.canonical returns must still pass PetIdentity.isValid;
            // otherwise the run ends without upload or retry.
            if (!PetIdentity.isValid(canonicalGroupId)) {
                Log.w(TAG, "shared pet sync rejected unresolved or conflicting identity")
                return Result.failure()
            }
            // Ids with this prefix are first resolved on the server: the returned share_id and
            // package_id are passed to SharedPetIdentity.remember for this directory, and
            // canonical is then asked again, so every later step uses the id it now yields.
            if (canonicalGroupId.startsWith("gallery_")) {
                val resolvedRequest = Request.Builder()
                    .url("https://sync-service.example/v1/gallery/pet/${Uri.encode(canonicalGroupId)}/metadata")
                    .header("Cache-Control", "no-cache")
                    .build()
                // A body that is not JSON makes the JSONObject constructor throw a JSONException,
                // which is not an IOException, so it ends in the generic catch below as a
                // permanent failure.
                httpClient.newCall(resolvedRequest).execute().use { response ->
                    val resolvedBody = JSONObject(response.body?.string().orEmpty())
                    val resolvedData = resolvedBody.optJSONObject("data")
                    // A failed HTTP status, a code other than 200 or a missing data object are all
                    // treated as transient and retried.
                    if (!response.isSuccessful ||
                        resolvedBody.optInt("code") != 200 ||
                        resolvedData == null
                    ) {
                        return retryOrFail("pet_identity_unavailable")
                    }
                    SharedPetIdentity.remember(
                        packageDir,
                        canonicalGroupId,
                        resolvedData.optString("share_id"),
                        resolvedData.optString("package_id")
                    )
                    canonicalGroupId = SharedPetIdentity.canonical(packageDir, canonicalGroupId)
                }
            }
            // An empty requested name falls back to pet.json and then to a fixed default; see
            // resolvePetName.
            val finalPetName = resolvePetName(packageDir, petName)

            // packageFile is set only after the zip is fully written; buildSyncPackage deletes its
            // own partial file when it throws.
            packageFile = buildSyncPackage(context, packageDir, canonicalGroupId, finalPetName, userId)
            val phone = UserSessionManager.getInstance().getPhone()
            // A null phone is sent as an empty string, both here and in the full upload below.
            val incOutcome = uploadIncremental(packageFile, canonicalGroupId, finalPetName, userId, sessionToken, phone ?: "")
            // On the incremental path the full multipart upload is skipped entirely.
            if (incOutcome == IncOutcome.SUCCESS) {
                Log.i(TAG, "shared pet sync success (incremental) group=$canonicalGroupId attempt=${runAttemptCount + 1}")
                writeSyncWatermark(packageDir)
                MainActivity.markDiscoverSyncDone()
                return Result.success()
            }
            // Only a patch response whose message isTransientError accepts gives RETRY; every
            // other incremental failure falls through to the full upload.
            if (incOutcome == IncOutcome.RETRY) {
                // 增量补丁瞬态失败 → 按退避重试。
                return retryOrFail("incremental_patch_retry")
            }
            // incOutcome == FALLBACK：增量不可用（404 / 非200 / 异常）→ 走全量 multipart。

            val packageBody: RequestBody = RequestBody.create(octetStreamType, packageFile)
            // The full upload carries the whole zip file plus the same identity fields as the
            // incremental patch, and also fixes as_meme to false.
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("package", packageFile.name, packageBody)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("user_phone", phone ?: "")
                .addFormDataPart("bmob_session_token", sessionToken)
                .addFormDataPart("source", "app_co_create_sync")
                .addFormDataPart("pet_name", finalPetName)
                .addFormDataPart("package_id", canonicalGroupId)
                .addFormDataPart("as_meme", "false")
            // applyForm is given the builder before build() so that any parts it adds become part
            // of the request body.
            AppSessionClient.applyForm(multipartBuilder)
            val multipart = multipartBuilder.build()

            val request = Request.Builder()
                .url("https://sync-service.example/v1/pet/share")
                .post(multipart)
                .build()

            // The body is read once into a string, because the response body can only be consumed
            // once and both branches below need it.
            httpClient.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The server message is used only when the error body parses as JSON;
                    // otherwise it stays empty and the log and state record carry just the HTTP
                    // code.
                    var clippedMessage = ""
                    try {
                        clippedMessage = JSONObject(bodyText).optString("message", "").trim()
                    } catch (_: Exception) {
                    }
                    Log.w(TAG, "shared pet sync http failed group=$canonicalGroupId code=${response.code} msg=$clippedMessage")
                    SessionStateLogger.record(context, "sync_worker_fail", "http_${response.code}${if (clippedMessage.isNotEmpty()) "_$clippedMessage" else ""}")
                    // Identity messages are checked before the status code, so a 500 that carries
                    // one of them still fails for good. Only 408, 425, 429 and 5xx are retried;
                    // other codes, such as 400 or 403, fail.
                    return if (IDENTITY_REJECT_CODES.contains(clippedMessage)) {
                        SessionStateLogger.record(context, "sync_identity_rejected", clippedMessage)
                        Result.failure()
                    } else if (response.code == 408 || response.code == 425 || response.code == 429 || response.code >= 500) {
                        retryOrFail("share_sync_http_${response.code}")
                    } else {
                        Result.failure()
                    }
                }
                // A 2xx response is still judged by its JSON code field; a body that is not JSON
                // throws here and ends as a permanent failure.
                val respJson = JSONObject(bodyText)
                val code = respJson.optInt("code", 0)
                if (code == 200) {
                    Log.i(TAG, "shared pet sync success group=$canonicalGroupId attempt=${runAttemptCount + 1}")
                    writeSyncWatermark(packageDir)
                    MainActivity.markDiscoverSyncDone()
                    return Result.success()
                }
                val shareMessage = respJson.optString("message", "failed")
                Log.w(TAG, "shared pet sync rejected group=$canonicalGroupId message=$shareMessage")
                SessionStateLogger.record(context, "sync_worker_fail", "rejected_$shareMessage")
                // Same order as the HTTP error path: identity rejections fail, transient messages
                // retry, and anything else fails.
                return when {
                    IDENTITY_REJECT_CODES.contains(shareMessage) -> {
                        SessionStateLogger.record(context, "sync_identity_rejected", shareMessage)
                        Result.failure()
                    }
                    isTransientError(shareMessage) -> {
                        retryOrFail(shareMessage)
                    }
                    else -> Result.failure()
                }
            }
        } catch (e: IOException) {
            // Network and file errors are the only exceptions that are retried; the reason
            // recorded is the exception's simple class name.
            retryOrFail(e.javaClass.simpleName)
        } catch (e: Exception) {
            Log.w(TAG, "shared pet sync stopped group=$canonicalGroupId", e)
            Result.failure()
        } finally {
            // This runs on every exit, including success, so the cache directory does not keep one
            // zip per run.
            if (packageFile != null && packageFile.exists() && !packageFile.delete()) {
                Log.w(TAG, "unable to delete temporary package ${packageFile.absolutePath}")
            }
        }
    }

    /**
     * Missing keys and whitespace-only values both come back as an empty string, which doWork
     * treats as invalid input.
     */
    fun getInputString(key: String): String {
        return inputData.getString(key)?.trim().orEmpty()
    }

    /**
     * runAttemptCount is 0 on the first run. Example: on the first run nextAttempt is 1, which is
     * below 5, so the job retries; on the run with runAttemptCount 4, nextAttempt is 5, so it
     * fails. That gives at most five runs in all.
     */
    fun retryOrFail(reason: String): Result {
        val nextAttempt = runAttemptCount + 1
        SessionStateLogger.record(applicationContext, "sync_worker_fail", reason)
        return if (nextAttempt < MAX_ATTEMPTS) {
            Log.w(TAG, "shared pet sync retry attempt=$nextAttempt reason=$reason")
            Result.retry()
        } else {
            Log.w(TAG, "shared pet sync exhausted attempts reason=$reason")
            Result.failure()
        }
    }

    /**
     * Result of uploadIncremental: SUCCESS ends the job, RETRY asks for a backoff retry, and
     * FALLBACK sends doWork on to the full multipart upload.
     */
    enum class IncOutcome { SUCCESS, FALLBACK, RETRY }

    companion object {
        private const val TAG = "SharedPetSyncWorker"
        private const val KEY_PACKAGE_DIR = "package_dir"
        private const val KEY_GROUP_ID = "group_id"
        private const val KEY_PET_NAME = "pet_name"
        private const val KEY_USER_ID = "user_id"
        /**
         * Combined with a hash of user and group in queueSync to form the unique work name.
         */
        private const val UNIQUE_WORK_PREFIX = "ami_shared_pet_sync"
        private const val TAG_SYNC = "ami_shared_pet_sync"
        /**
         * Compared with runAttemptCount + 1 in retryOrFail, so this is the total number of runs,
         * not the number of retries.
         */
        private const val MAX_ATTEMPTS = 5

        /**
         * Server messages meaning the session does not match the user; doWork never retries on
         * these, because resending the same token cannot succeed.
         */
        @JvmField
        val IDENTITY_REJECT_CODES: HashSet<String> = hashSetOf(
            "bmob_token_required",
            "bmob_token_invalid",
            "user_id_token_mismatch"
        )

        /**
         * One client shared by all runs. The call timeout of 180 seconds caps the whole exchange,
         * including the upload of a large package.
         */
        @JvmField
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        @JvmField
        val octetStreamType: MediaType? = "application/octet-stream".toMediaTypeOrNull()

        /**
         * The order of this array is the order in which uploadIncremental adds the manifest fields
         * to the patch form.
         */
        @JvmField
        val MANIFEST_FILE_NAMES = arrayOf("co_create_manifest.json", "share_manifest.json", "pet.json")

        @JvmStatic
        fun queueSync(context: Context?, packageDir: File?, groupId: String?, petName: String?) {
            // Returns silently on any unusable input, so callers get no signal that nothing was
            // queued.
            if (context == null || packageDir == null || !packageDir.isDirectory) return
            val safeGroupId = sanitizeId(groupId)
            if (safeGroupId.isEmpty()) return
            val userId = try {
                UserSessionManager.getInstance().requireUserId(context)
            } catch (_: RuntimeException) {
                Log.i(TAG, "shared sync not queued because login identity is unavailable")
                return
            }
            // Null, blank and anonymous users are not queued, because doWork would fail the user
            // comparison or upload under a placeholder id.
            if (userId == null || userId.trim().isEmpty() || "anonymous" == userId.trim()) return
            val input = Data.Builder()
                .putString(KEY_PACKAGE_DIR, packageDir.absolutePath)
                .putString(KEY_GROUP_ID, safeGroupId)
                .putString(KEY_PET_NAME, petName?.trim() ?: "")
                .putString(KEY_USER_ID, userId.trim())
                .build()
            // The job waits for any connected network. Retries back off exponentially, starting at
            // 30 seconds.
            val request = OneTimeWorkRequest.Builder(SharedPetSyncWorker::class.java)
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG_SYNC)
                .build()
            // The name is built from the hex hash of "userId|groupId", so each user and pet pair
            // has one slot. REPLACE cancels a pending or running job in that slot, and the newest
            // package state is what gets uploaded.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK_PREFIX + "_" + Integer.toHexString("$userId|$safeGroupId".hashCode()),
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        /**
         * Builds the upload zip from petDir: the original files that pass the sharing filters,
         * then a filtered copy of co_create_manifest.json and an updated share_manifest.json.
         * Throws IOException when the manifest is missing or the cache directory cannot be
         * created.
         */
        @JvmStatic
        fun buildSyncPackage(
            context: Context,
            petDir: File,
            petId: String,
            petName: String,
            userId: String
        ): File {
            val manifestFile = File(petDir, "co_create_manifest.json")
            if (!manifestFile.isFile) throw IOException("missing_co_create_manifest")

            val json = readJsonFile(manifestFile)
            // The manifest is deep-copied through its string form, so the original json stays
            // unfiltered; addFilesToZip below still decides file by file from the original.
            val newShare = JSONObject(json.toString())

            // Entries without a status count as shared in every filter here.
            newShare.put("image_assets", filterSharedArray(json.optJSONArray("image_assets")))
            newShare.put("actions", filterSharedArray(json.optJSONArray("actions")))
            newShare.put("sticker_assets", filterSharedArray(json.optJSONArray("sticker_assets")))

            val assets = json.optJSONObject("assets")
            val newAssets = JSONObject()
            // An asset group is kept only if AnalyticsTracker.isShareable accepts it. Its inner
            // actions are filtered the same way, and actions_order is rebuilt from the kept names
            // in the order the parsed object yields its keys.
            assets?.keys()?.forEach { actionGroup ->
                val actionBlock = assets.optJSONObject(actionGroup) ?: return@forEach
                val blockStatus = actionBlock.optString("status", "shared")
                if (!AnalyticsTracker.isShareable(blockStatus, actionBlock)) return@forEach
                // If copying a group throws, that group is left out of the new assets rather than
                // failing the whole package.
                try {
                    val newActionBlock = JSONObject(actionBlock.toString())
                    val innerActions = newActionBlock.optJSONObject("actions")
                    if (innerActions != null) {
                        val newInnerActions = JSONObject()
                        val order = JSONArray()
                        innerActions.keys().forEach { actionName ->
                            val entry = innerActions.optJSONObject(actionName) ?: return@forEach
                            if (!AnalyticsTracker.isShareable(entry.optString("status", "shared"), entry)) return@forEach
                            newInnerActions.put(actionName, entry)
                            order.put(actionName)
                        }
                        newActionBlock.put("actions", newInnerActions)
                        newActionBlock.put("actions_order", order)
                    }
                    newAssets.put(actionGroup, newActionBlock)
                } catch (_: Exception) {
                }
            }
            newShare.put("assets", newAssets)
            // Pending images are dropped from the manifest here and their directory is skipped in
            // addFilesToZip, so neither half of them is shared.
            newShare.remove("pending_images")
            val creatorUserId = sanitizeId(newShare.optString("creator_user_id", ""))
            val shareManifestFile = File(petDir, "share_manifest.json")
            val shareManifest = if (shareManifestFile.isFile) readJsonFile(shareManifestFile) else JSONObject()
            // Creator precedence: the co-create manifest's creator, then the existing share
            // manifest's creator, then the current user. Example: if both are empty, the uploader
            // becomes the creator.
            val creatorId = creatorUserId.ifEmpty {
                sanitizeId(shareManifest.optString("creator_user_id", "")).ifEmpty { userId }
            }
            newShare.put("creator_user_id", creatorId)
            newShare.put("pet_id", petId)
            newShare.put("name", petName)
            newShare.put("pet_name", petName)
            newShare.put("sync_filtered_at", System.currentTimeMillis())
            newShare.put("sync_policy", "shared_pending_and_review_feedback_only")

            // Fields already in share_manifest.json are kept; only these keys are overwritten.
            shareManifest.put("format", "ami_pet_share")
            shareManifest.put("version", 1)
            shareManifest.put("share_id", petId)
            shareManifest.put("origin_package_id", petId)
            shareManifest.put("pet_name", petName)
            shareManifest.put("creator_user_id", creatorId)
            shareManifest.put("shared_by_user_id", userId)
            shareManifest.put("updated_at", System.currentTimeMillis())
            shareManifest.put("share_url", ShareLinks.shareUrl(petId))
            shareManifest.put("deep_link", ShareLinks.deepLink(petId))
            shareManifest.put("aigc", true)
            shareManifest.put("aigc_label", "AI生成")
            val outputDir = File(context.cacheDir, "co_create_share_sync")
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                throw IOException("mkdir_share_sync_failed")
            }
            // An id that sanitizes to empty falls back to "pet". System.nanoTime() keeps names
            // from successive runs apart.
            val safeGroupId = sanitizeId(petId).ifEmpty { "pet" }
            val outputFile = File(outputDir, "ami_pet_sync_${safeGroupId}_${System.nanoTime()}.ami")

            try {
            // Directory files go in first and the three root manifest names are skipped there, so
            // the zip holds exactly one copy of each of the two rewritten manifests, added last.
            ZipOutputStream(FileOutputStream(outputFile)).use { zip ->
                addFilesToZip(zip, petDir, petDir, "", json)
                val manifestText = newShare.toString()
                zip.putNextEntry(ZipEntry("co_create_manifest.json"))
                zip.write(manifestText.toByteArray(StandardCharsets.UTF_8))
                zip.closeEntry()
                val shareText = shareManifest.toString()
                zip.putNextEntry(ZipEntry("share_manifest.json"))
                zip.write(shareText.toByteArray(StandardCharsets.UTF_8))
                zip.closeEntry()
                zip.finish()
            }
            } catch (e: Exception) {
                // The partial zip is removed before rethrowing, because doWork never receives this
                // file and so cannot delete it in its finally block.
                outputFile.delete()
                throw e
            }
            return outputFile
        }

        /**
         * Recursive walk of source that writes the kept files under paths relative to rootDir.
         * include starts true, and each branch below can turn it off; directories that pass are
         * descended into, and each file below them is judged again.
         */
        @JvmStatic
        fun addFilesToZip(
            zos: ZipOutputStream,
            rootDir: File,
            source: File,
            parentPath: String,
            originalJson: JSONObject
        ) {
            // listFiles returns null for an unreadable directory, which adds nothing instead of
            // throwing.
            val files = source.listFiles() ?: return
            // Sorting with SortingComparator(1) fixes the order of entries within each directory
            // level of the zip.
            files.sortWith(SortingComparator(1))
            for (file in files) {
                val zipEntryPath = if (parentPath.isEmpty()) file.name else "$parentPath/${file.name}"
                // Only root-level files match these paths, because nested paths carry a parent
                // prefix; a share_card.png inside a subdirectory is still copied.
                if ("share_card.png" == zipEntryPath ||
                    "share_manifest.json" == zipEntryPath ||
                    "co_create_manifest.json" == zipEntryPath
                ) {
                    continue
                }
                var include = true
                // Backslashes are turned into '/' so that the prefix checks below also work on
                // paths built with Windows separators.
                val normalizedEntry = zipEntryPath.replace('\\', '/')
                when {
                    normalizedEntry.startsWith("pending_images/") || normalizedEntry == "pending_images" ->
                        include = false

                    normalizedEntry.startsWith("actions/") -> {
                        // parts[1] is the action directory name. Example:
                        // actions/ACT_WAVE/frame.png gives ACT_WAVE, and that directory's
                        // manifest.json decides. The bare "actions" directory matches no branch
                        // and is entered as usual.
                        val parts = normalizedEntry.split("/")
                        if (parts.size >= 2) {
                            val actionDir = File(rootDir, "actions/${parts[1]}")
                            val actionName = actionDir.name
                            // These four actions are always packaged, whatever their manifests
                            // say.
                            val isInternal =
                                "ACT_IDLE_NORMAL" == actionName ||
                                    "ACT_EDGE_IDLE" == actionName ||
                                    "ACT_HAPPY" == actionName ||
                                    "ACT_SAD" == actionName
                            if (isInternal) {
                                include = true
                            } else {
                                try {
                                    // A custom action with no manifest, or one that cannot be
                                    // read, is left out. Its status defaults to "active" here,
                                    // unlike the "shared" default used elsewhere.
                                    val subManifest = File(actionDir, "manifest.json")
                                    if (subManifest.isFile) {
                                        val subJson = readJsonFile(subManifest)
                                        val subStatus = subJson.optString("status", "active")
                                        include = AnalyticsTracker.isShareable(subStatus, subJson)
                                    } else {
                                        include = false
                                    }
                                } catch (_: Exception) {
                                    include = false
                                }
                            }
                        }
                    }

                    normalizedEntry.startsWith("images/") && file.isFile -> {
                        // Example: rootDir/images/cat.png gives imagePath "images/cat.png" and
                        // fileBaseName "cat". A name like ".hidden" has its dot at index 0 and so
                        // keeps its full name.
                        val imagePath = rootDir.toURI().relativize(file.toURI()).path.replace('\\', '/')
                        var fileBaseName = file.name
                        val dotIndex = fileBaseName.lastIndexOf('.')
                        if (dotIndex > 0) fileBaseName = fileBaseName.substring(0, dotIndex)
                        // An entry in "assets" decides alone; "image_assets" is only consulted otherwise.
                        var matchedInAssets = false

                        val assets = originalJson.optJSONObject("assets")
                        if (assets != null) {
                            val actionKeys = assets.keys()
                            while (actionKeys.hasNext()) {
                                val actionItem = assets.optJSONObject(actionKeys.next()) ?: continue
                                val entryImage = actionItem.optJSONObject("files")
                                // An asset group whose files.display equals this path decides
                                // inclusion by its own status, and the search stops at the first
                                // match.
                                if (entryImage != null && imagePath == entryImage.optString("display", "").replace('\\', '/')) {
                                    include = AnalyticsTracker.isShareable(actionItem.optString("status", "shared"), actionItem)
                                    matchedInAssets = true
                                    break
                                }
                            }
                        }

                        if (!matchedInAssets) {
                            val imageAssets = originalJson.optJSONArray("image_assets")
                            if (imageAssets != null) {
                                for (j in 0 until imageAssets.length()) {
                                    val assetItem = imageAssets.optJSONObject(j) ?: continue
                                    // A match on either the id (the base name without extension)
                                    // or the stored file path is enough. An image found in neither
                                    // list stays included.
                                    val idMatched = fileBaseName == assetItem.optString("id", "")
                                    val pathMatched = imagePath == assetItem.optString("file", "").replace('\\', '/')
                                    if (idMatched || pathMatched) {
                                        include = AnalyticsTracker.isShareable(assetItem.optString("status", "shared"), assetItem)
                                        break
                                    }
                                }
                            }
                        }
                    }

                    normalizedEntry.startsWith("assets/") -> {
                        try {
                            // Example: assets/G/actions/A/x.png splits into parts where parts[1]
                            // is G and parts[3] is A. A rejected group excludes everything under
                            // it; inside a kept group, a listed sub-action decides for itself.
                            val assetParts = normalizedEntry.split("/")
                            if (assetParts.size >= 2) {
                                val assetsObj = originalJson.optJSONObject("assets")
                                if (assetsObj != null) {
                                    val actionNode = assetsObj.optJSONObject(assetParts[1])
                                    if (actionNode != null) {
                                        val actionNodeStatus = actionNode.optString("status", "shared")
                                        if (AnalyticsTracker.isShareable(actionNodeStatus, actionNode)) {
                                            if (assetParts.size >= 4 && "actions" == assetParts[2]) {
                                                val actionDetails = actionNode.optJSONObject("actions")
                                                val subActionNode = if (actionDetails != null) actionDetails.optJSONObject(assetParts[3]) else null
                                                if (subActionNode != null) {
                                                    val subStatus = subActionNode.optString("status", "shared")
                                                    include = AnalyticsTracker.isShareable(subStatus, subActionNode)
                                                }
                                            }
                                        } else {
                                            // A group missing from the manifest, or an exception
                                            // while checking, leaves include true, so such files
                                            // are copied.
                                            include = false
                                        }
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
                if (include) {
                    if (file.isDirectory) {
                        addFilesToZip(zos, rootDir, file, zipEntryPath, originalJson)
                    } else {
                        // Each file is streamed through an 8 KB buffer, so large images are not
                        // loaded whole into memory.
                        zos.putNextEntry(ZipEntry(zipEntryPath.replace('\\', '/')))
                        java.io.FileInputStream(file).use { inputStream ->
                            val buffer = ByteArray(8192)
                            var len: Int
                            while (inputStream.read(buffer).also { len = it } != -1) {
                                zos.write(buffer, 0, len)
                            }
                        }
                        zos.closeEntry()
                    }
                }
            }
        }

        /**
         * Reads the whole file and decodes it as UTF-8 before parsing. Throws IOException when the
         * file is missing or unreadable, and JSONException when the text is not a JSON object.
         */
        @JvmStatic
        fun readJsonFile(file: File): JSONObject {
            FileInputStream(file).use { inputStream ->
                ByteArrayOutputStream().use { outputStream ->
                    val buffer = ByteArray(8192)
                    var len: Int
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        outputStream.write(buffer, 0, len)
                    }
                    return JSONObject(String(outputStream.toByteArray(), StandardCharsets.UTF_8))
                }
            }
        }

        @JvmStatic
        fun filterSharedArray(source: JSONArray?): JSONArray {
            val out = JSONArray()
            if (source == null) return out
            for (i in 0 until source.length()) {
                val item = source.optJSONObject(i) ?: continue
                val status = item.optString("status", "shared")
                if (AnalyticsTracker.isShareable(status, item)) out.put(item)
            }
            return out
        }

        @JvmStatic
        fun isTransientError(message: String?): Boolean {
            val code = message?.trim() ?: ""
            return "bmob_token_unavailable" == code ||
                code.contains("temporarily_unavailable") ||
                code.contains("timeout")
        }

        @JvmStatic
        fun sanitizeId(raw: String?): String {
            // Every character outside letters, digits, '.', '_' and '-' becomes '_'. Example: "
            // pet 1/a " trims to "pet 1/a" and becomes "pet_1_a"; null gives "".
            return raw?.trim()?.replace(Regex("[^a-zA-Z0-9._-]"), "_") ?: ""
        }

        @JvmStatic
        fun sha256Hex(bytes: ByteArray): String {
            return try {
                val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
                val sb = StringBuilder()
                for (b in digest) sb.append(String.format(java.util.Locale.US, "%02x", b))
                sb.toString()
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * Two-step upload. The diff request lists the path, size and SHA-256 of every non-manifest
         * zip entry. The server answers with the paths it lacks, and the patch request sends only
         * those files plus the manifests as text fields. Any exception, a 404 or a non-200 code
         * yields FALLBACK.
         */
        @JvmStatic
        fun uploadIncremental(
            packageFile: File,
            groupId: String,
            petName: String,
            userId: String,
            bmobToken: String,
            phone: String
        ): IncOutcome {
            val entries = HashMap<String, ByteArray>()
            val manifests = HashMap<String, ByteArray>()
            try {
                // The whole package is unpacked into memory, so memory use grows with the size of
                // the zip.
                ZipInputStream(java.io.FileInputStream(packageFile)).use { zin ->
                    val buffer = ByteArray(8192)
                    var entry = zin.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            val name = entry.name.replace('\\', '/')
                            val baos = ByteArrayOutputStream()
                            var len = zin.read(buffer)
                            while (len > 0) {
                                baos.write(buffer, 0, len)
                                len = zin.read(buffer)
                            }
                            val data = baos.toByteArray()
                            // The three manifest names are kept apart from the files, so they
                            // never appear in the diff list and are always sent whole in the
                            // patch.
                            if (name == "co_create_manifest.json" || name == "share_manifest.json" || name == "pet.json") {
                                manifests[name] = data
                            } else {
                                entries[name] = data
                            }
                        }
                        entry = zin.nextEntry
                    }
                }

                val entriesArr = JSONArray()
                // HashMap iteration order is unspecified, so the order of files in the diff list
                // can differ between runs.
                for ((path, data) in entries) {
                    val item = JSONObject()
                    item.put("path", path)
                    item.put("size", data.size)
                    item.put("sha256", sha256Hex(data))
                    entriesArr.put(item)
                }
                val diffJson = JSONObject()
                diffJson.put("package_id", groupId)
                diffJson.put("files", entriesArr)

                val diffBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("package_id", groupId)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("bmob_session_token", bmobToken)
                    .addFormDataPart("manifest", diffJson.toString())
                com.example.jishu_yanzheng.data.AppSessionClient.applyForm(diffBuilder)
                val diffReq = Request.Builder().url("https://sync-service.example/v1/pet/share/diff")
                    .post(diffBuilder.build()).build()
                httpClient.newCall(diffReq).execute().use { resp ->
                    if (resp.code == 404) return IncOutcome.FALLBACK
                    val body = resp.body?.string().orEmpty()
                    val respJson = JSONObject(body)
                    if (respJson.optInt("code", 0) != 200) return IncOutcome.FALLBACK
                    val missing = respJson.optJSONObject("data")?.optJSONArray("missing")

                    val patchBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("package_id", groupId)
                        .addFormDataPart("user_id", userId)
                        .addFormDataPart("user_phone", phone)
                        .addFormDataPart("bmob_session_token", bmobToken)
                        .addFormDataPart("pet_name", petName)
                        .addFormDataPart("source", "app_co_create_sync")
                    // Missing paths that are blank, or not in this zip, are skipped rather than
                    // failing the patch; no missing array means no file parts at all.
                    if (missing != null) {
                        for (i in 0 until missing.length()) {
                            val path = missing.optString(i, "").trim()
                            if (path.isEmpty()) continue
                            val data = entries[path] ?: continue
                            patchBuilder.addFormDataPart(
                                "files", path,
                                RequestBody.create(octetStreamType, data)
                            )
                        }
                    }
                    for (mf in MANIFEST_FILE_NAMES) {
                        val data = manifests[mf] ?: continue
                        val field = when (mf) {
                            "co_create_manifest.json" -> "co_create_manifest"
                            "share_manifest.json" -> "share_manifest"
                            "pet.json" -> "pet_json"
                            else -> mf
                        }
                        // Manifests go as plain text fields named co_create_manifest,
                        // share_manifest and pet_json, not as file parts.
                        patchBuilder.addFormDataPart(field, String(data, StandardCharsets.UTF_8))
                    }
                    com.example.jishu_yanzheng.data.AppSessionClient.applyForm(patchBuilder)
                    val patchReq = Request.Builder().url("https://sync-service.example/v1/pet/share/patch")
                        .post(patchBuilder.build()).build()
                    httpClient.newCall(patchReq).execute().use { patchResp ->
                        if (patchResp.code == 404) return IncOutcome.FALLBACK
                        val patchBody = JSONObject(patchResp.body?.string().orEmpty())
                        if (patchBody.optInt("code", 0) == 200) return IncOutcome.SUCCESS
                        // 补丁阶段明确失败：优先判为瞬态（重试）；仅非瞬态才回落全量 multipart
                        if (isTransientError(patchBody.optString("message", ""))) return IncOutcome.RETRY
                    }
                }
                // 补丁被拒绝且非瞬态错误：回落全量
                return IncOutcome.FALLBACK
            } catch (_: Exception) {
                // 任何异常都回落全量 multipart
                return IncOutcome.FALLBACK
            }
        }

        @JvmStatic
        fun resolvePetName(petDir: File, requestedName: String?): String {
            if (requestedName != null && requestedName.trim().isNotEmpty()) return requestedName.trim()
            try {
                val petManifest = File(petDir, "pet.json")
                val json = readJsonFile(petManifest)
                val name = json.optString("name", "").trim()
                if (name.isNotEmpty()) return name
            } catch (_: Exception) {
            }
            return "AMi"
        }

        @JvmStatic
        fun writeSyncWatermark(dir: File) {
            try {
                val wmFile = File(dir, "sync_watermark.txt")
                val fos = java.io.FileWriter(wmFile)
                fos.write(System.currentTimeMillis().toString())
                fos.close()
            } catch (_: Exception) {
            }
        }
    }
}
