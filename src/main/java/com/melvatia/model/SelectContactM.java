package com.melvatia.model;

import com.melvatia.DatabaseModels.UserMessageContacts;

/**
 * A phone contact in the message contact picker: a UserMessageContacts entry plus the picker's
 * selected flag and the type of the message being edited. The picker's names for the inherited
 * fields are kept as extra getters.
 */
public class SelectContactM extends UserMessageContacts {

    boolean selected;

    String type;

    public SelectContactM(String name, String contactNumber, String image, boolean selected,
                          String startTime, String endTime, String type) {
        super(name, contactNumber, image, startTime, endTime);
        this.selected = selected;
        this.type = type;
    }

    public String getName() {
        return getMessageUserName();
    }

    public String getContactNumber() {
        return getMessageUserContactNumber();
    }

    public String getImage() {
        return getContactImage();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
