/*
 * Checks the data layer through MainActivity.database. Settings and weigh-ins saved by one
 * activity are read back by the next, and a second weigh-in on the same date replaces the first.
 * It also checks the latest, average, minimum and maximum figures and deleteAll over a few rows.
 */
package com.Health.WeighIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The data layer, through the app's own MainActivity.database. */
@RunWith(RobolectricTestRunner.class)
public class WeighInDatabaseTest {

    /**
     * Fills the database's staging fields, with pounds derived from kg, then saves them as one
     * weigh-in.
     */
    private static void weighIn(MainActivity activity, String date, float kg, String note) {
        activity.database.DateSet = date;
        activity.database.weightKg = kg;
        activity.database.weightLb = activity.kgToLbs(kg);
        activity.database.note = note;
        activity.database.saveWeighIn("", activity);
    }

    /**
     * Opens the app's database file read-only, apart from the app's own helper, so the test sees
     * what was written; the cursor starts on the first row.
     */
    private static Cursor rows(MainActivity activity, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("weigh_in_android").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void settingsAndWeighInsComeBackOnANewStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        activity.database.age = 40;
        activity.database.startWeightKg = 80;
        activity.database.targetWeightKg = 70;
        activity.database.goalDate = "15/03/2030";
        activity.database.saveSettings(false);
        weighIn(activity, "01/02/2024", 75.5F, "first");
        // Same date again: only one row remains, holding the later weight and note, and the date
        // is stored as yyyy-MM-dd.
        weighIn(activity, "01/02/2024", 74.5F, "again");
        Cursor c = rows(activity, "select poids_kg, note, date_poids from weighin_infos_poids");
        assertEquals(1, c.getCount());
        assertEquals(74.5, c.getFloat(0), 0.001);
        assertEquals("again", c.getString(1));
        assertEquals("2024-02-01", c.getString(2));
        // The first activity is torn down before the next is built, so the values must come back
        // from storage.
        first.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(40, next.database.age);
        assertEquals(80, next.database.startWeightKg, 0.001);
        assertEquals(70, next.database.targetWeightKg, 0.001);
        assertEquals("15/03/2030", next.database.goalDate);
        assertEquals(74.5, next.database.getLatestWeight(), 0.001);
    }

    @Test
    public void figuresOverTheRowsAndDeleteAll() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.database.saveSettings(false);
        // Rows are inserted out of date order: the latest weight follows the date (03/01 at 72),
        // not the last save, and the average is (72 + 70 + 77) / 3 = 73.
        weighIn(activity, "03/01/2024", 72, "");
        weighIn(activity, "01/01/2024", 70, "");
        weighIn(activity, "02/01/2024", 77, "");
        assertEquals(72, activity.database.getLatestWeight(), 0.001);
        assertEquals(73, activity.database.getAverageWeight(true), 0.001);
        Cursor min = activity.database.queryMinWeight(true);
        // The min and max cursors hold the weight in column 1.
        assertEquals(70, min.getFloat(1), 0.001);
        Cursor max = activity.database.queryMaxWeight(true);
        assertEquals(77, max.getFloat(1), 0.001);
        assertTrue(activity.database.deleteAll());
        // deleteAll empties the weigh-ins but keeps the single settings row.
        assertEquals(0, rows(activity, "select count(*) from weighin_infos_poids").getInt(0));
        assertEquals(1, rows(activity, "select count(*) from weighin_settings").getInt(0));
    }
}
