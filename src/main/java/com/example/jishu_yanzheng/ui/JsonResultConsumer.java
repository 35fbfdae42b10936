/*
 * Consumer that routes each accepted value to a CustomPetDetailActivity handler. Mode 0 applies a
 * JSONObject to publication options, and any other mode passes a resource change item to the
 * activity.
 */
package com.example.jishu_yanzheng.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonResultConsumer implements Consumer {
    public final int mode;
    /**
     * A PublicationOptions for mode 0 and the activity otherwise; both owner and value are cast on
     * each accept, so wrong types fail only when a value arrives.
     */
    public final Object owner;

    public JsonResultConsumer(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                CustomPetDetailActivity.applyPublicationOptions((PetInteractionPreviewSheet.PublicationOptions) owner, (JSONObject) value);
                return;
            default:
                CustomPetDetailActivity.onResourceChangeItem((CustomPetDetailActivity) owner, (PublicationResourceChanges.Item) value);
                return;
        }
    }
}
