/*
 * Sends SNMP v1 get and set requests over UDP to port 161 of a given host, and can also check
 * whether a host is reachable. Each static helper builds a new instance, opens a transport in
 * initComm and sends a single request. The Snmp session is closed after that send, so an instance
 * serves only one request. getSnmp returns the reading, "unknown" or "error", and setSnmp reports
 * whether the agent accepted the set.
 */
package com.service.demo;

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

public class SnmpUtil {

    /**
     * Null when opening the UDP transport failed; sendPDU then returns the empty string.
     */
    private Snmp snmp = null;
    private Address targetAddress = null;

    /**
     * 发送BER 编码 读取数据
     * @param transAddress
     * @param snmpcode
     * @return String 
     * error 无网络 or unknown oid有误
     */
    public static String getSnmp(String transAddress , String snmpcode) {
    	SnmpUtil tool = new SnmpUtil();
    	tool.initComm(transAddress);
    	
		String rs = tool.sendPDU(snmpcode);
		// Answers that print as NaN or Null become "unknown". The empty string, which means no
		// transport, an I/O failure or no answer in time, becomes "error".
		if("NaN".equals(rs) || rs.equals("Null")) {
			rs = "unknown";
		} else if("".equals(rs)) {
			rs = "error";
		}
		return rs;
    }

    public void initComm(String transAddress) {
	    String s = transAddress + "/161";
	    targetAddress = GenericAddress.parse("udp:"+s);
	    TransportMapping<UdpAddress> transport;
	    try {
	        transport = new DefaultUdpTransportMapping();
	        snmp = new Snmp(transport);
	        transport.listen();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

    public String sendPDU(String snmpValue) {
        ResponseEvent respEvnt = null;
        String rs = "";
        CommunityTarget comtar = new CommunityTarget();
        comtar.setCommunity(new OctetString("public"));
        comtar.setAddress(targetAddress);
        comtar.setRetries(2);
        // With 2 retries and a 1500 ms timeout, a silent agent costs three attempts, about 4.5
        // seconds, before the empty result.
        comtar.setTimeout(1500);
        comtar.setVersion(SnmpConstants.version1);
        PDU pdu = new PDU();
        pdu.add(new VariableBinding(new OID(snmpValue)));
        pdu.setType(PDU.GET);
        if (snmp == null) {
            return rs;
        }
        try {
            try {
                respEvnt = snmp.send(pdu, comtar);
            } finally {
                // Closing the session also releases its transport, which is why each instance
                // handles only one send.
                snmp.close();
            }
        } catch (IOException e) {
            return rs;
        }
        if (respEvnt != null && respEvnt.getResponse()!=null) {
            Vector<? extends VariableBinding> recVBs = respEvnt.getResponse().getVariableBindings();
            // Only one binding is requested, so the loop normally runs once; if there are several,
            // the last value wins.
            for (int i = 0; i < recVBs.size(); i++) {
                VariableBinding recVB = recVBs.elementAt(i);
                rs = recVB.getVariable().toString();
            }
        }
        return rs;
    }

    /*
     * ping
     */
    public static boolean getMcherNetSts(String IP) {
        boolean bRtn = false;
        try {
            InetAddress ping = InetAddress.getByName(IP);
            // Waits up to 6000 ms; an unresolvable name or any other exception also gives false.
            bRtn = ping.isReachable(6000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRtn;
    }

    public static boolean setSnmp(String transAddress, String snmpValue ,
			String dataType , String data) {
	    boolean flag = false;
	    SnmpUtil tool = new SnmpUtil();
	    try {
	        tool.initComm(transAddress);
	        try {
	            ResponseEvent respEvnt = tool.setPDU(snmpValue,dataType,data);
	            // True only when the agent answered the set without an error.
	            flag = respEvnt.getResponse() != null && respEvnt.getResponse().getErrorStatus() == PDU.noError;
	        } finally {
	            tool.snmp.close();
	        }
	    } catch (IOException | NumberFormatException e) {
	        e.printStackTrace();
	    }
	    return flag;
	}

    public ResponseEvent setPDU(String snmpValue, String dataType, String data) throws IOException {
    
        PDU pdu = new PDU();
        int setValue = 0;
        if ("integer".equalsIgnoreCase(dataType)) {
            setValue = Integer.parseInt(data);
        } else if ("float".equalsIgnoreCase(dataType)) {
            // A float is sent as its raw IEEE 754 bits inside an Integer32, so "1.0" goes out as
            // 1065353216. Any other type name sends 0.
            setValue = Float.floatToIntBits(Float.parseFloat(data));
        }
        pdu.add(new VariableBinding(new OID(snmpValue), new Integer32(setValue)));
        pdu.setType(PDU.SET);
        return sendPDUResponse(pdu);
    }

    public ResponseEvent sendPDUResponse(PDU pdu) throws IOException {
        CommunityTarget comtar = new CommunityTarget();
        comtar.setCommunity(new OctetString("public"));
        comtar.setAddress(targetAddress);
        comtar.setRetries(2);
        // Sets wait 6000 ms per attempt instead of 1500. The session is closed after sending, so
        // the instance cannot send again.
        comtar.setTimeout(6000);
        comtar.setVersion(SnmpConstants.version1);
        ResponseEvent respEvnt = snmp.send(pdu, comtar);
        snmp.close();
        return respEvnt;
    }

}
