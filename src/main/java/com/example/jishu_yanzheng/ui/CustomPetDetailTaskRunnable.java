/*
 * Defers a call on CustomPetDetailActivity$37$1$1 with the stored string: kind 0 runs
 * applySuccess, any other kind runs applyFailure, and each receives the stored owner.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetDetailTaskRunnable
implements Runnable {
  public final CustomPetDetailActivity$37$1$1 owner;

  public final String value;

  public final int kind;

  public CustomPetDetailTaskRunnable(CustomPetDetailActivity$37$1$1 owner, String value, int type) {
      this.kind = type;
    this.owner = owner;
    this.value = value;
  }

  public final void run() {
  	switch (this.kind) {
  		case 0:
  			CustomPetDetailActivity$37$1$1.applySuccess(owner, value);

  		break;

	default:
		CustomPetDetailActivity$37$1$1.applyFailure(owner, value);

  		break;
  	}

  	
  }
}
