/*
 * Holds the publisher workflow shared by wall implementations: start-up, reward claiming, offer
 * launching and availability reporting. The constructor creates the publisher and registers an
 * enable listener. Whenever the publisher's enabled state changes, the listener retries the claim,
 * sends a button impression held back while it was disabled, and reports whether offers are
 * available. startRetrieveAdvertisingIdAndPublisher() fetches the Google advertising id on a
 * background thread, then configures and starts the publisher on the UI thread. The abstract
 * progress hooks bracket this. Claims run in two steps: checkForClaimData() stores the intent's
 * URI, and tryClaim() sends it once enabled, granting positive rewards and queueing notifications.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ProgressBar;

import com.cybeto.gamewall.assets.AssetsManager;
import com.cybeto.gamewall.assets.UnscaledBitmapLoader;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Subclasses implement the two progress hooks and call startRetrieveAdvertisingIdAndPublisher()
 * after construction.
 */
public abstract class GameWallLogic {
    static final String TAG = GameWallLogic.class.getSimpleName();
    /**
     * Static, so every construction overwrites the key and vendor id for all instances.
     * startPublisher reads whatever values are current at that moment.
     */
    private static String BEE7_API_KEY;
    private static String BEE7_VENDOR_ID;

    public interface RewardInterface {
        public void giveReward(Reward reward);
    }

    // Validation reward data
    private Uri mClaimData;

    // Not sent G/W button impression, will be sent as soon as publisher become enabled
    private boolean mPendingGWBtnImpression = false;

    // Whether a notification is shown for claimed rewards
    protected boolean mShowReward;

    protected final RewardInterface mRewardInterface;
    protected Publisher mPublisher;
    protected RewardQueue mRewardQueue;

    /**
     * Defaults to SMALL; the GameWall constructor raises it and mRewardIconSize to LARGE on
     * high-density screens.
     */
    public static AppOffer.IconUrlSize mIconUrlSize = AppOffer.IconUrlSize.SMALL;

    public static Reward.IconUrlSize mRewardIconSize = Reward.IconUrlSize.SMALL;

    /**
     * Static and overwritten by each constructor, so all instances use the most recently passed
     * activity for dialogs, intents and resources.
     */
    static protected Activity mActivity;

    private OnAvailableChangeListener availableChangeListener;

    public GameWallLogic(Activity activity, OnAvailableChangeListener changeListener, RewardInterface reward, String bee7ApiKey, String bee7VendorId, boolean showReward) {
        mActivity = activity;

        mRewardInterface = reward;
        mRewardQueue = new RewardQueue();

        mPublisher = new DefaultPublisher();

        BEE7_API_KEY = bee7ApiKey;
        BEE7_VENDOR_ID = bee7VendorId;

        mShowReward = showReward;

        availableChangeListener = changeListener;

        mPublisher.setOnEnableChangeListener(new OnEnableChangeListener() {

            @Override
            public void onEnableChange(boolean enabled) {
                // Runs on every change, even to disabled; tryClaim checks isEnabled itself and
                // keeps the claim data until it can be sent.
                tryClaim();

                // Send GW button impression when publisher become enable (means device is registered)
                if (mPendingGWBtnImpression) {
                    // The pending flag is cleared on any change, but the impression is sent only
                    // when the new state is enabled.
                    mPendingGWBtnImpression = false;
                    if (enabled) {
                        mPublisher.onGameWallButtonImpression();
                    }
                }

                if (getAvailableChangeListener() != null) {
                    // Mirrors GameWall.onAppOffersChange: enabled and at least one offer in the
                    // model.
                    boolean available = enabled && mPublisher.getAppOffersModel().hasAnyAppOffers();
                    getAvailableChangeListener().onAvailableChange(available);
                }
            }
        });
    }

    public void setTestVendorId(String id) {
        // Only affects the publisher if called before startPublisher reads the field.
        BEE7_VENDOR_ID = id;
    }

    /**
     * Starts publisher with attached Google advertising id and opt out status
     */
    void startRetrieveAdvertisingIdAndPublisher() {
        // onPreExecute and onPostExecute run on the UI thread. The id lookup runs in
        // doInBackground, because the Play services client may not be called from the main thread.
        AsyncTask<Void, Void, AdvertisingIdClient.Info> retrieveAdvertisingIdTask = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressBar();
            }

            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... arg0) {
                return retrieveAdvertisingId();
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info info) {
                // Without an advertising id the publisher is never started. The progress bar is
                // hidden and the publisher stays disabled, so tryClaim and impressions do nothing.
                if (info == null) {
                    hideProgressBar();
                } else {
                    startPublisher(info);
                }
            }
        };

        retrieveAdvertisingIdTask.execute();
    }

    /**
     * Returns null when Play services is missing or needs repair, or when an I/O error occurs;
     * these are the cases handled by onPostExecute.
     */
    private AdvertisingIdClient.Info retrieveAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adInfo;
    }

    private void startPublisher(AdvertisingIdClient.Info info) {
        // Try to start publisher
        mPublisher.setContext(mActivity);
        mPublisher.setApiKey(BEE7_API_KEY);
        mPublisher.setAdvertisingId(info.getId());
        mPublisher.setAdvertisingOptOut(info.isLimitAdTrackingEnabled());
        mPublisher.setTestVendorId(BEE7_VENDOR_ID);
        // Every end state (cancel, finish, error) hides the progress bar; payload results are
        // ignored.
        mPublisher.start(new TaskFeedback<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                hideProgressBar();
            }

            @Override
            public void onResults(Boolean payload) {
            }

            @Override
            public void onFinish(Boolean result) {
                hideProgressBar();
            }

            @Override
            public void onError(Exception e) {
                hideProgressBar();
            }
        });
    }

    abstract void hideProgressBar();

    abstract void showProgressBar();

    public void startAppOffer(final AppOffer appOffer) {
        // Only offers that are not yet connected need the network check; a connected offer is
        // started even while offline.
        if (appOffer.getState() != AppOffer.State.CONNECTED && !Utils.isOnline(mActivity)) {
            showNoConnectionDialog();
        } else {
            // ProgressBar
            final Dialog progress = new Dialog(mActivity);
            ProgressBar progressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleLarge);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(progressBar);
            progress.setCancelable(false);

            // Start App Offer
            mPublisher.startAppOffer(appOffer, new TaskFeedback<Void>() {
                @Override
                public void onStart() {
                    try {
                        progress.show();
                    } catch (Exception e) {
                        //Something went wrong and most likely the activity wasn't valid anymore.
                    }
                }

                @Override
                public void onCancel() {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        //Something went wrong and most likely the activity wasn't valid anymore.
                    }
                }

                @Override
                public void onResults(Void payload) {
                }

                @Override
                public void onFinish(Void result) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        //Something went wrong and most likely the activity wasn't valid anymore.
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Logs the offer id with the error so failed launches can be traced; the
                    // dialog is still dismissed afterwards.
                    Logger.error(TAG, "Error opening app offer: {0} \n {1}", appOffer.getId(), e.getMessage());
                    e.printStackTrace();
                    try {
                        progress.dismiss();
                    } catch (Exception ee) {
                        //Something went wrong and most likely the activity wasn't valid anymore.
                    }
                }
            });
        }
    }

    public void tryClaim() {
        // While disabled nothing is sent and mClaimData is kept, so a later enable change or
        // resume retries it.
        if (mPublisher.isEnabled()) {
            mPublisher.claimReward(mClaimData, new TaskFeedback<RewardCollection>() {

                @Override
                public void onStart() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onResults(RewardCollection payload) {
                    hideProgressBar();
                    // Only rewards with a positive virtual-currency amount reach the host's
                    // giveReward; a zero or negative amount is skipped.
                    for (Reward source : payload) {
                        if (showReward(source)) {
                            if (mRewardInterface != null) {
                                mRewardInterface.giveReward(source);
                            }
                        }
                    }

                    // Queue processing starts after results and again after finish, so
                    // notifications added in the loop are displayed either way.
                    mRewardQueue.startProcessing(mActivity);
                }

                @Override
                public void onFinish(RewardCollection result) {
                    mRewardQueue.startProcessing(mActivity);
                }

                @Override
                public void onError(Exception e) {
                    hideProgressBar();
                }

            });
            // Cleared as soon as the request is submitted, whatever its later outcome. The next
            // call sends null unless a new URI is recorded.
            mClaimData = null;
        }
    }

    void checkForClaimData() {
        // A new intent without data leaves earlier unsent claim data in place instead of clearing
        // it.
        Uri data = mActivity.getIntent().getData();
        if (data != null) {
            mClaimData = data;
        }
    }

    /**
     * @return true if the reward is greater than zero
     */
    private boolean showReward(Reward reward) {
        boolean result = true;
        // Returns true for any positive amount even when notifications are off; mShowReward only
        // controls whether a notification message is queued.
        if (reward.getVirtualCurrencyAmount() > 0) {
            if (mShowReward) {
                NotifyReward msg = new NotifyReward(mActivity);
                // "%+,d" adds a sign and group separators; 1500 becomes "+1,500" in an English
                // locale.
                String amountStr = String.format("%+,d", reward.getVirtualCurrencyAmount());
                byte[] ba = AssetsManager.getInstance().getCachedBitmap(mActivity, reward.getIconUrl(getRewardIconUrlSize(mActivity.getResources())));
                // The density used to decode the cached icon comes from a string resource, not
                // from the device, so the icon's pixel size is set by that resource.
                UnscaledBitmapLoader.ScreenDPI screenDPI = UnscaledBitmapLoader.ScreenDPI.parseDensity(mActivity.getResources().getString(R.string.bee7_gamewallSourceIconDPI));
                Bitmap bm = AssetsManager.getInstance().makeBitmap(ba, mActivity, screenDPI.getDensity());
                msg.addMsg(amountStr, bm);
                msg.queueOnStoppedQueue = true;
                mRewardQueue.addMessage(msg);
            }
        } else {
            result = false;
        }
        return result;
    }

    public void onGameWallButtonImpression() {
        // Sends immediately when enabled; otherwise the enable listener sends it on the next
        // change to enabled.
        if (mPublisher != null && mPublisher.isEnabled()) {
            mPublisher.onGameWallButtonImpression();
        } else {
            // Will be sent as soon as publisher become enabled
            mPendingGWBtnImpression = true;
        }
    }

    protected OnAvailableChangeListener getAvailableChangeListener() {
        return availableChangeListener;
    }

    public void setAvailableChangeListener(OnAvailableChangeListener availableChangeListener) {
        this.availableChangeListener = availableChangeListener;
    }

    /**
     * Default dialog to show no internet connection
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        alertDialogBuilder.setMessage(mActivity.getResources().getString(R.string.bee7_no_internet_connection)).setCancelable(false).setNeutralButton(mActivity.getResources().getString(R.string.bee7_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * @return the icon size (@see AppOffer.IconUrlSize) chosen by R.string.bee7_gamewallIconSize
     */
    public static AppOffer.IconUrlSize getAppOfIconUrlSize(Resources res) {
        // Any value equal to "large", ignoring case, selects LARGE; every other value gives SMALL.
        // getRewardIconUrlSize applies the same rule to reward icons.
        AppOffer.IconUrlSize result = AppOffer.IconUrlSize.SMALL;
        if (res.getString(R.string.bee7_gamewallIconSize).equalsIgnoreCase("large")) {
            result = AppOffer.IconUrlSize.LARGE;
        }
        return result;
    }

    public static Reward.IconUrlSize getRewardIconUrlSize(Resources res) {
        Reward.IconUrlSize result = Reward.IconUrlSize.SMALL;
        if (res.getString(R.string.bee7_gamewallIconSize).equalsIgnoreCase("large")) {
            result = Reward.IconUrlSize.LARGE;
        }
        return result;
    }

    /**
     * Can be used to reset the trial state
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void clearDeviceState(final Context ctx, final Class ctxClass, String publisherSecret, String deviceId) {
        // Only a finished request clears the application data and restarts the app with ctxClass;
        // cancel and error leave the device state untouched.
        mPublisher.clearDeviceState(publisherSecret, deviceId, new TaskFeedback<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(String payload) {
            }

            @Override
            public void onFinish(String result) {
                Utils.clearApplicationData(ctx);
                Utils.restartApp(ctx, ctxClass);
            }

            @Override
            public void onError(Exception e) {
            }

        });
    }
}
