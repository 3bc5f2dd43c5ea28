package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the offers SDK's publisher. There is no ad server: start() enables it, the offers
 * are the ones a caller puts in its model, a claim hands over once the rewards a caller queued
 * with addReward, and every setting, impression and lifecycle call is logged, in order, in log.
 */
public class DefaultPublisher implements Publisher {
    public final List<String> log = new ArrayList<String>();

    private final AppOffersModel mAppOffersModel = new AppOffersModel();
    private final RewardCollection mQueuedRewards = new RewardCollection();
    private OnEnableChangeListener mOnEnableChangeListener;
    private boolean mEnabled;

    private void record(String event) {
        log.add(event);
        Logger.debug("DefaultPublisher", event);
    }

    public void setContext(Context context) {
        record("context:" + context.getPackageName());
    }

    public void setApiKey(String apiKey) {
        record("apiKey:" + apiKey);
    }

    public void setAdvertisingId(String advertisingId) {
        record("advertisingId:" + advertisingId);
    }

    public void setAdvertisingOptOut(boolean optOut) {
        record("advertisingOptOut:" + optOut);
    }

    public void setTestVendorId(String testVendorId) {
        record("testVendorId:" + testVendorId);
    }

    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        mOnEnableChangeListener = listener;
    }

    public void start(TaskFeedback<Boolean> feedback) {
        record("start");
        feedback.onStart();
        mEnabled = true;
        if (mOnEnableChangeListener != null) {
            mOnEnableChangeListener.onEnableChange(true);
        }
        feedback.onResults(true);
        feedback.onFinish(true);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void resume() {
        record("resume");
    }

    public void pause() {
        record("pause");
    }

    public void stop() {
        record("stop");
    }

    public AppOffersModel getAppOffersModel() {
        return mAppOffersModel;
    }

    /** Queues a reward for the next claim. */
    public void addReward(Reward reward) {
        mQueuedRewards.add(reward);
    }

    /** The offer counts as started once the main thread has run on. */
    public void startAppOffer(AppOffer appOffer, final TaskFeedback<Void> feedback) {
        record("startAppOffer:" + appOffer.getId());
        feedback.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                feedback.onFinish(null);
            }
        });
    }

    public void claimReward(Uri data, TaskFeedback<RewardCollection> feedback) {
        record("claimReward:" + data);
        RewardCollection rewards = new RewardCollection();
        rewards.addAll(mQueuedRewards);
        mQueuedRewards.clear();
        feedback.onStart();
        feedback.onResults(rewards);
        feedback.onFinish(rewards);
    }

    public void clearDeviceState(String publisherSecret, String deviceId, TaskFeedback<String> feedback) {
        record("clearDeviceState:" + deviceId);
        feedback.onStart();
        feedback.onFinish(deviceId);
    }

    public void onGameWallImpression() {
        record("gameWallImpression");
    }

    public void onGameWallCloseImpression() {
        record("gameWallCloseImpression");
    }

    public void onGameWallButtonImpression() {
        record("gameWallButtonImpression");
    }

    public void onAppOffersImpression(String offers) {
        record("appOffersImpression:" + offers);
    }
}
