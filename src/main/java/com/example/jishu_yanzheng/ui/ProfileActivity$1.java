/*
 * Glide bitmap target that passes a decoded image, together with the MyUser captured at
 * construction, to the host's uploadAvatar. If decoding fails, it clears the host's
 * avatarUploading flag so another pick is allowed, and shows a toast.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.jishu_yanzheng.data.MyUser;

class ProfileActivity$1 extends CustomTarget<Bitmap> {
    final ProfileActivity host;
    final MyUser user;

    public ProfileActivity$1(ProfileActivity host, MyUser myUser) {
        this.host = host;
        this.user = myUser;
    }

    @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        host.uploadAvatar(resource, user);
    }
    @Override public void onLoadCleared(Drawable placeholder) {}
    @Override public void onLoadFailed(Drawable errorDrawable) {
        host.avatarUploading = false;
        Toast.makeText(host, "无法读取这张图片", Toast.LENGTH_SHORT).show();
    }
}
