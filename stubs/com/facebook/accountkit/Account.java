package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's Account: the logged-in phone number and its account id.
 */
public class Account {

    private final String id;

    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
