/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.gallerex.movipdriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gallerex.movipdriver.permission.C2D_MESSAGE";
    }
}
