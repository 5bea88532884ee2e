/*
 * Polls power devices on ticks aligned to second 0 or 30 and records their readings, alarm bits
 * and connection state in a local SQLite database. onStartCommand takes a JSON config (database
 * folder, uid, token), waits for the next mark, lists devices from t_device_mcher and hands each
 * one to a five-thread pool, then schedules a broadcast carrying the same config 30 seconds later.
 * runService reads SNMP devices (types 1 and 3) OID by OID or TCP devices (types 2 and 4) with one
 * request message, then passes the readings to data_processing or data_processing2. Those two log
 * the values and turn alarm words into rows of t_alarm_run_work, while update_connect_status and
 * update_connect_status2 keep per-device status in t_device_mcher. The three batch-writing methods
 * share one semaphore, so their transactions never overlap across pool threads.
 */
package com.service.demo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service with no binder; its in-memory state is the config string, the running flag and
 * the pool, while all device state lives in the database.
 */
public class PowerLinkService extends Service {
    /**
     * Each entry pairs the full dotted SNMP OID, which runService sends to the device, with a
     * five-digit short code; data_processing matches readings only by the short code, so a new
     * entry needs a matching branch there to be stored at all.
     */
    private static Map<String,Object> OID_IN_V = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.8.0"); put("oidshort", "80108"); }};
    private static Map<String,Object> OID_OUT_V = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.10.0"); put("oidshort", "80110"); }};
    private static Map<String,Object> OID_BAT_V = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.45.0"); put("oidshort", "80137"); }};
    private static Map<String,Object> OID_LOAD_C = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.13.0"); put("oidshort", "80113"); }};
    private static Map<String,Object> OID_INSIDE_T = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.18.0"); put("oidshort", "80118"); }};
    private static Map<String,Object> OID_ALARM = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.32.0"); put("oidshort", "80132"); }};
    private static Map<String,Object> OID_ALARM2 = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.33.0"); put("oidshort", "80133"); }};
    private static Map<String,Object> OID_MODEL = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.34.0"); put("oidshort", "80134"); }};
    private static Map<String,Object> OID_CAPACITY = new HashMap<String, Object>(){{ put("oid", "1.3.6.1.4.1.38729.80.2.1.1.48.0"); put("oidshort", "80148"); }};

    /**
     * runService queries these in list order; every SNMP device map refers to this same list, and
     * the first failed OID stops the remaining ones for that device.
     */
    private static List<Map<String, Object>> OIDS = Arrays.asList(OID_IN_V,OID_OUT_V,OID_BAT_V,OID_LOAD_C,OID_INSIDE_T,OID_ALARM,OID_ALARM2,OID_MODEL,OID_CAPACITY);
    /**
     * Created in onCreate with five threads, so at most five devices are polled at once; each task
     * opens its own database connection.
     */
    private ExecutorService fixedThreadPool;
    int n = 0;
    /**
     * Last non-empty config received through the json_str extra; a later intent without the extra
     * leaves it unchanged, and it is forwarded in every scheduled broadcast.
     */
    String json_str;
    /**
     * Volatile because waiting threads read it in their loop while onDestroy clears it on another
     * thread; once cleared, a thread still waiting for its mark exits without polling.
     */
    private volatile boolean serviceRunning = false;
    /**
     * Seconds since a device's last stored reading (DRW_UPDATE_DT in t_device_run_work) after
     * which a failed read sets its status to 9.
     */
    int timeOutSecond = 60;
    int cloudTimeOutSecond = 480;
    /**
     * Seconds without stored readings before update_connect_status2 queries the cloud service
     * about a device whose connection type is 6 or 7.
     */
    int cloudTimeOutStart = 120;

    /**
     * One permit: data_processing, data_processing2 and data_processing_error take it around their
     * transactions, so pool threads, each on its own connection, never run those transactions at
     * the same time. Semaphore isn't reentrant, so a holder must release it before calling another
     * of these methods.
     */
    private Semaphore semaphoreTransaction = new Semaphore(1);

    /**
     * Returns no binder, so the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("--onBind()--");
        return null;
    }

    /**
     * Runs before the first onStartCommand, so the pool and the running flag are ready before any
     * waiting thread starts.
     */
    @Override
    public void onCreate() { fixedThreadPool = Executors.newFixedThreadPool(5); serviceRunning = true; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips everything, so that call starts no thread and sets no alarm.
        if(intent!=null) {
            String intent_json_str = intent.getStringExtra("json_str");
            // A missing or empty extra keeps the config from an earlier start.
            if(intent_json_str!=null && !intent_json_str.isEmpty()){
                json_str = intent_json_str;
            }

            // Each start with a config spawns its own waiting thread, so two starts before the
            // same mark may each run a polling round at that mark.
            if(json_str!=null){
                Thread my_thread = new Thread(new Runnable() {
                    // Per-thread flag cleared on the first pass that sees the mark, so each thread
                    // runs at most one polling round and then ends.
                    boolean waiting = true;
                    @Override
                    public void run() {

                        // wait until the clock reaches second 0 or 30, unless the service stops first
                        while (waiting && serviceRunning) {

                            // The clock is read again on every pass with no pause in between; a
                            // pass at any other second simply loops.
                            Calendar calendar = Calendar.getInstance();
                            int second = calendar.get(Calendar.SECOND);
                            // Example: started at 12:00:17, the thread loops until 12:00:30, runs
                            // the round once and exits.
                            if (second == 0 || second == 30) {
                                waiting = false;
                                Date currentTime = new Date();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // One timestamp for the whole round: every device's log rows,
                                // alarm times and status times from this round carry it, and the
                                // status methods later parse stored values back with the same
                                // pattern.
                                String DRW_UPDATE_DT = formatter.format(currentTime);
                                n++;
                                try {
                                    // A missing db_path, uid or token makes getString throw
                                    // JSONException, which skips both the device round and the
                                    // next alarm for this tick.
                                    JSONObject myJsonObject = new JSONObject(json_str);
                                    // The config holds a folder and the file name is appended
                                    // here, e.g. a db_path of /data/x gives /data/x/emApp.db.
                                    String db_path = myJsonObject.getString("db_path") + "/emApp.db";
                                    String u_id = myJsonObject.getString("uid");
                                    String u_token = myJsonObject.getString("token");
                                    // This connection only lists devices and is closed before any
                                    // task is queued; each task opens its own.
                                    SQLiteDatabase db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE, null);
                                    // DM_CONNECT_TYPE_WIFI is read as y_type and picks the
                                    // protocol for each device below.
                                    String sql = "SELECT MD_ID,DM_IP,DM_CONNECT_TYPE_WIFI AS y_type FROM t_device_mcher";
                                    Cursor cursor = db.rawQuery(sql, null);
                                    List<Map<String, Object>> pointList = new ArrayList<>();
                                    List<Map<String, Object>> device_list = new ArrayList<>();
                                    // Request sent to every TCP device through TcpClient.send; all
                                    // devices of types 2 and 4 share this one message.
                                    String tcp_msg = "01040002001711c4";

                                    while (cursor.moveToNext()) {
                                        Map<String, Object> point = new HashMap<>();
                                        point.put("y_type", cursor.getInt(cursor.getColumnIndex("y_type")));
                                        point.put("MD_ID", cursor.getString(cursor.getColumnIndex("MD_ID")));
                                        point.put("ip", cursor.getString(cursor.getColumnIndex("DM_IP")));
                                        pointList.add(point);
                                    }
                                    cursor.close();
                                    db.close();
                                    // Builds one task map per device with keys ip, MD_ID, y_type
                                    // and oids, where oids is the OID list for SNMP types and the
                                    // message string for TCP types; runService casts it using the
                                    // same type test.
                                    for (int i = 0; i < pointList.size(); i++) {
                                        Map<String, Object> map = new HashMap<>();
                                        int y_type = (int) (pointList.get(i).get("y_type"));
                                        if (y_type == 1 || y_type == 3) {
                                            map.put("ip", pointList.get(i).get("ip"));
                                            map.put("MD_ID", pointList.get(i).get("MD_ID"));
                                            map.put("y_type", y_type);
                                            map.put("oids", OIDS);
                                        } else if (y_type == 2 || y_type == 4) {
                                            map.put("ip", pointList.get(i).get("ip"));
                                            map.put("MD_ID", pointList.get(i).get("MD_ID"));
                                            map.put("y_type", y_type);
                                            map.put("oids", tcp_msg);
                                        }
                                        // A device whose type is not 1, 2, 3 or 4 leaves the map
                                        // empty and isn't polled.
                                        if (!map.isEmpty()) {
                                            device_list.add(map);
                                        }
                                    }
                                    int length = device_list.size();
                                    // Tasks queue on the five-thread pool: with eight devices,
                                    // five start now and three wait for a free thread. This thread
                                    // doesn't wait for them, so the alarm below is set while polls
                                    // may still be running.
                                    for (int i =0;i<length;i++)
                                    {
                                        Map<String, Object> device = device_list.get(i);

                                        fixedThreadPool.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                runService(device, db_path,DRW_UPDATE_DT,u_id,u_token);
                                            }
                                        });
                                    }

                                    // Schedules the broadcast 30 seconds after this round started;
                                    // elapsed-realtime time ignores wall-clock changes, and the
                                    // WAKEUP type wakes the device when it fires.
                                    AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    int interval = 30*1000;
                                    long triggerAtTime = SystemClock.elapsedRealtime() + interval;
                                    Intent i = new Intent(PowerLinkService.this, AlarmReceiver.class);
                                    i.putExtra("json_str",json_str);
                                    // Request code 0 and flags 0 give every round a PendingIntent
                                    // equal to the previous one, so setting it replaces any
                                    // pending alarm rather than adding another, and onDestroy can
                                    // cancel it with a fresh intent.
                                    PendingIntent pi = PendingIntent.getBroadcast(PowerLinkService.this, 0, i, 0);
                                    // API 23 and up use setExactAndAllowWhileIdle so the alarm can
                                    // fire in Doze; API 19 to 22 use setExact since plain set may
                                    // be deferred there; older versions use set, which fires at
                                    // the given time on them.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
                                    } else {
                                        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                my_thread.start();
            }
        }
       return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on a pool thread for one device of the current round. It opens its own connection,
     * which the outer finally closes on every exit after opening; if opening fails it returns
     * without recording anything, not even a connection status. Every write here uses the round's
     * DRW_UPDATE_DT.
     */
    private void runService(Map<String, Object> device,String db_path,String DRW_UPDATE_DT,String u_id,String u_token)//被定时执行的任务
    {
        JSONArray arr = new JSONArray();
        JSONArray all_arr = new JSONArray();
        JSONObject d_obj = null;
        SQLiteDatabase db = null;
        try {
            try{
                db = SQLiteDatabase.openDatabase(db_path,null,SQLiteDatabase.OPEN_READWRITE,null);
            }catch (SQLiteException sqle) {
                return;
            }catch (Exception e){
                return;
            }
            String d_ip = String.valueOf(device.get("ip"));
            String MD_ID = String.valueOf(device.get("MD_ID"));
            // Unboxes the Integer stored by onStartCommand; the same 1/3 and 2/4 split chooses the
            // branch.
            int y_type = (int) device.get("y_type");
            if(y_type == 1||y_type == 3)
            {
                List<Map<String, Object>> d_oids = (List<Map<String, Object>>) device.get("oids");
                int oid_length = d_oids.size();
                boolean read_ok = true;
                for(int j = 0;j<oid_length;j++)//查询设备所有OID值并将其存为JSON格式
                {
                    Map<String, Object> oj = d_oids.get(j);
                    String oid = String.valueOf(oj.get("oid"));
                    String oidshort = String.valueOf(oj.get("oidshort"));
                    // getSnmp returns a string; the values "error" and "unknown" count as a failed
                    // read, anything else is kept as the reading.
                    String rs = SnmpUtil.getSnmp(d_ip,oid);
                    if(rs.equals("error")||rs.equals("unknown"))
                    {
                        // One failed OID discards the readings gathered so far; e.g. if the fourth
                        // of nine fails, none of the first three is stored.
                        read_ok=false;
                        break;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("oid",oid);
                    obj.put("oidshort",oidshort);
                    obj.put("data",rs);
                    arr.put(obj);
                }

                if(!read_ok)// a failed SNMP read: update the device timeout status and return early
                {
                    // timed_out true sets status 9 only after timeOutSecond without stored
                    // readings, not on this single failure.
                    update_connect_status(MD_ID,db,true,DRW_UPDATE_DT);
                    // Returning here skips data_processing, so t_device_run_work keeps its older
                    // DRW_UPDATE_DT, which is what lets the elapsed time in the timeout check grow
                    // across failed rounds.
                    return;
                }
                // Wraps the readings as one {MD_ID, arr} element of all_arr, the shape
                // data_processing loops over; the status update runs after the batch, outside its
                // transaction.
                d_obj = new JSONObject();
                d_obj.put("MD_ID",MD_ID);
                d_obj.put("arr",arr);
                all_arr.put(d_obj);
                data_processing(all_arr,db,DRW_UPDATE_DT);
                update_connect_status(MD_ID,db,false,DRW_UPDATE_DT);
            }
            else if(y_type == 2||y_type == 4)
            {
                // Fixed device port 333, with the connect limited to 1 s and each read to 6 s; an
                // unknown host, refused connection or timeout ends in an IOException handled below
                // as a timed-out read.
                Socket socket= new Socket();
                try {
                    String msg = (String) device.get("oids");
                    int port = 333;
                    InetAddress addr = InetAddress.getByName(d_ip);
                    int nTimeOut = 6000;
                    socket.setSoTimeout(nTimeOut);
                    socket.connect(new InetSocketAddress(addr, port), 1000);
                    TcpClient client = new TcpClient();
                    // Readings start at index 1 of the reply; element 0 is only checked through
                    // its MRW_ID.
                    List<Map<String, Object>> reply = client.send(socket, msg);
                    String data_80136 = "0";
                    // Closed as soon as the reply is in; the close in finally then has no effect,
                    // since closing an already closed socket does nothing.
                    socket.close();
                    // A positive MRW_ID counts as a good reply; zero or negative is recorded as a
                    // timed-out read.
                    if(Integer.parseInt(reply.get(0).get("MRW_ID").toString())>0)
                    {
                        for(int i =1;i<reply.size();i++)
                        {
                            JSONObject obj = new JSONObject();
                            // For TCP readings oid holds the position in the reply, not a dotted
                            // OID; data_processing2 matches only oidshort.
                            obj.put("oid",i);
                            obj.put("oidshort",reply.get(i).get("SC_ID"));
                            obj.put("data",reply.get(i).get("data"));
                            arr.put(obj);
                            // Keeps the 80136 reading; a value of "1" sends the device down the
                            // alarm path below instead of storing its readings.
                            if("80136".equals(reply.get(i).get("SC_ID")))
                            {
                                data_80136 = reply.get(i).get("data").toString();
                            }
                        }
                        // With 80136 equal to "1", alarm 65 is raised and the device still counts
                        // as reached, but none of this round's readings are logged and
                        // t_device_run_work keeps its previous values.
                        if("1".equals(data_80136))
                        {
                            apError(MD_ID,true,db,DRW_UPDATE_DT);
                            update_connect_status2(MD_ID,db,false,DRW_UPDATE_DT,u_id,u_token);
                            return;
                        }
                        JSONObject d_obj1 = new JSONObject();
                        d_obj1.put("MD_ID",MD_ID);
                        d_obj1.put("arr",arr);
                        all_arr.put(d_obj1);
                        // Readings are stored first, then alarm 65 is cleared, then status is
                        // updated; apError and update_connect_status2 write outside the
                        // semaphore-guarded transaction.
                        data_processing2(all_arr,db,DRW_UPDATE_DT);
                        apError(MD_ID,false,db,DRW_UPDATE_DT);
                        update_connect_status2(MD_ID,db,false,DRW_UPDATE_DT,u_id,u_token);
                    }
                    else
                    {
                        update_connect_status2(MD_ID,db,true,DRW_UPDATE_DT,u_id,u_token);
                    }
                } catch (SocketException e) {
                    // SocketException is itself an IOException; connect failures and read timeouts
                    // both end here as a timed-out read.
                    update_connect_status2(MD_ID,db,true,DRW_UPDATE_DT,u_id,u_token);
                } catch (IOException e1) {
                    update_connect_status2(MD_ID,db,true,DRW_UPDATE_DT,u_id,u_token);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from the put calls is only printed; the finally still closes this
            // task's connection.
            e.printStackTrace();
        } finally {
            // The early returns after a failed open also pass through here, with db still null.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Writes each error item as a rank-3 row of t_alarm_desc: MRW_ID into AD_DESC, the message
     * into AD_DESC_EN and the round timestamp into AD_DESC_TW. It is called from the batch
     * methods' finally after they have released the semaphore, because it takes the permit again.
     * Any failure leaves setTransactionSuccessful unreached, so endTransaction rolls the inserts
     * back, and the error is otherwise ignored.
     */
    private void  data_processing_error(List<Map<String,Object>> errors,SQLiteDatabase db,String DRW_UPDATE_DT)
    {
        try{
            semaphoreTransaction.acquire();
            db.beginTransaction();
            for(int i =0;i<errors.size();i++)
            {
                db.execSQL("INSERT INTO t_alarm_desc(AD_ID,AD_RANK,AD_DESC,AD_DESC_EN,AD_DESC_TW) VALUES(null,3, ?, ?, ?)",
                        new Object[]{errors.get(i).get("MRW_ID"),errors.get(i).get("data"),DRW_UPDATE_DT});
            }
            db.setTransactionSuccessful();
        }catch(SQLiteException sqle) {
        }catch(Exception e){
        }finally {
            // endTransaction runs before release so no other thread starts its transaction while
            // this one is still open; a disk error raised by it is swallowed.
            try{
                try {
                    db.endTransaction();
                } finally {
                    semaphoreTransaction.release();
                }
            }catch(SQLiteDiskIOException sqle) {
            }
        }
    }

    /**
     * Keeps DM_CONNECT_STS in t_device_mcher at 1 or 9, writing only on a change and stamping
     * DM_CONNECT_TIME with the round time. A failed read sets 9 only when the last stored reading
     * is more than timeOutSecond old. Example: readings last stored at 12:00:00; a failure at
     * 12:00:30 gives 30 s and no change, one at 12:01:30 gives 90 s and sets 9. A good read turns
     * 9 back into 1.
     */
    private void update_connect_status(String MD_ID, SQLiteDatabase db,boolean timed_out,String DRW_UPDATE_DT) {//if update connect status
        try {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date beginDate;

            String DM_CONNECT_STS_true = "1";
            String DM_CONNECT_STS_false = "9";
            String sql = "select DM_CONNECT_STS as c from t_device_mcher where MD_ID = ?";
            String sql2 = "select DRW_UPDATE_DT as c from t_device_run_work where DM_ID = ?";
            String update_sql = "UPDATE t_device_mcher SET DM_CONNECT_STS = ?, DM_CONNECT_TIME = ? WHERE MD_ID = ?";

            if (timed_out) {//Timeout
                // DRW_UPDATE_DT here is the time data_processing last wrote readings for this
                // device; with no run-work row, a failure changes nothing.
                Cursor cursor2 = db.rawQuery(sql2, new String[]{MD_ID});
                if (cursor2.moveToNext()) {
                    beginDate = formatter.parse(cursor2.getString(0));
                    // Both times use the same pattern and the default time zone; a stored time
                    // that doesn't parse throws ParseException and the status write is skipped.
                    long uptime = (currentTime.getTime() - beginDate.getTime()) / 1000;
                    if (uptime > timeOutSecond) {
                        Cursor cursor = db.rawQuery(sql, new String[]{MD_ID});
                        if (cursor.moveToNext()) {
                            int connect_sts = cursor.getInt(0);
                            // Writing only when the value differs keeps DM_CONNECT_TIME at the
                            // moment of the last change rather than the latest failed round.
                            if (connect_sts != 9) {
                                db.execSQL(update_sql, new Object[]{DM_CONNECT_STS_false, DRW_UPDATE_DT, MD_ID});
                            }
                        }
                        cursor.close();
                    }
                }
                cursor2.close();
            } else//Not timed out
            {
                Cursor cursor = db.rawQuery(sql, new String[]{MD_ID});
                if (cursor.moveToNext()) {
                    int connect_sts = cursor.getInt(0);
                    if (connect_sts == 9) {
                        db.execSQL(update_sql, new Object[]{DM_CONNECT_STS_true, DRW_UPDATE_DT, MD_ID});
                    }
                }
                cursor.close();
            }
        }catch (ParseException| SQLiteException e) {
        }
    }

    /**
     * Does the same 1/9 status upkeep as update_connect_status for TCP devices and also steps
     * DM_CONNECT_TYPE. On a good read the type moves to 6 from any value other than 1 or 6, and
     * from 6 to 1, which also reports run model 1 to the cloud; e.g. 5 becomes 6 after one good
     * round and 1 after the next. On a failed read, a device of type 6 or 7 without readings for
     * over cloudTimeOutStart seconds is checked against its cloud record.
     */
    private void update_connect_status2(String MD_ID, SQLiteDatabase db,boolean timed_out,String DRW_UPDATE_DT,String u_id,String u_token) {//if update connect status
        try {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date beginDate;

            String DM_CONNECT_STS_true = "1";
            String DM_CONNECT_STS_false = "9";
            String DM_CONNECT_TYPE_true = "1";
            String DM_CONNECT_TYPE_false = "5";
            String sql0 = "select DM_CONNECT_TYPE as c from t_device_mcher where MD_ID = ?";
            String sql = "select DM_CONNECT_STS as c from t_device_mcher where MD_ID = ?";
            String sql2 = "select DRW_UPDATE_DT as c from t_device_run_work where DM_ID = ?";
            String sql3 = "select DM_CLOUD_ID as c from t_device_mcher where MD_ID = ?";
            String update_sql = "UPDATE t_device_mcher SET DM_CONNECT_STS = ?, DM_CONNECT_TIME = ? WHERE MD_ID = ?";
            String update_sql2 = "UPDATE t_device_mcher SET DM_CONNECT_TYPE = ? WHERE MD_ID = ?";

            if (timed_out) {
                Cursor cursor2 = db.rawQuery(sql2, new String[]{MD_ID});
                if (cursor2.moveToNext()) {
                    beginDate = formatter.parse(cursor2.getString(0));
                    long uptime = (currentTime.getTime() - beginDate.getTime()) / 1000;
                    if (uptime > timeOutSecond) {
                        Cursor cursor = db.rawQuery(sql, new String[]{MD_ID});
                        if (cursor.moveToNext()) {
                            int connect_sts = cursor.getInt(0);
                            if (connect_sts != 9) {
                                db.execSQL(update_sql, new Object[]{DM_CONNECT_STS_false, DRW_UPDATE_DT, MD_ID});
                            }
                        }
                        cursor.close();
                    }

                    // This type check runs whether or not the 60-second status threshold was
                    // passed, but it only acts past 120 s, so at 90 s the status becomes 9 while
                    // no cloud request is made yet.
                    Cursor cursor0 = db.rawQuery(sql0, new String[]{MD_ID});
                    if (cursor0.moveToNext()) {
                        int connect_type = cursor0.getInt(0);
                        if (connect_type == 6 || connect_type == 7) {
                            if (uptime > cloudTimeOutStart) {
                                Map<String, String> param = new HashMap<>();
                                String url = "https://cloud.device-service.example/device/getDevice";
                                param.put("uid", u_id);
                                param.put("token", u_token);
                                param.put("dpClientId", MD_ID);
                                // Element 1 of the response is compared with "200" and element 0
                                // is parsed as the JSON body.
                                ArrayList<String> response = NetConnection.getURLResponseStatic(url, param);
                                if (response.get(1).equals("200")) {
                                    try {
                                        JSONObject asr = new JSONObject(response.get(0));
                                        // Only a tag of "S" is used; a cloud DP_CONNECT_TYPE of
                                        // "5" sets the local type to 5, which ends these cloud
                                        // checks because failed rounds only look at types 6 and 7.
                                        // JSON errors are ignored.
                                        if (asr.get("tag").toString().equals("S")) {
                                            JSONObject i_device = new JSONObject(asr.get("device").toString());
                                            String cc_type = i_device.get("DP_CONNECT_TYPE").toString();
                                            System.out.println("cc_type:" + cc_type);
                                            if ("5".equals(cc_type)) {
                                                if (connect_type != 5) {
                                                    db.execSQL(update_sql2, new Object[]{DM_CONNECT_TYPE_false, MD_ID});
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }
                    cursor0.close();
                }
                cursor2.close();
            } else {
                Cursor cursor = db.rawQuery(sql, new String[]{MD_ID});
                if (cursor.moveToNext()) {
                    int connect_sts = cursor.getInt(0);
                    if (connect_sts == 9) {
                        db.execSQL(update_sql, new Object[]{DM_CONNECT_STS_true, DRW_UPDATE_DT, MD_ID});
                    }
                }
                cursor.close();
                Cursor cursor00 = db.rawQuery(sql0, new String[]{MD_ID});
                if (cursor00.moveToNext()) {
                    int connect_type = cursor00.getInt(0);
                    // Type 1 is left alone; any other type except 6 first becomes 6, and only a
                    // later good round with the type already 6 moves it to 1.
                    if (connect_type != 1) {
                        if(connect_type != 6) {
                            db.execSQL(update_sql2, new Object[]{"6", MD_ID});
                        }else{
                            db.execSQL(update_sql2, new Object[]{DM_CONNECT_TYPE_true, MD_ID});
                            Cursor cursor3 = db.rawQuery(sql3, new String[]{MD_ID});
                            // dpid sent when the cloud-id query returns no row.
                            int cloud_id = 9999;
                            if (cursor3.moveToNext()) {
                                cloud_id = cursor3.getInt(0);
                            }
                            cursor3.close();
                            // Failures of the cloud call are ignored; the local type is already 1,
                            // so later good rounds skip this branch and the call isn't repeated.
                            try {
                                Map<String, String> param2 = new HashMap<>();
                                String url2 = "https://cloud.device-service.example/device/putDeviceRunModel";
                                param2.put("uid", u_id);
                                param2.put("token", u_token);
                                param2.put("dpid", String.valueOf(cloud_id));
                                param2.put("runmodel", "1");
                                NetConnection.getURLResponseStatic2(url2,param2);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                cursor00.close();
            }
        } catch (ParseException| SQLiteException e) {
        }
    }

    /**
     * Stores one round of SNMP readings in a single transaction held under semaphoreTransaction.
     * For each {MD_ID, arr} element it turns short codes into values, updates alarm rows from the
     * two alarm words and the model code, then appends rows to t_log and t_today_log and
     * overwrites the device's row in t_device_run_work. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls back every write of the batch, including
     * alarm changes made through the same connection.
     */
    public void data_processing(JSONArray all_arr,SQLiteDatabase db,String DRW_UPDATE_DT)//insert
    {
        // Padding source so each alarm word becomes exactly 32 binary digits.
        String ZERO32 = "00000000000000000000000000000000";
        String insertSql1 = "INSERT INTO t_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String insertSql2 = "INSERT INTO t_today_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)";
        String update1 = "UPDATE t_device_run_work SET DATA_IN_V = ?, DATA_OUT_V = ?,DATA_BAT_V = ?,DATA_INSIDE_T = ?,DATA_LOAD_C = ?,DATA_MODEL = ?,DATA_CAPACITY = ?,DRW_UPDATE_DT = ? WHERE DM_ID = ?";
        try{
            semaphoreTransaction.acquire();
            db.beginTransaction();
            // Compiled once per batch and rebound for every element.
            SQLiteStatement statement1 = db.compileStatement(insertSql1);
            SQLiteStatement statement2 = db.compileStatement(insertSql2);
            SQLiteStatement statement3 = db.compileStatement(update1);
            int arr_length = all_arr.length();
            for(int i=0;i<arr_length;i++)
            {
                JSONObject oj = all_arr.getJSONObject(i);
                String MD_ID = oj.getString("MD_ID");
                // Readings missing from arr stay 0 and are stored as "0.0"; alarm words default to
                // "0", which clears all their alarm codes.
                float DATA_IN_V = 0;
                float DATA_OUT_V = 0;
                float DATA_BAT_V = 0;
                float DATA_INSIDE_T = 0;
                float DATA_LOAD_C = 0;
                float DATA_MODEL = 0;
                float DATA_CAPACITY = 0;
                String DATA_ALARM ="0";
                String DATA_ALARM2 ="0";
                JSONArray oid_msg = oj.optJSONArray("arr");
                int oid_msg_length = oid_msg.length();
                for(int j =0;j<oid_msg_length;j++)
                {
                    JSONObject oj_msg = oid_msg.getJSONObject(j);
                    // getInt accepts numeric strings, so string readings from getSnmp work; a
                    // non-numeric reading throws JSONException and rolls back the whole batch.
                    int oid_short = oj_msg.getInt("oidshort");
                    // Held as float so dividing by 10 keeps the tenth: a reading of 2205 becomes
                    // 220.5.
                    float oid_data = oj_msg.getInt("data");
                    String alarm_data = oj_msg.getString("data");
                    if(oid_short==80108) {
                        DATA_IN_V = oid_data / 10;
                    }
                    if(oid_short==80110) {
                        DATA_OUT_V = oid_data / 10;
                    }
                    if(oid_short==80137) {
                        DATA_BAT_V = oid_data / 10;
                    }
                    if(oid_short==80113) {
                        // Load is capped at 150: a reading of 163 is stored as 150, smaller values
                        // unchanged.
                        DATA_LOAD_C = oid_data;
                        if(DATA_LOAD_C>=150)
                            DATA_LOAD_C = 150;
                    }
                    if(oid_short==80118) {
                        DATA_INSIDE_T = oid_data / 10;
                    }
                    if(oid_short==80132) {
                        DATA_ALARM = alarm_data;
                    }
                    if(oid_short==80133) {
                        DATA_ALARM2 = alarm_data;
                    }
                    if(oid_short==80134) {
                        DATA_MODEL = oid_data;
                    }
                    if(oid_short==80148) {
                        DATA_CAPACITY = oid_data;
                    }
                }
                // Example: alarm word "5" gives binary 101, padded to 29 zeros then 101. The int
                // cast keeps at most 32 bits, so the padding length is never negative; 4294967295
                // becomes -1, whose binary form is 32 ones.
                String recDesc = Integer.toBinaryString((int)Long.parseLong(DATA_ALARM));
                char[] desc = (ZERO32.substring(0,32-recDesc.length()) + recDesc).toCharArray();
                // desc[0] is the highest bit, so with word 1 the lowest bit maps to alarm code 32
                // and the highest to code 1; word 2 covers codes 33 to 64.
                snmpBaterror(desc,MD_ID,1,db,DRW_UPDATE_DT);
                String recDesc2 = Integer.toBinaryString((int)Long.parseLong(DATA_ALARM2));
                char[] desc2 = (ZERO32.substring(0,32-recDesc2.length()) + recDesc2).toCharArray();
                snmpBaterror(desc2,MD_ID,2,db,DRW_UPDATE_DT);
                // The rounded model code selects among alarms 66 to 69 in modelError.
                int y_a = Math.round(DATA_MODEL);
                modelError(y_a,MD_ID,db,DRW_UPDATE_DT);
                statement1.clearBindings(); //清除以前的绑定
                statement1.bindString(1, MD_ID);
                statement1.bindString(2, String.valueOf(DATA_IN_V));
                statement1.bindString(3, String.valueOf(DATA_OUT_V));
                statement1.bindString(4, String.valueOf(DATA_BAT_V));
                statement1.bindString(5, String.valueOf(DATA_INSIDE_T));
                statement1.bindString(6, String.valueOf(DATA_LOAD_C));
                statement1.bindString(7, DRW_UPDATE_DT);
                statement1.bindString(8, DATA_ALARM);
                statement1.bindString(9, DATA_ALARM2);
                // Each round appends one row per device to t_log and t_today_log; t_log also
                // receives both alarm words, and t_today_log receives the round time twice.
                statement1.executeInsert();

                statement2.clearBindings(); //清除以前的绑定
                statement2.bindString(1, MD_ID);
                statement2.bindString(2, String.valueOf(DATA_IN_V));
                statement2.bindString(3, String.valueOf(DATA_OUT_V));
                statement2.bindString(4, String.valueOf(DATA_BAT_V));
                statement2.bindString(5, String.valueOf(DATA_INSIDE_T));
                statement2.bindString(6, String.valueOf(DATA_LOAD_C));
                statement2.bindString(7, DRW_UPDATE_DT);
                statement2.bindString(8, DRW_UPDATE_DT);
                statement2.executeInsert();

                statement3.clearBindings();
                statement3.bindString(1, String.valueOf(DATA_IN_V));
                statement3.bindString(2, String.valueOf(DATA_OUT_V));
                statement3.bindString(3, String.valueOf(DATA_BAT_V));
                statement3.bindString(4, String.valueOf(DATA_INSIDE_T));
                statement3.bindString(5, String.valueOf(DATA_LOAD_C));
                statement3.bindString(6, String.valueOf(DATA_MODEL));
                statement3.bindString(7, String.valueOf(DATA_CAPACITY));
                statement3.bindString(8, DRW_UPDATE_DT);
                statement3.bindString(9, MD_ID);
                // This UPDATE writes the DRW_UPDATE_DT that update_connect_status reads as the
                // last good reading; with no row for DM_ID it changes nothing and raises no error.
                statement3.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        }catch(JSONException jsone) {

        }catch(SQLiteException sqle) {

        }catch(Exception e){

        }finally {
            // Release happens in the inner finally before the disk-error catch calls
            // data_processing_error, which takes the permit again; in the other order the thread
            // would block on its own permit.
            try{
                try {
                    db.endTransaction();
                } finally {
                    semaphoreTransaction.release();
                }
            }catch (SQLiteDiskIOException sqldioe){
                // A disk I/O error at commit is recorded as an error row with MRW_ID -2 and the
                // message, written through the same connection.
                List<Map<String,Object>> lista = new ArrayList<>();
                Map<String,Object>  errorItem = new HashMap<>();
                errorItem.put("MRW_ID","-2");
                errorItem.put("data","error:"+sqldioe.getMessage());
                lista.add(errorItem);
                data_processing_error(lista,db,DRW_UPDATE_DT);
            }
        }
    }

    /**
     * TCP counterpart of data_processing with the same transaction, logging and rollback rules. It
     * reads four 16-bit alarm words (80132, 80133, 80134, 80135) mapped to codes 1 to 64 by
     * snmpBaterror2, and takes the model code from 80138 instead of 80134. t_log receives only the
     * first two alarm words, as decimal strings.
     */
    public void data_processing2(JSONArray all_arr,SQLiteDatabase db,String DRW_UPDATE_DT)//insert
    {

        // Each alarm word is padded to 16 digits, so it must lie in 0 to 65535; a longer binary
        // string gives substring a negative end and the batch rolls back.
        String ZERO16 = "0000000000000000";
        String insertSql1 = "INSERT INTO t_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String insertSql2 = "INSERT INTO t_today_log VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)";
        String update1 = "UPDATE t_device_run_work SET DATA_IN_V = ?, DATA_OUT_V = ?,DATA_BAT_V = ?,DATA_INSIDE_T = ?,DATA_LOAD_C = ?,DATA_MODEL = ?,DATA_CAPACITY = ?,DRW_UPDATE_DT = ? WHERE DM_ID = ?";
        try{
            semaphoreTransaction.acquire();
            db.beginTransaction();
            SQLiteStatement statement1 = db.compileStatement(insertSql1);
            SQLiteStatement statement2 = db.compileStatement(insertSql2);
            SQLiteStatement statement3 = db.compileStatement(update1);
            int arr_length = all_arr.length();
            for(int i=0;i<arr_length;i++)
            {
                JSONObject oj = all_arr.getJSONObject(i);
                String MD_ID = oj.getString("MD_ID");
                float DATA_IN_V = 0;
                float DATA_OUT_V = 0;
                float DATA_BAT_V = 0;
                float DATA_INSIDE_T = 0;
                float DATA_LOAD_C = 0;
                float DATA_MODEL = 0;
                float DATA_CAPACITY = 0;
                // Alarm words are ints here, parsed by getInt, whereas data_processing keeps them
                // as strings.
                int DATA_ALARM = 0;
                int DATA_ALARM2 = 0;
                int DATA_ALARM3 = 0;
                int DATA_ALARM4 = 0;
                JSONArray oid_msg = oj.optJSONArray("arr");
                int oid_msg_length = oid_msg.length();
                for(int j =0;j<oid_msg_length;j++)
                {
                    JSONObject oj_msg = oid_msg.getJSONObject(j);
                    int oid_short = oj_msg.getInt("oidshort");
                    float oid_data = oj_msg.getInt("data");
                    int alarm_data = oj_msg.getInt("data");
                    if(oid_short==80108) {
                        DATA_IN_V = oid_data / 10;
                    }
                    if(oid_short==80110) {
                        DATA_OUT_V = oid_data / 10;
                    }
                    if(oid_short==80137) {
                        DATA_BAT_V = oid_data / 10;
                    }
                    if(oid_short==80113) {
                        DATA_LOAD_C = oid_data;
                        if(DATA_LOAD_C>=150)
                            DATA_LOAD_C = 150;
                    }
                    if(oid_short==80118) {
                        DATA_INSIDE_T = oid_data / 10;
                    }
                    if(oid_short==80132) {
                        DATA_ALARM = alarm_data;
                    }
                    if(oid_short==80133) {
                        DATA_ALARM2 = alarm_data;
                    }
                    if(oid_short==80134) {
                        DATA_ALARM3 = alarm_data;
                    }
                    if(oid_short==80135) {
                        DATA_ALARM4 = alarm_data;
                    }
                    // Without an 80138 reading DATA_MODEL stays 0, and modelError then clears
                    // alarms 66 to 69.
                    if(oid_short==80138) {
                        DATA_MODEL = oid_data;
                    }
                    if(oid_short==80148) {
                        DATA_CAPACITY = oid_data;
                    }
                }
                // Example: an 80134 reading of 4 gives 100, padded to 13 zeros then 100; as word 3
                // its set bit sits at index 13 and becomes alarm code 1+13+32 = 46.
                String recDesc = Integer.toBinaryString(DATA_ALARM);
                char[] desc = (ZERO16.substring(0,16-recDesc.length()) + recDesc).toCharArray();
                snmpBaterror2(desc,MD_ID,1,db,DRW_UPDATE_DT);
                String recDesc2 = Integer.toBinaryString(DATA_ALARM2);
                char[] desc2 = (ZERO16.substring(0,16-recDesc2.length()) + recDesc2).toCharArray();
                snmpBaterror2(desc2,MD_ID,2,db,DRW_UPDATE_DT);
                String recDesc3 = Integer.toBinaryString(DATA_ALARM3);
                char[] desc3 = (ZERO16.substring(0,16-recDesc3.length()) + recDesc3).toCharArray();
                snmpBaterror2(desc3,MD_ID,3,db,DRW_UPDATE_DT);
                String recDesc4 = Integer.toBinaryString(DATA_ALARM4);
                char[] desc4 = (ZERO16.substring(0,16-recDesc4.length()) + recDesc4).toCharArray();
                snmpBaterror2(desc4,MD_ID,4,db,DRW_UPDATE_DT);
                int y_a = Math.round(DATA_MODEL);
                modelError(y_a,MD_ID,db,DRW_UPDATE_DT);
                statement1.clearBindings(); //清除以前的绑定
                statement1.bindString(1, MD_ID);
                statement1.bindString(2, String.valueOf(DATA_IN_V));
                statement1.bindString(3, String.valueOf(DATA_OUT_V));
                statement1.bindString(4, String.valueOf(DATA_BAT_V));
                statement1.bindString(5, String.valueOf(DATA_INSIDE_T));
                statement1.bindString(6, String.valueOf(DATA_LOAD_C));
                statement1.bindString(7, DRW_UPDATE_DT);
                // Only the first two alarm words reach t_log; words 3 and 4 affect only alarm
                // rows.
                statement1.bindString(8, String.valueOf(DATA_ALARM));
                statement1.bindString(9, String.valueOf(DATA_ALARM2));
                statement1.executeInsert();

                statement2.clearBindings(); //清除以前的绑定
                statement2.bindString(1, MD_ID);
                statement2.bindString(2, String.valueOf(DATA_IN_V));
                statement2.bindString(3, String.valueOf(DATA_OUT_V));
                statement2.bindString(4, String.valueOf(DATA_BAT_V));
                statement2.bindString(5, String.valueOf(DATA_INSIDE_T));
                statement2.bindString(6, String.valueOf(DATA_LOAD_C));
                statement2.bindString(7, DRW_UPDATE_DT);
                statement2.bindString(8, DRW_UPDATE_DT);
                statement2.executeInsert();

                statement3.clearBindings();
                statement3.bindString(1, String.valueOf(DATA_IN_V));
                statement3.bindString(2, String.valueOf(DATA_OUT_V));
                statement3.bindString(3, String.valueOf(DATA_BAT_V));
                statement3.bindString(4, String.valueOf(DATA_INSIDE_T));
                statement3.bindString(5, String.valueOf(DATA_LOAD_C));
                statement3.bindString(6, String.valueOf(DATA_MODEL));
                statement3.bindString(7, String.valueOf(DATA_CAPACITY));
                statement3.bindString(8, DRW_UPDATE_DT);
                statement3.bindString(9, MD_ID);
                // As in data_processing, this refreshes the DRW_UPDATE_DT used by the timeout
                // checks in update_connect_status2.
                statement3.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
        }catch(JSONException jsone) {

        }catch(SQLiteException sqle) {

        }catch(Exception e){

        }finally {
            // Same order as in data_processing: release first, so a disk-error report can take the
            // permit again.
            try{
                try {
                    db.endTransaction();
                } finally {
                    semaphoreTransaction.release();
                }
            }catch (SQLiteDiskIOException sqldioe){
                List<Map<String,Object>> lista = new ArrayList<>();
                Map<String,Object>  errorItem = new HashMap<>();
                errorItem.put("MRW_ID","-2");
                errorItem.put("data","error:"+sqldioe.getMessage());
                lista.add(errorItem);
                data_processing_error(lista,db,DRW_UPDATE_DT);
            }
        }
    }

    /**
     * Raises one of alarms 66 to 69 for model codes 66, 70, 83 and 89 and clears the other three;
     * any other code clears all four. Example: 83 clears 66, 67 and 69 through clearAlarm and
     * inserts 68 unless an active row for it already exists. The code is compared as the decimal
     * string of the rounded value.
     */
    private void modelError(int data_model,String md_id,SQLiteDatabase db,String DRW_UPDATE_DT)
    {
        String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
        String insert_sql = "INSERT INTO t_alarm_run_work(ARW_ID,DM_ID,AD_ID,AD_UPDATE_DT,ALARM_STATUS) VALUES(null, ?, ?, ?,1)";
        int ad_id = 66;
        String DESC_DPS = String.valueOf(data_model);

        try {
            if ("66".equals(DESC_DPS))
            {
                ad_id = 66;
            }
            else {
                clearAlarm(db,md_id,"66",DRW_UPDATE_DT);
            }
            if ("70".equals(DESC_DPS))
            {
                ad_id = 67;
            }
            else {
                clearAlarm(db, md_id, "67", DRW_UPDATE_DT);
            }
            if ("83".equals(DESC_DPS))
            {
                ad_id = 68;
            }
            else {
                clearAlarm(db,md_id,"68",DRW_UPDATE_DT);
            }
            if ("89".equals(DESC_DPS))
            {
                ad_id = 69;
            }
            else {
                clearAlarm(db,md_id,"69",DRW_UPDATE_DT);
            }
            // An alarm row is inserted only when no row with ALARM_STATUS 1 exists for the device
            // and code, so the same model on consecutive rounds keeps a single active row.
            if ("66".equals(DESC_DPS)||"70".equals(DESC_DPS)||"83".equals(DESC_DPS)||"89".equals(DESC_DPS)) {
                Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count <= 0) {
                        db.execSQL(insert_sql, new Object[]{md_id,ad_id,DRW_UPDATE_DT});
                    }
                }
                cursor.close();
            }
        }catch (SQLiteException sqle) {

        }
    }


    /**
     * Marks active rows (ALARM_STATUS 1) of one device and code as 9 with the round time as
     * ALARM_DEL_TIME; the count query only skips the UPDATE when nothing is active. SQLite errors
     * are swallowed so the caller's batch goes on.
     */
    private void clearAlarm(SQLiteDatabase db,String md_id,String ad_id,String DRW_UPDATE_DT)
    {
        String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
        String update2_sql = "UPDATE t_alarm_run_work SET ALARM_STATUS = 9, ALARM_DEL_TIME = ? WHERE DM_ID = ? and AD_ID = ? and ALARM_STATUS = 1";
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{md_id,ad_id});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    db.execSQL(update2_sql, new Object[]{DRW_UPDATE_DT,md_id,ad_id});
                }
            }
            cursor.close();
        }catch (SQLiteException sqle) {

        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return  super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes waiting threads exit without polling; tasks already queued on
        // the pool still run.
        serviceRunning = false;
        // no alarm starts the polling again
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // This matches the PendingIntent set in onStartCommand because request code and target
        // class are equal and extras aren't compared, so the pending broadcast is cancelled.
        manager.cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
        super.onDestroy();
    }

    /**
     * Handles alarm 65: true inserts an active row unless one is already active; false marks the
     * device's rows for that code as 9 with the round time when any is active. runService calls it
     * outside the batch transaction, so its writes commit on their own.
     */
    protected void apError(String md_id, boolean type,SQLiteDatabase db,String DRW_UPDATE_DT) {//AD_ID 65
        String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
        String insert_sql = "INSERT INTO t_alarm_run_work(ARW_ID,DM_ID,AD_ID,AD_UPDATE_DT,ALARM_STATUS) VALUES(null, ?, ?, ?,1)";
        String update_sql = "UPDATE t_alarm_run_work SET ALARM_STATUS = 9, ALARM_DEL_TIME = ? WHERE DM_ID = ? and AD_ID = ?";
        int ad_id = 65;
        try {
            if (type) {
                Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count <= 0) {
                        db.execSQL(insert_sql, new Object[]{md_id,ad_id,DRW_UPDATE_DT});
                    }
                }
                cursor.close();
            } else {
                Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        db.execSQL(update_sql, new Object[]{DRW_UPDATE_DT,md_id,ad_id});
                    }
                }
                cursor.close();
            }
        }catch (SQLiteException sqle) {

        }
    }

    /**
     * Turns one 16-digit alarm word into alarm rows: position i maps to code 1+i plus 0, 16, 32 or
     * 48 for words 1 to 4, so the four words cover codes 1 to 64. A '1' digit raises its code when
     * no active row exists; a '0' digit clears any active one.
     */
    protected void snmpBaterror2(char[] desc,String md_id,int type,SQLiteDatabase db,String DRW_UPDATE_DT) {
        String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
        String insert_sql = "INSERT INTO t_alarm_run_work(ARW_ID,DM_ID,AD_ID,AD_UPDATE_DT,ALARM_STATUS) VALUES(null, ?, ?, ?,1)";
        String update_sql = "UPDATE t_alarm_run_work SET ALARM_STATUS = 9, ALARM_DEL_TIME = ? WHERE DM_ID = ? and AD_ID = ?";
        int ad_id = 0;
        int DESC_DPS = 1;
        try {
            // desc[0] is the highest bit: for word 1, bit 15 maps to code 1 and bit 0 to code 16.
            for (int i =0;i<desc.length;i++) {
                if(type==1)
                {
                    ad_id = DESC_DPS+i;
                }else  if(type==2)
                {
                    ad_id = DESC_DPS+i+16;
                }
                else  if(type==3)
                {
                    ad_id = DESC_DPS+i+32;
                }
                else  if(type==4)
                {
                    ad_id = DESC_DPS+i+48;
                }
                // Both branches query first and write only on a change of state, so alarm bits
                // that stay the same cause no writes.
                if ("1".equals(String.valueOf(desc[i]))) {//有
                    Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count <= 0) {
                            db.execSQL(insert_sql, new Object[]{md_id,ad_id,DRW_UPDATE_DT});
                        }
                    }
                    cursor.close();
                } else {//NO
                    Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            db.execSQL(update_sql, new Object[]{DRW_UPDATE_DT,md_id,ad_id});
                        }
                    }
                    cursor.close();
                }
            }
        }catch (SQLiteException sqle) {

        }
    }

    /**
     * 32-digit form for SNMP alarm words: word 1 covers codes 1 to 32 and word 2 codes 33 to 64,
     * the same range the four TCP words reach. Each digit raises or clears its code as in
     * snmpBaterror2, and SQLite errors are swallowed so the caller's batch continues.
     */
    protected void snmpBaterror(char[] desc,String md_id,int type,SQLiteDatabase db,String DRW_UPDATE_DT) {
        String sql = "select count(*) as c from t_alarm_run_work where ALARM_STATUS = 1 and DM_ID = ? and AD_ID = ?";
        String insert_sql = "INSERT INTO t_alarm_run_work(ARW_ID,DM_ID,AD_ID,AD_UPDATE_DT,ALARM_STATUS) VALUES(null, ?, ?, ?,1)";
        String update_sql = "UPDATE t_alarm_run_work SET ALARM_STATUS = 9, ALARM_DEL_TIME = ? WHERE DM_ID = ? and AD_ID = ?";
        int ad_id = 0;
        int DESC_DPS = 1;
        try {
            for (int i =0;i<desc.length;i++) {
                if(type==1)
                {
                    ad_id = DESC_DPS+i;
                }else  if(type==2)
                {
                    ad_id = DESC_DPS+i+32;
                }
                // A '1' digit inserts an active row only when none exists, so a bit that stays set
                // over many rounds keeps one active row with its first AD_UPDATE_DT.
                if ("1".equals(String.valueOf(desc[i]))) {//有
                    Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count <= 0) {
                            db.execSQL(insert_sql, new Object[]{md_id,ad_id,DRW_UPDATE_DT});
                        }
                    }
                    cursor.close();
                } else {//NO
                    Cursor cursor = db.rawQuery(sql, new String[]{md_id,String.valueOf(ad_id)});
                    if (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        if (count > 0) {
                            db.execSQL(update_sql, new Object[]{DRW_UPDATE_DT,md_id,ad_id});
                        }
                    }
                    cursor.close();
                }
            }
        }catch (SQLiteException sqle) {

        }
    }

}
