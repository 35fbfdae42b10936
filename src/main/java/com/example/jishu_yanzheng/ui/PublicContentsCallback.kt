/*
 * Stores the public contents fetched for one discovery pet and asks the adapter to redraw that
 * pet's entry. Every reply, success or failure, removes the token from
 * host.legacyDiscoveryCountsPending. A success is kept only if the counts epoch, tab, lifecycle
 * and account still match, and the pet is still listed with its preview declined.
 */
package com.example.jishu_yanzheng.ui

import androidx.lifecycle.Lifecycle
import com.example.jishu_yanzheng.config.UserSessionManager
import com.example.jishu_yanzheng.data.GalleryPet
import com.example.jishu_yanzheng.data.GalleryPublicContents
import com.example.jishu_yanzheng.data.GalleryRepository

internal class PublicContentsCallback(
    private val host: MainActivity,
    private val token: String,
    private val epoch: Long,
    private val account: String,
    private val key: String,
    private val pet: GalleryPet
) : GalleryRepository.Callback<GalleryPublicContents> {
    override fun onSuccess(contents: GalleryPublicContents) {
        host.runOnUiThread {
            applyPublicContents(token, epoch, account, key, contents, pet)
        }
    }

    override fun onFailure(message: String) {
        host.runOnUiThread { removeFailedKey(token) }
    }

    private fun applyPublicContents(
        token: String,
        epoch: Long,
        account: String,
        key: String,
        contents: GalleryPublicContents,
        pet: GalleryPet
    ) {
        // The token is removed before any check, so a reply that is then dropped still frees it.
        host.legacyDiscoveryCountsPending.remove(token)
        if (epoch != host.legacyDiscoveryCountsEpoch ||
            !host.isDiscoverSelected ||
            host.isFinishing ||
            host.isDestroyed ||
            !host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            account != UserSessionManager.getInstance().userId
        ) return
        // The key must still belong to a current pet whose preview was declined; otherwise the
        // contents are discarded.
        val stillVisible = host.discoveryPets.any {
            it.displayPreviewDeclined && key == host.legacyDiscoveryKey(it)
        }
        if (!stillVisible) return
        host.legacyDiscoveryCounts[key] = contents
        // Records which counts epoch these contents were read in.
        host.legacyDiscoveryCountsRead[key] = epoch
        host.discoveryAdapter?.updatePublicContents(pet.shareId)
    }

    fun removeFailedKey(key: String) {
        host.legacyDiscoveryCountsPending.remove(key)
    }
}
