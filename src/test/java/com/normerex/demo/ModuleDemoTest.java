/*
 * Runs getLanlist scans on a real LAN. The device side runs as separate JVMs inside a network
 * namespace, launched with this test's own java and classpath, while this JVM poses as the phone
 * through a faked Wi-Fi address. The stub processes live for the whole class and are killed after
 * it. Each protype is checked against what the device offers: 1 finds the SNMP agent whose sysName
 * is "00000004", 2 finds the Modbus device whose register 0 is 1, and 3 finds nothing.
 */
package com.normerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prironia.em.Calls;
import com.prironia.em.stubs.ModbusDevice;
import com.prironia.em.stubs.SnmpAgent;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The scan in the LAN that test.sh makes: this JVM is the phone, on lan.phone.ip; a device on
 * lan.device.ip, in the namespace lan.device, runs an SNMP agent with sysName "00000004" and a
 * Modbus device whose register 0 is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleDemoTest {

	/**
	 * Every stub process started, kept so that stopDevice can kill them all.
	 */
	private static final List<Process> devices = new ArrayList<Process>();
	private static String deviceIp;

	private static String inDevice(Class<?> main, String... args) throws Exception {
		// "ip netns exec" runs the same java binary and classpath inside the namespace named by
		// lan.device, with the stub's class as the main class.
		List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", System.getProperty("lan.device"),
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and readLine blocks until the stub's first line. So each
		// device is up before the next step.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		devices.add(process);
		// its first line says it is listening
		return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	@BeforeClass
	public static void startDevice() throws Exception {
		deviceIp = System.getProperty("lan.device.ip");
		assertNotNull("run in the LAN that test.sh makes", deviceIp);
		inDevice(SnmpAgent.class, deviceIp, "1.3.6.1.2.1.1.5.0=00000004");
		// The arguments are the address, then 333, then the values of registers 0 to 16. Index 2
		// makes register 0 equal to 1, and the rest stay 0.
		String[] registers = new String[19];
		Arrays.fill(registers, "0");
		registers[0] = deviceIp;
		registers[1] = "333";
		registers[2] = "1";
		inDevice(ModbusDevice.class, registers);
	}

	@AfterClass
	public static void stopDevice() {
		for (Process device : devices) {
			// destroyForcibly doesn't wait for the process to exit.
			device.destroyForcibly();
		}
	}

	/**
	 * Each scan gets a new activity whose WifiManager reports lan.phone.ip as the connection's
	 * address. That is the address the module finds as its own.
	 */
	private static Calls scan(int protype) throws Exception {
		UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("lan.phone.ip")));
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Calls call = new Calls("{protype:" + protype + "}");
		new ModuleDemo(new UZWebView(activity)).jsmethod_getLanlist(call);
		return call;
	}

	@Test
	public void protype1FindsTheDeviceWhoseSysNameIs00000004() throws Exception {
		Calls call = scan(1);
		Calls.Callback progress = call.next(30);
		// The first callback is progress, status 2 at percent "100". The second is the final one,
		// status 1 and done, with the found devices.
		assertEquals("{\"status\":2,\"percent\":\"100\"}", progress.ret.toString());
		Calls.Callback found = call.next(30);
		assertEquals(true, found.done);
		assertEquals(1, found.ret.getInt("status"));
		// The expected MAC is read from the device's interface inside the namespace (see mac()).
		assertEquals("[{\"ip\":\"" + deviceIp + "\",\"mac\":\"" + mac() + "\"}]", found.ret.getJSONArray("result").toString());
	}

	@Test
	public void protype2FindsTheDeviceWhoseFirstRegisterIs1() throws Exception {
		Calls call = scan(2);
		assertEquals("100", call.next(30).ret.getString("percent"));
		assertEquals(deviceIp, call.next(30).ret.getJSONArray("result").getJSONObject(0).getString("ip"));
	}

	@Test
	public void protype3FindsNoDeviceWhoseSysNameIs00000002() throws Exception {
		Calls call = scan(3);
		assertEquals("100", call.next(30).ret.getString("percent"));
		// When no device matches, the final callback carries error code "1".
		assertEquals("1", call.next(30).err.getString("code"));
	}

	@Test
	public void setSnmpIsTrueOnlyWhenTheAgentAnswers() {
		assertTrue(SnmpUtil.setSnmp(deviceIp, "1.3.6.1.4.1.38729.80.2.1.1.8.0", "integer", "2400"));
		assertFalse(SnmpUtil.setSnmp("127.0.0.9", "1.3.6.1.4.1.38729.80.2.1.1.8.0", "integer", "2400"));
	}

	private static String mac() throws Exception {
		// Reads em-device0's MAC address from sysfs inside the namespace; the first line is the
		// address.
		Process cat = new ProcessBuilder("ip", "netns", "exec", System.getProperty("lan.device"), "cat",
				"/sys/class/net/em-device0/address").start();
		return new BufferedReader(new InputStreamReader(cat.getInputStream())).readLine();
	}
}
