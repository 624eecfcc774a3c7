/*
 * Stores one user as an id and a mobile number; the empty constructor lets Firebase build it from
 * a database snapshot.
 */
package com.melvatia.DatabaseModels;

public class UsersM {

    public String userId;

    public String userMobile;

    public UsersM() {
    }

    public UsersM(String userId, String userMobile) {
        this.userId = userId;
        this.userMobile = userMobile;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserMobile() {
        return userMobile;
    }
}
