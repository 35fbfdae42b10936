/*
 * Applies the result of one discovery-list page request on the UI thread. Each callback carries a
 * snapshot of the epoch, account, account generation, topic scope and start time taken when the
 * request was made. Both outcomes first ask DiscoveryRefreshPolicy whether that snapshot is still
 * current. An obsolete snapshot is dropped, and a changed scope goes to
 * triggerRecoverDiscoveryScopeChange. A current success is merged into host.discoveryPets,
 * rendered, and may schedule a delayed preview poll; a current failure keeps the list and only
 * adjusts the spinner, empty state and buttons.
 */
package com.example.jishu_yanzheng.ui

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.data.GalleryPet
import com.example.jishu_yanzheng.data.GalleryRepository
import com.example.jishu_yanzheng.utils.SessionStateLogger

internal class DiscoveryPageCallback(
    private val host: MainActivity,
    private val displayEpoch: Long,
    private val displayAccount: String,
    private val topicScope: DiscoveryTopicScope,
    private val requestStartedAt: Long,
    private val displayAccountGeneration: Long,
    private val reset: Boolean,
    private val displayTopic: String,
    private val userRefresh: Boolean
) : GalleryRepository.Callback<GalleryRepository.Page> {
    override fun onSuccess(page: GalleryRepository.Page) {
        host.runOnUiThread {
            handleListSuccess(
                displayEpoch,
                displayAccount,
                topicScope,
                requestStartedAt,
                page,
                displayAccountGeneration,
                reset,
                displayTopic
            )
        }
    }

    override fun onFailure(message: String) {
        host.runOnUiThread {
            handleListFailure(displayEpoch, displayAccount, topicScope, requestStartedAt, reset, userRefresh)
        }
    }

    private fun handleListSuccess(
        epoch: Long,
        account: String,
        topicScope: DiscoveryTopicScope,
        startedAt: Long,
        page: GalleryRepository.Page,
        displayAccountGeneration: Long,
        reset: Boolean,
        displayTopic: String
    ) {
        // The policy compares the request epoch with the displayed one. It also checks that the
        // activity is alive, that the signed-in user is the requester, and what topicScope reports
        // for the current topic, generation and display epoch.
        when (
            DiscoveryRefreshPolicy.callback(
                epoch,
                host.discoveryDisplayEpoch,
                host.isFinishing.not() && host.isDestroyed.not(),
                account == UserSessionManager.getInstance().userId,
                topicScope.current(
                    host.discoveryTopicId,
                    "https://gallery.example",
                    UserSessionManager.getInstance().generation,
                    host.discoveryDisplayEpoch
                )
            )
        ) {
            DiscoveryRefreshPolicy.Callback.OBSOLETE -> return
            DiscoveryRefreshPolicy.Callback.SCOPE_CHANGED -> {
                host.clearDiscoveryLoading()
                triggerRecoverDiscoveryScopeChange(host)
                return
            }
            DiscoveryRefreshPolicy.Callback.CURRENT -> Unit
        }
        host.clearDiscoveryLoading()
        // Both timings subtract startedAt from SystemClock.elapsedRealtime, so startedAt must come
        // from that same clock.
        host.discoveryLastSuccessAtMs = SystemClock.elapsedRealtime()
        host.discoveryLastPageMillis = host.discoveryLastSuccessAtMs - startedAt
        host.discoveryReadyEpoch = epoch
        Log.i("DiscoveryLatency", "list_ready epoch=$epoch count=${page.pets.size} elapsed_ms=${host.discoveryLastSuccessAtMs - startedAt}")
        host.useDefaultDiscoveryBase()
        host.discoveryPageAccountGeneration = displayAccountGeneration
        SessionStateLogger.logEvent(host.applicationContext, "discover_pull_done", "count=${page.pets.size}")
        host.discoveryHasMore = page.hasMore
        if (reset) {
            // Bumping this epoch makes any PublicContentsCallback started before the reset discard
            // its result, because it compares its epoch against legacyDiscoveryCountsEpoch.
            host.legacyDiscoveryCountsEpoch++
            host.discoveryPets.clear()
            host.discoveryOffset = 0
        }
        // Deduplicates by shareId while keeping order. Existing pets keep their slot, a pet that
        // reappears in the page replaces its old value in place, and new ones are appended.
        // Example: list [A, B] plus page [B', C] gives [A, B', C]. After a reset, the list is just
        // the page with duplicates removed.
        val merged = LinkedHashMap<String, GalleryPet>()
        host.discoveryPets.forEach { merged[it.shareId] = it }
        page.pets.forEach { merged[it.shareId] = it }
        host.discoveryPets.clear()
        host.discoveryPets.addAll(merged.values)
        // The next request resumes from the server's offset, not from the list size.
        host.discoveryOffset = page.nextOffset
        // While a head refresh is pending the gesture time is zeroed, and the render log then
        // prints -1 for gesture_elapsed_ms.
        host.discoveryDisplayGestureAtMs = if (host.discoveryHeadRefreshPending) 0L else host.discoveryUserRefreshAtMs
        val renderStarted = SystemClock.elapsedRealtime()
        host.renderDiscoveryPets(host.discoveryPets)
        Log.i("DiscoveryLatency", "list_render epoch=$epoch elapsed_ms=${SystemClock.elapsedRealtime() - renderStarted} gesture_elapsed_ms=${if (host.discoveryDisplayGestureAtMs == 0L) -1L else SystemClock.elapsedRealtime() - host.discoveryDisplayGestureAtMs}")
        // The user-refresh timestamp is kept while a head refresh is still pending.
        if (!host.discoveryHeadRefreshPending) host.discoveryUserRefreshAtMs = 0L
        host.triggerRecordVisibleDiscoveryFrame(epoch)
        host.refreshLegacyDiscoveryContents()
        host.clearDiscoveryScrollStateAfterRefresh()
        host.discoveryRebuildPendingSeen = host.hasAnyRebuildPending(host.discoveryPets)
        // The spinner stays on while a head refresh is pending.
        if (host.swipeRefresh != null && !host.discoveryHeadRefreshPending) {
            host.swipeRefresh?.isRefreshing = false
        }
        host.btnDiscoverMore?.apply {
            text = "查看更多"
            isEnabled = true
            visibility = if (host.isDiscoverSelected && page.hasMore) View.VISIBLE else View.GONE
        }
        host.tvDiscoverEnd?.visibility =
            if (host.isDiscoverSelected && page.hasMore.not() && host.discoveryPets.isNotEmpty()) View.VISIBLE else View.GONE
        // Runs only after loading is cleared and the merged list rendered.
        host.runPendingDiscoveryRefresh()
        // Only this page's pets are checked, not the whole merged list.
        val needsPreviewRefresh = page.pets.any {
            it.displayPreview?.state == "loading"
        }
        if (needsPreviewRefresh.not()) {
            host.discoveryDisplayRefreshes = 0
        } else {
            // Previews still loading: poll again later, at most five times in a row.
            val previousRefreshes = host.discoveryDisplayRefreshes
            host.discoveryDisplayRefreshes = previousRefreshes + 1
            // Previous values 0 to 4 each schedule a poll, which gives five polls. From 5 on, the
            // counter only grows until a page with no loading previews resets it to 0.
            if (previousRefreshes < 5) {
                // The runnable carries this request's epoch, account, generation and topic so that
                // runSuccessCheck can tell whether the screen changed during the 3 000 ms delay.
                host.discoveryRefreshHandler.postDelayed(
                    MainIntentRunnable(this, epoch, account, displayAccountGeneration, displayTopic, 0), 3_000L)
            }
        }
    }

    private fun handleListFailure(
        epoch: Long,
        account: String,
        topicScope: DiscoveryTopicScope,
        startedAt: Long,
        reset: Boolean,
        userRefresh: Boolean
    ) {
        when (
            DiscoveryRefreshPolicy.callback(
                epoch,
                host.discoveryDisplayEpoch,
                host.isFinishing.not() && host.isDestroyed.not(),
                account == UserSessionManager.getInstance().userId,
                topicScope.current(
                    host.discoveryTopicId,
                    "https://gallery.example",
                    UserSessionManager.getInstance().generation,
                    host.discoveryDisplayEpoch
                )
            )
        ) {
            DiscoveryRefreshPolicy.Callback.OBSOLETE -> return
            DiscoveryRefreshPolicy.Callback.SCOPE_CHANGED -> {
                host.clearDiscoveryLoading()
                triggerRecoverDiscoveryScopeChange(host)
                return
            }
            DiscoveryRefreshPolicy.Callback.CURRENT -> Unit
        }
        // The list, offset and hasMore are left untouched, so pets loaded earlier stay on screen.
        host.clearDiscoveryLoading()
        Log.i("DiscoveryLatency", "list_failed epoch=$epoch elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
        if (reset) host.clearDiscoveryScrollStateAfterRefresh()
        if (host.swipeRefresh != null && !host.discoveryHeadRefreshPending) {
            host.swipeRefresh?.isRefreshing = false
        }
        if (!host.discoveryHeadRefreshPending) {
            host.discoveryUserRefreshAtMs = 0L
        }
        // A toast appears only when a user-started refresh fails over content already shown. An
        // empty list gets the retry state below instead.
        if (userRefresh && host.discoveryPets.isNotEmpty()) {
            Toast.makeText(host, "刷新失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
        if (host.discoveryPets.isEmpty()) {
            host.discoverGrid.removeAllViews()
            host.discoverGrid.visibility = View.GONE
            host.tvDiscoverState.visibility = View.VISIBLE
            host.tvDiscoverState.text = "暂时没有加载成功，点击重试"
            host.tvDiscoverState.setOnClickListener(NavigationClickListener(this, 1))
        }
        // The more button becomes a reload button, shown only when there is a list to extend.
        host.btnDiscoverMore?.apply {
            text = "重新加载"
            isEnabled = true
            visibility = if (host.isDiscoverSelected && host.discoveryPets.isNotEmpty()) View.VISIBLE else View.GONE
        }
        host.runPendingDiscoveryRefresh()
    }

    /** The preview poll (MainIntentRunnable 0), three seconds after a page with loading previews. */
    fun runSuccessCheck(epoch: Long, account: String, displayAccountGeneration: Long, displayTopic: String) {
        // The staleness checks are repeated by hand here rather than through
        // DiscoveryRefreshPolicy. Any change of epoch, tab, topic, account or generation, or a
        // finishing activity, drops the poll silently.
        if (epoch == host.discoveryDisplayEpoch &&
            host.isDiscoverSelected &&
            !host.isFinishing &&
            !host.isDestroyed &&
            displayTopic == host.discoveryTopicId &&
            displayAccountGeneration == UserSessionManager.getInstance().generation &&
            account == UserSessionManager.getInstance().userId
        ) {
            host.refreshDiscoveryDisplayPreviews()
        }
    }

    /** "点击重试" on the empty list (NavigationClickListener 1). */
    @Suppress("UNUSED_PARAMETER")
    fun runRetryClick(view: View) {
        host.loadCurrentUserDiscoveryPets(true)
    }
}
