package com.facebook.accountkit;

import java.util.UUID;

/**
 * Stand-in for Facebook's Account Kit (its servers are closed): AccountKitActivity logs a phone
 * number in here, and it stays the current account until logOut or the end of the process. The
 * account id is derived from the phone number, so the same number always gets the same id; the
 * access token is random.
 */
public class AccountKit {

    private static Account currentAccount;

    private static AccessToken currentAccessToken;

    /**
     * Called by AccountKitActivity with the number the user typed.
     */
    public static AccountKitLoginResult logIn(String phoneNumber) {
        String id = UUID.nameUUIDFromBytes(phoneNumber.getBytes()).toString();
        currentAccount = new Account(id, new PhoneNumber(phoneNumber));
        currentAccessToken = new AccessToken(id, UUID.randomUUID().toString());
        return new AccountKitLoginResult(currentAccessToken);
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount == null) {
            callback.onError(new AccountKitError(AccountKitError.Type.NOT_LOGGED_IN));
        } else {
            callback.onSuccess(currentAccount);
        }
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void logOut() {
        currentAccount = null;
        currentAccessToken = null;
    }
}
