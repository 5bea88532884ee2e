package com.socket.demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modbus RTU frames: hex text to bytes and back, the CRC16 (polynomial 0xA001, low byte first)
 * and the parsing of a function 04 reply into the rows that the TcpClients hand on.
 */
public class CRC16 {

	/**
	 * Signal code of each word of a reply, by position: the device-type word, then the registers
	 * of the longest read (01040002001711c4).
	 */
	private static final String[] SC_IDS = { "80101", "80108", "80109", "80110", "80111",
			"80112", "80113", "80114", "80115", "80116", "80117", "80118", "80132", "80133",
			"80134", "80135", "80136", "80137", "80138", "80139", "80140", "80147", "80148" };

	/**
	 * Two hex digits make one byte, and a trailing odd digit is dropped: "0104" gives {0x01,
	 * 0x04}. Text that is not hex throws NumberFormatException.
	 */
	public static byte[] hexStr2bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	// 截取读到的字节, len 为 -1 (流已结束) 时为空
	public static byte[] cutOutByte(byte[] buff, int len) {
		// A negative len gives an empty array. A len longer than buff throws.
		byte[] bytes = new byte[Math.max(len, 0)];
		System.arraycopy(buff, 0, bytes, 0, bytes.length);
		return bytes;
	}

	public static String toStringHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking keeps each byte at two digits: -1 is written "ff".
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Covers only the first len bytes, so a caller can pass a whole frame and the CRC's offset.
	 * The result always fits in 16 bits.
	 */
	public static int getCRC(byte[] bytes, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= bytes[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}

	/**
	 * Reads a reply (address, function, byte count, data, CRC). Row 0 holds the first headLen
	 * bytes as hex, each following row one register of regLen bytes as its unsigned value; MRW_ID
	 * counts the rows from 1. Bytes after the frame are left out. A short frame, a wrong CRC or an
	 * exception reply gives one row with MRW_ID "0".
	 */
	public static List<Map<String, Object>> returnMsg(String msg, int headLen, int regLen) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		byte[] frame = hexStr2bytes(msg);
		// An exception reply has the high bit set in the function byte and its code in byte 2. Its
		// CRC is not checked.
		if (frame.length >= 5 && (frame[1] & 0x80) != 0) {
			list.add(row("0", null, "error:exception " + (frame[2] & 0xFF)));
			return list;
		}
		// Byte 2 counts the data bytes. A count of 4 gives end 7, the CRC at bytes 7 and 8, and a
		// frame of at least 9 bytes. A frame under 3 bytes gives 0 and falls into the short-frame
		// check.
		int end = frame.length >= 3 ? 3 + (frame[2] & 0xFF) : 0;
		if (end < 3 + headLen || frame.length < end + 2) {
			list.add(row("0", null, "error:short frame " + msg));
			return list;
		}
		// The CRC covers every byte before it and is stored low byte first.
		if (getCRC(frame, end) != ((frame[end] & 0xFF) | (frame[end + 1] & 0xFF) << 8)) {
			list.add(row("0", null, "error:crc " + msg));
			return list;
		}
		list.add(row("1", SC_IDS[0], toStringHex(Arrays.copyOfRange(frame, 3, 3 + headLen))));
		// The first register is row 2. Its signal code is SC_IDS[1], and past the table the code
		// is "0". A trailing part shorter than regLen is skipped.
		for (int i = 3 + headLen, n = 1; i + regLen <= end; i += regLen, n++) {
			int value = 0;
			for (int k = 0; k < regLen; k++) {
				// High byte first, unsigned: 0x09 0x01 with regLen 2 gives 2305.
				value = value << 8 | frame[i + k] & 0xFF;
			}
			list.add(row(String.valueOf(n + 1), n < SC_IDS.length ? SC_IDS[n] : "0", String.valueOf(value)));
		}
		return list;
	}

	private static Map<String, Object> row(String mrwId, String scId, String data) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("MRW_ID", mrwId);
		// Error rows carry no SC_ID.
		if (scId != null) {
			row.put("SC_ID", scId);
		}
		row.put("data", data);
		return row;
	}
}
