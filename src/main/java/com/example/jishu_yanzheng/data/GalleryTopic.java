/*
 * Parses and checks topic JSON from the server: the public catalog, the lists of topics a user
 * manages, receipts for managed topic changes, and per-pet topic selections with their receipts.
 * Missing keys throw from the org.json getters, and failed checks throw IOException with a fixed
 * code. A receipt is accepted only when its revision equals the caller's expected base plus one
 * and it echoes the request id. normalizedName checks topic names entered by the user and reports
 * problems as IllegalArgumentException.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Topic contracts for the public resource gallery. */
public final class GalleryTopic {
    public final String id;
    public final String name;
    public final long revision;
    public final long publicPetCount;

    private GalleryTopic(String id, String name, long revision, long publicPetCount) {
        this.id = id;
        this.name = name;
        this.revision = revision;
        this.publicPetCount = publicPetCount;
    }

    /**
     * The value must be a JSON number. Converting it through BigDecimal with longValueExact
     * rejects fractions and values outside long, while 2.0 is still read as 2. Negative values and
     * conversion errors both throw invalid_topic_revision, even when the key is a count.
     */
    public static long nonnegative(JSONObject json, String key) throws Exception {
        Object n = json.get(key);
        if (!(n instanceof Number)) throw new IOException("invalid_topic_revision");
        try {
            long value = new BigDecimal(n.toString()).longValueExact();
            if (value < 0) throw new IOException("invalid_topic_revision");
            return value;
        } catch (ArithmeticException error) { throw new IOException("invalid_topic_revision"); }
    }

    /**
     * Applies NFKC first, so compatibility forms such as full-width letters fold to their plain
     * forms. It then trims and counts code points, not chars, so the 2 to 20 limit treats a
     * surrogate pair as one character.
     */
    public static String normalizedName(String raw) {
        String value = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFKC).trim();
        int length = value.codePointCount(0, value.length());
        if (length < 2 || length > 20)
            throw new IllegalArgumentException("标签名称需为2至20个字");
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            int type = Character.getType(cp);
            // The scan steps by code point, so well-formed surrogate pairs are typed as whole
            // characters and only lone surrogates hit the SURROGATE case.
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.SURROGATE || type == Character.PRIVATE_USE
                    || type == Character.UNASSIGNED) {
                throw new IllegalArgumentException("标签名称不能包含换行或特殊控制字符");
            }
            i += Character.charCount(cp);
        }
        return value;
    }

    /**
     * A single bad entry rejects the whole catalog. Blank ids or names and duplicate ids all
     * throw, and the result is unmodifiable.
     */
    public static List<GalleryTopic> parseCatalog(JSONObject raw) throws Exception {
        JSONArray items = raw.getJSONArray("topics");
        List<GalleryTopic> output = new ArrayList<>(); java.util.Set<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            String id = o.getString("topic_id"), name = o.getString("name");
            long revision = nonnegative(o, "revision"), publicCount = nonnegative(o, "public_pet_count");
            if (id.trim().isEmpty() || name.trim().isEmpty() || !ids.add(id))
                throw new IOException("invalid_topic_catalog");
            output.add(new GalleryTopic(id, name, revision, publicCount));
        }
        return Collections.unmodifiableList(output);
    }

    public static final class Managed {
        public final String id, name, status;
        public final long revision, publicPetCount;
        public final boolean canManage;
        private Managed(String id,String name,String status,long revision,long publicPetCount,boolean canManage){
            this.id=id;this.name=name;this.status=status;this.revision=revision;this.publicPetCount=publicPetCount;this.canManage=canManage;
        }
        public static Managed parse(JSONObject o) throws Exception {
            String id=o.getString("topic_id"),name=o.getString("name"),status=o.getString("status");
            Object owner=o.get("can_manage");
            // The id must match topic_ followed by letters, digits, underscore or hyphen. The
            // status must be active or deleted, and can_manage must be a real JSON boolean, not a
            // string.
            if(!id.matches("topic_[A-Za-z0-9_-]+")||name.trim().isEmpty()||(!"active".equals(status)&&!"deleted".equals(status))||!(owner instanceof Boolean))
                throw new IOException("invalid_managed_topic");
            // A managed topic must have revision 1 or higher, so 0 is rejected even though
            // nonnegative allows it.
            long revision=nonnegative(o,"revision"); if(revision<1) throw new IOException("invalid_topic_revision");
            return new Managed(id,name,status,revision,nonnegative(o,"public_pet_count"),(Boolean)owner);
        }
        public static List<Managed> parseList(JSONObject root) throws Exception {
            List<Managed> output=new ArrayList<>();java.util.Set<String> ids=new HashSet<>();
            JSONArray items=root.getJSONArray("topics");
            for(int i=0;i<items.length();i++){ Managed topic=parse(items.getJSONObject(i));
                // The list may hold only manageable, active topics with unique ids; any other
                // entry rejects the whole list.
                if(!topic.canManage||!"active".equals(topic.status)||!ids.add(topic.id)) throw new IOException("invalid_managed_topic_list"); output.add(topic);}
            return Collections.unmodifiableList(output);
        }
    }

    /**
     * A null id or name skips that check. The revision must be exactly expected + 1 (for example,
     * expected 4 needs 5), and the status must be deleted or active to match the deleted flag.
     */
    public static Managed verifyManagedReceipt(JSONObject root,String id,String name,long expected,String requestId,boolean deleted) throws Exception {
        Managed topic=Managed.parse(root.getJSONObject("topic"));
        if(!requestId.equals(root.getString("request_id"))||!topic.canManage||(id!=null&&!id.equals(topic.id))||topic.revision!=expected+1||!(deleted?"deleted":"active").equals(topic.status)||(name!=null&&!name.equals(topic.name)))
            throw new IOException("invalid_topic_receipt");
        return topic;
    }

    public static final class Selection {
        public final String petId; public final String topicId; public final long revision;
        private Selection(String id,String topic,long revision){this.petId=id;this.topicId=topic;this.revision=revision;}
        /**
         * A selection holds at most one topic, and an empty topic_ids array yields topicId "". The
         * package_id must equal the expected pet id.
         */
        public static Selection parse(JSONObject root,String expectedPetId) throws Exception {
            if(!expectedPetId.equals(root.getString("package_id"))) throw new IOException("topic_pet_mismatch");
            JSONArray ids=root.getJSONArray("topic_ids");
            if(ids.length()>1) throw new IOException("invalid_topic_selection");
            String topic=ids.length()==0?"":ids.getString(0);
            if(ids.length()==1&&topic.trim().isEmpty()) throw new IOException("invalid_topic_selection");
            return new Selection(expectedPetId,topic,nonnegative(root,"topic_revision"));
        }
    }

    /**
     * Pass topicId "" to confirm that the topic was cleared. The topic revision must be exactly
     * expectedBase + 1.
     */
    public static void verifyReceipt(JSONObject root, String packageId, String topicId, long expectedBase, String requestId) throws Exception {
        Selection result = Selection.parse(root, packageId);
        if(result.revision != expectedBase + 1 || !result.topicId.equals(topicId) || !requestId.equals(root.getString("request_id"))) throw new IOException("invalid_topic_receipt");
    }
}
