/*
 * Holds one group contact's name, number, image reference and start and end times, all as plain
 * strings with no parsing. Only the two times have setters, so the name, number and image stay
 * fixed once the five-argument constructor sets them. The empty constructor leaves every field
 * null until the times are set.
 */
package com.melvatia.DatabaseModels;

public class UserGroupContactM {
    String groupContactName;

    String groupContactNumber;

    String userContactImage;

    String startTime;

    String endTime;

    public UserGroupContactM() {

    }

    public UserGroupContactM(String groupContactName, String groupContactNumber, String userContactImage,
                             String startTime, String endTime) {
        this.groupContactName = groupContactName;
        this.groupContactNumber = groupContactNumber;
        this.userContactImage = userContactImage;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getGroupContactName() {
        return groupContactName;
    }

    public String getGroupContactNumber() {
        return groupContactNumber;
    }

    public String getUserContactImage() {
        return userContactImage;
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
