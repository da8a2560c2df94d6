/*
 * Holds the app's custom permission name as a constant that code can use.
 */
package com.pelvolix.android.bellsori_firstlove09;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvolix.android.bellsori_firstlove09.permission.C2D_MESSAGE";
    }
}
