/*
 * Validates, merges and edits a per-pet JSON document of private semantics against the pet's
 * validated manifest of original resource entities. Each entry carries a usage label, display
 * text, AIGC flags and frame timings, and the document also holds a private cover choice and a
 * list of excluded entity ids. validateArtifact checks each entity against its manifest entry.
 * validate adds top-level, cover and exclusion checks around it. merge combines local and original
 * copies, with a three-way rule for the cover. The cover and exclusion entry points compute a new
 * document, hand a job to scope.run, and start a cloud backup. The commit methods then re-check
 * ownership and write the canonical JSON atomically while holding store.lock.
 */
package com.example.jishu_yanzheng.data;

import android.util.Log;

import com.example.jishu_yanzheng.sync.PetCloudBackupWorker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrivateAssetSemantics {
    /**
     * Name of the semantics file inside the pet's local root; read, commitCover and
     * commitExclusion all resolve it there.
     */
    public static final String FILE = "private_asset_semantics.json";
    public static final String ORIGINAL_SEMANTICS = "resource_originals/semantics";
    /**
     * Every usage an entity may declare; validateArtifact also requires it to equal the usage
     * derived from the manifest entry's kind and role.
     */
    private static final Set<String> USAGES = new HashSet<>(Arrays.asList(
            "appearance","interaction_action","expression_static",
            "sticker_static","sticker_animated","cover"));

    private PrivateAssetSemantics(){}

    /**
     * Used whenever no semantics file exists, and as the base that validateArtifact and
     * mergeEntries rebuild onto; schema_version 1 is the only version the validators accept.
     */
    public static JSONObject empty(String petId) throws Exception {
        return new JSONObject().put("schema_version",1).put("pet_id",petId).put("entities", new JSONArray());
    }

    /**
     * The manifest is validated first so the semantics are checked against current entities; a
     * missing file reads as empty(petId), so a fresh pet yields a valid document with no entities.
     */
    public static JSONObject read(File localRoot, String petId) throws Exception {
        AssetIds.requireServerId(petId);
        JSONObject manifest = AccountResourceOriginals.validatedManifest(localRoot, petId);
        File file = new File(localRoot, FILE);
        return validate(file.isFile() ? AccountResourceOriginals.read(file) : empty(petId), manifest);
    }

    /**
     * Only schema_version, pet_id and entities survive this method, so private_cover and
     * excluded_entity_ids are dropped and validate re-adds them. Entities are collected in a
     * TreeMap keyed by entity_id, so the output is sorted by id whatever the input order.
     */
    public static JSONObject validateArtifact(JSONObject value, JSONObject manifest) throws Exception {
        if(value.optInt("schema_version")!=1 || !manifest.getString("pet_id").equals(value.optString("pet_id")))
            throw new IOException("artifact_semantics_scope_conflict");
        TreeMap<String,JSONObject> entities = new TreeMap<>();
        JSONArray values = value.getJSONArray("entities");
        JSONArray manifestEntities = manifest.getJSONArray("entities");
        // Caps the list at 8192 entities before any per-entity lookup is done.
        if(values.length()>8192) throw new IOException("artifact_semantics_too_large");
        for(int index=0;index<values.length();index++){
            JSONObject entity = values.getJSONObject(index);
            // Any key outside this whitelist rejects the whole document rather than being
            // stripped.
            for(Iterator<String> keys=entity.keys();keys.hasNext();)
                if(!Arrays.asList("entity_id","usage","appearance_id","parent_entity_id",
                        "display_name","emotion","source","durations_ms","aigc").contains(keys.next()))
                    throw new IOException("artifact_semantics_unknown_field");
            String id = AssetIds.requireServerId(entity.getString("entity_id")), usage = entity.getString("usage");
            JSONObject artifact = AccountResourceOriginals.find(manifestEntities,id);
            // The entity must exist in the manifest, appear once, use an allowed usage, and repeat
            // the manifest's appearance_id and parent_entity_id; getString throws if either side
            // lacks those fields.
            if(artifact==null || entities.containsKey(id) || !USAGES.contains(usage) ||
                    !artifact.getString("appearance_id").equals(entity.getString("appearance_id")) ||
                    !artifact.getString("parent_entity_id").equals(entity.getString("parent_entity_id")))
                throw new IOException("artifact_semantics_entity_conflict");
            // Derivation: kind appearance gives appearance. Kind expression gives cover for role
            // cover, sticker_static for role static, and expression_static otherwise. Kind action
            // gives sticker_animated for role animated and interaction_action otherwise. Any other
            // kind gives an empty string that no usage matches. Example: kind action with no role
            // gives interaction_action.
            String kind = artifact.getString("kind"), role = artifact.optString("role"),
                    expected = kind.equals("appearance") ? "appearance"
                            : kind.equals("expression") ? role.equals("cover") ? "cover"
                            : role.equals("static") ? "sticker_static" : "expression_static"
                            : kind.equals("action") ? role.equals("animated") ? "sticker_animated"
                            : "interaction_action" : "";
            if(!expected.equals(usage)) throw new IOException("artifact_semantics_kind_role_conflict");
            // Deep copy taken before the remaining checks; those checks only read the entity, so
            // the stored copy equals the accepted input.
            JSONObject normalized = new JSONObject(entity.toString());
            // display_name may be up to 512 chars, emotion and source up to 64. Each must be a
            // real JSON string with no char below space. Type, length and control failures all
            // share one error code.
            for(String field:new String[]{"display_name","emotion","source"}) if(entity.has(field)) {
                String text = entity.getString(field); int limit = field.equals("display_name")?512:64;
                if(!(entity.get(field) instanceof String) || text.length()>limit || hasControl(text))
                    throw new IOException("artifact_semantics_text_too_long");
            }
            // label_text must be a string of at most 128 chars without control chars, and only the
            // three named flags are allowed besides it, each a Boolean; an empty aigc object
            // passes.
            if(entity.has("aigc")){
                JSONObject aigc = entity.getJSONObject("aigc");
                for(Iterator<String> keys=aigc.keys();keys.hasNext();){
                    String key=keys.next(); Object item=aigc.get(key);
                    if(key.equals("label_text")) {
                        if(!(item instanceof String) || ((String)item).length()>128 ||
                                hasControl((String)item)) throw new IOException("artifact_semantics_aigc_invalid");
                    } else if(!Arrays.asList("is_ai_generated","visible_label_required",
                            "metadata_label_required").contains(key) || !(item instanceof Boolean))
                        throw new IOException("artifact_semantics_aigc_invalid");
                }
            }
            // When the manifest lists frames, the count must match exactly; for example, 12 frames
            // need 12 durations. Without frames, the first export entry must be image/gif, and an
            // empty timing list is always rejected.
            if(entity.has("durations_ms")){
                JSONArray durations = entity.getJSONArray("durations_ms");
                JSONObject files = artifact.getJSONObject("files");
                // Without a frame list only an exported GIF may carry timings.
                int frames = files.has("frames") ? files.getJSONArray("frames").length() : -1;
                if(durations.length()==0 || frames>=0 && frames!=durations.length() ||
                        frames<0 && (!files.has("export") ||
                        !"image/gif".equals(files.getJSONArray("export").getJSONObject(0).optString("mime_type"))))
                    throw new IOException("artifact_semantics_timing_count_invalid");
                // Each duration must be an Integer or Long in 1..Integer.MAX_VALUE; a double such
                // as 40.0 fails the instanceof test even though it is integral.
                for(int k=0;k<durations.length();k++){
                    Object item=durations.get(k);
                    if(!(item instanceof Integer||item instanceof Long) ||
                            ((Number)item).doubleValue()!=((Number)item).longValue() ||
                            ((Number)item).longValue()<=0 || ((Number)item).longValue()>Integer.MAX_VALUE)
                        throw new IOException("artifact_semantics_timing_invalid");
                }
                // If the manifest carries its own timings, the semantics may only restate them in
                // identical canonical form, never override them.
                if(artifact.has("durations_ms") && !AccountResourceClient.canonical(durations)
                        .equals(AccountResourceClient.canonical(artifact.getJSONArray("durations_ms"))))
                    throw new IOException("artifact_semantics_timing_conflict");
            }
            entities.put(id,normalized);
        }
        JSONArray entityArray = new JSONArray();
        for(JSONObject entity:entities.values()) entityArray.put(entity);
        // Rebuilt from empty so the result holds exactly the three core fields, with entities in
        // id order.
        return empty(manifest.getString("pet_id")).put("entities",entityArray);
    }

    /**
     * Both inputs are validated first. For an id present in both, fields are unioned, and a key
     * present in both must be canonically equal or the merge throws. Example: local with
     * display_name and original with emotion yields one entity with both fields.
     */
    public static JSONObject mergeEntries(JSONObject local, JSONObject original, JSONObject manifest) throws Exception {
        TreeMap<String,JSONObject> entities=new TreeMap<>();
        for(JSONObject value:new JSONObject[]{local,original}){
            JSONArray array=validateArtifact(value,manifest).getJSONArray("entities");
            for(int index=0;index<array.length();index++){
                JSONObject entity=array.getJSONObject(index);
                String id=entity.getString("entity_id"); JSONObject previous=entities.get(id);
                if(previous==null) entities.put(id,entity);
                else{
                    JSONObject combined=new JSONObject(previous.toString());
                    for(Iterator<String> keys=entity.keys();keys.hasNext();){
                        String key=keys.next();
                        if(combined.has(key) && !AccountResourceClient.canonical(combined.get(key))
                                .equals(AccountResourceClient.canonical(entity.get(key))))
                            throw new IOException("artifact_semantics_existing_conflict");
                        if(!combined.has(key)) combined.put(key,entity.get(key));
                    }
                    entities.put(id,combined);
                }
            }
        }
        JSONArray array=new JSONArray(); for(JSONObject entity:entities.values()) array.put(entity);
        return empty(manifest.getString("pet_id")).put("entities",array);
    }

    /**
     * Flags any char below U+0020, such as tab or newline; DEL and non-ASCII chars pass.
     */
    private static boolean hasControl(String value){
        for(int index=0;index<value.length();index++) if(value.charAt(index)<' ') return true;
        return false;
    }

    /**
     * baseline is the cover state recorded earlier, as built by coverState; null means the earlier
     * state is unknown. The entity merge runs first, so entity conflicts throw before any cover
     * logic.
     */
    public static JSONObject merge(JSONObject local, JSONObject original,
                                   JSONObject baseline, JSONObject manifest) throws Exception {
        JSONObject merged=mergeEntries(local,original,manifest);
        JSONObject localCover=coverState(local), originalCover=coverState(original),
                baselineCover= baseline==null ? new JSONObject().put("known",false) : baseline;
        // An unchanged local cover yields to a known original cover.
        if(AccountResourceClient.canonical(localCover).equals(AccountResourceClient.canonical(baselineCover))
                && originalCover.optBoolean("known")) localCover=originalCover;
        // Exclusions are the union of both inputs, deduplicated and sorted by the TreeSet; ids are
        // only checked against the manifest by the final validate.
        TreeSet<String> excluded=new TreeSet<>();
        for(JSONObject value:new JSONObject[]{local,original}){
            JSONArray values=value.optJSONArray("excluded_entity_ids");
            if(values!=null) for(int index=0;index<values.length();index++) excluded.add(values.getString(index));
        }
        // The cover is written only when the chosen state is known. A cover whose entity,
        // appearance or parent is excluded is replaced by JSON null. An unknown state leaves
        // private_cover absent.
        if(localCover.optBoolean("known")){
            Object item=localCover.get("value");
            if(item instanceof JSONObject && isExcludedCover(manifest,((JSONObject)item)
                    .getString("entity_id"),excluded)) item=JSONObject.NULL;
            merged.put("private_cover",item);
        }
        // The field is written only if an input had it, so an absent field stays absent instead of
        // becoming an empty array.
        if(local.has("excluded_entity_ids") || original.has("excluded_entity_ids"))
            merged.put("excluded_entity_ids",new JSONArray(excluded));
        return validate(merged,manifest);
    }

    /**
     * Checks pet scope and top-level keys, delegates entities to validateArtifact, then
     * re-attaches a normalized cover and a sorted, manifest-checked exclusion list.
     */
    public static JSONObject validate(JSONObject value, JSONObject manifest) throws Exception {
        String petId = AssetIds.requireServerId(manifest.getString("pet_id"));
        if(value.optInt("schema_version")!=1 || !petId.equals(value.optString("pet_id")))
            throw new IOException("private_semantics_scope_conflict");
        for(Iterator<String> keys=value.keys();keys.hasNext();)
            if(!Arrays.asList("schema_version","pet_id","entities","private_cover",
                    "excluded_entity_ids").contains(keys.next()))
                throw new IOException("private_semantics_unagreed_field");
        JSONObject normalized = validateArtifact(value,manifest);
        if(value.has("private_cover")){
            Object cover = value.get("private_cover");
            // JSON null is kept as an explicit "no cover" choice, distinct from an absent field.
            if(cover != JSONObject.NULL) {
                // The cover must be an object with exactly one key; if that key is not entity_id,
                // getString throws.
                if(!(cover instanceof JSONObject) || ((JSONObject)cover).length()!=1)
                    throw new IOException("private_cover_invalid");
                JSONObject selection=(JSONObject)cover;
                String entityId=AssetIds.requireServerId(selection.getString("entity_id"));
                JSONObject artifact = AccountResourceOriginals.find(manifest.getJSONArray("entities"),entityId);
                JSONObject semanticsEntity = AccountResourceOriginals.find(normalized.getJSONArray("entities"),entityId);
                // Allowed covers are any manifest appearance, or an expression whose manifest role
                // is cover and whose semantics entry has usage cover. Example: a role-cover
                // expression with no semantics entry is rejected.
                if(artifact == null || (!"appearance".equals(artifact.optString("kind")) &&
                        !("expression".equals(artifact.optString("kind")) && semanticsEntity != null &&
                        "cover".equals(semanticsEntity.optString("usage")) &&
                        "cover".equals(artifact.optString("role")))))
                    throw new IOException("private_cover_unproven_entity");
                // Rebuilt so the stored cover holds only the format-checked entity_id.
                cover = new JSONObject().put("entity_id",entityId);
            }
            normalized.put("private_cover",cover);
        }
        if(value.has("excluded_entity_ids")) normalized.put("excluded_entity_ids",
                sortedIds(value.getJSONArray("excluded_entity_ids"),manifest));
        return normalized;
    }

    /**
     * Each id is format-checked and must exist in the manifest; the TreeSet sorts and
     * deduplicates, so ["b","a","b"] becomes ["a","b"], and an empty array stays empty.
     */
    public static JSONArray sortedIds(JSONArray values, JSONObject manifest) throws Exception {
        TreeSet<String> ids=new TreeSet<>();
        for(int index=0;index<values.length();index++){
            String id=AssetIds.requireServerId(values.getString(index));
            if(AccountResourceOriginals.find(manifest.getJSONArray("entities"),id)==null)
                throw new IOException("private_exclusion_unproven_entity");
            ids.add(id);
        }
        JSONArray result=new JSONArray();
        for(String id:ids) result.put(id);
        return result;
    }

    /**
     * Checks id format only, not manifest membership; a missing field gives an empty set.
     */
    public static Set<String> excludedIds(JSONObject value) throws Exception {
        HashSet<String> ids=new HashSet<>();
        JSONArray values=value.optJSONArray("excluded_entity_ids");
        if(values!=null) for(int index=0;index<values.length();index++)
            ids.add(AssetIds.requireServerId(values.getString(index)));
        return ids;
    }

    public static boolean isExcludedCover(JSONObject manifest, String coverId, Set<String> excluded)
            throws Exception {
        // With nothing excluded it returns false before any lookup, so an unknown coverId throws
        // only when exclusions exist.
        if(excluded==null || excluded.isEmpty()) return false;
        JSONObject artifact = AccountResourceOriginals.find(manifest.getJSONArray("entities"),coverId);
        if(artifact == null) throw new IOException("private_cover_unproven_entity");
        // A cover counts as excluded if the entity itself, its appearance_id or its
        // parent_entity_id is excluded.
        return excluded.contains(coverId) || excluded.contains(artifact.optString("appearance_id")) ||
                excluded.contains(artifact.optString("parent_entity_id"));
    }

    /**
     * Produces {"known":bool} plus "value" when the field exists, including an explicit JSON null;
     * the toString round-trip yields a detached copy whose canonical form merge compares.
     */
    public static JSONObject coverState(JSONObject value) throws Exception {
        JSONObject state=new JSONObject().put("known",value.has("private_cover"));
        if(value.has("private_cover")) state.put("value",value.get("private_cover"));
        return new JSONObject(state.toString());
    }

    /**
     * Only action entities are accepted and no dependents are checked; re-excluding the same id
     * leaves the sorted list unchanged.
     */
    public static JSONObject withExcludedAction(JSONObject value, JSONObject manifest, String entityId)
            throws Exception {
        String id=AssetIds.requireServerId(entityId);
        JSONObject artifact=AccountResourceOriginals.find(manifest.getJSONArray("entities"),id);
        if(artifact==null || !"action".equals(artifact.optString("kind")))
            throw new IOException("delete_action_unproven_entity");
        JSONObject result=new JSONObject(value.toString()); Set<String> ids=excludedIds(result);
        ids.add(id); result.put("excluded_entity_ids",new JSONArray(new TreeSet<>(ids)));
        return validate(result,manifest);
    }

    public static JSONObject withExcludedAppearance(JSONObject value, JSONObject manifest, String entityId)
            throws Exception {
        String id=AssetIds.requireServerId(entityId); JSONArray entities=manifest.getJSONArray("entities");
        JSONObject appearance=AccountResourceOriginals.find(entities,id);
        if(appearance==null || !"appearance".equals(appearance.optString("kind")))
            throw new IOException("delete_image_unproven_entity");
        Set<String> current=excludedIds(value);
        // An already excluded appearance returns a validated copy without the safety checks below.
        if(current.contains(id)) return validate(new JSONObject(value.toString()),manifest);
        // Counts other appearances that are not yet excluded; any non-excluded, non-appearance
        // entity pointing at this appearance aborts the loop with a user message.
        int remaining=0;
        for(int index=0;index<entities.length();index++){
            JSONObject item=entities.getJSONObject(index);
            if(current.contains(item.getString("entity_id"))) continue;
            if("appearance".equals(item.optString("kind")) && !id.equals(item.getString("entity_id")))
                remaining++;
            if(!"appearance".equals(item.optString("kind")) && id.equals(item.optString("appearance_id")))
                throw new IOException("请先移除这个形象关联的表情、动作或封面");
        }
        // At least one other appearance must remain. Example: with appearances A and B and B
        // already excluded, excluding A throws here.
        if(remaining==0) throw new IOException("至少保留一个可用形象");
        JSONObject selection=value.optJSONObject("private_cover");
        // Only a cover naming this appearance directly is caught here; an expression cover under
        // it is a non-appearance entity and already threw inside the loop.
        if(selection!=null && id.equals(selection.optString("entity_id")))
            throw new IOException("请先更换当前封面");
        JSONObject result=new JSONObject(value.toString()); current.add(id);
        result.put("excluded_entity_ids",new JSONArray(new TreeSet<>(current)));
        return validate(result,manifest);
    }

    public static JSONObject withExcludedExpression(JSONObject value, JSONObject manifest, String entityId)
            throws Exception {
        String id=AssetIds.requireServerId(entityId); JSONArray entities=manifest.getJSONArray("entities");
        JSONObject expression=AccountResourceOriginals.find(entities,id);
        // Cover-role expressions cannot be excluded through this path.
        if(expression==null || !"expression".equals(expression.optString("kind")) ||
                "cover".equals(expression.optString("role")))
            throw new IOException("delete_expression_unproven_entity");
        // Unlike the appearance path, the input is validated before the checks, so the early
        // return also yields a normalized document.
        JSONObject result=validate(new JSONObject(value.toString()),manifest); Set<String> current=excludedIds(result);
        if(current.contains(id)) return result;
        // Any non-excluded entity whose parent is this expression blocks the exclusion, with a
        // distinct message when it is an action.
        for(int index=0;index<entities.length();index++){
            JSONObject item=entities.getJSONObject(index);
            if(!current.contains(item.getString("entity_id")) &&
                    id.equals(item.optString("parent_entity_id")))
                throw new IOException("action".equals(item.optString("kind")) ?
                        "请先删除这张表情关联的动作" : "请先移除这张表情关联的内容");
        }
        current.add(id); result.put("excluded_entity_ids",new JSONArray(new TreeSet<>(current)));
        return validate(result,manifest);
    }

    /**
     * Each of these three wrappers only fixes the kind passed to excludeResource.
     */
    public static void excludeExpression(AccountReadyResources.Scope scope,File localRoot,String entityId)
            throws Exception { excludeResource(scope,localRoot,entityId,"expression"); }

    public static void excludeAction(AccountReadyResources.Scope scope,File localRoot,String entityId)
            throws Exception { excludeResource(scope,localRoot,entityId,"action"); }

    public static void excludeAppearance(AccountReadyResources.Scope scope,File localRoot,String entityId)
            throws Exception { excludeResource(scope,localRoot,entityId,"appearance"); }

    /**
     * Order matters here. The scope is checked, the root is normalized, the pet id is read from
     * the root, and ownership is required before anything is read. The current semantics are
     * passed to the job as the expected base together with the new value.
     */
    private static void excludeResource(AccountReadyResources.Scope scope,File localRoot,
                                        String entityId,String kind) throws Exception {
        scope.check();
        File root=scope.normalize(localRoot); String petId=AssetIds.requireServerId(PetIdentity.of(root)),
                id=AssetIds.requireServerId(entityId);
        AccountResourceClient.Store store=AccountResourceClient.store(scope.context,scope.account.id,petId);
        scope.requireOwned(root,petId);
        JSONObject manifest=AccountResourceOriginals.validatedManifest(root,petId);
        JSONObject expected=read(root,petId);
        JSONObject value="appearance".equals(kind) ? withExcludedAppearance(expected,manifest,id) :
                "expression".equals(kind) ? withExcludedExpression(expected,manifest,id) :
                        withExcludedAction(expected,manifest,id);
        scope.run(new ResourceJob(store,scope,root,petId,manifest,expected,value));
        // Staging failure is only logged, and the backup below still starts.
        try{scope.check(); store.stage(root);}
        catch(Exception error){Log.w("PrivateAssetSemantics","durable deletion awaits committed sweep",error);}
        PetCloudBackupWorker.startBackup(scope.context,scope.account,root,petId);
    }

    /**
     * A missing key reads as 0, so both schema versions must be present and exactly 1.
     */
    public static void requireCapability(JSONObject capabilities) throws IOException {
        if(capabilities.optInt("private_asset_semantics_schema_version")!=1 ||
                capabilities.optInt("artifact_semantics_schema_version")!=1)
            throw new IOException("private_semantics_capability_unavailable");
    }

    /**
     * Capability is checked before the job runs; the method returns true whenever it does not
     * throw.
     */
    public static boolean selectCover(AccountReadyResources.Scope scope,File localRoot,String entityId)
            throws Exception {
        scope.check(); File root=scope.normalize(localRoot);
        String petId=AssetIds.requireServerId(PetIdentity.of(root));
        scope.requireOwned(root,petId);
        requireCapability(AccountReadyResources.capabilities(scope));
        AccountResourceClient.Store store=AccountResourceClient.store(scope.context,scope.account.id,petId);
        scope.run(new CoverJob(store,scope,root,petId,entityId)); scope.check();
        PetCloudBackupWorker.startBackup(scope.context,scope.account,root,petId);
        return true;
    }

    public static void commitCover(AccountResourceClient.Store store,AccountReadyResources.Scope scope,
                                   File localRoot,String petId,String entityId){
        // Holding store.lock across the read, merge and write keeps them together for any other
        // code that locks the same store.
        synchronized(store.lock){
            try{
                scope.check(); scope.requireOwned(localRoot,petId);
                JSONObject manifest=AccountResourceOriginals.validatedManifest(localRoot,petId);
                JSONObject expected=read(localRoot,petId),original=AccountResourceOriginals
                        .originalSemantics(localRoot,manifest);
                // The baseline is the local cover state itself, so merge may take the original's
                // cover, but the put below overrides it; the call mainly folds original entities
                // and exclusions into the local document.
                JSONObject value=merge(expected,original,coverState(expected),manifest);
                // A null entityId writes explicit JSON null, which clears the cover.
                value.put("private_cover",entityId==null?JSONObject.NULL:new JSONObject()
                        .put("entity_id",AssetIds.requireServerId(entityId)));
                value=validate(value,manifest);
                // Runs after validate so exclusions from both local and original copies are
                // considered.
                if(entityId!=null && isExcludedCover(manifest,entityId,excludedIds(value)))
                    throw new IOException("private_cover_excluded");
                // The pet identity is re-read just before writing, so a root now holding another
                // pet is not overwritten.
                if(!petId.equals(PetIdentity.of(localRoot)))
                    throw new IOException("private_cover_pet_changed");
                AccountResourceClient.atomicWrite(new File(localRoot,FILE),
                        AccountResourceClient.canonical(value).getBytes(StandardCharsets.UTF_8));
                try{store.stage(localRoot);}
                catch(Exception error){Log.w("PrivateAssetSemantics","durable selection awaits committed sweep",error);}
            }catch(Throwable error){throw rethrowUnchecked(error);}
        }
    }

    // Writes the new semantics only if neither the manifest nor the semantics file changed meanwhile.
    public static void commitExclusion(AccountResourceClient.Store store,AccountReadyResources.Scope scope,
                                       File localRoot,String petId,JSONObject manifest,
                                       JSONObject base,JSONObject value){
        try{
            // Ownership is re-checked under the lock; a missing semantics file compares as
            // empty(petId), so a base read from a missing file still matches.
            synchronized(store.lock){scope.requireOwned(localRoot,petId);
            if(!AccountResourceClient.canonical(manifest).equals(AccountResourceClient.canonical(
                    AccountResourceOriginals.read(new File(localRoot,
                            "resource_originals/manifest.json")))) ||
                    !AccountResourceClient.canonical(base).equals(AccountResourceClient.canonical(
                            new File(localRoot,FILE).isFile()?AccountResourceOriginals
                                    .read(new File(localRoot,FILE)):empty(petId))))
                throw new IOException("resource_delete_revision_changed");
            // The canonical UTF-8 form is written as given, without further validation in this
            // method.
            AccountResourceClient.atomicWrite(new File(localRoot,FILE),
                    AccountResourceClient.canonical(value).getBytes(StandardCharsets.UTF_8));}
        }catch(Throwable error){throw rethrowUnchecked(error);}
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        // The cast to T is unchecked, so the original exception object propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrowUnchecked(error).
        throw (T) error;
    }
}
