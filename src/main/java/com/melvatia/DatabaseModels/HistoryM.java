/*
 * Plain data holder for one history entry. Its ten String fields are set through the all-argument
 * constructor, or one by one through setters after the no-argument constructor, and are read back
 * through matching getters. A database mapper can build it with the no-argument constructor and
 * fill it by property name, so each getter/setter pair fixes the key its field uses in the stored
 * node. Nothing here validates or converts a value.
 */
package com.melvatia.DatabaseModels;

/**
 * One history entry stored under history/<userId>/<historyId>. Every field has a getter, so a
 * rewrite of the node (after a name or date change) keeps all of them, messageId included.
 */
public class HistoryM {

    String historyId;

    String messageId;

    String userId;

    String messageUserContactNo;

    String userImage;

    String userName;

    String userMessage;

    /**
     * Kept as text; any parsing or ordering of dates happens outside this class.
     */
    String date;

    String historyType;

    /**
     * Stored exactly as given; this class does not restrict it, or historyType, to any set of
     * values.
     */
    String incomingType;

    /**
     * Leaves every field null, for DataSnapshot.getValue and the setters.
     */
    public HistoryM() {

    }

    /**
     * All ten parameters are Strings in field order, so two swapped arguments still compile and
     * silently land in the wrong fields; match this order exactly when calling it.
     */
    public HistoryM(String historyId, String messageId, String userId, String messageUserContactNo,
                    String userImage, String userName, String userMessage, String date,
                    String historyType, String incomingType) {
        this.historyId = historyId;
        this.messageId = messageId;
        this.userId = userId;
        this.messageUserContactNo = messageUserContactNo;
        this.userImage = userImage;
        this.userName = userName;
        this.userMessage = userMessage;
        this.date = date;
        this.historyType = historyType;
        this.incomingType = incomingType;
    }

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageUserContactNo() {
        return messageUserContactNo;
    }

    public void setMessageUserContactNo(String messageUserContactNo) {
        this.messageUserContactNo = messageUserContactNo;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHistoryType() {
        return historyType;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public String getIncomingType() {
        return incomingType;
    }

    public void setIncomingType(String incomingType) {
        this.incomingType = incomingType;
    }
}
