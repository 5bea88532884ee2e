package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's module call context, which can't be had here: it holds the
 * JSON params that the page's JavaScript passed to the module method, and hands each answer on as
 * the engine hands it to the page's callback(ret, err); done false keeps that callback for more.
 */
public class UZModuleContext {

	private final JSONObject params;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String fallback) {
		return params.optString(name, fallback);
	}

	public int optInt(String name, int fallback) {
		return params.optInt(name, fallback);
	}

	public JSONArray optJSONArray(String name) {
		return params.optJSONArray(name);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public void success(JSONObject ret, boolean done) {
		callback(ret, null, done);
	}

	public void error(JSONObject ret, JSONObject err, boolean done) {
		callback(ret, err, done);
	}

	/** The page's callback: printed here, as the page would get it. */
	protected void callback(JSONObject ret, JSONObject err, boolean done) {
		System.out.println("callback ret=" + ret + " err=" + err + " done=" + done);
	}
}
