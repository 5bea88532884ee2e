package com.prironia.em;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.prironia.em.wxapi.WXEntryActivity;
import com.prironia.em.wxapi.WXPayEntryActivity;
import com.service.demo.PowerLinkService;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the engine's part, Android's and WeChat's, no more (no test: the normal test run leaves it
 * out). For one call from a page:
 * mvn -q test -Dtest=Example#module -Dmodule=CLASS -Dmethod=NAME -Dparams=JSON [-Dwait=SECONDS]
 * [-Dwifi.ip=THE PHONE'S WI-FI ADDRESS] builds the module on a web view, calls jsmethod_NAME with the params and prints every callback
 * until one ends the call or the wait passes; meanwhile it starts and stops the services the app
 * asks for, and fires the alarms they set when their time comes. For one answer from WeChat:
 * mvn -q test -Dtest=Example#wechat -Danswer=auth|launch|message|request|pay -Dparams=JSON
 * sends the entry activity what WeChat sends (params: code, extMsg, extInfo, errCode) and prints
 * the broadcasts that the app sends and the page's miniToApp callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void module() throws Exception {
		// The module gets a web view on a fully set-up activity, as a page would have in the app.
		UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
		// Without -Dwifi.ip the Wi-Fi connection info is left as Robolectric gives it.
		if (System.getProperty("wifi.ip") != null) {
			WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("wifi.ip")));
			shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		}
		// Any module class can be named, but it needs a public constructor that takes a UZWebView.
		Object module = Class.forName(System.getProperty("module"))
				.getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
		Calls calls = new Calls(System.getProperty("params", "{}"));
		// The method must be public, named jsmethod_ plus -Dmethod, and take one UZModuleContext;
		// Calls is one.
		module.getClass().getMethod("jsmethod_" + System.getProperty("method"),
				com.uzmap.pkg.uzcore.uzmodule.UZModuleContext.class).invoke(module, calls);

		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ServiceController<PowerLinkService> service = null;
		long alarmDue = 0;
		// -Dwait is in seconds and defaults to 30; -Dwait=5 gives a deadline 5000 ms from now.
		long deadline = System.currentTimeMillis() + Long.getLong("wait", 30) * 1000;
		boolean done = false;
		// Ends at the deadline, or once a callback has ended the call and no service is left
		// running. A running service keeps the loop going until it is stopped.
		while (System.currentTimeMillis() < deadline && !(done && service == null)) {
			// A wait of 0 never blocks; the sleep at the bottom paces the loop.
			Calls.Callback callback = calls.next(0);
			// Once a callback has ended the call, done stays true.
			done |= callback != null && callback.done;
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				System.out.println("startService " + started.getComponent().getClassName() + " json_str=" + started.getStringExtra("json_str"));
				// One service instance is kept, so later starts reach it as further start
				// commands, as on Android.
				if (service == null) {
					service = Robolectric.buildService(PowerLinkService.class, started).create();
				}
				service.withIntent(started).startCommand(0, 1);
			}
			Intent stopped = shadowOf(app).getNextStoppedService();
			if (stopped != null) {
				System.out.println("stopService " + stopped.getComponent().getClassName());
				if (service != null) {
					// Cleared so that a later start builds a fresh service.
					service.destroy();
					service = null;
				}
			}
			// Only the next scheduled alarm is watched. An alarmDue of 0 means none is being timed
			// yet.
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			if (alarm != null && alarmDue == 0) {
				// triggerAtTime is taken on the elapsed-realtime clock and moved to wall-clock
				// time. With triggerAtTime 65000 and elapsedRealtime 5000, the alarm is due 60 s
				// from now.
				alarmDue = System.currentTimeMillis() + alarm.triggerAtTime - SystemClock.elapsedRealtime();
				System.out.println("alarm set, due in " + (alarmDue - System.currentTimeMillis()) / 1000 + " s");
			} else if (alarm != null && System.currentTimeMillis() >= alarmDue) {
				System.out.println("alarm fired");
				alarms.fireAlarm(alarm);
				alarmDue = 0;
			}
			// Work posted to the main looper, such as the alarm's, runs only when idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	@Test
	public void wechat() throws Exception {
		JSONObject params = new JSONObject(System.getProperty("params", "{}"));
		String answer = System.getProperty("answer");
		// Every answer goes to WXEntryActivity except the pay answer.
		Class<? extends Activity> entry = WXEntryActivity.class;
		BaseResp resp = null;
		BaseReq req = null;
		if ("auth".equals(answer)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = params.optString("code");
			resp = auth;
		} else if ("launch".equals(answer)) {
			WXLaunchMiniProgram.Resp launch = new WXLaunchMiniProgram.Resp();
			launch.extMsg = params.optString("extMsg");
			resp = launch;
		} else if ("message".equals(answer)) {
			ShowMessageFromWX.Req message = new ShowMessageFromWX.Req();
			// extInfo goes in the extension object's first argument; the second is null.
			message.message = new WXMediaMessage(new WXAppExtendObject(params.optString("extInfo"), (String) null));
			req = message;
		} else if ("request".equals(answer)) {
			req = new LaunchFromWX.Req();
		} else {
			resp = new PayResp();
			entry = WXPayEntryActivity.class;
		}
		// Requests have no errCode. On answers it defaults to 0.
		if (resp != null) {
			resp.errCode = params.optInt("errCode", 0);
		}
		// Set before the activity opens, so that a message request has a page callback to reach.
		UzWx.miniToApp = new Calls("{}");
		Robolectric.buildActivity(entry, WeChat.send(entry, resp, req)).setup();
		// Lists every broadcast sent so far, not only those sent by this entry activity.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("broadcast " + sent.getAction() + " " + sent.getExtras());
		}
	}
}
