/*
 * Holds the package's messaging permission name as a compile-time string constant.
 */
package com.calrilin.wargames.shooter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calrilin.wargames.shooter.permission.C2D_MESSAGE";
    }
}
