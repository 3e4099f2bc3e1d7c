/*
 * Keeps the latest state and action list for each bot id in an in-memory map with no locking. An
 * update replaces both, and an unknown bot reads as having no actions.
 */
package com.zoho.salesiqembed.android.tracking

/** The actions that triggered bots run for the visitor, and their state. */
object UTSUtil {
    enum class ActionState { Pending, Delayed, Completed }

    private val botActions = mutableMapOf<String, Pair<ActionState, List<String>>>()

    @JvmStatic fun getCustomActions(botId: String): List<String> = botActions[botId]?.second ?: emptyList()

    @JvmStatic fun updateBotTriggeredActionsList(botId: String, state: ActionState, actions: List<String>) {
        botActions[botId] = state to actions
    }
}
