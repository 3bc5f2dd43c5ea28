package com.cybeto.sdk.publisher.appoffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the offers SDK's model: holds only the offers a caller gives it with setAppOffers,
 * ordered by ascending priority, and tells its listeners what each update added, removed or
 * changed.
 */
public class AppOffersModel {
    public enum AppOffersState {
        NOT_CONNECTED_AND_PENDING_INSTALL, CONNECTED_ONLY
    }

    private final List<AppOffer> mAppOffers = new ArrayList<AppOffer>();
    private final Set<AppOffersModelListener> mListeners = new CopyOnWriteArraySet<AppOffersModelListener>();

    public void addAppOffersModelListener(AppOffersModelListener listener) {
        mListeners.add(listener);
    }

    public void removeAppOffersModelListener(AppOffersModelListener listener) {
        mListeners.remove(listener);
    }

    public boolean hasAnyAppOffers() {
        return !mAppOffers.isEmpty();
    }

    public List<AppOffer> getCurrentOrderedAppOffers(AppOffersState state) {
        List<AppOffer> result = new ArrayList<AppOffer>();
        for (AppOffer offer : mAppOffers) {
            if ((offer.getState() == AppOffer.State.CONNECTED) == (state == AppOffersState.CONNECTED_ONLY)) {
                result.add(offer);
            }
        }
        Collections.sort(result, new Comparator<AppOffer>() {
            public int compare(AppOffer a, AppOffer b) {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
        return result;
    }

    /** Replaces the offers; an offer with a known id but another state or priority has changed. */
    public void setAppOffers(List<AppOffer> appOffers) {
        Map<String, AppOffer> before = new LinkedHashMap<String, AppOffer>();
        for (AppOffer offer : mAppOffers) {
            before.put(offer.getId(), offer);
        }
        List<AppOffer> added = new ArrayList<AppOffer>();
        List<AppOffer> changed = new ArrayList<AppOffer>();
        for (AppOffer offer : appOffers) {
            AppOffer old = before.remove(offer.getId());
            if (old == null) {
                added.add(offer);
            } else if (old.getState() != offer.getState() || old.getPriority() != offer.getPriority()) {
                changed.add(offer);
            }
        }
        List<AppOffer> removed = new ArrayList<AppOffer>(before.values());
        mAppOffers.clear();
        mAppOffers.addAll(appOffers);
        if (!added.isEmpty() || !removed.isEmpty() || !changed.isEmpty()) {
            AppOffersModelEvent event = new AppOffersModelEvent(added, removed, changed);
            for (AppOffersModelListener listener : mListeners) {
                listener.onAppOffersChange(event);
            }
        }
    }
}
