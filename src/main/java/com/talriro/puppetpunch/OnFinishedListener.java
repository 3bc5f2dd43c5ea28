/*
 * One callback that receives a fetch's outcome as a string.
 */
package com.talriro.puppetpunch;

/**
 * Told when a Facebook fetch ends: "success", or the error's message.
 */
public interface OnFinishedListener {
    public void onFinish(String response);
}
