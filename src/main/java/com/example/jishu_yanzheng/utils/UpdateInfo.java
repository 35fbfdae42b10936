package com.example.jishu_yanzheng.utils;

/** The latest published version, as read from latest.json by UpdateInfoParser. */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    public final long sizeBytes;
    public final String sha256;
    public final String notes;

    public UpdateInfo(int versionCode, String versionName, String apkUrl, long sizeBytes,
                      String sha256, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.notes = notes;
    }
}
