/*
 * Holds the text fields of one feedback submission and normalizes them before sending. validate
 * trims and caps every field, then returns an error message for the user, or an empty string when
 * the form may be submitted.
 */
package com.example.jishu_yanzheng.feedback;

public final class FeedbackForm {
    public String detail;
    public String downloadPurpose;
    public String experienceStage;
    public String feedbackType;
    public String generationAttemptId;
    public String interestDetail;
    public String interestTopics;
    public String note;
    public String optimizationDetail;
    public String optimizationDirection;
    public String petId;
    public String reasonCode;
    public String triggerScene;

    /**
     * Null becomes an empty string, and the value is trimmed before it is measured, so surrounding
     * spaces never count toward the limit; for example, truncate(3, " abcd ") returns "abc".
     */
    public static String truncate(int maxLength, String value) {
        if (value == null) {
            value = "";
        }
        String trim = value.trim();
        if (trim.length() <= maxLength) {
            return trim;
        }
        return trim.substring(0, maxLength);
    }

    public final String validate() {
        this.feedbackType = truncate(40, this.feedbackType);
        this.reasonCode = truncate(40, this.reasonCode);
        this.detail = truncate(800, this.detail);
        this.downloadPurpose = truncate(40, this.downloadPurpose);
        this.note = truncate(80, this.note);
        this.triggerScene = truncate(60, this.triggerScene);
        this.experienceStage = truncate(60, this.experienceStage);
        this.petId = truncate(120, this.petId);
        this.generationAttemptId = truncate(120, this.generationAttemptId);
        this.optimizationDirection = truncate(40, this.optimizationDirection);
        this.optimizationDetail = truncate(400, this.optimizationDetail);
        this.interestTopics = truncate(120, this.interestTopics);
        this.interestDetail = truncate(400, this.interestDetail);
        // After truncation feedbackType is never null, so an empty type is the only missing-type
        // case; a type of "other" also requires a non-empty detail.
        if (this.feedbackType.isEmpty()) {
            return "请选择反馈类型";
        }
        if ("other".equals(this.feedbackType) && this.detail.isEmpty()) {
            return "请简单描述你的想法";
        }
        // On success note is emptied, and the empty return value tells the caller that the form
        // passed.
        this.note = "";
        return "";
    }
}
