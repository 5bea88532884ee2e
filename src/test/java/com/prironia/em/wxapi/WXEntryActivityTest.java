/*
 * Feeds the WeChat entry activities what WeChat would send, by way of WeChat.send. Answers must be
 * relayed as exactly one app broadcast with their fields. A mini-program message must reach the
 * page's miniToApp callback. The activity must finish either way. Robolectric gives each test a
 * new application, so the broadcast list starts empty in each.
 */
package com.prironia.em.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prironia.em.Calls;
import com.prironia.em.WeChat;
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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private static Activity open(Class<? extends Activity> entry, BaseResp resp, BaseReq req) {
		// setup runs onCreate, where the activity handles the intent.
		return Robolectric.buildActivity(entry, WeChat.send(entry, resp, req)).setup().get();
	}

	private static Intent lastBroadcast(String action) {
		// Asserts that exactly one broadcast has been sent so far and that it has this action,
		// then returns it.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(action, sent.get(0).getAction());
		return sent.get(0);
	}

	@Test
	public void anAuthAnswerIsRelayedWithItsCode() {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "auth-code-1";
		Activity entry = open(WXEntryActivity.class, resp, null);
		Intent relayed = lastBroadcast("com.prironia.em.weixinshare");
		// The default of 99 makes a missing extra fail the check rather than read as 0.
		assertEquals(0, relayed.getIntExtra("errCode", 99));
		// type carries the answer's kind: 1 here, and 19 for the mini-program launch below.
		assertEquals(1, relayed.getIntExtra("type", 0));
		assertEquals("auth-code-1", relayed.getStringExtra("code"));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void aMiniProgramLaunchAnswerIsRelayedWithItsExtMsg() {
		WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
		resp.extMsg = "{\"order\":7}";
		open(WXEntryActivity.class, resp, null);
		Intent relayed = lastBroadcast("com.prironia.em.weixinshare");
		assertEquals(19, relayed.getIntExtra("type", 0));
		assertEquals("{\"order\":7}", relayed.getStringExtra("extMsg"));
	}

	@Test
	public void aMiniProgramMessageReachesThePageAndOtherRequestsDoNot() throws Exception {
		Calls miniToApp = new Calls("{}");
		// miniToApp is static. It is set here and set back to null at the end so that other tests
		// don't see this callback.
		UzWx.miniToApp = miniToApp;
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(new WXAppExtendObject("page=home", (String) null));
		Activity entry = open(WXEntryActivity.class, null, req);
		Calls.Callback callback = miniToApp.next(0);
		assertEquals("{\"app_params\":\"page=home\"}", callback.ret.toString());
		// The callback isn't done, so the page's callback stays open for later messages.
		assertFalse(callback.done);
		assertTrue(entry.isFinishing());

		// A LaunchFromWX request reaches the activity but gives the page no callback.
		open(WXEntryActivity.class, null, new LaunchFromWX.Req());
		assertNull(miniToApp.next(0));
		UzWx.miniToApp = null;
	}

	@Test
	public void aPayAnswerIsRelayedWithItsErrCode() {
		PayResp resp = new PayResp();
		// ERR_USER_CANCEL is -2; it must come through unchanged.
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Activity entry = open(WXPayEntryActivity.class, resp, null);
		assertEquals(-2, lastBroadcast("com.prironia.em.weixinpay").getIntExtra("errCode", 0));
		assertTrue(entry.isFinishing());
		// The pay entry also finishes on a request, not only on an answer.
		assertTrue(open(WXPayEntryActivity.class, null, new LaunchFromWX.Req()).isFinishing());
	}
}
