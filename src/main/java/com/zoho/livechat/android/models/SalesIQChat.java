/*
 * Holds one stored conversation as a mutable bean: each field has a plain getter and setter with
 * no checks. Callers fill it field by field, and any field left unset keeps Java's default of
 * null, 0 or false. Several ids sit side by side, and the local data source keys rows differently:
 * drafts, times and queue details by chat id, unread counts by acknowledgement key.
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * One conversation of the visitor as it is stored on the device.
 * Status: 1 to 7 (2, 5 and 6 take input; 3 closed, 4 ended, 7 missed).
 */
public class SalesIQChat {
    // Acknowledgement key, the local id of the conversation
    private String convID;
    /**
     * The chat id, kept apart from the acknowledgement key in convID; ConversationsLocalDataSource
     * selects rows by CHATID for drafts, conversation times and queue details.
     */
    private String chid;
    private String rchatid;
    private String visitorid;
    private String visitid;
    /**
     * Starts at 0, outside the 1 to 7 range, until setStatus is called; nothing here checks the
     * range.
     */
    private int status;
    private String departmentName;
    /**
     * May be null; the local data source stores a draft by chat id and accepts null.
     */
    private String draft;
    private String attenderid;
    private String attenderImgkey;
    private String attenderEmail;
    private boolean botAttender;
    private boolean triggeredChat;
    /**
     * Stays false until set; the local data source turns queue display on (SHOW_QUEUE 1) whenever
     * it stores a queue position.
     */
    private boolean showQueue;
    /**
     * 0 when no wait has been timed, as for any unset long.
     */
    private long waitingTimerStartTime;
    /**
     * Null until setLastMessage is called, so readers must allow for none.
     */
    private Message lastMessage;

    public String getConvID() {
        return convID;
    }

    public void setConvID(String convID) {
        this.convID = convID;
    }

    public String getChid() {
        return chid;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public String getRchatid() {
        return rchatid;
    }

    public void setRchatid(String rchatid) {
        this.rchatid = rchatid;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public void setVisitorid(String visitorid) {
        this.visitorid = visitorid;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getAttenderid() {
        return attenderid;
    }

    public void setAttenderid(String attenderid) {
        this.attenderid = attenderid;
    }

    public String getAttenderImgkey() {
        return attenderImgkey;
    }

    public void setAttenderImgkey(String attenderImgkey) {
        this.attenderImgkey = attenderImgkey;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public void setBotAttender(boolean botAttender) {
        this.botAttender = botAttender;
    }

    public boolean isTriggeredChat() {
        return triggeredChat;
    }

    public void setTriggeredChat(boolean triggeredChat) {
        this.triggeredChat = triggeredChat;
    }

    // Whether the queue position is shown while the visitor waits
    public boolean canShowQueue() {
        return showQueue;
    }

    public void setShowQueue(boolean showQueue) {
        this.showQueue = showQueue;
    }

    public long getWaitingTimerStartTime() {
        return waitingTimerStartTime;
    }

    public void setWaitingTimerStartTime(long waitingTimerStartTime) {
        this.waitingTimerStartTime = waitingTimerStartTime;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
