package com.google.android.gms.common;

/** Stand-in for Google Play services: thrown when they need an update or repair. */
public class GooglePlayServicesRepairableException extends Exception {
}
