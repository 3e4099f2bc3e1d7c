/*
 * Mutable holder for one conversation. The constructor fixes the ids, visitor, creation time and
 * status, and setters fill in the rest. time has no setter, so it never changes after
 * construction. Unset numbers stay zero and unset objects stay null, which the queue checks below
 * read as "not known".
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/** A conversation as stored in the local chat table (see CursorUtility). */
public class SalesIQChat {
    private String pkid;
    /**
     * Sent as "convid" with form answers.
     */
    private String convID;
    /**
     * Sent as "chid" with form answers. When it is null, form completion skips the listener.
     */
    private String chid;
    private String visitorid;
    private long time;
    private int status;
    private String question;
    /**
     * Filled from stored visitor details when the current form step asks for them, then saved with
     * the conversation.
     */
    private String draft;
    /**
     * Replaced when a form reply names a new department, and the chat is saved again right after.
     */
    private String deptid;
    private String departmentName;
    private String attenderName;
    private String attenderEmail;
    private String attenderid;
    private String attenderImgkey;
    private String rchatid;
    private String visitid;
    private long lastmsgtime;
    /**
     * Zero or below means no known position, which makes both queue checks false.
     */
    private int queuePosition;
    /**
     * A zero value keeps canShowQueueLayout false even when canShowQueue is true.
     */
    private long queueStartTime;
    private int queueEndTime;
    private long timerStartTime;
    private int timerEndTime;
    private long waitingTimerStartTime;
    private boolean botAttender;
    private int unreadCount;
    /**
     * Not set by the constructor, so it stays null until setLastMessage is called.
     */
    private Message lastMessage;

    /**
     * Only these five fields are set here. All others start at Java defaults (null, 0, false)
     * until a setter runs.
     */
    public SalesIQChat(String convID, String chid, String visitorid, long time, int status) {
        this.convID = convID;
        this.chid = chid;
        this.visitorid = visitorid;
        this.time = time;
        this.status = status;
    }

    /** The queue banner shows while the chat waits (status 1 or 5) with a known position. */
    public boolean canShowQueue() {
        // Status 5 with position 3 passes. Status 5 with position 0 fails, and so does status 2
        // with position 3.
        return (status == 1 || status == 5) && queuePosition > 0;
    }

    public boolean canShowQueueLayout() {
        // Requires everything canShowQueue does plus a positive start time. For example, status 1,
        // position 2 and start time 0 gives false.
        return canShowQueue() && queueStartTime > 0;
    }

    public String getPkid() { return pkid; }
    public void setPkid(String pkid) { this.pkid = pkid; }
    public String getConvID() { return convID; }
    public void setConvID(String convID) { this.convID = convID; }
    public String getChid() { return chid; }
    public void setChid(String chid) { this.chid = chid; }
    public String getVisitorid() { return visitorid; }
    public void setVisitorid(String visitorid) { this.visitorid = visitorid; }
    public long getTime() { return time; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public String getDraft() { return draft; }
    public void setDraft(String draft) { this.draft = draft; }
    public String getDeptid() { return deptid; }
    public void setDeptid(String deptid) { this.deptid = deptid; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getAttenderName() { return attenderName; }
    public void setAttenderName(String attenderName) { this.attenderName = attenderName; }
    public String getAttenderEmail() { return attenderEmail; }
    public void setAttenderEmail(String attenderEmail) { this.attenderEmail = attenderEmail; }
    public String getAttenderid() { return attenderid; }
    public void setAttenderid(String attenderid) { this.attenderid = attenderid; }
    public String getAttenderImgkey() { return attenderImgkey; }
    public void setAttenderImgkey(String attenderImgkey) { this.attenderImgkey = attenderImgkey; }
    public String getRchatid() { return rchatid; }
    public void setRchatid(String rchatid) { this.rchatid = rchatid; }
    public String getVisitid() { return visitid; }
    public void setVisitid(String visitid) { this.visitid = visitid; }
    public long getLastmsgtime() { return lastmsgtime; }
    public void setLastmsgtime(long lastmsgtime) { this.lastmsgtime = lastmsgtime; }
    public int getQueuePosition() { return queuePosition; }
    public void setQueuePosition(int queuePosition) { this.queuePosition = queuePosition; }
    public long getQueueStartTime() { return queueStartTime; }
    public void setQueueStartTime(long queueStartTime) { this.queueStartTime = queueStartTime; }
    public int getQueueEndTime() { return queueEndTime; }
    public void setQueueEndTime(int queueEndTime) { this.queueEndTime = queueEndTime; }
    public long getTimerStartTime() { return timerStartTime; }
    public void setTimerStartTime(long timerStartTime) { this.timerStartTime = timerStartTime; }
    public int getTimerEndTime() { return timerEndTime; }
    public void setTimerEndTime(int timerEndTime) { this.timerEndTime = timerEndTime; }
    public long getWaitingTimerStartTime() { return waitingTimerStartTime; }
    public void setWaitingTimerStartTime(long waitingTimerStartTime) { this.waitingTimerStartTime = waitingTimerStartTime; }
    public boolean isBotAttender() { return botAttender; }
    public void setBotAttender(boolean botAttender) { this.botAttender = botAttender; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public Message getLastMessage() { return lastMessage; }
    public void setLastMessage(Message lastMessage) { this.lastMessage = lastMessage; }
}
