/*
 * Captures which pet should be played and for which account, validates it, and serialises it to
 * JSON so it can be restored later. capture reads the current settings and session snapshot,
 * restore reads saved JSON, and both pass through create, which checks that the pet's files or
 * built-in id still exist. Both read the session while holding its monitor, so the account and the
 * pet choice come from one consistent snapshot. The two static predicates decide from a reason
 * string whether a start must bind a selection and whether a close keeps it.
 */
package com.example.jishu_yanzheng.pet;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class PlaybackPetSelection {
    /**
     * For built-in pets packageDir and imagePath are empty strings; for a custom pet petId is the
     * identity resolved from the package folder, while currentId keeps the settings value.
     */
    public final String owner, petId, currentId, packageDir, imagePath;
    public final boolean custom;
    private final PetRecord account;
    private PlaybackPetSelection(String owner, String petId, String currentId,
            String packageDir, String imagePath, boolean custom, PetRecord account) {
        this.owner = owner; this.petId = petId; this.currentId = currentId;
        this.packageDir = packageDir; this.imagePath = imagePath;
        this.custom = custom; this.account = account;
    }

    /**
     * Throws IOException with playback_account_missing when no session exists; resource problems
     * come from create.
     */
    public static PlaybackPetSelection capture(Context context) throws Exception {
        PetSettings settings = PetSettings.getInstance(context);
        UserSessionManager session = UserSessionManager.getInstance();
        synchronized (session) {
            PetRecord account = session.getSessionSnapshot();
            if (account == null) throw new IOException("playback_account_missing");
            return create(account, settings.getCurrentPetId(),
                    settings.getCustomPetPackageDir(), settings.getCustomPetImagePath(),
                    settings.isCustomPetEnabled(), null);
        }
    }

    private static PlaybackPetSelection create(PetRecord account, String currentId,
            String packageDir, String imagePath, boolean enabled, String expectedPetId)
            throws Exception {
        // Only the exact id custom_local_pet selects the custom path; any other id must match a
        // built-in character.
        boolean custom = "custom_local_pet".equals(currentId);
        String dir = "", image = "", petId;
        if (custom) {
            // The custom pet must be enabled and both paths must exist on disk as a folder and a
            // file, otherwise playback_resources_missing is thrown.
            if (!enabled || packageDir == null || imagePath == null
                    || !new File(packageDir).isDirectory() || !new File(imagePath).isFile()) {
                throw new IOException("playback_resources_missing");
            }
            // An empty resolved identity counts as missing and throws playback_identity_missing.
            petId = PetIdentity.resolve(new File(packageDir), "");
            if (petId.isEmpty()) throw new IOException("playback_identity_missing");
            dir = packageDir;
            image = imagePath;
        } else {
            boolean known = false;
            for (PetCharacter pet : PetRepository.getAllPets()) {
                if (pet.getId().equals(currentId)) known = true;
            }
            if (!known) throw new IOException("playback_builtin_unknown");
            petId = currentId;
        }
        // Only restore passes an expected id; if the folder now resolves to a different pet, the
        // saved selection is rejected with playback_identity_changed.
        if (expectedPetId != null && !expectedPetId.equals(petId)) {
            throw new IOException("playback_identity_changed");
        }
        return new PlaybackPetSelection(account.name, petId, currentId, dir, image, custom, account);
    }

    /** Decide whether this entry must bind an already selected pet. */
    public static boolean requestsSelection(String selectedPetId, String reason,
            boolean forceSelection) {
        // A non-empty selected id means the pet is already bound, so no selection is requested
        // whatever the reason.
        if (selectedPetId != null && !selectedPetId.isEmpty()) return false;
        // Example: with no selected id, reason main_summon returns true, an unlisted reason
        // returns false unless forceSelection is set, and a null or empty reason always returns
        // true.
        return forceSelection || reason == null || reason.isEmpty()
                || "explicit_selection".equals(reason)
                || "detail_summon_button".equals(reason)
                || "auto_after_create".equals(reason)
                || "main_summon".equals(reason)
                || "main_summon_button".equals(reason)
                || "main_long_press_summon".equals(reason);
    }

    public static PlaybackPetSelection restore(Context context, String json) throws Exception {
        // Empty JSON or a different owner yields null rather than an exception; malformed JSON or
        // missing keys make JSONObject throw.
        if (json == null || json.isEmpty()) return null;
        // Called only for its side effect of initialising the settings singleton; the saved values
        // are used instead of the current settings.
        PetSettings.getInstance(context);
        UserSessionManager session = UserSessionManager.getInstance();
        synchronized (session) {
            PetRecord account = session.getSessionSnapshot();
            JSONObject object = new JSONObject(json);
            if (account == null || !account.name.equals(object.getString("owner"))) return null;
            return create(account, object.getString("current"), object.getString("dir"),
                    object.getString("image"), object.getBoolean("custom"),
                    object.getString("pet"));
        }
    }

    /**
     * Whether a completed close should retain the selected playback target.
     */
    public static boolean retainAfterClose(String reason, boolean hasUnfinishedStart) {
        // Nothing is retained unless a start is still unfinished; then a null or empty reason,
        // switch_pet or service_destroy keeps it.
        if (!hasUnfinishedStart) return false;
        return reason == null
                || reason.isEmpty()
                || "switch_pet".equals(reason)
                || "service_destroy".equals(reason);
    }

    /**
     * The keys match those read by restore, so encode followed by restore rebuilds the selection
     * after create re-validates it.
     */
    public String encode() throws Exception {
        return new JSONObject().put("owner", owner).put("pet", petId)
                .put("current", currentId).put("dir", packageDir)
                .put("image", imagePath).put("custom", custom).toString();
    }

    public boolean isCurrentAccount() {
        return UserSessionManager.getInstance().isCurrentAccount(account);
    }
}
