/*
 * Holds one message text, set only through the constructor.
 */
package com.melvatia.DatabaseModels;

public class AddMessageM {

    String message;

    public AddMessageM() {

    }

    public AddMessageM(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
