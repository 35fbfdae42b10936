/*
 * An IllegalStateException that records the pipeline stage and reason of a failure and joins them
 * into "AMI-" + node code + "-" + reason.
 */
package com.example.jishu_yanzheng.pipeline;

import androidx.work.a0_2;

public final class PipelineFailure extends IllegalStateException {
    private final PipelineNode node;
    private final String reason;
    private final String diagnosticCode;

    public PipelineFailure(PipelineNode node, String reason, String message) {
        this(node, reason, message, null);
    }

    public PipelineFailure(PipelineNode node, String reason, String message, Throwable cause) {
        // A null or blank message falls back to the raw reason, not to the normalized one stored
        // below.
        super(message == null || message.trim().isEmpty() ? reason : message, cause);
        // A null node is recorded as ENVIRONMENT, so its diagnostic code starts with "AMI-N101-".
        this.node = node == null ? PipelineNode.ENVIRONMENT : node;
        this.reason = a0_2.normalizedCode(reason);
        this.diagnosticCode = "AMI-" + this.node.code + "-" + this.reason;
    }

    public String getReason() {
        return reason;
    }

    public PipelineNode getNode() {
        return node;
    }

    public String getDiagnosticCode() {
        return diagnosticCode;
    }
}
