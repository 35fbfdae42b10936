/*
 * Adapts a raw Consumer to a CustomPetDetailActivity handler: accept casts its argument to
 * InteractionPreviewState and passes it with a stored activity, pet record, int and string.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

public final class PetStateConsumer implements java.util.function.Consumer {
    public final CustomPetDetailActivity activity;
    public final PetRecord record;
    public final int value;
    public final String text;

    public PetStateConsumer(int n, PetRecord petRecord, CustomPetDetailActivity activity, String string) {
        this.activity = activity;
        this.record = petRecord;
        this.value = n;
        this.text = string;
    }

    /**
     * An argument of any other type throws ClassCastException here; null passes the cast.
     */
    @Override
    public final void accept(Object obj) {
        CustomPetDetailActivity.applyInteractionState(this.activity, this.record, this.value, this.text, (InteractionPreviewState)obj);
    }
}
