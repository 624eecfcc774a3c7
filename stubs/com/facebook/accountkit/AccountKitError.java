package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's AccountKitError. The only error left is asking for the current
 * account when nobody is logged in.
 */
public class AccountKitError {

    public enum Type {
        NOT_LOGGED_IN("No account is logged in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + errorType + ": " + errorType.getMessage();
    }
}
