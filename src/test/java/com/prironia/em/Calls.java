package com.prironia.em;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** One call of a module method from the page: its params, and the callbacks it gets, in order. */
public class Calls extends UZModuleContext {

	/**
	 * ret and err are copies. err is null when the module gave none, and done is true on the
	 * callback that ends the call.
	 */
	public static class Callback {
		public final JSONObject ret;
		public final JSONObject err;
		public final boolean done;

		Callback(JSONObject ret, JSONObject err, boolean done) {
			this.ret = ret;
			this.err = err;
			this.done = done;
		}
	}

	/**
	 * A thread-safe queue, so callbacks from any thread are kept in their order for next.
	 */
	private final BlockingQueue<Callback> callbacks = new LinkedBlockingQueue<Callback>();

	public Calls(String params) throws JSONException {
		super(new JSONObject(params));
	}

	@Override
	protected void callback(JSONObject ret, JSONObject err, boolean done) {
		// The base class still gets every callback first.
		super.callback(ret, err, done);
		try {
			// the module goes on changing its objects: keep them as they were at the callback
			callbacks.add(new Callback(new JSONObject(ret.toString()),
					err == null ? null : new JSONObject(err.toString()), done));
		} catch (JSONException e) {
			// callback cannot throw the checked JSONException.
			throw new IllegalStateException(e);
		}
	}

	/** The next callback, or null when none came within the given seconds. */
	public Callback next(long seconds) throws InterruptedException {
		// With 0 seconds, only a callback that has already come is returned.
		return callbacks.poll(seconds, TimeUnit.SECONDS);
	}
}
