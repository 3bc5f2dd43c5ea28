package com.cybeto.sdk.publisher.appoffer;

import java.util.List;

/** Stand-in for the offers SDK: the offers added, removed and changed by one update. */
public class AppOffersModelEvent {
    private final List<AppOffer> mAdded;
    private final List<AppOffer> mRemoved;
    private final List<AppOffer> mChanged;

    public AppOffersModelEvent(List<AppOffer> added, List<AppOffer> removed, List<AppOffer> changed) {
        mAdded = added;
        mRemoved = removed;
        mChanged = changed;
    }

    public List<AppOffer> getAddedAppOffers() {
        return mAdded;
    }

    public List<AppOffer> getRemovedAppOffers() {
        return mRemoved;
    }

    public List<AppOffer> getChangedAppOffers() {
        return mChanged;
    }
}
