/*
 * Plain data holder for one auto-reply message: its text and type, an on/off switch, the contacts
 * it applies to, a date, and whether it is tied to a group and which one. It is filled through the
 * all-argument constructor, or through setters after the no-argument one, and each getter/setter
 * pair fixes its stored key.
 */
package com.melvatia.DatabaseModels;

import java.util.List;

/**
 * One auto-reply message stored under messages/<userId>/<messageId>. The boolean property is
 * "on" (isOn/setOn), so writers and readers use the keys userId, messageId, message, messageType,
 * on, userMessageContacts, date, forGroup and associatedGroupId.
 */
public class UserMessageM {

    String userId;

    String messageId;

    String message;

    String messageType;

    /**
     * A primitive, so unlike the other fields it is never null; it reads false until set.
     */
    boolean on;

    /**
     * Null until set; the constructor and setter keep the caller's list object rather than a copy.
     */
    List<UserMessageContacts> userMessageContacts;

    String date;

    /**
     * A String rather than a boolean; nothing here checks its value or ties it to
     * associatedGroupId.
     */
    String forGroup;

    String associatedGroupId;

    /**
     * Leaves every field at its default, for DataSnapshot.getValue and the setters.
     */
    public UserMessageM() {

    }

    /**
     * Parameters follow field order, and several neighbouring ones are Strings, so a swapped pair
     * still compiles.
     */
    public UserMessageM(String userId, String messageId, String message, String messageType, boolean on,
                        List<UserMessageContacts> userMessageContacts, String date, String forGroup,
                        String associatedGroupId) {
        this.userId = userId;
        this.messageId = messageId;
        this.message = message;
        this.messageType = messageType;
        this.on = on;
        this.userMessageContacts = userMessageContacts;
        this.date = date;
        this.forGroup = forGroup;
        this.associatedGroupId = associatedGroupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public List<UserMessageContacts> getUserMessageContacts() {
        return userMessageContacts;
    }

    public void setUserMessageContacts(List<UserMessageContacts> userMessageContacts) {
        this.userMessageContacts = userMessageContacts;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getForGroup() {
        return forGroup;
    }

    public void setForGroup(String forGroup) {
        this.forGroup = forGroup;
    }

    public String getAssociatedGroupId() {
        return associatedGroupId;
    }

    public void setAssociatedGroupId(String associatedGroupId) {
        this.associatedGroupId = associatedGroupId;
    }
}
