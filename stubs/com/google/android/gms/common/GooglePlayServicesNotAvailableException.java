package com.google.android.gms.common;

/** Stand-in for Google Play services: thrown when they are missing on the device. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
