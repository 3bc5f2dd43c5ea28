/*
 * Renders each AppOffer as a white TextView holding the offer's name, with its icon above it. The
 * icon bytes come from AssetsManager and are decoded at the density named by a string resource.
 */
package com.cybeto.gamewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cybeto.gamewall.assets.AssetsManager;
import com.cybeto.gamewall.assets.UnscaledBitmapLoader;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

/**
 * Items of the games list and grid: each shows the offer's localized name under its icon.
 */
class GamesAdapter extends ArrayAdapter<AppOffer> {

    GamesAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only when it is a TextView; any other view is replaced with a
        // new one.
        TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        AppOffer appOffer = getItem(position);
        item.setText(appOffer.getLocalizedName());
        item.setTextColor(Color.WHITE);

        AssetsManager assets = AssetsManager.getInstance();
        byte[] icon = assets.getCachedBitmap(getContext(), appOffer.getIconUrl(GameWallLogic.mIconUrlSize));
        // An unknown or misspelled density name falls back to MDPI, so icons are then scaled as if
        // made for 160 dpi.
        UnscaledBitmapLoader.ScreenDPI sourceDPI = UnscaledBitmapLoader.ScreenDPI.parseDensity(getContext().getString(R.string.bee7_gamewallSourceIconDPI));
        Bitmap bm = assets.makeBitmap(icon, getContext(), sourceDPI.getDensity());
        // A null bitmap, from a missing URL or a failed read or decode, leaves the row with text
        // only; otherwise the icon sits on top.
        item.setCompoundDrawablesWithIntrinsicBounds(null, bm == null ? null : new BitmapDrawable(getContext().getResources(), bm), null, null);
        return item;
    }
}
