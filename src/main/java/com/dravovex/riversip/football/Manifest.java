/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.dravovex.riversip.football;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravovex.riversip.football.permission.C2D_MESSAGE";
    }
}
