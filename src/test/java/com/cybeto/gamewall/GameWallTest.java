/*
 * Drives pabAndroid under Robolectric and checks the GameWall it builds: start, claims, list and
 * grid, closing, availability, clicks, rewards, lifecycle, icon sizes and generated data.
 * Background AsyncTask work is captured in a list, so each test picks when the wall starts.
 * Counting entries in the publisher's log of calls shows what reached it.
 */
package com.cybeto.gamewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.talriro.puppetpunch.pabAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The offers wall as pabAndroid creates it, over the offers SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameWallTest {
    /**
     * AsyncTask bodies held back by launch until runLookup runs them.
     */
    private final List<Runnable> mBackground = new ArrayList<Runnable>();
    private ActivityController<pabAndroid> mController;
    private pabAndroid mActivity;
    private GameWall mWall;
    private DefaultPublisher mPublisher;

    /** Launches the game; the advertising-id lookup waits for runLookup(). */
    private void launch(Intent intent) {
        // Replaces the AsyncTask executor with one that only records each task, so no background
        // work starts on its own.
        ShadowPausedAsyncTask.overrideExecutor(mBackground::add);
        mController = Robolectric.buildActivity(pabAndroid.class, intent).setup();
        mActivity = mController.get();
        mWall = mActivity.gameWall;
        // The cast needs the wall's publisher to be a DefaultPublisher, whose log the tests read.
        mPublisher = (DefaultPublisher) mWall.mPublisher;
    }

    private void launchStarted() {
        launch(null);
        runLookup();
    }

    private void runLookup() {
        // Runs the held tasks on this thread, then idles the main looper so their results are
        // delivered there.
        for (Runnable task : mBackground) {
            task.run();
        }
        mBackground.clear();
        idle();
    }

    private static void idle() {
        // Runs everything now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int logged(String event) {
        return Collections.frequency(mPublisher.log, event);
    }

    private boolean wallAttached() {
        // The wall counts as shown while its view is found under the content root.
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        return content.findViewById(R.id.gamewall) != null;
    }

    private static List<AppOffer> shown(AdapterView<?> view) {
        List<AppOffer> offers = new ArrayList<AppOffer>();
        for (int i = 0; i < view.getCount(); i++) {
            offers.add((AppOffer) view.getItemAtPosition(i));
        }
        return offers;
    }

    private static AppOffer offer(String id, int priority, AppOffer.State state) {
        // A dynamic proxy answering id, priority, state and name. equals is identity and hashCode
        // follows the id. Every other method, getIconUrl included, returns null, so rows get no
        // icon.
        return (AppOffer) Proxy.newProxyInstance(AppOffer.class.getClassLoader(), new Class<?>[] { AppOffer.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId": return id;
                case "getPriority": return priority;
                case "getState": return state;
                case "getLocalizedName": return "Game " + id;
                case "hashCode": return id.hashCode();
                case "equals": return proxy == args[0];
                default: return null;
            }
        });
    }

    /**
     * Before the lookup runs, the publisher stays disabled. Afterwards start and the API key are
     * each logged once, and one message appears under the "Checking Flow" tag.
     */
    @Test
    public void startStartsThePublisherAndTellsBeeHelper() {
        launch(null);
        assertFalse(mPublisher.isEnabled());

        runLookup();

        assertTrue(mPublisher.isEnabled());
        assertEquals(1, logged("start"));
        assertEquals(1, logged("apiKey:YOUR_BEE7_API_KEY"));
        assertEquals(1, ShadowLog.getLogsForTag("Checking Flow").size());
    }

    @Test
    public void claimDataFromTheLaunchAndNewIntentsIsClaimedOnceEnabled() {
        // Claim data in the launch intent waits until the publisher is enabled and is claimed by
        // the next resume.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://claim/1")));
        assertEquals(0, logged("claimReward:game://claim/1"));

        runLookup();
        mController.pause().resume();
        assertEquals(1, logged("claimReward:game://claim/1"));

        // A new intent's claim is made once, not again on each later resume.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://claim/2")));
        mController.pause().resume();
        mController.pause().resume();
        assertEquals(1, logged("claimReward:game://claim/2"));
    }

    @Test
    public void showFillsTheListWithNotInstalledOffersAndTheGridWithConnectedOnes() {
        launchStarted();
        // Priorities are 2, 1 and 0. Both not-installed states go to the list, sorted by ascending
        // priority into b, a. The connected c goes to the grid, and the impression lists id and
        // priority pairs in that order.
        AppOffer a = offer("a", 2, AppOffer.State.NOT_CONNECTED);
        AppOffer b = offer("b", 1, AppOffer.State.NOT_CONNECTED_PENDING_INSTALL);
        AppOffer c = offer("c", 0, AppOffer.State.CONNECTED);
        mPublisher.getAppOffersModel().setAppOffers(Arrays.asList(a, b, c));

        mWall.show();

        GameWallView view = mActivity.findViewById(R.id.gamewall);
        assertTrue(wallAttached());
        assertEquals(Arrays.asList(b, a), shown(view.getGamesListView()));
        assertEquals(Arrays.asList(c), shown(view.getGamesGridView()));
        assertEquals(1, logged("gameWallImpression"));
        assertEquals(1, logged("appOffersImpression:b,1,a,2"));
    }

    @Test
    public void theListShowsAllGamesOnlyWithoutConnectedOffers() {
        launchStarted();
        // generateTestData(5, false) gives five NOT_CONNECTED offers; with no connected ones, the
        // list shows all 5 instead of GAMES_LIMIT.
        List<AppOffer> offers = new ArrayList<AppOffer>(GameWall.generateTestData(5, false));
        mPublisher.getAppOffersModel().setAppOffers(offers);
        mWall.show();
        GamesListView list = mActivity.<GameWallView>findViewById(R.id.gamewall).getGamesListView();
        assertEquals(5, list.getCount());

        // One connected offer fills the grid, and the list, refreshed while shown, drops back to
        // the first 3.
        offers.add(offer("c", 9, AppOffer.State.CONNECTED));
        mPublisher.getAppOffersModel().setAppOffers(offers);
        assertEquals(GamesListView.GAMES_LIMIT, list.getCount());
    }

    @Test
    public void closeButtonHideAndBackTakeTheWallOff() {
        launchStarted();
        mPublisher.getAppOffersModel().setAppOffers(GameWall.generateTestData(1, false));

        // The close button, hide() and the back key each remove the wall and each log one close
        // impression, 3 in all.
        mWall.show();
        mActivity.findViewById(R.id.gamewallHeaderButtonClose).performClick();
        assertFalse(wallAttached());
        assertTrue(mWall.didHideWall());

        mWall.show();
        mWall.hide();
        assertFalse(wallAttached());

        mWall.show();
        // Back while the wall is shown is consumed by it, so the activity keeps running.
        mActivity.onBackPressed();
        assertFalse(wallAttached());
        assertFalse(mActivity.isFinishing());
        assertEquals(3, logged("gameWallCloseImpression"));

        // With the wall hidden, back is not consumed and reaches the activity, which finishes.
        assertFalse(mWall.onBackPressed());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void offersChangingWhileShownReachTheListenerAndTheLists() {
        launchStarted();
        List<Boolean> heard = new ArrayList<Boolean>();
        // heard records every availability change from here on.
        mWall.setAvailableChangeListener(heard::add);
        AppOffer a = offer("a", 0, AppOffer.State.NOT_CONNECTED);
        mPublisher.getAppOffersModel().setAppOffers(Arrays.asList(a));
        mWall.show();

        // A model change while shown reaches the list without calling show again.
        AppOffer b = offer("b", 1, AppOffer.State.NOT_CONNECTED);
        mPublisher.getAppOffersModel().setAppOffers(Arrays.asList(a, b));
        GameWallView view = mActivity.findViewById(R.id.gamewall);
        assertEquals(Arrays.asList(a, b), shown(view.getGamesListView()));

        // Emptying the model reports false and takes the wall down with a close impression. Going
        // from one offer to two reported nothing, since availability stayed true.
        mPublisher.getAppOffersModel().setAppOffers(Collections.<AppOffer>emptyList());
        assertEquals(Arrays.asList(true, false), heard);
        assertFalse(wallAttached());
        assertEquals(1, logged("gameWallCloseImpression"));
    }

    @Test
    public void clickingAnOfferStartsItBehindAProgressDialog() {
        launchStarted();
        mPublisher.getAppOffersModel().setAppOffers(Arrays.asList(offer("a", 0, AppOffer.State.NOT_CONNECTED)));
        mWall.show();
        GamesListView list = mActivity.<GameWallView>findViewById(R.id.gamewall).getGamesListView();

        // Position 0 with no view clicks the first offer. The offer is started, and a progress
        // dialog stays up until the main looper runs.
        list.performItemClick(null, 0, 0);
        assertEquals(1, logged("startAppOffer:a"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineANotConnectedOfferShowsTheNoInternetDialogInstead() {
        launchStarted();
        mPublisher.getAppOffersModel().setAppOffers(Arrays.asList(offer("a", 0, AppOffer.State.NOT_CONNECTED)));
        mWall.show();
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        mActivity.<GameWallView>findViewById(R.id.gamewall).getGamesListView().performItemClick(null, 0, 0);

        // The offer is not started; instead a dialog shows the no-internet string with a single OK
        // neutral button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.bee7_no_internet_connection), shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals(0, logged("startAppOffer:a"));
    }

    @Test
    public void aPositiveRewardReachesBeeHelperAndIsShownWithItsIcon() throws Exception {
        launchStarted();
        // An 8-by-8 PNG in the app's files folder gives a file URL for the reward's icons, opened
        // without a network.
        File icon = new File(mActivity.getFilesDir(), "reward.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        URL url = icon.toURI().toURL();

        mPublisher.addReward(new Reward(1500, url, url));
        // After the resume, BeeHelper's second log message names the reward, and a toast shows
        // 1500 grouped as "+1,500" with the icon at its start.
        mController.pause().resume();

        assertEquals("Received reward: Reward{virtualCurrencyAmount=1500}", ShadowLog.getLogsForTag("BeeHelper").get(1).msg);
        TextView notification = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("+1,500", notification.getText().toString());
        assertNotNull(notification.getCompoundDrawables()[0]);

        // A reward of 0 shows no toast and adds no BeeHelper log, so the counts stay at 1 and 2.
        mPublisher.addReward(new Reward(0, url, url));
        mController.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, ShadowLog.getLogsForTag("BeeHelper").size());
    }

    @Test
    public void lifecycleReachesThePublisherAndResumeRepeatsTheWallImpression() {
        launchStarted();
        mPublisher.getAppOffersModel().setAppOffers(GameWall.generateTestData(1, false));
        mWall.show();

        // One pause and resume after launch gives one pause, two resumes and a second wall
        // impression, because the wall is still shown.
        mController.pause().resume();
        assertEquals(1, logged("pause"));
        assertEquals(2, logged("resume"));
        assertEquals(2, logged("gameWallImpression"));

        // stop is logged once as the activity is torn down.
        mController.pause().stop().destroy();
        assertEquals(1, logged("stop"));
    }

    @Test
    public void theWallButtonImpressionWaitsForTheNextEnable() {
        launch(null);
        // Before the publisher is enabled, the impression is held and then sent once by the
        // lookup; after that each call is logged at once.
        mWall.onGameWallButtonImpression();
        assertEquals(0, logged("gameWallButtonImpression"));

        runLookup();
        assertEquals(1, logged("gameWallButtonImpression"));

        mWall.onGameWallButtonImpression();
        assertEquals(2, logged("gameWallButtonImpression"));
    }

    @Test
    public void clearDeviceStateWipesTheAppsDataAndRestartsTheGivenActivity() throws Exception {
        launchStarted();
        File saved = new File(mActivity.getFilesDir(), "save.dat");
        assertTrue(saved.createNewFile());

        // Removes the files the app saved and starts the given activity class again.
        mWall.clearDeviceState(mActivity, pabAndroid.class, "secret", "device");

        assertFalse(saved.exists());
        Application app = RuntimeEnvironment.getApplication();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(pabAndroid.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void iconSizesFollowTheResourceAndTheScreenDensity() {
        // At hdpi, both icon-size helpers and the static size set at launch choose SMALL.
        RuntimeEnvironment.setQualifiers("hdpi");
        launch(null);
        Resources res = mActivity.getResources();
        assertEquals(AppOffer.IconUrlSize.SMALL, GameWallLogic.getAppOfIconUrlSize(res));
        assertEquals(Reward.IconUrlSize.SMALL, GameWallLogic.getRewardIconUrlSize(res));
        assertEquals(AppOffer.IconUrlSize.SMALL, GameWallLogic.mIconUrlSize);

        // A Resources whose every string reads "Large" makes both helpers choose LARGE, so they
        // follow a string resource.
        Resources large = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return "Large";
            }
        };
        assertEquals(AppOffer.IconUrlSize.LARGE, GameWallLogic.getAppOfIconUrlSize(large));
        assertEquals(Reward.IconUrlSize.LARGE, GameWallLogic.getRewardIconUrlSize(large));

        // Relaunching at xhdpi sets both static sizes to LARGE.
        RuntimeEnvironment.setQualifiers("xhdpi");
        try {
            launch(null);
            assertEquals(AppOffer.IconUrlSize.LARGE, GameWallLogic.mIconUrlSize);
            assertEquals(Reward.IconUrlSize.LARGE, GameWallLogic.mRewardIconSize);
        } finally {
            // The sizes are static, so they are set back to SMALL for code that runs after this
            // test.
            GameWallLogic.mIconUrlSize = AppOffer.IconUrlSize.SMALL;
            GameWallLogic.mRewardIconSize = Reward.IconUrlSize.SMALL;
        }
    }

    @Test
    public void generateTestDataMakesDistinctOffersWithBothIconSizes() {
        // Offer i has id "appOffer.id.i", priority i and state CONNECTED when the flag is true.
        // Its SMALL and LARGE icon URLs end in icon120.png and icon240.png.
        List<AppOffer> offers = GameWall.generateTestData(3, true);
        assertEquals(3, offers.size());
        for (int i = 0; i < 3; i++) {
            AppOffer offer = offers.get(i);
            assertEquals("appOffer.id." + i, offer.getId());
            assertEquals(i, offer.getPriority());
            assertEquals(AppOffer.State.CONNECTED, offer.getState());
            assertTrue(offer.getIconUrl(AppOffer.IconUrlSize.SMALL).toString().endsWith("icon120.png"));
            assertTrue(offer.getIconUrl(AppOffer.IconUrlSize.LARGE).toString().endsWith("icon240.png"));
        }
        assertEquals("App localised name 22", offers.get(2).getLocalizedName());
        // A false flag gives NOT_CONNECTED offers.
        assertEquals(AppOffer.State.NOT_CONNECTED, GameWall.generateTestData(1, false).get(0).getState());
    }

    @Test
    public void aTestVendorIdSetBeforeTheStartReachesThePublisher() {
        launch(null);
        // A vendor id set before the lookup replaces the one pabAndroid passed, which never
        // reaches the publisher.
        mWall.setTestVendorId("vendor-test");
        runLookup();
        assertEquals(1, logged("testVendorId:vendor-test"));
        assertEquals(0, logged("testVendorId:YOUR_BEE7_VENDOR_ID"));
    }
}
