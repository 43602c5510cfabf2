/*
 * The single Activity that runs the app. onCreate publishes itself in AppState, reads the screen,
 * opens the database, loads the settings and applies the language before inflating the layout. It
 * then builds the screen helpers in dependency order, loads the history once, wires the tab
 * buttons and opens a start tab, asking for a PIN when one is set. showTab refreshes whichever
 * screen appears, using the history list the other screens read. The rest is shared services:
 * keypad listeners that write values with units, managed date dialogs selected by id, menus, and
 * number, text and date conversions. The database is closed in onDestroy.
 */
package com.Health.WeighIn;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.SupportActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's start: one window with a tab per screen (add, history, summary, settings, chart). It
 * builds each screen's helper, owns the database, and holds the small helpers, listeners and
 * dialogs the screens share.
 */
public class MainActivity extends SupportActivity {

    /** Tab indexes. */
    static final int TAB_ADD = 0, TAB_HISTORY = 1, TAB_SYNTHESE = 2, TAB_SETTINGS = 3, TAB_CHART = 4;
    /**
     * The first five ids are options-menu items; MENU_EDIT and MENU_DELETE belong to the history
     * row's context menu.
     */
    static final int MENU_BACKUP = 1, MENU_RESTORE = 2, MENU_REPORT = 3, MENU_CHART = 4, MENU_SEARCH = 5,
            MENU_EDIT = 6, MENU_DELETE = 7;

    /**
     * 0 is portrait (height greater than width) and 1 is landscape; a square screen counts as 1.
     */
    public static int orientation;
    /**
     * showTab writes this; it is static, so it is readable without the instance.
     */
    public static int currentTab;

    public WeighInDatabase database;
    public Context appContext;
    public Resources resources;
    public float density;
    public boolean isLargeScreen;
    public boolean isTablet;
    public int screenWidth;
    public int screenHeight;
    /** True once the chart is drawn; cleared to force the next redraw. */
    public boolean chartDrawn;
    public boolean allowRefresh;

    public HistoryView historyHelper;
    public AddDataForm addDataForm;
    public ChartManager chartManager;
    public WeightChart weightChart;
    public SynthesisExporter synthesisExporter;
    public SettingsPanel settingsPanel;
    private DateSearchDialog dateSearchDialog;
    /** Each tab's button and screen, by tab index. */
    private static final int[] TAB_BUTTONS = {R.id.tabButtonAdd, R.id.tabButtonHistory, R.id.tabButtonSynthese,
            R.id.tabButtonSettings, R.id.tabButtonChart};
    /**
     * Both arrays are indexed by the TAB_ constants, and showTab walks them with one index, so
     * their order must match.
     */
    private static final int[] TAB_SCREENS = {R.id.tabAdd, R.id.tabHistory, R.id.tabSynthese, R.id.tabSettings,
            R.id.tabChart};

    // ---- Keys: the keypad dialog replaces the soft keyboard on number fields ----

    /** Digits and a decimal separator from hardware keys; no soft keyboard. */
    public KeyListener numberKeyListener = new DigitsKeyListener(false, true) {
        // TYPE_NULL keeps the soft keyboard closed; the DigitsKeyListener still accepts unsigned
        // digits and a decimal separator from hardware keys.
        @Override
        public int getInputType() {
            return InputType.TYPE_NULL;
        }
    };

    /** Takes no text at all, so other keys such as Back still work. */
    public KeyListener noInputKeyListener = new KeyListener() {
        public int getInputType() {
            return InputType.TYPE_NULL;
        }

        // Returning false from every key method leaves each key to the view's normal handling.
        public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
            return false;
        }

        public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
            return false;
        }

        public boolean onKeyOther(View view, Editable text, KeyEvent event) {
            return false;
        }

        public void clearMetaKeyState(View view, Editable content, int states) {
        }
    };

    /**
     * Opens the keypad on a number field, on a click or when a touch ends, and writes the typed
     * value back: decimal or whole, with the field's unit, then refreshes the settings' figures
     * when asked.
     */
    private class KeypadListener implements View.OnClickListener, View.OnTouchListener {
        /**
         * When whole is set, the typed value is cast to int, which drops the fraction: "12.7"
         * becomes "12".
         */
        private final boolean whole;
        /**
         * When settings is set, the settings panel's BMI and starting weight are recomputed after
         * the field changes.
         */
        private final boolean settings;

        KeypadListener(boolean whole, boolean settings) {
            this.whole = whole;
            this.settings = settings;
        }

        public void onClick(View v) {
            // The keypad opens on the field's number alone: "72.5 kg" gives "72.5".
            String initial = firstWord(((TextView) v).getText().toString());
            new KeypadInputDialog(MainActivity.this, initial, "", new KeypadInputDialog.InputCallback() {
                public void onInputResult(Boolean validated, String value, View view) {
                    if (!validated) {
                        return;
                    }
                    // An empty value stays empty with no unit; otherwise the unit suffix of the
                    // dialog's view is added, so "72.5" on a kg weight field becomes "72.5 kg".
                    if (whole && value.length() > 0) {
                        value = String.valueOf((int) HistoryListAdapter.parseFloatSansTexte(value));
                    }
                    ((EditText) view).setText(value.length() == 0 ? "" : value + unitSuffix(view));
                    if (settings) {
                        settingsPanel.showBmi();
                        settingsPanel.showStartingWeight();
                    }
                }
            }, MainActivity.this, v).show();
        }

        public boolean onTouch(View v, MotionEvent event) {
            // The keypad opens only on ACTION_UP, so one touch opens one dialog. Returning true
            // consumes the whole gesture, so the field's own touch handling never runs.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onClick(v);
            }
            return true;
        }
    }

    /**
     * These are the four combinations of whole and settings; the public listener fields below are
     * aliases that share these instances.
     */
    private final KeypadListener numberKeypad = new KeypadListener(false, false);
    private final KeypadListener stoneKeypad = new KeypadListener(true, false);
    private final KeypadListener weightKeypad = new KeypadListener(false, true);
    private final KeypadListener wholeKeypad = new KeypadListener(true, true);

    public View.OnClickListener numberClickListener = numberKeypad;
    public View.OnTouchListener numberTouchListener = numberKeypad;
    public View.OnClickListener stoneClickListener = stoneKeypad;
    public View.OnTouchListener stoneTouchListener = stoneKeypad;
    public View.OnClickListener bodyFatClickListener = numberKeypad;
    public View.OnTouchListener bodyFatTouchListener = numberKeypad;
    public View.OnClickListener weightClickListener = weightKeypad;
    public View.OnTouchListener weightTouchListener = weightKeypad;
    public View.OnClickListener measureClickListener = weightKeypad;
    public View.OnTouchListener measureTouchListener = weightKeypad;
    public View.OnClickListener wholeClickListener = wholeKeypad;
    public View.OnTouchListener wholeTouchListener = wholeKeypad;
    public View.OnClickListener feetClickListener = wholeKeypad;
    public View.OnTouchListener feetTouchListener = wholeKeypad;

    /** The ideal weight note under the BMI. */
    public View.OnClickListener idealWeightInfoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            DialogHelper.showInfoDialog(R.string.menu_information, R.string.TextInfoPoidsIdeal, MainActivity.this);
        }
    };

    // ---- Start ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is published in AppState before any helper is built.
        AppState.activity = this;
        appContext = getApplicationContext();
        resources = getResources();
        // readScreen needs resources, which is set on the line before.
        readScreen();

        database = new WeighInDatabase(this, this);
        // The database must be opened before loadSettings, whose values drive the language, the
        // backup manager, the start tab and the PIN below.
        database.open();
        database.loadSettings();
        AppState.sexe = database.sex;
        // The language is applied before setContentView, so the layout inflates with the chosen
        // locale.
        applyLanguage();
        // BackupManager is created only on releases newer than FROYO.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            AppState.backupManager = new BackupManager(this);
        }

        setContentView(R.layout.main);

        // The history comes before the chart, whose title reads its period, and the add form
        // before the settings, whose listeners call it.
        historyHelper = new HistoryView(this);
        addDataForm = new AddDataForm(this);
        settingsPanel = new SettingsPanel(this, this);
        chartManager = new ChartManager(this);
        weightChart = new WeightChart(this);
        synthesisExporter = new SynthesisExporter(this);
        // The list is built at the start: the chart and the HTML report read it.
        historyHelper.reload();

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            // A final copy of i for the listener to capture; each button opens its own tab.
            final int tab = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // The Load flag chooses the start tab: the add form when set, the settings otherwise.
        showTab(database.Load ? TAB_ADD : TAB_SETTINGS);

        AppRater.maybeShowRater(this);
        // A pinCode above 0 means a PIN is set.
        if (database.pinCode > 0) {
            askPin();
        }
    }

    private void readScreen() {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        orientation = screenHeight > screenWidth ? 0 : 1;
        // The mask keeps only the screen-size bits. Large counts xlarge too, while isTablet is
        // true only for xlarge.
        int size = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isLargeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        isTablet = size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** Applies the language that loadSettings stored for the app ("" keeps the system's). */
    private void applyLanguage() {
        if (AppState.appLanguage.length() == 0) {
            return;
        }
        // The current configuration is copied, so it changes only through updateConfiguration
        // below.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(AppState.appLanguage));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** Shows one tab's screen and brings it up to date. */
    public void showTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < TAB_SCREENS.length; i++) {
            // Only the chosen screen is visible, and its button is disabled so it can't be tapped
            // again; all other buttons are enabled.
            findViewById(TAB_SCREENS[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
            findViewById(TAB_BUTTONS[i]).setEnabled(i != tab);
        }
        // History and chart rebuild the list only when AppState.historyChanged is set; the chart
        // branch below therefore runs only for an unchanged history.
        if ((tab == TAB_HISTORY || tab == TAB_CHART) && AppState.historyChanged) {
            // The chart draws the history's rows: a history changed since its last build is built
            // again, in the period the settings choose, and the build ends with refreshChart.
            historyHelper.setupGraphSpinner(false);
            historyHelper.reload();
        } else if (tab == TAB_SYNTHESE) {
            // The summary is rebuilt from the history list on every visit.
            synthesisExporter.setData(historyHelper.buildSummaryList());
        } else if (tab == TAB_CHART) {
            refreshChart();
        }
    }

    /** With a PIN stored, the app opens only once the same PIN is typed. */
    private void askPin() {
        // A cancel closes the app, a wrong PIN opens a fresh dialog, and a correct PIN simply
        // closes the dialog; the loop ends only on the right PIN or a cancel.
        new PinUnlockDialog(this, 0, this, new PinUnlockDialog.PinCallback() {
            public void onPinResult(Boolean validated, int pin) {
                if (!validated) {
                    finish();
                } else if (pin != database.pinCode) {
                    askPin();
                }
            }
        }, 0).show();
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy.
        database.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only while AppState.storage holds a storage helper.
        if (AppState.storage != null) {
            AppState.storage.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ---- Dialogs: 0 the add form's date, 1 and 2 the search range, 3 and 4 the goal dates ----

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog builds each id once through this method and then
        // reuses it, calling onPrepareDialog before every show.
        switch (id) {
            case 0:
                return new DatePickerDialog(this, addDataForm.dateSetListener,
                        addDataForm.year, addDataForm.month, addDataForm.day);
            case 1:
            case 2:
                // Ids 1 and 2 read dateSearchDialog, so chooseDates must have run before they are
                // shown.
                DatePickerDialog picker = new DatePickerDialog(this,
                        id == 1 ? dateSearchDialog.startDateSetListener : dateSearchDialog.endDateSetListener,
                        DateSearchDialog.year, DateSearchDialog.month, DateSearchDialog.day);
                picker.setOnCancelListener(id == 1 ? dateSearchDialog.startCancelListener : dateSearchDialog.endCancelListener);
                picker.setOnDismissListener(id == 1 ? dateSearchDialog.startDismissListener : dateSearchDialog.endDismissListener);
                return picker;
            case 3:
                return new DatePickerDialog(this, settingsPanel.targetDateSetListener,
                        settingsPanel.targetYear, settingsPanel.targetMonth, settingsPanel.targetDay);
            case 4:
                return new DatePickerDialog(this, settingsPanel.startDateSetListener,
                        settingsPanel.startYear, settingsPanel.startMonth, settingsPanel.startDay);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Because managed dialogs are built only once, ids 0, 3 and 4 get the current field dates
        // here before each show.
        if (id == 0) {
            ((DatePickerDialog) dialog).updateDate(addDataForm.year, addDataForm.month, addDataForm.day);
        } else if (id == 3) {
            ((DatePickerDialog) dialog).updateDate(settingsPanel.targetYear, settingsPanel.targetMonth, settingsPanel.targetDay);
        } else if (id == 4) {
            ((DatePickerDialog) dialog).updateDate(settingsPanel.startYear, settingsPanel.startMonth, settingsPanel.startDay);
        }
    }

    /**
     * Lets helpers open dialog ids 0 to 4 described above.
     */
    public void showDialogById(int id) {
        showDialog(id);
    }

    /** The history's range: what the dialog returns is kept and the list rebuilt. */
    public void chooseDates() {
        dateSearchDialog = new DateSearchDialog(this, this, database.periodStart, database.periodEnd,
                new DateSearchDialog.DateSearchCallback() {
                    public void onSearchResult(Boolean validated, String startDate, String endDate) {
                        if (!validated) {
                            return;
                        }
                        // A date that is empty or doesn't parse is stored as "".
                        database.periodStart = storageDateOrEmpty(startDate);
                        database.periodEnd = storageDateOrEmpty(endDate);
                        // The same two dates are also copied into DateRechercheMinSave and
                        // DateRechercheMaxSave before saving.
                        database.DateRechercheMinSave = database.periodStart;
                        database.DateRechercheMaxSave = database.periodEnd;
                        database.saveSettings(false);
                        reloadHistory();
                    }
                });
        dateSearchDialog.show();
    }

    public void openRangeDialog() {
        chooseDates();
    }

    /** The weekday the "by weekday" period shows. */
    public void openWeekdayDialog() {
        new WeekdaySelectDialog(this, this, database.GraphDay, new WeekdaySelectDialog.DaySelectCallback() {
            public void onDaySelected(Boolean validated, int dayIndex) {
                if (!validated) {
                    return;
                }
                database.GraphDay = dayIndex;
                database.saveSettings(false);
                historyHelper.setupGraphSpinner(true);
                reloadHistory();
            }
        }).show();
    }

    private void reloadHistory() {
        // Clearing chartDrawn makes the chart redraw from the rebuilt list.
        chartDrawn = false;
        historyHelper.reload();
    }

    private String storageDateOrEmpty(String regional) {
        try {
            // toStorageDate throws ParseException on text that doesn't match the regional pattern,
            // and that case is caught here.
            return toStorageDate(regional);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- Menus ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_BACKUP, 0, R.string.menu_backup);
        menu.add(0, MENU_RESTORE, 0, R.string.menu_restore);
        menu.add(0, MENU_REPORT, 0, R.string.menu_report);
        menu.add(0, MENU_CHART, 0, R.string.menu_save_chart);
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search_dates);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BACKUP:
                historyHelper.startBackup();
                return true;
            case MENU_RESTORE:
                historyHelper.startRestore();
                return true;
            case MENU_REPORT:
                historyHelper.startHtmlExport();
                return true;
            case MENU_CHART:
                // GraphType 1 shares the online chart; any other value saves the offline chart's
                // image.
                if (database.GraphType == 1) {
                    weightChart.shareChart();
                } else {
                    chartManager.saveChartImage();
                }
                return true;
            case MENU_SEARCH:
                chooseDates();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
    }

    /** Edit opens the row's day on the add tab; delete removes it. Averaged rows have no day. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // The row's "Date" entry holds the short date that toShortDate writes.
        String shortDate = (String) ((HashMap) historyHelper.historyList.getItemAtPosition(position)).get("Date");
        Date day;
        try {
            // This parses with the same two-digit-year pattern as toShortDate. Text that doesn't
            // parse, such as an averaged row's label, ends the handler with false.
            day = new SimpleDateFormat(database.dateFormat == 0 ? "dd/MM/yy" : "MM/dd/yy").parse(shortDate);
        } catch (ParseException e) {
            return false;
        }
        if (item.getItemId() == MENU_EDIT) {
            // The day is stored in the static selectedDate before refreshData, which loads that
            // day, and before the tab switch.
            AddDataForm.selectedDate = day;
            addDataForm.refreshData();
            showTab(TAB_ADD);
        } else {
            // The date reaches deleteWeighIn through the DateDelete field, so it must be set
            // first.
            database.DateDelete = DateUtils.formatRegionalDate(day, 0);
            database.deleteWeighIn();
            reloadHistory();
        }
        return true;
    }

    // ---- Refresh of panels and widgets ----

    /** Draws the chart the settings choose: 0 the app's own view, 1 the online one. */
    public void refreshChart() {
        boolean online = database.GraphType == 1;
        // Exactly one of the two chart layouts is visible.
        findViewById(R.id.LayoutChartOffline).setVisibility(online ? View.GONE : View.VISIBLE);
        findViewById(R.id.LayoutChartOnline).setVisibility(online ? View.VISIBLE : View.GONE);
        if (online) {
            weightChart.showChart();
        } else {
            chartManager.updateChart();
        }
    }

    public void refreshHistoryPanel() {
        historyHelper.reload();
    }

    public void sendWidgetUpdate() {
        // The explicit class sends the broadcast only to that widget's receiver.
        sendBroadcast(new Intent(widget_weigh_in.updateAction).setClass(this, widget_weigh_in.class));
    }

    public void sendMediumWidgetUpdate() {
        sendBroadcast(new Intent(widget_weigh_in_medium.mAppWidgetRefreshAction_medium)
                .setClass(this, widget_weigh_in_medium.class));
    }

    // ---- Numbers ----

    private static final DecimalFormat decimals = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    public int parseIntOrZero(String s) {
        try {
            // The string is trimmed first. Any failure, a null string included (trim throws),
            // gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The text before the first space, which drops the unit a field shows. */
    public String firstWord(String s) {
        int space = s.indexOf(' ');
        // "72.5 kg" gives "72.5"; text without a space is returned whole.
        return space < 0 ? s : s.substring(0, space);
    }

    /** Formatted numbers are shown as they are. */
    public String identity(String s) {
        return s;
    }

    /** A measure for a field or a row: "" when there is none. */
    public String formatValue(float value) {
        // Only an exact 0 counts as "no value".
        return value == 0 ? "" : formatFloat(value);
    }

    public String formatFloat(float value) {
        // The "0.##" pattern with US symbols always uses a dot, keeps at most two decimals and
        // drops trailing zeros: 72.50 gives "72.5" and 72.0 gives "72".
        return decimals.format(value);
    }

    public String formatInt(int value) {
        return String.valueOf(value);
    }

    /** For the online chart's parameters, which need a dot whatever the language. */
    public String formatOneDecimal(double value) {
        // Locale.US forces a dot as the separator whatever the device language.
        return String.format(Locale.US, "%.1f", value);
    }

    public String formatTwoDecimals(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The unit an add form field shows after its value. */
    public String unitSuffix(View v) {
        int id = v.getId();
        // Weight fields follow weightUnit (0 is kg, else lbs), and measure fields follow
        // heightUnit (0 is cm, else inches). Any other field gets no suffix.
        if (id == R.id.poidsAdd || id == R.id.poidsMuscleAdd) {
            return " " + getString(database.weightUnit == 0 ? R.string.EPoidsKg : R.string.EPoidsLbs);
        } else if (id == R.id.poidsAddStone || id == R.id.poidsMuscleAddStone) {
            return " " + getString(R.string.EPoidsStoneAbr);
        } else if (id == R.id.poidsAddLbs || id == R.id.poidsMuscleAddLbs) {
            return " " + getString(R.string.EPoidsLbs);
        } else if (id == R.id.BodyFatAdd || id == R.id.poidsMusclePercentAdd || id == R.id.BodyBodyWaterAdd) {
            return " %";
        } else if (id == R.id.MolletAdd || id == R.id.CuisseAdd || id == R.id.HancheAdd || id == R.id.TailleAdd
                || id == R.id.PoitrineAdd || id == R.id.BicepsAdd || id == R.id.AvantBrasAdd || id == R.id.MensLibreAdd) {
            return " " + getString(database.heightUnit == 0 ? R.string.EMensurationCm : R.string.EMensurationInch);
        }
        return "";
    }

    public float kgToLbs(float kg) {
        return (float) (kg * database.kgToLb);
    }

    public float lbsToKg(float lbs) {
        return (float) (lbs * database.lbToKg);
    }

    public float stonesToLb(int stones, float lbs) {
        return new WeightValue(stones, lbs).pounds;
    }

    /** Whole feet of a height. */
    public float cmToFeet(float cm) {
        // The value is floored, so 5.9 ft gives 5.
        return (float) Math.floor(cm * database.cmToFt);
    }

    /** The inches left over after the whole feet. */
    public float cmToInches(float cm) {
        // The whole feet are removed from the total inches. For example, 70.9 in with 5 ft and
        // inchesPerFoot 12 leaves 10.9.
        return (float) (cm * database.cmToInch - cmToFeet(cm) * database.inchesPerFoot);
    }

    public float feetInchesToCm(float feet, float inches) {
        return (float) (feet * database.ftToCm + inches * database.inchToCm);
    }

    // ---- Texts ----

    /** A note in the CSV backup: no field separator and no line break. */
    public String escapeSemicolons(String s) {
        // Backslashes are escaped first, so the backslashes added for ';' and line breaks aren't
        // doubled. unescapeNewlines reverses all three.
        return s == null ? "" : s.replace("\\", "\\\\").replace(";", "\\s").replace("\n", "\\n");
    }

    public String unescapeNewlines(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept as it is. Any other escaped character is kept
            // without its backslash, so two backslashes become one.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 's' ? ';' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public String toHtmlBreaks(String s) {
        return s == null ? "" : s.replace("\n", "<br>");
    }

    public String bmiLabel(float bmi) {
        // Each upper bound is inclusive: 18.5 falls in the 18 band and 25.0 in the 25 band;
        // anything above 35 takes the last label.
        if (bmi <= 16.5F) {
            return getString(R.string.TextIMC_16);
        } else if (bmi <= 18.5F) {
            return getString(R.string.TextIMC_18);
        } else if (bmi <= 25.0F) {
            return getString(R.string.TextIMC_25);
        } else if (bmi <= 30.0F) {
            return getString(R.string.TextIMC_30);
        } else if (bmi <= 35.0F) {
            return getString(R.string.TextIMC_35);
        }
        return getString(R.string.TextIMC__35);
    }

    /** Body fat bands, as the history colours them: men 10 to 22 %, women 22 to 33 %. */
    public String bfmiLabel(float bodyFat) {
        // sex 0 uses the men's band; any other value uses the women's. Both ends are inclusive: a
        // woman at 33 % is normal and at 34 % high.
        float low = database.sex == 0 ? 10 : 22;
        float high = database.sex == 0 ? 22 : 33;
        return getString(bodyFat < low ? R.string.LabelBodyFatLow
                : bodyFat <= high ? R.string.LabelBodyFatNormal : R.string.LabelBodyFatHigh);
    }

    /** Waist to hip ratio: above 0.90 for men and 0.85 for women is a risk. */
    public String whrLabel(float ratio) {
        // A ratio exactly at the limit still counts as normal.
        return getString(ratio > (database.sex == 0 ? 0.90F : 0.85F) ? R.string.LabelWhrHigh : R.string.LabelWhrNormal);
    }

    // ---- Dates: stored dd/MM/yyyy, database yyyy-MM-dd, shown month first when dateFormat is not 0 ----

    private String regionalPattern() {
        return database.dateFormat == 0 ? "dd/MM/yyyy" : "MM/dd/yyyy";
    }

    private static String convert(String date, String from, String to) throws ParseException {
        // Null or empty input returns "" without parsing.
        if (date == null || date.length() == 0) {
            return "";
        }
        SimpleDateFormat in = new SimpleDateFormat(from);
        // Non-lenient parsing throws on a day 32 instead of rolling it into the next month.
        in.setLenient(false);
        return new SimpleDateFormat(to).format(in.parse(date));
    }

    public String toRegionalDate(String storedDate) throws ParseException {
        return convert(storedDate, "dd/MM/yyyy", regionalPattern());
    }

    public String toStorageDate(String regionalDate) throws ParseException {
        // With dateFormat not 0, regional MM/dd/yyyy text is rewritten as dd/MM/yyyy.
        return convert(regionalDate, regionalPattern(), "dd/MM/yyyy");
    }

    public String toDisplayDate(String isoDate) throws ParseException {
        return convert(isoDate, "yyyy-MM-dd", "dd/MM/yyyy");
    }

    public String toDisplayDateRegional(String isoDate) throws ParseException {
        return convert(isoDate, "yyyy-MM-dd", regionalPattern());
    }

    public String toShortDate(String isoDate) throws ParseException {
        // This writes the two-digit-year form that onContextItemSelected parses back.
        return convert(isoDate, "yyyy-MM-dd", database.dateFormat == 0 ? "dd/MM/yy" : "MM/dd/yy");
    }

    /** A stamp that gives each export its own file name. */
    public String timestampFor(int kind) {
        // The stamp is exact to the second, so two exports made within the same second get the
        // same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }
}
