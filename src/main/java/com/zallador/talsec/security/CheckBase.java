/*
 * Shared machinery for security checks: it times a check, logs its status to the engine's
 * CheckState, and queues named events and errors until they are flushed to the SecurityEngine.
 * Subclasses add findings with the add methods, then call one of the flush methods. Each flush
 * passes both queues on and empties them, so the same findings are not sent twice. flushOrDefer
 * chooses between an async hand-off and a thread run on copied lists, and flushIfChanged skips
 * sending when the queued items match the last batch.
 */
package com.zallador.talsec.security;

import android.os.Looper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class CheckBase implements Check {

    public static final String TAG = StringDecoder.decryptHex("");

    public final SecurityEngine reporter;
    /**
     * Findings queued by the add methods until the next flush or discard.
     */
    public final List<CheckCallback> pendingEvents;
    public final List<CheckCallback> pendingErrors;
    /**
     * Batch sent by the last flushIfChanged, kept to spot an unchanged repeat. It is null until
     * the first call.
     */
    public List<CheckCallback> lastEvents = null;
    public final CheckState logger;

    public CheckBase(final SecurityEngine reporter) {
        this.pendingEvents = new ArrayList<>();
        this.pendingErrors = new ArrayList<>();
        this.reporter = reporter;
        this.logger = reporter.getConfig();
    }

    public CheckResult measure(final Task task) {

        // Milliseconds taken from nanoTime, so wall-clock changes do not affect the duration. Each
        // timestamp is truncated, so a 1.2 ms task can measure as 1 or 2.
        final long start = System.nanoTime() / 1000000;
        final CheckResult result = task.run();
        final long end = System.nanoTime() / 1000000;
        result.setDuration(end - start);
        return result;
    }

    public final void flush(final String tag) {
        // Nothing is sent when both queues are empty.
        if (!this.pendingEvents.isEmpty() || !this.pendingErrors.isEmpty()) {
            this.reporter.runChecksAsync(tag, this.pendingEvents, this.pendingErrors);
            this.pendingEvents.clear();
            this.pendingErrors.clear();
        }
    }

    public void report(final String checkName, final CheckResult checkResult) {
        // OK only when the result has no issue. The duration is null unless the result went
        // through measure.
        logEvent(
                checkName,
                !checkResult.hasIssue()
                        ? CheckRecord.Status.OK
                        : (CheckRecord.Status.DETECTED),
                checkResult.getDuration());
    }

    public final void logEvent(final String name, final CheckRecord.Status value, final Long duration) {
        this.logger.log(name, value, duration);
    }

    public void flushIfChanged(final String tag, final Integer threshold) {
        final int size = pendingEvents.size();
        final int capacity = size + pendingErrors.size();
        final ArrayList<CheckCallback> events = new ArrayList<>(capacity);
        events.addAll(this.pendingEvents);
        events.addAll(this.pendingErrors);

        // The first call always flushes. Later calls flush only if the size or contents differ
        // from the last batch, as compared through the items' equals.
        if (lastEvents == null) {
            lastEvents = events;
            flushOrDefer(tag, threshold);
        } else if (!(lastEvents.size() == events.size() && lastEvents.containsAll(events))) {
            lastEvents = events;
            flushOrDefer(tag, threshold);
        } else {
            // An identical batch is dropped unsent, so a finding repeated on each run is reported
            // once until it changes.
            this.pendingEvents.clear();
            this.pendingErrors.clear();
        }
    }

    public void note(final String name, final String s) {
        // No-op.
    }

    public void addCertificate(final String name, final X509Certificate cert) {
        if (DebugLog.isEnabled("", StringDecoder.decryptHex(""))) {
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            cert.toString();
        }
        this.pendingEvents.add(new CertificateProperty(name, cert));
    }

    public void addStringList(final String name, List<String> list) {
        if (DebugLog.isEnabled("", StringDecoder.decryptHex(""))) {
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            list.toString();
        }
        this.pendingEvents.add(new StringListProperty(name, list));
    }

    public void addJson(final String name, JSONObject value) {
        if (DebugLog.isEnabled("", StringDecoder.decryptHex(""))) {
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            value.toString();
        }
        this.pendingEvents.add(new JsonEvent(name, value));
    }

    public boolean isThresholdExceeded(final Integer threshold) {
        // A value of 3 or more counts; null, 0, 1 and 2 do not.
        return threshold != null && threshold > 2;
    }

    public void flushSnapshot(final String tag) {
        if (!this.pendingEvents.isEmpty() || !this.pendingErrors.isEmpty()) {
            // Copies are handed over because the queues are cleared right after, while the started
            // thread may still read them.
            final ArrayList<CheckCallback> events = new ArrayList<>(this.pendingEvents.size());
            events.addAll(this.pendingEvents);
            final ArrayList<CheckCallback> errors = new ArrayList<>(this.pendingErrors.size());
            errors.addAll(this.pendingErrors);
            this.reporter.runChecksInThread(tag, events, errors);
            this.pendingEvents.clear();
            this.pendingErrors.clear();
        }
    }

    public void flushOrDefer(final String tag, final Integer threshold) {
        // For example, a threshold of null or 1 sends via flush, and 0 on a worker thread also
        // uses flush. Only 0 on the main thread takes the copying path.
        if (threshold == null || threshold != 0 || !isMainThread()) flush(tag);
        else flushSnapshot(tag);
    }

    public interface Task {
        CheckResult run();
    }

    public void addError(final String name, final String value) {
        if (DebugLog.isEnabled("", StringDecoder.decryptHex(""))) {
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        }
        // Errors go to their own queue but are sent in the same flush as events.
        this.pendingErrors.add(new KeyValueProperty(name, value));
    }

    public final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void addEvent(final String name, final String value) {
        if (DebugLog.isEnabled("", StringDecoder.decryptHex(""))) {
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        }
        this.pendingEvents.add(new KeyValueProperty(name, value));
    }
}
