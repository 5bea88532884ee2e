package com.prironia.em;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.service.demo.PowerLinkService;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the engine's part, and Android's, for one call from a page, no more (no test: the normal
 * test run leaves it out). Run as
 * mvn -q test -Dtest=Example -Dmodule=CLASS -Dmethod=NAME -Dparams=JSON [-Dwait=SECONDS]
 * It builds the module on a web view, calls jsmethod_NAME with the params and prints every
 * callback until one ends the call or the wait passes; meanwhile it starts and stops the services
 * the app asks for, and fires the alarms they set when their time comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
		Object module = Class.forName(System.getProperty("module"))
				.getConstructor(UZWebView.class).newInstance(new UZWebView(activity));
		Calls calls = new Calls(System.getProperty("params", "{}"));
		module.getClass().getMethod("jsmethod_" + System.getProperty("method"),
				com.uzmap.pkg.uzcore.uzmodule.UZModuleContext.class).invoke(module, calls);

		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ServiceController<PowerLinkService> service = null;
		long alarmDue = 0;
		long deadline = System.currentTimeMillis() + Long.getLong("wait", 30) * 1000;
		boolean done = false;
		while (System.currentTimeMillis() < deadline && !(done && service == null)) {
			Calls.Callback callback = calls.next(0);
			done |= callback != null && callback.done;
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				System.out.println("startService " + started.getComponent().getClassName() + " json_str=" + started.getStringExtra("json_str"));
				if (service == null) {
					service = Robolectric.buildService(PowerLinkService.class, started).create();
				}
				service.withIntent(started).startCommand(0, 1);
			}
			Intent stopped = shadowOf(app).getNextStoppedService();
			if (stopped != null) {
				System.out.println("stopService " + stopped.getComponent().getClassName());
				if (service != null) {
					service.destroy();
					service = null;
				}
			}
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			if (alarm != null && alarmDue == 0) {
				alarmDue = System.currentTimeMillis() + alarm.triggerAtTime - SystemClock.elapsedRealtime();
				System.out.println("alarm set, due in " + (alarmDue - System.currentTimeMillis()) / 1000 + " s");
			} else if (alarm != null && System.currentTimeMillis() >= alarmDue) {
				System.out.println("alarm fired");
				alarms.fireAlarm(alarm);
				alarmDue = 0;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
