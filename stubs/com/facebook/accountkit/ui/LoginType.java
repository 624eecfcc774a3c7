package com.facebook.accountkit.ui;

/**
 * Stand-in for Account Kit's LoginType: only phone login exists here.
 */
public enum LoginType {
    PHONE
}
