// Stand-in for the device's RenderScript driver under Robolectric, which has none: a script built
// from its bitcode gets an id, so the health monitor's kernels can be created. Registered in
// robolectric.properties.
package ai.velteren.hrv;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every script created in the JVM draws from one static counter, so ids keep rising across scripts
 * and tests and the first script gets 1.
 */
@Implements(ScriptC.class)
public class ShadowScriptC {
    private static long nextId = 1;

    @Implementation
    protected static synchronized long internalStringCreate(RenderScript rs, String resName, byte[] bitcode) {
        // Returns the current id and then advances it. The method is synchronized, so two scripts
        // created at once never share an id. The name and bitcode are never read.
        return nextId++;
    }
}
