/*
 * Receives the outcome of a feedback submission: a message, detail text and a success flag.
 */
package com.example.jishu_yanzheng.feedback;

public interface FeedbackCallback {
    void onResult2(String message, String detail, boolean success);
}
