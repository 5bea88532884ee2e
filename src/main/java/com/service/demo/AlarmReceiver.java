/*
 * Forwards each broadcast it receives as a start request for PowerLinkService, copying the
 * json_str extra across unchanged, null included.
 */
package com.service.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i2 = new Intent(context, PowerLinkService.class);
		i2.putExtra("json_str", intent.getStringExtra("json_str"));
		context.startService(i2); // 启动Service
	}
}
