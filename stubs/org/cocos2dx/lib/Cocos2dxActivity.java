package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity, which hosts the game's C++ side and its GL view.
 * There is no engine here: a plain Activity.
 */
public class Cocos2dxActivity extends Activity {
}
