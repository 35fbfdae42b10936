/*
 * Remembers that one install id was reported: saveReported(true) stores it under
 * reported_install_id, while false leaves the preferences untouched.
 */
package com.example.jishu_yanzheng.utils;

import android.content.SharedPreferences;

public final class InstallIdReporter {
    public final SharedPreferences prefs;
    public final String installId;

    public InstallIdReporter(SharedPreferences prefs, String installId) {
        this.prefs = prefs;
        this.installId = installId;
    }

    public void saveReported(boolean sent) {
        if (sent) {
            prefs.edit().putString("reported_install_id", installId).apply();
        }
    }
}
