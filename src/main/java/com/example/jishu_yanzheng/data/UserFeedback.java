/*
 * Feedback record persisted through the Bmob SDK as a BmobObject subclass. Its fields are plain
 * values with getter and setter pairs. Nothing here fills defaults or checks values: each field
 * stays null until its setter is called, and each setter stores exactly what it is given.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

// 用户反馈记录。
public class UserFeedback extends BmobObject {
    /**
     * Core fields of the feedback itself; the block from clientSubmissionId on adds context about
     * the submission, the contact and the device.
     */
    private String petId;
    private String detail;
    private String feedbackType;
    private String status;
    private String userId;
    private String source;

    private String clientSubmissionId;
    private String experienceStage;
    private String triggerScene;
    private String downloadPurpose;
    /**
     * Boolean wrappers rather than boolean, so null (never set) is distinct from false.
     */
    private Boolean willingInterview;
    private String contactChannel;
    /**
     * Stored as given, with no trimming or format checks in this class.
     */
    private String contactValue;
    private Boolean contactConsent;
    private String generationAttemptId;
    private String reasonCode;
    private Boolean testAccount;
    private String deviceId;
    private String deviceBrand;
    private String deviceModel;
    private String appVersionName;
    /**
     * Integer wrapper so an unset version code stays null instead of reading as 0.
     */
    private Integer appVersionCode;
    private String serverEnvironment;

    /**
     * Getters return the raw field, so any of them may return null when the setter was not called.
     */
    public String getPetId() { return petId; }
    public void setPetId(String petId) { this.petId = petId; }

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }

    public String getFeedbackType() { return feedbackType; }
    public void setFeedbackType(String feedbackType) { this.feedbackType = feedbackType; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getClientSubmissionId() { return clientSubmissionId; }
    public void setClientSubmissionId(String clientSubmissionId) { this.clientSubmissionId = clientSubmissionId; }

    public String getExperienceStage() { return experienceStage; }
    public void setExperienceStage(String experienceStage) { this.experienceStage = experienceStage; }

    public String getTriggerScene() { return triggerScene; }
    public void setTriggerScene(String triggerScene) { this.triggerScene = triggerScene; }

    public String getDownloadPurpose() { return downloadPurpose; }
    public void setDownloadPurpose(String downloadPurpose) { this.downloadPurpose = downloadPurpose; }

    /**
     * Unboxing this into a boolean without a null check throws NullPointerException when the field
     * was never set.
     */
    public Boolean getWillingInterview() { return willingInterview; }
    public void setWillingInterview(Boolean willingInterview) { this.willingInterview = willingInterview; }

    public String getContactChannel() { return contactChannel; }
    public void setContactChannel(String contactChannel) { this.contactChannel = contactChannel; }

    public String getContactValue() { return contactValue; }
    public void setContactValue(String contactValue) { this.contactValue = contactValue; }

    /**
     * Same null caveat as getWillingInterview.
     */
    public Boolean getContactConsent() { return contactConsent; }
    public void setContactConsent(Boolean contactConsent) { this.contactConsent = contactConsent; }

    public String getGenerationAttemptId() { return generationAttemptId; }
    public void setGenerationAttemptId(String generationAttemptId) { this.generationAttemptId = generationAttemptId; }

    public String getReasonCode() { return reasonCode; }
    public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }

    /**
     * Same null caveat as the other Boolean getters.
     */
    public Boolean getTestAccount() { return testAccount; }
    public void setTestAccount(Boolean testAccount) { this.testAccount = testAccount; }

    /**
     * The device fields are independent strings; setting one does not fill the others.
     */
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getDeviceBrand() { return deviceBrand; }
    public void setDeviceBrand(String deviceBrand) { this.deviceBrand = deviceBrand; }

    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getAppVersionName() { return appVersionName; }
    public void setAppVersionName(String appVersionName) { this.appVersionName = appVersionName; }

    /**
     * Unboxing a null into int throws NullPointerException, so check before arithmetic or
     * comparison.
     */
    public Integer getAppVersionCode() { return appVersionCode; }
    public void setAppVersionCode(Integer appVersionCode) { this.appVersionCode = appVersionCode; }

    public String getServerEnvironment() { return serverEnvironment; }
    public void setServerEnvironment(String serverEnvironment) { this.serverEnvironment = serverEnvironment; }
}
