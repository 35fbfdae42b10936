/*
 * Derives the publication controls from a status string and two readiness flags. The constructor
 * fixes the status and a writable flag once, and every other method reads only those two fields.
 * The label methods map the same statuses to button and status text.
 */
package com.example.jishu_yanzheng.ui;

final class PublicationManagementState {
    final String status;
    final boolean writable;

    public PublicationManagementState(String status, boolean syncConfigured, boolean permissionReady) {
        // A null status becomes "unknown". This keeps the later equals calls and the switch off a
        // null receiver, and "unknown" lands in label's default branch.
        this.status = status == null ? "unknown" : status;
        // Only these four statuses can be writable. For example, "rejected", "blocked",
        // "publishing" and "withdrawing" stay read-only even when sync and permission are both
        // ready.
        writable = syncConfigured && permissionReady && ("public".equals(this.status)
                || "pending".equals(this.status)
                || "private".equals(this.status)
                || "withdrawn".equals(this.status));
    }

    public boolean hasVisibleSubmission() {
        return "public".equals(status) || "pending".equals(status);
    }

    public boolean canWithdraw() {
        return writable && hasVisibleSubmission();
    }

    /**
     * The current status must equal the one captured when the submission began, so a null
     * initialStatus never matches. When requireReachable is set, a writable "withdrawn" state is
     * also refused.
     */
    public boolean allowsSubmissionFrom(String initialStatus, boolean requireReachable) {
        return writable
                && status.equals(initialStatus)
                && (!requireReachable || !"withdrawn".equals(status));
    }

    public String submitLabel() {
        // Any non-writable state shows the check label before any status-specific wording is
        // considered.
        if (!writable) return "检查发布状态";
        if ("public".equals(status)) return "更新发布";
        if ("pending".equals(status)) return "更新待审核内容";
        if ("withdrawn".equals(status)) return "重新发布";
        return "确认发布";
    }

    public String label() {
        switch (status) {
            case "public": return "已公开展示";
            case "pending": return "等待审核";
            case "private": return "尚未发布";
            case "rejected": return "审核未通过，请查看审核结果";
            case "withdrawn": return "已撤回展示";
            case "blocked": return "展示已受限，请查看审核结果";
            case "publishing": return "正在确认发布结果";
            case "withdrawing": return "正在确认撤回结果";
            default: return "发布状态尚未确认，请重试";
        }
    }

    public String withdrawLabel() {
        return "pending".equals(status) ? "撤回申请" : "撤回展示";
    }
}
