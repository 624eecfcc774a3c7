package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's AccountKitCallback: the answer to AccountKit.getCurrentAccount.
 */
public interface AccountKitCallback<T> {

    void onSuccess(T result);

    void onError(AccountKitError error);
}
