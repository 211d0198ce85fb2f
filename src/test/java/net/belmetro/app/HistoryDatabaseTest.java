/*
 * Robolectric tests of HistoryDatabase: saving, listing under every sort column and direction,
 * loading by id or newest, counting, deleting, trimming to 200 rows and upgrading a version-1
 * file. The counts assume the store starts empty in each test. The static result builder is shared
 * with HistScreenTest.
 */
package net.belmetro.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.belmetro.app.core.TestResult;
import net.belmetro.app.test.MeterTestResult;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sets only the time and the three internet values; connection fields keep their TestResult
     * defaults.
     */
    static TestResult result(int date, int down, int up, int ping) {
        TestResult r = new TestResult();
        r.setDateTime(date);
        r.internetResult.downloadValues.setSpeed(down);
        r.internetResult.uploadValues.setSpeed(up);
        r.internetResult.pingValues.setPing(ping);
        return r;
    }

    private static List<Integer> dates(List<TestResult> list) {
        List<Integer> out = new ArrayList<>();
        for (TestResult r : list) out.add(r.getDateTime());
        return out;
    }

    // Save, list by each sort column and order, load by id and newest, count, delete
    @Test
    public void saveListLoadCountDelete() {
        HistoryDatabase db = new HistoryDatabase(ctx);
        long a = db.saveTest(result(1000, 50000, 9000, 30), "dev");
        long b = db.saveTest(result(2000, 20000, 11000, 10), "dev");
        long c = db.saveTest(result(3000, 80000, 5000, 20), "dev");
        // Ids come back positive and rising in save order.
        assertTrue(a > 0 && b > a && c > b);
        assertEquals(3, db.countTests());

        // listTests(column, direction) sorts by 0 date, 1 download, 2 upload or 3 ping, with
        // direction 0 descending and 1 ascending. Example for column 1: downloads 50000, 20000,
        // 80000 for dates 1000, 2000, 3000 sort descending to 80000, 50000, 20000, which gives
        // dates 3000, 1000, 2000.
        List<TestResult> newest = db.listTests(0, 0);
        assertEquals(asList(3000, 2000, 1000), dates(newest));
        assertEquals(c, newest.get(0).getDbId());
        assertEquals(asList(1000, 2000, 3000), dates(db.listTests(0, 1)));
        assertEquals(asList(3000, 1000, 2000), dates(db.listTests(1, 0)));
        assertEquals(asList(2000, 1000, 3000), dates(db.listTests(1, 1)));
        assertEquals(asList(2000, 1000, 3000), dates(db.listTests(2, 0)));
        assertEquals(asList(3000, 1000, 2000), dates(db.listTests(2, 1)));
        assertEquals(asList(1000, 3000, 2000), dates(db.listTests(3, 0)));
        assertEquals(asList(2000, 3000, 1000), dates(db.listTests(3, 1)));

        TestResult loaded = db.loadTest(b);
        assertEquals(b, loaded.getDbId());
        assertEquals(2000, loaded.getDateTime());
        MeterTestResult m = loaded.internetResult;
        assertEquals(20000, m.downloadValues.getSpeed());
        assertEquals(11000, m.uploadValues.getSpeed());
        assertEquals(10, m.pingValues.getPing());
        // An id of 0 or below loads the newest row, here c, while an unknown id gives null.
        assertEquals(c, db.loadTest(0).getDbId());
        assertEquals(c, db.loadTest(-1).getDbId());
        assertNull(db.loadTest(c + 10));

        // Deletion does not share that rule: 0 and -1 return false and remove nothing.
        assertFalse(db.deleteTest(0));
        assertFalse(db.deleteTest(-1));
        assertEquals(3, db.countTests());
        assertTrue(db.deleteTest(c));
        assertEquals(2, db.countTests());
        assertNull(db.loadTest(c));
        // With c gone, b becomes the newest.
        assertEquals(b, db.loadTest(0).getDbId());
    }

    // The store keeps at most 200 rows, dropping the oldest
    @Test
    public void saveTrimsTo200() {
        HistoryDatabase db = new HistoryDatabase(ctx);
        // 201 saves with dates 1 to 201 exceed the 200 limit by one, so only the row with date 1
        // is dropped; it is both the oldest by date and the first id, so this does not tell which
        // of the two decides.
        long first = db.saveTest(result(1, 1, 1, 1), "");
        for (int i = 2; i <= 201; i++) db.saveTest(result(i, i, i, i), "");
        assertEquals(200, db.countTests());
        assertNull(db.loadTest(first));
        List<TestResult> oldestFirst = db.listTests(0, 1);
        assertEquals(200, oldestFirst.size());
        assertEquals(2, oldestFirst.get(0).getDateTime());
        assertEquals(201, db.loadTest(0).getDateTime());
    }

    // Opening a version-1 database moves the rows of test_hist into tests_hist
    @Test
    public void upgradeMovesOldRows() {
        // The old file uses the same name HistoryDatabase opens, so opening it finds version 1 and
        // upgrades.
        File file = ctx.getDatabasePath("net_belmetro");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table test_hist(_id integer primary key, utime real, connection_type text,"
                + " connection_provider text, connection_subtype text, connection_ssid text, down_speed integer,"
                + " up_speed integer, ping_min integer, ping_avg integer, ping_max integer, testserver text,"
                + " public_ip text, lan_ip text, faster_than integer)");
        // utime is real here with a fraction of .7, which the moved row reports as 1500000000.
        old.execSQL("insert into test_hist values(1, 1500000000.7, 'WIFI', '2437', '', 'home', 30000, 8000,"
                + " 9, 12, 20, 'srv1', '1.2.3.4', '192.168.1.5', 40)");
        old.execSQL("insert into test_hist values(2, 1600000000, 'MOBILE', '', 'LTE', '', 60000, 4000,"
                + " 30, 35, 50, 'srv2', '5.6.7.8', '10.0.0.2', 70)");
        // Stored as the database user version, so opening through HistoryDatabase runs the
        // upgrade.
        old.setVersion(1);
        old.close();

        HistoryDatabase db = new HistoryDatabase(ctx);
        assertEquals(2, db.countTests());
        // Download descending puts the 60000 mobile row first.
        List<TestResult> byDown = db.listTests(1, 0);
        TestResult r = byDown.get(0);
        assertEquals(1600000000, r.getDateTime());
        assertEquals("5.6.7.8", r.getPublicIp());
        assertEquals("10.0.0.2", r.getLanIp());
        assertEquals("LTE", r.getConnSubtype());
        assertTrue(r.isTestInternet());
        assertEquals(60000, r.internetResult.downloadValues.getSpeed());
        assertEquals(4000, r.internetResult.uploadValues.getSpeed());
        // getPing returns ping_avg 35, while min and max come from ping_min and ping_max.
        assertEquals(35, r.internetResult.pingValues.getPing());
        assertEquals(35f, r.internetResult.pingValues.getAverage(), 0);
        assertEquals(30, r.internetResult.pingValues.getMin());
        assertEquals(50, r.internetResult.pingValues.getMax());
        // testserver becomes the counter's host name.
        assertEquals("srv2", r.internetResult.counter.getHostname());
        TestResult w = byDown.get(1);
        assertEquals(1500000000, w.getDateTime());
        assertEquals("1.2.3.4", w.getPublicIp());
        assertEquals("2437", w.getConnProvider());
        // Ascending ping, 12 before 35, and ascending upload, 4000 before 8000, confirm the moved
        // columns sort under their new names.
        assertEquals(asList(1500000000, 1600000000), dates(db.listTests(3, 1)));
        assertEquals(asList(1600000000, 1500000000), dates(db.listTests(2, 1)));

        // The new table names the public IP column ip; getInt reads 1500000000 whether or not the
        // .7 was kept, so only whole seconds are checked.
        Cursor cur = db.getReadableDatabase().rawQuery("select ip, utime from tests_hist order by utime", null);
        assertTrue(cur.moveToFirst());
        assertEquals("1.2.3.4", cur.getString(0));
        assertEquals(1500000000, cur.getInt(1));
        cur.close();
    }
}
