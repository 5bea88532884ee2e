package com.uzmap.pkg.uzcore;

import android.app.Activity;

/**
 * Stand-in for the APICloud engine's activity, which can't be had here: the activity that holds
 * the engine's web views, and so the context of every module.
 */
public class UZAppActivity extends Activity {
}
