package com.facebook.accountkit.ui;

import java.io.Serializable;

/**
 * Stand-in for Account Kit's AccountKitConfiguration: how AccountKitActivity is asked to log in.
 * With only phone login and token responses left, the activity does not need to read it.
 */
public class AccountKitConfiguration implements Serializable {

    private final LoginType loginType;

    private final AccountKitActivity.ResponseType responseType;

    AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        this.loginType = loginType;
        this.responseType = responseType;
    }

    public static class AccountKitConfigurationBuilder {

        private final LoginType loginType;

        private final AccountKitActivity.ResponseType responseType;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType);
        }
    }
}
