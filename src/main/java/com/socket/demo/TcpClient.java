/*
 * Runs one request and reply over a socket the caller has already connected. The hex message is
 * turned into bytes with CRC16.hexStr2bytes and written; after a 3-second pause it is written
 * again, then one read of up to 4096 bytes is hex-encoded and parsed by CRC16.returnMsg into rows.
 * Failures are not thrown but come back as a single row with MRW_ID "0", "-1" or "-2" and data
 * starting "error:". The socket is closed in the finally block.
 */
package com.socket.demo;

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

public class TcpClient
{

	private String TAG = "TcpClient";
	private String serverIP = "192.168.2.108";// 服务器IP地址
	private int serverPort = 1234;// 服务器端口号
	
	private boolean isRun = true;// 线程控制标记
	private int rcvLen;// 接收到的数据长度
	private String rcvMsg;// 接收到的数据

	/**
	 * The receive buffer belongs to the instance, so two exchanges running at once on one
	 * TcpClient would overwrite each other's data.
	 */
	byte[] buff = new byte[4096];
	private String id = "01";// 默认地址
	private String oneNumber = "0002";// 默认功能码

	private String numberSize = "0010";// 默认访问的字段数

	private String findNumber = "04";// 默认功能码

	public void closeSelf()
	{
		isRun = false;
	}

	/**
	 * send and exchange take the socket from the caller and close it when done, also when the reply
	 * can't be read.
	 */
	public List<Map<String, Object>> send(Socket socket, String msg)throws IOException
	{
		return exchange(socket,msg);
	}
	
	public List<Map<String, Object>> exchange(Socket sco,String msg)
			throws IOException
	{
		List<Map<String, Object>> list  = new ArrayList<Map<String, Object>>();
		DataOutputStream printWriter = null;
		InputStream is = null;
		DataInputStream dis = null;
		try
		{
		printWriter=new DataOutputStream(sco.getOutputStream());
		//写入命令,把十六进制字符串转换为byte
		printWriter.write(CRC16.hexStr2bytes(msg));
		printWriter.flush();
		is = sco.getInputStream();
		dis = new DataInputStream(is);
		// The message goes out twice, three seconds apart, before anything is read.
		Thread.sleep(3000);
		printWriter.write(CRC16.hexStr2bytes(msg));
		printWriter.flush();
		// One read returns whatever bytes are available, up to 4096; it returns -1 when the peer
		// has closed the stream.
		int len = dis.read(buff);
		if (len > 0)
		{
			byte[] bytes = CRC16.cutOutByte(buff, len);
			String result = CRC16.toStringHex(bytes);
			list  = CRC16.returnMsg(result,2,2);
		}
		else
		{
			// A read returning 0 or -1 yields the row MRW_ID "0" with data "error:err2000".
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("MRW_ID", "0");
			a.put("data", "error:err2000");
			list.add(a);
		}
		printWriter.close();
		is.close();
		dis.close();
	} catch (UnknownHostException e)
	{
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("MRW_ID", "0");
		a.put("data", "error:"+e.getMessage());
		list.add(a);
		// 流可能尚未创建
		if (printWriter != null) printWriter.close();
		if (is != null) is.close();
		if (dis != null) dis.close();
	} catch (IOException e)
	{
		// A read timeout from setSoTimeout or a broken stream ends up here as a row with MRW_ID
		// "-1".
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("MRW_ID", "-1");
		a.put("data", "error:"+e.getMessage());
		list.add(a);
		if (printWriter != null) printWriter.close();
		if (is != null) is.close();
		if (dis != null) dis.close();

	}catch(InterruptedException e){
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("MRW_ID", "-2");
		a.put("data", "error:"+e.getMessage());
		list.add(a);
		if (printWriter != null) printWriter.close();
		if (is != null) is.close();
		if (dis != null) dis.close();
	}
	finally
	{
		// The socket is closed on every path, including when closing a stream in a catch block
		// throws.
		sco.close();
	}
		return list;
	}
}
