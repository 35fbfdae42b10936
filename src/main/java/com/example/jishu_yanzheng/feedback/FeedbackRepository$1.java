/*
 * Passes a Bmob save result to a FeedbackCallback on the main thread through
 * FeedbackSupport.postResult. Success carries a thank-you message and the saved object id, or an
 * empty string when that id is null; failure carries a retry message.
 */
package com.example.jishu_yanzheng.feedback;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

class FeedbackRepository$1 extends SaveListener<String> {
    final FeedbackCallback guarded;

    public FeedbackRepository$1(FeedbackCallback feedbackCallback) {
        this.guarded = feedbackCallback;
    }

    @Override
    public void done(String objectId, BmobException exception) {
        if (exception == null) {
            FeedbackSupport.postResult(this.guarded, true, "感谢你的反馈", objectId == null ? "" : objectId);
        } else {
            FeedbackSupport.postResult(this.guarded, false, "提交失败，请检查网络后重试", "");
        }
    }
}
