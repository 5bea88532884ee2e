/*
 * Wraps the snmp4j library for single SNMP v1 requests to UDP port 161 with community "public".
 * Each request builds a fresh instance. initComm opens a UDP transport and session, and then
 * sendPDU (GET) or setPDU via sendPDUResponse (SET) sends one request and closes the session.
 * Because of that close, an instance serves only one request. getMcherNetSts is a separate
 * reachability check.
 */
package com.normerex.demo;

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

public class  SnmpUtil {
	private Snmp snmp = null;

	private Address targetAddress = null;

	/**
	 * Example: a timeout makes sendPDU return "", which is reported as "error". A value printed as
	 * "NaN" or "Null" becomes "unknown". Anything else is returned as printed.
	 */
	public static String getSnmp(String transAddress, String snmpcode) {
		SnmpUtil snmp = new SnmpUtil();// 实例化SnmpUtil
		String rs = "";
		snmp.initComm(transAddress);// 目标地址,端口161
		rs = snmp.sendPDU(snmpcode);// 发送代码
		if ("NaN".equals(rs) || rs.equals("Null")) {
			rs = "unknown";
		} else if ("".equals(rs)) {
			rs = "error";
		}
		return rs;
	}

	
	/**
	 * Builds the target "udp:<address>/161". If opening the transport throws, snmp stays null and
	 * sendPDU returns "".
	 */
	public void initComm(String transAddress) {
		String s = transAddress + "/161";
		targetAddress = GenericAddress.parse("udp:" + s);
		try {
			TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);
			transport.listen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * GET with 2 retries of 1000 ms each. The result is the printed value of the reply's variable
	 * binding, or "" on no session, an I/O error or no response.
	 */
	public String sendPDU(String snmpValue) {
		String rs = "";
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString("public"));
		target.setAddress(targetAddress);
		target.setRetries(2);
		target.setTimeout(1000);
		target.setVersion(SnmpConstants.version1);

		PDU pdu = new PDU();

		pdu.add(new VariableBinding(new OID(snmpValue)));
		pdu.setType(PDU.GET);

		ResponseEvent respEvnt;
		if (snmp == null) {
			return rs;
		}
		try {
			try {
				respEvnt = snmp.send(pdu, target);
			} finally {
				// Closed even when send throws, which is why an instance cannot send twice.
				snmp.close();
			}
		} catch (IOException e) {
			return rs;
		}

		if (respEvnt != null && respEvnt.getResponse() != null) {
			Vector<? extends VariableBinding> recVBs = respEvnt.getResponse().getVariableBindings();

			// Keeps the value of the last binding. Only one OID is requested, so this is normally
			// that OID's value.
			for (int i = 0; i < recVBs.size(); i++) {
				VariableBinding recVB = recVBs.elementAt(i);
				rs = recVB.getVariable().toString();
			}
		}
		return rs;
	}

	public static boolean getMcherNetSts(String IP) {
		boolean reachable = false;
		try {
			// Waits up to 2000 ms. Any exception, such as an unresolvable name, yields false.
			reachable = InetAddress.getByName(IP).isReachable(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reachable;
	}

	
	public static boolean setSnmp(String transAddress, String snmpValue, String dataType, String data) {
		SnmpUtil snmp = new SnmpUtil();// 实例化SnmpUtil
		boolean flag = false;
		try {
			snmp.initComm(transAddress);// 目标地址,端口161
			try {
				ResponseEvent event = snmp.setPDU(snmpValue, dataType, data);
				// True only when an answer came back with error status noError. A timeout leaves
				// the response null and gives false.
				flag = event.getResponse() != null && event.getResponse().getErrorStatus() == PDU.noError;
			} finally {
				snmp.snmp.close();
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();

		}
		return flag;
	}

	

	public ResponseEvent setPDU(String snmpValue, String dataType, String data) throws IOException {
		PDU pdu = new PDU();

		int setValue = 0;
		// Type names match in any case. "float" sends the raw IEEE bits, so "1.0" becomes
		// 1065353216 (0x3F800000). Any other type sends 0.
		if ("integer".equalsIgnoreCase(dataType)) {
			setValue = Integer.parseInt(data);
		} else if ("float".equalsIgnoreCase(dataType)) {
			setValue = Float.floatToIntBits(Float.parseFloat(data));
		}
		pdu.add(new VariableBinding(new OID(snmpValue), new Integer32(setValue)));
		pdu.setType(PDU.SET);
		return sendPDUResponse(pdu);
	}

	

	/**
	 * SET path: 2 retries of 2000 ms each. The session is closed after the send, so the returned
	 * event is read after close.
	 */
	public ResponseEvent sendPDUResponse(PDU pdu) throws IOException {
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString("public"));
		target.setAddress(targetAddress);
		target.setRetries(2);
		target.setTimeout(2000);
		target.setVersion(SnmpConstants.version1);
		ResponseEvent event = snmp.send(pdu, target);
		snmp.close();
		return event;
	}

}
