/*
 * Lets JS fetch data from a device over TCP. On a new thread it connects a socket, hands it to
 * TcpClient, which sends a hex-string message and parses the reply into rows, and converts those
 * rows to JSON for the success callback. If the first row's MRW_ID is positive, every row is
 * copied with MRW_ID, SC_ID and data; otherwise only MRW_ID and data. Thrown failures map to error
 * codes: -3 unknown host, -5 socket error, -2 other I/O, -1 JSON, and -4 for anything else.
 */
package com.socket.demo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDemo extends UZModule {

	public ModuleDemo(UZWebView webView) {
		super(webView);
	}

	// 基于Socket方式，获取访问子设备功能
	public void jsmethod_getSocketMsg(final UZModuleContext moduleContext) {
		// These literal defaults apply when JS omits host, port or msg.
		final String host = moduleContext.optString("host", "192.168.2.108");
		final int port = moduleContext.optInt("port", 1234);
		final String msg = moduleContext.optString("msg", "0104000200105006");
		final JSONObject ret = new JSONObject();
		final JSONObject err = new JSONObject();
		final JSONArray arr = new JSONArray();
		// 启动线程，去执行主机的socket连接功能
		new Thread(new Runnable() {

			public void run() {
				try {
					// A failed connect surfaces here. A refused connection is a SocketException
					// and reports -5, and an unresolvable host reports -3.
					Socket socket = new Socket(host, port);
					// An 8-second read timeout does not reach the catches below: TcpClient turns
					// it into a row with MRW_ID "-1", so the call still succeeds with status 1.
					socket.setSoTimeout(8000);
					// 创建TcpClient对象
					TcpClient client = new TcpClient();
					// 使用send方法，向Socket发送消息
					List<Map<String, Object>> reply = client.send(socket, msg);
					// 成功返回执行参数
					ret.put("status", 1);
					// 发送socket完毕，释放连接
					socket.close();
					// 判定数值，如果大于0，说明值正常，为MRW方式
					if (Integer.parseInt(reply.get(0).get("MRW_ID").toString()) > 0) {
						for (int i = 0; i < reply.size(); i++) {
							JSONObject obj = new JSONObject();
							obj.put("MRW_ID", reply.get(i).get("MRW_ID"));
							obj.put("SC_ID", reply.get(i).get("SC_ID"));
							obj.put("data", reply.get(i).get("data"));
							arr.put(obj);
						}
					} else {// 否则为数据通讯异常
						for (int i = 0; i < reply.size(); i++) {
							JSONObject obj = new JSONObject();
							obj.put("MRW_ID", reply.get(i).get("MRW_ID"));
							obj.put("data", reply.get(i).get("data"));
							arr.put(obj);
						}
					}
					// 将参数放到连接集合中，方便JS端访问。
					ret.put("result", arr);
					moduleContext.success(ret, true);
				} catch (UnknownHostException e) {
					try {
						ret.put("status", 0);
						err.put("msg", "未知主机异常");
						err.put("code", "-3");
						moduleContext.error(ret, err, true);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				} catch (SocketException e) {
					try {
						ret.put("status", 0);
						err.put("msg", "Socket连接异常");
						err.put("code", "-5");
						moduleContext.error(ret, err, true);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				} catch (IOException e) {
					try {
						ret.put("status", 0);
						err.put("msg", "IO异常");
						err.put("code", "-2");
						moduleContext.error(ret, err,true);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				} catch (JSONException e) {
					try {
						ret.put("status", 0);
						err.put("msg", "未知异常");
						err.put("code", "-1");
						moduleContext.error(ret, err,true);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				} catch (Exception e) {
					try {
						ret.put("status", 0);
						err.put("msg", "主机连接异常");
						err.put("code", "-4");
						moduleContext.error(ret, err,true);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}).start();

	}
}
