package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.jishu_yanzheng.data.MyUser;

/**
 * Glide target that hands a decoded bitmap to uploadAvatar for the given user. On a failed load no
 * upload will start, so it clears avatarUploading itself.
 */
class ProfileActivity$1 extends CustomTarget<Bitmap> {
    final ProfileActivity this$0;
    final MyUser val$user;

    public ProfileActivity$1(ProfileActivity this$0, MyUser myUser) {
        this.this$0 = this$0;
        val$user = myUser;
    }

    @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        this$0.uploadAvatar(resource, val$user);
    }
    @Override public void onLoadCleared(Drawable placeholder) {}
    @Override public void onLoadFailed(Drawable errorDrawable) {
        this$0.avatarUploading = false;
        Toast.makeText(this$0, "无法读取这张图片", Toast.LENGTH_SHORT).show();
    }
}
