/*
 * Posts a map of params as a URL-encoded form to a URL and returns a two-entry list: the reply
 * body as UTF-8 text, then the HTTP status code as text. An IOException at any step gives "error:"
 * plus its message and "-1" instead. The second method only delegates to the first.
 */
package com.service.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Calls to the device cloud: the params go as URL-encoded form values in a POST.
 */
public class NetConnection {

	/** Returns the answer's body and its HTTP status code as text ("-1" when none came). */
	public static ArrayList<String> getURLResponseStatic(String url, Map<String, String> params) {
		ArrayList<String> response = new ArrayList<String>();
		try {
			StringBuilder form = new StringBuilder();
			// Each pair becomes key=value, both sides encoded as UTF-8, with '&' between pairs;
			// for example {a: "x y", b: "1"} gives "a=x+y&b=1" (map order). An empty map sends an
			// empty body.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// A connect or read that takes longer than 10 seconds throws a SocketTimeoutException,
			// which is an IOException, so it ends in the "-1" reply.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// Codes of 400 and up are read from the error stream, so the server's error text still
			// comes back beside its code. When that stream is null, the body stays empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buff = new byte[4096];
				// read returns -1 at end of stream, which stops the loop.
				for (int len; (len = in.read(buff)) > 0;) {
					body.write(buff, 0, len);
				}
				in.close();
			}
			connection.disconnect();
			response.add(body.toString("UTF-8"));
			response.add(String.valueOf(code));
		} catch (IOException e) {
			// Nothing was added to the list before this point, so the failure reply is always
			// exactly these two entries.
			response.add("error:" + e.getMessage());
			response.add("-1");
		}
		return response;
	}

	public static ArrayList<String> getURLResponseStatic2(String url, Map<String, String> params) {
		return getURLResponseStatic(url, params);
	}
}
