/*
 * Holds an editable preview of appearances, their media and per-appearance playback settings, plus
 * which appearances are published and which media serves as the signature. The constructor builds
 * one Playback per appearance with each animated media id ordered and enabled. copy rebuilds
 * through that constructor, then overwrites each Playback with an independent copy. The valid*
 * methods check the configuration against the media flags and AssetIds.isServerIssuedEntityId, and
 * selectAppearance clears the signature when a publication change invalidates it. refreshed merges
 * a new scan into a fresh instance, keeping prior playback choices and applying appearance-level
 * and action-level deletions.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class InteractionPreviewState {
    /**
     * Describes one media item; all fields are final. usage decides whether the item counts as
     * action content, and the full constructor stores a null usage as empty.
     */
    public static final class Media {
        public final String id;
        public final String name;
        public final String imagePath;
        public final boolean animated;
        public final boolean verifiedGifExport;
        public final String usage;

        public Media(String id, String name, String imagePath, boolean animated) {
            this(id, name, imagePath, animated, false);
        }

        /**
         * True for the two action usages, or for an untagged item that is animated or a verified
         * GIF export.
         */
        public boolean isActionContent() {
            return "interaction_action".equals(usage)
                    || "sticker_animated".equals(usage)
                    || (usage.isEmpty() && isPlayableSignature());
        }

        public boolean isPlayableSignature() {
            return animated || verifiedGifExport;
        }

        /**
         * Infers usage: an item that is animated or verified as a GIF export is tagged as an
         * interaction action, and any other item gets an empty usage.
         */
        public Media(String id, String name, String imagePath, boolean animated, boolean verifiedGifExport) {
            this(id, name, imagePath, animated, verifiedGifExport,
                    animated || verifiedGifExport ? "interaction_action" : "");
        }

        public Media(String id, String name, String imagePath, boolean animated, boolean verifiedGifExport, String usage) {
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.animated = animated;
            this.verifiedGifExport = verifiedGifExport;
            this.usage = usage == null ? "" : usage;
        }
    }

    /**
     * framing is trimmed, and null becomes empty. The media list is copied into a new ArrayList,
     * so later changes to the caller's list do not reach this object.
     */
    public static final class Appearance {
        public final String id;
        public final String name;
        public final String imagePath;
        public final String framing;
        public final List<Media> media;

        public Appearance(String id, String name, String imagePath, List<Media> media) {
            this(id, name, imagePath, "", media);
        }

        public Appearance(String id, String name, String imagePath, String framing, List<Media> media) {
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.framing = framing == null ? "" : framing.trim();
            this.media = new ArrayList<>(media);
        }
    }

    /**
     * Mutable playback settings for one appearance. order holds action ids in playback order, and
     * enabled holds those taking part. The idle action is either an explicit choice
     * (idleChoiceSet, where a null idleActionId means explicitly none) or, when no choice was
     * made, defaultIdleActionId.
     */
    public static final class Playback {
        public boolean ordered;
        public boolean specialEnabled;
        public boolean probabilityTrigger;
        /**
         * These defaults lie inside the ranges validPlayback accepts: 1–50 interactions, 1–100
         * percent and 1–1440 minutes.
         */
        public int interactionCount = 4;
        public int probability = 20;
        public int cooldownMinutes = 10;
        public String specialId = "";
        public final List<String> order = new ArrayList<>();
        public final Set<String> enabled = new LinkedHashSet<>();
        public boolean idleChoiceSet;
        public String idleActionId;
        public String defaultIdleActionId;

        /**
         * Records an explicit idle choice. Null means no idle action and is always accepted. A
         * non-null id must already be enabled; otherwise nothing changes and false is returned.
         */
        public boolean chooseIdle(String actionId) {
            if (actionId != null && !enabled.contains(actionId)) return false;
            idleChoiceSet = true;
            idleActionId = actionId;
            return true;
        }

        /**
         * The order list and enabled set are refilled element by element, so the copy can be
         * changed without affecting this instance.
         */
        public Playback copy() {
            Playback copy = new Playback();
            copy.ordered = ordered;
            copy.specialEnabled = specialEnabled;
            copy.probabilityTrigger = probabilityTrigger;
            copy.interactionCount = interactionCount;
            copy.probability = probability;
            copy.cooldownMinutes = cooldownMinutes;
            copy.specialId = specialId;
            copy.idleChoiceSet = idleChoiceSet;
            copy.idleActionId = idleActionId;
            copy.defaultIdleActionId = defaultIdleActionId;
            copy.order.addAll(order);
            copy.enabled.addAll(enabled);
            return copy;
        }

        /**
         * An explicit choice wins even when it is null. A chosen id that has since been disabled
         * yields null rather than falling back to the default. The default itself is not checked
         * against enabled.
         */
        public String effectiveIdleActionId() {
            if (idleChoiceSet) return enabled.contains(idleActionId) ? idleActionId : null;
            return defaultIdleActionId;
        }

        /**
         * Returns the special action only when special mode is on, the action is not the current
         * idle action and at least one ordinary action remains; otherwise returns empty.
         */
        public String interactionSpecialId() {
            return specialEnabled && !isIdle(specialId) && !ordinary().isEmpty() ? specialId : "";
        }

        public boolean isIdle(String actionId) {
            String idle = effectiveIdleActionId();
            return idle != null && idle.equals(actionId);
        }

        /**
         * Finds positions in the ordinary view but swaps in the full order list, so non-ordinary
         * ids between the two stay in place. Example: order [a,b,c] with b disabled gives ordinary
         * [a,c]; move(c,-1) swaps positions 2 and 0, giving [c,b,a]. Unknown ids and moves past
         * either end do nothing.
         */
        public void move(String actionId, int delta) {
            List<String> ordinary = ordinary();
            int index = ordinary.indexOf(actionId), target = index + delta;
            if (index < 0 || target < 0 || target >= ordinary.size()) return;
            int source = order.indexOf(actionId);
            int destination = order.indexOf(ordinary.get(target));
            Collections.swap(order, source, destination);
        }

        /**
         * Returns enabled actions in order, leaving out the effective idle action, the special
         * action while special mode is on, and repeated ids.
         */
        public List<String> ordinary() {
            ArrayList<String> result = new ArrayList<>();
            for (String actionId : order) if (enabled.contains(actionId)
                    && !isIdle(actionId)
                    && (!specialEnabled || !actionId.equals(specialId))
                    && !result.contains(actionId)) result.add(actionId);
            return result;
        }

        public void setParticipation(String actionId, boolean participates) {
            if (participates) {
                // Re-enabling the explicitly chosen idle id does not restore it as idle: the
                // choice stays set but becomes null, meaning no idle action.
                if (idleChoiceSet && Objects.equals(actionId, idleActionId) && !enabled.contains(actionId)) idleActionId = null;
                enabled.add(actionId);
                return;
            }
            enabled.remove(actionId);
            // Disabling whichever action is currently idle, explicit or default, becomes an
            // explicit choice of no idle, so the default cannot come back.
            if (Objects.equals(actionId, idleChoiceSet ? idleActionId : defaultIdleActionId)) {
                idleChoiceSet = true;
                idleActionId = null;
            }
        }
    }

    public final List<Appearance> appearances;
    public final Map<String, Playback> playback = new LinkedHashMap<>();
    public final Set<String> publishedAppearances = new LinkedHashSet<>();
    /**
     * The signature is an appearance id plus a media id within it; both are set to empty when the
     * signature is cleared.
     */
    public String signatureAppearance = "";
    public String signatureMedia = "";
    /**
     * Only refreshed sets this to false, when a scan did not finish.
     */
    public boolean scanComplete = true;

    /**
     * Throws on an empty or repeated appearance id.
     */
    public InteractionPreviewState(List<Appearance> appearances) {
        this.appearances = new ArrayList<>(appearances);
        for (Appearance appearance : appearances) {
            if (appearance.id.isEmpty() || playback.containsKey(appearance.id)) {
                throw new IllegalArgumentException("Appearance IDs must be nonempty and unique");
            }
            Playback next = new Playback();
            for (Media item : appearance.media) {
                // Only animated media enter playback, each id once, in media order and enabled.
                if (item.animated && !next.order.contains(item.id)) {
                    next.order.add(item.id);
                    next.enabled.add(item.id);
                }
            }
            playback.put(appearance.id, next);
        }
    }

    public Appearance appearance(String id) {
        for (Appearance appearance : appearances) if (appearance.id.equals(id)) return appearance;
        return null;
    }

    /**
     * Sets the default idle only to animated media of this appearance with a server-issued id. Any
     * other id, including an unknown one, clears the default. Unknown appearances are ignored.
     */
    public void bindDefaultIdle(String appearanceId, String actionId) {
        Playback behavior = playback.get(appearanceId);
        if (behavior == null) return;
        Media action = media(appearanceId, actionId);
        behavior.defaultIdleActionId = action != null && action.animated
                && AssetIds.isServerIssuedEntityId(actionId)
                ? actionId : null;
    }

    public InteractionPreviewState copy() {
        // Going through the constructor copies the appearance list and re-checks ids. The fresh
        // playback it builds is then replaced by copies of the current settings.
        InteractionPreviewState copy = new InteractionPreviewState(appearances);
        for (Map.Entry<String, Playback> item : playback.entrySet())
            copy.playback.put(item.getKey(), item.getValue().copy());
        copy.publishedAppearances.addAll(publishedAppearances);
        copy.signatureAppearance = signatureAppearance;
        copy.signatureMedia = signatureMedia;
        copy.scanComplete = scanComplete;
        return copy;
    }

    public Media media(String appearanceId, String mediaId) {
        Appearance appearance = appearance(appearanceId);
        if (appearance != null) for (Media item : appearance.media)
            if (item.id.equals(mediaId)) return item;
        return null;
    }

    /**
     * Treats the replacement as a complete scan with no deletions.
     */
    public InteractionPreviewState refreshed(List<Appearance> replacement) {
        return refreshed(replacement, true);
    }

    /**
     * Unknown appearances are ignored. Afterwards the signature is cleared if it no longer
     * validates, for example because its appearance was just unpublished.
     */
    public void selectAppearance(String appearanceId, boolean selected) {
        if (appearance(appearanceId) == null) return;
        if (selected) publishedAppearances.add(appearanceId);
        else publishedAppearances.remove(appearanceId);
        if (!validSignature()) {
            signatureAppearance = "";
            signatureMedia = "";
        }
    }

    /**
     * An animated signature must also still be in its appearance's playback order. A verified GIF
     * export that is not animated needs no playback entry.
     */
    public boolean validActionSignature() {
        Media action = media(signatureAppearance, signatureMedia);
        Playback behavior = playback.get(signatureAppearance);
        return publishedAppearances.contains(signatureAppearance)
                && AssetIds.isServerIssuedEntityId(signatureAppearance)
                && action != null
                && AssetIds.isServerIssuedEntityId(action.id)
                && action.isPlayableSignature()
                && (!action.animated
                || behavior != null && behavior.order.contains(action.id));
    }

    public boolean validPlayback(String appearanceId) {
        Playback behavior = playback.get(appearanceId);
        if (behavior == null) return false;
        // An explicit idle choice must name animated, server-issued media already in the order; a
        // null choice passes.
        if (behavior.idleChoiceSet && behavior.idleActionId != null) {
            Media idle = media(appearanceId, behavior.idleActionId);
            if (!behavior.order.contains(behavior.idleActionId)
                    || idle == null
                    || !idle.animated
                    || !AssetIds.isServerIssuedEntityId(behavior.idleActionId)) return false;
        }
        // Every enabled id must still resolve to animated media of this appearance.
        for (String id : behavior.enabled) {
            Media action = media(appearanceId, id);
            if (action == null || !action.animated) return false;
        }
        // Without special mode, the limits and the special action are not checked.
        if (!behavior.specialEnabled) return true;
        // The probability range applies only when probabilityTrigger is set, because && binds
        // tighter than ||.
        if (behavior.interactionCount < 1
                || behavior.interactionCount > 50
                || behavior.probabilityTrigger
                && (behavior.probability < 1 || behavior.probability > 100)
                || behavior.cooldownMinutes < 1
                || behavior.cooldownMinutes > 1440) return false;
        // The special action must be animated media. There must also be something else to play: an
        // ordinary action or an effective idle action.
        Media special = media(appearanceId, behavior.specialId);
        return special != null
                && special.animated
                && (!behavior.ordinary().isEmpty() || behavior.effectiveIdleActionId() != null);
    }

    public boolean validSignature() {
        if (!publishedAppearances.contains(signatureAppearance)) return false;
        Media signature = media(signatureAppearance, signatureMedia);
        if (signature == null) return false;
        // A plain image whose media id is "image:" plus the appearance id is accepted without the
        // server-id checks.
        if (!signature.animated
                && !signature.verifiedGifExport
                && signature.id.equals("image:" + signatureAppearance)) return true;
        if (!AssetIds.isServerIssuedEntityId(signatureAppearance)
                || !AssetIds.isServerIssuedEntityId(signature.id)) return false;
        if (signature.isPlayableSignature()) return validActionSignature();
        // A static signature is only allowed when no playable media exists at all.
        for (Appearance appearance : appearances) {
            for (Media item : appearance.media) if (item.isPlayableSignature()) return false;
        }
        // The check above covers every appearance, published or not. The static media id must then
        // equal the appearance id itself.
        return signature.id.equals(signatureAppearance);
    }

    /**
     * Shorthand for a merge with no deletions.
     */
    public InteractionPreviewState refreshed(List<Appearance> replacement, boolean scanComplete) {
        return refreshed(replacement, scanComplete,
                Collections.<String, Set<String>>emptyMap(), Collections.<String>emptySet());
    }

    public InteractionPreviewState refreshed(List<Appearance> replacement,
            boolean scanComplete,
            Map<String, Set<String>> adjacentDeletions,
            Set<String> completeDeletions) {
        // An unfinished scan is not merged: the result is a copy of the current state with
        // scanComplete false, and the replacement list is ignored.
        if (!scanComplete) {
            InteractionPreviewState result = copy();
            result.scanComplete = false;
            return result;
        }
        // Starts from the current appearances in their current order, so appearances absent from
        // the replacement are kept. Newly discovered appearances are appended.
        LinkedHashMap<String, Appearance> scanned = new LinkedHashMap<>();
        for (Appearance current : appearances) scanned.put(current.id, current);
        for (Appearance discovered : replacement) {
            LinkedHashMap<String, Media> merged = new LinkedHashMap<>();
            Appearance existing = scanned.get(discovered.id);
            if (existing != null) {
                for (Media item : existing.media) merged.put(item.id, item);
            }
            // Media ids seen before keep their position while the scanned version replaces their
            // details, and new ids come last. Name, image path and framing come from the scan.
            for (Media item : discovered.media) merged.put(item.id, item);
            scanned.put(discovered.id, new Appearance(discovered.id, discovered.name,
                    discovered.imagePath, discovered.framing,
                    new ArrayList<Media>(merged.values())));
        }
        // Whole-appearance deletions run after the merge, so they win over a scan that still
        // reports the appearance.
        for (String appearanceId : completeDeletions) scanned.remove(appearanceId);
        // Per-action deletions drop the listed media ids; keys naming no remaining appearance are
        // skipped.
        for (Map.Entry<String, Set<String>> rollback : adjacentDeletions.entrySet()) {
            Appearance appearance = scanned.get(rollback.getKey());
            if (appearance == null) continue;
            ArrayList<Media> retained = new ArrayList<>();
            for (Media action : appearance.media) {
                if (!rollback.getValue().contains(action.id)) retained.add(action);
            }
            scanned.put(appearance.id, new Appearance(appearance.id, appearance.name,
                    appearance.imagePath, appearance.framing, retained));
        }
        // Builds fresh playback for the merged media. New appearances use it as-is; for existing
        // ones it only supplies the animated ids to merge in.
        InteractionPreviewState result = new InteractionPreviewState(new ArrayList<>(scanned.values()));
        // Carry over previous playback settings; newly discovered actions start enabled.
        for (Appearance appearance : result.appearances) {
            Playback previous = playback.get(appearance.id);
            // Appearances new to this scan keep the fresh playback and start unpublished.
            if (previous == null) continue;
            Playback scannedBehavior = result.playback.get(appearance.id);
            Playback merged = previous.copy();
            Set<String> removedActions = adjacentDeletions.getOrDefault(appearance.id, Collections.<String>emptySet());
            // Deleted actions leave the order, and scanned ids not yet in the order are appended.
            // Example: previous order [a,b] with enabled {a}, b deleted and c newly found, gives
            // order [a,c] and enabled {a,c}.
            merged.order.removeAll(removedActions);
            for (String id : scannedBehavior.order) {
                if (!merged.order.contains(id)) merged.order.add(id);
            }
            merged.enabled.removeAll(removedActions);
            // A deleted idle action is cleared; an explicit choice stays set and now means no
            // idle.
            if (removedActions.contains(merged.defaultIdleActionId)) merged.defaultIdleActionId = null;
            if (merged.idleChoiceSet && removedActions.contains(merged.idleActionId)) merged.idleActionId = null;
            // Only ids absent from the previous order are enabled, so actions already known but
            // disabled stay disabled.
            for (String id : scannedBehavior.order) {
                if (!previous.order.contains(id)) merged.enabled.add(id);
            }
            // Deleting the special action also turns special mode off.
            if (removedActions.contains(merged.specialId)) {
                merged.specialEnabled = false;
                merged.specialId = "";
            }
            result.playback.put(appearance.id, merged);
            if (publishedAppearances.contains(appearance.id)) result.publishedAppearances.add(appearance.id);
        }
        result.signatureAppearance = signatureAppearance;
        result.signatureMedia = signatureMedia;
        // The signature is carried over unless its appearance or its media was deleted.
        if (completeDeletions.contains(signatureAppearance)
                || adjacentDeletions.getOrDefault(signatureAppearance, Collections.<String>emptySet())
                        .contains(signatureMedia)) {
            result.signatureAppearance = "";
            result.signatureMedia = "";
        }
        return result;
    }
}
