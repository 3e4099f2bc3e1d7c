/*
 * Looks up a class and a static method by reflection and calls them with the context and a null
 * config. A successful call makes the first CheckResult value false. The outcome passes through
 * measure and AbstractCheck.applyResult, so reporting follows the config-check mode.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.lang.reflect.Method;

public class ReflectiveConfigCheck extends AbstractCheck {
    public ReflectiveConfigCheck(SecurityEngine engine, ConfigHolder broadcaster) {
        super(engine, broadcaster);
    }

    public void runConfigCheck(Context context) {
        super.applyResult(measure(() -> buildResult(context)));
    }

    @Override
    public void runCheck(Context context) {
        runConfigCheck(context);
    }

    @Override
    public boolean isSynchronous() {return false;}
    private CheckResult buildResult(Context context) {
        boolean usedTalsecConfig = invokeConfigMethod(context);
        return new CheckResult(!usedTalsecConfig, true, true);
    }

    /**
     * Returns true only when both the lookup and the invocation succeed, after logging an event.
     * Any Throwable returns false, whether it is a missing class or method or an exception from
     * the invoked method. Because the receiver is null, the method must be static.
     */
    public final boolean invokeConfigMethod(Context context) {
        try {
            Class<?> configClass = Class.forName(StringDecoder.decryptHex(""));
            Method method = configClass.getMethod(StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
                    Context.class, TalsecConfig.class);
            method.invoke(null, context, null);
            addEvent(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }
}
