package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Account Kit's AccountKitLoginResult: what AccountKitActivity returns under
 * "account_kit_log_in_result". Without an access token the login was cancelled. It never carries
 * an error or an authorization code (only the TOKEN response type exists here).
 */
public class AccountKitLoginResult implements Parcelable {

    private final AccessToken accessToken;

    public AccountKitLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return accessToken == null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken == null ? null : accessToken.getAccountId());
        dest.writeString(accessToken == null ? null : accessToken.getToken());
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            String token = in.readString();
            return new AccountKitLoginResult(token == null ? null : new AccessToken(accountId, token));
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
