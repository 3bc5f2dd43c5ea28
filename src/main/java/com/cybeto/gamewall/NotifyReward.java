/*
 * Holds one message and icon set by addMsg. When show is called, it turns them into a long toast
 * whose view is a white-text label with the icon at its start.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A reward notification: the amount, such as "+1,500", beside the reward's icon, shown over the
 * activity.
 */
public class NotifyReward {
    // Whether the message waits in a stopped RewardQueue
    public boolean queueOnStoppedQueue = false;

    private final Activity mActivity;
    private String mMessage;
    private Bitmap mIcon;

    public NotifyReward(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each call replaces the previous message and icon; nothing is kept of earlier ones.
     */
    public void addMsg(String message, Bitmap icon) {
        mMessage = message;
        mIcon = icon;
    }

    /**
     * Builds a new view and toast on every call, so it must run on the UI thread, which
     * RewardQueue arranges through runOnUiThread.
     */
    void show() {
        TextView view = new TextView(mActivity);
        view.setText(mMessage);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xff1e2a3a);
        view.setCompoundDrawablesWithIntrinsicBounds(mIcon == null ? null : new BitmapDrawable(mActivity.getResources(), mIcon), null, null, null);
        Toast toast = new Toast(mActivity);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
