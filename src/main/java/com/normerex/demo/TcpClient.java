/*
 * Sends one hex-encoded command over a socket the caller has already connected, and parses the
 * reply. exchange writes the bytes, waits three seconds, writes them again, and then does a single
 * read into a 4096-byte buffer. The reply is turned back into hex and split into maps by
 * CRC16.returnMsg. Failures come back as a one-element list whose MRW_ID is "0", "-1" or "-2" and
 * whose data starts with "error:", so callers can always read element 0.
 */
package com.normerex.demo;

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
	private  String TAG = "TcpClient";
	private String serverIP = "192.168.2.108";// 服务器IP
	private int serverPort = 1234;
	private boolean isRun = true;
	private int rcvLen;
	private String rcvMsg;
	/**
	 * Shared by every call on the same instance, and holds at most 4096 reply bytes.
	 */
	byte[] buff = new byte[4096];
	private String id = "01";
	private String oneNumber = "0002";
	private String numberSize = "0010";
	private String findNumber = "04";
	

	/**
	 * 清除运行标志
	 */
	public void closeSelf(){
		isRun = false;
	}
			 
	
	public List<Map<String,Object>> send(Socket sco, String msg) throws IOException {
		return exchange(sco,msg);
	}

	public List<Map<String,Object>> exchange( Socket sco,String msg) throws IOException {
		
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>() ;
		//打开网络套接字 发送数据 最后关闭
		DataOutputStream printWriter = null ;
		InputStream is	= null;
		DataInputStream dis = null;
		try {
			printWriter = new DataOutputStream(sco.getOutputStream());// 从这里得到一个输出流
			printWriter.write(CRC16.hexStr2bytes(msg));
			printWriter.flush();
			is = sco.getInputStream();
			dis = new DataInputStream(is);
			
			// Sends the command, pauses so the device can answer, sends it once more, and only
			// then reads.
			Thread.sleep(3000);//等待设备返回信息
			printWriter.write(CRC16.hexStr2bytes(msg));
			printWriter.flush();
			// A single read returns only what has arrived so far, not necessarily a whole reply.
			int len = dis.read(buff);
			byte[] bytes = CRC16.cutOutByte(buff, len); 
			String result = CRC16.toStringHex(bytes);
			list = CRC16.returnMsg(result,2,2);
       
			 // Closing a socket's streams also closes the socket itself.
			 printWriter.close();
			 is.close();
			 dis.close();
		} catch (UnknownHostException e) {
			Map<String,Object> errorMap = new HashMap<String,Object>();
			// MRW_ID "0" marks an unknown host, "-1" an I/O error and "-2" an interrupted wait,
			// and the caller treats all of these as failure.
			errorMap.put("MRW_ID", "0");
			errorMap.put("data","error:"+e.getMessage());
			list.add(errorMap);
			 if (printWriter != null) printWriter.close();
			 if (is != null) is.close();
			 if (dis != null) dis.close();

			return list;
		} catch (IOException e) {
			Map<String,Object> errorMap = new HashMap<String,Object>();
			errorMap.put("MRW_ID", "-1");
			errorMap.put("data","error:"+e.getMessage());
			list.add(errorMap);
			 if (printWriter != null) printWriter.close();
			 if (is != null) is.close();
			 if (dis != null) dis.close();

			return list;
		} catch (InterruptedException e) {
			Map<String,Object> errorMap = new HashMap<String,Object>();
			errorMap.put("MRW_ID", "-2");
			errorMap.put("data","error:"+e.getMessage());
			list.add(errorMap);
			 if (printWriter != null) printWriter.close();
			 if (is != null) is.close();
			 if (dis != null) dis.close();

			return list;
		}
		
		return list;
	
		
		
		
	}

}
