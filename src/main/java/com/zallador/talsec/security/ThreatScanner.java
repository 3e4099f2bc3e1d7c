/*
 * Starts and drives the security checks. Construction wires a SecurityEngine and the check
 * registry, then runs the startup checks on the calling thread. It then schedules a repeating scan
 * and starts a thread that runs the remaining checks followed by the engine's runChecks. stop
 * cancels the scheduled scan, and the registry's package scanner decides whether input events are
 * allowed.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.view.InputEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ThreatScanner {

    public static final int PERIOD = 180;
    public static final int INITIAL_DELAY = 180;

    /**
     * Static, so shared by every instance. Each new scheduling replaces it, and stop cancels only
     * the latest one.
     */
    public static ScheduledFuture<?> scheduledTask;

    public final SecurityEngine reporter;
    public final SecurityComponents checkRegistry;
    public final Context appContext;

    static {
        // Loaded once, when the class is first initialized, before any instance exists.
        System.loadLibrary(StringDecoder.decryptHex(""));
    }

    public ThreatScanner(
            final Context context,
            final BitFlags flags,
            final String appToken,
            final AppInfoProvider appInfoProvider,
            final AppConfig config) {

        this.reporter = new SecurityEngine(
                appInfoProvider, new DeviceSecurityChecks(context), appToken, config);
        this.checkRegistry =
                new SecurityComponents(context, flags, this.reporter, appInfoProvider, config);
        this.appContext = context;
        // Order matters: startup checks finish before the constructor returns, while the scan and
        // the background checks run later on other threads.
        this.runStartupChecks(context);
        this.schedulePeriodicScan(context);
        this.startAsyncChecks(context);
    }

    private void runAllChecks() {
        for (final Check check : this.checkRegistry.getModules()) {
            if (check != null) {
                check.runCheck(this.appContext);
            }
        }
    }

    private void runBackgroundChecks(final Context context) {
        for (final Check check : this.checkRegistry.getModules()) {
            // Skips startup checks, which already ran in the constructor.
            if (check != null && !check.isStartupCheck()) {
                check.runCheck(context);
            }
        }
        this.reporter.runChecks(context);
    }

    public void stop() {
        // Passing true interrupts a scan that is currently running.
        if (ThreatScanner.scheduledTask != null) ThreatScanner.scheduledTask.cancel(true);
    }

    public final void startAsyncChecks(final Context context) {
        new Thread(() -> runBackgroundChecks(context)).start();
    }

    public boolean isEventAllowed(final InputEvent ev) {
        // Inverts the scanner's answer: an event it flags is not allowed.
        return !this.checkRegistry.installedPackageScanner.onInputEvent(ev);
    }

    public final void runStartupChecks(final Context context) {
        for (final Check check : this.checkRegistry.getModules()) {
            if (check != null && check.isStartupCheck()) {
                check.runCheck(context);
            }
        }
    }

    public final Runnable createScanTask(final Context context) {
        return new PeriodicScanTask(ThreatScanner.this.checkRegistry, context);
    }

    public void runChecksInBackground() {
        new Thread(this::runAllChecks).start();
    }

    public final void schedulePeriodicScan(final Context context) {
        final Runnable task = createScanTask(context);
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Fixed delay: the first scan starts 180 seconds after scheduling, and each later scan
        // starts 180 seconds after the previous one ends.
        ThreatScanner.scheduledTask = scheduler.scheduleWithFixedDelay(
                task, ThreatScanner.INITIAL_DELAY, ThreatScanner.PERIOD, TimeUnit.SECONDS);
    }
}
