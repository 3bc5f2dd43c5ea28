package com.cybeto.sdk.publisher;

import android.content.Context;
import android.net.Uri;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

/** Stand-in for the offers SDK: the publisher's side of the ad service. */
public interface Publisher {
    void setContext(Context context);

    void setApiKey(String apiKey);

    void setAdvertisingId(String advertisingId);

    void setAdvertisingOptOut(boolean optOut);

    void setTestVendorId(String testVendorId);

    void setOnEnableChangeListener(OnEnableChangeListener listener);

    void start(TaskFeedback<Boolean> feedback);

    boolean isEnabled();

    void resume();

    void pause();

    void stop();

    AppOffersModel getAppOffersModel();

    void startAppOffer(AppOffer appOffer, TaskFeedback<Void> feedback);

    void claimReward(Uri data, TaskFeedback<RewardCollection> feedback);

    void clearDeviceState(String publisherSecret, String deviceId, TaskFeedback<String> feedback);

    void onGameWallImpression();

    void onGameWallCloseImpression();

    void onGameWallButtonImpression();

    void onAppOffersImpression(String offers);
}
