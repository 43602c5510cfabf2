/*
 * Drives MainActivity under Robolectric through its add and settings tabs as a user would: tapping
 * fields to open the numeric keypad dialog, picking spinner items and dates, and answering alert
 * and PIN dialogs. After each action the tests read back either the views' text or the rows the
 * app wrote to its SQLite file, which they open directly from the activity's database path. The
 * helpers idle the main looper after clicks, so posted listeners and dialogs have run before
 * anything is asserted. Static app state is reset before each test because it outlives every
 * activity in the one test JVM.
 */
package com.Health.WeighIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The add tab and the settings tab, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AddAndSettingsTest {
    /**
     * Ordered so that a digit's value is its index: '7' - '0' = 7 picks buttonTouche7, which is
     * what type relies on.
     */
    private static final int[] DIGITS = {R.id.buttonTouche0, R.id.buttonTouche1, R.id.buttonTouche2, R.id.buttonTouche3,
            R.id.buttonTouche4, R.id.buttonTouche5, R.id.buttonTouche6, R.id.buttonTouche7, R.id.buttonTouche8,
            R.id.buttonTouche9};
    /**
     * The four one-digit fields of a PIN dialog, filled in this order by typePin.
     */
    private static final int[] PIN = {R.id.editTextPwd1, R.id.editTextPwd2, R.id.editTextPwd3, R.id.editTextPwd4};

    /**
     * Static fields outlive each activity, and all tests share one JVM, so a picked date, a
     * language or layout mode 0 left by one test would change the next; these lines give every
     * test the same starting values.
     */
    @Before
    public void freshStatics() {
        AddDataForm.selectedDate = null;
        AppState.appLanguage = "";
        AppState.layoutMode = 1;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the keypad on a field, types the value on its keys and presses OK. */
    private static void type(MainActivity a, int field, String value) {
        a.findViewById(field).performClick();
        // The keypad is the newest dialog, opened by the field's click. CLR goes first so earlier
        // input cannot prefix the new value; typing "73" over "72.5" yields 73.
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.buttonToucheCLR).performClick();
        for (char c : value.toCharArray()) {
            // Only digits and '.' are handled; any other character indexes DIGITS out of range and
            // throws.
            keypad.findViewById(c == '.' ? R.id.buttonTouchePoint : DIGITS[c - '0']).performClick();
        }
        // OK writes the value back with its unit, so "72.5" shows as "72.5 kg".
        keypad.findViewById(R.id.buttonValiderSaisie).performClick();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper (listeners, dialogs, toasts) before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(MainActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // The spinner's selection listener is delivered through the main looper, so the choice
        // takes effect only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the date picker of a field and sets a date (month counted from 0). */
    private static void pickDate(MainActivity a, int field, int year, int month, int day) {
        click(a, field);
        // The cast holds only if the field's click showed a DatePickerDialog as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Confirming through the positive button hands the date to the app's listener, as a user's
        // OK would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the newest AlertDialog; this fails if no alert has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets text and clicks nothing. The tests read the next dialog straight afterwards, so
     * filling the fourth field is what moves the PIN flow on.
     */
    private static void typePin(Dialog dialog, String pin) {
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(PIN[i])).setText(pin.substring(i, i + 1));
        }
    }

    /** The rows of a query, columns joined by "," and rows by ";". */
    private static String query(MainActivity a, String sql) {
        // Flag 0 is OPEN_READWRITE. This is a second connection to the app's own file, closed in
        // finally so each query leaves no handle open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("weigh_in_android").getPath(), null, 0);
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString returns null for SQL NULL, and StringBuilder appends that as
                    // "null". So a missing body fat reads "null" while an empty note reads "", as
                    // in "70,154.32,null,;".
                    rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                }
            }
            return rows.toString();
        } finally {
            db.close();
        }
    }

    private static String weighIns(MainActivity a) {
        // Rounding to two places lets converted pound values compare as text, and ordering by
        // date_poids lists the oldest day first.
        return query(a, "select date_poids, round(poids_kg, 2), round(poids_lb, 2), body_fat, note"
                + " from weighin_infos_poids order by date_poids");
    }

    private static String today() {
        // Same pattern as date_poids, so today's row can be matched in the expected strings.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void savesTypedWeighInAndAsksBeforeOverwriting() {
        MainActivity a = start();
        type(a, R.id.poidsAdd, "72.5");
        type(a, R.id.BodyFatAdd, "21");
        ((EditText) a.findViewById(R.id.NoteAdd)).setText("after run");
        assertEquals("72.5 kg", text(a, R.id.poidsAdd));
        click(a, R.id.buttonAddData);
        assertEquals(a.getString(R.string.SaveOK), ShadowToast.getTextOfLatestToast());
        // 72.5 kg is stored together with its pound value, 72.5 × 2.2046 ≈ 159.835, shown as
        // 159.84, followed by body fat 21 and the note.
        assertEquals(today() + ",72.5,159.84,21,after run;", weighIns(a));

        type(a, R.id.poidsAdd, "73");
        click(a, R.id.buttonAddData);
        // A second save on a day that already has a row asks before replacing it.
        assertEquals(a.getString(R.string.RecordExistQuestion), message());
        // No leaves the earlier row exactly as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(today() + ",72.5,159.84,21,after run;", weighIns(a));
        click(a, R.id.buttonAddData);
        // Yes overwrites the row. Body fat and note survive because the form still holds them, and
        // 73 kg becomes 160.94 lb.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(today() + ",73,160.94,21,after run;", weighIns(a));
    }

    /** Layout mode 0 has extra rows that this layout lacks: the form is still built and saves. */
    @Test
    public void layoutMode0BuildsTheFormAndSaves() {
        // Set before start so the activity is built in this mode.
        AppState.layoutMode = 0;
        MainActivity a = start();
        type(a, R.id.poidsAdd, "70");
        click(a, R.id.buttonAddData);
        // With no body fat typed the column is NULL, and the untouched note is stored as an empty
        // string.
        assertEquals(today() + ",70,154.32,null,;", weighIns(a));
    }

    @Test
    public void browsingDaysFillsOrClearsTheForm() {
        MainActivity a = start();
        // The form opens on today, so there is no later day to step to.
        assertFalse(a.findViewById(R.id.BtNextDate).isEnabled());
        click(a, R.id.BtLastDate);
        type(a, R.id.poidsAdd, "71");
        click(a, R.id.buttonAddData);
        click(a, R.id.BtNextDate);
        // Today has no row, so stepping onto it empties the form.
        assertEquals("", text(a, R.id.poidsAdd));
        click(a, R.id.BtLastDate);
        // Yesterday's row loads back with one decimal, and the save button switches to the
        // modified-record label.
        assertEquals("71.0 kg", text(a, R.id.poidsAdd));
        assertEquals(a.getString(R.string.TextModifiedRecord), text(a, R.id.buttonAddData));

        // The date picker loads the picked day, which has no row yet.
        pickDate(a, R.id.EditDatePickerAdd, 2024, 2, 15);
        // Month 2 counted from 0 is March, shown by default as day/month/year.
        assertEquals("15/03/2024", text(a, R.id.EditDatePickerAdd));
        assertEquals("", text(a, R.id.poidsAdd));
        type(a, R.id.poidsAdd, "80");
        click(a, R.id.buttonAddData);
        // startsWith holds while the picked day sorts before yesterday's row by date_poids.
        assertTrue(weighIns(a).startsWith("2024-03-15,80,176.37,"));
        click(a, R.id.buttonCLearData);
        assertEquals("", text(a, R.id.poidsAdd));
    }

    @Test
    public void weighInTypedInPoundsAndStonesIsStoredInBothUnits() {
        MainActivity a = start();
        // Weight-unit position 1 is pounds. It is saved first so that the add form asks for lb.
        select(a, R.id.ChoixPoids, 1);
        click(a, R.id.buttonValiderSettings);
        type(a, R.id.poidsAdd, "160");
        assertEquals("160 lb", text(a, R.id.poidsAdd));
        click(a, R.id.buttonAddData);

        // Position 2 is stones, so the add form shows separate stone and pound fields.
        select(a, R.id.ChoixPoids, 2);
        click(a, R.id.buttonValiderSettings);
        click(a, R.id.BtLastDate);
        type(a, R.id.poidsAddStone, "11");
        // 11 st 6.5 lb = 11 × 14 + 6.5 = 160.5 lb, saved on yesterday's row as 72.8 kg.
        type(a, R.id.poidsAddLbs, "6.5");
        click(a, R.id.buttonAddData);
        click(a, R.id.BtNextDate);
        // Back on today, the 160 lb row splits into 11 st and 160 − 154 = 6 lb.
        assertEquals("11 st", text(a, R.id.poidsAddStone));
        assertEquals("6 lb", text(a, R.id.poidsAddLbs));
        // Yesterday's date, matching the row saved after BtLastDate.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.addDays(new Date(), -1));
        // Both rows hold both units: 72.8 kg / 160.5 lb yesterday and 72.57 kg / 160 lb today.
        assertEquals(yesterday + ",72.8,160.5,null,;" + today() + ",72.57,160,null,;", weighIns(a));
    }

    @Test
    public void settingsSavedConvertedAndReadBack() {
        MainActivity a = start();
        type(a, R.id.age, "40");
        select(a, R.id.ChoixSexe, 0);
        type(a, R.id.taille, "175");
        type(a, R.id.poids, "70");
        // BMI is recomputed as the fields change: 70 / 1.75² ≈ 22.86, shown as 22.9.
        assertTrue(text(a, R.id.IMC).startsWith("BMI: 22.9 "));
        type(a, R.id.poids, "80");
        type(a, R.id.ObjectifPoids, "70");
        click(a, R.id.buttonValiderSettings);
        // The first save of the settings shows the first-configuration message.
        assertEquals(a.getString(R.string.MessFirstConfig), message());
        String profile = "select mesure_poids, mesure_taille, sexe, age, round(poids_kg_init, 1), round(poids_lb_init, 1),"
                + " round(taille_init, 1), round(poid_kg_objectif, 1), round(poid_lb_objectif, 1) from weighin_settings";
        // Columns read kg and cm units (0, 0), sex 0, age 40, start 80 kg = 176.4 lb, height 175,
        // and target 70 kg = 154.3 lb.
        assertEquals("0,0,0,40,80,176.4,175,70,154.3;", query(a, profile));

        select(a, R.id.ChoixPoids, 1);
        // Switching the unit converts the shown value: 80 kg → 176.37 lb.
        assertEquals("176.37", text(a, R.id.poids));
        select(a, R.id.ChoixPoids, 2);
        // 176.37 lb = 12 st (168 lb) plus 8.37 lb.
        assertEquals("12 8.37", text(a, R.id.poidstones) + " " + text(a, R.id.poidstonesLbs));
        select(a, R.id.ChoixTaille, 1);
        // 175 cm ≈ 68.9 in = 5 ft plus 8.9 in.
        assertEquals("5 8.9", text(a, R.id.tailleFt) + " " + text(a, R.id.taillePouce));
        // With 80 kg: 80 / 3.0625 ≈ 26.12, shown as 26.1.
        assertTrue(text(a, R.id.IMC).startsWith("BMI: 26.1 "));
        click(a, R.id.buttonValiderSettings);
        // Only the two unit columns change; the stored kg and lb values stay as they were.
        assertEquals("2,1,0,40,80,176.4,175,70,154.3;", query(a, profile));

        // A new activity reads the settings back from the database and shows the weight in stones.
        MainActivity again = start();
        assertEquals("12 8.37", text(again, R.id.poidstones) + " " + text(again, R.id.poidstonesLbs));
        // The label rounds the pounds to one decimal: 8.37 → 8.4.
        assertEquals("Starting weight: 12 Stone 8.4 lb", text(again, R.id.TextStartingWeight));
    }

    @Test
    public void goalDatesPickedStoredAndCleared() {
        MainActivity a = start();
        // Date-display position 1 shows month/day/year, as the assert below expects.
        select(a, R.id.ChoixTypeAffDate, 1);
        pickDate(a, R.id.ObjectifDate, 2025, 2, 15);
        pickDate(a, R.id.ObjectifDebDate, 2025, 0, 5);
        assertEquals("03/15/2025 01/05/2025", text(a, R.id.ObjectifDate) + " " + text(a, R.id.ObjectifDebDate));
        click(a, R.id.buttonValiderSettings);
        // Dates are stored as yyyy-MM-dd whatever the display format.
        assertEquals("2025-03-15,2025-01-05;", query(a, "select date_obj, date_deb_obj from weighin_settings"));

        MainActivity again = start();
        assertEquals("03/15/2025", text(again, R.id.ObjectifDate));
        // Loaded from the stored date; month 2 is March counted from 0.
        assertEquals(15, again.settingsPanel.targetDay);
        assertEquals(2, again.settingsPanel.targetMonth);
        click(again, R.id.buttonDelDateObj);
        click(again, R.id.buttonDelDateDebObj);
        click(again, R.id.buttonValiderSettings);
        // The delete buttons store empty strings, not NULL, since NULL would read back as "null".
        assertEquals(",;", query(again, "select date_obj, date_deb_obj from weighin_settings"));
    }

    @Test
    public void resetAndLanguageChange() {
        MainActivity a = start();
        type(a, R.id.poidsAdd, "72");
        click(a, R.id.buttonAddData);
        click(a, R.id.buttonReset);
        // Yes on the reset question deletes every weigh-in row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.TextResetOk), ShadowToast.getTextOfLatestToast());
        assertEquals("", weighIns(a));

        select(a, R.id.ChoixLangue, 2);
        click(a, R.id.buttonValiderSettings);
        assertEquals(a.getString(R.string.ChangeLanguage), message());
        // The language is stored as the spinner position, 2.
        assertEquals("2;", query(a, "select language_app from weighin_settings"));
    }

    @Test
    public void pinSetTwiceLocksTheNextStart() {
        MainActivity a = start();
        // Choosing the lock opens the first PIN dialog at once.
        select(a, R.id.ChoixPassword, 1);
        typePin(ShadowDialog.getLatestDialog(), "1234");
        // After four digits, the confirmation dialog is the newest one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        typePin(confirm, "4321");
        assertEquals(a.getString(R.string.TextPwdConfirmNotValide), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // A mismatch shows an alert and stores nothing.
        assertEquals("0;", query(a, "select count(*) from weighin_settings where info_log <> 0"));
        // Retyping into the same confirmation dialog stores the PIN in info_log.
        typePin(confirm, "1234");
        assertEquals("1234;", query(a, "select info_log from weighin_settings"));

        MainActivity locked = start();
        // With a PIN stored, a new start shows the unlock dialog first.
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals(locked.getString(R.string.ETextUnlock), ((TextView) unlock.findViewById(R.id.TextUnlock)).getText());
        typePin(unlock, "9999");
        Dialog retry = ShadowDialog.getLatestDialog();
        // A wrong PIN opens a fresh dialog instead of reusing the old one.
        assertTrue(retry != unlock && retry.isShowing());
        typePin(retry, "1234");
        assertFalse(retry.isShowing());
        // The right PIN closes the dialog and the activity keeps running.
        assertFalse(locked.isFinishing());
        // Turned off, then on again: the PIN dialogs open. Robolectric's setSelection(int) reports a
        // pick twice; setSelection(int, false) reports it once, as a device does.
        click(locked, R.id.tabButtonSettings);
        Spinner pinLock = locked.findViewById(R.id.ChoixPassword);
        pinLock.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the lock off stores 0 in info_log.
        assertEquals("0;", query(locked, "select info_log from weighin_settings"));
        pinLock.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        typePin(ShadowDialog.getLatestDialog(), "5678");
        typePin(ShadowDialog.getLatestDialog(), "5678");
        assertEquals("5678;", query(locked, "select info_log from weighin_settings"));

        MainActivity closed = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCloseUnlock).performClick();
        // Closing the unlock dialog finishes the activity.
        assertTrue(closed.isFinishing());
    }
}
