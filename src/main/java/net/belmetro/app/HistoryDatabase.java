/*
 * Keeps a history of TestResult objects in a SQLite table named tests_hist inside the
 * "net_belmetro" database. Each saved result becomes one row whose data column holds the whole
 * object as Gson JSON, and a few numeric and text columns are copied out beside it so rows can be
 * sorted in SQL. saveTest writes rows and trims the table to 200. loadTest and listTests read rows
 * back and parse the JSON, while deleteTest and countTests act on single rows or the table size.
 * onUpgrade rebuilds the table for versions below 410 and copies rows from a table named test_hist
 * into the new layout.
 */
package net.belmetro.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

import net.belmetro.app.core.TestResult;

public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context p_ctx) {
        // onUpgrade rebuilds the table only when oldVersion is below 410, so raising this number
        // without changing that check lets databases at 410 or above upgrade with no schema
        // change.
        super(p_ctx, "net_belmetro", null, 410);
    }

    /**
     * Drops any existing tests_hist before creating it, so calling this on a live database erases
     * all saved history; the column list must stay in step with the one in onUpgrade and with the
     * keys saveTest puts.
     */
    public void createTable(SQLiteDatabase p_db) {
        p_db.execSQL("DROP TABLE IF EXISTS 'tests_hist'");
        p_db.execSQL("create table tests_hist(_id integer primary key,"
                + "ip text,"
                + "testserver text,"
                + "utime integer,"
                + "conn_type text,"
                + "conn_dbm int,"
                + "down_speed integer,"
                + "up_speed integer,"
                + "ping_val integer,"
                + "data text"
                + ");");
    }

    public boolean deleteTest(long id) {

        // Only positive ids are deleted; zero or a negative id returns false without opening the
        // database, while a positive id that matches no row still returns true because execSQL
        // reports no row count.
        if (id > 0) {

            SQLiteDatabase l_db = getWritableDatabase();
            String l_del = "delete from tests_hist where _id=" + id;
            l_db.execSQL(l_del);
            l_db.close();
            return true;

        }

        return false;

    }

    /**
     * Returns the row count, or 0 when the query throws, for instance if the table is absent.
     */
    public int countTests() {

        SQLiteDatabase l_db = getReadableDatabase();
        String l_sel = "select count(*) from tests_hist";

        try {

            Cursor cc = l_db.rawQuery(l_sel, null);
            cc.moveToFirst();
            int l_return = cc.getInt(0);
            cc.close();

            return l_return;

        } catch (Exception e) {

            return 0;

        }

    }

    public TestResult loadTest(long recId) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        // A positive recId selects that row; any other value falls back to the newest row by _id,
        // then utime, limited to one.
        if (recId > 0) {

            cursor = db.query("tests_hist", null, "_id=" + recId, null, null, null,
                    "_id desc, utime desc", "1");

        } else {

            cursor = db.query("tests_hist", null, null, null, null, null,
                    "_id desc, utime desc", "1");

        }

        // No matching row returns null, so callers get null both for an unknown id and for an
        // empty table.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            String l_data = cursor.getString(cursor.getColumnIndex("data"));

            DebugLog.log("DB: " + l_data);

            Gson l_parser = new Gson();

            TestResult result;
            // If the JSON fails to parse, or Gson returns null for a null data column so setDbId
            // throws, the catch yields a fresh empty TestResult whose db id is never set.
            try {
                result = l_parser.fromJson(l_data, new TypeToken<TestResult>() {
                }.getType());
                // The row's _id is stored on the object so a later delete or reload can address
                // the same row.
                result.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
            } catch (Exception e) {
                result = new TestResult();
            }

            cursor.close();

            return result;

        }

        cursor.close();

        return null;

    }

    public ArrayList<TestResult> listTests(int l_sort, int l_order) {

        ArrayList<TestResult> l_return = new ArrayList<TestResult>();

        SQLiteDatabase db = getReadableDatabase();

        String l_order_str = "desc";

        // l_order 0 means descending and any other value ascending.
        if (l_order == 0) {
            l_order_str = "desc";
        } else {
            l_order_str = "asc";
        }

        // The default order is by _id then utime; sort codes 1, 2 and 3 replace it with the
        // download, upload or ping column, which is why saveTest copies those values out of the
        // JSON. Any other l_sort keeps the default.
        String order = "_id " + l_order_str + ", utime " + l_order_str;

        if (l_sort == 1) {
            order = "down_speed " + l_order_str;
        } else if (l_sort == 2) {
            order = "up_speed " + l_order_str;
        } else if (l_sort == 3) {
            order = "ping_val " + l_order_str;
        }

        // At most 200 rows are read, the same cap saveTest keeps.
        Cursor cursor = db.query("tests_hist", null, null, null, null, null, order, "200");

        Gson l_parser = new Gson();

        DebugLog.log("DBX cursor.getCount() " + cursor.getCount());

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String l_data = cursor.getString(cursor.getColumnIndex("data"));

                // A row whose JSON throws while parsing is left out instead of ending the whole
                // read.
                try {
                    TestResult result = l_parser.fromJson(l_data, new TypeToken<TestResult>() {
                    }.getType());
                    l_return.add(result);
                    l_return.get(l_return.size() - 1).setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
                } catch (Exception e) {

                }

                cursor.moveToNext();

            }

        }

        cursor.close();

        return l_return;

    }

    public long saveTest(TestResult testResult, String deviceId) {


        long l_id = 0;
        // Counted before the writable handle is opened, through countTests' own readable handle.
        int l_rec_count = countTests();


        SQLiteDatabase db = getWritableDatabase();

        // keep at most 200 records, dropping the oldest ones
        if (l_rec_count >= 200) {

            // Deletes enough lowest-_id rows to leave 199 before the insert: with 203 rows the
            // limit is 203 - 200 + 1 = 4, leaving 199, and the insert below brings it back to 200.
            // A failed delete is ignored and the insert still runs.
            String l_del = "delete from tests_hist where _id in (select _id from tests_hist order by _id asc, utime asc limit " + (l_rec_count - 200 + 1) + ")";

            try {
                db.execSQL(l_del);
            } catch (Exception e) {

            }

        }

        ContentValues row = new ContentValues();

        // "ip" gets the deviceId argument and "testserver" stays empty. The numeric columns copy
        // values out of the result so listTests can ORDER BY them without parsing JSON.
        row.put("ip", deviceId);
        row.put("testserver", "");
        row.put("utime", testResult.getDateTime());
        // conn_type is "M" for a mobile connection and "W" for anything else.
        row.put("conn_type", (testResult.isConnIsMobile()) ? "M" : "W");
        row.put("conn_dbm", testResult.getQualityDbm());
        row.put("down_speed", testResult.internetResult.downloadValues.getSpeed());
        row.put("up_speed", testResult.internetResult.uploadValues.getSpeed());
        row.put("ping_val", testResult.internetResult.pingValues.getPing());

        // Fields marked transient are left out of the JSON, so loadTest and listTests never
        // restore them.
        Gson l_parser = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

        String l_data = l_parser.toJson(testResult, TestResult.class);

        row.put("data", l_data);

        // insert returns the new row id, or -1 if SQLite rejects the row, and that value is
        // returned unchanged.
        l_id = db.insert("tests_hist", null, row);

        db.close();

        return l_id;
    }

    /**
     * Runs only when the database file is first created, building the empty table.
     */
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        DebugLog.log("DBX onUpgrade " + oldVersion + " -> " + newVersion);

        // A database older than version 410 has tests_hist dropped and rebuilt, losing its rows,
        // before rows are copied in from test_hist.
        if (oldVersion < 410) {

            //prerobenie do novej tabulky
            db.execSQL("DROP TABLE IF EXISTS 'tests_hist'");
            db.execSQL("create table tests_hist(_id integer primary key,"
                    + "ip text,"
                    + "testserver text,"
                    + "utime integer,"
                    + "conn_type text,"
                    + "conn_dbm int,"
                    + "down_speed integer,"
                    + "up_speed integer,"
                    + "ping_val integer,"
                    + "data text"
                    + ");");


            // Reads up to 200 rows from test_hist, a different table name from tests_hist, using
            // its older columns such as connection_type, ping_min, public_ip and faster_than.
            Cursor cursor = db.query("test_hist", null, null, null, null, null, null, "200");

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    TestResult hist = new TestResult();
                    // utime is read as a double and truncated to an int number of seconds.
                    hist.setDateTime((int) cursor.getDouble(cursor.getColumnIndex("utime")));
                    hist.setConnType(cursor.getString(cursor.getColumnIndex("connection_type")));
                    hist.setConnProvider(cursor.getString(cursor.getColumnIndex("connection_provider")));
                    hist.setConnSubtype(cursor.getString(cursor.getColumnIndex("connection_subtype")));
                    hist.setConnSsid(cursor.getString(cursor.getColumnIndex("connection_ssid")));
                    hist.setTestInternet(true);
                    hist.internetResult.downloadValues.setSpeed(cursor.getInt(cursor.getColumnIndex("down_speed")));
                    hist.internetResult.uploadValues.setSpeed(cursor.getInt(cursor.getColumnIndex("up_speed")));

                    hist.internetResult.pingValues.setMin(cursor.getInt(cursor.getColumnIndex("ping_min")));
                    // ping_avg fills both the ping value and the average, so the ping_val column
                    // written below carries that average.
                    hist.internetResult.pingValues.setPing(cursor.getInt(cursor.getColumnIndex("ping_avg")));
                    hist.internetResult.pingValues.setAverage(cursor.getInt(cursor.getColumnIndex("ping_avg")));
                    hist.internetResult.pingValues.setMax(cursor.getInt(cursor.getColumnIndex("ping_max")));
                    hist.internetResult.counter.setHostname(cursor.getString(cursor.getColumnIndex("testserver")));


                    // The public IP goes onto the object and also into the new ip column.
                    String l_ip = cursor.getString(cursor.getColumnIndex("public_ip"));
                    hist.setPublicIp(l_ip);
                    hist.setLanIp(cursor.getString(cursor.getColumnIndex("lan_ip")));

                    hist.setResultFasterThan(cursor.getInt(cursor.getColumnIndex("faster_than")));

                    ContentValues row = new ContentValues();


                    row.put("ip", l_ip);
                    row.put("testserver", "");
                    row.put("utime", hist.getDateTime());
                    row.put("conn_type", (hist.isConnIsMobile()) ? "M" : "W");
                    row.put("conn_dbm", hist.getQualityDbm());
                    row.put("down_speed", hist.internetResult.downloadValues.getSpeed());

                    // Upload stores altUploadValues instead of uploadValues only when its speed is
                    // positive and lower.
                    if (hist.internetResult.altUploadValues.getSpeed() > 0 && hist.internetResult.altUploadValues.getSpeed() < hist.internetResult.uploadValues.getSpeed()) {
                        row.put("up_speed", hist.internetResult.altUploadValues.getSpeed());
                    } else {
                        row.put("up_speed", hist.internetResult.uploadValues.getSpeed());
                    }

                    row.put("ping_val", hist.internetResult.pingValues.getPing());

                    Gson l_parser = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

                    // Converted rows use the same transient exclusion as saveTest so loadTest and
                    // listTests parse them the same way.
                    String g_data = l_parser.toJson(hist, TestResult.class);

                    row.put("data", g_data);
                    db.insert("tests_hist", null, row);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
}
