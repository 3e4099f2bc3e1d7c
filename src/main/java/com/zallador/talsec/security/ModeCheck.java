/*
 * Reads the device's mode from DeviceInfoProvider on each run and saves one boolean: true when the
 * mode is ENABLED or PARTIALLY_ENABLED, and false otherwise. The context passed to runCheck is not
 * used, because the provider was built from the constructor's context.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class ModeCheck extends AbstractBooleanCheck {
    public final DeviceInfoProvider monitor;

    public ModeCheck(final Context context, final BitFlags flags, final ConfigHolder config) {
        super(flags, config);
        this.monitor = new DeviceInfoProvider(context);
    }

    @Override
    public void runCheck(final Context context) {
        evaluateMode();
    }

    public void evaluateMode() {
        DeviceInfoProvider.Mode mode = this.monitor.getMode();
        boolean isDeveloper = false;
        switch (mode) {
            case ENABLED:
            case PARTIALLY_ENABLED:
                isDeveloper = true;
                break;
            case DISABLED:
            case UNAVAILABLE:
                break;
            // Any other mode leaves the saved value false.
            default:
                StringDecoder.decryptHex("");
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
                mode.toString();
        }

        super.saveFlag(isDeveloper);
    }
}
