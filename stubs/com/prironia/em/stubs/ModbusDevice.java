package com.prironia.em.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the power device's Modbus interface over TCP, which can't be had here. It listens
 * on the address and port given and answers each 8-byte Modbus RTU request whose CRC16 checks: function 04
 * (read input registers) with the registers it holds, with their CRC; a register it lacks gives
 * exception 02, another function exception 01; a frame with a bad CRC gets no answer.
 * Run alone: ModbusDevice HOST PORT REGISTER0 REGISTER1 ...
 */
public class ModbusDevice implements Closeable {

	private final int[] registers;
	private final ServerSocket server;

	public ModbusDevice(String host, int port, int... registers) throws IOException {
		this.registers = registers;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException closed) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] request = new byte[8];
			while (true) {
				// Takes every request as 8 bytes and answers any unit address, unlike a Modbus
				// slave.
				in.readFully(request);
				if (crc(request, 6) != ((request[6] & 0xFF) | (request[7] & 0xFF) << 8)) {
					continue;
				}
				int start = (request[2] & 0xFF) << 8 | request[3] & 0xFF;
				int count = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
				byte[] reply;
				// Counts of 0 or above 125 get no exception 03 here, as Modbus requires.
				if (request[1] != 4 || start + count > registers.length) {
					reply = new byte[] { request[0], (byte) (request[1] | 0x80), (byte) (request[1] != 4 ? 1 : 2), 0, 0 };
				} else {
					reply = new byte[5 + count * 2];
					reply[0] = request[0];
					reply[1] = 4;
					reply[2] = (byte) (count * 2);
					for (int i = 0; i < count; i++) {
						reply[3 + i * 2] = (byte) (registers[start + i] >> 8);
						reply[4 + i * 2] = (byte) registers[start + i];
					}
				}
				int crc = crc(reply, reply.length - 2);
				reply[reply.length - 2] = (byte) crc;
				reply[reply.length - 1] = (byte) (crc >> 8);
				out.write(reply);
				out.flush();
			}
		} catch (IOException closed) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Modbus CRC16: polynomial 0xA001 reflected, starting at 0xFFFF. */
	static int crc(byte[] bytes, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= bytes[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		int[] registers = new int[args.length - 2];
		for (int i = 0; i < registers.length; i++) {
			registers[i] = Integer.parseInt(args[i + 2]);
		}
		new ModbusDevice(args[0], Integer.parseInt(args[1]), registers);
		System.out.println("Modbus device on " + args[0] + ":" + args[1] + " holding " + registers.length + " registers");
		Thread.currentThread().join();
	}
}
