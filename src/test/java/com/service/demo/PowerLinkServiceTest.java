/*
 * Runs the service's polling end to end. It builds the app's database from /emApp.sql in a
 * temporary folder and adds six devices, each last updated ten minutes ago. It starts SNMP, Modbus
 * and device-cloud stubs on loopback addresses, then drives the service that jsmethod_init starts.
 * The database is checked after the first poll and again after the second, which the first poll's
 * alarm starts. HTTPS is routed to the cloud stub by proxy properties. Uncaught exceptions on any
 * thread are collected, and /proc is used to check that the service leaves no handle on the
 * database file open.
 */
package com.service.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.prironia.em.Calls;
import com.prironia.em.stubs.DeviceCloud;
import com.prironia.em.stubs.ModbusDevice;
import com.prironia.em.stubs.SnmpAgent;
import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Two polls of PowerLinkService as jsmethod_init starts it, the second through the alarm that the
 * first sets, over devices at 127.0.0.x: snmp1 answers, snmp2 and tcp3 don't, tcp1 and tcp2 answer
 * over Modbus (tcp2 with an AP fault); the device cloud holds tcp1 (dpid 41) and tcp3 (dpid 43);
 * "other" has a connection type that is polled by neither.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerLinkServiceTest {

	/**
	 * Both are set to 0 on the agent between the polls, which must move their alarms to status 9.
	 */
	private static final String ALARM1 = "1.3.6.1.4.1.38729.80.2.1.1.32.0";
	private static final String MODEL = "1.3.6.1.4.1.38729.80.2.1.1.34.0";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The handler runs on whichever thread crashes, so the list must be safe for concurrent adds.
	 */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	/**
	 * The handler that was set before the test, restored in noProxy.
	 */
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void noProxy() {
		// System properties are JVM-wide, so the proxy must not outlive this test.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void pollsStoreReadingsAlarmsAndConnectionStateAndTheAlarmPollsAgain() throws Exception {
		// The time ten minutes ago, in local time and in the format stored in DRW_UPDATE_DT.
		String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 600000));
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "emApp.db"), null);
		String schema = new String(getClass().getResourceAsStream("/emApp.sql").readAllBytes(), StandardCharsets.UTF_8);
		// The schema is run one statement at a time, split on ';'. Empty pieces, such as the one
		// after the last ';', are skipped.
		for (String statement : schema.split(";")) {
			if (!statement.trim().isEmpty()) {
				db.execSQL(statement);
			}
		}
		// Fields in order: MD_ID, DM_IP, DM_CONNECT_TYPE_WIFI, DM_CONNECT_TYPE, DM_CLOUD_ID.
		// DM_CONNECT_STS starts at 1 for every device.
		Object[][] devices = { { "other", "127.0.0.7", 5, 1, null }, { "snmp1", "127.0.0.2", 1, 1, null }, { "snmp2", "127.0.0.3", 1, 1, null },
				{ "tcp1", "127.0.0.4", 2, 6, 41 }, { "tcp2", "127.0.0.6", 2, 1, 42 }, { "tcp3", "127.0.0.5", 2, 6, 43 } };
		for (Object[] device : devices) {
			db.execSQL("INSERT INTO t_device_mcher(MD_ID,DM_IP,DM_CONNECT_TYPE_WIFI,DM_CONNECT_STS,DM_CONNECT_TYPE,DM_CLOUD_ID) VALUES(?,?,?,1,?,?)", device);
			db.execSQL("INSERT INTO t_device_run_work(DM_ID,DRW_UPDATE_DT) VALUES(?,?)", new Object[] { device[0], old });
		}
		// Each pair below is {register, value}, put into a 25-register bank for tcp1.
		int[] tcp1 = new int[25];
		int[] tcp2 = new int[25];
		// from register 2 on, by position: type, in V, ..., out V (3), load (6), inside T (11),
		// alarm words (12-15), AP fault (16), battery V (17), model (18), capacity (22)
		int[][] tcp1Values = { { 2, 4 }, { 3, 2305 }, { 5, 2201 }, { 8, 40 }, { 13, 253 }, { 14, 2 }, { 19, 545 }, { 20, 70 }, { 24, 90 } };
		for (int[] value : tcp1Values) {
			tcp1[value[0]] = value[1];
		}
		// Register 18 is the AP-fault word (position 16 from register 2), set on tcp2 only.
		tcp2[18] = 1;
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "18080");
		// on Android an exception that a thread of the app leaves uncaught ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// The stubs are closed in reverse order when the block ends, even when an assertion fails.
		try (SnmpAgent snmp1 = new SnmpAgent("127.0.0.2", "1.3.6.1.4.1.38729.80.2.1.1.8.0=2305", "1.3.6.1.4.1.38729.80.2.1.1.10.0=2201",
				"1.3.6.1.4.1.38729.80.2.1.1.45.0=545", "1.3.6.1.4.1.38729.80.2.1.1.13.0=40", "1.3.6.1.4.1.38729.80.2.1.1.18.0=253",
				ALARM1 + "=1", "1.3.6.1.4.1.38729.80.2.1.1.33.0=0", MODEL + "=66", "1.3.6.1.4.1.38729.80.2.1.1.48.0=90");
				ModbusDevice device1 = new ModbusDevice("127.0.0.4", 333, tcp1);
				ModbusDevice device2 = new ModbusDevice("127.0.0.6", 333, tcp2);
				DeviceCloud cloud = new DeviceCloud(18080, "41:tcp1:6", "43:tcp3:5")) {
			ModuleDemo module = new ModuleDemo(new UZWebView(Robolectric.buildActivity(UZAppActivity.class).setup().get()));
			// db_path is the temporary folder, so the service opens the same emApp.db that this
			// test reads.
			module.jsmethod_init(new Calls("{data:{db_path:'" + folder.getRoot() + "',uid:'u1',token:'t1'}}"));
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Robolectric only records started services, so the service is created from the
			// recorded intent and started by hand.
			ServiceController<PowerLinkService> service = Robolectric.buildService(PowerLinkService.class, started).create();
			service.startCommand(0, 1);

			// In MD_ID order, each entry is status then type. snmp2 gives "91" because no agent
			// answers at 127.0.0.3. tcp3 gives "95": it doesn't answer, and it takes type 5 from
			// the cloud's entry for dpid 43. tcp1 was type 6 and ends at 1, which is also sent to
			// the cloud (checked below).
			waitFor(db, "SELECT group_concat(DM_CONNECT_STS||DM_CONNECT_TYPE, ' ') FROM (SELECT * FROM t_device_mcher ORDER BY MD_ID)", "11 11 91 11 11 95");
			// One log row per reading: snmp1 and tcp1, as the query below shows.
			waitFor(db, "SELECT count(*) FROM t_log", "2");
			waitFor(db, "SELECT group_concat(DM_ID||':'||AD_ID||':'||ALARM_STATUS, ' ') FROM (SELECT * FROM t_alarm_run_work ORDER BY DM_ID, AD_ID)",
					"snmp1:32:1 snmp1:66:1 tcp1:15:1 tcp1:67:1 tcp2:65:1");
			assertEquals("1", cloud.connectType("41"));
			// Readings are tenths: in-V 2305 gives 230.5, 545 gives 54.5 and 253 gives 25.3, while
			// load 40 gives 40.0. The SNMP and Modbus sources agree on all of these. The first
			// alarm word differs: 1 from ALARM1 on snmp1, 2 from register 14 on tcp1.
			assertEquals("snmp1 230.5 220.1 54.5 25.3 40.0 1 0|tcp1 230.5 220.1 54.5 25.3 40.0 2 0", query(db,
					"SELECT group_concat(DM_ID||' '||DATA_IN_V||' '||DATA_OUT_V||' '||DATA_BAT_V||' '||DATA_INSIDE_T||' '||DATA_LOAD_C||' '||DATA_ALARM||' '||DATA_ALARM2, '|') FROM (SELECT * FROM t_log ORDER BY DM_ID)"));
			assertEquals("2", query(db, "SELECT count(*) FROM t_today_log WHERE TL_DT = TL_UPDATE_DT"));
			// No thread of the service ended with an uncaught exception.
			assertEquals("[]", crashes.toString());
			// the service has closed every connection that it opened: only this test's is left
			long deadline = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for the count of descriptors on emApp.db to fall to one, the handle
			// this test holds.
			while (openConnections() > 1 && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(1, openConnections());
			// LIKE '%1' picks snmp1 and tcp1. tcp1's model 70 and capacity 90 come from registers
			// 20 and 24. tcp2 has no in-V value, so ifnull prints "null".
			assertEquals("snmp1 230.5 66.0 90.0|tcp1 230.5 70.0 90.0|tcp2 null", query(db,
					"SELECT group_concat(DM_ID||' '||ifnull(DATA_IN_V||' '||DATA_MODEL||' '||DATA_CAPACITY, 'null'), '|') FROM (SELECT * FROM t_device_run_work WHERE DM_ID LIKE '%1' OR DM_ID = 'tcp2' ORDER BY DM_ID)"));

			ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
			// The first poll must leave an alarm scheduled for the next one.
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertNotNull(alarm);
			SnmpUtil.setSnmp("127.0.0.2", ALARM1, "integer", "0");
			SnmpUtil.setSnmp("127.0.0.2", MODEL, "integer", "0");
			// Firing the alarm queues its intent. Idling the main looper delivers it, and that
			// starts the service again with the same json_str.
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(started.getStringExtra("json_str"), again.getStringExtra("json_str"));
			// startId 2 runs the second poll on the same service instance.
			service.withIntent(again).startCommand(0, 2);
			waitFor(db, "SELECT count(*) FROM t_log", "4");
			waitFor(db, "SELECT group_concat(AD_ID||':'||ALARM_STATUS, ' ') FROM (SELECT * FROM t_alarm_run_work WHERE DM_ID = 'snmp1' ORDER BY AD_ID)", "32:9 66:9");

			// close stops the service, and with it the polling
			service.destroy();
			assertNull(alarms.peekNextScheduledAlarm());
		}
	}

	private long openConnections() throws IOException {
		// The real path is used because the links in /proc/self/fd point at resolved paths.
		Path file = new File(folder.getRoot(), "emApp.db").toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException gone) {
					return false;
				}
			}).count();
		}
	}

	private static void waitFor(SQLiteDatabase db, String sql, String expected) throws InterruptedException {
		// Polls every 200 ms for up to 45 s. The final assert shows the SQL as its message, so a
		// timeout names the query.
		long deadline = System.currentTimeMillis() + 45000;
		while (!expected.equals(query(db, sql)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		assertEquals(sql, expected, query(db, sql));
	}

	private static String query(SQLiteDatabase db, String sql) {
		// Returns the first column of the first row as text, and try-with-resources closes the
		// cursor.
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToNext();
			return cursor.getString(0);
		}
	}
}
