/*
 * Publish callback for the interaction preview sheet. It captures the detail screen's publication
 * context when it is built. On publish, it hands that context, together with the sheet's preview
 * state and publish result, to CustomPetDetailActivity.handlePreviewPublish.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

@SuppressWarnings("ALL")
public final class PublishHandler implements PetInteractionPreviewSheet.OnPublish {
            public final CustomPetDetailActivity activity;
            public final PetInteractionPreviewSheet.PublicationOptions options;
            public final PetRecord config;
            public final int index;
            public final String caption;
            /**
             * Stored from the constructor's isPrivate argument.
             */
            public final boolean privateFlag;
            public final PublicationSubmissionTracker.Task task;
            /**
             * Has the same name as publish's result parameter, so the call must read this.result
             * to pass the catalog result and not the sheet's publish result.
             */
            public final PublicationResourceCatalog.Result result;

            @Override
    public final void publish(InteractionPreviewState state, PetInteractionPreviewSheet.PublishResult result) {
                // The eight captured fields are passed first, followed by the sheet's state and
                // result.
                CustomPetDetailActivity.handlePreviewPublish(activity,
                        options,
                        config,
                        index,
                        caption,
                        privateFlag,
                        task,
                        this.result,
                        state,
                        result);
            }

    public PublishHandler(CustomPetDetailActivity activity, PetInteractionPreviewSheet.PublicationOptions options, PetRecord config, int index, String caption, boolean isPrivate, PublicationSubmissionTracker.Task task, PublicationResourceCatalog.Result result) {
        this.activity = activity;
        this.options = options;
        this.config = config;
        this.index = index;
        this.caption = caption;
        this.privateFlag = isPrivate;
        this.task = task;
        this.result = result;
    }
}
