/*
 * Checks jsmethod_init and jsmethod_close. init must answer status 1 and start PowerLinkService
 * with the page's data as its json_str extra, and close must answer status 1 and stop it.
 * Robolectric only records these starts and stops, so the service itself never runs here.
 */
package com.service.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.prironia.em.Calls;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleDemoTest {

	@Test
	public void initStartsPollingWithTheDataAndCloseStopsIt() throws Exception {
		ModuleDemo module = new ModuleDemo(new UZWebView(Robolectric.buildActivity(UZAppActivity.class).setup().get()));
		Application app = RuntimeEnvironment.getApplication();
		JSONObject data = new JSONObject("{db_path:'/data/em',uid:'u1',token:'t1'}");

		// The params hold the data under "data". The extra must equal data.toString(), the same
		// object's text.
		Calls init = new Calls(new JSONObject().put("data", data).toString());
		module.jsmethod_init(init);
		// next(0) doesn't wait, so init must have answered before it returned.
		Calls.Callback answer = init.next(0);
		assertEquals(1, answer.ret.getInt("status"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PowerLinkService.class.getName(), started.getComponent().getClassName());
		assertEquals(data.toString(), started.getStringExtra("json_str"));

		Calls close = new Calls("{}");
		module.jsmethod_close(close);
		assertEquals(1, close.next(0).ret.getInt("status"));
		assertEquals(PowerLinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
