/*
 * Reports the outcome of saving one appearance's playback settings to the account. Every callback
 * posts to the activity's main handler. On success, the response's revision is recorded for the
 * appearance; on failure or conflict, a long toast says the settings were kept on the device. Both
 * actions happen only while the session still matches the record and the activity's identity is
 * unchanged.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;

import org.json.JSONObject;

class CustomPetDetailActivity$14 implements AccountPlaybackClient.Callback {
    final CustomPetDetailActivity owner;
    final PetRecord account;
    final String identity;
    final String appearance;

    public CustomPetDetailActivity$14(
            CustomPetDetailActivity customPetDetailActivity,
            PetRecord petRecord,
            String identity,
            String appearance) {
        this.owner = customPetDetailActivity;
        this.account = petRecord;
        this.identity = identity;
        this.appearance = appearance;
    }

    public static void forwardNotifyRetained(CustomPetDetailActivity$14 callback, PetRecord petRecord,
            String expectedIdentity, String message) {
        callback.showRetainedMessage(petRecord, expectedIdentity, message);
    }

    public static void forwardRevisionSuccess(CustomPetDetailActivity$14 callback, PetRecord petRecord,
            String expectedIdentity, String appearanceId, JSONObject response) {
        callback.recordRevision(petRecord, expectedIdentity, appearanceId, response);
    }

    private void showRetainedMessage(PetRecord petRecord, String expectedIdentity, String message) {
        if (UserSessionManager.getInstance().matchesSession(petRecord)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))) {
            Toast.makeText(this.owner, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites the remembered revision outright; optLong gives 0 when revision is absent, which
     * then replaces any higher value.
     */
    private void recordRevision(
            PetRecord petRecord, String expectedIdentity, String appearanceId, JSONObject response) {
        if (UserSessionManager.getInstance().matchesSession(petRecord)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))) {
            CustomPetDetailActivity.playbackRevisions(this.owner).put(appearanceId, response.optLong("revision"));
        }
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onSuccess(JSONObject response) {
        CustomPetDetailActivity.mainHandler(this.owner)
                .post(new MultiTaskRunnable(this, this.account, this.identity, this.appearance, response, 1));
    }

    private void notifyRetained(String message) {
        CustomPetDetailActivity.mainHandler(this.owner)
                .post(new DeferredActionRunnable(0, this, this.account, message, this.identity));
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onFailure(String reason) {
        // The failure message says the settings stay on the device and can be saved again once
        // online.
        notifyRetained("播放设置已保留在本机，联网后可再次保存同步");
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onConflict(JSONObject payload, JSONObject conflictPayload) {
        // The conflict message says another device also changed the settings and asks the user to
        // reopen and check.
        notifyRetained("播放设置已保留在本机，另一台设备也有修改，请重新打开核对");
    }
}
