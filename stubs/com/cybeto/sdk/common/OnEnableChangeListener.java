package com.cybeto.sdk.common;

/** Stand-in for the offers SDK: told when the publisher becomes enabled or disabled. */
public interface OnEnableChangeListener {
    void onEnableChange(boolean enabled);
}
