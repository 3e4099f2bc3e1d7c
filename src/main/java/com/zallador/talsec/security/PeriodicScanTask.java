/*
 * Runs every module's check once per run, on whichever thread calls run, with the stored context.
 */
package com.zallador.talsec.security;

import android.content.Context;

/**
 * The scan that {@link ThreatScanner} repeats: every check module again.
 */
public final class PeriodicScanTask implements Runnable {
    public final SecurityComponents components;
    public final Context context;

    public PeriodicScanTask(SecurityComponents components, Context context) {
        this.components = components;
        this.context = context;
    }

    @Override
    public void run() {
        for (Check check : components.getModules()) {
            // A null module is skipped rather than ending the scan for the remaining modules.
            if (check != null) {
                check.runCheck(context);
            }
        }
    }
}
