package com.cybeto.sdk.publisher.appoffer;

import org.json.JSONObject;

import java.net.URL;

/** Stand-in for the offers SDK: one game offered on the wall. */
public interface AppOffer {
    enum IconUrlSize {
        SMALL, LARGE
    }

    /** CONNECTED: installed and known to the SDK; the others are not installed yet. */
    enum State {
        NOT_CONNECTED, NOT_CONNECTED_PENDING_INSTALL, CONNECTED
    }

    String getId();

    int getPriority();

    State getState();

    String getLocalizedName();

    String getLocalizedShortName();

    String getLocalizedDescription();

    URL getIconUrl(IconUrlSize size);

    boolean isShowGameWallTitle();

    JSONObject toJson();
}
