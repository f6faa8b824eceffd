/*
 * Holds the application's two custom permission names as string constants, each prefixed with the
 * package name.
 */
package com.drametia.taxibu.passenger;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.drametia.taxibu.passenger.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.drametia.taxibu.passenger.permission.MAPS_RECEIVE";
    }
}
