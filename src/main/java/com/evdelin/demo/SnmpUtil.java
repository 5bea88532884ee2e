/*
 * Wraps SNMP4J for SNMPv1 requests with community "public" to UDP port 161. Each static call
 * builds a fresh instance: initComm stores the target address and opens a UDP transport and Snmp
 * session, one request is sent, and the session is closed, so an instance serves a single request.
 * getSnmp reduces the outcome to a string, and setSnmp to a boolean that is true only when the
 * agent answers without error. A separate helper tests whether a host is reachable.
 */
package com.evdelin.demo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpUtil
{
	//声明Snmp对象
	private Snmp snmp = 	null;
	/**
	 * Set by initComm and read by both send paths, so initComm must run before sendPDU or setPDU.
	 */
	private Address targetAddress = null;
	
	// 提供外置调用snmp的传递方法
	public static String getSnmp(String transAddress,String snmpcode) {
		// Each call gets its own instance and session, so concurrent worker threads share no SNMP
		// state.
		SnmpUtil snmp = new SnmpUtil();
		snmp.initComm(transAddress);
		String rs = snmp.sendPDU(snmpcode);
		// rs starts as "" in sendPDU and is never null. The "NaN" or "Null" variable text becomes
		// "unknown", and "" (no session, I/O failure or no reply) becomes "error".
		if ("NaN".equals(rs)||rs.equals("Null")) {
			rs = "unknown";
		}else if("".equals(rs))
		{
			rs="error";
		}
		return rs;
	}
	
	 // 主机连接功能，登录子设备的地址
	public void initComm(String transAddress)
	{
		String s =transAddress+"/161";
		targetAddress = GenericAddress.parse("udp:"+s);
		TransportMapping<UdpAddress> transport;
		try
		{
			// If creating or listening fails, snmp stays null and a get answers "error".
			transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);
			// listen must be called for replies to be received on this transport.
			transport.listen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	//发送snmp-get方式的访问消息
	public String sendPDU(String snmpValue) { 
		String rs ="";
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString("public"));
		target.setAddress(targetAddress);
		// Two retries at 1500 ms each mean a silent agent costs up to three attempts, about 4.5
		// seconds.
		target.setRetries(2);
		target.setTimeout(1500);
		target.setVersion(SnmpConstants.version1);

		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(snmpValue)));
		// GET类型
		pdu.setType(PDU.GET);

		ResponseEvent respEvnt;
		if (snmp == null) {
			return rs;
		}
		try {
			try {
				respEvnt = snmp.send(pdu, target);
			} finally {
				// The session is closed right after the single send, on success or failure.
				snmp.close();
			}
		} catch (IOException e) {
			return rs;
		}
		// A null response means the request timed out, which leaves rs as "".
		if(respEvnt != null && respEvnt.getResponse() != null){
			Vector<? extends VariableBinding> recVBs = respEvnt.getResponse().getVariableBindings();
			// Only one binding is requested, but if several came back, the last one's text would
			// win.
			for(int i=0; i<recVBs.size(); i++){
				VariableBinding recVB= recVBs.elementAt(i);
				rs = recVB.getVariable().toString();
			}
		}
		return rs;
	}

	public static boolean getMcherNetSts(String IP){
		boolean flag=false;
		try {
			InetAddress address=InetAddress.getByName(IP);
			// Waits up to 6000 ms; a lookup failure or any other exception leaves flag false.
			flag=address.isReachable(6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	
	// 提供外置调用snmp的传递方法
		public static boolean setSnmp(String transAddress,String snmpValue,String dataType,String data) {
			// NumberFormatException from parsing the value in setPDU is caught below and returns
			// false.
			SnmpUtil sn = new SnmpUtil();			
			ResponseEvent respEvnt;
			try {
				sn.initComm(transAddress);
				try {
					respEvnt = sn.setPDU(snmpValue, dataType, data);
				} finally {
					sn.snmp.close();
				}
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			// A timeout gives a null response and returns false; a reply with a nonzero error
			// status also returns false.
			return respEvnt.getResponse() != null && respEvnt.getResponse().getErrorStatus() == PDU.noError;
		}
		
		public ResponseEvent setPDU(String snmpValue,String dataType,String data) throws IOException 
		{
			PDU pdu = new PDU();
			int setValue=0;
			// Type names match case-insensitively. "integer" with "42" sends 42, while "float"
			// with "1.5" sends its raw IEEE bits, 1069547520, as an Integer32. Any other type
			// sends 0.
			if("integer".equalsIgnoreCase(dataType)){
				setValue=Integer.parseInt(data);
			}else if("float".equalsIgnoreCase(dataType)){
				setValue=Float.floatToIntBits(Float.parseFloat(data));
			}
			pdu.add(new VariableBinding(new OID(snmpValue),
			new Integer32(setValue)));
			pdu.setType(PDU.SET);
			return sendPDUResponse(pdu);
		}
		
		public ResponseEvent sendPDUResponse(PDU pdu) throws IOException 
		{
			
			CommunityTarget target = new CommunityTarget();
			target.setCommunity(new OctetString("public"));
			target.setAddress(targetAddress);
			target.setRetries(2);
			// Sets wait 6 seconds per attempt, against the get's 1.5 seconds.
			target.setTimeout(6 * 1000);
			target.setVersion(SnmpConstants.version1);
			ResponseEvent respEvnt = snmp.send(pdu, target);
			snmp.close();
			return respEvnt;
		}
	
	
	

}
