package com.prironia.em;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;

/** What WeChat sends the app: an answer or a request, to one of its entry activities. */
public class WeChat {

	public static Intent send(Class<?> entryActivity, BaseResp resp, BaseReq req) {
		Context app = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		// An answer wins when both are given. Otherwise req is used.
		if (resp != null) {
			resp.toBundle(bundle);
		} else {
			req.toBundle(bundle);
		}
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entryActivity.getName();
		args.bundle = bundle;
		args.content = "weixin://sendresp?appid=wx_em_app";
		// Under Robolectric this only records the activity start, which is read back below.
		MMessageActV2.send(app, args);
		// WeChat marks its intents with this token
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
	}
}
