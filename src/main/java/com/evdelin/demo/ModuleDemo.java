/*
 * Gives the JS side SNMP reads and an SNMP write. Each method reads its parameters from the module
 * context on the calling thread, then starts a new thread that calls SnmpUtil and answers through
 * the context's success or error callback. A success carries "status" 1 and "result". An error
 * carries "status" 0 and an err object whose "code" is -5 for SnmpUtil's "error" string and -1 for
 * "unknown" or a JSON failure. setSnmp sends no callback.
 */
package com.evdelin.demo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDemo extends UZModule {

	public ModuleDemo(UZWebView webView) {
		super(webView);
	}

	// snmp-get方式，接收OID单个参数标示位
	public void jsmethod_getSnmp(final UZModuleContext moduleContext) {
		// Missing "ip" or "oid" keys fall back to the literal defaults given here.
		final String ip = moduleContext.optString("ip", "192.168.1.100");
		final String oid = moduleContext.optString("oid",
				"1.3.6.1.2.1.1.5.0");
		// ret and err are filled on the worker thread and handed to one callback, success or
		// error.
		final JSONObject ret = new JSONObject();
		final JSONObject err = new JSONObject();
		// 启动线程，去访问子设备的返回值
		new Thread(new Runnable() {

			public void run() {
				// getSnmp blocks through SNMP retries and timeouts, which is why it runs on the
				// new thread and not the caller's.
				String rs = SnmpUtil.getSnmp(ip, oid);
				try {
					// 如果返回值不为error，unknown，则表示正确，通知JS端的返回值。
					if (!rs.equals("error") && !rs.equals("unknown")) {
						ret.put("status", 1);
						ret.put("result", rs);
						moduleContext.success(ret, true);
					} else {
						// 表示未知异常或主机异常，均需要进行返回
						if (rs.equals("error")) {
							ret.put("status", 0);
							err.put("msg", "网络异常");
							err.put("code", "-5");
						} else if (rs.equals("unknown")) {
							ret.put("status", 0);
							err.put("msg", "未知异常");
							err.put("code", "-1");
						}
						// rs can only be "error" or "unknown" here, so err always holds msg and
						// code before it is sent.
						moduleContext.error(ret, err, true);
					}
				} catch (JSONException e) {
					// A failed put is reported as an "unknown" error; if that report fails too, JS
					// receives no callback.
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
		}).start();

	}
	
	
	// snmp-gets方式，接收OID集合参数标示位
		public void jsmethod_getSnmps(final UZModuleContext moduleContext) {
			final String ip = moduleContext.optString("ip", "192.168.1.100");
			// optJSONArray gives null when "oids" is absent or not an array; the call then reports -1.
			final JSONArray oids = moduleContext.optJSONArray("oids");
			final JSONObject ret = new JSONObject();
			final JSONObject err = new JSONObject();
			// arr holds one entry per OID, in input order, each echoing oid and oidshort with the
			// fetched data.
			final JSONArray arr = new JSONArray();
			// 启动线程，去访问子设备的返回值
			new Thread(new Runnable() {
				public void run() {
					try {
						boolean failed = false;
						if (oids == null) {
							throw new JSONException("no oids");
						}
						int length = oids.length();
						for (int i = 0; i < length; i++) {
							// Each element must be an object with string "oid" and "oidshort"
							// fields, or a JSONException ends the call with code -1.
							JSONObject oj = oids.getJSONObject(i);
							String oid = oj.getString("oid");
							String oidshort = oj.getString("oidshort");
							// OIDs are fetched one after another, and each getSnmp call opens and
							// closes its own SNMP session.
							String rs = SnmpUtil.getSnmp(ip, oid);
							if (rs.equals("error") || rs.equals("unknown")) {
								// 表示未知异常或主机异常，均需要进行返回
								if (rs.equals("error")) {
									ret.put("status", 0);
									err.put("msg", "网络异常");
									err.put("code", "-5");
								} else if (rs.equals("unknown")) {
									ret.put("status", 0);
									err.put("msg", "未知异常");
									err.put("code", "-1");
								}
								failed = true;
								// The first failing OID stops the loop, and the error callback
								// carries no partial results; with three OIDs where the second
								// fails, the third is never queried.
								break;
							}
							JSONObject obj = new JSONObject();
							obj.put("oid", oid);
							obj.put("oidshort", oidshort);
							obj.put("data", rs);
							arr.put(obj);
						}

						// 如果返回值不为error，unknown，则表示正确，通知JS端的返回值。
						if (failed) {
							moduleContext.error(ret, err, true);
						}else {
							ret.put("status", 1);
							ret.put("result", arr);
							moduleContext.success(ret, true);
						}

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
			}).start();

		}

		/**
		 * Sets the value on a worker thread and sends no callback; the boolean from setSnmp is
		 * dropped.
		 */
		public void jsmethod_setSnmp(final UZModuleContext moduleContext) {
			final String ip = moduleContext.optString("ip");
			final String oid = moduleContext.optString("oid");
			final String datatype = moduleContext.optString("datatype");
			// The value is read from the key "datavlue", so JS must send that exact key.
			final String datavalue = moduleContext.optString("datavlue");
			new Thread(new Runnable() {
				public void run() {
					// A datavalue that won't parse is caught inside setSnmp and only yields false.
					SnmpUtil.setSnmp(ip, oid, datatype, datavalue);
				}
			}).start();
		}

}
