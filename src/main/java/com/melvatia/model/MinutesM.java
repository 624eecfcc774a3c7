package com.melvatia.model;

/**
 * One row of the repeat-delay picker: the number of minutes, kept as a String because it goes back
 * to the caller as a String extra, and its unit label ("Minute" or "Minutes").
 */
public class MinutesM {

    String minutes;

    String min;

    public MinutesM(String minutes, String min) {
        this.minutes = minutes;
        this.min = min;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getMin() {
        return min;
    }
}
