package com.prironia.em.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the device cloud, which can't be had here: an HTTPS server holding devices
 * (dpid, dpClientId, DP_CONNECT_TYPE). POST /device/getDevice (uid, token, dpClientId) answers
 * {"tag":"S","device":{...}} for a device it holds, {"tag":"F"} otherwise;
 * /device/putDeviceRunModel (uid, token, dpid, runmodel) stores runmodel as that device's
 * DP_CONNECT_TYPE. The app's URL stays: point the JVM at PORT as its HTTPS proxy
 * (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT); each CONNECT reaches this server. Its
 * key is the JVM's javax.net.ssl.keyStore (the build makes target/cloud.p12, which the tests
 * trust). Run alone: DeviceCloud PORT DPID:DPCLIENTID:DP_CONNECT_TYPE ...
 */
public class DeviceCloud implements Closeable {

	private final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();
	private final HttpsServer server;
	private final ServerSocket proxy;

	public DeviceCloud(int port, String... devices) throws Exception {
		for (String device : devices) {
			String[] fields = device.split(":");
			this.devices.put(fields[0], new JSONObject().put("dpid", fields[0]).put("dpClientId", fields[1])
					.put("DP_CONNECT_TYPE", fields[2]));
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/device/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::tunnel).start();
	}

	/** Answers each proxy CONNECT and joins that connection to the HTTPS server. */
	private void tunnel() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				// the CONNECT request ends with an empty line
				for (int tail = 0, b; tail != 0x0d0a0d0a && (b = in.read()) >= 0;) {
					tail = tail << 8 | b;
				}
				// Every CONNECT gets 200 and reaches this server whatever host it names, unlike a
				// real HTTPS proxy, which tunnels to the host asked for.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				Socket cloud = new Socket("127.0.0.1", server.getAddress().getPort());
				pipe(in, cloud);
				pipe(cloud.getInputStream(), client);
			} catch (IOException closed) {
			}
		}
	}

	private static void pipe(InputStream in, Socket to) {
		new Thread(() -> {
			try (Socket out = to) {
				in.transferTo(out.getOutputStream());
			} catch (IOException closed) {
			}
		}).start();
	}

	/** A device's DP_CONNECT_TYPE by its dpid, or null. */
	public String connectType(String dpid) {
		JSONObject device = devices.get(dpid);
		return device == null ? null : device.optString("DP_CONNECT_TYPE");
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange.getRequestBody());
		JSONObject answer = new JSONObject();
		try {
			answer.put("tag", "F");
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/getDevice")) {
				for (JSONObject device : devices.values()) {
					if (device.getString("dpClientId").equals(params.get("dpClientId"))) {
						answer.put("tag", "S").put("device", device);
					}
				}
			} else if (path.endsWith("/putDeviceRunModel") && devices.containsKey(params.get("dpid"))) {
				devices.get(params.get("dpid")).put("DP_CONNECT_TYPE", params.get("runmodel"));
				answer.put("tag", "S");
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		System.out.println("cloud " + exchange.getRequestURI() + " " + params + " -> " + answer);
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
			if (pair.contains("=")) {
				params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}
		return params;
	}

	@Override
	public void close() throws IOException {
		proxy.close();
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		String[] devices = new String[args.length - 1];
		System.arraycopy(args, 1, devices, 0, devices.length);
		new DeviceCloud(Integer.parseInt(args[0]), devices);
		System.out.println("device cloud on 127.0.0.1:" + args[0] + " holding " + devices.length + " devices");
	}
}
