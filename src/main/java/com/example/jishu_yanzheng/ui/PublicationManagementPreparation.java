/*
 * Prepares the editing state for a pet publication. It confirms the directory is owned for the
 * pet, then takes the title, revision and published baseline from the supplied manifest. It picks
 * the cover from that baseline or from local private assets, and rebuilds the selected
 * appearances, signature and playback from the baseline. It then merges any saved signature draft,
 * notes a pending package for the revision, and compares a freshly described local package with
 * the public baseline to fill changes. An inconsistent revision, or a published revision without
 * playback, throws, and scope.check runs last.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.PrivateAssetSemantics;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationManagementPreparation {
    /**
     * Mutable holder filled by prepare; coverId, coverPath and coverNotice start empty so unset
     * covers read as empty strings.
     */
    public static final class Result {
        InteractionPreviewState state;
        long revision;
        boolean titleKnown;
        boolean pendingRetry;
        boolean pendingCover;
        String title;
        String coverId = "";
        String coverPath = "";
        String coverNotice = "";
        boolean requireCoverChoice;
        JSONObject baseline;
        PublicationResourceChanges.Result changes;
    }

    private PublicationManagementPreparation() {
    }

    /**
     * Private assets win whenever they contain a private_cover key, even one whose value is not an
     * object, which yields an empty id. Otherwise covers.large supplies cover_asset_id, falling
     * back to asset_id; example: covers.large {asset_id: A} gives A. A non-empty id must match a
     * candidate, or an IOException is thrown so the caller can demand an explicit choice.
     */
    public static String initialCoverId(JSONObject privateAssets, JSONObject manifest,
                                        List<PetInteractionPreviewSheet.CoverCandidate> candidates)
            throws Exception {
        String coverId = privateAssets.has("private_cover")
                ? (privateAssets.optJSONObject("private_cover") == null ? "" :
                privateAssets.optJSONObject("private_cover").getString("entity_id"))
                : (manifest.optJSONObject("covers") == null
                ? null : manifest.optJSONObject("covers").optJSONObject("large")) == null
                ? ""
                : manifest.optJSONObject("covers").optJSONObject("large")
                .optString("cover_asset_id", manifest.optJSONObject("covers").optJSONObject("large")
                        .optString("asset_id"));
        if (coverId.isEmpty()) return "";
        for (PetInteractionPreviewSheet.CoverCandidate candidate : candidates) {
            if (coverId.equals(candidate.id)) return coverId;
        }
        throw new IOException("publication_selected_cover_not_ready");
    }

    public static Result prepare(Context context, com.example.jishu_yanzheng.config.PetRecord pet,
                                 File dir, String petId, InteractionPreviewState local,
                                 Set<String> readyExpressionIds, JSONObject manifest,
                                 String currentTitle,
                                 List<PetInteractionPreviewSheet.CoverCandidate> candidates)
            throws Exception {
        return prepare(context, pet, dir, petId, local, readyExpressionIds, manifest,
                currentTitle, candidates, false);
    }

    /**
     * The published baseline comes from the manifest argument, while the local cover choice comes
     * from co_create_manifest.json on disk.
     */
    public static Result prepare(Context context, com.example.jishu_yanzheng.config.PetRecord pet,
                                 File source, String expectedPetId,
                                 InteractionPreviewState local, Set<String> readyExpressionIds,
                                 JSONObject manifest, String currentTitle,
                                 List<PetInteractionPreviewSheet.CoverCandidate> candidates,
                                 boolean capturePendingPackage) throws Exception {
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, pet);
        File dir = scope.normalize(source);
        // Throws before anything is built if the normalized directory is not owned for
        // expectedPetId.
        scope.requireOwned(dir, expectedPetId);
        Result result = new Result();
        result.state = local.copy();
        // A missing publication_revision reads as 0, meaning not yet published; its type and sign
        // are enforced further down.
        result.revision = manifest.optLong("publication_revision", 0L);
        // Only a non-blank string display_title counts as known. Otherwise the caller's current
        // title is used and no server title is passed to the change comparison.
        result.titleKnown = manifest.opt("display_title") instanceof String
                && !manifest.optString("display_title").trim().isEmpty();
        result.title = result.titleKnown ? manifest.getString("display_title") : currentTitle;
        JSONObject baseline = manifest.optJSONObject("publication");
        result.baseline = baseline;
        JSONObject baselineCover = baseline == null ? null : baseline.optJSONObject("cover");
        // The baseline cover id prefers entity_id and falls back to cover_asset_id.
        result.coverId = baselineCover == null ? ""
                : baselineCover.optString("entity_id", baselineCover.optString("cover_asset_id"));
        JSONObject localManifest = AiCoverStore.readManifest(
                new File(dir, "co_create_manifest.json"));
        JSONObject privateAssets = PrivateAssetSemantics.read(dir, expectedPetId);
        String localCoverId = "";
        // An unusable local cover leaves localCoverId empty and forces an explicit choice when
        // unpublished or when the baseline names no cover.
        try {
            localCoverId = initialCoverId(privateAssets, localManifest, candidates);
        } catch (IOException ignored) {
            result.coverNotice = "当前封面尚不可用，请在更换封面中明确选择本次使用的图片。";
            if (result.revision == 0L || result.coverId.isEmpty()) {
                result.requireCoverChoice = true;
            }
        }
        // Unpublished items take the local cover outright. Published ones keep the baseline cover
        // and only get a notice when the local one differs.
        if (result.revision == 0L) {
            result.coverId = localCoverId;
        } else if (!localCoverId.isEmpty() && !localCoverId.equals(result.coverId)) {
            result.coverNotice = "当前封面与已公开版本不同，可点击更换封面选用。";
        }
        // There is no break, so with duplicate candidate ids the last matching path wins.
        for (PetInteractionPreviewSheet.CoverCandidate candidate : candidates) {
            if (!candidate.id.equals(result.coverId)) continue;
            result.coverPath = candidate.path;
        }
        // A chosen cover with no local file overrides any earlier notice and requires a new
        // choice.
        if (!result.coverId.isEmpty() && result.coverPath.isEmpty()) {
            result.requireCoverChoice = true;
            result.coverNotice = "已选封面在本机尚不可用，请重新选择本次发布使用的图片。";
        }
        // Start from the published baseline.
        result.state.publishedAppearances.clear();
        result.state.signatureAppearance = "";
        result.state.signatureMedia = "";
        // Rebuilds the selection from the baseline's appearance ids and signature; getString
        // throws if a listed id, appearance_id or media_id is missing.
        if (baseline != null) {
            JSONArray appearances = baseline.optJSONArray("appearances");
            if (appearances != null) {
                for (int i = 0; i < appearances.length(); i++) {
                    result.state.selectAppearance(appearances.getJSONObject(i).getString("id"), true);
                }
            }
            JSONObject signature = baseline.optJSONObject("signature");
            if (signature != null) {
                result.state.signatureAppearance = signature.getString("appearance_id");
                result.state.signatureMedia = signature.getString("media_id");
                InteractionPreviewState.Media baselineCoverMedia = result.state.media(
                        result.state.signatureAppearance, result.state.signatureMedia);
                // Without a baseline cover object, the signature media's image is used as the
                // cover path.
                if (baselineCover == null && baselineCoverMedia != null) {
                    result.coverPath = baselineCoverMedia.imagePath;
                }
            }
        }
        // A published revision must carry a playback baseline, checked before any restore is
        // attempted.
        if (result.revision > 0 && (baseline == null
                || baseline.optJSONObject("playback") == null)) {
            throw new IOException("publication_baseline_playback_missing");
        }
        JSONObject baselinePlayback = baseline == null ? null : baseline.optJSONObject("playback");
        if (baselinePlayback != null) {
            InteractionPreviewState publicPlayback =
                    PublicationPlaybackBaseline.restore(scope, dir, expectedPetId,
                            baselinePlayback, result.state);
            // Playback restored from the public baseline is merged into the private state, limited
            // to readyExpressionIds.
            result.state = PublicationPrivatePlayback.fillFromPublic(
                    result.state, publicPlayback, readyExpressionIds);
        }
        // A server selection exists only when the baseline supplied signature media. resolve
        // weighs it against the draft saved for this account name, pet and revision.
        PublicationSignaturePolicy.Selection server = result.state.signatureMedia.isEmpty()
                ? null : new PublicationSignaturePolicy.Selection(
                result.state.signatureAppearance,
                result.state.signatureMedia, result.revision);
        PublicationSignaturePolicy.resolve(result.state,
                new PublicationSignatureDraftStore(context)
                        .load(pet.name, expectedPetId, result.revision), server,
                result.revision);
        // Rejects a revision that is not a JSON number or is negative. Example: the string "3"
        // reads as revision 3 through optLong above but still throws here.
        if (!(manifest.opt("publication_revision") instanceof Number)
                || result.revision < 0L) {
            throw new IOException("publication_revision_missing");
        }
        InteractionPublicationPackage.Pending pendingPackage =
                InteractionPublicationPackage.Pending.readForRevision(context,
                        CoverGenerationClient.capture(pet), expectedPetId, result.revision);
        // Any pending package for this revision marks a retry, and pendingCover narrows that to a
        // package of kind cover.
        result.pendingRetry = pendingPackage != null;
        result.pendingCover = pendingPackage != null
                && "cover".equals(pendingPackage.kind);

        // The package is described with every appearance selected, so changes are computed against
        // the full local content rather than the current selection.
        InteractionPreviewState localBaseline = result.state.copy();
        for (InteractionPreviewState.Appearance appearance : localBaseline.appearances) {
            localBaseline.selectAppearance(appearance.id, true);
        }
        try {
            CoverGenerationClient.Session session = CoverGenerationClient.capture(pet);
            JSONObject described = InteractionPublicationPackage.describeBound(
                    context, dir, localBaseline, session, result.coverId);
            JSONObject publicBaseline = baseline;
            // Published items compare against the public item bound through the verified share.
            // Unpublished ones compare against the manifest baseline as confirmed but unpublished.
            if (result.revision > 0L) {
                String share = PublicationItemUpdateCoordinator.verifiedShare(
                        session, expectedPetId, result.revision);
                publicBaseline = PublicationItemUpdateCoordinator.bindPublic(
                        context, session, expectedPetId, share, result.revision, baseline);
            }
            result.changes = PublicationResourceChanges.compare(described, result.title,
                    publicBaseline, result.titleKnown ? manifest.getString("display_title") : null,
                    PublicationResourceChanges.Permission.ALLOWED, result.revision == 0L
                            ? PublicationResourceChanges.Baseline.CONFIRMED_UNPUBLISHED
                            : PublicationResourceChanges.Baseline.PUBLIC);
        } catch (Exception ignored) {
            // Any failure in describing or binding falls back to a comparison with no local
            // description and no server title.
            result.changes = PublicationResourceChanges.compare(null, result.title, baseline, null);
        }
        // Runs after all reads and network calls; if it throws, no result is returned.
        scope.check();
        return result;
    }
}
