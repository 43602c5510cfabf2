/*
 * Drives MainActivity under Robolectric through its tabs, spinners, dialogs and options menu to
 * check the history list for each period, the summary figures, the HTML and CSV exports, and
 * backup and restore. Entries are added by filling the database's staging fields and calling
 * saveWeighIn. The list is read back from the static HistoryView.historyAdapter once a new adapter
 * has been published and set on the list. The rebuild and the exports finish later, so waitFor
 * keeps running the main looper until a condition holds. Exports are checked by answering the
 * dialog that names the file, reading the share intent and opening the file it points to.
 */
package com.Health.WeighIn;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** History, summary, reports, backup and restore, and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryExportTest {
    /**
     * Replaced on every restart, so the helpers always act on the newest activity.
     */
    private MainActivity a;
    /**
     * The backup menu item writes this file and the restore item reads it; tests write or delete
     * it directly to steer both.
     */
    private final Path backup = Paths.get("/sdcard/WeighIn/BackUp/WeighIn_backup.csv");

    /**
     * Storage must be mounted at /sdcard before the activity is built, otherwise backups report
     * that there is no storage instead of writing files.
     */
    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restart();
    }

    /** A start in a new process: the list is built before any tab opens. */
    private void restart() throws Exception {
        // Clearing the static field keeps an adapter left by an earlier activity from satisfying
        // the wait below.
        HistoryView.historyAdapter = null;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.historyHelper.historyList.getAdapter() == HistoryView.historyAdapter);
    }

    /**
     * Polls up to 250 times, running queued main-looper work and sleeping 20 ms between checks,
     * about five seconds in all, and fails the test if the condition never holds.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pause and drain lets work posted just as the condition turned true run before
        // the test goes on, such as a dialog shown after a file write.
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Pounds come from the activity's own converter so both stored columns agree; dates use
     * dd/MM/yyyy.
     */
    private void weigh(String date, float kg, String note) {
        a.database.DateSet = date;
        a.database.weightKg = kg;
        a.database.weightLb = a.kgToLbs(kg);
        a.database.note = note;
        a.database.saveWeighIn("", a);
    }

    /**
     * Three March entries and one in April; the second carries a note with a semicolon and a
     * newline, which the report, backup and note tests check come through.
     */
    private void seed() {
        weigh("01/03/2024", 80, "");
        weigh("04/03/2024", 79, "a;b\nc");
        weigh("06/03/2024", 78, "");
        weigh("02/04/2024", 77, "");
    }

    /** Does what rebuilds the list, then gives its rows as "date|weight|change". */
    private List<String> rows(Runnable action) throws Exception {
        // Kept so the wait needs a different adapter, not the one already on screen.
        Object old = HistoryView.historyAdapter;
        action.run();
        // Both parts matter: a new adapter must be published, and the list must actually show it.
        waitFor(() -> HistoryView.historyAdapter != old && a.historyHelper.historyList.getAdapter() == HistoryView.historyAdapter);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < HistoryView.historyAdapter.getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) HistoryView.historyAdapter.getItem(i);
            // Each row is one map; the keys are used as they stand.
            rows.add(m.get("Date") + "|" + m.get("Poids") + "|" + m.get("PoidsDif"));
        }
        return rows;
    }

    /**
     * Every spinner selection triggers a rebuild, so this returns the rows of the chosen period.
     */
    private List<String> period(int position) throws Exception {
        return rows(() -> a.historyHelper.chartSpinner.setSelection(position));
    }

    private List<String> click(View view) throws Exception {
        return rows(() -> view.performClick());
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    /**
     * The month is zero-based as in DatePickerDialog, so 2 is March; the final idle delivers the
     * picker's date-set callback to the field.
     */
    private void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives an empty string before any alert has shown, so waitFor can poll it from the start.
     */
    private String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the export's dialog, says Yes, checks the share and returns the file's text. */
    private String shared(String type) throws Exception {
        // Waits until the latest alert names a file under /sdcard/WeighIn/, then confirms it.
        waitFor(() -> message().contains("/sdcard/WeighIn/"));
        yes();
        // The started activity carries the real send intent as its EXTRA_INTENT, as a chooser
        // does; action and type are joined so that a mismatch shows both.
        Intent send = shadowOf(a.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " " + type, send.getAction() + " " + send.getType());
        String uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString();
        // The file is read from /sdcard/WeighIn joined with whatever follows this prefix in the
        // shared URI.
        String prefix = "content://com.Health.WeighIn.fileprovider/external/";
        assertTrue(uri, uri.startsWith(prefix));
        return new String(Files.readAllBytes(Paths.get("/sdcard/WeighIn", uri.substring(prefix.length()))));
    }

    /**
     * Counts every ProgressDialog shown so far in the test, so comparing counts before and after
     * an action tells whether it started a task.
     */
    private int progressDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof ProgressDialog ? 1 : 0;
        }
        return n;
    }

    /**
     * As the restore test shows, columns 0 to 3 and 9 are the ISO date, kg, lb, the CSV's fat
     * value and the note.
     */
    private List<String> stored() {
        List<String> out = new ArrayList<>();
        Cursor c = a.database.queryAllDetails();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(9));
        }
        c.close();
        return out;
    }

    @Test
    public void historyListsEachPeriod() throws Exception {
        // Periods are spinner positions: 8 lists every entry newest first, 6 averages by month, 7
        // averages by numbered week, and 4 and 5 each keep a single seeded entry.
        seed();
        click(view(R.id.tabButtonHistory));
        // Each change is the row's weight minus that of the next older row shown, e.g. 77 - 78 =
        // -1.0; the oldest row shows " 0.0" with a leading space.
        assertEquals(List.of("02/04/24|77.0|-1.0", "06/03/24|78.0|-1.0", "04/03/24|79.0|-1.0", "01/03/24|80.0| 0.0"), period(8));
        // March averages (80 + 79 + 78) / 3 = 79.0 and April is 77.0, a change of -2.0.
        assertEquals(List.of("04/2024|77.0|-2.0", "03/2024|79.0| 0.0"), period(6));
        // Week 09 holds only 01/03, week 10 averages 79 and 78 to 78.5, and week 14 holds 77.0.
        assertEquals(List.of("14 04/24|77.0|-1.5", "10 03/24|78.5|-1.5", "09 03/24|80.0| 0.0"), period(7));
        assertEquals(List.of("01/03/24|80.0| 0.0"), period(5));
        assertEquals(List.of("04/03/24|79.0| 0.0"), period(4));
        // A weigh-in dated today is the only entry that positions 0 to 2 show, while position 3
        // shows it and all four seeded rows.
        weigh(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), 76, "");
        for (int p = 0; p < 3; p++) {
            assertEquals(List.of(new SimpleDateFormat("dd/MM/yy").format(new Date()) + "|76.0| 0.0"), period(p));
        }
        assertEquals(5, period(3).size());
        // A period chosen in the settings is the one the tab shows when it opens again.
        ((Spinner) view(R.id.ChoixGraph)).setSelection(5);
        view(R.id.buttonValiderSettings).performClick();
        assertEquals(List.of("01/03/24|80.0| 0.0"), click(view(R.id.tabButtonHistory)));
    }

    @Test
    public void sortRefreshNoteAndInfo() throws Exception {
        seed();
        click(view(R.id.tabButtonHistory));
        // Sorting reverses the list to oldest first, so 01/03 leads.
        assertEquals("01/03/24|80.0| 0.0", click(view(R.id.imageViewSortHistory)).get(0));
        weigh("03/04/2024", 76, "");
        // The oldest-first order survives the refresh: the new 03/04 entry lands at index 4 with
        // 76 - 77 = -1.0.
        assertEquals("03/04/24|76.0|-1.0", click(view(R.id.imageViewRefreshHistory)).get(4));
        // Row 1 is then 04/03, whose note shows unescaped in the alert.
        a.historyHelper.historyList.performItemClick(null, 1, 0);
        assertEquals("a;b\nc", message());
        view(R.id.imageViewInfoHistory).performClick();
        assertEquals(a.getString(R.string.InfoHisto), message());
    }

    @Test
    public void contextMenuEditsAndDeletesARow() throws Exception {
        seed();
        click(view(R.id.tabButtonHistory));
        ListView list = a.historyHelper.historyList;
        // In newest-first order child 1 is 06/03/24; context item 0 opens it on the add tab with
        // date and weight filled in.
        list.getChildAt(1).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.TAB_ADD, MainActivity.currentTab);
        assertEquals("06/03/2024", ((TextView) view(R.id.EditDatePickerAdd)).getText().toString());
        assertEquals("78.0 kg", ((TextView) view(R.id.poidsAdd)).getText().toString());

        view(R.id.tabButtonHistory).performClick();
        shadowOf(getMainLooper()).idle();
        // Child 0 is now 02/04/24; context item 1 deletes it, leaving three rows on screen and in
        // the database.
        assertEquals(List.of("06/03/24|78.0|-1.0", "04/03/24|79.0|-1.0", "01/03/24|80.0| 0.0"), rows(() -> {
            list.getChildAt(0).performLongClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        }));
        assertEquals(a.getString(R.string.DeleteOK), ShadowToast.getTextOfLatestToast());
        assertEquals(3, stored().size());
    }

    @Test
    public void dateSearchLimitsTheList() throws Exception {
        seed();
        click(view(R.id.tabButtonHistory));
        // The search is applied with the all-entries period selected.
        period(8);
        view(R.id.buttonChoixDateHisto).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        // Months are zero-based, so 2 March to 6 March keeps 04/03 and 06/03; 04/03 is now the
        // oldest row shown and gets a change of 0.0.
        pickDate(search.findViewById(R.id.EditDateSearchDeb), 2024, 2, 2);
        pickDate(search.findViewById(R.id.EditDateSearchFin), 2024, 2, 6);
        assertEquals(List.of("06/03/24|78.0|-1.0", "04/03/24|79.0| 0.0"), click(search.findViewById(R.id.buttonValiderDateSearch)));
        // The chosen start is kept in dd/MM/yyyy form.
        assertEquals("02/03/2024", a.database.DateRechercheMinSave);

        // A cleared start keeps the end alone; a start after the end leaves nothing.
        view(R.id.buttonChoixDateHisto).performClick();
        Dialog cleared = ShadowDialog.getLatestDialog();
        cleared.findViewById(R.id.buttonDelDateDeb).performClick();
        // With the start cleared, the kept end of 6 March admits 01/03, 04/03 and 06/03.
        assertEquals(3, click(cleared.findViewById(R.id.buttonValiderDateSearch)).size());
        view(R.id.buttonChoixDateHisto).performClick();
        Dialog reversed = ShadowDialog.getLatestDialog();
        // Month 3 is April, so a start of 1 April after the kept 6 March end matches nothing.
        pickDate(reversed.findViewById(R.id.EditDateSearchDeb), 2024, 3, 1);
        assertEquals(List.of(), click(reversed.findViewById(R.id.buttonValiderDateSearch)));
    }

    @Test
    public void weekdayDialogLimitsTheList() throws Exception {
        seed();
        ((Spinner) view(R.id.ChoixGraph)).setSelection(4);
        // The settings put the history on position 4; option4 sets GraphDay 3 and keeps only
        // 06/03, a Wednesday, and option2 sets GraphDay 1 and keeps only 04/03, a Monday, while
        // the spinner stays at 4.
        view(R.id.buttonValiderSettings).performClick();
        // The second choice is made while the list already shows the weekday period.
        for (int[] day : new int[][] {{R.id.option4, 3}, {R.id.option2, 1}}) {
            view(R.id.buttonChoixJoursSetting).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(day[0]).performClick();
            List<String> shown = click(dialog.findViewById(R.id.buttonValiderDateSelectJour));
            assertEquals(day[1], a.database.GraphDay);
            assertEquals(4, a.historyHelper.chartSpinner.getSelectedItemPosition());
            assertEquals(List.of(day[1] == 3 ? "06/03/24|78.0| 0.0" : "04/03/24|79.0| 0.0"), shown);
        }
        // Choosing option2 also relabels position 4 of the spinner.
        assertEquals("Every Monday", a.historyHelper.chartSpinner.getSelectedItem());
    }

    @Test
    public void summaryShowsTheGoalFigures() throws Exception {
        ((EditText) view(R.id.poids)).setText("80");
        ((EditText) view(R.id.taille)).setText("175");
        ((EditText) view(R.id.ObjectifPoids)).setText("70");
        // Month 5 is June, so the goal is 70 kg by 30 June 2024 from a start of 80 kg.
        pickDate(view(R.id.ObjectifDate), 2024, 5, 30);
        view(R.id.buttonValiderSettings).performClick();
        // The seeded 01/03/2024 entry is where the day count starts.
        seed();
        view(R.id.tabButtonSynthese).performClick();
        ListView list = a.findViewById(R.id.ListViewSynthese);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> m = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(m.get("titre") + "|" + m.get("texte") + "|" + m.get("valeur"));
        }
        // 01/03/2024 to 30/06/2024 is 121 days to lose 10 kg: 83 g a day.
        assertEquals(List.of("Target: 121 days (17.3 weeks)||", "|Starting weight|80.0 kg", "|Weight to lose|10.0 kg",
                "|Planned loss per day|83 g"), shown.subList(0, 4));
        // The current weight is the latest entry, 77.0, so 80 - 77 = 3 kg lost; the weeks figure
        // above is 121 / 7 = 17.3.
        assertTrue(shown.containsAll(List.of("|Current weight|77.0 kg", "|Weight lost|3.000 kg")));
        // BMI uses the current weight, 77 / 1.75² = 25.14, and the row after it carries the
        // TextIMC_30 wording.
        assertEquals("|" + a.getString(R.string.TextIMC_30) + "|", shown.get(shown.indexOf("|BMI|25.14") + 1));
    }

    /** The summary is exported once the storage permission it asks for is granted. */
    @Test
    public void summaryExportIsShared() throws Exception {
        weigh("01/03/2024", 80, "");
        view(R.id.tabButtonSynthese).performClick();
        int shown = progressDialogs();
        // Export first asks for the storage permission and starts nothing until it is answered, so
        // the progress-dialog count stays the same.
        view(R.id.btExportSynthese).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(shown, progressDialogs());
        // A new int array holds zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission asked is reported granted under request code 105.
        a.onRequestPermissionsResult(105, asked, new int[asked.length]);
        // The shared file holds the summary as HTML table cells.
        assertTrue(shared("plain/text").contains("<TD align=left>Starting weight&nbsp;</TD>"));
    }

    @Test
    public void htmlReportFromTheStartHasOneRowPerEntry() throws Exception {
        seed();
        // The report is taken right after a restart, from the list built before any tab opens.
        restart();
        shadowOf(a).clickMenuItem(MainActivity.MENU_REPORT);
        String html = shared("text/plain");
        // Splitting on "<TR" and dropping one counts the rows: the four entries plus one more.
        assertEquals(5, html.split("<TR").length - 1);
        // The note's newline becomes <br> while its semicolon stays.
        assertTrue(html.contains("<TD align=left>a;b<br>c</TD>"));
    }

    @Test
    public void backupThenRestoreAfterAResetGivesTheSameRows() throws Exception {
        seed();
        List<String> before = stored();
        int shown = progressDialogs();
        // A second tap while the backup runs starts nothing.
        shadowOf(a).clickMenuItem(MainActivity.MENU_BACKUP);
        shadowOf(a).clickMenuItem(MainActivity.MENU_BACKUP);
        // The count rises by exactly one for the two taps.
        assertEquals(shown + 1, progressDialogs());
        // Five lines, the four entries plus one more; split drops any trailing empty string.
        assertEquals(5, shared("text/csv").split("\n").length);
        // Reset asks for confirmation, and Yes empties the weigh-ins.
        view(R.id.buttonReset).performClick();
        yes();
        assertEquals(0, stored().size());
        shadowOf(a).clickMenuItem(MainActivity.MENU_RESTORE);
        // Restore reports the number of lines read and brings back identical rows, including the
        // note with its semicolon and newline.
        waitFor(() -> message().equals("4 lines imported."));
        assertEquals(before, stored());

        Files.delete(backup);
        shadowOf(a).clickMenuItem(MainActivity.MENU_RESTORE);
        // Without the file, restore reports it at once, its message starting with TextNoBackupFile
        // filled in with the backup path.
        assertTrue(message().startsWith(String.format(a.getString(R.string.TextNoBackupFile), backup)));
    }

    @Test
    public void restoreReadsShortLayoutsAndBackupNeedsRowsAndStorage() throws Exception {
        Files.createDirectories(backup.getParent());
        // The header line is skipped, and with four columns the last is the note, whose escape
        // x\sy is read back as x;y. The bad date still counts toward the two lines reported, yet
        // only 2024-03-01 from this file is stored.
        Files.write(backup, "d;kg;lb;note\n2024-03-01;80;176.4;x\\sy\n2024-13-45;1;2;bad date\n".getBytes());
        shadowOf(a).clickMenuItem(MainActivity.MENU_RESTORE);
        waitFor(() -> message().equals("2 lines imported."));
        // Five columns put the fat value before the note.
        Files.write(backup, "d;kg;lb;fat;note\n2024-03-02;79;174.2;20.5;n\n".getBytes());
        shadowOf(a).clickMenuItem(MainActivity.MENU_RESTORE);
        waitFor(() -> message().equals("1 lines imported."));
        assertEquals(List.of("2024-03-01|80|176.4||x;y", "2024-03-02|79|174.2|20.5|n"), stored());

        // With storage unmounted, backup reports TextNosdcard instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(a).clickMenuItem(MainActivity.MENU_BACKUP);
        waitFor(() -> message().equals(a.getString(R.string.TextNosdcard)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.database.deleteAll();
        Files.delete(backup);
        // With no rows and no file, backup closes its dialog without creating the file.
        shadowOf(a).clickMenuItem(MainActivity.MENU_BACKUP);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Files.exists(backup));
    }

    @Test
    public void everyTabsMenuIconOpensTheOptionsMenu() throws Exception {
        // Each icon is shown on its tab; GraphType picks which chart view is drawn, so the offline
        // and online chart icons are present. Every icon opens the same five-item menu, with
        // backup first.
        int[][] icons = {{R.id.imageViewMenuAdd, 0}, {R.id.imageViewMenuSynthese, 2}, {R.id.imageViewMenuSetting, 3},
                {R.id.imageViewSelectChart, 4}, {R.id.imageViewSelectChartOnline, 4}, {R.id.imageViewMenuHisto, 1}};
        ListView items = null;
        for (int[] icon : icons) {
            restart();
            items = null;
            a.showTab(icon[1]);
            a.database.GraphType = icon[0] == R.id.imageViewSelectChartOnline ? 1 : 0;
            a.refreshChart();
            view(icon[0]).performClick();
            shadowOf(getMainLooper()).idle();
            // The menu pops up in its own window; when several root names start with AtchDlg, the
            // last one listed is searched for its ListView.
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                items = name.startsWith("AtchDlg") ? (ListView) find(WindowManagerGlobal.getInstance().getRootView(name)) : items;
            }
            assertEquals(5, items.getCount());
            assertEquals(a.getString(R.string.menu_backup), items.getAdapter().getItem(0).toString());
        }
        // After the loop the menu is the history tab's, and its item 4 opens the date search
        // dialog.
        items.performItemClick(null, 4, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DateSearchDialog);
    }

    /**
     * Depth-first search for the first ListView under view; it returns view itself when there is
     * none.
     */
    private static View find(View view) {
        for (int i = 0; !(view instanceof ListView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found instanceof ListView) {
                return found;
            }
        }
        return view;
    }
}
