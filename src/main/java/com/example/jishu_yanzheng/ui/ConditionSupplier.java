/*
 * Answers a yes-or-no question for a caller that wants a BooleanSupplier by delegating to one of
 * two static checks, selected by kind.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ConditionSupplier
implements BooleanSupplier {
    public final Object owner;
    public final Object argument;
    public final int kind;

    /**
     * Kind is the middle parameter. For kind 0, getAsBoolean casts owner and argument to an
     * AtomicBoolean and a String. For any other kind, it casts them to a MainActivity and a
     * cover-generation session.
     */
    public ConditionSupplier(Object object, int n, Object object2) {
        this.kind = n;
        this.owner = object;
        this.argument = object2;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0: {
                AtomicBoolean atomicBoolean = (AtomicBoolean)this.owner;
                String string = (String)this.argument;
                return GalleryPetDetailActivity.shouldCancelExport(atomicBoolean, string);
            }
            default: 
        }
        MainActivity mainActivity = (MainActivity)this.owner;
        CoverGenerationClient.Session session = (CoverGenerationClient.Session)this.argument;
        return MainActivity.handleMoreTopicsSession(mainActivity, session);
    }
}
