/*
 * Checks whether the device is fit to start a session and returns a status code: 0 when all checks
 * pass, otherwise the first failing HealthMonitorCodes value. The power-save check runs first and
 * the battery check second. Battery data comes from one static broadcast receiver that every
 * instance re-registers, and it keeps the last battery-changed intent in a static field. The
 * battery check is skipped until that intent has arrived.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.session.api.SessionPrerequisites;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

/**
 * Verifies if all session requisites are met
 * prior to opening a new session
 */
class SessionPrerequisitesImpl implements SessionPrerequisites {
    private static final BatteryBroadcastReceiver batteryReceiver = new BatteryBroadcastReceiver();
    private final ContentResolver contentResolver;
    private final PowerManager powerManager;
    private final int minimumBatteryLevel;

    SessionPrerequisitesImpl(@NonNull Context context, int minimumBatteryLevel) {
        contentResolver = context.getContentResolver();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Unregistering the shared receiver first keeps it from being registered twice when
        // several instances are built. Android throws IllegalArgumentException when the receiver
        // was not registered.
        try {
            context.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
            //do nothing no need to unregister
        }

        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Negative minimums fall back to 20. The comparison is against a percentage, so 20 means
        // 20%.
        this.minimumBatteryLevel = minimumBatteryLevel < 0 ? 20 : minimumBatteryLevel;
    }

    @Override
    public int verify() {
        if (isPowerSaveActive()) {
            return HealthMonitorCodes.DEVICE_CODE_LOW_POWER_MODE_ENABLED_ERROR;
        }

        // If no battery intent has been received yet, isBatteryPresent returns false, so the level
        // check is skipped rather than failed.
        if (isBatteryPresent()) {
            if(!isBatteryLevelSufficient()) {
                return HealthMonitorCodes.DEVICE_CODE_MINIMUM_BATTERY_LEVEL_ERROR;
            }
        }

        return 0;
    }

    private static class BatteryBroadcastReceiver extends BroadcastReceiver {

        private static Intent lastBatteryIntent;

        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryBroadcastReceiver.lastBatteryIntent = intent;
        }
    }

    private float getBatteryLevel() {
        if (BatteryBroadcastReceiver.lastBatteryIntent != null) {
            // The level is multiplied by 100 before dividing, which yields a percentage. For
            // example, level 45 and scale 100 give 4500 / 100 = 45.0.
            int level = BatteryBroadcastReceiver.lastBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100;
            int scale = BatteryBroadcastReceiver.lastBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            return (float) level / scale;
        }

        return 0;
    }

    private boolean isBatteryPresent() {
        if(BatteryBroadcastReceiver.lastBatteryIntent != null) {
            return BatteryBroadcastReceiver.lastBatteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
        } else {
            return false;
        }
    }

    @SuppressLint("PrivateApi")
    private boolean isSmartPowerSaveEnabled() throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException when the setting is absent; isVendorPowerSaveEnabled
        // catches it and reports false.
        int superPowerSaveMode = Settings.System.getInt(contentResolver, "SmartModeStatus");

        // A value of 4 counts as enabled outright. A value of 1 defers to a system property read
        // by reflection, and any reflection failure counts as disabled.
        if (superPowerSaveMode == 4) {
            return true;
        } else if (superPowerSaveMode == 1) {
            try {
                @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get", String.class);
                return "true".equals(get.invoke(null, "sys.super_power_save"));
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Only two manufacturer names are checked, ignoring case; for every other device this returns
     * false and isPowerSaveActive relies on PowerManager alone.
     */
    private boolean isVendorPowerSaveEnabled(){
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                return Settings.System.getInt(contentResolver, "POWER_SAVE_MODE_OPEN") > 0;
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                return isSmartPowerSaveEnabled();
            } else {
                return false;
            }
        }
        catch (Settings.SettingNotFoundException ex){
            return false;
        }
    }

    private boolean isPowerSaveActive() {
        return isVendorPowerSaveEnabled() || powerManager.isPowerSaveMode();
    }

    private boolean isBatteryLevelSufficient() {
        return getBatteryLevel() >= minimumBatteryLevel;
    }
}
