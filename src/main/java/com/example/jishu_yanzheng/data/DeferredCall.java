/*
 * Packages six arguments and a selector so that a later run() makes one of two static calls: kind
 * 0 starts an account profile request, and any other kind publishes a pet through the gallery
 * repository. Arguments are stored untyped and cast back at run time, so each slot must hold the
 * type its target expects.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;

import okhttp3.Request;

public final class DeferredCall implements Runnable {
    // Selects which deferred call run() dispatches to.
    public final int kind;
    /**
     * The type each slot holds depends on kind; for kind 0 the six slots carry session, record,
     * cache, request, file and callback, in that order.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    public DeferredCall(Object first,
                Object second,
                Object third,
                Object fourth,
                Object fifth,
                Object sixth,
                int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public void run() {
        // Only 0 is tested, so every other value, negative ones included, falls through to the
        // publish call.
        switch (kind) {
            case 0:
                AccountProfileClient.startRequest(
                        (UserSessionManager)first,
                        (PetRecord)second,
                        (AccountProfileCache)third,
                        (Request)fourth,
                        (File)fifth,
                        (AccountProfileClient.Callback)sixth);
                break;
            default:
                GalleryRepository.publishPetNow(
                        (String)first,
                        (String)second,
                        (String)third,
                        (String)fourth,
                        (Context)fifth,
                        (GalleryRepository.Callback)sixth);
                break;
        }
    }
}
