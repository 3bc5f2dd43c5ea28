/*
 * Keeps NotifyReward objects in insertion order and hands each one's show to the UI thread when
 * startProcessing is called.
 */
package com.cybeto.gamewall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reward notifications waiting to be shown. The queue is stopped until processing starts, which
 * shows the waiting notifications in order and empties the queue.
 */
public class RewardQueue {
    private final List<NotifyReward> mMessages = new ArrayList<NotifyReward>();

    /** A message that isn't to be queued on a stopped queue is dropped. */
    public void addMessage(NotifyReward message) {
        if (message.queueOnStoppedQueue) {
            mMessages.add(message);
        }
    }

    public void startProcessing(Activity activity) {
        // runOnUiThread runs the show at once when already on the UI thread and posts it
        // otherwise. Each task holds its own message, so clearing the list afterwards does not
        // stop them.
        for (final NotifyReward message : mMessages) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    message.show();
                }
            });
        }
        // Nothing marks the queue as started, so messages added later wait for the next call.
        mMessages.clear();
    }
}
