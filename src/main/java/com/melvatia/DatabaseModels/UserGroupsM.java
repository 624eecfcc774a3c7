/*
 * Plain data holder for one contact group: four String fields and a list of group contacts. It is
 * filled by the all-argument constructor, or by setters after the no-argument one, and read back
 * through matching getters whose names give the stored keys.
 */
package com.melvatia.DatabaseModels;

import java.util.List;

/**
 * One contact group stored under groups/<userId>/<groupId>; the group counterpart of
 * UserMessageM. The contact list is stored under the key userGroupContactMS.
 */
public class UserGroupsM {

    String groupId;

    String userId;

    String groupName;

    String groupType;

    /**
     * Null until set, as after the no-argument constructor, so code that iterates it must check
     * first.
     */
    List<UserGroupContactM> userGroupContactMS;

    /**
     * Leaves every field null, for DataSnapshot.getValue and the setters.
     */
    public UserGroupsM() {

    }

    public UserGroupsM(String groupId, String userId, String groupName, String groupType,
                       List<UserGroupContactM> userGroupContactMS) {
        this.groupId = groupId;
        this.userId = userId;
        this.groupName = groupName;
        this.groupType = groupType;
        // Keeps the caller's list object itself, not a copy, so later changes to that list show
        // through here; the setter does the same.
        this.userGroupContactMS = userGroupContactMS;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public List<UserGroupContactM> getUserGroupContactMS() {
        return userGroupContactMS;
    }

    public void setUserGroupContactMS(List<UserGroupContactM> userGroupContactMS) {
        this.userGroupContactMS = userGroupContactMS;
    }
}
