package com.prironia.em.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the power device's SNMP v1 agent, which can't be had here. It listens on UDP port
 * 161 of the address given, for community "public", and holds OID values: GET answers each value,
 * or noSuchName with the varbind left Null for an OID it lacks; SET stores the values sent.
 * Run alone: SnmpAgent IP OID=VALUE ... (a VALUE that is a plain decimal number is an integer,
 * any other an octet string).
 */
public class SnmpAgent implements CommandResponder, Closeable {

	private final Map<OID, Variable> values = new ConcurrentHashMap<OID, Variable>();
	private final Snmp snmp;

	public SnmpAgent(String ip, String... oidValues) throws IOException {
		for (String oidValue : oidValues) {
			String text = oidValue.substring(oidValue.indexOf('=') + 1);
			Variable value = text.matches("-?(0|[1-9][0-9]*)") ? new Integer32(Integer.parseInt(text)) : new OctetString(text);
			values.put(new OID(oidValue.substring(0, oidValue.indexOf('='))), value);
		}
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ip), 161));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		transport.listen();
	}

	/** The value held for an OID, or null. */
	public Variable get(String oid) {
		return values.get(new OID(oid));
	}

	@Override
	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		// GETNEXT is dropped with no answer, unlike an SNMP v1 agent, which must answer it.
		if (request == null || !"public".equals(new String(event.getSecurityName()))
				|| (request.getType() != PDU.GET && request.getType() != PDU.SET)) {
			return;
		}
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		Vector<? extends VariableBinding> bindings = response.getVariableBindings();
		for (int i = 0; i < bindings.size(); i++) {
			VariableBinding binding = bindings.get(i);
			if (request.getType() == PDU.SET) {
				// Any OID is stored, even one not held, where a v1 agent answers noSuchName.
				values.put(binding.getOid(), binding.getVariable());
			} else if (values.containsKey(binding.getOid())) {
				binding.setVariable(values.get(binding.getOid()));
			} else if (response.getErrorStatus() == PDU.noError) {
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			e.printStackTrace();
		}
		event.setProcessed(true);
	}

	@Override
	public void close() throws IOException {
		snmp.close();
	}

	public static void main(String[] args) throws Exception {
		String[] oidValues = new String[args.length - 1];
		System.arraycopy(args, 1, oidValues, 0, oidValues.length);
		new SnmpAgent(args[0], oidValues);
		System.out.println("SNMP agent on " + args[0] + ":161 holding " + oidValues.length + " values");
		Thread.currentThread().join();
	}
}
