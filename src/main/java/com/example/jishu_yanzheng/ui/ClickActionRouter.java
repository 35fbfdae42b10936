/*
 * Routes a view click to one of fifteen static handlers in several screens. The mode chosen at
 * construction decides which handler runs. The three Object slots carry whatever that handler
 * needs, and each case casts them to its own types. A slot of the wrong type surfaces only as a
 * ClassCastException on click, so the mode and the slot contents have to be set together.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.OfficialMessageClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;


import java.io.File;

public final class ClickActionRouter implements View.OnClickListener {
   /**
    * Usually the owning activity, adapter or fragment. In mode 5 it is instead the EditText being
    * confirmed.
    */
   public final Object target;
   public final Object argument;
   public final Object extra;
   public final int mode;
   public ClickActionRouter(Object target, Object argument, Object extra, int mode) {
      this.target = target;
      this.argument = argument;
      this.extra = extra;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      // Modes 0 through 13 each have their own case. Any other value reaches markReadAndOpen.
      switch(mode) {
         case 0:
            AppSelectActivity.AppAdapter.onItemSelected((AppSelectActivity.AppAdapter) target, (AppSelectActivity.AppItem) argument, (AppSelectActivity.AppAdapter.VH) extra, view);
            return;
         case 1:
            DiscoveryDisplayPreviewDialogs.showPreview((DiscoveryDisplayPreviewDialogs) target, (View) argument, (View) extra, view);
            return;
         case 2:
            MainActivity.onPetThumbClick((MainActivity) target, (MainActivity.PetThumbItem) argument, (PetSettings) extra, view);
            return;
         case 3:
            // This case expects the framework android.app.AlertDialog.
            MainActivity.onShareLinkImportClick((MainActivity) target, (AlertDialog) argument, (MainActivity.ShareLinkInfo) extra, view);
            return;
         case 4:
            // Unlike modes 3, 9 and 13, the dialog here is the androidx AlertDialog. Passing the
            // framework dialog fails the cast.
            CustomPetActivity.dispatchRedeemCodeDialogClick((CustomPetActivity) target, (EditText) argument, (androidx.appcompat.app.AlertDialog) extra, view);
            return;
         case 5:
            // The only case whose target is not a screen. It passes the EditText plus two strings.
            CustomPetDetailActivity.onEditFieldConfirm((EditText) target, (String) argument, (String) extra, view);
            return;
         case 6:
            CustomPetDetailActivity.onFileActionClick((CustomPetDetailActivity) target, (File) argument, (File) extra, view);
            return;
         case 7:
            CustomPetDetailActivity.onTextActionClick((CustomPetDetailActivity) target, (String) argument, (String) extra, view);
            return;
         case 8:
            CustomPetDetailActivity.onFileRowClick((CustomPetDetailActivity) target, (File) argument, (LinearLayout) extra, view);
            return;
         case 9:
            CustomPetDetailActivity.onDialogActionClick((CustomPetDetailActivity) target, (AlertDialog) argument, (Runnable) extra, view);
            return;
         case 10:
            CustomPetDetailActivity.onShareClick((CustomPetDetailActivity) target, (String) argument, (File) extra, view);
            return;
         case 11:
            EditProfileBottomSheetFragment.onConfirmClicked((EditProfileBottomSheetFragment) target, (TextInputEditText) argument, (TextInputLayout) extra, view);
            return;
         case 12:
            LoginActivity.onSendResetCodeClick((LoginActivity) target, (TextInputEditText) argument, (MaterialButton) extra, view);
            return;
         case 13:
            MainActivity.runChatDialogAction((MainActivity) target, (EditText) argument, (AlertDialog) extra, view);
            return;
         default:
            // Every unlisted mode lands here, so target must be a MessageCenterActivity and
            // argument an OfficialMessageClient.Message.
            MessageCenterActivity.markReadAndOpen((MessageCenterActivity) target, (OfficialMessageClient.Message) argument, (View) extra, view);
      }
   }
}
