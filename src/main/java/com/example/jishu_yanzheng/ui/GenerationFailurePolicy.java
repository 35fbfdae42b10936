/*
 * Sorts a thrown error into one of five failure kinds by walking its cause chain, then derives
 * retryability and a fixed user message from that kind. classify checks each throwable in two
 * ways: codeKind reads the code in its message, and the checks match its runtime class. An account
 * code ends the walk at once. Otherwise contract outranks storage, and storage outranks transport.
 * isRetryable and userMessage both go through classify, so they cannot disagree, and nothing here
 * holds mutable state.
 */
package com.example.jishu_yanzheng.ui;

import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class GenerationFailurePolicy {
    /**
     * TRANSPORT is the only kind that isRetryable reports as retryable.
     */
    public enum Kind { TRANSPORT, CONTRACT, ACCOUNT, STORAGE, OTHER }
    /**
     * Exact message codes; if any throwable in the chain carries one, classify returns ACCOUNT at
     * once, whatever was found before it.
     */
    private static final Set<String> ACCOUNT_CODES = codes(
            "generation_account_changed", "originals_account_changed", "commit_account_changed",
            "ready_scope_changed", "ready_scope_missing", "ready_auth_unavailable",
            "originals_auth_unavailable", "ready_owner_missing", "ready_account_file_conflict",
            "originals_account_scope_conflict", "originals_environment_changed",
            "account_changed", "account_auth_required");
    /**
     * Set lookup runs before the lower-case pattern check in codeKind, so an entry containing
     * spaces, such as "bitmap compress failed", still matches.
     */
    private static final Set<String> STORAGE_CODES = codes(
            "generation_staging_storage", "generation_commit_storage", "generation_commit_failed",
            "mkdir_preview_failed", "write_preview_failed", "console_insert_failed", "bitmap compress failed",
            "originals_download_stage_unavailable", "originals_stage_unavailable",
            "originals_write_directory_failed", "originals_copy_failed", "originals_scan_failed",
            "originals_cleanup_failed", "originals_retained_tree_requires_recovery",
            "commit_tree_unreadable", "commit_tree_missing", "commit_ledger_unavailable",
            "commit_record_rename_failed", "commit_sync_not_directory",
            "ready_commit_retained_path_occupied");
    private static final Set<String> CONTRACT_CODES = codes(
            "missing_server_entity_ids", "missing_or_invalid_server_entity_id",
            "generated_package_missing", "incomplete_generated_package", "incomplete_generated_action",
            "client_entity_id_issuance_forbidden");

    private GenerationFailurePolicy() {}

    public static Kind classify(Throwable error) {
        boolean contract = false, storage = false, retryable = false;
        // Identity-based set so a cause chain that loops back on itself ends the walk instead of
        // spinning forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable cursor = error; cursor != null && seen.add(cursor); cursor = cursor.getCause()) {
            Kind code = codeKind(cursor.getMessage());
            if (code == Kind.ACCOUNT) return Kind.ACCOUNT;
            // TLS handshake and peer-verification failures, protocol errors and JSON parse errors
            // are counted as contract problems, not transport.
            contract |= code == Kind.CONTRACT || cursor instanceof ProtocolException
                    || cursor instanceof SSLHandshakeException
                    || cursor instanceof SSLPeerUnverifiedException
                    || isJsonFailure(cursor);
            storage |= code == Kind.STORAGE || cursor instanceof FileNotFoundException
                    || isFileSystemFailure(cursor);
            retryable |= cursor instanceof SocketTimeoutException
                    || cursor instanceof SocketException
                    || cursor instanceof UnknownHostException;
        }
        // Precedence when several flags are set: a SocketTimeoutException whose cause is a
        // JSONException yields CONTRACT, not TRANSPORT.
        return contract ? Kind.CONTRACT : storage ? Kind.STORAGE : retryable ? Kind.TRANSPORT : Kind.OTHER;
    }

    /**
     * Maps a message to a kind by its code, the text before the first colon; null or unrecognised
     * messages give OTHER.
     */
    private static Kind codeKind(String message) {
        if (message == null) return Kind.OTHER;
        int colon = message.indexOf(':');
        // Example: "commit_tree_missing: /data/x" gives "commit_tree_missing", which STORAGE_CODES
        // holds.
        String code = colon < 0 ? message : message.substring(0, colon);
        if (ACCOUNT_CODES.contains(code)) return Kind.ACCOUNT;
        if (STORAGE_CODES.contains(code)) return Kind.STORAGE;
        if (CONTRACT_CODES.contains(code)) return Kind.CONTRACT;
        // Free-form messages such as "Connection reset" fail this pattern and are never tested
        // against the prefixes below.
        if (!code.matches("[a-z][a-z0-9_]*")) return Kind.OTHER;
        String[] httpPrefixes = {
                "generation_start_http_", "generation_status_http_",
                "emotion_upgrade_http_", "preview_status_http_"};
        for (String prefix : httpPrefixes) {
            if (!code.startsWith(prefix)) continue;
            String status = code.substring(prefix.length());
            // The first matching prefix decides. "generation_status_http_503" gives CONTRACT,
            // "..._http_401" gives ACCOUNT, and "..._http_abc" gives OTHER without trying other
            // prefixes.
            if (!status.matches("[1-5][0-9]{2}")) return Kind.OTHER;
            if (status.equals("401") || status.equals("403")) return Kind.ACCOUNT;
            return Kind.CONTRACT;
        }
        String[] contractPrefixes =
                {"originals_", "artifact_originals_", "ready_", "semantics_", "commit_"};
        // Fallback for codes in none of the exact sets. "ready_unknown" becomes CONTRACT, but
        // "commit_tree_missing" stays STORAGE because the sets were checked first.
        for (String prefix : contractPrefixes) if (code.startsWith(prefix)) return Kind.CONTRACT;
        return Kind.OTHER;
    }
    private static Set<String> codes(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    /**
     * Matches the named class or any subclass by comparing class names while walking up the
     * superclass chain.
     */
    private static boolean isFileSystemFailure(Throwable error) {
        for (Class<?> type = error.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("java.nio.file.FileSystemException")) return true;
        }
        return false;
    }

    private static boolean isJsonFailure(Throwable error) {
        for (Class<?> type = error.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("org.json.JSONException")) return true;
        }
        return false;
    }

    public static boolean isRetryable(Throwable error) {
        return classify(error) == Kind.TRANSPORT;
    }

    /**
     * Returns one fixed message per kind; OTHER falls to the default branch.
     */
    public static String userMessage(Throwable error) {
        switch (classify(error)) {
            case TRANSPORT:
                return "网络连接失败，请检查网络后重试。";
            case CONTRACT:
                return "生成结果校验失败，请保留当前任务并反馈，勿重复生成。";
            case ACCOUNT:
                return "账号或环境已变化，请返回当前账号后恢复任务。";
            case STORAGE:
                return "本机保存失败，请检查可用空间后恢复任务。";
            default:
                return "生成未完成，请保留当前任务并反馈错误。";
        }
    }
}
