/*
 * Forwards a click to one of seventeen static handlers spread over several screens, passing a
 * captured target, one captured argument and the clicked view. Both stored values are Objects, and
 * onClick casts them to the types the chosen mode expects. A target or argument that does not
 * match its mode makes the click throw ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

/** Forwards a click with a target and one argument to the handler picked by mode. */
public final class DispatchClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Usually the owning activity, sheet, dialog or row. In mode 9 it is an AlertDialog, and in
     * mode 11 it is an EditText.
     */
    public final Object target;
    /**
     * Its type varies with mode. For example, it is a File for mode 14, a String[] for mode 11 and
     * a Runnable for mode 8.
     */
    public final Object argument;

    /**
     * The argument order puts mode between target and argument.
     */
    public DispatchClickListener(Object target, int mode, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                GalleryPetDetailActivity.onPublicationAppearanceClick((GalleryPetDetailActivity) target,
                        (GalleryPublicationPreview.Appearance) argument, view);
                break;
            case 1:
                GalleryPetDetailActivity.onPublicationClipClick((GalleryPetDetailActivity) target,
                        (GalleryPublicationPreview.Clip) argument, view);
                break;
            case 2:
                GalleryPetDetailActivity.onExpressionClick((GalleryPetDetailActivity) target,
                        (GalleryPublicationPreview.Expression) argument, view);
                break;
            case 3:
                MainActivity.forwardDiscoveryCardClick((MainActivity) target,
                        (MainActivity.DiscoveryHolder) argument, view);
                break;
            case 4:
                PetInteractionPreviewSheet.showMoreMenu((PetInteractionPreviewSheet) target,
                        (ImageButton) argument, view);
                break;
            case 5:
                PetInteractionPreviewSheet.selectAppearance((PetInteractionPreviewSheet) target,
                        (InteractionPreviewState.Appearance) argument, view);
                break;
            case 6:
                PetInteractionPreviewSheet.selectCover((PetInteractionPreviewSheet) target,
                    (PetInteractionPreviewSheet.CoverCandidate) argument, view);
                break;
            case 7:
                PetInteractionPreviewSheet.onResourceClicked((PetInteractionPreviewSheet) target,
                    (PublicationResourceChanges.Item) argument, view);
                break;
            // The target here is a TopicRow rather than a screen, and the argument is a Runnable
            // handed on to it.
            case 8:
                PublicationTopicDialog.TopicRow.onLinkClicked((PublicationTopicDialog.TopicRow) target,
                (Runnable) argument, view);
                break;
            case 9:
                StickerAssetSheet.onMakeAnimateClick((AlertDialog) target,
                        (StickerAssetSheet.Callbacks) argument, view);
                break;
            case 10:
                TopicManagementDialog.onEditDismissClick((TopicManagementDialog) target,
                        (AlertDialog) argument, view);
                break;
            // Neither value is an activity here; an EditText and an array of strings are passed
            // straight through.
            case 11:
                CustomPetDetailActivity.onTextOptionClick((EditText) target,
                        (String[]) argument, view);
                break;
            case 12:
                CustomPetDetailActivity.onTextViewClick((CustomPetDetailActivity) target, (TextView) argument, view);
                break;
            case 13:
                MainActivity.runDiscoveryTopicAction((MainActivity) target, (String) argument, view);
                break;
            case 14:
                MainActivity.onPetGridItemClick((MainActivity) target, (File) argument, view);
                break;
            case 15:
                ProfileActivity.onAboutClicked((ProfileActivity) target, (String) argument, view);
                break;
            // Reached by mode 16 and by any value outside 0 to 15, so both values are then cast
            // for the ProfileActivity update handler.
            default:
                ProfileActivity.onCheckUpdateButtonClicked((ProfileActivity) target,
                        (AlertDialog) argument, view);
        }
    }
}
