/*
 * Keeps two parallel arrays. EMOTIONS holds the short sticker labels, and EMOTION_PROMPTS holds,
 * at the same index, the prompt describing that expression. Each prompt asks for the expression
 * using only structures already visible in the reference image, without adding parts.
 */
package com.example.jishu_yanzheng.data;

/** 表情标签及对应提示词的集中定义。 */
public final class StickerEmotions {
    /**
     * Both arrays hold 15 entries; adding, removing or reordering a label without its prompt
     * shifts every later pairing, e.g. index 6 is 比心 in both.
     */
    public static final String[] EMOTIONS = {
            "开心", "委屈", "生气", "惊讶", "撒娇", "困困", "比心", "拜托",
            "点赞", "捂脸", "偷笑", "破防", "吃瓜", "摸鱼", "得意"
    };

    public static final String[] EMOTION_PROMPTS = {
            "通过已有可见的表情部位表现开心；若有眼睛则自然弯起，若有嘴则嘴角轻轻上扬，保持原有结构。",
            "通过已有可见的表情部位表现委屈；若有眼睛则目光柔和低垂，若有嘴则轻轻抿起，不改变原有脸形或结构。",
            "通过已有可见的表情部位表现生气；若有眉眼则轻轻皱起，若有嘴则微微抿紧，不鼓胀或重塑身体。",
            "通过已有可见的表情部位表现惊讶；若有眼睛或嘴则适度张开，不改变原有大小比例或身体姿势。",
            "通过已有可见的表情部位表现温柔撒娇的神态；目光和嘴部仅在原图存在时轻微调整，保持取景。",
            "通过已有可见的表情部位表现困倦；若有眼睛则半闭，若有嘴则轻轻打哈欠，不新增结构。",
            "表现友好比心的情绪；仅当原图已有能合出爱心的可见结构时使用该结构比心，否则仅用已有表情部位传达心意，不新增手指或肢体。",
            "表现恳求、拜托的神态。仅当参考角色已有能够合拢的可见结构时，让这些结构轻轻合拢；若不具备对应结构，只用已有可见的表情部位表达恳求。眼睛或嘴仅在原图存在时轻微调整，不新增原图不存在的身体部位，不改变身份、画风、比例、材质和构图。",
            "表现赞同、赞赏的神态；仅当原图已有能竖起拇指的可见结构时做点赞，否则只用已有表情部位表示赞同，不新增手指或肢体。",
            "表现害羞捂脸的情绪；仅当原图已有能遮住脸的可见结构时轻轻遮挡，否则只用已有表情部位表现害羞，不新增结构。",
            "通过已有可见的表情部位表现偷偷发笑；仅当原图已有可遮嘴的结构时轻轻遮嘴，不新增结构或耸动身体。",
            "通过已有可见的表情部位表现难以置信、心态崩溃的神态；不放大部位、不炸开轮廓或重塑身体。",
            "通过已有可见的表情部位表现好奇围观、看热闹的神态，不强加食物、手部或进食结构。",
            "通过已有可见的表情部位表现放空、懒洋洋的神态，保持参考图姿势与构图，不新增桌面或肢体。",
            "通过已有可见的表情部位表现胸有成竹的得意神态；若有眼睛则微微眯起，若有嘴则一侧嘴角轻轻上扬，不挺胸或改变身体姿势。"
    };

    /**
     * Private so the class only serves as a holder of constants.
     */
    private StickerEmotions() {
    }
}
