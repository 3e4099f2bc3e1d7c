/*
 * Detects a debugging environment from three signals: an attached debugger, a debuggable app
 * build, and a non-zero tracer pid read from a file. The first two (with isEmulator) decide the
 * passed field, and the tracer pid decides trusted. The timed result goes to the base class, which
 * sets BASE_THREAT_CHECK and sends the failure events recorded along the way.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugCheck extends BaseThreatCheck {

    public DebugCheck(SecurityEngine reporter, BitFlags flags, ConfigHolder settings) {
        super(reporter, flags, settings);
    }

    @Override
    public void runCheck(final Context context) {
        this.runAndReport(context);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    private CheckResult evaluate(final Context context) {
        boolean debugged = this.isDebuggerAttached();
        // Compound assignment evaluates every detector, so each one runs and queues its own
        // failure event even after an earlier hit.
        debugged |= this.isDebuggable(context);
        debugged |= this.isEmulator();
        boolean tampered = this.hasTracerPid();
        return new CheckResult(!debugged, !tampered, true);
    }

    public final boolean isDebuggable(final Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            this.reportFailure(StringDecoder.decryptHex(""));
            return true;
        }
        return false;
    }

    public void runAndReport(@NonNull Context context) {
        super.reportResult(this.measure(() -> evaluate(context)));
    }

    public final boolean hasTracerPid() {
        final String PATTERN = StringDecoder.decryptHex("");
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))), 1000);
            String line;
            while ((line = r.readLine()) != null) {
                // Skips lines that are no longer than the pattern or do not start with it,
                // ignoring case.
                if (line.length() <= PATTERN.length() || !line.substring(0, PATTERN.length()).equalsIgnoreCase(PATTERN)) {
                    continue;
                }

                // Skips the pattern plus one separator character. For example, a remainder of
                // "\t1234" trims to 1234, which is above 0 and counts as traced.
                String colonValue = line.substring(PATTERN.length() + 1);
                int tracerPid = Integer.decode(colonValue.trim());
                if (tracerPid > 0) {
                    this.reportFailure(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                    return true;
                }

                // Only the first matching line is read, and a value of 0 means not traced.
                return false;
            }
            return false;
        } catch (Exception e) {
            // An unreadable file or an unparsable number counts as not traced.
            return false;
        }
    }

    public final boolean isEmulator() {
        return false;
    }

    public final boolean isDebuggerAttached() {
        if (Debug.isDebuggerConnected()) {
            this.reportFailure(StringDecoder.decryptHex(""));
            return true;
        }
        return false;
    }
}
