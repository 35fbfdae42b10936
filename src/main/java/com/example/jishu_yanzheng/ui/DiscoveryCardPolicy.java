/*
 * Turns gallery pet data into the text shown on discovery cards and answers small display
 * questions, through static methods that hold no state. Count summaries come in three forms: raw
 * integers, where a negative value means unknown, and full or compact text built per category from
 * GalleryPublicContents. In the category forms, a complete category shows its total, and an
 * incomplete one falls back to its confirmed count or an unknown marker.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryPublicContents;

/** Pure display policy for discovery cards. */
final class DiscoveryCardPolicy {
    private DiscoveryCardPolicy() {}

    /**
     * A null pet, or an empty name with a nonzero publication revision, yields the pending-sync
     * label; only revision 0 with no name gets the idle label.
     */
    public static String signatureLabelForPet(GalleryPet pet) {
        if (pet == null) return "名称待同步";
        if (!pet.signatureName.isEmpty()) return pet.signatureName;
        return pet.publicationRevision == 0L ? "待机" : "名称待同步";
    }

    public static String signatureLabel(String slot) {
        if ("action".equals(slot)) return "招牌动作";
        if ("image".equals(slot)) return "招牌图片";
        if ("expression".equals(slot)) return "招牌表情";
        return "暂无招牌动作";
    }
    /**
     * For example, (3, -1) gives "3个形象 · 动作数量待更新"; only when both counts are negative is the
     * single combined placeholder returned instead.
     */
    public static String publicContents(int characters, int movements) {
        String image = characters < 0 ? "形象数量待更新" : characters + "个形象";
        String action = movements < 0 ? "动作数量待更新" : movements + "个动作";
        if (characters < 0 && movements < 0) return "公开内容待更新";
        return image + " · " + action;
    }

    public static String publicContents(GalleryPublicContents contents) {
        return categoryText(contents.images, "形象") + " · "
                + categoryText(contents.expressions, "表情") + " · "
                + categoryText(contents.actions, "动作");
    }

    public static String compactPublicContents(GalleryPublicContents contents) {
        return compactCategory(contents.images, "形象") + " "
                + compactCategory(contents.expressions, "表情") + " "
                + compactCategory(contents.actions, "动作");
    }

    private static String categoryText(GalleryPublicContents.Category category, String noun) {
        if (category.state == GalleryPublicContents.State.COMPLETE) return category.total + "个" + noun;
        if (category.confirmed != null && category.confirmed > 0) {
            return "已确认" + category.confirmed + "个" + noun;
        }
        return noun + "数量待更新";
    }

    /**
     * A complete category with total 4 reads "形象4", an incomplete one with 5 confirmed reads
     * "形象5+", and anything else reads "形象?".
     */
    private static String compactCategory(GalleryPublicContents.Category category, String noun) {
        if (category.state == GalleryPublicContents.State.COMPLETE) return noun + category.total;
        if (category.confirmed != null && category.confirmed > 0) return noun + category.confirmed + "+";
        return noun + "?";
    }

    public static boolean canUsePublicLikes(GalleryPet pet) {
        return pet != null && !pet.packageId.isEmpty() && "public".equals(pet.status);
    }

    /**
     * A verified continuation overrides the IDs. Otherwise both IDs are trimmed, with null treated
     * as empty, and an empty creator never matches, so two missing IDs do not count as the same
     * user.
     */
    public static boolean isCurrentUserCreator(String creatorId, String currentUserId, boolean verifiedContinuation) {
        if (verifiedContinuation) return true;
        String creator = clean(creatorId);
        String user = clean(currentUserId);
        return !creator.isEmpty() && creator.equals(user);
    }

    public static String ownershipBadge(boolean downloaded, boolean ownedByCurrentUser) {
        if (ownedByCurrentUser) return "";
        return downloaded ? "已加入" : "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
