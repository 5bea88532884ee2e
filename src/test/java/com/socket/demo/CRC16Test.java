/*
 * Checks the Modbus helpers in CRC16. reply turns a hex body into a frame by appending the CRC
 * from CRC16.getCRC, low byte first, and the tests feed such frames to returnMsg to see how it
 * turns a device answer into rows of MRW_ID, SC_ID and data.
 */
package com.socket.demo;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CRC16Test {

	@Test
	public void theCodesFramesCarryTheirCrcLowByteFirst() {
		for (String frame : new String[] { "0104000200105006", "0104000000113006", "01040002001711c4" }) {
			// Each expected frame is twelve hex digits (six bytes) plus four CRC digits, so
			// rebuilding it from those twelve digits must give it back unchanged.
			assertEquals(frame, reply(frame.substring(0, 12)));
		}
	}

	@Test
	public void returnMsgReadsOneFrameAndRejectsBadOnes() {
		// device type 0004, then registers 2305 and 65535
		String good = reply("0104060004" + "0901" + "ffff");
		List<Map<String, Object>> rows = CRC16.returnMsg(good, 2, 2);
		assertEquals(3, rows.size());
		assertRow(rows.get(0), "1", "80101", "0004");
		assertRow(rows.get(1), "2", "80108", "2305");
		assertRow(rows.get(2), "3", "80109", "65535");

		// the device answered the repeated frame too: only the first frame counts
		assertEquals(rows.toString(), CRC16.returnMsg(good + good, 2, 2).toString());

		// Putting 00 in place of the last CRC byte makes the check fail, and returnMsg then gives
		// a single row with MRW_ID "0".
		String wrongCrc = good.substring(0, good.length() - 2) + "00";
		assertEquals("0", CRC16.returnMsg(wrongCrc, 2, 2).get(0).get("MRW_ID"));
		assertEquals(1, CRC16.returnMsg(wrongCrc, 2, 2).size());
		// exception 02: illegal data address
		assertEquals("error:exception 2", CRC16.returnMsg(reply("018402"), 2, 2).get(0).get("data"));
		// cut short, as a single read may leave it
		assertEquals("0", CRC16.returnMsg(good.substring(0, 12), 2, 2).get(0).get("MRW_ID"));
		assertEquals("0", CRC16.returnMsg(CRC16.toStringHex(CRC16.cutOutByte(new byte[8], -1)), 2, 2).get(0).get("MRW_ID"));
	}

	static String reply(String body) {
		byte[] bytes = CRC16.hexStr2bytes(body);
		int crc = CRC16.getCRC(bytes, bytes.length);
		// The mask keeps the low byte and the shift gives the high one. For the body 010400020010
		// this appends 50 and then 06.
		return body + String.format("%02x%02x", crc & 0xFF, crc >> 8);
	}

	private static void assertRow(Map<String, Object> row, String mrwId, String scId, String data) {
		assertEquals(mrwId, row.get("MRW_ID"));
		assertEquals(scId, row.get("SC_ID"));
		assertEquals(data, row.get("data"));
	}
}
