/*
 * Immutable value of three fields set once by the constructor and only read afterwards. Nothing
 * here checks the bot id or name, so either may be null.
 */
package com.zoho.livechat.android.modules.conversations.data.local;

/** A triggered bot chat that the screen waits for. */
public class WaitingChatDetails {
    private final String botId;
    private final String botName;
    private final boolean intelligentTrigger;

    public WaitingChatDetails(String botId, String botName, boolean intelligentTrigger) {
        this.botId = botId;
        this.botName = botName;
        this.intelligentTrigger = intelligentTrigger;
    }

    public String getBotId() { return botId; }
    public String getBotName() { return botName; }
    public boolean isIntelligentTrigger() { return intelligentTrigger; }
}
