/*
 * Exposes two script-callable methods that start and stop PowerLinkService and answer the caller
 * through its UZModuleContext. init passes the caller's data object to the service as a JSON
 * string extra, and close stops the service. Both methods reply with status 1 on success, or with
 * status 0 and code -1 on failure.
 */
package com.service.demo;

import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDemo extends UZModule {

	private Intent service = null;

	public ModuleDemo(UZWebView webView) {
		super(webView);
	}

	/**
	 * The "data" object is passed to the service as a string extra; if "data" is absent, the call
	 * answers an error and the service is not started.
	 */
	public void jsmethod_init(final UZModuleContext moduleContext) {
		JSONObject data = moduleContext.optJSONObject("data");
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			if (data == null) {
				// Throwing here sends a missing data object into the same error reply as a JSON
				// failure.
				throw new JSONException("no data");
			}
			service = new Intent(getContext(), PowerLinkService.class);
			service.putExtra("json_str", data.toString());
			mContext.startService(service);// 启动Service
			ret.put("status", 1);
			moduleContext.success(ret, true);
		} catch (JSONException e) {
			try {
				ret.put("status", 0);
				err.put("msg", "未知异常");
				err.put("code", "-1");
				moduleContext.error(ret, err, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	public void jsmethod_close(final UZModuleContext moduleContext) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			// stopService finds the service by its component, so a fresh intent for the same class
			// stops the instance that init started.
			service = new Intent(getContext(), PowerLinkService.class);
			mContext.stopService(service);
			ret.put("status", 1);
			moduleContext.success(ret, true);
		} catch (JSONException e) {
			try {
				ret.put("status", 0);
				err.put("msg", "未知异常");
				err.put("code", "-1");
				moduleContext.error(ret, err, true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
}
