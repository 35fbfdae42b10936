/*
 * Hands one display-preview row to a Sink, but only while the preview is ready, matches the
 * expected generation, still contains the row, and the supplier still reports current. require
 * throws IOException when any check fails, and show runs it both before and after the sink call.
 * The sink method is chosen from the row: unavailable when not playable, frames for actions, image
 * for static expressions and other kinds. An expression that is not proven static is reported as
 * unavailable.
 */
package com.example.jishu_yanzheng.ui;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** 只有预览仍就绪、版本一致且当前校验通过时才把媒体交给 Sink，交付前后各校验一次。 */
final class GalleryDisplayPreviewRenderer {
    public interface Sink {
        void unavailable(String availability, String reason);
        void image(String source, String thumbnail);
        void frames(List<String> frames, List<Integer> durationsMs);
    }

    public GalleryDisplayPreviewRenderer() {}

    /**
     * A row with no scope is in every scope; otherwise expectedScope must equal it, and a null
     * expectedScope never matches.
     */
    public static boolean inScope(GalleryDisplayPreview.Row row, Object expectedScope) {
        return row.scope == null || (expectedScope != null && expectedScope.equals(row.scope));
    }

    private static void require(GalleryDisplayPreview preview, GalleryDisplayPreview.Row row, String generation,
                                BooleanSupplier current) throws IOException {
        // The supplier is evaluated on each call, so a change between the two checks in show is
        // caught.
        if (preview == null || row == null || !preview.rows.contains(row) || !preview.state.equals("ready")
                || !preview.version.equals(generation) || !current.getAsBoolean()) {
            throw new IOException("display_preview_stale_or_unavailable");
        }
    }

    public static void show(GalleryDisplayPreview preview, GalleryDisplayPreview.Row row, String generation,
                     BooleanSupplier current, Sink sink) throws IOException {
        require(preview, row, generation, current);
        if (!row.playable) {
            sink.unavailable(row.availability, row.reason);
        } else if (row.kind.equals("action")) {
            sink.frames(row.frames, row.durationsMs);
        } else if (row.kind.equals("expression") && !staticExpression(row)) {
            sink.unavailable("unknown", "animated_expression_not_verified");
        } else {
            sink.image(row.sourceUrl, row.thumbUrl);
        }
        // The sink has already received media by this point, so a failure here tells the caller
        // the shown preview went stale during delivery.
        require(preview, row, generation, current);
    }

    /**
     * Static when the variant is exactly static_original_v1 or the source ends in .png, .jpg or
     * .jpeg, ignoring case. "A.PNG" passes; ".gif" does not.
     */
    public static boolean staticExpression(GalleryDisplayPreview.Row row) {
        String variant = row.displayMediaVariant;
        return variant.equals("static_original_v1")
                || (row.source.toLowerCase(Locale.ROOT).endsWith(".png")
                || row.source.toLowerCase(Locale.ROOT).endsWith(".jpg")
                || row.source.toLowerCase(Locale.ROOT).endsWith(".jpeg"));
    }
}
