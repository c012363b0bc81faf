/*
 * Exposes one permission name string as a constant, nested in class permission.
 */
package com.priralin.dailyconfesson;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.prayersforhusband.permission.C2D_MESSAGE";
    }
}
