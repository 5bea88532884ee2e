/*
 * Runs ModuleDemo.jsmethod_getSocketMsg under Robolectric, with a Calls object carrying the page's
 * parameters, and reads the answer that call.next returns. One test runs against a local
 * ModbusDevice holding known registers and checks the status and every result row. The other runs
 * against a port where nothing listens and checks the error code.
 */
package com.socket.demo;

import static org.junit.Assert.assertEquals;

import com.prironia.em.Calls;
import com.prironia.em.stubs.ModbusDevice;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleDemoTest {

	private final ModuleDemo module = new ModuleDemo(new UZWebView(Robolectric.buildActivity(UZAppActivity.class).setup().get()));

	@Test
	public void getSocketMsgAnswersEveryRegisterTheDeviceHolds() throws Exception {
		int[] registers = new int[25];
		for (int i = 0; i < registers.length; i++) {
			registers[i] = 1000 * i + 7;
		}
		// The request 01040002001711c4 asks for 0x17 = 23 registers from address 2, which covers
		// registers 2 to 24, exactly the 25 held. Register 2 is set to 4 so that it comes back as
		// the device type 0004 in the first row.
		registers[2] = 4;
		try (ModbusDevice device = new ModbusDevice("127.0.0.1", 15020, registers)) {
			Calls call = new Calls("{host:'127.0.0.1',port:15020,msg:'01040002001711c4'}");
			module.jsmethod_getSocketMsg(call);
			Calls.Callback answer = call.next(20);
			assertEquals(1, answer.ret.getInt("status"));
			JSONArray result = answer.ret.getJSONArray("result");
			assertEquals(23, result.length());
			assertEquals("{\"MRW_ID\":\"1\",\"SC_ID\":\"80101\",\"data\":\"0004\"}", result.getJSONObject(0).toString());
			String[] codes = { "80108", "80109", "80110", "80111", "80112", "80113", "80114", "80115", "80116", "80117",
					"80118", "80132", "80133", "80134", "80135", "80136", "80137", "80138", "80139", "80140", "80147", "80148" };
			for (int i = 1; i < 23; i++) {
				JSONObject row = result.getJSONObject(i);
				assertEquals(String.valueOf(i + 1), row.getString("MRW_ID"));
				assertEquals(codes[i - 1], row.getString("SC_ID"));
				// Rows after the first carry the register value in decimal. For example, row 1
				// shows registers[3] = 3007.
				assertEquals(String.valueOf(registers[2 + i]), row.getString("data"));
			}
		}
	}

	@Test
	public void getSocketMsgToAPortWithNothingListeningGivesMinus5() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, and closing the socket before the call leaves
		// nothing listening there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Calls call = new Calls("{host:'127.0.0.1',port:" + port + "}");
		module.jsmethod_getSocketMsg(call);
		Calls.Callback answer = call.next(20);
		assertEquals(0, answer.ret.getInt("status"));
		// A failed connection comes back as status 0 in ret, with err.code "-5".
		assertEquals("-5", answer.err.getString("code"));
	}
}
