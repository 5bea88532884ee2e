/*
 * Receives payment results from the WX open SDK and passes them on inside the app. onCreate and
 * onNewIntent hand intents to the API. onResp logs the result and broadcasts its errCode with the
 * action package name plus ".weixinpay". Each callback closes the activity.
 */
package com.prironia.em.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWxPay.Util;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI mWxApi;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String appId= Util.getAppId(getApplicationContext());

		// Uses the module's own Util for the app id, which must match the id the payment was
		// started with.
		mWxApi = WXAPIFactory.createWXAPI(this, appId);
		mWxApi.handleIntent(getIntent(),this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mWxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		// Requests are not handled; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.e ("wxPay",String.valueOf(baseResp.errCode));
		Log.e ("wxPay",String.valueOf(baseResp.errStr));

		Intent intent = new Intent();
		// Only errCode is forwarded; errStr is logged above but not broadcast.
		intent.putExtra("errCode", baseResp.errCode);
		intent.setAction(getPackageName() + ".weixinpay");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		finish();
	}


}
