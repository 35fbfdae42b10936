/*
 * Routes one save callback from the profile edit bottom sheet to one of five static
 * AccountSecurityActivity handlers, chosen by the kind fixed at construction; each handler
 * receives the stored activity and the saved string.
 */
package com.example.jishu_yanzheng.ui;

public final class AccountSecuritySaveListener
implements EditProfileBottomSheetFragment.OnSaveListener {
  public final AccountSecurityActivity activity;

  public final int kind;

  public AccountSecuritySaveListener(AccountSecurityActivity activity, int type) {    this.kind = type;
    this.activity = activity;
  }

  public final void onSave(String value) {
  	// Any kind outside 0 to 3 falls to default and calls onPasswordSaved; where default sits among
  	// the cases does not affect which case is chosen.
  	switch (this.kind) {
  		case 3:
  			AccountSecurityActivity.onNicknameSaved(activity, value);

  		break;
  		case 0:
  			AccountSecurityActivity.onPasswordChanged(activity, value);

  		break;
  		case 2:
			AccountSecurityActivity.onAvatarSaved(activity, value);

  		break;
  		default:
  			AccountSecurityActivity.onPasswordSaved(activity, value);

  		break;
  		case 1:
  			AccountSecurityActivity.onSignatureSaved(activity, value);

  		break;
  	}
  	
  }
}
