/*
 * Holds the app's custom permission name as a string constant.
 */
package com.melvatia;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE
                = "com.melvatia.permission.C2D_MESSAGE";
    }
}
