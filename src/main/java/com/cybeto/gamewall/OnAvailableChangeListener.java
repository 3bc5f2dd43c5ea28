/*
 * A single callback carrying the wall's availability as a boolean.
 */
package com.cybeto.gamewall;

/**
 * Told whether the wall has offers to show: the publisher is enabled and its model holds offers.
 */
public interface OnAvailableChangeListener {
    public void onAvailableChange(boolean available);
}
