/*
 * A supervisor-backed main-thread scope. One failing child does not cancel its siblings, and work
 * launched from the main thread starts at once without being re-posted.
 */
package com.zoho.livechat.android.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/** Scopes that outlive a screen. */
object MobilistenCoroutine {
    @JvmStatic val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    object Trigger {
        /** The pending "bot is typing" job of a triggered chat. */
        var botTriggerTypingJob: Job? = null
    }
}
