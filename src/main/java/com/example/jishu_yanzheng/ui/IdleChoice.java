/*
 * Reads a stored idle-animation choice and checks that it belongs to the given account, pet and
 * appearance. A null record means DEFAULT and a JSON-null action_id means NONE. A string action_id
 * becomes ACTION once AssetIds.requireServerId accepts it. A scope mismatch or wrong value type
 * throws IOException with a code.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.IOException;

import org.json.JSONObject;

final class IdleChoice {
    public enum Mode { DEFAULT, ACTION, NONE }

    final Mode mode;
    final String actionId;

    private IdleChoice(Mode mode, String actionId) {
        this.mode = mode;
        this.actionId = actionId;
    }

    public static IdleChoice read(String raw, String account, String pet, String appearance)
            throws Exception {
        if (raw == null) return new IdleChoice(Mode.DEFAULT, "");
        JSONObject record = new JSONObject(raw);
        // Exactly five keys are allowed: version, account_id, pet_id, appearance_id and action_id,
        // so any extra key fails. Missing keys make the org.json getters throw before the
        // IOException is reached.
        if (record.length() != 5 || record.getInt("version") != 1
                || !account.equals(record.getString("account_id"))
                || !pet.equals(record.getString("pet_id"))
                || !appearance.equals(record.getString("appearance_id"))
                || !record.has("action_id")) {
            throw new IOException("idle_record_scope_conflict");
        }
        // A present but null action_id means NONE, which is distinct from a missing record (raw
        // null), which means DEFAULT.
        if (record.isNull("action_id")) return new IdleChoice(Mode.NONE, "");
        Object value = record.get("action_id");
        if (!(value instanceof String)) throw new IOException("idle_action_id_invalid");
        return new IdleChoice(Mode.ACTION, AssetIds.requireServerId((String) value));
    }
}
