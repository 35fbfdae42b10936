/*
 * Names each stage of the app's work as a constant that carries a dotted stage id, a short code, a
 * Chinese display label and an owner path string. PipelineFailure uses code to build its
 * diagnostic codes and falls back to ENVIRONMENT when no stage is given.
 */
package com.example.jishu_yanzheng.pipeline;

public enum PipelineNode {
    /**
     * The part of id before the dot groups the stages: 0 account, 1 pet creation, 2 image drafts,
     * 3 actions, 5 sharing, 6 data pulls and local merge, 10 environment. There is no group 4.
     */
    ACCOUNT_IDENTITY("0.1", "N01", "账号身份", "config/UserManager.java"),
    ACCOUNT_QUOTA("0.2", "N02", "账号额度", "config/UserManager.java"),
    PET_INPUT("1.1", "N11", "用户图片输入", "ui/CustomPetActivity.java"),
    PET_PROMPT("1.2", "N12", "主图提示词", "server/prompts/base_pet.py"),
    PET_AI_GENERATION("1.3", "N13", "主图 AI 生成", "server/cutout-proxy/main.py"),
    PET_TRANSPARENCY("1.4", "N14", "主图透明化", "server/cutout-proxy/main.py"),
    PET_QA("1.5", "N15", "主图质量检查", "server/cutout-proxy/main.py"),
    PET_SAVE("1.6", "N16", "宠物包保存", "ui/CustomPetActivity.java"),
    IMAGE_SOURCE("2.1", "N21", "图片基准形象", "ui/CustomPetDetailActivity.java"),
    IMAGE_PROMPT("2.2", "N22", "图片提示词", "server/cutout-proxy/main.py"),
    IMAGE_GENERATION("2.3", "N23", "图片草稿生成", "ui/CustomPetDetailActivity.java"),
    ACTION_SOURCE("3.1", "N31", "动作基准形象", "ui/CustomPetDetailActivity.java"),
    ACTION_PROMPT("3.2", "N32", "动作提示词", "server/cutout-proxy/main.py"),
    ACTION_GENERATION("3.3", "N33", "动作 AI 生成", "ui/CustomPetDetailActivity.java"),
    ACTION_POST_PROCESS("3.4", "N34", "动作后处理", "ui/CustomPetDetailActivity.java"),
    ACTION_DRAFT_SAVE("3.5", "N35", "动作草稿保存", "ui/CustomPetDetailActivity.java"),
    ACTION_PLAYBACK("3.6", "N36", "动作播放", "pet/FrameAnimPlayer.java"),
    SHARE_DATA("5.1", "N51", "分享数据", "ui/MainActivity.java"),
    SHARE_CARD("5.2", "N52", "分享图片", "ui/MainActivity.java"),
    SHARE_LANDING("5.3", "N53", "分享落地页", "website/index.html"),
    SHARE_RECEIVE("5.4", "N54", "分享领取", "ui/MainActivity.java"),
    ACCOUNT_PULL("6.1", "N61", "账号数据拉取", "config/BmobCloudManager.java"),
    SHARED_PET_PULL("6.2", "N62", "共享宠物拉取", "config/BmobCloudManager.java"),
    LOCAL_MERGE("6.3", "N63", "本地数据合并", "ui/MainActivity.java"),
    ENVIRONMENT("10.1", "N101", "服务器环境", "config/PetGenerationConfig.java");

    /**
     * Every code is "N" plus id with its dot removed, so "3.4" gives "N34" and "10.1" gives
     * "N101".
     */
    public final String id;
    public final String code;
    public final String label;
    /**
     * label and owner are only stored; no member of this enum reads them.
     */
    public final String owner;

    PipelineNode(String id, String code, String label, String owner) {
        this.id = id;
        this.code = code;
        this.label = label;
        this.owner = owner;
    }
}
