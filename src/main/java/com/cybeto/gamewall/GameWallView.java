/*
 * Wraps the inflated gamewall layout and looks up its list, grid and scroll view by id on each
 * call, so a caller can wire one click listener into both offer views through init.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Root of the gamewall layout: a header with the close button above a scroll view holding the
 * games list (not installed) and the games grid (installed).
 */
public class GameWallView extends LinearLayout {

    public GameWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the children already inflated, since findViewById returns null otherwise and the
     * setter would throw. The same listener serves both views, so it must tell them apart by the
     * AdapterView it receives.
     */
    public void init(AdapterView.OnItemClickListener gameItemListener) {
        getGamesListView().setOnItemClickListener(gameItemListener);
        getGamesGridView().setOnItemClickListener(gameItemListener);
    }

    public GamesListView getGamesListView() {
        return findViewById(R.id.gamewallGamesList);
    }

    public GamesGridView getGamesGridView() {
        return findViewById(R.id.gamewallGamesGrid);
    }

    public ScrollView getGamesScrollView() {
        return findViewById(R.id.gamewallScroll);
    }
}
