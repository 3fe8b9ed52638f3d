/*
 * Declares the app's C2D_MESSAGE permission name as a constant for use in code.
 */
package com.dravovex.riversip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.dravovex.riversip.football.permission.C2D_MESSAGE";
    }
}
