/*
 * Immutable availability summary for the images, actions and expressions of a gallery item, each a
 * Category with a state, a total and a confirmed count. fromJson reads the legacy flat counts when
 * "availability" is absent. It reads the availability container only at schema version 1, and any
 * other version or a missing container makes all three UNKNOWN. A legacy count becomes COMPLETE
 * with total and confirmed equal, and an invalid count becomes UNKNOWN. Equality compares all
 * three categories by value.
 */
package com.example.jishu_yanzheng.data;

import java.util.Objects;

import org.json.JSONObject;

public final class GalleryPublicContents {
    public enum State { COMPLETE, PARTIAL, UNKNOWN }

    /**
     * In every Category that category() and legacyCategory() build, total is non-null only in the
     * COMPLETE state; a null total or confirmed count means it is not known.
     */
    public static final class Category {
        public final State state;
        public final Integer total;
        public final Integer confirmed;

        private Category(State state, Integer total, Integer confirmed) {
            this.state = state;
            this.total = total;
            this.confirmed = confirmed;
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Category)) return false;
            Category category = (Category) other;
            return state == category.state
                    && Objects.equals(total, category.total)
                    && Objects.equals(confirmed, category.confirmed);
        }

        @Override public int hashCode() {
            return Objects.hash(state, total, confirmed);
        }
    }

    public final Category images;
    public final Category actions;
    public final Category expressions;

    private GalleryPublicContents(Category images, Category actions, Category expressions) {
        this.images = images;
        this.actions = actions;
        this.expressions = expressions;
    }

    /**
     * Turns one availability entry into a Category. A missing entry or an unrecognized status
     * gives the shared UNKNOWN.
     */
    private static Category category(JSONObject value) {
        if (value == null) return UNKNOWN;
        Object statusValue = value.opt("status");
        final State state;
        if ("complete".equals(statusValue)) state = State.COMPLETE;
        else if ("partial".equals(statusValue)) state = State.PARTIAL;
        else if ("unknown".equals(statusValue)) state = State.UNKNOWN;
        else return UNKNOWN;
        Integer display = nonNegativeInt(value.opt("display_count"));
        Integer verified = nonNegativeInt(value.opt("verified_count"));
        // The counts are invalid when a key is present but not a non-negative int, or when both
        // are present and differ. For example, display_count 3 with verified_count 2 is invalid.
        boolean invalid = (value.has("display_count") && display == null)
                || (value.has("verified_count") && verified == null)
                || (display != null && verified != null && !display.equals(verified));
        // An invalid entry drops the confirmed count. Otherwise display_count takes precedence
        // over verified_count.
        if (invalid) verified = null;
        else if (display != null) verified = display;
        if (state == State.COMPLETE) {
            Integer count = nonNegativeInt(value.opt("count"));
            // COMPLETE demands a valid display_count equal to count; otherwise it degrades to
            // UNKNOWN. For example, {status complete, count 4, display_count 4} gives
            // COMPLETE(4,4), while count 5 gives UNKNOWN. {status partial, verified_count 2} gives
            // PARTIAL(null,2).
            if (invalid || display == null || count == null || !count.equals(display)) return UNKNOWN;
            return new Category(state, count, display);
        }
        return new Category(state, null, verified);
    }

    public static GalleryPublicContents fromJson(JSONObject json) {
        if (!json.has("availability")) {
            return new GalleryPublicContents(
                    legacyCategory(json.opt("image_count")),
                    legacyCategory(json.opt("action_count")),
                    legacyCategory(json.opt("expression_count")));
        }
        Integer version = nonNegativeInt(json.opt("availability_schema_version"));
        JSONObject container = json.optJSONObject("availability");
        if (version == null || version != 1 || container == null) {
            return new GalleryPublicContents(UNKNOWN, UNKNOWN, UNKNOWN);
        }
        return new GalleryPublicContents(
                category(container.optJSONObject("images")),
                category(container.optJSONObject("actions")),
                category(container.optJSONObject("expressions")));
    }

    /**
     * Negative counts become UNKNOWN, and expressions are always UNKNOWN on this path.
     */
    public static GalleryPublicContents legacy(int images, int actions) {
        return new GalleryPublicContents(
                legacyCategory(images), legacyCategory(actions), UNKNOWN);
    }

    private static Category legacyCategory(Object value) {
        Integer count = nonNegativeInt(value);
        return count == null ? UNKNOWN
                : new Category(State.COMPLETE, count, count);
    }

    /**
     * Accepts only Integer or Long instances in 0..Integer.MAX_VALUE. Doubles, numeric strings and
     * null all give null.
     */
    public static Integer nonNegativeInt(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        long number = ((Number) value).longValue();
        return number < 0L || number > Integer.MAX_VALUE ? null : (int) number;
    }

    private static final Category UNKNOWN =
            new Category(State.UNKNOWN, null, null);

    @Override public boolean equals(Object other) {
        if (!(other instanceof GalleryPublicContents)) return false;
        GalleryPublicContents contents = (GalleryPublicContents) other;
        return images.equals(contents.images)
                && actions.equals(contents.actions)
                && expressions.equals(contents.expressions);
    }

    @Override public int hashCode() {
        return Objects.hash(images, actions, expressions);
    }
}
