package com.melvatia.support.util;

/**
 * Outcome of a billing call: the billing response code (0 is success, negative codes are
 * IabHelper's own failures) and a message saying what happened.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
