/*
 * Holds one messaging contact: a user name, contact number, image reference and start and end
 * times, all kept as plain strings without checks. Every field has a setter, so an instance made
 * with the empty constructor can be filled one field at a time.
 */
package com.melvatia.DatabaseModels;

public class UserMessageContacts {

    String messageUserName;

    String messageUserContactNumber;

    String contactImage;

    String startTime;

    String endTime;

    public UserMessageContacts() {

    }

    /**
     * Arguments follow field order: name, number, image, start time, end time. All five are
     * strings, so swapped arguments are not caught.
     */
    public UserMessageContacts(String messageUserName, String messageUserContactNumber, String contactImage,
                               String startTime, String endTime) {
        this.messageUserName = messageUserName;
        this.messageUserContactNumber = messageUserContactNumber;
        this.contactImage = contactImage;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getMessageUserName() {
        return messageUserName;
    }

    public void setMessageUserName(String messageUserName) {
        this.messageUserName = messageUserName;
    }

    public String getMessageUserContactNumber() {
        return messageUserContactNumber;
    }

    public void setMessageUserContactNumber(String messageUserContactNumber) {
        this.messageUserContactNumber = messageUserContactNumber;
    }

    public String getContactImage() {
        return contactImage;
    }

    public void setContactImage(String contactImage) {
        this.contactImage = contactImage;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
