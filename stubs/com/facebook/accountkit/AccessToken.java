package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's AccessToken: a random token for the logged-in account.
 */
public class AccessToken {

    private final String accountId;

    private final String token;

    AccessToken(String accountId, String token) {
        this.accountId = accountId;
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }
}
