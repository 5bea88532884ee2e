/*
 * Sends one request frame over a socket the caller has opened and turns the reply into a list of
 * row maps using the CRC16 helpers. exchange writes the frame, waits, writes it again, reads once
 * and closes the streams. A failure comes back as a single row whose MRW_ID is 0, -1 or -2 and
 * whose data starts with "error:".
 */
package com.service.demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.socket.demo.CRC16;

public class TcpClient {

	private int rcvLen;
	private String rcvMsg;
	private String TAG = "TcpClient";
	private String serverIP = "192.168.2.108";// 服务器的ip地址
	private int serverPort = 1234;// 服务器的端口号
	private boolean isRun = true;
	/**
	 * Shared receive buffer, so two threads must not run exchange on one instance at the same
	 * time.
	 */
	byte buff[] = new byte[4096];

	private String id = "01";
	private String oneNumber = "0002";
	private String numberSize = "0010";
	private String findNumber = "04";

	/**
	 * 关闭连接
	 */
	public void closeSelf() {
		isRun = false;
	}

	/**
	 * 发
	 */
	public List<Map<String, Object>> send(Socket socket, String msg)
			throws IOException {

		return this.exchange(socket, msg);
	}

	public List<Map<String, Object>> exchange(Socket socket, String msg)
			throws IOException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		DataOutputStream printWriter = null;
		InputStream is = null;
		DataInputStream dis = null;
		try {
			printWriter = new DataOutputStream(socket.getOutputStream());

			printWriter.write(CRC16.hexStr2bytes(msg));
			printWriter.flush();
			is = socket.getInputStream();
			dis = new DataInputStream(is);

			// The same frame is written again after a 3-second pause, and only then is the reply
			// read.
			Thread.sleep(3000);
			printWriter.write(CRC16.hexStr2bytes(msg));
			printWriter.flush();

			// A single read returns whatever has arrived, at most 4096 bytes. At end of stream it
			// returns -1, which produces the err2000 row.
			int len = dis.read(buff);

			if (len > 0) {
				byte[] bytes = CRC16.cutOutByte(buff, len);
				String result = CRC16.toStringHex(bytes);

				// Only the first len bytes of the buffer go to the CRC16 helpers, and their list
				// replaces the empty one.
				list = CRC16.returnMsg(result, 2, 2);
			} else {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("MRW_ID", "0");
				row.put("data", "error:" + "err2000");
				list.add(row);
			}

			// Closing a socket's stream closes the socket too, so the caller cannot reuse the
			// socket after this call.
			printWriter.close();
			is.close();
			dis.close();

		} catch (UnknownHostException e) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("MRW_ID", "0");
			row.put("data", "error:" + e.getMessage());
			list.add(row);
			if (printWriter != null) printWriter.close();
			if (is != null) is.close();
			if (dis != null) dis.close();
		} catch (IOException e) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("MRW_ID", "-1");
			row.put("data", "error:" + e.getMessage());
			list.add(row);
			if (printWriter != null) printWriter.close();
			if (is != null) is.close();
			if (dis != null) dis.close();
		} catch (InterruptedException e) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("MRW_ID", "-2");
			row.put("data", "error:" + e.getMessage());
			list.add(row);
			if (printWriter != null) printWriter.close();
			if (is != null) is.close();
			if (dis != null) dis.close();
		}

		return list;

	}
}
