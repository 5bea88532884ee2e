/*
 * On each start command that carries or has stored a JSON configuration, polls the configured
 * devices by SNMP on a background thread and writes their readings and alarm states into a SQLite
 * database. It then schedules an AlarmReceiver broadcast 30 seconds later. The configuration is
 * kept in a field, so later starts without one reuse it. Each pass writes all devices in one
 * transaction, and snmpBaterror runs inside it to turn two 32-bit alarm words into open or closed
 * alarm rows.
 */
package com.service.demo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {

	private static final String TAG = "MyService";
	int n = 0;
	private String data = "默认消息";
	MediaPlayer player;
	private boolean serviceRunning = false;

	/*
	 * 变量
	 */
	String ip;
	/**
	 * Last configuration received; it must hold db_path and device_list, and each device needs ip,
	 * MD_ID, y_type and an oids array of objects with oid and oidshort.
	 */
	String json_str;
	String test;

	public MyService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("--onBind()--");
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// 系统重启服务时 intent 可能为 null
		String intent_json_str = intent != null ? intent.getStringExtra("json_str") : null;
		// A start without the extra keeps the stored configuration. If none was ever received, no
		// pass runs and no alarm is scheduled.
		if (intent_json_str != null) {
			json_str = intent_json_str;
		}
		if (json_str != null) {
			Log.i(TAG, "onStartCommand");
			new Thread(new Runnable() {
				public void run() {
					String ZERO32 = "00000000000000000000000000000000";
					n++;
					try {
						// Any JSONException ends the whole pass. It can come from parsing here or
						// from a missing or non-numeric field later, y_type included. If it is
						// thrown inside the database loop, the transaction is rolled back.
						JSONObject myJsonObject = new JSONObject(json_str);
						String db_path = myJsonObject.getString("db_path");
						db_path = db_path + "/emApp.db";
						JSONArray device_list = myJsonObject
								.optJSONArray("device_list");
						int length = device_list.length();
						JSONArray all_arr = new JSONArray();

						for (int i = 0; i < length; i++) {
							JSONArray arr = new JSONArray();
							JSONObject device = device_list.getJSONObject(i);
							String d_ip = device.getString("ip");
							String MD_ID = device.getString("MD_ID");
							device.getInt("y_type");
							JSONArray d_oids = device.optJSONArray("oids");
							int oid_length = d_oids.length();
							boolean read_ok = true;
							for (int j = 0; j < oid_length; j++) {
								JSONObject oj = d_oids.getJSONObject(j);
								String oid = oj.getString("oid");
								String oidshort = oj.getString("oidshort");
								String rs = SnmpUtil.getSnmp(d_ip, oid);
								// One failed read drops the whole device from this pass, so its
								// log rows, alarms and run data stay untouched until a later pass
								// reads all of its OIDs.
								if (rs.equals("error") || rs.equals("unknown")) {
									read_ok = false;
									break;
								}
								JSONObject obj = new JSONObject();
								obj.put("oid", oid);
								obj.put("oidshort", oidshort);
								obj.put("data", rs);
								arr.put(obj);
							}
							if (read_ok) {
								JSONObject d_obj = new JSONObject();
								d_obj.put("MD_ID", MD_ID);
								d_obj.put("arr", arr);
								all_arr.put(d_obj);
							}
						}
						SQLiteDatabase db = openOrCreateDatabase(db_path, 0,
								null);
						// 获取当前时间
						Date currentTime = new Date();
						// 格式化日期
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// One timestamp is shared by every device's log and run rows in this pass;
						// snmpBaterror formats its own.
						String DRW_UPDATE_DT = formatter.format(currentTime);
						db.beginTransaction();
						try {
							int arr_length = all_arr.length();
							for (int i = 0; i < arr_length; i++) {
								JSONObject oj = all_arr.getJSONObject(i);
								String MD_ID = oj.getString("MD_ID");
								float DATA_IN_V = 0;
								float DATA_OUT_V = 0;
								float DATA_BAT_V = 0;
								float DATA_INSIDE_T = 0;
								float DATA_LOAD_C = 0;
								int DATA_ALARM = 0;
								int DATA_ALARM2 = 0;
								
								JSONArray oid_msg = oj.optJSONArray("arr");
								int oid_msg_length = oid_msg.length();
								for (int j = 0; j < oid_msg_length; j++) {
									JSONObject oj_msg = oid_msg
											.getJSONObject(j);
									// getInt parses the numeric strings stored earlier, and a
									// non-numeric reading throws and ends the pass. The oidshort
									// value decides which field gets the reading; a field with no
									// match is logged as 0.
									int oid_short = oj_msg.getInt("oidshort");
									float oid_data = oj_msg.getInt("data");
									int alarm_data = oj_msg.getInt("data");
									if (oid_short == 80108) {
										// Readings are divided by 10 as floats, so a raw 2205 is
										// stored as 220.5.
										DATA_IN_V = oid_data / 10;
									}
									if (oid_short == 80110) {
										DATA_OUT_V = oid_data / 10;
									}
									if (oid_short == 80137) {
										DATA_BAT_V = oid_data / 10;
									}
									if (oid_short == 80113) {
										DATA_LOAD_C = oid_data / 10;
									}
									if (oid_short == 80118) {
										DATA_INSIDE_T = oid_data / 10;
									}
									if (oid_short == 80132) {
										DATA_ALARM = alarm_data;
									}
									if (oid_short == 80133) {
										DATA_ALARM2 = alarm_data;
									}
								}

									// 告警开始
							
									//第一组告警
									
									String recDesc = Integer
											.toBinaryString(DATA_ALARM);
									// Left-pads the binary form to 32 characters so that index 0
									// is the most significant bit. For example, 5 gives "101",
									// which becomes 29 zeros followed by 101, with '1' at indices
									// 29 and 31. A negative word already has 32 digits and gets no
									// padding.
									char[] desc = (ZERO32.substring(0, 32 - recDesc
											.length()) + recDesc).toCharArray();
									snmpBaterror(desc, MD_ID , 1 , db);		
									//第二组告警
									
									String recDesc2 = Integer
											.toBinaryString(DATA_ALARM2);
									char[] desc2 = (ZERO32.substring(0, 32 - recDesc2
											.length()) + recDesc2).toCharArray();
									snmpBaterror(desc2, MD_ID , 2 , db);		


									// The positional inserts depend on each table's column order.
									// t_log gets the readings plus both raw alarm words, and
									// t_today_log gets the readings with the timestamp twice. The
									// t_device_run_work row is found by matching its DM_ID to
									// MD_ID.
									db
											.execSQL(
													"INSERT INTO t_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
													new Object[] {
															MD_ID,
															String.valueOf(DATA_IN_V),
															String.valueOf(DATA_OUT_V),
															String.valueOf(DATA_BAT_V),
															String.valueOf(DATA_INSIDE_T),
															String.valueOf(DATA_LOAD_C),
															DRW_UPDATE_DT,
															DATA_ALARM,
															DATA_ALARM2 });
									// 插入二行日志表
									db
											.execSQL(
													"INSERT INTO t_today_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)",
													new Object[] {
															MD_ID,
															String.valueOf(DATA_IN_V),
															String.valueOf(DATA_OUT_V),
															String.valueOf(DATA_BAT_V),
															String.valueOf(DATA_INSIDE_T),
															String.valueOf(DATA_LOAD_C),
															DRW_UPDATE_DT,
															DRW_UPDATE_DT });
									// 更新设备运行数据
									db.execSQL("UPDATE t_device_run_work SET " +
											"DATA_IN_V = ?," +
											" DATA_OUT_V = ?," +
											"DATA_BAT_V = ?," +
											"DATA_INSIDE_T = ?," +
											"DATA_LOAD_C = ?," +
											"DRW_UPDATE_DT = ? " +
											"WHERE DM_ID = ?",
											new Object[] {
														String.valueOf(DATA_IN_V),
														String.valueOf(DATA_OUT_V),
														String.valueOf(DATA_BAT_V),
														String.valueOf(DATA_INSIDE_T),
														String.valueOf(DATA_LOAD_C),
														DRW_UPDATE_DT, MD_ID });
								
							}
							// Without this call endTransaction rolls back, so all devices' writes
							// in the pass commit together or not at all.
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
							db.close();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// 间隔时间是30秒
			int interval = 30000;
			// A one-shot wakeup alarm fires 30 seconds after this start. Because the same
			// PendingIntent is built each time, a new set replaces any alarm still pending instead
			// of adding another.
			long triggerAtTime = SystemClock.elapsedRealtime() + interval;
			// 定时触发AlarmReceiver
			AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent alarmIntent = new Intent(this, AlarmReceiver.class);
			PendingIntent pi = PendingIntent
					.getBroadcast(this, 0, alarmIntent, 0);
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		super.onDestroy();
	}
	
	/**
	 * Checks each of the 32 alarm characters against t_alarm_run_work. A '1' inserts an active row
	 * with status 1 only when the device has no active row for that id, so repeated '1's never
	 * duplicate an alarm. A '0' closes the alarm with status 9 and a delete time, but only when an
	 * active row exists.
	 */
	protected void snmpBaterror(final char[] desc ,String md_id , int type , SQLiteDatabase db) {
			// 获取当前时间
			Date currentTime = new Date();
			// 格式化日期
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String DRW_UPDATE_DT = formatter.format(currentTime);
			String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
			String insert_sql = "INSERT INTO t_alarm_run_work(ARW_ID,DM_ID,AD_ID,AD_UPDATE_DT,ALARM_STATUS) VALUES(null, ?, ?, ?,1)";
			String update_sql = "UPDATE t_alarm_run_work SET ALARM_STATUS = 9, ALARM_DEL_TIME = ? WHERE DM_ID = ? and AD_ID = ?";
			int ad_id = 0;
			int DESC_DPS = 1;
			for (int i = 0 ; i < desc.length; i ++) {
					if(type == 1) {
						// Group 1 uses ids 1 to 32 and group 2 uses 33 to 64. Continuing the
						// example, indices 29 and 31 give ids 30 and 32, or 62 and 64.
						ad_id = DESC_DPS + i;
					} else if(type == 2) {
						ad_id = DESC_DPS + i + 32;
					}
					if("1".equals(String.valueOf(desc[i]))) {
						
						Cursor cursor = db.rawQuery(sql, new String[] {
								md_id, String.valueOf(ad_id) });
						if (cursor.moveToNext()) {
							int count = cursor.getInt(0);
							if (count <= 0) {
								db.execSQL(insert_sql, new Object[] {
										md_id, ad_id ,
										DRW_UPDATE_DT });
							}
						}
						cursor.close();
					} else {
						Cursor cursor = db.rawQuery(sql, new String[] {
								md_id, String.valueOf(ad_id) });
						if (cursor.moveToNext()) {
							int count = cursor.getInt(0);
							if (count > 0) {
								// The update is not limited to active rows, so every row for this
								// device and id gets status 9 and the new delete time.
								db.execSQL(update_sql, new Object[] {
										DRW_UPDATE_DT, md_id, ad_id});
							}
						}
						cursor.close();
					}
			}
	}
}
