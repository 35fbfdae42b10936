package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceCommitJournal;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PrivateAssetSemantics;
import com.example.jishu_yanzheng.data.StickerAssets;
import com.example.jishu_yanzheng.data.StickerDraftStore;
import com.example.jishu_yanzheng.pet.PetAction;
import com.example.jishu_yanzheng.pet.PetActionLoader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a scoped, byte-hash-bound publication ZIP from observable package
 * files.
 */
public final class InteractionPublicationPackage {
    /**
     * Interval used for the one-frame idle loop built from the appearance image, and passed to
     * PetActionLoader as the default timing when reading a package action folder.
     */
    private static final int DEFAULT_INTERVAL_MS = 100;

    /**
     * Pins one file under root to the SHA-256 of its bytes taken in the constructor; copyTo and
     * verify hash the file again and throw if the digest differs, so content replaced during a
     * build is caught.
     */
    public final static class Resource {
        final File root;
        final File file;
        /**
         * Digest taken once at construction; compared by copyTo and verify, hex-encoded by
         * provenAsset and describeSnapshot, and shared by every ZIP path mapped to this Resource.
         */
        final byte[] digest;

        /**
         * Hashing right away means a missing file, a path outside root or a path whose canonical
         * form differs from file fails here instead of later.
         */
        public Resource(File root, File file) throws Exception {
            this.root = root;
            this.file = file;
            digest = hash(null);
        }

        /**
         * Writes and hashes in one pass, but the comparison only happens after all bytes are
         * written, so on a mismatch output already holds the changed bytes and the caller has to
         * discard it; buildInCache deletes the whole ZIP when this throws.
         */
        public void copyTo(OutputStream output) throws Exception {
            if (!Arrays.equals(digest, hash(output)))
                throw new IOException("Resource changed while building publication");
        }

        /**
         * Hashes again without copying; used by the final sweep over every observed resource.
         */
        public void verify() throws Exception {
            if (!Arrays.equals(digest, hash(null)))
                throw new IOException("Resource changed while building publication");
        }

        private byte[] hash(OutputStream output) throws Exception {
            // confined returns the canonical form, so requiring it to equal file rejects a path
            // that now resolves elsewhere, for example through a link, and isFile rejects a path
            // that was removed or became a directory.
            if (!confined(root, file).equals(file) || !file.isFile())
                throw new IOException("Resource path changed");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Each chunk updates the digest before it is written, so the returned digest
                // covers exactly the bytes that reached output.
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                    if (output != null) output.write(buffer, 0, count);
                }
            }
            return digest.digest();
        }
    }

    /**
     * Holds the state of one publication pass. publication() fills files while observe() fills
     * observed, and the caller later rehashes observed, checks absentMetadata and calls
     * verifyAccount. A Builder is good for one publication() call only, since a second call would
     * hit the duplicate ZIP path checks.
     */
    public static final class Builder {
        final Context context;
        /**
         * Both stay null until the first sticker() call sets them; once stickerAccount is set,
         * verifyAccount also checks that the sticker session still matches.
         */
        PetRecord stickerAccount;
        StickerDraftStore stickerStore;
        final File root;
        final InteractionPreviewState state;
        final JSONObject manifest;

        /**
         * A null session selects the no-session path (package paths, schema_version 1, no cover
         * key); a session selects originals-backed assets, schema_version 2 and a cover key.
         */
        final CoverGenerationClient.Session session;
        final String coverEntityId;

        /**
         * originals and semantics are null without a session and excluded is then an empty set;
         * the original() and originalAnimation() lookups depend on them and are reached only on
         * the session path.
         */
        final JSONObject originals;
        final JSONObject semantics;
        final Set<String> excluded;
        /**
         * Maps ZIP entry path to Resource; insertion order is the order of entries written after
         * publication.json.
         */
        final Map<String, Resource> files = new LinkedHashMap<>();
        /**
         * Keyed by canonical path, so a file read through several routes shares one Resource and
         * one digest.
         */
        final Map<String, Resource> observed = new LinkedHashMap<>();
        /**
         * Metadata files that did not exist when the constructor looked; if one appears before the
         * final check, the build fails.
         */
        final Set<File> absentMetadata = new LinkedHashSet<>();
        /**
         * Canonical source path to the byte_sha256 text from the originals manifest, filled by
         * original() just before provenAsset reads that path.
         */
        final Map<String, String> authorizedHashes = new LinkedHashMap<>();

        public Builder(Context context, File root, InteractionPreviewState state,
                       CoverGenerationClient.Session session, String coverEntityId) throws Exception {
            // The root passed in is expected to be canonical already (the static entry points
            // canonicalize it), because confined() and relative() compare string prefixes against
            // root.getPath().
            if (!root.isDirectory()) throw new IOException("Missing package root");
            this.context = context; this.root = root; this.state = state;
            this.session = session; this.coverEntityId = coverEntityId;
            // Reading through json() registers the manifest in observed, so its bytes are
            // rechecked at the end; a missing manifest becomes an empty object, and with a session
            // getString("pet_id") then throws.
            this.manifest = json(new File(root, "co_create_manifest.json"));
            // With a session, each of the two metadata files is either observed (hashed now,
            // rechecked later) or added to absentMetadata, so creating or changing one during the
            // build fails the final check.
            if (session != null)
                for (String metadata : new String[]{
                        "resource_originals/manifest.json",
                        "private_asset_semantics.json"}) {
                    File candidate = inside(new File(root, metadata));
                    if (candidate.isFile()) observe(candidate);
                    else absentMetadata.add(candidate);
                }
            // The originals manifest is validated against the package manifest's pet_id; semantics
            // and persisted exclusions are then derived from those originals.
            this.originals = session == null ? null
                    : AccountResourceOriginals.validatedManifest(
                    root, manifest.getString("pet_id"));
            this.semantics = session == null ? null
                    : AccountResourceOriginals.originalSemantics(root, originals);
            this.excluded = session == null ? new HashSet<>()
                    : AccountResourceOriginals.persistedExclusions(
                    root, originals);
            // Session check before the catalog work; it runs again after each sticker lookup and
            // once more after the build.
            verifyAccount();
            if (session != null) {
                // The catalog is collected from the package metadata for the session account; its
                // entityIds are compared with what the preview state selects.
                PublicationResourceCatalog.Result catalog =
                        PublicationResourceCatalog.collect(
                                root, session.account.name, originals, PrivateAssetSemantics
                                        .validateArtifact(semantics, originals),
                                manifest, excluded);
                // Expected entity set: each published appearance ID plus the IDs of its media
                // other than image:<id>. Example: appearance A with media image:A, act1 and expr2
                // contributes A, act1 and expr2.
                Set<String> selectedCandidates = new LinkedHashSet<>();
                for (InteractionPreviewState.Appearance item : state.appearances) {
                    if (!state.publishedAppearances.contains(item.id)) continue;
                    selectedCandidates.add(item.id);
                    for (InteractionPreviewState.Media media : item.media)
                        if (!media.id.equals("image:" + item.id)) {
                            selectedCandidates.add(media.id);
                        }
                }
                // Set equality, so an entity present in only one of the preview selection and the
                // catalog rejects the build before any image is read.
                if (!selectedCandidates.equals(catalog.entityIds))
                    throw new IOException(
                            "publication_inventory_changed");
                // A requested cover must equal the id of one catalog cover candidate; a null cover
                // skips this check.
                if (coverEntityId != null) {
                    boolean eligible = false;
                    for (PetInteractionPreviewSheet.CoverCandidate cover : catalog.covers)
                        if (coverEntityId.equals(cover.id)) eligible = true;
                    if (!eligible)
                        throw new IOException(
                                "publication_cover_eligibility_changed");
                }
            }
        }

        /**
         * Returns the publication JSON and, as a side effect, fills files with every image it
         * references, keyed by ZIP path.
         */
        public JSONObject publication() throws Exception {
            // Session builds rely on state.validSignature(); no-session builds need the signature
            // appearance to be published and its media to resolve through state.media.
            boolean structuredSignature = session != null && state.validSignature();
            boolean legacySignature = session == null && state.publishedAppearances.contains(
                    state.signatureAppearance) && state.media(
                    state.signatureAppearance, state.signatureMedia) != null;
            // An empty published set or an invalid signature stops the build before any file is
            // touched.
            if (state.publishedAppearances.isEmpty() || (!structuredSignature
                    && !legacySignature))
                throw new IOException("Select appearances and a valid signature");
            for (String id : state.publishedAppearances)
                if (state.appearance(id) == null)
                    throw new IOException("Unknown published appearance");
            // Keeps the order of state.appearances, so the index in each appearances/<n> ZIP path
            // follows that order, not the order of the published set.
            ArrayList<InteractionPreviewState.Appearance> appearances = new ArrayList<>();
            for (InteractionPreviewState.Appearance item : state.appearances)
                if (state.publishedAppearances.contains(item.id)) appearances.add(item);
            // State restricted to published appearances and used for its playback; encoding it at
            // this point, with the result discarded, lets any exception from the codec stop the
            // build before images are read.
            InteractionPreviewState publishedState = new InteractionPreviewState(
                    appearances);
            for (InteractionPreviewState.Appearance item : appearances) {
                InteractionPreviewState.Playback playback = state.playback.get(item.id);
                if (playback == null)
                    throw new IOException("Missing playback configuration");
                // An explicit idle choice is only carried on the session path; a no-session build
                // with idleChoiceSet fails with this code.
                if (session == null && playback.idleChoiceSet)
                    throw new IOException(
                            "publication_idle_selection_authority_unavailable");
                // Copies each playback so later changes to the input state do not reach the
                // published one.
                publishedState.playback.put(item.id, playback.copy());
            }
            InteractionPreviewCodec.encode(publishedState);

            JSONArray publishedAppearances = new JSONArray();
            // signatureMedia starts as the state's value and changes only when the signature is a
            // session sticker expression mapped to an entity ID; signatureKind stays null until
            // the signature media is met.
            String signatureMedia = state.signatureMedia, signatureKind = null;
            for (int index = 0; index < appearances.size(); index++) {
                InteractionPreviewState.Appearance appearance = appearances.get(index);
                requireId(appearance.id);
                // Readiness of the appearance's manifest entries is checked only without a
                // session; the session path relies on the catalog and entity checks.
                if (session == null) checkAppearance(appearance.id);
                Map<String, InteractionPreviewState.Media> media = mediaById(appearance);
                // The appearance's own image media is keyed image:<id> without a session and by
                // the bare appearance ID with one; that key is left out of expressions and used to
                // detect an image signature.
                String imageId = session == null ? "image:" + appearance.id
                        : appearance.id;
                InteractionPreviewState.Media imageMedia = media.get(imageId);
                // An image media entry, if present, must be static and resolve to the same
                // canonical file as the appearance's image.
                if (imageMedia != null && (imageMedia.animated ||
                        !inside(new File(imageMedia.imagePath))
                                .equals(inside(new File(appearance.imagePath)))))
                    throw new IOException("Invalid appearance image media");
                // ZIP paths come from positions, e.g. the second appearance yields
                // appearances/1/image.png, appearances/1/actions/0/3.png and
                // appearances/1/expressions/0.gif.
                String pathBase = "appearances/" + index;
                // On the session path the appearance is its own entity: its first display file,
                // with usage appearance.
                String image =
                        session == null ? asset(appearance, new File(appearance.imagePath), pathBase + "/image")
                                : provenAsset(original(
                                appearance.id, appearance.id, "display", 0, "appearance"),
                                pathBase + "/image");
                JSONObject item = new JSONObject()
                        .put("id", appearance.id).put("name", label(appearance.name))
                        .put("framing", appearance.framing)
                        .put("image", image);
                InteractionPreviewState.Playback targetPlayback =
                        publishedState.playback.get(appearance.id);
                // Without a session an ACT_IDLE_NORMAL folder is searched unless an idle choice is
                // set; with a session no folder is used. A null result gives a one-frame loop of
                // the appearance image, which the chosen idle action may replace below.
                File idle = session == null ? targetPlayback.idleChoiceSet
                        ? null : idleDirectory(appearance) : null;
                JSONObject idleJson = idle == null
                        ? new JSONObject().put("frames", new JSONArray().put(image))
                        .put("interval_ms", DEFAULT_INTERVAL_MS)
                        : animation(appearance, idle, pathBase + "/idle");
                item.put("idle", idleJson);
                // Only animated media of this appearance become actions; other media become
                // expressions below.
                Set<String> animatedIds = new LinkedHashSet<>();
                for (InteractionPreviewState.Media candidate : appearance.media)
                    if (candidate.animated) animatedIds.add(candidate.id);
                JSONArray actions = new JSONArray();
                // Actions follow targetPlayback.order; IDs in the order that are not animated
                // media here are skipped, and after the loop the count of emitted actions is
                // compared with the count of animated media.
                for (String mediaId : targetPlayback.order) {
                    if (!animatedIds.contains(mediaId)) continue;
                    InteractionPreviewState.Media actionMedia = media.get(mediaId);
                    if (actionMedia == null || !actionMedia.animated)
                        throw new IOException("Missing published action");
                    JSONObject action;
                    if (session == null) {
                        // Without a session an action's frames are the folder holding the media's
                        // image file; the folder name must equal the media ID and requireOwner
                        // must tie it to this appearance.
                        File actionDirectory = publicFile(appearance,
                                new File(actionMedia.imagePath)).getParentFile();
                        if (!mediaId.equals(actionDirectory.getName()))
                            throw new IOException("Action ID does not match its directory");
                        requireOwner(appearance, actionDirectory, false);
                        action = animation(appearance, actionDirectory,
                                pathBase + "/actions/" + actions.length());
                    } else
                        action = originalAnimation(appearance.id, mediaId,
                                pathBase + "/actions/" + actions.length());
                    action.put("id", mediaId).put("name", label(actionMedia.name));
                    actions.put(action);
                    // When this action is the chosen idle, the idle loop reuses its frame paths
                    // and interval, so no extra ZIP entries are written for idle.
                    if (targetPlayback.idleChoiceSet && mediaId.equals(
                            targetPlayback.idleActionId))
                        item.put("idle", new JSONObject()
                                .put("frames", action.getJSONArray("frames"))
                                .put("interval_ms", action.getInt("interval_ms")));
                    if (signature(appearance.id, mediaId))
                        signatureKind = "action";
                }
                if (actions.length() != animatedIds.size())
                    throw new IOException("Published action missing from order");
                JSONArray expressions = new JSONArray();
                // Every static media except the appearance's own image becomes an expression; an
                // image:<other> entry belongs to another appearance and is refused.
                for (InteractionPreviewState.Media media0 : appearance.media) {
                    if (media0.animated || media0.id.equals(imageId)) continue;
                    if (media0.id.startsWith("image:"))
                        throw new IOException("Foreign appearance image is not an expression");
                    String target = pathBase + "/expressions/" + expressions.length();
                    String expressionEntityId = media0.id;
                    // On the session path a sticker:<id>:<variant> reference maps to its server
                    // entity: variant gif uses animated_entity_id, any other variant uses
                    // entity_id. Example: sticker:s1:gif with record {id: s1, animated_entity_id:
                    // E9} publishes entity E9.
                    if (session != null && expressionEntityId.startsWith("sticker:")) {
                        // The limit of -1 keeps empty fields, so sticker:s1: still has three parts
                        // while sticker:s1 has two and is refused.
                        String[] sticker = media0.id.split(":", -1);
                        if (sticker.length != 3) throw new IOException("Invalid sticker reference");
                        JSONObject stickerRecord = StickerAssets.findById(manifest.optJSONArray("sticker_assets"), sticker[1]);
                        if (stickerRecord == null) throw new IOException("Missing sticker identity");
                        expressionEntityId = stickerRecord.getString("gif".equals(sticker[2])
                                ? "animated_entity_id" : "entity_id");
                    }
                    // Without a session, sticker media come from the account's draft store and
                    // other media from the package. With a session, a media path ending in .gif
                    // takes the export file and allows usages sticker_animated or sticker_static;
                    // otherwise the display file with expression_static or sticker_static.
                    String file = session == null
                            ? (media0.id.startsWith("sticker:")
                            ? sticker(appearance, media0, target)
                            : asset(appearance, new File(media0.imagePath), target))
                            : provenAsset(original(
                            expressionEntityId, appearance.id,
                            media0.imagePath.endsWith(".gif") ? "export" : "display", 0,
                            media0.imagePath.endsWith(".gif")
                                    ? "sticker_animated" : "expression_static",
                            "sticker_static"), target);
                    // kind follows the extension of the written file, so a GIF expression is
                    // published as animated.
                    expressions.put(new JSONObject()
                            .put("id", expressionEntityId).put("name", label(media0.name))
                            .put("kind", "gif".equals(extension(file)) ? "animated" : "static")
                            .put("file", file));
                    // For a sticker the signature's media_id becomes the entity ID, so it matches
                    // the expression id written above.
                    if (signature(appearance.id, media0.id)) {
                        signatureKind = "expression";
                        signatureMedia = expressionEntityId;
                    }
                }
                // Tested after actions and expressions, so an image signature sets the kind last
                // for this appearance.
                if (signature(appearance.id, imageId)) signatureKind = "image";
                publishedAppearances.put(item.put("actions", actions)
                        .put("expressions", expressions));
            }
            // A null kind means no published action, expression or image matched the signature
            // pair.
            if (signatureKind == null)
                throw new IOException("Signature was not included in publication");
            // Playback is taken from a fresh encoding of the published state, so it covers only
            // published appearances.
            JSONObject resultingPublication =
                    new JSONObject(InteractionPreviewCodec.encode(publishedState));
            JSONObject result = new JSONObject()
                    .put("schema_version", session == null ? 1 : 2)
                    .put("appearances", publishedAppearances)
                    .put("playback", resultingPublication.getJSONObject("playback"))
                    .put("signature", new JSONObject()
                            .put("appearance_id", state.signatureAppearance)
                            .put("media_id", signatureMedia).put("kind", signatureKind));
            if (session == null) return result;
            // Session publications carry a cover key, JSONObject.NULL when no cover is chosen.
            result.put("cover", JSONObject.NULL);
            if (coverEntityId == null) return result;
            // The descriptor is rebuilt from the builder's originals, semantics and exclusions;
            // its appearance must be published, and its package path is replaced by the ZIP path
            // cover/image.<ext>.
            JSONObject coverDescriptor = InteractionPublicationPackage.coverDescriptor(
                    root, coverEntityId, originals, semantics, excluded);
            InteractionPreviewState.Appearance appearance =
                    state.appearance(coverDescriptor.getString("appearance_id"));
            if (appearance == null || !state.publishedAppearances.contains(appearance.id))
                throw new IOException("Public cover appearance is not selected");
            return result.put("cover", coverDescriptor.put(
                            "file", provenAsset(original(
                                    coverEntityId, appearance.id, "display", 0,
                                    "cover", "appearance"), "cover/image")));
        }

        /**
         * Builds frames and interval_ms from a package action folder: the folder must be owned by
         * the appearance and ready, every child must stay inside root, and every frame must share
         * the first frame's duration.
         */
        private JSONObject animation(InteractionPreviewState.Appearance appearance,
                                     File directory, String pathBase) throws Exception {
            directory = inside(directory);
            requireOwner(appearance, directory, false);
            JSONObject actionManifest = json(new File(directory, "manifest.json"));
            checkStatus(actionManifest);
            File[] children = directory.listFiles();
            if (children == null) throw new IOException("Unreadable action directory");
            // inside() throws for any child whose canonical path leaves root, so one outward link
            // in the folder fails the whole action.
            for (File child : children) inside(child);
            // The parsed value is discarded; reading it checks size and JSON syntax and registers
            // the file for the final recheck. For actions/ACT_IDLE_NORMAL this is
            // root/app_idle_metadata.json, for assets/A/actions/X it is
            // assets/A/app_idle_metadata.json.
            json(new File(directory.getParentFile().getParentFile(), "app_idle_metadata.json"));

            PetAction action = PetActionLoader.loadFromFileFolder(directory.getPath(),
                    DEFAULT_INTERVAL_MS, false);
            if (action.getImagePaths().length == 0)
                throw new IOException("No publishable action frames");
            // The first frame's duration becomes the interval; a loader returning durations 100,
            // 100, 120 fails on the third frame.
            int interval = action.getFrameDurationMs(0);
            JSONArray frames = new JSONArray();
            for (int index = 0; index < action.getImagePaths().length; index++) {
                if (action.getFrameDurationMs(index) != interval)
                    throw new IOException("Variable frame timing is not supported by publication v1");
                // Frames are named by index under pathBase, e.g. pathBase/0.png, pathBase/1.png.
                frames.put(session == null ? asset(appearance, new File(action.getImagePaths()[index]),
                        pathBase + "/" + index)
                        : provenAsset(original(
                        actionManifest.getString("id"), appearance.id, "frames", index,
                        "interaction_action", "sticker_animated"), pathBase + "/" + index));
            }

            return new JSONObject().put("frames", frames).put("interval_ms", interval);
        }

        /**
         * Session counterpart of animation(): frames come from the entity's files.frames list and
         * timing from the semantic entity's durations_ms, which must have the same non-zero
         * length, start at 1 ms or more and hold one value. Example: [80, 80, 80] gives
         * interval_ms 80; [80, 120] fails.
         */
        private JSONObject originalAnimation(
                String appearanceId, String actionId, String pathBase) throws Exception {
            JSONObject entity = InteractionPublicationPackage.findEntity(
                    originals.getJSONArray("entities"), actionId);
            JSONObject semantic = InteractionPublicationPackage.findEntity(
                    semantics.getJSONArray("entities"), actionId);
            if (entity == null || semantic == null)
                throw new IOException(
                        "Publication action authority missing: " + actionId);
            JSONArray frames = entity.getJSONObject("files").getJSONArray("frames");
            JSONArray durations = semantic.getJSONArray("durations_ms");
            if (durations.length() != frames.length() || durations.length() == 0)
                throw new IOException(
                        "Publication action timing missing: " + actionId);
            int interval = durations.getInt(0);
            if (interval < 1) throw new IOException("Invalid original action timing");
            JSONArray publicFrames = new JSONArray();
            for (int index = 0; index < frames.length(); index++) {
                if (durations.getInt(index) != interval)
                    throw new IOException(
                            "Variable original frame timing requires compatible public schema");
                publicFrames.put(provenAsset(original(
                        actionId, appearanceId, "frames", index,
                        "interaction_action", "sticker_animated"),
                        pathBase + "/" + index));
            }
            return new JSONObject().put("frames", publicFrames)
                    .put("interval_ms", interval);
        }

        /**
         * Searches assets/<id>/actions/ACT_IDLE_NORMAL, then actions/ACT_IDLE_NORMAL, and returns
         * the first existing folder owned by this appearance; a folder owned by no one or another
         * appearance is skipped, and null means the default one-frame idle.
         */
        private File idleDirectory(InteractionPreviewState.Appearance appearance) throws Exception {
            ArrayList<File> candidates = new ArrayList<>();
            // The appearance ID is used as a path segment only if it is a single component, so an
            // ID such as ../x cannot point the search outside assets.
            if (component(appearance.id))
                candidates.add(new File(root, "assets/" + appearance.id
                        + "/actions/ACT_IDLE_NORMAL"));
            candidates.add(new File(root, "actions/ACT_IDLE_NORMAL"));
            for (File raw : candidates) {
                File candidate = inside(raw);
                if (!candidate.exists()) continue;
                if (!candidate.isDirectory())
                    throw new IOException("Invalid idle directory");
                // allowUnowned is true here, but requireOwner still throws for conflicting owners,
                // an unknown base image or a folder that is not ready.
                if (requireOwner(appearance, candidate, true)) return candidate;
            }
            return null;
        }

        /**
         * Checks readiness wherever the manifest lists the appearance: the assets entry keyed by
         * its ID and every image_assets entry with that id; an entry without a status passes.
         */
        private void checkAppearance(String id) throws Exception {
            JSONObject assets = manifest.optJSONObject("assets");
            if (assets != null && assets.has(id))
                checkStatus(assets.getJSONObject(id));
            JSONArray imageAssets = manifest.optJSONArray("image_assets");
            if (imageAssets != null) for (int index = 0; index < imageAssets.length(); index++) {
                JSONObject asset = imageAssets.getJSONObject(index);
                if (id.equals(asset.optString("id"))) checkStatus(asset);
            }
        }

        /**
         * Collects owner claims for a package action folder from the manifest's scoped-directory
         * lookup, the folder manifest's base_asset_id, source.base_asset_id, and base_image_file
         * matched to appearance images. Equal claims collapse in the set, so only differing owners
         * conflict; no claim or a different owner throws, or returns false when allowUnowned.
         */
        private boolean requireOwner(InteractionPreviewState.Appearance appearance,
                                     File directory, boolean allowUnowned) throws Exception {
            directory = inside(directory);
            String directoryRelative = relative(directory);
            String rootOwner = InteractionAssetIndex.ownerOrScopedDirectory(
                    manifest, directoryRelative);
            JSONObject actionManifest = json(new File(directory, "manifest.json"));
            Set<String> owners = new HashSet<>();
            if (!rootOwner.isEmpty()) owners.add(rootOwner);
            String actionRootOwner = actionManifest.optString("base_asset_id", "");
            if (!actionRootOwner.isEmpty()) owners.add(actionRootOwner);
            JSONObject source = actionManifest.optJSONObject("source");
            if (source != null && !source.optString("base_asset_id", "").isEmpty())
                owners.add(source.getString("base_asset_id"));
            String baseImage = actionManifest.optString("base_image_file", "");
            // base_image_file must resolve to exactly one or more appearance images by canonical
            // path; an image matching none of them fails.
            if (!baseImage.isEmpty()) {
                boolean exactSource = false;
                File image = inside(new File(root, baseImage));
                for (InteractionPreviewState.Appearance other : state.appearances)
                    if (image.equals(new File(other.imagePath).getCanonicalFile())) {
                        owners.add(other.id);
                        exactSource = true;
                    }
                if (!exactSource) throw new IOException("Unknown action source image");
            }
            if (owners.size() > 1) throw new IOException("Conflicting action ownership");
            if (!owners.contains(appearance.id))
                if (allowUnowned) return false;
                else throw new IOException("Action has no explicit matching appearance owner");
            // Readiness is checked only after ownership is settled: the folder manifest and, if
            // present, assets.<appearance>.actions.<folder> in the package manifest.
            checkStatus(actionManifest);
            JSONObject assets = manifest.optJSONObject("assets");
            JSONObject bindings = assets == null ? null : assets.optJSONObject(appearance.id);
            JSONObject actions = bindings == null ? null : bindings.optJSONObject("actions");
            if (actions != null && actions.has(directory.getName()))
                checkStatus(actions.getJSONObject(directory.getName()));
            return true;
        }

        /**
         * Package resource path: publicFile applies scope and privacy checks, the extension must
         * be png, webp, gif or jpg (jpeg becomes jpg), the header must match, and the file is
         * mapped to target.<ext>.
         */
        private String asset(InteractionPreviewState.Appearance appearance, File source,
                             String target) throws Exception {
            source = publicFile(appearance, source);
            String extension = extension(source.getName());
            checkImage(source, extension);
            String path = target + "." + extension;
            // observe() reuses the Resource of a file seen before, so one file may back several
            // ZIP paths, but the same ZIP path cannot be assigned twice.
            if (files.put(path, observe(source)) != null) throw new IOException("Duplicate ZIP path");
            return path;
        }

        /**
         * Originals resource path: the file must have an expected hash recorded by original(), and
         * the digest computed now must equal it as lowercase hex.
         */
        private String provenAsset(File source, String target) throws Exception {
            source = inside(source);
            String expectedHash = authorizedHashes.get(source.getPath());
            if (expectedHash == null) throw new IOException("Missing original component proof");
            String extension = extension(source.getName());
            checkImage(source, extension);
            Resource resource = observe(source);
            StringBuilder hash = new StringBuilder();
            // Masking with 255 turns a signed byte into 0..255 before formatting, so a byte of -1
            // prints as ff and the hex text is 64 characters.
            for (byte value : resource.digest) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (!expectedHash.equals(hash.toString()))
                throw new IOException("Publication original hash conflict");
            String path = target + "." + extension;
            if (files.put(path, resource) != null) throw new IOException("Duplicate ZIP path");
            return path;
        }

        /**
         * Package sticker: finds exactly one sticker_assets record whose static or gif reference
         * matches the media ID, requires a manual source owned by this appearance, and requires
         * the media path to equal the account store's file for that record.
         */
        private String sticker(InteractionPreviewState.Appearance appearance,
                               InteractionPreviewState.Media media, String target) throws Exception {
            // A null context is possible through buildInCache(File, File, state), and then any
            // sticker fails here.
            if (context == null)
                throw new IOException("Account-scoped sticker context is required");
            if (stickerStore == null) {
                Object id = manifest.opt("pet_id");
                if (!(id instanceof String) || ((String) id).trim().isEmpty())
                    throw new IOException("Missing sticker pet scope");
                UserSessionManager sessions = UserSessionManager.getInstance();
                String username;
                // The user ID and the session snapshot are read in one synchronized block on the
                // manager and must name the same user.
                synchronized (sessions) {
                    username = sessions.requireUserId(context);
                    stickerAccount = sessions.getSessionSnapshot();
                    if (stickerAccount == null || !username.equals(stickerAccount.name))
                        throw new IOException("Missing sticker account");
                }
                File appRoot = context.getFilesDir().getCanonicalFile();
                // The scope is filesDir/sticker_drafts/key(user)/key(pet); it must already exist
                // and be canonical, so a linked scope directory is refused.
                File scope = new File(new File(new File(appRoot, "sticker_drafts"),
                        StickerDraftStore.key(username)), StickerDraftStore.key((String) id));
                if (!scope.isDirectory() || !scope.equals(scope.getCanonicalFile()))
                    throw new IOException("Missing or aliased sticker scope");
                stickerStore = new StickerDraftStore(appRoot, username, (String) id);
            }
            JSONArray stickers = manifest.optJSONArray("sticker_assets");
            JSONObject sticker = null;
            String localName = null;
            boolean animated = false;
            if (stickers != null) for (int index = 0; index < stickers.length(); index++) {
                JSONObject value = stickers.getJSONObject(index);
                String id = value.optString("id", "");
                if (id.isEmpty()) continue;
                // A record matches on either variant: sticker:<id>:gif selects the animated file
                // and sticker:<id>:static the static one.
                boolean candidateAnimated = media.id.equals("sticker:" + id + ":gif");
                if (!candidateAnimated && !media.id.equals("sticker:" + id + ":static")) continue;
                // A second matching record makes the reference ambiguous, so duplicate sticker ids
                // in the manifest fail.
                if (sticker != null) throw new IOException("Ambiguous sticker record");
                if (!"manual".equals(value.optString("source"))
                        || !appearance.id.equals(value.optString("base_asset_id")))
                    throw new IOException("Sticker has no matching manual appearance ownership");
                checkStatus(value);
                sticker = value;
                animated = candidateAnimated;
                localName = value.getString(animated ? "local_gif" : "local_file");
            }
            if (sticker == null) throw new IOException("Sticker is not declared by this pet");
            // Both paths are compared in absolute form; the store's file must already be canonical
            // and the media path must equal it exactly.
            File source = stickerStore.file(localName).getAbsoluteFile();
            File candidate = new File(media.imagePath).getAbsoluteFile();
            if (!source.equals(source.getCanonicalFile()) || !candidate.equals(source)
                    || !source.isFile() || !source.canRead())
                throw new IOException("Sticker file does not match its exact scoped record");
            checkPublicPath(localName);
            String extension = extension(localName);
            // The gif variant must point to a .gif file and the static variant to a non-GIF image.
            if (animated != "gif".equals(extension))
                throw new IOException("Sticker variant does not match its format");
            checkImage(source, extension);
            // This Resource is confined to the sticker store directory instead of the package
            // root; if the same path was observed before, that earlier Resource is reused.
            Resource candidateResource = new Resource(
                    stickerStore.directory.getCanonicalFile(), source);
            Resource owned = observed.putIfAbsent(source.getPath(), candidateResource);
            String path = target + "." + extension;
            if (files.put(path, owned != null ? owned : candidateResource) != null)
                throw new IOException("Duplicate ZIP path");
            // Checked after each sticker so a session change is caught before more files are
            // added.
            verifyAccount();
            return path;
        }

        /**
         * Indexes media by ID; a blank, padded or repeated ID fails the appearance.
         */
        private Map<String, InteractionPreviewState.Media> mediaById(InteractionPreviewState.Appearance appearance)
                throws IOException {
            Map<String, InteractionPreviewState.Media> result = new LinkedHashMap<>();
            for (InteractionPreviewState.Media item : appearance.media) {
                requireId(item.id);
                if (result.put(item.id, item) != null) throw new IOException("Duplicate media ID");
            }
            return result;
        }

        /**
         * Checks a package source file: confined and readable; no private-looking path segment;
         * not a private source declared in the manifest; not the image or media of another
         * appearance; and if under assets/<x>/, x must be this appearance.
         */
        private File publicFile(InteractionPreviewState.Appearance appearance, File source)
                throws Exception {
            File file = inside(source);
            if (!file.isFile() || !file.canRead()) throw new IOException("Missing public resource");
            // Checking both the path as given and its canonical form catches a private-looking
            // name on either side of a link.
            checkPublicPath(relative(source.getAbsoluteFile())); checkPublicPath(
                    relative(file)); rejectDeclaredPrivateFile(manifest, file);
            for (InteractionPreviewState.Appearance other : state.appearances) {
                if (other.id.equals(appearance.id)) continue;
                if (same(file, other.imagePath)) throw new IOException("Resource belongs to another appearance");
                for (InteractionPreviewState.Media media : other.media)
                    if (same(file, media.imagePath))
                        throw new IOException("Ambiguous cross-appearance resource");
            }
            // Example: assets/B/img.png for appearance A fails; assets/img.png has only two parts
            // and is not scoped.
            String[] parts = relative(file).split("/");
            if (parts.length > 2 && "assets".equals(parts[0]) && !appearance.id.equals(parts[1]))
                throw new IOException("Resource is scoped to another appearance");
            return file;
        }

        /**
         * Walks the manifest recursively; a string under a key containing raw_green, master or
         * private, or named source_file or source_video, that resolves to file rejects it.
         * Example: "master_image": "assets/A/m.png". Objects inside arrays are searched; plain
         * strings inside arrays are not.
         */
        private void rejectDeclaredPrivateFile(JSONObject object, File file)
                throws Exception {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next(); Object value = object.get(key);
                if (value instanceof JSONObject)
                    rejectDeclaredPrivateFile((JSONObject) value, file);
                else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int index = 0; index < array.length(); index++)
                        if (array.optJSONObject(index) != null)
                            rejectDeclaredPrivateFile(
                                    array.getJSONObject(index), file);
                } else if (value instanceof String) {
                    String lower = key.toLowerCase(Locale.ROOT);
                    if (!(lower.contains("raw_green") || lower.contains("master")
                            || lower.contains("private") || lower.equals("source_file")
                            || lower.equals("source_video"))) continue;
                    // Values containing :// are skipped, so only package-relative paths are
                    // compared.
                    String raw = (String) value; if (!raw.isEmpty() &&
                            !raw.contains("://") && file.equals(new File(root, raw)
                            .getCanonicalFile()))
                        throw new IOException("Declared private source cannot be published");
                }
            }
        }

        /**
         * A missing file yields an empty object and a file over 4 MiB fails; otherwise the bytes
         * are read through the observed Resource, so the parsed text is exactly what was hashed
         * and is rechecked at the end.
         */
        private JSONObject json(File file) throws Exception {
            file = inside(file);
            if (!file.exists()) return new JSONObject();
            if (file.length() > 4 * 1024 * 1024)
                throw new IOException("Oversized resource manifest");
            Resource resource = observe(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resource.copyTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }

        private boolean signature(String appearanceId, String mediaId) {
            return appearanceId.equals(state.signatureAppearance)
                    && mediaId.equals(state.signatureMedia);
        }

        /**
         * The canonical path is the cache key; a file read again returns the first Resource and
         * its original digest.
         */
        private Resource observe(File file) throws Exception {
            file = inside(file);
            Resource resource = observed.get(file.getPath());
            if (resource == null) {
                resource = new Resource(root, file);
                observed.put(file.getPath(), resource);
            }
            return resource;
        }

        /**
         * Checks the cover session when present and, once a sticker was resolved, that the sticker
         * session still matches.
         */
        public void verifyAccount() throws IOException {
            if (session != null) session.requireCurrent();
            if (stickerAccount != null &&
                    !UserSessionManager.getInstance()
                            .matchesSession(stickerAccount))
                throw new IOException("Sticker account changed while building publication");
        }

        /**
         * Resolves a server entity to a package file and records its expected hash. The entity
         * must be in both originals and semantics, belong to the requested appearance, have a
         * usage from usages, and neither it, its appearance nor its parent_entity_id may be
         * excluded; the path is files.<group>[index], confined to root.
         */
        private File original(
                String entityId, String appearanceId, String group, int index,
                String... usages) throws Exception {
            AssetIds.requireServerId(entityId);
            JSONObject entity = InteractionPublicationPackage.findEntity(
                    originals.getJSONArray("entities"), entityId);
            JSONObject semanticEntity = InteractionPublicationPackage.findEntity(
                    semantics.getJSONArray("entities"), entityId);
            if (entity == null || semanticEntity == null ||
                    !appearanceId.equals(entity.getString("appearance_id")) ||
                    !Arrays.asList(usages).contains(
                            semanticEntity.getString("usage")) ||
                    excluded.contains(entityId) ||
                    excluded.contains(appearanceId) ||
                    excluded.contains(entity.getString("parent_entity_id")))
                throw new IOException("Publication entity authority conflict");
            JSONObject file = entity.getJSONObject("files")
                    .getJSONArray(group).getJSONObject(index);
            File source = inside(new File(root, file.getString("path")));
            // A later lookup of the same path overwrites the expected hash, and provenAsset reads
            // it right after, so each check uses the value from its own lookup.
            authorizedHashes.put(source.getPath(), file.getString("byte_sha256"));
            return source;
        }

        /**
         * A null or empty path never matches, so media without an image path are ignored in the
         * cross-appearance checks.
         */
        private boolean same(File file, String raw) throws IOException {
            return raw != null && !raw.isEmpty() && file.equals(new File(raw).getCanonicalFile());
        }

        private File inside(File file) throws IOException {
            return confined(root, file);
        }

        /**
         * Expects a path already under root and returns it with forward slashes, e.g.
         * <root>/assets/A/x.png gives assets/A/x.png.
         */
        private String relative(File file) throws IOException {
            String path = file.getPath();
            if (!path.startsWith(root.getPath() + File.separator))
                throw new IOException("Resource outside package");
            return file.getPath().substring(root.getPath().length() + 1)
                    .replace(File.separatorChar, '/');
        }
    }

    /**
     * Publishes with the current session snapshot and no cover.
     */
    public static File build(Context context, File root, InteractionPreviewState state)
            throws Exception {
        if (context == null) throw new IOException("Missing context");
        return build(context, root, state,
                CoverGenerationClient.capture(
                        UserSessionManager.getInstance()
                                .getSessionSnapshot()), null);
    }

    /**
     * Session build: the session must be current, the account's ready resources must own root
     * under the package's pet ID, and the frozen state must fit the account's capabilities before
     * building in the app's cache dir.
     */
    public static File build(Context context, File root, InteractionPreviewState state,
                             CoverGenerationClient.Session session, String coverEntityId)
            throws Exception {
        session.requireCurrent();
        AccountReadyResources.Scope accountResources =
                AccountReadyResources.capture(context, session.account);
        accountResources.requireOwned(root, AssetIds.requireServerId(PetIdentity.of(root)));
        InteractionPreviewState immutable = freeze(state);
        requirePublicationCapabilities(
                immutable, AccountReadyResources.capabilities(accountResources));
        return buildInCache(context.getApplicationContext(),
                context.getCacheDir(), root, immutable, session, coverEntityId);
    }

    public static File buildInCache(File cacheDir, File root, InteractionPreviewState state)
            throws Exception {
        return buildInCache(null, cacheDir, root, state);
    }

    private static File buildInCache(Context context, File cacheDir, File root, InteractionPreviewState state)
            throws Exception {
        return buildInCache(context, cacheDir, root, state, null, null);
    }

    /**
     * Shared core: build the publication JSON, write the ZIP in the cache directory, then run the
     * final checks; any failure deletes the ZIP.
     */
    private static File buildInCache(
            Context context, File cacheDir, File root, InteractionPreviewState state,
            CoverGenerationClient.Session session, String coverEntityId)
            throws Exception {
        // A state whose scan did not complete is refused before any file is read.
        if (state == null || !state.scanComplete)
            throw new IOException("Incomplete publication scan");
        long started = System.nanoTime();
        // Canonicalizing root once makes every confined() and relative() prefix test work on
        // canonical paths.
        Builder builder = new Builder(
                context, root.getCanonicalFile(), freeze(state), session, coverEntityId);
        JSONObject publication = builder.publication();
        long preparedAt = System.nanoTime();
        cacheDir = cacheDir.getCanonicalFile();
        // The cache must not be root or inside it, so the temporary ZIP cannot appear among
        // package files being read or checked.
        if (!cacheDir.isDirectory() || cacheDir.equals(builder.root)
                || cacheDir.getPath().startsWith(builder.root.getPath() + File.separator))
            throw new IOException("Publication cache must be outside the source package");
        File zip = File.createTempFile("interaction-publication-", ".zip", cacheDir);
        try {
            try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
                output.setLevel(java.util.zip.Deflater.BEST_SPEED);
                // publication.json is written first, then the images in the order publication()
                // added them.
                entry(output, "publication.json");
                output.write(publication.toString().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
                for (Map.Entry<String, Resource> supported : builder.files.entrySet()) {
                    entry(output, supported.getKey());
                    // copyTo rehashes each file while writing it, so a change between reading and
                    // archiving fails here.
                    supported.getValue().copyTo(output);
                    output.closeEntry();
                }
            }
            long archivedAt = System.nanoTime();
            // After the ZIP is closed, every observed file, including manifests and metadata read
            // only for checks, is hashed again, absent metadata must still be absent, and the
            // account must still match.
            for (Resource resource : builder.observed.values()) resource.verify();
            for (File metadata : builder.absentMetadata) {
                if (metadata.exists()) throw new IOException("Publication metadata changed");
            }
            builder.verifyAccount();
            // Timing is logged only when a context is present.
            if (context != null) Log.i("AMI_PUBLICATION_TIMING",
                    "prepare_ms=" + ((preparedAt - started) / 1_000_000L) +
                            " archive_ms=" + ((archivedAt - preparedAt) / 1_000_000L) +
                            " final_verify_ms=" + ((System.nanoTime() - archivedAt) / 1_000_000L) +
                            " bytes=" + zip.length() +
                            " files=" + builder.files.size());
            return zip;
        } catch (Throwable error) {
            // If deletion fails now, the file is scheduled for deletion at VM exit.
            if (!zip.delete()) zip.deleteOnExit();
            throw error;
        }
    }

    /**
     * Builds a full draft archive, merges the one item from it into the published archive, and
     * checks the session again; the draft is always deleted, and the merged file is deleted if the
     * last session check fails.
     */
    public static File buildSingleItem(Context context, File root, InteractionPreviewState state,
                                       CoverGenerationClient.Session session, String coverEntityId,
                                       JSONObject publishedPublication, File publishedArchive,
                                       String itemId) throws Exception {
        session.requireCurrent();
        File draftArchive = build(context, root, state, session, coverEntityId);
        File merged;
        try {
            merged = mergeSingleItemArchives(context.getCacheDir(), publishedPublication,
                    publishedArchive, draftArchive, itemId);
            try {
                session.requireCurrent();
            } catch (Exception error) {
                merged.delete();
                throw error;
            }
        } finally {
            draftArchive.delete();
        }
        return merged;
    }

    /** Binds every media reference of the archive's manifest to the SHA-256 of its ZIP entry. */
    public static JSONObject bindArchive(File archive, JSONObject expected) throws Exception {
        // Validation runs before the whole-file hash, so an archive over the size or entry limits
        // is refused before being read entry by entry.
        Pending.validateArchive(archive);
        // Hash of the whole file, compared again after all entries are read, so the archive
        // changing during the reads is detected.
        String sha = MainActivity.fileSha256(archive);
        try (ZipFile zip = new ZipFile(archive)) {
            JSONObject manifest = archiveManifest(zip);
            // The archive's manifest must pass PublicationChangePolicy.isUnchanged against
            // expected with its media bindings removed.
            if (!PublicationChangePolicy.isUnchanged(manifest, "",
                    PublicationSingleItemPolicy.withoutMediaBindings(expected), ""))
                throw new IOException("publication_media_binding_manifest_conflict");
            LinkedHashMap<String, PublicationSingleItemPolicy.Source> references = new LinkedHashMap<>();
            // References are collected from a copy of the manifest, so anything changed during
            // collection does not reach the manifest that is bound.
            PublicationSingleItemPolicy.references(new JSONObject(manifest.toString()), false, "", references);
            Map<String, String> digestsByPath = new LinkedHashMap<>();
            byte[] buffer = new byte[32768];
            // Each referenced path must be a file entry; its SHA-256 is taken from the
            // decompressed bytes.
            for (String path : references.keySet()) {
                ZipEntry zipEntry = zip.getEntry(path);
                if (zipEntry == null || zipEntry.isDirectory())
                    throw new IOException("publication_media_binding_missing");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = zip.getInputStream(zipEntry)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                digestsByPath.put(path, ByteString.of(digest.digest()).hex());
            }
            if (!sha.equals(MainActivity.fileSha256(archive)))
                throw new IOException("publication_media_binding_changed");
            // The path-to-digest map is handed to bindMedia together with the archive's manifest.
            return PublicationSingleItemPolicy.bindMedia(manifest, digestsByPath);
        }
    }

    /** Merges the published archive with a freshly built one following the single-item plan. */
    public static File mergeSingleItemArchives(File cacheDir, JSONObject publishedPublication,
                                               File publishedArchive, File draftArchive,
                                               String itemId) throws Exception {
        // Both inputs go through the same limits as any pending archive, and their whole-file
        // hashes are kept for the check after writing.
        Pending.validateArchive(publishedArchive);
        Pending.validateArchive(draftArchive);
        String publishedSha = MainActivity.fileSha256(publishedArchive);
        String draftSha = MainActivity.fileSha256(draftArchive);
        File merged = File.createTempFile("publication-single-", ".zip", cacheDir);
        boolean complete = false;
        try (ZipFile publishedZip = new ZipFile(publishedArchive);
             ZipFile draftZip = new ZipFile(draftArchive)) {
            JSONObject publishedManifest = archiveManifest(publishedZip);
            JSONObject draftManifest = archiveManifest(draftZip);
            // The archive claimed as published must match the published publication once media
            // bindings are removed, otherwise the merge would start from a different baseline.
            if (!PublicationChangePolicy.isUnchanged(
                    PublicationSingleItemPolicy.withoutMediaBindings(publishedPublication), "",
                    publishedManifest, ""))
                throw new IOException("single_item_public_baseline_mismatch");
            PublicationSingleItemPolicy.Plan plan =
                    PublicationSingleItemPolicy.merge(publishedManifest, draftManifest, itemId);
            try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(merged))) {
                output.setLevel(java.util.zip.Deflater.BEST_SPEED);
                entry(output, "publication.json");
                output.write(plan.manifest.toString().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
                byte[] buffer = new byte[32768];
                long total = 0L;
                // Each planned output path passes safePath; its bytes come from the draft ZIP when
                // fromPrivate is set, otherwise from the published ZIP.
                for (Map.Entry<String, PublicationSingleItemPolicy.Source> item : plan.files.entrySet()) {
                    PublicationSingleItemPolicy.safePath(item.getKey());
                    PublicationSingleItemPolicy.Source source = item.getValue();
                    ZipFile from = source.fromPrivate ? draftZip : publishedZip;
                    ZipEntry zipEntry = from.getEntry(source.path);
                    if (zipEntry == null || zipEntry.isDirectory())
                        throw new IOException("single_item_missing_resource");
                    entry(output, item.getKey());
                    try (InputStream input = from.getInputStream(zipEntry)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The total is summed across all entries, so the 512 MiB cap applies
                            // to the merged content as a whole.
                            total += read;
                            if (total > 512L * 1024 * 1024)
                                throw new IOException("single_item_size_limit");
                            output.write(buffer, 0, read);
                        }
                    }
                    output.closeEntry();
                }
            }
            // The merged ZIP must pass the same validation, and neither source archive may have
            // changed since its hash was taken.
            Pending.validateArchive(merged);
            if (!publishedSha.equals(MainActivity.fileSha256(publishedArchive))
                    || !draftSha.equals(MainActivity.fileSha256(draftArchive)))
                throw new IOException("single_item_source_archive_changed");
            complete = true;
        } finally {
            // Any failure before complete is set deletes the partial merged file.
            if (!complete) merged.delete();
        }
        return merged;
    }

    /**
     * getSize() can be -1 when the size is unknown, so the 4 MiB limit is also enforced while
     * streaming.
     */
    private static JSONObject archiveManifest(ZipFile zip) throws Exception {
        ZipEntry manifest = zip.getEntry("publication.json");
        if (manifest == null || manifest.getSize() > 4 * 1024 * 1024)
            throw new IOException("single_item_invalid_manifest");
        try (InputStream input = zip.getInputStream(manifest);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (bytes.size() + count > 4 * 1024 * 1024)
                    throw new IOException("single_item_invalid_manifest");
                bytes.write(buffer, 0, count);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static void entry(ZipOutputStream output, String path) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        // Every entry gets the same fixed timestamp rather than the build time, so equal inputs
        // give entries with equal time fields.
        entry.setTime(0L);
        output.putNextEntry(entry);
    }

    /**
     * null, blank or whitespace-padded IDs are refused: "a" passes, " a" and "" fail.
     */
    private static void requireId(String id) throws IOException {
        if (id == null || id.trim().isEmpty() || !id.equals(id.trim()))
            throw new IOException("Invalid publication ID");
    }

    /**
     * Splits the lowercase path on runs of /, \, ., _ and - and refuses any token in the list.
     * Example: assets/A/raw_frame.png yields raw and fails; rawhide.png yields rawhide and passes.
     */
    private static void checkPublicPath(String relative) throws IOException {
        for (String part : relative.toLowerCase(Locale.ROOT).split("[/\\\\._-]+"))
            if (Arrays.asList("private", "master", "source", "raw", "green",
                    "greenscreen", "session", "token", "task").contains(part))
                throw new IOException("Private or source material cannot be published");
    }

    /**
     * Canonicalizes and requires a strict prefix of root plus separator, so root itself and
     * sibling directories such as <root>2/x fail; root must already be canonical.
     */
    private static File confined(File root, File file) throws IOException {
        file = file.getCanonicalFile(); String path = file.getPath();
        if (!path.startsWith(root.getPath() + File.separator))
            throw new IOException("Resource outside package");
        return file;
    }

    /**
     * The extension is the text after the last dot, lowercased: photo.JPEG gives jpg, a name with
     * no dot gives an empty string and fails.
     */
    private static String extension(String name) throws IOException {
        int index = name.lastIndexOf('.');
        String extension = index < 0 ? "" : name.substring(index + 1).toLowerCase(Locale.ROOT);
        if ("jpeg".equals(extension)) extension = "jpg";
        if (!Arrays.asList("png", "webp", "gif", "jpg").contains(extension))
            throw new IOException("Unsupported public image format");
        return extension;
    }

    /**
     * Only a single path component is accepted: no separators and not . or ..
     */
    private static boolean component(String name) {
        return !name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * A missing or empty status passes; any other status must be accepted by
     * PersonalContentState.canBeCompleted.
     */
    private static void checkStatus(JSONObject metadata) throws IOException {
        String status = metadata.optString("status", "");
        if (!status.isEmpty() && !PersonalContentState.canBeCompleted(status))
            throw new IOException("Resource is not ready for publication");
    }

    /**
     * Reads up to 12 leading bytes and requires them to match the header expected for the
     * extension; a file shorter than the format's header fails.
     */
    private static void checkImage(File file, String extension) throws IOException {
        byte[] data = new byte[12]; int size = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (size < data.length) {
                int read = input.read(data, size, data.length - size);
                if (read < 0) break; size += read;
            }
        }
        boolean valid = "png".equals(extension) && size >= 8
                && Arrays.equals(Arrays.copyOf(data, 8),
                new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a});
        valid |= "jpg".equals(extension) && size >= 3
                && (data[0] & 255) == 0xff && (data[1] & 255) == 0xd8
                && (data[2] & 255) == 0xff;
        // header includes zero bytes when fewer than 12 were read; the size tests keep those from
        // matching.
        String header = new String(data, StandardCharsets.US_ASCII);
        valid |= "gif".equals(extension) && size >= 6
                && (header.startsWith("GIF87a") || header.startsWith("GIF89a"));
        // WebP needs RIFF at bytes 0-3 and WEBP at bytes 8-11, which is why all 12 bytes are read.
        valid |= "webp".equals(extension) && size >= 12
                && header.startsWith("RIFF") && header.substring(8, 12).equals("WEBP");
        if (!valid) throw new IOException(
                "Resource content does not match its public image format");
    }

    /**
     * optInt gives 0 for a missing key, so an account without publication_schema_version 2 or more
     * is refused, and any idle choice additionally needs publication_idle_selection_schema_version
     * 1 or more.
     */
    public static void requirePublicationCapabilities(
            InteractionPreviewState state, JSONObject capabilities) throws IOException {
        if (capabilities.optInt("publication_schema_version") < 2)
            throw new IOException("publication_v2_capability_unavailable");
        for (InteractionPreviewState.Appearance appearance : state.appearances) {
            InteractionPreviewState.Playback playback = state.playback.get(appearance.id);
            if (playback != null && playback.idleChoiceSet
                    && capabilities.optInt("publication_idle_selection_schema_version") < 1)
                throw new IOException("publication_idle_selection_capability_unavailable");
        }
    }

    /**
     * Loads originals fresh from root under the package's pet ID, validates the semantics
     * artifact, and applies the persisted exclusions.
     */
    public static JSONObject coverDescriptor(
            File root, String coverEntityId) throws Exception {
        AssetIds.requireServerId(coverEntityId);
        JSONObject originals = AccountResourceOriginals.validatedManifest(
                root, AssetIds.requireServerId(PetIdentity.of(root)));
        return coverDescriptor(root, coverEntityId,
                originals, PrivateAssetSemantics.validateArtifact(
                        AccountResourceOriginals.originalSemantics(root, originals),
                        originals), AccountResourceOriginals.persistedExclusions(root, originals));
    }

    /**
     * The cover entity must exist in both originals and semantics, have usage cover or appearance,
     * and neither it, its appearance nor its parent may be excluded; its first display file must
     * stay inside root. The returned file is the package path, which publication() replaces with
     * the ZIP path.
     */
    private static JSONObject coverDescriptor(
            File root, String coverEntityId, JSONObject originals,
            JSONObject semantics, Set<String> excluded) throws Exception {
        JSONObject original = findEntity(originals.getJSONArray("entities"), coverEntityId);
        JSONObject semantic = findEntity(semantics.getJSONArray("entities"), coverEntityId);
        if (original == null || semantic == null ||
                (!"cover".equals(semantic.optString("usage"))
                        && !"appearance".equals(semantic.optString("usage"))) ||
                excluded.contains(coverEntityId) ||
                excluded.contains(original.getString("appearance_id")) ||
                excluded.contains(original.getString("parent_entity_id")))
            throw new IOException("Public cover authority conflict");
        JSONObject file = original.getJSONObject("files")
                .getJSONArray("display").getJSONObject(0);
        confined(root.getCanonicalFile(), new File(root, file.getString("path")));
        return new JSONObject().put("entity_id", coverEntityId)
                .put("appearance_id", original.getString("appearance_id"))
                .put("file", file.getString("path"))
                .put("byte_sha256", file.getString("byte_sha256"));
    }

    /**
     * Returns the first entry whose entity_id equals the ID, or null when none does.
     */
    private static JSONObject findEntity(
            JSONArray entities, String entityId) throws Exception {
        for (int index = 0; index < entities.length(); index++)
            if (entityId.equals(entities.getJSONObject(index).optString("entity_id")))
                return entities.getJSONObject(index);
        return null;
    }

    /**
     * Copies the state so the build does not depend on later changes to it; the copy's published
     * set is every appearance of the source, not the source's own selection.
     */
    public static InteractionPreviewState freeze(InteractionPreviewState source) {
        ArrayList<InteractionPreviewState.Appearance> appearances = new ArrayList<>();
        for (InteractionPreviewState.Appearance item : source.appearances)
            appearances.add(new InteractionPreviewState.Appearance(
                    item.id, item.name, item.imagePath, item.framing,
                    item.media));
        InteractionPreviewState result = new InteractionPreviewState(appearances);
        // Clearing first removes any entries the constructor may have placed, so playback has
        // exactly the source's keys, each copied.
        result.playback.clear();
        for (Map.Entry<String, InteractionPreviewState.Playback> item : source.playback.entrySet())
            result.playback.put(item.getKey(), item.getValue().copy());
        for (InteractionPreviewState.Appearance item : appearances)
            result.publishedAppearances.add(item.id);
        result.scanComplete = source.scanComplete;
        result.signatureAppearance = source.signatureAppearance;
        result.signatureMedia = source.signatureMedia;
        return result;
    }

    /** Describes the publication without writing an archive. */
    public static JSONObject describe(Context context, File rootDirectory,
                                      InteractionPreviewState draft,
                                      CoverGenerationClient.Session session,
                                      String coverEntityId) throws Exception {
        // Same checks as a session build, without writing an archive.
        return describeSnapshot(context, rootDirectory, draft, session,
                coverEntityId, false);
    }

    /**
     * Like describe, but binds each media path to the digest of the bytes read.
     */
    public static JSONObject describeBound(Context context, File rootDirectory,
                                           InteractionPreviewState draft,
                                           CoverGenerationClient.Session session,
                                           String coverEntityId) throws Exception {
        return describeSnapshot(context, rootDirectory, draft, session,
                coverEntityId, true);
    }

    private static JSONObject describeSnapshot(Context context, File rootDirectory,
                                               InteractionPreviewState draft,
                                               CoverGenerationClient.Session session,
                                               String coverEntityId,
                                               boolean bindDigests)
            throws Exception {
        // Session and ownership are checked as in build(), then the publication is built and the
        // same final sweep as buildInCache runs.
        session.requireCurrent();
        AccountReadyResources.capture(context, session.account)
                .requireOwned(rootDirectory, AssetIds.requireServerId(PetIdentity.of(rootDirectory)));
        if (draft == null || !draft.scanComplete)
            throw new IOException("Incomplete publication scan");
        Builder builder = new Builder(context.getApplicationContext(),
                rootDirectory.getCanonicalFile(), freeze(draft), session,
                coverEntityId);
        JSONObject publication = builder.publication();
        for (Resource resource : builder.observed.values()) resource.verify();
        for (File absent : builder.absentMetadata)
            if (absent.exists()) throw new IOException(
                    "Publication metadata changed");
        builder.verifyAccount();
        if (!bindDigests) return publication;
        // Each ZIP path is bound to the hex digest its Resource recorded on first read, the same
        // bytes the final sweep just confirmed.
        Map<String, String> digestsByPath = new LinkedHashMap<>();
        for (Map.Entry<String, Resource> entry : builder.files.entrySet()) {
            digestsByPath.put(entry.getKey(), ByteString.of(
                    entry.getValue().digest).hex());
        }
        return PublicationSingleItemPolicy.bindMedia(
                publication, digestsByPath);
    }

    /**
     * A pending publication intent read from or written to its record file; its fields are set at
     * construction, and frozenRecord keeps the exact JSON text so later transitions can require
     * the file to be unchanged.
     */
    public static final class Pending {
        /**
         * Writes the full byte array to the file; the writers in this class also sync the file
         * descriptor and the parent directory.
         */
        public interface RecordWriter {
            void write(File file, byte[] bytes) throws Exception;
        }

        /**
         * Snapshot of a retained archive: canonical path, size, modification time, SHA-256, and
         * whether validation marked it corrupt.
         */
        public static final class ArchiveProof {
            final File path; final long size; final long modified; final String sha;
            final boolean corrupt;

            private ArchiveProof(File path, long size, long modified,
                                 String sha, boolean corrupt) {
                this.path = path; this.size = size; this.modified = modified;
                this.sha = sha; this.corrupt = corrupt;
            }

            /**
             * The last name component must not be a link (canonical file equals canonical parent
             * plus name). Only InvalidArchiveException marks corrupt; an unreadable file still
             * throws, and a hash that differs after validation means the file changed meanwhile.
             */
            public static ArchiveProof inspect(File zip, String expectedSha)
                    throws Exception {
                File canonical = zip.getCanonicalFile();
                if (!canonical.equals(new File(zip.getParentFile().getCanonicalFile(),
                        zip.getName())) || !canonical.isFile())
                    throw new IOException(
                            "publication_archive_unavailable");
                long size = canonical.length();
                long modified = canonical.lastModified();
                String sha = MainActivity.fileSha256(canonical);
                if (expectedSha != null && !expectedSha.equals(sha))
                    throw new IOException("Publication pending package conflict");
                boolean corrupt;
                try {
                    validateArchive(canonical);
                    corrupt = false;
                } catch (InvalidArchiveException invalid) {
                    corrupt = true;
                }
                if (!sha.equals(MainActivity.fileSha256(canonical)))
                    throw new IOException(
                            "publication_pending_archive_changed");
                ArchiveProof result =
                        new ArchiveProof(canonical, size, modified, sha, corrupt);
                result.requireCurrent(zip);
                return result;
            }

            /**
             * Reuses the size, modification time and hash for the archive's new path and checks
             * them there at once.
             */
            public ArchiveProof relocated(File zip) throws IOException {
                ArchiveProof result = new ArchiveProof(zip.getCanonicalFile(),
                        size, modified, sha, corrupt);
                result.requireCurrent(zip);
                return result;
            }

            /**
             * Cheap check that the archive is still the same file: same canonical path, no link at
             * its last component, same length and modification time; the content is not rehashed.
             */
            public void requireCurrent(File zip) throws IOException {
                if (!path.equals(zip.getCanonicalFile()) || !path.equals(new File(
                        zip.getParentFile().getCanonicalFile(), zip.getName()))
                        || !zip.isFile() || zip.length() != size
                        || zip.lastModified() != modified)
                    throw new IOException(
                            "publication_pending_archive_changed");
            }
        }

        /**
         * Raised for limit, checksum and decompression failures, so callers can tell a corrupt
         * archive from an unavailable one.
         */
        public static final class InvalidArchiveException extends IOException {
            public InvalidArchiveException(String reason) {
                super(reason);
            }
            public InvalidArchiveException(Throwable cause) {
                super("zip_decompression_failed", cause);
            }
        }

        /**
         * Carries the parsed Pending so readForRevision can quarantine it.
         */
        public static final class CorruptPendingException extends IOException {
            public final Pending pending;
            private CorruptPendingException(Pending pending,
                                            Throwable cause) {
                super("publication_pending_archive_corrupt", cause);
                this.pending = pending;
            }
        }

        /**
         * Result of prepareSave: the record text as read (null when absent), a live pending intent
         * to reuse if any, the archive proof and the topic intent as text.
         */
        public static final class SaveProof {
            final JSONObject record; final Pending existing;
            final ArchiveProof archive; final String topicIntent;

            public SaveProof(JSONObject record, Pending existing,
                             ArchiveProof archive) {
                this(record, existing, archive, null);
            }

            public SaveProof(JSONObject record, Pending existing, ArchiveProof archive,
                              JSONObject topicIntent) {
                this.record = record; this.existing = existing; this.archive = archive;
                // Kept as text, so later changes to the caller's JSONObject do not reach the saved
                // record.
                this.topicIntent = topicIntent == null ? null : topicIntent.toString();
            }
        }

        public final String requestId, title, coverBody, kind;
        public final File record, zip; public final long expectedRevision;
        public final JSONObject topicIntent;
        private final String base, owner, pet, byteHash, frozenTopicIntent, frozenRecord;
        private final ArchiveProof archiveProof;

        /**
         * Without an archive proof, a snapshot's archive is rehashed during validation.
         */
        public Pending(File record, JSONObject payload) throws Exception {
            this(record, payload, null);
        }

        private Pending(File record, JSONObject payload, ArchiveProof archiveProofInput)
                throws Exception {
            this.record = record; archiveProof = archiveProofInput;
            requestId = payload.getString("request_id");
            title = payload.getString("title");
            expectedRevision = payload.getLong("expected_revision");
            base = payload.getString("base_url"); owner = payload.getString("owner");
            pet = payload.getString("pet_id");
            byteHash = payload.getString("byte_sha256");
            // A record without kind is treated as a snapshot.
            kind = payload.optString("kind", "snapshot");
            coverBody = "cover".equals(kind) ? payload.getString("cover_body") : null;
            // The topic intent is copied through GalleryRepository and frozen as text for the
            // receipt check.
            topicIntent = GalleryRepository.copyPublicationTopicIntent(
                    payload.has("topic_intent") ? payload.getJSONObject("topic_intent") : null);
            frozenTopicIntent = topicIntent == null ? null : topicIntent.toString();
            frozenRecord = payload.toString();
            if (topicIntent != null && !"snapshot".equals(kind))
                throw new IOException(
                        "Invalid public topic intent");
            // A snapshot's archive lives next to the record as <requestId>.zip; a cover intent has
            // no archive.
            zip = "snapshot".equals(kind)
                    ? new File(record.getParentFile(), requestId + ".zip") : null;
            // Rejects a bad request ID, negative revision or unknown kind; a snapshot whose
            // archive is missing or whose hash differs from byte_sha256; or a cover whose revision
            // is below 1 or whose body hash differs.
            if (!AssetIds.isRequestId(requestId) || expectedRevision < 0
                    || (!"snapshot".equals(kind) && !"cover".equals(kind))
                    || (zip != null && (!zip.isFile() || !byteHash.equals(archiveProof == null
                    ? MainActivity.fileSha256(zip) : archiveProof.sha)))
                    || (coverBody != null && (expectedRevision < 1
                    || !payload.getString("byte_sha256").equals(ByteString.encodeUtf8(
                    coverBody).sha256().hex()))))
                throw new IOException("Publication pending package conflict");
            // With a proof, the archive must also still match its recorded size and modification
            // time.
            if (zip != null && archiveProof != null) archiveProof.requireCurrent(zip);
        }

        public static Pending save(Context context,
                                   CoverGenerationClient.Session session, String petId,
                                   long expectedRevision, String title, File zip)
                throws Exception {
            return save(context, session, petId, expectedRevision, title, zip,
                    null);
        }

        public static Pending save(
                Context context, CoverGenerationClient.Session session,
                String petId, long expectedRevision, String title, File zip,
                JSONObject topicIntent) throws Exception {
            return saveIntent(context, session, petId, expectedRevision, title,
                    "snapshot", zip, null, topicIntent);
        }

        public static Pending saveCover(
                Context context, CoverGenerationClient.Session session,
                String petId, long expectedRevision, String title,
                JSONObject cover) throws Exception {
            return saveIntent(context, session, petId, expectedRevision, title,
                    "cover", null, cover == null ? "null" : cover.toString(), null);
        }

        /**
         * Preparation (reading the record, hashing and validating the archive) happens before
         * runCurrent; only commitSave, which checks the record snapshot again, runs inside it.
         */
        private static Pending saveIntent(
                Context context, CoverGenerationClient.Session session,
                String petId, long expectedRevision, String title, String kind,
                File archive, String coverBody, JSONObject topicIntent)
                throws Exception {
            File record = record(context, session, petId);
            SaveProof proof = prepareSave(record, session.base,
                    session.account.name, petId, expectedRevision, kind,
                    archive, coverBody, topicIntent);
            // A one-element array lets the lambda return the committed Pending.
            Pending[] result = new Pending[1];
            session.runCurrent(() -> { result[0] = commitSave(record,
                    session.base, session.account.name, petId, expectedRevision,
                    title, kind, archive, coverBody, proof); });
            return result[0];
        }

        public static Pending read(
                Context context, CoverGenerationClient.Session session, String petId)
                throws Exception {
            return readRecord(record(context, session, petId), session.base,
                    session.account.name, petId);
        }

        /**
         * When the pending archive is corrupt, scope and revision are checked, a corrupt proof is
         * taken now, and a CoverCheckCallback is run through session.runCurrent with them; null is
         * returned in that case.
         */
        public static Pending readForRevision(
                Context context, CoverGenerationClient.Session session, String petId,
                long observedServerRevision) throws Exception {
            try { return read(context, session, petId); }
            catch (CorruptPendingException corrupt) {
                Pending pending = corrupt.pending;
                pending.requireScope(session.base, session.account.name, petId);
                ArchiveProof proof = pending.prepareQuarantine(observedServerRevision,
                        session.base, session.account.name, petId);
                session.runCurrent(new CoverCheckCallback(pending, proof,
                        observedServerRevision, session, petId));
                return null;
            }
        }

        /**
         * Passes commitQuarantine a writer that writes the bytes, syncs the file and syncs its
         * directory.
         */
        static void commitQuarantineAsync(Pending pending, ArchiveProof proof,
                long observedServerRevision, CoverGenerationClient.Session session, String petId)
                throws Exception {
                pending.commitQuarantine(proof,
                        observedServerRevision, session.base, session.account.name, petId,
                        (file, bytes) -> {
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                output.write(bytes);
                                output.getFD().sync();
                            }
                            AccountResourceCommitJournal.fsyncDirectory(file.getParentFile());
                        });
        }

        public static SaveProof prepareSave(
                File record, String base, String owner, String pet,
                long expectedRevision, String kind, File zip, String coverBody)
                throws Exception {
            return prepareSave(record, base, owner, pet, expectedRevision,
                    kind, zip, coverBody, null);
        }

        /**
         * Validates a new intent without writing. A live pending record must be of the same kind
         * with an archive not corrupt, and is returned for reuse. Otherwise the arguments must
         * form a snapshot (revision 0 or more and an archive) or a cover (revision 1 or more and a
         * body), and a snapshot archive must not be corrupt.
         */
        public static SaveProof prepareSave(
                File record, String base, String owner, String pet,
                long expectedRevision, String kind, File zip, String coverBody,
                JSONObject topicIntentInput) throws Exception {
            JSONObject topicIntent =
                    GalleryRepository.copyPublicationTopicIntent(topicIntentInput);
            if (topicIntent != null && !"snapshot".equals(kind))
                throw new IOException(
                        "Invalid public topic intent");
            JSONObject payload = snapshotRecord(record);
            Pending existing = inspectRecord(
                    record, payload, base, owner, pet);
            if (existing != null) {
                if (!kind.equals(existing.kind)) {
                    throw new IOException("Another public intent is still unconfirmed");
                }
                ArchiveProof proof = existing.archiveProof;
                if (proof != null && proof.corrupt)
                    throw new CorruptPendingException(existing,
                            new InvalidArchiveException(
                                    "zip_integrity_invalid"));
                // The existing intent is kept as it is; commitSave returns it without writing, so
                // this call's title, archive and body are not used.
                return new SaveProof(payload, existing, proof);
            }
            if (("snapshot".equals(kind) && expectedRevision >= 0 && zip != null)
                    || ("cover".equals(kind) && expectedRevision >= 1
                    && coverBody != null)) {
                ArchiveProof archive = zip == null ? null : ArchiveProof.inspect(zip, null);
                if (archive != null && archive.corrupt)
                    throw new InvalidArchiveException("zip_integrity_invalid");
                return new SaveProof(payload, null, archive, topicIntent);
            }
            throw new IOException("Invalid public intent");
        }

        /**
         * Prepare and commit in one call, without a session.
         */
        public static Pending saveRecord(
                File record, String base, String owner, String pet, long expectedRevision,
                String title, String kind, File zip, String coverBody) throws Exception {
            return saveRecord(record, base, owner, pet, expectedRevision, title,
                    kind, zip, coverBody, null);
        }

        public static Pending saveRecord(
                File record, String base, String owner, String pet,
                long expectedRevision, String title, String kind, File zip,
                String coverBody, JSONObject topicIntent) throws Exception {
            SaveProof proof = prepareSave(record, base, owner, pet, expectedRevision,
                    kind, zip, coverBody, topicIntent);
            return commitSave(record, base, owner, pet, expectedRevision, title,
                    kind, zip, coverBody, proof);
        }

        /**
         * Returns null when there is no record or its status is rejected or rejected_corrupt,
         * which frees the slot; throws on a scope mismatch, a disputed record or an unknown
         * status.
         */
        private static Pending inspectRecord(
                File record, JSONObject payload, String base, String owner,
                String pet) throws Exception {
            if (payload == null) return null;
            if (!base.equals(payload.getString("base_url"))
                    || !owner.equals(payload.getString("owner"))
                    || !pet.equals(payload.getString("pet_id")))
                throw new IOException("Publication pending scope conflict");
            if ("disputed".equals(payload.optString("status")))
                throw new IOException("Publication request conflict requires investigation");
            if ("rejected".equals(payload.optString("status"))
                    || "rejected_corrupt".equals(payload.optString("status"))) return null;
            if (!"pending".equals(payload.optString("status", "pending")))
                throw new IOException("Publication pending status unknown");
            String requestId = payload.getString("request_id");
            // The extra pattern keeps request_id + ".zip" a single file name in the record
            // directory.
            if (!AssetIds.isRequestId(requestId) || !requestId.matches("[A-Za-z0-9_-]+"))
                throw new IOException("Publication pending package conflict");
            ArchiveProof proof = "snapshot".equals(payload.optString("kind", "snapshot"))
                    ? ArchiveProof.inspect(new File(record.getParentFile(), requestId + ".zip"),
                    payload.getString("byte_sha256")) : null;
            Pending pending = new Pending(record, payload, proof);
            // The Pending is built before throwing, so the exception carries it for quarantine.
            if (proof != null && proof.corrupt)
                throw new CorruptPendingException(pending,
                        new InvalidArchiveException("zip_integrity_invalid"));
            return pending;
        }

        public static Pending commitSave(
                File record, String base, String owner, String pet, long expectedRevision,
                String title, String kind, File zip, String coverBody,
                SaveProof proof) throws Exception {
            return commitSave(record, base, owner, pet, expectedRevision, title,
                    kind, zip, coverBody, proof, (file, bytes) -> {
                        try (FileOutputStream output = new FileOutputStream(file)) {
                            output.write(bytes); output.getFD().sync();
                        }
                        AccountResourceCommitJournal.fsyncDirectory(file.getParentFile());
                    });
        }

        /**
         * Runs under the class lock, and the record must still equal the snapshot prepareSave
         * read, so two saves working from the same snapshot cannot both write.
         */
        public static Pending commitSave(
                File record, String base, String owner, String pet, long expectedRevision,
                String title, String kind, File zip, String coverBody,
                SaveProof proof, RecordWriter writer) throws Exception {
            synchronized (Pending.class) {
                requireRecordSnapshot(record, proof.record);
                if (proof.existing != null) {
                    if (proof.archive != null)
                        proof.archive.requireCurrent(proof.existing.zip);
                    return proof.existing;
                }
                if (proof.archive != null)
                    proof.archive.requireCurrent(zip);
                // Each new intent gets a fresh request ID with a prefix set by its kind.
                String requestId = AssetIds.newRequestId("cover".equals(kind)
                        ? "PUBLIC_COVER" : "PUBLICATION");
                JSONObject payload = new JSONObject()
                        .put("base_url", base).put("owner", owner).put("pet_id", pet)
                        .put("request_id", requestId)
                        .put("expected_revision", expectedRevision)
                        .put("kind", kind).put("status", "pending")
                        .put("title", title == null ? "" : title);
                if (proof.topicIntent != null)
                    payload.put("topic_intent",
                            new JSONObject(proof.topicIntent));
                if (zip != null) {
                    File retained = new File(record.getParentFile(), requestId + ".zip");
                    // The archive is moved next to the record; renameTo returning false stops the
                    // save before any record is written.
                    if (!zip.renameTo(retained)) throw new IOException("Publication archive retention failed");
                    payload.put("byte_sha256", proof.archive.sha);
                    ArchiveProof archiveProof = proof.archive.relocated(retained);
                    // The Pending is constructed before the write, so a validation failure leaves
                    // no record on disk.
                    Pending result = new Pending(record, payload, archiveProof);
                    writer.write(record, payload.toString().getBytes(StandardCharsets.UTF_8));
                    return result;
                }
                // A cover record carries its body and the SHA-256 hex of its UTF-8 bytes, which
                // the constructor checks.
                payload.put("cover_body", coverBody).put("byte_sha256",
                        ByteString.encodeUtf8(coverBody).sha256().hex());
                writer.write(record, payload.toString().getBytes(StandardCharsets.UTF_8));
                return new Pending(record, payload);
            }
        }

        /**
         * Marks a pending snapshot with a corrupt archive as rejected_corrupt, only when the
         * observed server revision equals the record's expected revision, and only while the
         * record text and the archive snapshot are unchanged.
         */
        public void commitQuarantine(ArchiveProof proof, long observedServerRevision,
                                     String expectedBase, String expectedOwner,
                                     String expectedPet, RecordWriter writer)
                throws Exception {
            requireScope(expectedBase, expectedOwner, expectedPet);
            if (observedServerRevision != expectedRevision)
                throw new IOException(
                        "publication_pending_archive_outcome_unknown");
            synchronized (Pending.class) {
                JSONObject current = readSmallJson(record);
                requireFrozenRecord(current);
                if (proof == null || !proof.corrupt || !byteHash.equals(proof.sha))
                    throw new IOException("publication_pending_archive_changed");
                proof.requireCurrent(zip);
                JSONObject evidence = new JSONObject()
                        .put("reason", "zip_integrity_invalid")
                        .put("request_id", requestId).put("base_url", expectedBase)
                        .put("owner", expectedOwner).put("pet_id", expectedPet)
                        .put("expected_revision", expectedRevision)
                        .put("observed_server_revision", observedServerRevision)
                        .put("byte_sha256", byteHash).put("zip_bytes", zip.length())
                        .put("checked_at", System.currentTimeMillis())
                        .put("automatic_publication", false);
                // Builds the new record from copies: the original fields, status rejected_corrupt,
                // the evidence, and the original pending record kept in full.
                byte[] rejected = new JSONObject(current.toString())
                        .put("status", "rejected_corrupt")
                        .put("rejection_evidence", evidence)
                        .put("original_pending", new JSONObject(current.toString()))
                        .toString().getBytes(StandardCharsets.UTF_8);
                // The evidence file <requestId>.rejected_corrupt.json is written before the record
                // is overwritten.
                writer.write(new File(record.getParentFile(),
                        requestId + ".rejected_corrupt.json"), rejected);
                writer.write(record, rejected);
            }
        }

        /**
         * The archive must still hash to byteHash and must now fail validation; an archive that
         * validates is reported as changed.
         */
        public ArchiveProof prepareQuarantine(long observedServerRevision,
                                              String expectedBase, String expectedOwner,
                                              String expectedPet) throws Exception {
            requireScope(expectedBase, expectedOwner, expectedPet);
            if (observedServerRevision != expectedRevision)
                throw new IOException(
                        "publication_pending_archive_outcome_unknown");
            if (zip == null) throw new IOException(
                    "Publication pending package conflict");
            ArchiveProof proof = ArchiveProof.inspect(zip, byteHash);
            if (!proof.corrupt) throw new IOException(
                    "publication_pending_archive_changed");
            return proof;
        }

        public void quarantineRecord(long observedServerRevision,
                                     String expectedBase, String expectedOwner,
                                     String expectedPet, RecordWriter writer)
                throws Exception {
            commitQuarantine(prepareQuarantine(observedServerRevision,
                    expectedBase, expectedOwner, expectedPet), observedServerRevision,
                    expectedBase, expectedOwner, expectedPet, writer);
        }

        /**
         * Only a revision conflict, request conflict or rejected topic selection changes the
         * record; other failures leave it pending.
         */
        public void reject(CoverGenerationClient.Session session,
                           GalleryRepository.ApiFailure failure) throws Exception {
            if (failure.revisionConflict() || failure.requestConflict()
                    || failure.topicSelectionRejected())
                session.runCurrent(new CallbackRouter(this, 9, failure));
        }

        static void rejectPending(Pending pending, GalleryRepository.ApiFailure failure) throws Exception {
            pending.rejectRecord(failure);
        }

        static void acknowledgePending(Pending pending, JSONObject receipt) throws Exception {
            pending.acknowledgeRecord(receipt);
        }

        public void rejectRecord(GalleryRepository.ApiFailure failure)
                throws Exception {
            rejectRecord(failure, (file, bytes) -> {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes); output.getFD().sync();
                }
                AccountResourceCommitJournal.fsyncDirectory(file.getParentFile());
            });
        }

        /**
         * Writes <requestId>.<status>.json and then overwrites the record. A request conflict
         * gives status disputed, which makes inspectRecord refuse later saves; the other two give
         * rejected, which frees the slot.
         */
        public void rejectRecord(
                GalleryRepository.ApiFailure failure, RecordWriter writer)
                throws Exception {
            if (!failure.revisionConflict() && !failure.requestConflict()
                    && !failure.topicSelectionRejected()) return;
            synchronized (Pending.class) {
                JSONObject current = readSmallJson(record);
                requireFrozenRecord(current);
                JSONObject rejected = rejectedRecord(current, failure);
                File archive = new File(record.getParentFile(), requestId + "."
                        + rejected.getString("status") + ".json");
                writer.write(archive, rejected.toString().getBytes(StandardCharsets.UTF_8));
                writer.write(record, rejected.toString().getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Copies the pending record with the new status and the failure's HTTP status and code.
         */
        public static JSONObject rejectedRecord(
                JSONObject pending, GalleryRepository.ApiFailure failure)
                throws Exception {
            if (!failure.revisionConflict() && !failure.requestConflict()
                    && !failure.topicSelectionRejected())
                throw new IOException(
                        "Publication outcome still unknown");
            return new JSONObject(pending.toString())
                    .put("status", failure.requestConflict() ? "disputed" : "rejected")
                    .put("response", new JSONObject()
                            .put("http_status", failure.httpStatus)
                            .put("code", failure.code));
        }

        public void acknowledge(CoverGenerationClient.Session session,
                                JSONObject receipt) 
                throws Exception {
            session.runCurrent(new CallbackRouter(this, 8, receipt));
        }

        public void acknowledgeRecord(JSONObject receipt) throws Exception {
            acknowledgeRecord(receipt, (file, bytes) -> {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes); output.getFD().sync();
                }
                AccountResourceCommitJournal.fsyncDirectory(file.getParentFile());
            });
        }

        /**
         * The receipt must name this request and report committed_revision one above expected,
         * e.g. 4 then 5. With a topic intent the committed topic IDs must match as JSON text and
         * the topic revision must also be one above.
         */
        public void acknowledgeRecord(
                JSONObject receipt, RecordWriter writer) throws Exception {
            if (!requestId.equals(receipt.getString("request_id"))
                    || receipt.getLong("committed_revision")
                    != expectedRevision + 1)
                throw new IOException("Publication receipt conflict");
            if (frozenTopicIntent != null) {
                JSONObject expected = new JSONObject(frozenTopicIntent);
                JSONObject actual = GalleryRepository.copyPublicationTopicIntent(
                        new JSONObject().put("topic_ids",
                                        receipt.getJSONArray("committed_topic_ids"))
                                .put("expected_topic_revision",
                                        receipt.get("committed_topic_revision")));
                if (!expected.getJSONArray("topic_ids").toString().equals(
                        actual.getJSONArray("topic_ids").toString())
                        || actual.getLong("expected_topic_revision")
                        != expected.getLong("expected_topic_revision") + 1)
                    throw new IOException(
                            "Publication topic receipt conflict");
            }
            JSONObject safe = new JSONObject();
            // Only these keys are copied from the receipt into the stored receipt file.
            for (String key : new String[]{"request_id", "publication_revision",
                    "committed_revision", "content_hash", "idempotent", "cover",
                    "committed_topic_ids", "committed_topic_revision"})
                if (receipt.has(key)) safe.put(key, receipt.get(key));
            // The receipt file is written before the record is deleted; a failed delete throws
            // even though the receipt file exists.
            synchronized (Pending.class) {
                requireFrozenRecord(readSmallJson(record));
                File archive = new File(record.getParentFile(), requestId + ".receipt.json");
                writer.write(archive, safe.toString().getBytes(StandardCharsets.UTF_8));
                if (!record.delete()) throw new IOException("Publication acknowledgement not saved");
            }
        }

        /**
         * The record must still belong to this request, be pending, and equal the exact text it
         * was read from.
         */
        private void requireFrozenRecord(JSONObject current) throws Exception {
            requireOwnRecord(current, requestId);
            if (!frozenRecord.equals(current.toString()))
                throw new IOException("Publication pending changed");
        }

        /**
         * Status absent counts as pending; any other status is terminal.
         */
        public static void requireOwnRecord(
                JSONObject current, String requestId) throws Exception {
            if (!requestId.equals(current.getString("request_id")))
                throw new IOException("Publication pending changed");
            if (!"pending".equals(current.optString("status", "pending")))
                throw new IOException("Publication pending is terminal");
        }

        /**
         * Read under the class lock so it never interleaves with a commit's write.
         */
        private static JSONObject snapshotRecord(File record) throws Exception {
            synchronized (Pending.class) {
                return record.isFile() ? readSmallJson(record) : null;
            }
        }

        /**
         * Both absent counts as unchanged; otherwise the texts must be equal.
         */
        private static void requireRecordSnapshot(
                File record, JSONObject expected) throws Exception {
            JSONObject current = snapshotRecord(record);
            if (expected == null ? current != null
                    : current == null || !expected.toString().equals(current.toString()))
                throw new IOException("Publication pending changed");
        }

        /**
         * Inspection, including archive hashing, runs outside the lock; the record is then
         * confirmed unchanged under the lock before the result is returned.
         */
        public static Pending readRecord(
                File record, String base, String owner, String pet)
                throws Exception {
            JSONObject snapshot = snapshotRecord(record);
            Pending pending = inspectRecord(record, snapshot, base, owner, pet);
            synchronized (Pending.class) {
                requireRecordSnapshot(record, snapshot);
                return pending;
            }
        }

        /**
         * Refuses a record whose base URL, owner or pet differs from the expected scope.
         */
        private void requireScope(
                String expectedBase, String expectedOwner, String expectedPet)
                throws IOException {
            if (!base.equals(expectedBase) || !owner.equals(expectedOwner)
                    || !pet.equals(expectedPet))
                throw new IOException("Publication pending scope conflict");
        }

        /**
         * The directory is named by the SHA-256 hex of "base|account|pet", so each base, account
         * and pet triple has its own pending.json.
         */
        private static File record(
                Context context, CoverGenerationClient.Session session, String petId)
                throws Exception {
            session.requireCurrent();
            AssetIds.requireServerId(petId);
            String hash = ByteString.encodeUtf8(session.base + "|"
                    + session.account.name + "|" + petId).sha256().hex();
            File directory = new File(context.getFilesDir(),
                    "publication_pending/" + hash);
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Publication pending store unavailable");
            return new File(directory, "pending.json");
        }

        /**
         * Limits: file size from 1 byte to 256 MiB, 2 to 4096 entries, no directories or repeated
         * names, each entry up to 16 MiB and all entries up to 512 MiB decompressed, size and CRC
         * equal to the header, and publication.json present.
         */
        public static void validateArchive(File archive) throws IOException {
            if (!archive.isFile() || !archive.canRead()) {
                throw new IOException(
                        "publication_archive_unavailable");
            }
            if (archive.length() == 0 || archive.length() > 256L * 1024 * 1024) {
                throw new InvalidArchiveException("zip_size_invalid");
            }
            try (ZipFile zip = new ZipFile(archive)) {
                if (zip.size() < 2 || zip.size() > 4096) {
                    throw new InvalidArchiveException("zip_entry_limit");
                }
                Enumeration<? extends ZipEntry> entries = zip.entries();
                byte[] buffer = new byte[32768];
                Set<String> names = new HashSet<>();
                long expanded = 0;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !names.add(entry.getName())) {
                        throw new InvalidArchiveException("zip_entry_invalid");
                    }
                    CRC32 crc = new CRC32();
                    long entrySize = 0;
                    try (InputStream input = zip.getInputStream(entry)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            entrySize += read;
                            expanded += read;
                            if (entrySize > 16L * 1024 * 1024 || expanded > 512L * 1024 * 1024) {
                                throw new InvalidArchiveException("zip_expansion_limit");
                            }
                            crc.update(buffer, 0, read);
                        }
                    }
                    // The decompressed length and CRC-32 must equal the values stored for the
                    // entry.
                    if (entrySize != entry.getSize() || crc.getValue() != entry.getCrc()) {
                        throw new InvalidArchiveException("zip_checksum_failed");
                    }
                }
                if (!names.contains("publication.json")) {
                    throw new InvalidArchiveException("zip_manifest_missing");
                }
            } catch (ZipException | EOFException error) {
                // Zip and EOF errors become InvalidArchiveException, so inspect() classifies them
                // as corrupt.
                throw new InvalidArchiveException(error);
            }
        }
    }

    /**
     * Static entry points only.
     */
    private InteractionPublicationPackage() {
    }

    /**
     * Reads a record of at most 4 MiB and parses it as UTF-8 JSON.
     */
    private static JSONObject readSmallJson(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (bytes.size() + count > 4 * 1024 * 1024)
                    throw new IOException("Oversized publication record");
                bytes.write(buffer, 0, count);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes an empty name instead of null.
     */
    private static String label(String value) {
        return value == null ? "" : value;
    }
}
