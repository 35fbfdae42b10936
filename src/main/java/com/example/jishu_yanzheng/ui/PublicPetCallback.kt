/*
 * Loads one publicly shared pet and, on the UI thread, either opens its detail view or shows a
 * long toast when it can't be fetched. Both paths do nothing once the activity is finishing or
 * destroyed.
 */
package com.example.jishu_yanzheng.ui

import android.widget.Toast
import com.example.jishu_yanzheng.data.GalleryPet
import com.example.jishu_yanzheng.data.GalleryRepository

internal class PublicPetCallback(
    private val host: MainActivity
) : GalleryRepository.Callback<GalleryPet> {
    override fun onSuccess(pet: GalleryPet) {
        host.runOnUiThread { renderPet(pet) }
    }

    override fun onFailure(message: String) {
        host.runOnUiThread(::showUnavailableNotice)
    }

    fun renderPet(pet: GalleryPet) {
        if (host.isFinishing || host.isDestroyed) return
        runOpenDiscoveryPetDetail(host, pet)
    }

    fun showUnavailableNotice() {
        if (host.isFinishing || host.isDestroyed) return
        Toast.makeText(host, "公开分享暂不可用或已撤下", Toast.LENGTH_LONG).show()
    }
}
