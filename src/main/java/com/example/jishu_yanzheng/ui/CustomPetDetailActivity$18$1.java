/*
 * Follows up the title update that CustomPetDetailActivity$18 starts: success requests a discover
 * refresh, and failure is only logged, with no message for the user.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$18$1
implements GalleryRepository.Callback<GalleryPet> {
    final CustomPetDetailActivity$18 owner;

    public CustomPetDetailActivity$18$1(CustomPetDetailActivity$18 outer) {
        this.owner = outer;
    }

    @Override
    public void onSuccess(GalleryPet entry) {
        MainActivity.requestDiscoverRefresh();
    }

    @Override
    public void onFailure(String message) {
        Log.w("CustomPetDetailActivity", "public title update deferred");
    }
}
