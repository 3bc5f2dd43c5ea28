/*
 * Keeps the full offer list and shows a prefix of it through its own GamesAdapter, so the cap can
 * be lifted later without asking for the offers again.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The games not installed yet. Each update shows the first GAMES_LIMIT of them;
 * loadMoreGames() shows them all.
 */
public class GamesListView extends ListView {
    static final int GAMES_LIMIT = 3;

    private final GamesAdapter mAdapter;
    private List<AppOffer> mGames = new ArrayList<AppOffer>();

    public GamesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new GamesAdapter(context);
        setAdapter(mAdapter);
    }

    public void updateView(List<AppOffer> appOffers) {
        // Keeps the caller's list itself. With 5 offers the list shows 3, with 2 it shows 2, and
        // with none it is empty.
        mGames = appOffers;
        showGames(Math.min(GAMES_LIMIT, mGames.size()));
    }

    public void loadMoreGames() {
        showGames(mGames.size());
    }

    /**
     * count must lie between 0 and mGames.size(), which both callers keep, or subList throws.
     */
    private void showGames(int count) {
        mAdapter.clear();
        mAdapter.addAll(mGames.subList(0, count));
    }

    // All rows take their height, as the wall's scroll view scrolls them.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same bound as the grid: the largest size a MeasureSpec can hold.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
