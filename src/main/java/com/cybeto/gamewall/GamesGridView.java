/*
 * A grid of installed offers backed by its own GamesAdapter, refilled whole on each update and
 * measured at full height for the enclosing scroll view.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.List;

/**
 * The installed games.
 */
public class GamesGridView extends GridView {
    private final GamesAdapter mAdapter;

    public GamesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new GamesAdapter(context);
        setAdapter(mAdapter);
    }

    /**
     * Replaces every item; an empty list empties the grid.
     */
    public void updateView(List<AppOffer> appOffers) {
        mAdapter.clear();
        mAdapter.addAll(appOffers);
    }

    // All rows take their height, as the wall's scroll view scrolls them.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its size in 30 bits, so Integer.MAX_VALUE shifted right by 2 is the
        // largest height AT_MOST can carry.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
