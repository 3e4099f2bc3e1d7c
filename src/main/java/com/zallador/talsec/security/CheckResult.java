/*
 * Outcome of a single check as three booleans, plus an optional timing in milliseconds.
 */
package com.zallador.talsec.security;

public class CheckResult {
    public final boolean passed;
    public final boolean trusted;
    public final boolean complete;
    public Long duration = null;


    public CheckResult(final boolean passed, final boolean trusted, final boolean complete) {
        this.passed = passed;
        this.trusted = trusted;
        this.complete = complete;
    }

    public Long getDuration() {
        return this.duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Narrower than hasIssue: completeness never counts, and an untrusted result counts only when
     * the first decoded string contains the second.
     */
    public boolean isFlagged() {
        if (StringDecoder.decryptHex("").contains(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))) return !this.passed || !this.trusted;
        else return !this.passed;
    }

    public boolean hasIssue() {
        // For example, a result that passed and is trusted but is not complete still has an issue.
        return !this.passed || !this.trusted || !this.complete;
    }
}
