/*
 * Read-only view of an existing action record, created only through fromExisting, which rejects a
 * null record. The constructor passes both ids through AssetIds.requireServerId and then requires
 * id, action_id, base_asset_id and source.base_asset_id, where present, to match them. The other
 * fields are read with fallback chains and are never null.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;

import org.json.JSONObject;

public final class ActionResource {
    public final String id;
    public final String appearanceId;
    public final String name;
    public final String status;
    public final String origin;
    public final String sourceTaskId;
    public final String parentExpressionId;

    private ActionResource(String id, String appearanceId, JSONObject action) throws IOException {
        this.id = AssetIds.requireServerId(id);
        this.appearanceId = AssetIds.requireServerId(appearanceId);
        checkIdentity(action, "id", this.id); checkIdentity(action, "action_id", this.id);
        checkIdentity(action, "base_asset_id", this.appearanceId);
        // A missing source becomes an empty object, so the source checks pass and each field falls
        // back to its default.
        JSONObject source = action.optJSONObject("source") == null ? new JSONObject() : action.optJSONObject("source");
        checkIdentity(source, "base_asset_id", this.appearanceId);
        // Fallbacks: name, then title, then ""; a missing status counts as "active"; origin is
        // kind, then type, then "unknown".
        this.name = action.optString("name", action.optString("title", ""));
        this.status = action.optString("status", "active");
        this.origin = source.optString("kind", source.optString("type", "unknown"));
        this.sourceTaskId = source.optString("server_job_id", source.optString("job_id", ""));
        this.parentExpressionId = action.optString("parent_entity_id", source.optString("expression_id", ""));
    }

    /**
     * An empty or missing value passes; only a different non-empty value throws
     * action_identity_conflict.
     */
    private static void checkIdentity(JSONObject source, String field, String expected) throws IOException {
        String value = source.optString(field, "");
        if (!value.isEmpty() && !expected.equals(value)) throw new IOException("action_identity_conflict");
    }

    public static ActionResource fromExisting(String id, String appearanceId, JSONObject action) throws IOException {
        if (action == null) throw new IOException("action_record_missing");
        return new ActionResource(id, appearanceId, action);
    }

    /**
     * Both "deleted" and "hidden" count as removed; a default "active" status does not.
     */
    public boolean isDeleted() { return "deleted".equals(status) || "hidden".equals(status); }
}
