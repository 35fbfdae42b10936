/*
 * Persists the topic a user picked for a publication draft in private SharedPreferences, scoped by
 * session base, account, publication id and version. load reads a Choice, and save encodes one and
 * hands the write to the session wrapped in a CallbackBridge. acknowledge hands a
 * CoverCheckCallback to the session, and acknowledgeNow clears the stored choice once a submitted
 * intent matches it. Stored values are JSON objects with topic_id, name and
 * expected_topic_revision.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublicationTopicDraftStore {
    private final SharedPreferences preferences;

    public PublicationTopicDraftStore(Context context) {
        preferences = context.getSharedPreferences("publication_topic_selections_v1", Context.MODE_PRIVATE);
    }

    /**
     * An empty id means no topic. Any other id must be topic_ followed by letters, digits,
     * underscore or hyphen, and the revision must not be negative. A null name becomes empty.
     */
    public static final class Choice {
        final String id;
        final String name;
        final long revision;

        public Choice(String id, String name, long revision) {
            if (id == null || (!id.isEmpty() && !id.matches("topic_[A-Za-z0-9_-]+")) || revision < 0) {
                throw new IllegalArgumentException("invalid_topic_selection");
            }
            this.id = id;
            this.name = name == null ? "" : name;
            this.revision = revision;
        }

        /**
         * Choice("topic_a", "x", 3) gives topic_ids ["topic_a"] and expected_topic_revision 3. An
         * empty id gives an empty topic_ids array. JSONException is rethrown unchecked.
         */
        public JSONObject intent() {
            try {
                return new JSONObject()
                    .put("topic_ids", id.isEmpty() ? new JSONArray() : new JSONArray().put(id))
                    .put("expected_topic_revision", revision);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Base and account id are joined with a newline, and PublicationSignatureDraftStore.key then
     * combines them with the publication id and version.
     */
    private String key(CoverGenerationClient.Session session, String publicationId, long version) {
        return PublicationSignatureDraftStore.key(
            session.base + "\n" + session.account.id, publicationId, version);
    }

    /**
     * Returns null when nothing is stored. Malformed stored JSON, or values that fail Choice
     * validation, throw.
     */
    public Choice load(CoverGenerationClient.Session session, String publicationId, long version) throws Exception {
        session.requireCurrent();
        String raw = preferences.getString(key(session, publicationId, version), null);
        if (raw == null) return null;
        JSONObject value = new JSONObject(raw);
        return new Choice(
            value.getString("topic_id"), value.getString("name"),
            value.getLong("expected_topic_revision"));
    }

    public void save(
        CoverGenerationClient.Session session, String publicationId, long version, Choice choice
    ) throws Exception {
        String scoped = key(session, publicationId, version);
        // A null choice encodes to null, and saveNow turns a null encoding into removing the
        // entry.
        String encoded = choice == null ? null : new JSONObject()
            .put("topic_id", choice.id)
            .put("name", choice.name)
            .put("expected_topic_revision", choice.revision).toString();
        session.runCurrent(new CallbackBridge(this, encoded, scoped, 0));
    }

    public void acknowledge(
        CoverGenerationClient.Session session, String publicationId, long version, JSONObject intent
    ) throws Exception {
        if (intent == null) return;
        session.runCurrent(new CoverCheckCallback(this, session, publicationId, version, intent));
    }

    /**
     * Static entry points that forward to the private saveNow and acknowledgeNow steps.
     */
    static void runSave(PublicationTopicDraftStore store, String encoded, String scoped) throws Exception {
        store.saveNow(encoded, scoped);
    }

    static void runAcknowledge(PublicationTopicDraftStore store, CoverGenerationClient.Session session,
                               String publicationId, long version, JSONObject intent) throws Exception {
        store.acknowledgeNow(session, publicationId, version, intent);
    }

    /**
     * commit writes synchronously and reports failure, which becomes an IOException carrying a
     * user-facing message.
     */
    private void saveNow(String encoded, String scoped) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        if (encoded == null) editor.remove(scoped); else editor.putString(scoped, encoded);
        if (!editor.commit()) throw new IOException("主题选择未保存，请重试");
    }

    /**
     * Clears the stored choice only when its revision and topic_ids equal the intent's, so a
     * choice changed after the intent was built survives. For example, a stored revision 4 is kept
     * against an intent carrying 3. topic_ids are compared by their JSON text.
     */
    private void acknowledgeNow(
        CoverGenerationClient.Session session, String publicationId, long version, JSONObject intent
    ) throws Exception {
        Choice choice = load(session, publicationId, version);
        if (choice != null && choice.revision == intent.getLong("expected_topic_revision")
            && choice.intent().getJSONArray("topic_ids").toString().equals(intent.getJSONArray("topic_ids").toString())) {
            save(session, publicationId, version, null);
        }
    }
}
