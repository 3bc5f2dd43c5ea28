/*
 * Shows a full-screen wall of app offers on top of the host activity and keeps it in step with the
 * publisher's offer model. The constructor picks icon sizes from screen density, inflates the
 * view, records any claim URI from the launch intent and starts the advertising-id and publisher
 * start-up inherited from GameWallLogic. show() registers this object as the model listener, fills
 * the not-installed list and installed grid, and adds the view to the window. hide() reverses it.
 * Offer-model changes either refill both views or close the wall when nothing is available.
 * Activity lifecycle calls are forwarded to the publisher.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Binds the shared publisher logic to a concrete view; mShown ties window attachment to
 * impressions, refreshes and back-key handling.
 */
public class GameWall extends GameWallLogic implements AppOffersModelListener {

    static final String TAG = GameWall.class.getSimpleName();


    private GameWallView mGameWallView;
    /**
     * True only after addContentView succeeded in show() and until hide(); resume(), updateView()
     * and onBackPressed() depend on it.
     */
    private boolean mShown;

    /**
     * Set false at the start of show(), even if adding the view then fails, and true by hide(). So
     * it can differ from mShown.
     */
    public boolean didHide = true;

    public GameWall(Activity activity, OnAvailableChangeListener changeListener, GameWallLogic.RewardInterface reward, String bee7ApiKey, String bee7VendorId, boolean showReward) {
        super(activity, changeListener, reward, bee7ApiKey, bee7VendorId, showReward);

        // Above DENSITY_HIGH (240 dpi), for example a 320 dpi screen, large icons are chosen.
        // These are static fields in the base class, so the choice applies to every instance.
        int density = activity.getResources().getDisplayMetrics().densityDpi;
        if (density > DisplayMetrics.DENSITY_HIGH) {
            mIconUrlSize = AppOffer.IconUrlSize.LARGE;
            mRewardIconSize = Reward.IconUrlSize.LARGE;
        }

        // Inflated once with no parent; show() supplies MATCH_PARENT layout params when it
        // attaches the view, and hide() detaches the same instance so it can be shown again.
        mGameWallView = (GameWallView) activity.getLayoutInflater().inflate(R.layout.gamewall, null);

        // Prevent game wawll view to recive click envents
        mGameWallView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gobble onTouch event, so it doesn't excident to parent View and click sam place elements behind GW.
                Logger.debug(TAG, "onTouch");
                // Returning true consumes every touch on the wall's background, so views under the
                // overlay never receive it.
                return true;
            }
        });

        // The claim URI is stored before the publisher starts, so the tryClaim() triggered by the
        // enable-change listener can already send it.
        checkForClaimData();
        super.startRetrieveAdvertisingIdAndPublisher();
    }

    public void onNewIntent(Intent intent) {
        // Replacing the activity's intent lets checkForClaimData() read the new URI. The claim
        // itself is sent later, by resume() or by an enable change.
        mActivity.setIntent(intent);
        checkForClaimData();
    }

    public void resume() {
        mPublisher.resume();
        // Each resume retries the claim; it is a no-op until the publisher is enabled.
        tryClaim();
        if (mShown) {
            // A wall still attached when the activity comes back counts as a new impression.
            mPublisher.onGameWallImpression();
        }
    }

    public void pause() {
        mPublisher.pause();
    }

    public void destroy() {
        mPublisher.stop();
    }

    public boolean didHideWall() {
        return didHide;
    }

    public void show() {

        didHide = false;

        // Add the listener for the close button on the header
        mGameWallView.findViewById(R.id.gamewallHeaderButtonClose).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               // hide() already sets didHide; it is set again here after the view is detached.
               hide();
               didHide = true;
            }
        });

        // Add the listener for game item  on the gamelist
        AdapterView.OnItemClickListener gameItemListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get AppOffer clicked
                final AppOffer appOffer =  (AppOffer)parent.getItemAtPosition(position);
                // The adapter items are AppOffer instances, so the cast holds. startAppOffer
                // checks connectivity and shows a progress dialog.
                startAppOffer(appOffer);
            }
        };

        // Registered on each show and removed in hide(), so offer changes only reach this wall
        // while it is open.
        mPublisher.getAppOffersModel().addAppOffersModelListener(this);

        // Init view
        mGameWallView.init(gameItemListener);
        // move scroll view to the top of the list
        mGameWallView.getGamesScrollView().fullScroll(View.FOCUS_UP);

        // after all - check if we have some offers
        checkForOffers();

        try {
            // add the Game Wall to the activity's content view
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            // Throws if the view is still attached from an earlier show. The exception is logged,
            // and mShown and the impression are skipped.
            mActivity.getWindow().addContentView(mGameWallView, lp);
            mShown = true;
            mPublisher.onGameWallImpression();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateView() {
        // Refreshing a detached wall would also fire an offer impression, so it is done only while
        // shown.
        if (mShown) {
            checkForOffers();
        }
    }

    /**
     * Closes the wall programmatically
     */
    public void hide() {
        didHide = true;
        try {
            // Unregisters first so a model event arriving during teardown cannot call hide()
            // again.
            if (mPublisher != null && mPublisher.getAppOffersModel() != null)
                mPublisher.getAppOffersModel().removeAppOffersModelListener(this);

            ViewGroup rootView = mActivity.findViewById(android.R.id.content);

            for(int i=0; i<rootView.getChildCount(); i++) {
                // Matches on view id, so only this wall's view is removed from the content frame.
                if(rootView.getChildAt(i).getId() == mGameWallView.getId()) {
                    rootView.removeView(mGameWallView);
                }
            }

            mShown = false;

            if (mPublisher != null) {
                mPublisher.onGameWallCloseImpression();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Closes the wall
     * @return true if handled the back event
     */
    public boolean onBackPressed() {
        // Reads mShown before hide() clears it. The result tells the caller whether the back press
        // was used to close the wall.
        boolean consume = mShown;
        if (mShown) {
            hide();
        }
        return consume;
    }

    @Override
    public void onAppOffersChange(AppOffersModelEvent event) {

        // Offers count as available only when a publisher exists, is enabled and the model holds
        // at least one offer. The same rule is used in the base class's enable listener.
        boolean available = mPublisher != null && mPublisher.isEnabled() && mPublisher.getAppOffersModel().hasAnyAppOffers();

        if (getAvailableChangeListener() != null) {
            getAvailableChangeListener().onAvailableChange(available);
        }

        if (available == false) {

            // Hide the games wall in full screen mode if it is visible and as consequence we lost all offers
            if(mShown)
                hide();
        } else {
            // The added, removed and changed lists are only logged; the refresh below reloads
            // complete lists from the model whatever changed.
            List<AppOffer> appOffers = event.getAddedAppOffers();

            if (!appOffers.isEmpty())
                Logger.debug(TAG, "App offers change: added");

            appOffers = event.getRemovedAppOffers();

            if (!appOffers.isEmpty())
                Logger.debug(TAG, "App offers change: removed");

            appOffers = event.getChangedAppOffers();

            if (!appOffers.isEmpty())
                Logger.debug(TAG, "App offers change: changed");

            checkForOffers();
        }
    }

    private void checkForOffers(){

        AppOffersModel appOffersModel = mPublisher.getAppOffersModel();

        // Offers not yet installed, or pending install, go to the list view. Connected offers go
        // to the grid.
        List<AppOffer> appsNotInstalled = appOffersModel.getCurrentOrderedAppOffers(AppOffersModel.AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL);
        List<AppOffer> appsInstalled = appOffersModel.getCurrentOrderedAppOffers(AppOffersModel.AppOffersState.CONNECTED_ONLY);

        mGameWallView.getGamesListView().updateView(appsNotInstalled);

        // with no installed apps, load more games into the list view
        if(appsInstalled == null || appsInstalled.isEmpty()) {
            mGameWallView.getGamesListView().loadMoreGames();
        }

        mGameWallView.getGamesGridView().updateView(appsInstalled);

        // Fire impression only for not installed apps
        if (appsNotInstalled != null && !appsNotInstalled.isEmpty()) {
            mPublisher.onAppOffersImpression(prepareOffersImpressionMessage(appsNotInstalled));
        }
    }

    /**
     * Generates impression message in form - id1, priority1, id2, priority2
     */
    private String prepareOffersImpressionMessage(List<AppOffer> offers){
        // Pairs are comma-joined with no separator before the first. Offers with ids "a" and "b"
        // and priorities 3 and 1 give "a,3,b,1"; an empty list gives "".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(AppOffer offer : offers){
            result.append((first ? "" : ",") + offer.getId() + "," + offer.getPriority());
            first = false;
        }
        return result.toString();
    }   

    /**
     * Generates test app offers
     */
    public static List<AppOffer> generateTestData(int numOfItems, final boolean installed) {

        // Generate dummy names
        List<AppOffer> testList = new ArrayList<AppOffer>();
        // Builds numOfItems offers whose values come from their index. Index 3 gives priority 3,
        // id "appOffer.id.3", name "App localised name 333" and short name "Short 333". Index 0
        // gives no digits.
        for (int i = 0; i < numOfItems; i++) {
            final int index = i;

            AppOffer appOffer = new AppOffer() {
                
                @Override
                public URL getIconUrl(IconUrlSize priority) {
                    try {
                        // Only SMALL and LARGE map to an icon; any other size, or a malformed URL,
                        // returns null.
                        switch (priority) {
                            case SMALL:
                                return new URL("http://cdn.vendor.example/demo/advertiser/icon120.png");
                                case LARGE:
                                return new URL("http://cdn.vendor.example/demo/advertiser/icon240.png");
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                
                @Override
                public int getPriority() {
                    return index;
                }
                
                @Override
                public String getLocalizedName() {
                    StringBuffer name = new StringBuffer("App localised name ");
                    for (int j = 0; j < index; j++) {
                        name.append(index);
                    }
                    return name.toString();
                }
                
                @Override
                public String getId() {
                    return "appOffer.id." + index;
                }

                @Override
                public AppOffer.State getState() {
                    // Every offer in one call shares a state, CONNECTED or NOT_CONNECTED, so the
                    // set lands wholly in the grid or wholly in the list.
                    return installed ? State.CONNECTED : State.NOT_CONNECTED;
                }

                @Override
                public JSONObject toJson() {
                    return null;
                }

                @Override
                public String getLocalizedShortName() {
                    StringBuffer name = new StringBuffer("Short ");
                    for (int j = 0; j < index; j++) {
                        name.append(index);
                    }
                    return name.toString();
                }

                @Override
                public String getLocalizedDescription() {
                    return "Description " + index;
                }

                @Override
                public boolean isShowGameWallTitle() {
                    return true;
                }
            };
            testList.add(appOffer);
        }
        return testList;
    }

    @Override
    void showProgressBar() {
        //Nothing to do
    }

    @Override
    void hideProgressBar() {
        //Nothing to do
    }
}
