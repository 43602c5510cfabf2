/*
 * Builds MainActivity, saves settings, types weigh-ins on consecutive past days through the add
 * tab and opens the chart tab. The tests then check the offline ChartData view's series, the JPEG
 * saved from the menu and its share intent, and the page loaded into the online chart's WebView.
 * Drawing finishes asynchronously, so waitFor polls the main looper until the activity's
 * chartDrawn flag or another sign of completion appears.
 */
package com.Health.WeighIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline chart, the chart image and the online chart, from the app's start on weigh-ins typed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    /**
     * Makes up to 300 rounds of idling plus a 10 ms sleep, about 3 s. On timeout it returns
     * without failing, leaving the next assertion to report the problem.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Saves the settings (target 76 kg, muscle mass and waist shown), then types the days' weights and waists. */
    private static MainActivity start(int graphType, String... weightsAndWaists) {
        // The settings are set with setText rather than through the keypad.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.poids)).setText("82");
        ((EditText) a.findViewById(R.id.ObjectifPoids)).setText("76");
        ((Spinner) a.findViewById(R.id.ChoixOptionBodyMuscle)).setSelection(3);
        ((Spinner) a.findViewById(R.id.ChoixGraphMesureTaille)).setSelection(1);
        ((Spinner) a.findViewById(R.id.ChoixTypeGraph)).setSelection(graphType);
        a.findViewById(R.id.buttonValiderSettings).performClick();
        // Dismisses the first-configuration dialog so that the later "latest dialog" lookups find
        // the test's own dialogs.
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.tabButtonAdd).performClick();
        // Arguments come in pairs, weight then waist; an empty waist leaves that day without one.
        for (int i = 0; i < weightsAndWaists.length; i += 2) {
            ((EditText) a.findViewById(R.id.poidsAdd)).setText(weightsAndWaists[i]);
            ((EditText) a.findViewById(R.id.TailleAdd)).setText(weightsAndWaists[i + 1]);
            a.findViewById(R.id.buttonAddData).performClick();
            // Stepping back a day after each save puts the first pair on today and each later pair
            // one day earlier.
            a.findViewById(R.id.BtLastDate).performClick();
        }
        a.findViewById(R.id.tabButtonChart).performClick();
        return a;
    }

    private static ChartData chart(MainActivity a) throws InterruptedException {
        waitFor(() -> a.chartDrawn);
        // The chart view is the first child of the ChartOffline container.
        return (ChartData) ((LinearLayout) a.findViewById(R.id.ChartOffline)).getChildAt(0);
    }

    private static String legend(ChartData chart) {
        StringBuilder sb = new StringBuilder();
        for (ChartSeries s : chart.series) {
            sb.append(s.description).append('|');
        }
        return sb.toString();
    }

    private static double[] values(ChartSeries s) {
        double[] v = new double[s.values.length];
        for (int i = 0; i < v.length; i++) {
            // Rounds to one decimal so that float values compare exactly with a delta of 0.
            v[i] = Math.round(s.values[i].yValue * 10) / 10.0;
        }
        return v;
    }

    private static String message() {
        // String.valueOf turns an alert with no message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static int setting(MainActivity a, String column) {
        // Reads one column from the first settings row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("weigh_in_android").getPath(), null, 0);
             Cursor c = db.rawQuery("select " + column + " from weighin_settings", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void chartDrawsTheHistoryRowsOldestFirst() throws Exception {
        MainActivity a = start(0, "80.5", "", "81", "", "79.5", "");
        ChartData chart = chart(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutChartOffline).getVisibility());
        assertEquals(3, HistoryView.historyAdapter.getCount());
        assertEquals("Weight|Target|", legend(chart));
        // Typed as today 80.5, yesterday 81, two days ago 79.5, so the chart lists them oldest
        // first: 79.5, 81, 80.5.
        assertArrayEquals(new double[] {79.5, 81.0, 80.5}, values(chart.series.get(0)), 0);
        // X positions count from 1, so the third point sits at 3.
        assertEquals(3.0, chart.series.get(0).values[2].xPos, 0);
        // The 76 kg target is drawn as two points.
        assertArrayEquals(new double[] {76.0, 76.0}, values(chart.series.get(1)), 0);
    }

    @Test
    public void togglesAreSavedChangeTheSeriesAndOutliveARestart() throws Exception {
        MainActivity a = start(0, "80", "", "81", "");
        ChartData chart = chart(a);
        a.findViewById(R.id.toggleButtonShowValue).performClick();
        // Each toggle is written to the settings at once.
        assertEquals(1, setting(a, "aff_value_graph"));
        assertTrue(chart.series.get(0).style.drawDataLabels);
        a.findViewById(R.id.toggleButtonPrevision).performClick();
        assertEquals("Weight|Target|Forecast|", legend(chart));
        // The forecast extends the weight series beyond its two weigh-ins.
        assertTrue(chart.series.get(0).values.length > 2);
        a.findViewById(R.id.toggleButtonObjectif).performClick();
        assertEquals(0, setting(a, "aff_obj_graph"));
        assertEquals("Weight|Forecast|", legend(chart));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.toggleButtonShowValue)).isChecked());
        again.findViewById(R.id.tabButtonChart).performClick();
        // The new activity rebuilds the series from the saved toggles.
        assertEquals("Weight|Forecast|", legend(chart(again)));
    }

    @Test
    public void graphTypeSwitchesWeightMuscleAndMeasures() throws Exception {
        MainActivity a = start(0, "80", "90", "81", "", "82", "92");
        ChartData chart = chart(a);
        // Indexed by list position, with 0 unused. No muscle mass was typed, so pick 1 expects the
        // no-data alert rather than a legend.
        String[] legends = {null, "No data to chart for Muscle mass.", "Weight|Muscle|", "Measurement|"};
        for (int pick : new int[] {3, 2, 1}) {
            a.findViewById(R.id.ButtonTypeOfGraph).performClick();
            AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Waist", types.getListView().getAdapter().getItem(3));
            shadowOf(types).clickOnItem(pick);
            // The wait ends on either a redraw or the no-data alert.
            waitFor(() -> a.chartDrawn || message().startsWith("No data"));
            assertEquals(legends[pick], pick == 1 ? message() : legend(chart));
            if (pick == 3) {
                // The day without a waist is left out.
                assertArrayEquals(new double[] {92, 90}, values(chart.series.get(0)), 0);
            }
        }
    }

    @Test
    public void savedImageIsAJpegOfTheChartOfferedToShare() throws Exception {
        // Mocks external storage as mounted at /sdcard so the app can write the image there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = start(0, "80", "", "81", "");
        ChartData chart = chart(a);
        shadowOf(a).clickMenuItem(MainActivity.MENU_CHART);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = message();
        // The path is cut from the message, from "/sdcard/WeighIn/" through the end of ".jpg".
        File file = new File(message.substring(message.indexOf("/sdcard/WeighIn/"), message.indexOf(".jpg") + 4));
        try {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // A JPEG file begins with the bytes FF D8.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The image has the same size as the chart view.
            assertEquals(chart.getWidth() + "x" + chart.getHeight(), image.getWidth() + "x" + image.getHeight());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Yes starts a chooser; its EXTRA_INTENT holds the send intent.
            Intent send = shadowOf(a.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The stream is a FileProvider content URI under the "external" path name, not a file
            // path.
            assertEquals("content://com.Health.WeighIn.fileprovider/external/" + file.getName(),
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        } finally {
            // Deleting the file keeps repeated runs from leaving images on the mocked storage.
            file.delete();
        }
    }

    @Test
    public void onlineChartLoadsAPageHoldingTheData() throws Exception {
        // Graph type 1 is the online chart, which hides the offline layout.
        MainActivity a = start(1, "80.5", "", "79", "");
        WebView web = a.findViewById(R.id.charviewgoogle);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        assertEquals(View.GONE, a.findViewById(R.id.LayoutChartOffline).getVisibility());
        String html = shadowOf(web).getLastLoadData().data;
        // The x positions 1,2 come first, then the weights oldest first (79.0, 80.5) and the
        // target 76.0 twice.
        assertTrue(html, html.contains("name='chd' value='t:1,2|79.0,80.5|-1|76.0,76.0'"));
    }

    /** In stone the history, the summary and the point labels show the pounds left over after the stones. */
    @Test
    public void stoneWeightsShowThePoundsLeftOver() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.ChoixPoids)).setSelection(2);
        // Idling lets the unit change show the stone fields before they are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.poidstones)).setText("12");
        ((EditText) a.findViewById(R.id.poidstonesLbs)).setText("8");
        ((EditText) a.findViewById(R.id.poidstonesObj)).setText("11");
        // Settings use a start weight of 12 st 8 lb and a target of 11 st.
        a.findViewById(R.id.buttonValiderSettings).performClick();
        a.findViewById(R.id.tabButtonAdd).performClick();
        // Starts on yesterday for 11 st 3 lb; BtNextDate then moves to today for 11 st 1 lb.
        a.findViewById(R.id.BtLastDate).performClick();
        for (String pounds : new String[] {"3", "1"}) {
            ((EditText) a.findViewById(R.id.poidsAddStone)).setText("11");
            ((EditText) a.findViewById(R.id.poidsAddLbs)).setText(pounds);
            a.findViewById(R.id.buttonAddData).performClick();
            a.findViewById(R.id.BtNextDate).performClick();
        }
        a.findViewById(R.id.tabButtonChart).performClick();
        ChartData chart = chart(a);
        Map<?, ?> today = (Map<?, ?>) HistoryView.historyAdapter.getItem(0);
        // Today's 11 st 1 = 155 lb against the start of 176 lb gives −21 lb = −1 st 7 lb.
        assertEquals("11s1.0 -1s7.0", today.get("PoidsAff") + " " + today.get("PoidsDif2"));
        a.findViewById(R.id.tabButtonSynthese).performClick();
        Adapter summary = ((ListView) a.findViewById(R.id.ListViewSynthese)).getAdapter();
        // The summary's second row shows the starting weight, 12 st 8.0.
        assertEquals("12 st 8.0", ((Map<?, ?>) summary.getItem(1)).get("valeur"));

        a.findViewById(R.id.toggleButtonShowValue).performClick();
        // Lays the chart out at 480×800 so that drawing has a size.
        chart.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        // This Canvas subclass records drawText(String, float, float, Paint) calls instead of
        // drawing them; text drawn through other overloads is not recorded.
        chart.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The point labels show stones and leftover pounds, "11s3" and "11s1".
        assertTrue(texts.toString(), texts.containsAll(List.of("11s3", "11s1")));
    }
}
