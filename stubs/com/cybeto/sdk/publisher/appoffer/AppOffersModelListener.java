package com.cybeto.sdk.publisher.appoffer;

/** Stand-in for the offers SDK: told what changed in the offers model. */
public interface AppOffersModelListener {
    void onAppOffersChange(AppOffersModelEvent event);
}
