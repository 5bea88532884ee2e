package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Stand-in for the APICloud engine's WeChat module, which can't be had here: miniToApp is the
 * page's callback that waits for messages from a WeChat mini program.
 */
public class UzWx {

	public static UZModuleContext miniToApp;
}
