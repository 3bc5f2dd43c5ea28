/*
 * Creates the GameWall in onCreate and forwards every lifecycle call, new intent and back press to
 * it. A static instance field lets static code such as hideMenu reach the window.
 */
package com.talriro.puppetpunch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cybeto.gamewall.GameWall;

/**
 * The game's launcher activity: hands its context to ParseController and holds the offers wall,
 * with one BeeHelper as the wall's availability listener and reward receiver.
 */
public class pabAndroid extends ParseController {
	private static pabAndroid instance;

	public GameWall gameWall;

	public static pabAndroid getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before anything that may call getInstance or hideMenu, including the hideMenu call
		// below.
		instance = this;
		GameContext(this);
		BeeHelper beeHelper = new BeeHelper();
		gameWall = new GameWall(this, beeHelper, beeHelper, "YOUR_BEE7_API_KEY", "YOUR_BEE7_VENDOR_ID", true);
		hideMenu();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		gameWall.resume();
	}

	@Override
	protected void onPause()
	{
		// The wall pauses, and later is destroyed, before the activity's own teardown runs.
		gameWall.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		gameWall.destroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		gameWall.onNewIntent(intent);
	}

	@Override
	public void onBackPressed()
	{
		// Back goes on to the activity only when the wall is not shown.
		if (!gameWall.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the system bars again, as after a dialog.
	 */
	public static void hideMenu()
	{
		// Reads the static instance, so it needs onCreate to have run. IMMERSIVE_STICKY lets the
		// bars reappear briefly on a swipe and then hide again.
		instance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
