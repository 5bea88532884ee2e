/*
 * Scans the phone's Wi-Fi subnet for devices and reports them to the script side.
 * jsmethod_getLanlist starts a background thread. That thread first starts networkTask, which
 * sends an empty UDP datagram to every host in the subnet so the ARP table fills. It then reads
 * /proc/net/arp and probes each listed host with SNMP or TCP, depending on protype. Progress goes
 * back through non-final success callbacks. A last call ends the scan: a success carrying the
 * matched hosts, or an error. getLocAddrIndex, getWiFi and intToIp turn the Wi-Fi address into the
 * subnet prefix.
 */
package com.normerex.demo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDemo extends UZModule {


	public ModuleDemo(UZWebView webView) {
		super(webView);

	}
	/**
	 * Returns at once; every result arrives through moduleContext from scanThread. protype
	 * defaults to 1 when the caller omits it.
	 */
	public void jsmethod_getLanlist(final UZModuleContext moduleContext){
		final int protype = moduleContext.optInt("protype",1);
		// ret is one object reused for every progress callback and for the final one, so percent
		// from the last progress report is still in the final result.
		final JSONObject ret = new JSONObject();
		final 	JSONObject err = new JSONObject();
		final   JSONArray arr = new JSONArray();
		final   JSONArray new_arr = new JSONArray();
		final   List<String> ipList = new ArrayList<String>();
		Thread scanThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					//1.加载大量IP地址
					Thread t = new Thread(networkTask);
					t.start();
					// Gives the UDP sends a head start before the ARP table is read. The sender
					// thread is not joined, so hosts resolved after this read are not seen.
					Thread.sleep(1000); //等待1秒
					//2.使用ARP来过滤IP地址
					boolean flag = false;
					BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					while ((line = br.readLine()) != null){
						// Rows in /proc/net/arp are columns padded with spaces: index 0 is the
						// address and index 3 the MAC. The header row, whose first column is "IP",
						// is skipped, as are rows with an all-zero MAC.
						String[] splitted = line.split(" +");
						if (splitted != null && splitted.length >= 4){
							String ip = splitted[0];
							String mac = splitted[3];
							if (!"IP".equals(ip)&&!"00:00:00:00:00:00".equals(mac)){
								// flag only records that at least one ARP row passed the filter,
								// whatever the probes later decide.
								flag = true;
								JSONObject obj = new JSONObject();
								obj.put("ip",ip);
								obj.put("mac",mac);
								arr.put(obj);
							}
						}
					}
					br.close();
					// The divisor for progress. With zero hosts the loop never runs, so the division
					// never happens.
					int hostCount = arr.length();
					for(int i = 0; i<arr.length();i++){

						final JSONObject obj = arr.getJSONObject(i);
						String host = obj.getString("ip");

						String snmpCode = "1.3.6.1.2.1.1.5.0";

						String rs;
						// protype picks the probe. For 1 and 3, an SNMP GET value is compared
						// against different strings. For 2 and 4, the same TCP command is sent to
						// port 333 and the data field of the reply is compared. Any other value
						// probes nothing and only reports progress.
						if(protype==1){
							rs = SnmpUtil.getSnmp(host, snmpCode);
							if (rs.equals("00000004")) {
								new_arr.put(obj);
							}
						}else if(protype==2){
							try{
								InetAddress addr = InetAddress.getByName(host);
								Socket sco = new  Socket();
								try {
									sco.setSoTimeout(6*1000);
									// Connecting gives up after 1000 ms, and reads wait up to 6 s.
									// Any failure lands in a catch: the host is not added, but
									// progress is still reported below.
									sco.connect(new InetSocketAddress(addr,333), 1000);
									TcpClient tci = new TcpClient();
									List<Map<String,Object>> rs1 = tci.send(sco,"0104000000113006");

									ret.put("status", 1);
									sco.close();
									// TcpClient's error maps carry an MRW_ID of 0 or below, so a
									// failed exchange never passes this test.
									if( Integer.parseInt(rs1.get(0).get("MRW_ID").toString()) >0 && "0001".equals(rs1.get(0).get("data"))){

										new_arr.put(obj);

									}
								}catch(Exception discon){
									sco.close();
								}
							}catch(Exception unknown){
							}
							ret.put("status", 2);
							NumberFormat numberFormat = NumberFormat.getInstance();
							numberFormat.setMaximumFractionDigits(0);
							// Example: with 3 hosts, the first gives 1/3*100 = 33.3, formatted as
							// "33"; the last gives "100".
							String result = numberFormat.format((float) (i + 1) / hostCount * 100);
							ret.put("percent", result);
							moduleContext.success(ret, false);
							// Skips the shared progress block at the end of the loop, which would
							// otherwise report this host a second time.
							continue;
						}else if(protype==3){
							rs = SnmpUtil.getSnmp(host, snmpCode);
							if (rs.equals("00000002")) {
								new_arr.put(obj);
							}
								
						}else if(protype==4){
							try{
								InetAddress addr = InetAddress.getByName(host);
								Socket sco = new  Socket();
								try {
									sco.setSoTimeout(6*1000);
									sco.connect(new InetSocketAddress(addr,333), 1000);
									TcpClient tci = new TcpClient();
									List<Map<String,Object>> rs1 = tci.send(sco,"0104000000113006");

									ret.put("status", 1);
									sco.close();
									if( Integer.parseInt(rs1.get(0).get("MRW_ID").toString()) >0 && "0004".equals(rs1.get(0).get("data"))){

										new_arr.put(obj);

									}
								}catch(Exception discon){
									sco.close();
								}
							}catch(Exception unknown){
							}
							ret.put("status", 2);
							NumberFormat numberFormat = NumberFormat.getInstance();
							numberFormat.setMaximumFractionDigits(0);
							String result = numberFormat.format((float) (i + 1) / hostCount * 100);
							ret.put("percent", result);
							moduleContext.success(ret, false);
							continue;
						}

						ret.put("status", 2);
						NumberFormat numberFormat = NumberFormat.getInstance();
						numberFormat.setMaximumFractionDigits(0);
						String result = numberFormat.format((float) (i + 1) / hostCount * 100);
						ret.put("percent", result);
						moduleContext.success(ret, false);

					}

					// Final outcome: no usable ARP rows gives error code -1; at least one accepted
					// host gives status 1 with result listing {ip, mac} objects; otherwise error
					// code 1.
					if(!flag){
						ret.put("status", 0);

						err.put("msg", "未知异常");
						err.put("code", "-1");
						moduleContext.error(ret, err, true);
					}else if(new_arr.length()>0){
						ret.put("status", 1);
						ret.put("result", new_arr);
						moduleContext.success(ret, true);
					}else{
						ret.put("status", 0);
						err.put("msg", "未检测到设备");
						err.put("code", "1");
						moduleContext.error(ret, err, true);
					}

				}catch (Exception e) {
					// Any exception that escapes the scan, such as failing to open /proc/net/arp,
					// ends it with a final error carrying the exception message.
					try{
						ret.put("status", 0);

						err.put("msg", e.getMessage());
						err.put("code", "-1");
						moduleContext.error(ret, err, true);
					}catch (JSONException e1) {
						e1.printStackTrace();
					}
				}


			}


		});

		scanThread.start();


	}
	//3.多线程加载IP地址的线程
	Runnable networkTask = new Runnable() {

		@Override
		public void run() {
			// Runs on its own thread, started by scanThread, so the sends overlap with the
			// one-second wait.
			initAreaIp(getLocAddrIndex());
		}
	};
	private WifiInfo mWifiInfo;

	/**
	 * Sends one empty datagram to each of prefix+2 through prefix+254. Sending to an address on
	 * the local link makes the system resolve that address, and this is what fills the table
	 * getLanlist reads. An exception stops the remaining sends, and finally closes whichever
	 * socket is open.
	 */
	private void initAreaIp(String prefix) {
		byte[] data = new byte[0];
		DatagramPacket dp = new DatagramPacket(data, 0, 0);
		dp.setPort(9); // discard port: a UDP send to port 0 is refused, and nothing is sent
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			for (int i = 2; i < 255; i++) {//2-254
				dp.setAddress(InetAddress.getByName(prefix + i));
				ds.send(dp);
				if(i == 124){ //后半段地址换用新的socket发送
                    ds.close();
                    ds = new DatagramSocket();
                }
			}
			ds.close();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

	}
	public String getLocAddrIndex() {
		int ip = getWiFi();
		String str = intToIp(ip);
		if (!str.equals(""))
			return str.substring(0, str.lastIndexOf(".") + 1);
		return null;
	}
	/**
	 * Returns 0 when Wi-Fi is disabled. this.mContext must be a UZAppActivity, or the cast throws.
	 */
	private int getWiFi() {
		int ip = 0;
		UZAppActivity mContext = (UZAppActivity) this.mContext;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ip = wifiInfo.getIpAddress();
		}
		return ip;
	}
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
}
