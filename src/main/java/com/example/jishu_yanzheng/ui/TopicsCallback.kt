/*
 * Applies the discovery topic list on the UI thread. A reply counts only if its request number
 * still equals host.discoveryTopicsRequest and the activity is alive. Loading is then cleared, and
 * the data is applied only if the session generation is unchanged since the request. Success
 * replaces the topic list and failure empties it; both reset the selected topic when it no longer
 * fits, then re-render.
 */
package com.example.jishu_yanzheng.ui

import android.os.SystemClock
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.data.GalleryRepository
import com.example.jishu_yanzheng.data.GalleryTopic

internal class TopicsCallback(
    private val host: MainActivity,
    private val request: Long,
    private val generation: Long
) : GalleryRepository.Callback<@JvmSuppressWildcards List<GalleryTopic>> {
    override fun onSuccess(topics: List<GalleryTopic>) {
        host.runOnUiThread {
            applyTopics(request, generation, topics)
        }
    }

    override fun onFailure(message: String) {
        host.runOnUiThread { handleFailure(request, generation) }
    }

    private fun handleFailure(request: Long, generation: Long) {
        if (request != host.discoveryTopicsRequest || host.isFinishing || host.isDestroyed) return
        // Loading is cleared before the generation check, so a reply from an older session still
        // ends the loading state.
        host.clearDiscoveryTopicsLoading()
        if (generation != UserSessionManager.getInstance().generation) return
        host.discoveryTopicsSuccessAtMs = 0L
        host.discoveryTopics.clear()
        if (host.discoveryTopicId.isNotEmpty()) host.resetDiscoveryTopic()
        host.renderDiscoveryTopics()
    }

    fun applyTopics(request: Long, generation: Long, topics: List<GalleryTopic>) {
        if (request != host.discoveryTopicsRequest || host.isFinishing || host.isDestroyed) return
        host.clearDiscoveryTopicsLoading()
        if (generation != UserSessionManager.getInstance().generation) return
        host.discoveryTopicsSuccessAtMs = SystemClock.elapsedRealtime()
        host.discoveryTopics.clear()
        host.discoveryTopics.addAll(topics)
        // An empty id means no topic is selected and always stays valid. Example: selected "t2"
        // with reply [t1, t3] resets the selection.
        val valid = host.discoveryTopicId.isEmpty() || topics.any { it.id == host.discoveryTopicId }
        if (!valid) host.resetDiscoveryTopic()
        host.renderDiscoveryTopics()
    }
}
