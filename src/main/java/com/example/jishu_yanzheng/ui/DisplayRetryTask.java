/*
 * Packages a receiver, an int index and a payload as a Runnable, and on run() hands them to one of
 * seven static methods chosen by variant. The payload is typed Object and cast per variant to a
 * BooleanSupplier, String, List or GalleryTopic.Selection. The receiver and payload given must
 * therefore match the types that variant expects, or run() throws ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.GalleryTopic;

import java.util.List;
import java.util.function.BooleanSupplier;

public final class DisplayRetryTask implements Runnable {
    // Selects which handler run() forwards to.
    public final int variant;
    public final Object receiver;
    public final Object payload;
    public final int index;

    /**
     * Always builds variant 0, where the payload is the BooleanSupplier and the receiver a
     * GalleryPetDetailActivity$5.
     */
    public DisplayRetryTask(GalleryPetDetailActivity$5 callback, BooleanSupplier booleanSupplier, int index) {
        this.variant = 0;
        this.receiver = callback;
        this.payload = booleanSupplier;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                GalleryPetDetailActivity$5.runIfCurrent((GalleryPetDetailActivity$5) this.receiver, (BooleanSupplier) this.payload, this.index);
                return;
            case 1:
                // Variants 1 and 6 expect a String payload, 2 and 5 a List, and 3 and 4 a
                // GalleryTopic.Selection.
                PublicationTopicDialog.showFailure((PublicationTopicDialog) this.receiver, this.index, (String) this.payload);
                return;
            case 2:
                PublicationTopicDialog.onListLoaded((PublicationTopicDialog) this.receiver, this.index, (List) this.payload);
                return;
            case 3:
                PublicationTopicDialog.onSelectionLoaded((PublicationTopicDialog) this.receiver, this.index, (GalleryTopic.Selection) this.payload);
                return;
            case 4:
                PublicationTopicDialog.TopicRow.onSelectionResult((PublicationTopicDialog.TopicRow) this.receiver, this.index, (GalleryTopic.Selection) this.payload);
                return;
            case 5:
                TopicManagementDialog.onTopicListLoaded((TopicManagementDialog) this.receiver, this.index, (List) this.payload);
                return;
            default:
                TopicManagementDialog.onTopicListFailed((TopicManagementDialog) this.receiver, this.index, (String) this.payload);
                return;
        }
    }

    /**
     * Accepts any variant. Unlike the first constructor, the index comes before the variant and
     * the payload comes last.
     */
    public DisplayRetryTask(Object receiver, int index, int variant, Object payload) {
        this.variant = variant;
        this.receiver = receiver;
        this.index = index;
        this.payload = payload;
    }
}
