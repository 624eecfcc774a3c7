package com.melvatia.model;

import com.melvatia.DatabaseModels.UserGroupContactM;

/**
 * A phone contact in the group contact picker: a UserGroupContactM entry plus the picker's
 * selected flag. The picker's names for the inherited fields are kept as extra getters.
 */
public class GroupListModel extends UserGroupContactM {

    boolean selected;

    public GroupListModel(String groupImg, String groupName, String contactNum, boolean selected,
                          String startTime, String endTime) {
        super(groupName, contactNum, groupImg, startTime, endTime);
        this.selected = selected;
    }

    public String getGroupName() {
        return getGroupContactName();
    }

    public String getContactNum() {
        return getGroupContactNumber();
    }

    public String getGroupImg() {
        return getUserContactImage();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
