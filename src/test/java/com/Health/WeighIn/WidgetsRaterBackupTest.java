/*
 * Robolectric tests for the home-screen widgets, the rating prompt, the help and info dialogs and
 * the backup change signal. Values are entered through the app's screens, often by tapping the
 * numeric keypad that a field opens. The widgets' drawn views are read from
 * ShadowAppWidgetManager. The rating test builds fresh MainActivity instances as launches and
 * steers the prompt through the apprater preferences, so launch counts and the first-launch time
 * carry across builds within the test.
 */
package com.Health.WeighIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Help/info/rate dialogs, the rating prompt, the widgets and the backup signal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsRaterBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Widgets created through this shadow are updated by the app, and getViewFor returns what each
     * one currently shows.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types digits on the keypad that a number field opens. */
    private static void type(Activity a, int field, String digits) {
        a.findViewById(field).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        // CLR comes first so the field's existing value is not extended.
        pad.findViewById(R.id.buttonToucheCLR).performClick();
        for (char c : digits.toCharArray()) {
            // Digit buttons are found by resource name, buttonTouche followed by the digit.
            pad.findViewById(a.getResources().getIdentifier("buttonTouche" + c, "id", a.getPackageName())).performClick();
        }
        pad.findViewById(R.id.buttonValiderSaisie).performClick();
    }

    /**
     * Reads a text view from the views last applied to the widget.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Settings and weigh-ins saved on the app's screens show on the widgets. */
    @Test
    public void smallWidgetFollowsSavesAndSaveSignalsBackup() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Created before the saves, so its text comes from the updates they trigger.
        int id = widgets.createWidget(widget_weigh_in.class, R.layout.widget_weigh_in_layout);
        type(a, R.id.poids, "80");
        type(a, R.id.ObjectifPoids, "70");
        a.findViewById(R.id.ObjectifDate).performClick();
        // The goal date is 30 days ahead, which the widget title repeats.
        Calendar goal = Calendar.getInstance();
        goal.add(Calendar.DAY_OF_MONTH, 30);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(goal.get(Calendar.YEAR), goal.get(Calendar.MONTH), goal.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.buttonValiderSettings).performClick();
        a.findViewById(R.id.tabButtonAdd).performClick();
        type(a, R.id.poidsAdd, "75");
        // Each weigh-in save raises exactly one backup data-changed signal.
        int signals = shadowOf(AppState.backupManager).getDataChangedCount();
        a.findViewById(R.id.buttonAddData).performClick();
        idle();
        assertEquals(signals + 1, shadowOf(AppState.backupManager).getDataChangedCount());
        // The latest 75 against the 80 start gives -5.0 lost and 75 - 70 = 5.0 left; 5 of the 10
        // kg to lose gives 50% progress.
        assertEquals("75.0 kg", text(id, R.id.wid_text_poids));
        assertEquals("-5.0 kg", text(id, R.id.wid_text_poids_perdu));
        assertEquals("5.0 kg", text(id, R.id.wid_text_poids_obj));
        assertEquals("To lose in 30 days:", text(id, R.id.wid_text_titre_objectif));
        assertEquals("Progress: 50%", text(id, R.id.wid_text_progressProgression));

        // A date change reaches the widget through the manifest's filter and redraws it.
        ((TextView) widgets.getViewFor(id).findViewById(R.id.wid_text_poids)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();
        assertEquals("75.0 kg", text(id, R.id.wid_text_poids));
        // The manifest names BackupAgent as the app's backup agent.
        assertEquals(BackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);

        // At the goal both widgets are fully on track.
        int medium = widgets.createWidget(widget_weigh_in_medium.class, R.layout.widget_weigh_in_layout_medium);
        // Weigh-ins of 77 after BtLastDate and 69 after BtNextDate; 69 is below the 70 goal, and
        // the alert that save raises is answered Yes before the widgets are read.
        a.findViewById(R.id.BtLastDate).performClick();
        type(a, R.id.poidsAdd, "77");
        a.findViewById(R.id.buttonAddData).performClick();
        a.findViewById(R.id.BtNextDate).performClick();
        type(a, R.id.poidsAdd, "69");
        a.findViewById(R.id.buttonAddData).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("On track: 100%", text(id, R.id.wid_text_progressTendance));
        assertEquals("On track: 100%", text(medium, R.id.wid_text_progressTendance));
    }

    /** In stone both widgets show stones and the pounds left over; configuring returns the id. */
    @Test
    public void widgetsInStoneAndTheirConfigureActivities() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With weightUnit 2 the widgets print stones: 184 lb is 13 × 14 + 2, so 13 st 2.0, and 200
        // - 184 and 184 - 168 are both 16 lb, or 1 st 2.0.
        a.database.weightUnit = 2;
        a.database.initialWeightLb = 200;
        a.database.startWeightKg = a.lbsToKg(200);
        a.database.targetWeightLb = 168;
        a.database.targetWeightKg = a.lbsToKg(168);
        a.database.saveSettings(true);
        a.database.DateSet = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        a.database.note = "";
        a.database.weightLb = 184;
        a.database.weightKg = a.lbsToKg(184);
        a.database.saveWeighIn("", a);
        int medium = widgets.createWidget(widget_weigh_in_medium.class, R.layout.widget_weigh_in_layout_medium);
        int small = widgets.createWidget(widget_weigh_in.class, R.layout.widget_weigh_in_layout);
        for (int id : new int[] {medium, small}) {
            assertEquals("13 st 2.0", text(id, R.id.wid_text_poids));
            assertEquals("1 st 2.0", text(id, R.id.wid_text_poids_perdu));
            assertEquals("1 st 2.0", text(id, R.id.wid_text_poids_obj));
            // With no goal date saved here, the title carries no day count.
            assertEquals("To lose:", text(id, R.id.wid_text_titre_objectif));
        }

        for (int id : new int[] {medium, small}) {
            Class<? extends Activity> configure = id == medium ? WidgetConfigureMedium.class : WidgetConfigure.class;
            // Given a widget id, each configure activity returns RESULT_OK with that id and
            // finishes; without one it returns RESULT_CANCELED and finishes too.
            Activity c = Robolectric.buildActivity(configure,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
            assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(c.isFinishing());
            c = Robolectric.buildActivity(configure).setup().get();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
            assertTrue(c.isFinishing());
        }
    }

    /**
     * One launch: builds a new MainActivity and returns the dialog it newly shows, or null when
     * none appears.
     */
    private Dialog launch() {
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d != null && d.isShowing() ? d : null;
    }

    /**
     * The buttons are children of the layout inside the dialog's content; the test below shows
     * index 1 opens the store, 2 only dismisses and 3 turns the prompt off.
     */
    private View raterButton(Dialog d, int index) {
        return ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** The rating prompt waits for 8 launches and 5 days; Remind brings it back, Rate and No stop it. */
    @Test
    public void ratingPromptAfterLaunchesAndDays() {
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
        // Eight launches right after the first one show nothing, since five days have not passed.
        for (int i = 1; i <= 8; i++) {
            assertNull(launch());
        }
        // Clearing the preferences restarts the launch count, and a first launch 6 × 86,400,000 ms
        // back is six days ago, past the five-day wait.
        prefs.edit().clear().putLong("date_firstlaunch", System.currentTimeMillis() - 6L * 86400000).commit();
        for (int i = 1; i < 8; i++) {
            assertNull(launch());
        }
        // The eighth launch since the clear shows the prompt.
        Dialog d = launch();
        raterButton(d, 2).performClick();
        assertFalse(d.isShowing());
        // After the dismiss, the very next launch shows it again.
        d = launch();
        raterButton(d, 1).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.linkMarket), store.getDataString());
        // Rate opens the linkMarket page and sets dontshowagain, so the next launch shows nothing.
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(launch());
        AppRater.resetRater(app);
        // After resetRater the next launch shows the prompt again, and the button at index 3 keeps
        // it from the launch after.
        raterButton(launch(), 3).performClick();
        assertNull(launch());
    }

    /** Each screen's help and info icons show their dialogs; the rate button opens the store. */
    @Test
    public void helpAndInfoIconsShowTheirDialogs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[][] icons = {{R.id.imageViewAideAdd, R.string.Aide_Add}, {R.id.imageViewInfoHistory, R.string.InfoHisto},
                {R.id.imageViewAideHisto, R.string.TextAide}, {R.id.imageViewInfoSetting, R.string.text_info},
                {R.id.imageViewAideSetting, R.string.TextAideParam}, {R.id.imageViewAideChart, R.string.TextAideGraphOffLine},
                {R.id.imageViewAideChartOnline, R.string.TextAideGraph}, {R.id.InfoPoidsIdeal, R.string.TextInfoPoidsIdeal}};
        // Each icon's alert shows exactly its own string.
        for (int[] icon : icons) {
            a.findViewById(icon[0]).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(icon[1]), shadowOf(d).getMessage().toString());
        }
        a.findViewById(R.id.imageViewAideChart).performClick();
        // The chart help alert's negative button opens the store at linkMarket.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.linkMarket), store.getDataString());
    }
}
