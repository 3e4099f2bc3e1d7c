/*
 * ConfigHolder that reports threats as in-process broadcasts through LocalBroadcastManager. Each
 * broadcast carries the action string as an extra on an intent with a fixed action. It also hands
 * out the AppConfig.StateSource whose modes the check bases pass back into report.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastReporter implements ConfigHolder {

    public static final String TAG_ACTION = StringDecoder.decryptHex("");
    public static final String TAG_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final LocalBroadcastManager broadcastManager;
    public final AppConfig.StateSource stateSource;

    public LocalBroadcastReporter(Context context, AppConfig.StateSource stateSource) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.stateSource = stateSource;
    }
    @Override
    public AppConfig.StateSource getStateSource() {
        return stateSource;
    }

    /**
     * The mode decides delivery: null and 1 send the broadcast, 0 drops it, and any other value
     * sends nothing. For example, report(2, a) only decodes two strings and returns.
     */
    @Override
    public void report(Integer mode, String action) {
        if(mode == null) {
            sendBroadcast(action);
            return;
        }
        switch (mode) {
            case 0:
                break;
            case 1:
                sendBroadcast(action);
                break;
            default:
                StringDecoder.decryptHex("");
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
                break;
        }
    }

    /**
     * Builds a new Intent on each call. Only receivers registered with the same
     * LocalBroadcastManager inside this process receive it.
     */
    public final void sendBroadcast(String action) {
        Intent intent = new Intent(StringDecoder.decryptHex(""));
        intent.putExtra(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), action);
        broadcastManager.sendBroadcast(intent);
    }
}
