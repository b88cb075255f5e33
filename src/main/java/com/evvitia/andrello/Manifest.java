/*
 * Holds the name of this package's C2D_MESSAGE permission as a constant.
 */
package com.evvitia.andrello;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvitia.andrello.permission.C2D_MESSAGE";
    }
}
