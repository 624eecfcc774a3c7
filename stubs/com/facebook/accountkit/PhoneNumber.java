package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's PhoneNumber: the number as the user typed it, given back by
 * toString().
 */
public class PhoneNumber {

    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
