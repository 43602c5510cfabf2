/*
 * Builds the settings screen inside a MainActivity. It looks up the views and fills each spinner
 * with an ArrayAdapter whose item positions are the integer codes kept on the activity's database
 * object. It then restores saved values into the controls and parses the two date fields into int
 * fields. Item listeners convert the weight and height fields when a unit changes and write the
 * new unit back at once, so BMI and starting-weight labels are recomputed from fields in that
 * unit. The Save handler reads every control back, derives the other unit, calls saveSettings and
 * refreshes dependent views.
 */
package com.Health.WeighIn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/** Settings panel: form controls, unit conversions and saving of settings */
public class SettingsPanel {

    /**
     * Zero until focusAndScroll has run once, then one; the scroll that method posts also passes
     * this value as its vertical offset.
     */
    private int focusDone = 0;

    /**
     * Every use casts this to MainActivity to reach its database object, converters and shared
     * listeners, so the constructor must be given a MainActivity or the first cast throws
     * ClassCastException.
     */
    private Activity activity;

    // Setting fields/controls
    private EditText weightKgField;
    /**
     * Holds the target weight in kilograms or in pounds, matching the stored weight unit;
     * restoreSettings fills it with pounds in stone mode as well.
     */
    private EditText targetWeightKgField;
    /**
     * Stone weights are split across two fields, whole stones and the remaining pounds; the
     * readers in this class parse both and combine them through WeightValue or stonesToLb.
     */
    private EditText weightStoneField;
    private EditText weightStoneLbsField;
    private EditText targetWeightStoneField;
    private EditText targetWeightStoneLbsField;
    /**
     * The kg/lb layouts and the stone layouts are shown alternately: kg and lb share the first
     * pair, stone uses the second, and restoreSettings and weightUnitListener switch their
     * visibility.
     */
    private TableLayout kgTableLayout;
    private TableLayout stoneTableLayout;
    private TableLayout targetKgTableLayout;
    private TableLayout targetStoneTableLayout;
    /**
     * restoreSettings fills all three height fields from the database whatever the unit;
     * heightUnitListener converts into the form that is about to be shown.
     */
    private EditText heightCmField;
    private EditText heightFtField;
    private EditText heightInchField;
    private EditText ageField;
    private Button dateSettingButton;
    private Button daysSettingButton;
    /**
     * Both fields show dates in the order chosen by database.dateFormat; Save converts them with
     * toStorageDate, and the constructor and the starting-weight labels treat an empty field as no
     * date.
     */
    private EditText targetDateField;
    private EditText startDateField;
    private ScrollView scrollView;
    private Spinner weightUnitSpinner;
    private Spinner heightUnitSpinner;
    private Spinner graphSpinner;
    private Spinner sexSpinner;
    private Spinner dateSortSpinner;
    private Spinner startTypeSpinner;
    private Spinner dateFormatSpinner;
    private Spinner graphTypeSpinner;
    private Spinner targetGraphSpinner;
    private Spinner bmiGraphSpinner;
    private Spinner forecastSpinner;
    private Spinner progressColorSpinner;
    private Spinner successColorSpinner;
    private Spinner languageSpinner;
    private Spinner graphBackgroundSpinner;
    Button changePasswordButton;
    private Spinner passwordSpinner;
    private Spinner calfMesureSpinner;
    private Spinner thighMesureSpinner;
    private Spinner hipMesureSpinner;
    private Spinner waistMesureSpinner;
    private Spinner chestMesureSpinner;
    private Spinner bicepsMesureSpinner;
    private Spinner forearmMesureSpinner;
    private Spinner freeMesureSpinner;
    private Spinner mesureTableSpinner;
    private Spinner bodyMuscleSpinner;
    private Spinner bodyWaterSpinner;
    private Spinner visceralFatSpinner;

    // Target date
    public int targetYear;
    /**
     * Month fields use Calendar's 0-based numbering, so January is 0; the text formatters add 1
     * when writing the field.
     */
    public int targetMonth;
    public int targetDay;

    // Start date
    public int startYear;
    /**
     * Set from the parsed start date in the constructor and from startDateSetListener;
     * updateStartDateText builds the field text from these three.
     */
    public int startMonth;
    public int startDay;

    /** Constructor */
    public SettingsPanel(Activity activity, Context context) {

        // Save activity ref  
        this.activity = activity;

        // Retrieve references to controls
        weightKgField = (EditText) activity.findViewById(R.id.poids);
        // Each lookup expects the view in the activity's current layout; a missing id gives null,
        // and the calls made on these references below would then throw NullPointerException.
        targetWeightKgField = (EditText) activity.findViewById(R.id.ObjectifPoids);
        weightStoneField = (EditText) activity.findViewById(R.id.poidstones);
        weightStoneLbsField = (EditText) activity.findViewById(R.id.poidstonesLbs);
        targetWeightStoneField = (EditText) activity.findViewById(R.id.poidstonesObj);
        targetWeightStoneLbsField = (EditText) activity.findViewById(R.id.poidstonesLbsObj);
        kgTableLayout = (TableLayout) activity.findViewById(R.id.TL_PoidsType1);  // Weight table (kg only)
        stoneTableLayout = (TableLayout) activity.findViewById(R.id.TL_PoidsTypeStone);  // Weight table (stone only)
        targetKgTableLayout = (TableLayout) activity.findViewById(R.id.TL_PoidsType1Obj);  // Weight goal table (kg only)
        targetStoneTableLayout = (TableLayout) activity.findViewById(R.id.TL_PoidsTypeStoneObj);  // Weight goal table (stone only)
        heightCmField = (EditText) activity.findViewById(R.id.taille);
        heightFtField = (EditText) activity.findViewById(R.id.tailleFt);
        heightInchField = (EditText) activity.findViewById(R.id.taillePouce);
        ageField = (EditText) activity.findViewById(R.id.age);
        // Same id as targetWeightKgField, so both names point to one view; the click, touch and
        // key listeners set through this local apply to the target weight field used in kg and lb
        // mode.
        EditText targetWeightField = (EditText) activity.findViewById(R.id.ObjectifPoids);
        Button saveButton = (Button) activity.findViewById(R.id.buttonValiderSettings);
        Button resetButton = (Button) activity.findViewById(R.id.buttonReset);
        dateSettingButton = (Button) activity.findViewById(R.id.buttonChoixDateSetting);
        daysSettingButton = (Button) activity.findViewById(R.id.buttonChoixJoursSetting);
        targetDateField = (EditText) activity.findViewById(R.id.ObjectifDate);
        // Clicking opens the activity's managed dialog with id 3 rather than editing text; the
        // start date field below uses id 4 the same way.
        targetDateField.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
                SettingsPanel.this.activity.showDialog(3);
            }
        });
        // Returning true consumes every touch event, so the EditText's own touch handling never
        // runs and it takes no focus or cursor; showDialog is called for each event of a gesture,
        // down, move and up, not once per tap.
        targetDateField.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                SettingsPanel.this.activity.showDialog(3);
                return true;
            }
        });
        // Replaces the field's key listener with the activity's shared one, the same one given to
        // the numeric fields below.
        targetDateField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        // Wired like the target date field but with dialog id 4; its key listener is set later,
        // after restoreSettings has filled it.
        startDateField = (EditText) activity.findViewById(R.id.ObjectifDebDate);
        startDateField.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
                SettingsPanel.this.activity.showDialog(4);
            }
        });
        startDateField.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                SettingsPanel.this.activity.showDialog(4);
                return true;
            }
        });
        // focusAndScroll scrolls this view back to the top.
        scrollView = (ScrollView) activity.findViewById(R.id.scrllvwNo1);
        // These spinners get adapters right below, and each stored setting is the selected
        // position, so reordering an adapter changes the meaning of values already saved.
        weightUnitSpinner = (Spinner) activity.findViewById(R.id.ChoixPoids);
        heightUnitSpinner = (Spinner) activity.findViewById(R.id.ChoixTaille);
        graphSpinner = (Spinner) activity.findViewById(R.id.ChoixGraph);
        sexSpinner = (Spinner) activity.findViewById(R.id.ChoixSexe);
        dateSortSpinner = (Spinner) activity.findViewById(R.id.ChoixDateTrie);
        startTypeSpinner = (Spinner) activity.findViewById(R.id.ChoixTypeStart);
        dateFormatSpinner = (Spinner) activity.findViewById(R.id.ChoixTypeAffDate);
        graphTypeSpinner = (Spinner) activity.findViewById(R.id.ChoixTypeGraph);
        targetGraphSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphAffObj);
        bmiGraphSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphAffBmi);
        forecastSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphForecast);
        progressColorSpinner = (Spinner) activity.findViewById(R.id.ChoixWidgetColorProgression);
        successColorSpinner = (Spinner) activity.findViewById(R.id.ChoixWidgetColorSuccess);
        languageSpinner = (Spinner) activity.findViewById(R.id.ChoixLangue);
        graphBackgroundSpinner = (Spinner) activity.findViewById(R.id.ChoixTypeBackGroundGraph);

        // Adapter: weight units
        ArrayAdapter weightAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Positions 0, 1 and 2 are kg, lb and stone, the same codes as database.weightUnit that
        // every unit branch in this class tests.
        weightAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        weightAdapter.add(activity.getString(R.string.EPoidsKgSelect));
        weightAdapter.add(activity.getString(R.string.EPoidsLbsSelect));
        weightAdapter.add(activity.getString(R.string.EPoidsStone));
        weightUnitSpinner.setAdapter(weightAdapter);

        // Adapter: height units
        ArrayAdapter heightAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 0 is centimetres and 1 is feet and inches, matching database.heightUnit.
        heightAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        heightAdapter.add(activity.getString(R.string.ETailleCm));
        heightAdapter.add(activity.getString(R.string.ETailleFt));
        heightUnitSpinner.setAdapter(heightAdapter);

        // Adapter: date sort order
        ArrayAdapter dateSortAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 1 is ascending; restoreSettings and Save both derive sortAscending by comparing
        // the sort position with 1.
        dateSortAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateSortAdapter.add(activity.getString(R.string.EDateTrieDesc));
        dateSortAdapter.add(activity.getString(R.string.EDateTrieAsc));
        dateSortSpinner.setAdapter(dateSortAdapter);

        // Adapter: start type
        ArrayAdapter startTypeAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // startTypeListener writes the selected position straight to database.StartPoids, without
        // waiting for Save.
        startTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startTypeAdapter.add(activity.getString(R.string.ETypeStartInit));
        startTypeAdapter.add(activity.getString(R.string.ETypeStartDate));
        startTypeSpinner.setAdapter(startTypeAdapter);

        // Adapter: date format
        ArrayAdapter dateFormatAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 0 writes dates day first and 1 month first, the two orders built in
        // updateTargetDateText and updateStartDateText.
        dateFormatAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateFormatAdapter.add(activity.getString(R.string.ETypeFormatDateFr));
        dateFormatAdapter.add(activity.getString(R.string.ETypeFormatDateUs));
        dateFormatSpinner.setAdapter(dateFormatAdapter);

        // Adapter: graph view
        ArrayAdapter graphViewAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Positions 4, 7 and 8 are the ones for which graphChoiceListener enables the date range
        // button and dateSettingClickListener opens the range dialog; position 4 also enables the
        // days button.
        graphViewAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        graphViewAdapter.add(activity.getString(R.string.TextGraphByJrsM));  // Last weight of the day
        graphViewAdapter.add(activity.getString(R.string.TextGraphByJrs));  // Each weight
        graphViewAdapter.add(activity.getString(R.string.TextGraphBy30Jrs));  // Last 30 days
        graphViewAdapter.add(activity.getString(R.string.TextGraphByObj));  // From target date
        graphViewAdapter.add(activity.getString(R.string.TextGraphBySem));  // By week
        graphViewAdapter.add(activity.getString(R.string.TextGraphByMois));  // By month
        graphViewAdapter.add(activity.getString(R.string.TextGraphByMoisAvg));  // By month with averages
        graphViewAdapter.add(activity.getString(R.string.TextGraphBySemaineAvg));  // By 7 days with average
        graphViewAdapter.add(activity.getString(R.string.TextGraphByJrMCustom));  // Custom
        graphSpinner.setAdapter(graphViewAdapter);

        // Adapter: sex
        ArrayAdapter sexAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // sexSelectListener reruns showBmi when this choice changes.
        sexAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sexAdapter.add(activity.getString(R.string.TextSexeM));
        sexAdapter.add(activity.getString(R.string.TextSexeF));
        sexSpinner.setAdapter(sexAdapter);

        // Adapter: graph type
        ArrayAdapter graphArrayadapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // graphTypeListener hides the target graph row at position 0 and shows it for any other
        // position.
        graphArrayadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        graphArrayadapter.add(activity.getString(R.string.TextTypeGraphOffLine));  // Offline
        graphArrayadapter.add(activity.getString(R.string.TextTypeGraphOnline));  // Online
        graphTypeSpinner.setAdapter(graphArrayadapter);

        // Adapter: Yes/NO
        ArrayAdapter targetGraphAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // No is position 0 and Yes position 1; showObjGraph stores that position.
        targetGraphAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        targetGraphAdapter.add(activity.getString(R.string.ButtonNo));  // No
        targetGraphAdapter.add(activity.getString(R.string.ButtonYes));  // Yes
        targetGraphSpinner.setAdapter(targetGraphAdapter);

        // Adapter: BMI
        ArrayAdapter bmiAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 0 is none; showBmiGraph stores the selected position.
        bmiAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bmiAdapter.add(activity.getString(R.string.TextAucun));  // No
        bmiAdapter.add(activity.getString(R.string.TextTitreIMC));  // BMI
        bmiAdapter.add(activity.getString(R.string.TextTitreBodyFat));  // Bodyfat %
        bmiGraphSpinner.setAdapter(bmiAdapter);

        // Adapter: forecast
        ArrayAdapter prevAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 0 is the target-date choice. Positions 1 to 12 show their own number, so
        // InitialMaxMoisPrev stores n for the label n.
        prevAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        prevAdapter.add(activity.getString(R.string.TextLegendObjectif));  // Target date
        prevAdapter.add("1");
        prevAdapter.add("2");
        prevAdapter.add("3");
        prevAdapter.add("4");
        prevAdapter.add("5");
        prevAdapter.add("6");
        prevAdapter.add("7");
        prevAdapter.add("8");
        prevAdapter.add("9");
        prevAdapter.add("10");
        prevAdapter.add("11");
        prevAdapter.add("12");
        forecastSpinner.setAdapter(prevAdapter);

        // Adapter: backgrounds
        ArrayAdapter backgroundAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Position 0 is the default background and maps to theme -1; a position n above 0 maps to
        // theme n-1, so background_1 is theme 0.
        backgroundAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        backgroundAdapter.add(activity.getString(R.string.BackGroundGraph_def));  // Default
        backgroundAdapter.add(activity.getString(R.string.background_1));
        backgroundAdapter.add(activity.getString(R.string.background_2));
        backgroundAdapter.add(activity.getString(R.string.background_3));
        backgroundAdapter.add(activity.getString(R.string.background_4));
        backgroundAdapter.add(activity.getString(R.string.background_5));
        backgroundAdapter.add(activity.getString(R.string.background_6));
        backgroundAdapter.add(activity.getString(R.string.background_7));
        graphBackgroundSpinner.setAdapter(backgroundAdapter);

        // Adapter: widget colors
        ArrayAdapter widgetColorAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // One adapter serves both color spinners, so the two lists offer the same seven colors in
        // the same order and their stored positions index the same list.
        widgetColorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_Blue));  // Blue
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_green));  // Green
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_pink));  // Pink
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_purple));  // Purple
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_mengata));  // Magenta
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_turquoise));  // Turquoise
        widgetColorAdapter.add(activity.getString(R.string.TextColorProgressBar_orange));  // Orange
        progressColorSpinner.setAdapter(widgetColorAdapter);
        successColorSpinner.setAdapter(widgetColorAdapter);

        // Adapter: language
        ArrayAdapter languageAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        languageAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Save compares the saved InitialLangue with this spinner's position to decide whether to
        // show the restart dialog.
        languageAdapter.add(activity.getString(R.string.Language_format_def));  // default
        languageAdapter.add(activity.getString(R.string.Language_format_en));  // English
        languageAdapter.add(activity.getString(R.string.Language_format_fr));  // French
        languageAdapter.add(activity.getString(R.string.Language_format_sp));  // Spanish
        languageSpinner.setAdapter(languageAdapter);

        // Set listeners
        dateSettingButton.setOnClickListener(dateSettingClickListener);
        daysSettingButton.setOnClickListener(daysSettingClickListener);
        saveButton.setOnClickListener(saveClickListener);
        resetButton.setOnClickListener(resetClickListener);
        TextView idealWeightInfo = (TextView) activity.findViewById(R.id.InfoPoidsIdeal);
        idealWeightInfo.setOnClickListener(((MainActivity)activity).idealWeightInfoClickListener);
        // Each numeric field gets a click and touch listener pair from MainActivity plus the
        // shared key listener; the pair differs by field, for example the whole pair on stones and
        // age and the feet pair on feet.
        weightKgField.setOnClickListener(((MainActivity)activity).weightClickListener);
        weightKgField.setOnTouchListener(((MainActivity)activity).weightTouchListener);
        weightKgField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        weightStoneField.setOnClickListener(((MainActivity)activity).wholeClickListener);
        weightStoneField.setOnTouchListener(((MainActivity)activity).wholeTouchListener);
        weightStoneField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        weightStoneLbsField.setOnClickListener(((MainActivity)activity).weightClickListener);
        weightStoneLbsField.setOnTouchListener(((MainActivity)activity).weightTouchListener);
        weightStoneLbsField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        targetWeightStoneField.setOnClickListener(((MainActivity)activity).wholeClickListener);
        targetWeightStoneField.setOnTouchListener(((MainActivity)activity).wholeTouchListener);
        targetWeightStoneField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        targetWeightStoneLbsField.setOnClickListener(((MainActivity)activity).weightClickListener);
        targetWeightStoneLbsField.setOnTouchListener(((MainActivity)activity).weightTouchListener);
        targetWeightStoneLbsField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        heightCmField.setOnClickListener(((MainActivity)activity).weightClickListener);
        heightCmField.setOnTouchListener(((MainActivity)activity).weightTouchListener);
        heightCmField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        heightFtField.setOnClickListener(((MainActivity)activity).feetClickListener);
        heightFtField.setOnTouchListener(((MainActivity)activity).feetTouchListener);
        heightFtField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        heightInchField.setOnClickListener(((MainActivity)activity).measureClickListener);
        heightInchField.setOnTouchListener(((MainActivity)activity).measureTouchListener);
        heightInchField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        // The target weight field takes the bodyFat pair rather than the weight pair used by the
        // current weight field.
        targetWeightField.setOnClickListener(((MainActivity)activity).bodyFatClickListener);
        targetWeightField.setOnTouchListener(((MainActivity)activity).bodyFatTouchListener);
        targetWeightField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        ageField.setOnClickListener(((MainActivity)activity).wholeClickListener);
        ageField.setOnTouchListener(((MainActivity)activity).wholeTouchListener);
        ageField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        // These listeners are registered before restoreSettings applies the saved positions; the
        // graph and password spinners get theirs inside restoreSettings, after their saved
        // positions are set.
        weightUnitSpinner.setOnItemSelectedListener(weightUnitListener);
        heightUnitSpinner.setOnItemSelectedListener(heightUnitListener);
        sexSpinner.setOnItemSelectedListener(sexSelectListener);
        startTypeSpinner.setOnItemSelectedListener(startTypeListener);
        dateFormatSpinner.setOnItemSelectedListener(dateFormatListener);
        graphTypeSpinner.setOnItemSelectedListener(graphTypeListener);
        // Enabled only while a PIN is set or the password spinner is on Yes, as restoreSettings
        // and passwordSpinnerListener set it.
        changePasswordButton = (Button) activity.findViewById(R.id.buttonChangePwd);
        changePasswordButton.setOnClickListener(changePasswordClickListener);

        // Initialize remaining spinners
        ArrayAdapter passwordTypeAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        // Shared by the password spinner and the nine measurement spinners; the eight Use flags
        // are saved as position == 1, while AffMeasurementsDetails stores the position itself.
        passwordTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        passwordTypeAdapter.add(activity.getString(R.string.ButtonNo));  // No
        passwordTypeAdapter.add(activity.getString(R.string.ButtonYes));  // Yes
        passwordSpinner = (Spinner) activity.findViewById(R.id.ChoixPassword);
        calfMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureMollet);
        thighMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureCuisse);
        hipMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureHanche);
        waistMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureTaille);
        chestMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesurePoitrine);
        bicepsMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureBiceps);
        forearmMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureAvantBras);
        freeMesureSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphMesureLibre);
        mesureTableSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphShowMensurationTable);
        passwordSpinner.setAdapter(passwordTypeAdapter);
        calfMesureSpinner.setAdapter(passwordTypeAdapter);
        thighMesureSpinner.setAdapter(passwordTypeAdapter);
        hipMesureSpinner.setAdapter(passwordTypeAdapter);
        waistMesureSpinner.setAdapter(passwordTypeAdapter);
        chestMesureSpinner.setAdapter(passwordTypeAdapter);
        bicepsMesureSpinner.setAdapter(passwordTypeAdapter);
        forearmMesureSpinner.setAdapter(passwordTypeAdapter);
        freeMesureSpinner.setAdapter(passwordTypeAdapter);
        mesureTableSpinner.setAdapter(passwordTypeAdapter);
        bodyMuscleSpinner = (Spinner) activity.findViewById(R.id.ChoixOptionBodyMuscle);
        // Five choices, stored in muscleDisplay by position.
        ArrayAdapter bodyMuscleTypeAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        bodyMuscleTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bodyMuscleTypeAdapter.add(activity.getString(R.string.ButtonNo));  // No
        bodyMuscleTypeAdapter.add(activity.getString(R.string.TextOptionBodyMuclePercent));  // Muscle %
        bodyMuscleTypeAdapter.add(activity.getString(R.string.TextOptionBodyMuclePercentTable));  // Muscle % + table
        bodyMuscleTypeAdapter.add(activity.getString(R.string.TextOptionBodyMucleWeight));  // Muscle mass
        bodyMuscleTypeAdapter.add(activity.getString(R.string.TextOptionBodyMucleWeightTable));  // Muscle mass + table
        bodyMuscleSpinner.setAdapter(bodyMuscleTypeAdapter);
        bodyWaterSpinner = (Spinner) activity.findViewById(R.id.ChoixOptionBodyWater);
        visceralFatSpinner = (Spinner) activity.findViewById(R.id.ChoixOptionVisceralFat);
        // One three-choice adapter for both body water and visceral fat; their stored options are
        // the positions 0 to 2.
        ArrayAdapter bodyScaleTypeAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        bodyScaleTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bodyScaleTypeAdapter.add(activity.getString(R.string.ButtonNo));  // No
        bodyScaleTypeAdapter.add(activity.getString(R.string.ButtonYes));  // Yes
        bodyScaleTypeAdapter.add(activity.getString(R.string.TextOptionBodyScaleOptionTable));  // Yes + table
        bodyWaterSpinner.setAdapter(bodyScaleTypeAdapter);
        visceralFatSpinner.setAdapter(bodyScaleTypeAdapter);

        // Clear-date buttons
        Button clearObjDateButton = (Button) activity.findViewById(R.id.buttonDelDateObj);
        // The two clear buttons empty the date text fields without touching the saved settings;
        // the change reaches the database only when Save runs.
        clearObjDateButton.setOnClickListener(clearTargetDateListener);
        Button clearObjDateDebutButton = (Button) activity.findViewById(R.id.buttonDelDateDebObj);
        clearObjDateDebutButton.setOnClickListener(clearStartDateListener);

        // Retrieve saved settings
        restoreSettings();

        // Target date
        String targetDate = targetDateField.getText().toString();
        // With no stored target date, the int date fields start at today's date.
        if (targetDate.length() == 0) {
            // No objective date = today
            Calendar calendar = Calendar.getInstance();
            // Only the int fields are set here; the text field stays empty because
            // updateTargetDateText is not called on this path.
            targetYear = calendar.get(Calendar.YEAR);
            targetMonth = calendar.get(Calendar.MONTH);  // Jan=0 !
            targetDay = calendar.get(Calendar.DATE);

        } else {

            // Display target date in calendar
            Calendar calendar = Calendar.getInstance();
            // At this point the field holds database.goalDate as restoreSettings put it there; the
            // parse helpers split it into parts, and 1 is subtracted from the month because
            // Calendar months start at 0.
            calendar.set(DateUtils.parseYearPart(targetDate), DateUtils.parseMonthPart(targetDate, true, ((MainActivity)activity).database.dateFormat)-1, DateUtils.parseDayPart(targetDate, true, ((MainActivity)activity).database.dateFormat));
            // Reading back through Calendar normalizes the parts under its default lenient rules,
            // so an out-of-range day rolls into the next month.
            targetYear = calendar.get(Calendar.YEAR);
            targetMonth = calendar.get(Calendar.MONTH);
            // updateTargetDateText then rewrites the non-empty field in the display order set by
            // dateFormat.
            targetDay = calendar.get(Calendar.DATE);

            // Update text field
            updateTargetDateText(false);
        }

        // Start date       
        startDateField.setKeyListener(((MainActivity)activity).noInputKeyListener);
        // Same handling as the target date, using the start date that restoreSettings copied from
        // DateObjectifStart.
        String startDate = startDateField.getText().toString();
        if (startDate.length() == 0) {

            // No start date = today
            Calendar calendar = Calendar.getInstance();
            startYear = calendar.get(Calendar.YEAR);
            startMonth = calendar.get(Calendar.MONTH);  // Jan=0 !
            startDay = calendar.get(Calendar.DATE);

        } else {

            // Display start date in calendar
            Calendar calendar = Calendar.getInstance();
            // Month minus 1 as above; the updateStartDateText call that follows also refreshes the
            // starting weight label.
            calendar.set(DateUtils.parseYearPart(startDate), DateUtils.parseMonthPart(startDate, true, ((MainActivity)activity).database.dateFormat)-1, DateUtils.parseDayPart(startDate, true, ((MainActivity)activity).database.dateFormat));
            startYear = calendar.get(Calendar.YEAR);
            startMonth = calendar.get(Calendar.MONTH);
            startDay = calendar.get(Calendar.DATE);

            // Update text field
            updateStartDateText(false);
        }

        // Information screen
        ImageView infoButton = (ImageView) activity.findViewById(R.id.imageViewInfoSetting);
        // showRateDialog gets the information title, text and icon here, and the help ones below.
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showRateDialog(R.string.menu_information, R.string.text_info, R.drawable.infos, SettingsPanel.this.activity);
            }
        });

        // Help screen
        ImageView helpButton = (ImageView) activity.findViewById(R.id.imageViewAideSetting);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showRateDialog(R.string.menu_aide, R.string.TextAideParam, R.drawable.aide, SettingsPanel.this.activity);
            }
        });

        // Menu
        ImageView menuButton = (ImageView) activity.findViewById(R.id.imageViewMenuSetting);
        // Opens the activity's options menu from an image view on this screen.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (AppState.debugMode) {

                    // Adjust the screen layout size bits before opening the menu
                    Configuration config = ((MainActivity) SettingsPanel.this.activity).appContext.getResources().getConfiguration();
                    // This only runs in debug mode and edits the Configuration object returned by
                    // getResources. Clearing SCREENLAYOUT_SIZE_XLARGE and setting
                    // SCREENLAYOUT_SIZE_LARGE leaves the size at large whatever it was; higher bits
                    // are untouched.
                    config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                    config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
                }
                SettingsPanel.this.activity.openOptionsMenu();  // Show options menu
            }
        });

        // Show BMI, initial weight and fonts
        showBmi();
        // Runs after the date fields are filled, because the starting-weight label reads the start
        // date text as well as the weight fields.
        showStartingWeight();
        // The font is loaded from the app's assets on each construction and applied only to the
        // heading TextView.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto_medium.ttf");
        TextView tv = (TextView) activity.findViewById(R.id.primaryNiveauSetting);
        tv.setTypeface(tf);
    }

    /** Clear target date button listener */
    private View.OnClickListener clearTargetDateListener = new View.OnClickListener() {
        // Only the text is emptied; targetYear, targetMonth and targetDay keep the last date.
        public void onClick(View v) {

            // Clear field
            targetDateField.setText("");
        }
    };

    /** Clear start date button listener */
    private View.OnClickListener clearStartDateListener = new View.OnClickListener() {
        // The starting weight label depends on the start date, so it is redrawn; with the field
        // empty it falls back to the weight typed in the form.
        public void onClick(View v) {

            // Clear field
            startDateField.setText("");

            // Update starting weight display
            showStartingWeight();
        }
    };

    /** Date picker listener - target date */
    public DatePickerDialog.OnDateSetListener targetDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Picker callback; monthOfYear is 0-based like targetMonth, so it is stored unchanged and
        // the text formatter adds 1.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            targetYear = year;
            targetMonth = monthOfYear;
            targetDay = dayOfMonth;
            updateTargetDateText(true);
        }
    };

    /** Date picker listener - start date */
    public DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Same for the start date; passing true makes updateStartDateText write the text even when
        // the field was empty, which also refreshes the starting weight label.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            updateStartDateText(true);
        }
    };

    /** Convenience method - target date */
    private void updateTargetDateText(boolean updateCalendar) {
        // When updateCalendar is false and the field is empty, the text stays empty, so a date
        // format change does not refill a cleared date; the picker passes true, which always
        // writes it.
        if (updateCalendar || targetDateField.getText().toString().length() > 0) {
            String targetDate;
            if( ((MainActivity)activity).database.dateFormat==0 ){
                // Example: targetDay 5 and targetMonth 2 give "05/03/" plus the year when
                // dateFormat is 0, and "03/05/" plus the year otherwise; %02d pads single digits
                // with a zero.
                targetDate = String.format("%02d", targetDay) + "/" + String.format("%02d", targetMonth + 1) + "/" + String.valueOf(targetYear);
            }else{
                targetDate = String.format("%02d", targetMonth+1) + "/" + String.format("%02d", targetDay) + "/" + String.valueOf(targetYear);
            }
            targetDateField.setText(targetDate);
        }
    }

    /** Convenience method - start date */
    private void updateStartDateText(boolean updateCalendar) {
        // Same rule as updateTargetDateText, applied to the start date fields.
        if (updateCalendar || startDateField.getText().toString().length() > 0) {
            String startDate;
            if( ((MainActivity)activity).database.dateFormat==0 ){
                startDate = String.format("%02d", startDay) +"/" + String.format("%02d", startMonth+1) + "/" + String.valueOf(startYear);
            }else{
                startDate = String.format("%02d", startMonth+1) +"/" + String.format("%02d", startDay) + "/" + String.valueOf(startYear);
            }
            // The starting weight is redrawn only when the text is written, since that label looks
            // up the weight on this date.
            startDateField.setText(startDate);
            
            // Update starting weight display
            showStartingWeight();
        }
    }

    /** 
     * Settings initialized
     * Display informational message 
     */
    private void showFirstConfigDialog() {
        // Shown by the Save handler while the database Load flag is false; setCancelable(false)
        // stops the back key from dismissing it, and its Ok button does nothing beyond closing.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(R.drawable.infos);
        alertDialogBuilder.setTitle(R.string.menu_information);
        alertDialogBuilder.setMessage(R.string.MessFirstConfig);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /** Show language change dialog */
    private void showLanguageChangeDialog() {
        // Shown last by the Save handler when the language changed. Its Ok button sends both
        // widget updates and then ends the app's own process, so nothing after it in that callback
        // runs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setIcon(R.drawable.infos);
        alertDialogBuilder.setTitle(R.string.menu_information);
        alertDialogBuilder.setMessage(R.string.ChangeLanguage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Update widgets
                ((MainActivity)SettingsPanel.this.activity).sendWidgetUpdate();
                ((MainActivity)SettingsPanel.this.activity).sendMediumWidgetUpdate();

                // Kill the process
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        alertDialogBuilder.show();
    }

    /** Retrieve saved settings */
    private void restoreSettings() {
        // Copies each saved setting from the database object into its control and fills the
        // weight, height, date and age fields in the stored units. The constructor calls it after
        // all adapters exist, because setSelection picks from the adapter's items.
        WeightValue initialWeight;
        WeightValue targetWeight;

        // One try covers every step, so the first exception shows a toast with its text and skips
        // all later steps, leaving those controls as the layout defined them.
        try {

            // Retrieve units
            if (((MainActivity)activity).database.weightUnit >= 0) {
                // Negative stored codes skip the call and leave the spinner on its first item; the
                // false argument asks for no animation.
                weightUnitSpinner.setSelection(((MainActivity)activity).database.weightUnit, false);
            }
            if (((MainActivity)activity).database.heightUnit >= 0) {
                heightUnitSpinner.setSelection(((MainActivity)activity).database.heightUnit, false);
            }
            if (((MainActivity)activity).database.graphDetail >= 0) {
                // The listener for this spinner is set further down, after this selection.
                graphSpinner.setSelection(((MainActivity)activity).database.graphDetail);
            }
            if (((MainActivity)activity).database.sex >= 0) {
                sexSpinner.setSelection(((MainActivity)activity).database.sex);
            }
            if (((MainActivity)activity).database.InitialLangue >= 0) {
                languageSpinner.setSelection(((MainActivity)activity).database.InitialLangue);
            }

            // Date sort order
            if (((MainActivity)activity).database.SortDate >= 0) {
                // The assignment after this if sets sortAscending from SortDate whether or not it
                // was negative; only 1 counts as ascending.
                dateSortSpinner.setSelection(((MainActivity)activity).database.SortDate);
            }
            ((MainActivity)activity).database.sortAscending = ((MainActivity)activity).database.SortDate == 1;

            // Start type
            startTypeSpinner.setSelection(((MainActivity)activity).database.StartPoids);

            // Date format
            dateFormatSpinner.setSelection(((MainActivity)activity).database.dateFormat);

            // Online graph
            graphTypeSpinner.setSelection(((MainActivity)activity).database.GraphType);
            // These stored positions are applied without the negative check used for the units
            // above.
            targetGraphSpinner.setSelection(((MainActivity)activity).database.showObjGraph);
            bmiGraphSpinner.setSelection(((MainActivity)activity).database.showBmiGraph);

            // Body composition
            bodyMuscleSpinner.setSelection(((MainActivity)activity).database.muscleDisplay);
            // Body water and visceral fat take positions 0 to 2 of the shared three-item adapter.
            bodyWaterSpinner.setSelection(((MainActivity)activity).database.OptionBodyWater);
            visceralFatSpinner.setSelection(((MainActivity)activity).database.OptionVisceralFat);
            forecastSpinner.setSelection(((MainActivity)activity).database.InitialMaxMoisPrev);
            // Both colors index the same shared adapter.
            progressColorSpinner.setSelection(((MainActivity)activity).database.InitialProgressionBarColor);
            successColorSpinner.setSelection(((MainActivity)activity).database.InitialSuccessBarColor);

            // Graph choice listener
            graphSpinner.setOnItemSelectedListener(graphChoiceListener);
            // Each Use flag maps onto the Yes/No adapter: true selects position 1, false position
            // 0.
            if (((MainActivity)activity).database.UseCalf) {
                calfMesureSpinner.setSelection(1);
            } else {
                calfMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseThigh) {
                thighMesureSpinner.setSelection(1);
            } else {
                thighMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseHip) {
                hipMesureSpinner.setSelection(1);
            } else {
                hipMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseWaist) {
                waistMesureSpinner.setSelection(1);
            } else {
                waistMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseChest) {
                chestMesureSpinner.setSelection(1);
            } else {
                chestMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseUpperarm) {
                bicepsMesureSpinner.setSelection(1);
            } else {
                bicepsMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseForearm) {
                forearmMesureSpinner.setSelection(1);
            } else {
                forearmMesureSpinner.setSelection(0);
            }
            if (((MainActivity)activity).database.UseMensLibre) {
                freeMesureSpinner.setSelection(1);
            } else {
                freeMesureSpinner.setSelection(0);
            }

            // Password setting
            if (((MainActivity)activity).database.pinCode > 0) {

                // Password defined
                passwordSpinner.setSelection(1, false);
                // The change-password button follows the spinner: enabled with Yes, disabled with
                // No.
                changePasswordButton.setEnabled(true);
            } else {

                // No password
                passwordSpinner.setSelection(0, false);
                changePasswordButton.setEnabled(false);
            }
            // setSelection(position, false) reports the restored position at once, before the
            // listener is set, so each "Yes" that reaches it is the user's and opens the PIN dialog.
            passwordSpinner.setOnItemSelectedListener(passwordSpinnerListener);

            // Measurements in data tab
            mesureTableSpinner.setSelection(((MainActivity)activity).database.AffMeasurementsDetails);

            // Weight/height
            TextView textPoidsMesure = (TextView) activity.findViewById(R.id.TextpoidsMesure);  // Weight in title
            // These two labels show the unit next to the weight and the target weight.
            TextView textPoidsMesure2 = (TextView) activity.findViewById(R.id.TextpoidsMesure2);  // Target weight in title
            // Each branch fills the kg/lb fields and the stone fields from the same WeightValue,
            // then shows the layouts for the stored unit.
            if (((MainActivity)activity).database.weightUnit == 0) {

                // kg
                kgTableLayout.setVisibility(TableLayout.VISIBLE);
                stoneTableLayout.setVisibility(TableLayout.GONE);
                targetKgTableLayout.setVisibility(TableLayout.VISIBLE);
                targetStoneTableLayout.setVisibility(TableLayout.GONE);
                // The flagged constructor is used with values in kilograms; the lb and stone
                // branches build from pounds with the one-argument constructor.
                initialWeight = new WeightValue(((MainActivity)activity).database.startWeightKg, true);
                targetWeight = new WeightValue(((MainActivity)activity).database.targetWeightKg, true);
                weightKgField.setText(((MainActivity)activity).formatFloat(initialWeight.kilograms));
                targetWeightKgField.setText(((MainActivity)activity).formatFloat(targetWeight.kilograms));
                textPoidsMesure.setText(R.string.EPoidsKg);
                textPoidsMesure2.setText(R.string.EPoidsKg);
                weightStoneField.setText(((MainActivity)activity).formatInt(initialWeight.stones));
                weightStoneLbsField.setText(((MainActivity)activity).formatFloat(initialWeight.remainderPounds));
                targetWeightStoneField.setText(((MainActivity)activity).formatInt(targetWeight.stones));
                targetWeightStoneLbsField.setText(((MainActivity)activity).formatFloat(targetWeight.remainderPounds));
            } else if (((MainActivity)activity).database.weightUnit == 1) {

                // Lbs
                kgTableLayout.setVisibility(TableLayout.VISIBLE);
                stoneTableLayout.setVisibility(TableLayout.GONE);
                targetKgTableLayout.setVisibility(TableLayout.VISIBLE);
                targetStoneTableLayout.setVisibility(TableLayout.GONE);
                initialWeight = new WeightValue(((MainActivity)activity).database.initialWeightLb);
                targetWeight = new WeightValue(((MainActivity)activity).database.targetWeightLb);
                // In lb mode the kg-named fields hold pounds and carry the EPoidsLbs label.
                weightKgField.setText(((MainActivity)activity).formatFloat(initialWeight.pounds));
                targetWeightKgField.setText(((MainActivity)activity).formatFloat(targetWeight.pounds));
                textPoidsMesure.setText(R.string.EPoidsLbs);
                textPoidsMesure2.setText(R.string.EPoidsLbs);
                weightStoneField.setText(((MainActivity)activity).formatInt(initialWeight.stones));
                weightStoneLbsField.setText(((MainActivity)activity).formatFloat(initialWeight.remainderPounds));
                targetWeightStoneField.setText(((MainActivity)activity).formatInt(targetWeight.stones));
                targetWeightStoneLbsField.setText(((MainActivity)activity).formatFloat(targetWeight.remainderPounds));
            } else {

                // Stones
                kgTableLayout.setVisibility(TableLayout.GONE);
                stoneTableLayout.setVisibility(TableLayout.VISIBLE);
                targetKgTableLayout.setVisibility(TableLayout.GONE);
                targetStoneTableLayout.setVisibility(TableLayout.VISIBLE);
                initialWeight = new WeightValue(((MainActivity)activity).database.initialWeightLb);
                targetWeight = new WeightValue(((MainActivity)activity).database.targetWeightLb);
                weightStoneField.setText(((MainActivity)activity).formatInt(initialWeight.stones));
                weightStoneLbsField.setText(((MainActivity)activity).formatFloat(initialWeight.remainderPounds));
                targetWeightStoneField.setText(((MainActivity)activity).formatInt(targetWeight.stones));
                targetWeightStoneLbsField.setText(((MainActivity)activity).formatFloat(targetWeight.remainderPounds));
                // In stone mode the hidden kg/lb fields also get pounds, which is what the stone
                // branch of weightUnitListener and showBmi read from them while weightUnit is 2.
                weightKgField.setText(((MainActivity)activity).formatFloat(initialWeight.pounds));
                targetWeightKgField.setText(((MainActivity)activity).formatFloat(targetWeight.pounds));
                textPoidsMesure.setText(R.string.EPoidsLbs);
                textPoidsMesure2.setText(R.string.EPoidsLbs);
            }

            // Size in data tab
            TextView textTailleMesure = (TextView) activity.findViewById(R.id.TextTailleMesure);
            // Both branches write all three height fields from the stored values and differ only
            // in the label; which rows are visible is set by heightUnitListener.
            if (((MainActivity)activity).database.heightUnit == 0) {

                // cm
                heightCmField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).database.initialHeightCm));
                // The feet value is cast to int before formatting, dropping any fraction of a
                // foot.
                heightFtField.setText(((MainActivity)activity).formatInt((int)((MainActivity)activity).database.initialHeightFt));
                heightInchField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).database.initialHeightInch));
                textTailleMesure.setText(R.string.ETailleCm);
            } else {

                // ft
                heightCmField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).database.initialHeightCm));
                heightFtField.setText(((MainActivity)activity).formatInt((int)((MainActivity)activity).database.initialHeightFt));
                heightInchField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).database.initialHeightInch));
                textTailleMesure.setText(R.string.ETailleFt);
            }

            // Target and start dates
            targetDateField.setText(((MainActivity)activity).database.goalDate);
            startDateField.setText(((MainActivity)activity).database.DateObjectifStart);

            // Age
            if (((MainActivity)activity).database.age > 0) {
                // Zero or negative ages show as an empty field.
                ageField.setText(((MainActivity)activity).formatInt(((MainActivity)activity).database.age));
            } else {
                ageField.setText("");
            }

            // Background
            if (((MainActivity)activity).database.theme != -1) {
                // Example: theme 2 selects position 3 and theme -1 selects the default entry at 0,
                // the reverse of the mapping in the Save handler.
                graphBackgroundSpinner.setSelection(((MainActivity)activity).database.theme + 1);
            } else {
                graphBackgroundSpinner.setSelection(0);
            }
        } catch (Exception e) {
            // The toast shows the exception's toString and is the only report of a restore
            // failure.
            Toast.makeText(activity, "INIT SETTING : " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // ================================== Listeners ==========================================

    /** Auto-focus on 1st entry area and scroll to top */
    public void focusAndScroll() {
        // Only the first call requests focus and scrolls; every call sets focusDone to 1
        // afterwards.
        if (focusDone == 0) {  // Acting only once

            // Position on 1st zone
            ageField.requestFocus();

            // Move up the screen
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    // The runnable reads focusDone when it runs, not when it is posted, so it sees
                    // the assignment below; posting defers the scroll until work already queued
                    // for the view, such as layout, has run.
                    scrollView.scrollTo(0, focusDone);
                }
            });
        }
        focusDone = 1;
    }

    /** Save listener */
    private OnClickListener saveClickListener = new OnClickListener() {
        // The annotation only tells lint the method may use API 8 calls; the backup call below is
        // guarded by a runtime SDK check.
        @TargetApi(Build.VERSION_CODES.FROYO)
        public void onClick(View v) {

            // Same view as targetWeightKgField, looked up again.
            EditText targetWeightField = (EditText) activity.findViewById(R.id.ObjectifPoids);
            int oldGraph = ((MainActivity)activity).database.graphDetail;
            int newGraph = graphSpinner.getSelectedItemPosition();  // Not used
            // This must be read before InitialLangue is overwritten below; a comparison made
            // afterwards would always be false.
            boolean languageChange = ((MainActivity)activity).database.InitialLangue != languageSpinner.getSelectedItemPosition();

            // Choice lists
            ((MainActivity)activity).database.weightUnit = weightUnitSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.heightUnit = heightUnitSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.graphDetail = graphSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.sex = sexSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.InitialLangue = languageSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.sortAscending = (dateSortSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.SortDate = dateSortSpinner.getSelectedItemPosition();
            // A conversion failure stores an empty goal date instead of aborting the save.
            try {

                // Target date
                ((MainActivity)activity).database.goalDate = ((MainActivity)activity).toStorageDate(targetDateField.getText().toString());
            } catch (Exception e) {
                ((MainActivity)activity).database.goalDate = "";
            }
            // Same fallback for the start date.
            try {

                // Start date
                ((MainActivity)activity).database.DateObjectifStart = ((MainActivity)activity).toStorageDate(startDateField.getText().toString());
            } catch (Exception e) {
                ((MainActivity)activity).database.DateObjectifStart = "";
            }
            // The value typed in the unit shown is stored, and the other unit is derived from it,
            // so startWeightKg and initialWeightLb are written together.
            if (((MainActivity)activity).database.weightUnit == 0) {

                // Initial weight (kg)
                float weightKg = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
                ((MainActivity)activity).database.startWeightKg = weightKg;
                ((MainActivity)activity).database.initialWeightLb = ((MainActivity)activity).kgToLbs(((MainActivity)activity).database.startWeightKg);  // Save cross-conversion
            } else {
                // Lb and stone modes both store pounds first; the assignment after this block
                // derives startWeightKg from those pounds.
                if (((MainActivity)activity).database.weightUnit == 1) {

                    // Initial weight (lb)
                    float weightLbs = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
                    ((MainActivity)activity).database.initialWeightLb = weightLbs;
                } else {

                    // Initial weight (stones)
                    int stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
                    // Stones are parsed as an int and the remaining pounds as a float; WeightValue
                    // combines them and its pounds total is stored.
                    float remainderLbs = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());
                    WeightValue val = new WeightValue(stones, remainderLbs);
                    ((MainActivity)activity).database.initialWeightLb = val.pounds;
                }
                ((MainActivity)activity).database.startWeightKg = ((MainActivity)activity).lbsToKg(((MainActivity)activity).database.initialWeightLb);  // Save cross-conversion
            }

            // Measurements
            if (((MainActivity)activity).database.heightUnit == 0) {

                // Height (cm)
                ((MainActivity)activity).database.initialHeightCm = HistoryListAdapter.parseFloatSansTexte(heightCmField.getText().toString());
                ((MainActivity)activity).database.initialHeightFt = ((MainActivity)activity).cmToFeet(((MainActivity)activity).database.initialHeightCm);  // Save cross-conversion
                ((MainActivity)activity).database.initialHeightInch = ((MainActivity)activity).cmToInches(((MainActivity)activity).database.initialHeightCm);  // Save cross-conversion
            } else {

                // Size (ft)
                ((MainActivity)activity).database.initialHeightFt = HistoryListAdapter.parseFloatSansTexte(heightFtField.getText().toString());
                ((MainActivity)activity).database.initialHeightInch = HistoryListAdapter.parseFloatSansTexte(heightInchField.getText().toString());
                ((MainActivity)activity).database.initialHeightCm = ((MainActivity)activity).feetInchesToCm(((MainActivity)activity).database.initialHeightFt,
                        ((MainActivity)activity).database.initialHeightInch);
            }

            // Ideal weight
            if (((MainActivity)activity).database.weightUnit == 0) {

                // kg
                float weightObjUnit = HistoryListAdapter.parseFloatSansTexte(targetWeightField.getText().toString());
                ((MainActivity)activity).database.targetWeightKg = weightObjUnit;
                ((MainActivity)activity).database.targetWeightLb = ((MainActivity)activity).kgToLbs(((MainActivity)activity).database.targetWeightKg);  // Save cross-conversion
            } else {
                // The target weight follows the same kg, lb and stone rules as the initial weight,
                // reading targetWeightField in kg and lb modes and the target stone pair in stone
                // mode.
                if (((MainActivity)activity).database.weightUnit == 1) {

                    // lb
                    float weightObjUnit = HistoryListAdapter.parseFloatSansTexte(targetWeightField.getText().toString());
                    ((MainActivity)activity).database.targetWeightLb = weightObjUnit;
                } else {

                    // stones
                    int stones = ((MainActivity)activity).parseIntOrZero(targetWeightStoneField.getText().toString());
                    float remainderLbs = HistoryListAdapter.parseFloatSansTexte(targetWeightStoneLbsField.getText().toString());
                    WeightValue val = new WeightValue(stones, remainderLbs);
                    ((MainActivity)activity).database.targetWeightLb = val.pounds;
                }
                ((MainActivity)activity).database.targetWeightKg = ((MainActivity)activity).lbsToKg(((MainActivity)activity).database.targetWeightLb);  // Save cross-conversion
            }

            // Body composition measurement options
            ((MainActivity)activity).database.muscleDisplay = bodyMuscleSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.OptionBodyWater = bodyWaterSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.OptionVisceralFat = visceralFatSpinner.getSelectedItemPosition();

            // Graph options
            ((MainActivity)activity).database.GraphType = graphTypeSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.showObjGraph = targetGraphSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.showBmiGraph = bmiGraphSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.InitialMaxMoisPrev = forecastSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.InitialProgressionBarColor = progressColorSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.InitialSuccessBarColor = successColorSpinner.getSelectedItemPosition();
            ((MainActivity)activity).database.age = ((MainActivity)activity).parseIntOrZero(ageField.getText().toString());
            ((MainActivity)activity).database.UseCalf = (calfMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseThigh = (thighMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseHip = (hipMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseWaist = (waistMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseChest = (chestMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseUpperarm = (bicepsMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseForearm = (forearmMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.UseMensLibre = (freeMesureSpinner.getSelectedItemPosition() == 1);
            ((MainActivity)activity).database.AffMeasurementsDetails = mesureTableSpinner.getSelectedItemPosition();
            // Spinner position p above 0 becomes theme p-1 and position 0 becomes -1; example:
            // position 3 stores theme 2.
            int backGroundGraphCurrent;
            if (graphBackgroundSpinner.getSelectedItemPosition() > 0) {
                backGroundGraphCurrent = graphBackgroundSpinner.getSelectedItemPosition() - 1;
            } else {
                backGroundGraphCurrent = -1;
            }
            // Compared before theme is overwritten; a change clears chartDrawn and redraws the
            // chart after the save.
            boolean modifBackGround = (backGroundGraphCurrent != ((MainActivity)activity).database.theme);  // Background image change?
            ((MainActivity)activity).database.theme = backGroundGraphCurrent;

            // Save
            ((MainActivity)activity).database.saveSettings(true);

            // Modified background image?
            if (modifBackGround) {
                ((MainActivity)activity).chartDrawn = false;
                ((MainActivity)activity).refreshChart();
            }

            // The history is built again when its tab is next shown
            AppState.historyChanged = true;

            // First "Save" click: display informational message
            if (!((MainActivity)activity).database.Load) {

                // First configuration saved
                ((MainActivity)activity).database.Load = true;
                // Load false means no configuration has been saved yet, or Reset cleared it; Load
                // is set before the dialog so later saves skip it.
                showFirstConfigDialog();
            }

            ((MainActivity)activity).addDataForm.applySettings();
            ((MainActivity)activity).addDataForm.refreshData();

            // Notify backup manager of data change (API level 9 or newer)
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && (AppState.backupManager != null)) {
                // The null check covers a backup manager that was never set up.
                AppState.backupManager.dataChanged();
            }

            // Language change?
            if (languageChange) {
                // Called last because its Ok button ends the process; every save and refresh above
                // has already run by then.
                showLanguageChangeDialog();
            }
        }
    };

    /** "Reset" button listener */
    private OnClickListener resetClickListener = new OnClickListener() {
        // Asks for confirmation; only Yes calls deleteAll, and No just closes the dialog.
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setIcon(R.drawable.icon);
            alertDialogBuilder.setMessage(activity.getString(R.string.TextQuestionReset));
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.ButtonYes),
                    new DialogInterface.OnClickListener() {

                        // Load is cleared only when deleteAll reports success; on failure nothing
                        // is shown and Load keeps its value. The form fields are not cleared here.
                        public void onClick(DialogInterface dialog,int id) {

                            // Reset database
                            if (((MainActivity)activity).database.deleteAll()) {

                                // Show "no initial settings" state
                                ((MainActivity)activity).database.Load = false;
                                Toast.makeText(activity,activity.getString(R.string.TextResetOk), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.ButtonNo),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
            });
            alertDialogBuilder.show();
        }
    };

    /** Date range select button listener */
    private OnClickListener dateSettingClickListener = new OnClickListener() {
        // Opens the range dialog only for graph positions 4, 7 and 8, the same ones for which
        // graphChoiceListener enables this button.
        public void onClick(View v) {

            // Open date range dialog
            if ((graphSpinner.getSelectedItemPosition() == 8) || (graphSpinner.getSelectedItemPosition() == 7) || (graphSpinner.getSelectedItemPosition() == 4)) {
                ((MainActivity)activity).openRangeDialog();
            }
        }
    };

    /** Last X days graph select button listener */
    private OnClickListener daysSettingClickListener = new OnClickListener() {
        // No graph check here; graphChoiceListener enables this button only at graph position 4.
        public void onClick(View v) {

            // Open days dialog
            ((MainActivity)activity).openWeekdayDialog();
        }
    };

    /** Choice - graph reference */
    private OnItemSelectedListener graphChoiceListener = new OnItemSelectedListener() {
        // Positions 7 and 8 enable only the date button; position 4 enables both and returns early
        // to skip the final disable; any other position disables both.
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            if (pos == 8 || pos == 7) {
                dateSettingButton.setEnabled(true);
            } else if (pos == 4) {
                dateSettingButton.setEnabled(true);
                daysSettingButton.setEnabled(true);
                return;
            } else {
                dateSettingButton.setEnabled(false);
            }
            // Reached for every position except 4.
            daysSettingButton.setEnabled(false);
        }

        // Not used
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - sex */
    private OnItemSelectedListener sexSelectListener = new OnItemSelectedListener() {
        // Only redraws the BMI label; the sex choice itself is stored at Save.
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

            // Recompute and display BMI 
            showBmi();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - start type */
    private OnItemSelectedListener startTypeListener = new OnItemSelectedListener() {
        // Stored on the database object as soon as it is selected, rather than waiting for Save.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            ((MainActivity)activity).database.StartPoids = position;  // Save choice
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - date format */
    private OnItemSelectedListener dateFormatListener = new OnItemSelectedListener() {
        // dateFormat is assigned first because both update methods read it to pick the order; they
        // rebuild the text from the int date fields, so existing dates switch order and empty
        // fields stay empty.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

            // Save date format (0=French, 1=USA)
            // Refresh date info with new format
            ((MainActivity)activity).database.dateFormat = position;
            updateTargetDateText(false);
            updateStartDateText(false);  // Refresh starting weight
            ((MainActivity)activity).addDataForm.updateDateDisplay();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Show or hide the target graph row depending on graph type */
    private OnItemSelectedListener graphTypeListener = new OnItemSelectedListener() {
        // Looks the row up on each call; position 0 hides the target-graph row and any other
        // position shows it.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            TableRow onlineEntry = (TableRow) activity.findViewById(R.id.TR_ChoixGraphAffObj);
            if (position == 0) {

                // Offline
                onlineEntry.setVisibility(TableRow.GONE);
            } else {

                // Online
                onlineEntry.setVisibility(TableRow.VISIBLE);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - height units */
    private OnItemSelectedListener heightUnitListener = new OnItemSelectedListener() {
        // Converts the visible fields only when the stored heightUnit differs from the new
        // position, then records the new unit, so a repeated callback for the same unit changes
        // only visibility and labels. The unit is updated before showBmi runs, since showBmi picks
        // its conversion from the stored unit.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            TextView heightMeasureTextView = (TextView) activity.findViewById(R.id.TextTailleMesure);
            TextView heightUnitTextView = (TextView) activity.findViewById(R.id.TextUnitMensuration);
            TableRow trCm = (TableRow) activity.findViewById(R.id.TableRowCm);
            TableRow trFt = (TableRow) activity.findViewById(R.id.TableRowFt);
            if (position == 0) {

                // Convert to cm
                trCm.setVisibility(TableRow.VISIBLE);
                trFt.setVisibility(TableRow.GONE);
                heightMeasureTextView.setText(R.string.ETailleCm);
                heightUnitTextView.setText(R.string.EMensurationCm);
                if (((MainActivity)activity).database.heightUnit == 1) {

                    // From ft→cm
                    float heightFt = HistoryListAdapter.parseFloatSansTexte(heightFtField.getText().toString());
                    float heightInch = HistoryListAdapter.parseFloatSansTexte(heightInchField.getText().toString());
                    // The converted centimetres replace the cm field; the feet and inch fields are
                    // left as they were.
                    heightCmField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).feetInchesToCm(heightFt, heightInch)));  // Convert
                    ((MainActivity)activity).database.heightUnit = 0;  // Save choice
                }
            } else {

                // Convert to ft
                trCm.setVisibility(TableRow.GONE);
                trFt.setVisibility(TableRow.VISIBLE);
                heightMeasureTextView.setText(R.string.ETailleFt);
                heightUnitTextView.setText(R.string.EMensurationInch);
                if (((MainActivity)activity).database.heightUnit == 0) {

                    // From cm→ft
                    float heightCm = HistoryListAdapter.parseFloatSansTexte(heightCmField.getText().toString());
                    // The cm value is passed to cmToFeet and cmToInches, and each result fills its
                    // own field.
                    heightFtField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).cmToFeet(heightCm)));
                    heightInchField.setText(((MainActivity)activity).formatFloat(((MainActivity)activity).cmToInches(heightCm)));
                    ((MainActivity)activity).database.heightUnit = 1;  // Save choice
                }
            }

            // Recompute and display BMI 
            showBmi();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - weight units */
    private OnItemSelectedListener weightUnitListener = new OnItemSelectedListener() {
        // Converts the current and target weights from the stored unit to the selected one,
        // switches the visible layouts and labels, then stores the new unit before showBmi and
        // showStartingWeight read it.
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            float targetWeightValue = 0.0F;
            float currentWeightValue = 0.0F;
            float convertedWeight = 0.0F;
            float targetStoneLbs = 0.0F;
            float currentStoneLbs = 0.0F;
            int stones = 0;
            int targetStones = 0;
            TextView weightLabelTextView = (TextView) activity.findViewById(R.id.TextpoidsMesure);
            TextView targetWeightLabelTextView = (TextView) activity.findViewById(R.id.TextpoidsMesure2);
            if (position == 0) {

                // ==== kg
                kgTableLayout.setVisibility(TableLayout.VISIBLE);
                stoneTableLayout.setVisibility(TableLayout.GONE);
                targetKgTableLayout.setVisibility(TableLayout.VISIBLE);
                targetStoneTableLayout.setVisibility(TableLayout.GONE);
                weightLabelTextView.setText(R.string.EPoidsKg);
                targetWeightLabelTextView.setText(R.string.EPoidsKg);
                // From lb both kg/lb fields are converted in place with lbsToKg; when the stored
                // unit is already kg nothing is converted and only the layouts and labels change.
                if (((MainActivity)activity).database.weightUnit == 1) {  // from lb→kg

                    // Current weight
                    convertedWeight = ((MainActivity)activity).lbsToKg(HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString()));  // Convert
                    weightKgField.setText(((MainActivity)activity).formatFloat(convertedWeight));

                    // Target weight
                    convertedWeight = ((MainActivity)activity).lbsToKg(HistoryListAdapter.parseFloatSansTexte(targetWeightKgField.getText().toString()));  // Convert
                    targetWeightKgField.setText(((MainActivity)activity).formatFloat(convertedWeight));
                } else if (((MainActivity)activity).database.weightUnit == 2) {  // from stone→kg

                    // Current weight
                    stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
                    currentStoneLbs = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());

                    // Target weight
                    targetStones = ((MainActivity)activity).parseIntOrZero(targetWeightStoneField.getText().toString());
                    targetStoneLbs = HistoryListAdapter.parseFloatSansTexte(targetWeightStoneLbsField.getText().toString());
                    // Kilograms come from WeightValue built from the whole stones plus the
                    // remaining pounds.
                    WeightValue stoneWeight = new WeightValue(stones, currentStoneLbs);
                    WeightValue stoneWeightObj = new WeightValue(targetStones, targetStoneLbs);

                    // Update Kg fields
                    weightKgField.setText(String.format("%.01f", stoneWeight.kilograms));
                    // This path formats with "%.01f" in the default locale, one decimal, instead
                    // of the formatFloat helper used elsewhere.
                    targetWeightKgField.setText(String.format("%.01f", stoneWeightObj.kilograms));
                }
                ((MainActivity)activity).database.weightUnit = 0;  // Save choice
            } else if (position == 1) {

                // ==== lb
                kgTableLayout.setVisibility(TableLayout.VISIBLE);
                stoneTableLayout.setVisibility(TableLayout.GONE);
                targetKgTableLayout.setVisibility(TableLayout.VISIBLE);
                targetStoneTableLayout.setVisibility(TableLayout.GONE);
                weightLabelTextView.setText(R.string.EPoidsLbs);
                targetWeightLabelTextView.setText(R.string.EPoidsLbs);
                // kg to lb converts both fields with kgToLbs; when the stored unit is already lb
                // nothing is converted.
                if (((MainActivity)activity).database.weightUnit == 0) {  // from kg→lb

                    // Current weight
                    convertedWeight = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
                    convertedWeight = ((MainActivity)activity).kgToLbs(convertedWeight);  // kg→lb
                    weightKgField.setText(((MainActivity)activity).formatFloat(convertedWeight));

                    // Target weight
                    convertedWeight = HistoryListAdapter.parseFloatSansTexte(targetWeightKgField.getText().toString());
                    convertedWeight = ((MainActivity)activity).kgToLbs(convertedWeight);  // kg→lb
                    targetWeightKgField.setText(((MainActivity)activity).formatFloat(convertedWeight));
                } else if (((MainActivity)activity).database.weightUnit == 2) {  // from stone→lb

                    // Current weight
                    stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
                    currentStoneLbs = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());

                    // Target weight
                    targetStones = ((MainActivity)activity).parseIntOrZero(targetWeightStoneField.getText().toString());
                    targetStoneLbs = HistoryListAdapter.parseFloatSansTexte(targetWeightStoneLbsField.getText().toString());
                    // stonesToLb combines the whole stones with the remaining pounds into one
                    // pound value for each field.
                    float currentLbs = ((MainActivity)activity).stonesToLb(stones, currentStoneLbs);
                    float targetLbs = ((MainActivity)activity).stonesToLb(targetStones, targetStoneLbs);

                    // Update lb field
                    weightKgField.setText(((MainActivity)activity).formatFloat(currentLbs));
                    targetWeightKgField.setText(((MainActivity)activity).formatFloat(targetLbs));
                }
                ((MainActivity)activity).database.weightUnit = 1;  // Save choice
            } else if (position == 2) {

                // ==== stones
                kgTableLayout.setVisibility(TableLayout.GONE);
                stoneTableLayout.setVisibility(TableLayout.VISIBLE);
                targetKgTableLayout.setVisibility(TableLayout.GONE);
                targetStoneTableLayout.setVisibility(TableLayout.VISIBLE);
                // The stone fields are rebuilt from the kg/lb fields on every call of this branch,
                // even when the stored unit is already stone.
                currentWeightValue = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
                targetWeightValue = HistoryListAdapter.parseFloatSansTexte(targetWeightKgField.getText().toString());
                WeightValue currentStoneWeight;
                WeightValue targetStoneWeight;
                // With unit 1 or 2 those fields hold pounds and use the one-argument constructor;
                // with unit 0 they hold kilograms and use the flagged one.
                if ((((MainActivity)activity).database.weightUnit == 1) || (((MainActivity)activity).database.weightUnit == 2)) {
                    currentStoneWeight = new WeightValue(currentWeightValue);
                    targetStoneWeight = new WeightValue(targetWeightValue);
                } else {
                    currentStoneWeight = new WeightValue(currentWeightValue, true);
                    targetStoneWeight = new WeightValue(targetWeightValue, true);
                }
                weightStoneField.setText(((MainActivity)activity).formatInt(currentStoneWeight.stones));
                weightStoneLbsField.setText(((MainActivity)activity).formatFloat(currentStoneWeight.remainderPounds));
                targetWeightStoneField.setText(((MainActivity)activity).formatInt(targetStoneWeight.stones));
                targetWeightStoneLbsField.setText(((MainActivity)activity).formatFloat(targetStoneWeight.remainderPounds));
                ((MainActivity)activity).database.weightUnit = 2;  // Save choice
            }

            // Recompute and display BMI 
            showBmi();
            // Both labels read database.weightUnit, which the branch above has just set.
            showStartingWeight();

            // Refresh the data view for the new unit
            try {
                // addDataForm may be null here. Any failure while refreshing is dropped, so
                // the unit switch itself still stands.
                if (((MainActivity)activity).addDataForm != null) {
                    ((MainActivity)activity).addDataForm.updateWeightRows();
                }
            } catch (Exception e) {
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** Choice - password spinner */
    private OnItemSelectedListener passwordSpinnerListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Position 0 clears pinCode and saves at once, unlike the other choices, which are
            // written only by Save. This branch also runs when the spinner reports a restored "No"
            // position; pinCode is then already 0.
            if (position == 0) {

                // No password
                ((MainActivity)activity).database.pinCode = 0;
                // The button is disabled together with clearing the PIN.
                changePasswordButton.setEnabled(false);
                ((MainActivity)activity).database.saveSettings(false);
            } else {

                // Password prompt
                changePasswordButton.setEnabled(true);

                // Define a password
                new PinUnlockDialog(activity, 1, activity, new NewPwdCallback(), 0).show();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /** "Change password" button listener */
    private OnClickListener changePasswordClickListener = new OnClickListener() {
        // Starts the two-step PIN dialog flow, the same one the spinner's Yes starts.
        public void onClick(View arg0) {

            // Define or reset password
            new PinUnlockDialog(activity, 1, activity, new NewPwdCallback(), 0).show();
        }
    };

    /** Password callback - first entry of the new PIN, then ask to confirm it */
    private class NewPwdCallback implements PinUnlockDialog.PinCallback {

        // Returned password OK?
        public void onPinResult(Boolean valid, int pin) {
            // A valid first entry opens a second PinUnlockDialog with 2 and the entered PIN,
            // handled by PwdSetCallback; an invalid result ends the flow with pinCode unchanged.
            if (valid) {

                // Yes - define new password
                new PinUnlockDialog(activity, 2, activity, new PwdSetCallback(), pin).show();
            }
        }
    }

    /** Password callback - SET new one */
    private class PwdSetCallback implements PinUnlockDialog.PinCallback {

        // New password OK?
        public void onPinResult(Boolean valid, int pin) {
            // Only a valid second entry stores the PIN and saves; otherwise the previous pinCode
            // stays.
            if (valid) {

                // Yes - save in db 
                ((MainActivity)activity).database.pinCode = pin;
                ((MainActivity)activity).database.saveSettings(false);
            }
        }
    }

    // ============================== Utility methods (body composition) ===============================
    /** Show BMI in setting form label */
    public void showBmi() {
        // Computes BMI from the form fields, not from saved settings, so the label follows unsaved
        // edits.
        String bmiRange = "";
        float weightKg;
        float heightCm;
        float bmi;

        // Any exception is reported as a toast and the label keeps its previous text.
        try {
            TextView bmiTextView = (TextView) activity.findViewById(R.id.IMC);
            weightKg = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
            int stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
            heightCm = HistoryListAdapter.parseFloatSansTexte(heightCmField.getText().toString());
            float feet = HistoryListAdapter.parseFloatSansTexte(heightFtField.getText().toString());
            float inches = HistoryListAdapter.parseFloatSansTexte(heightInchField.getText().toString());

            // Convert units when both weight and height are entered
            if (((weightKg > 0.0F) || (stones > 0)) && ((heightCm > 0.0F) || (feet > 0.0F))) {

                // Convert weight to kg if lb
                if (((MainActivity)activity).database.weightUnit == 1) {
                    // In lb mode the kg/lb field holds pounds and is converted here.
                    weightKg = ((MainActivity)activity).lbsToKg(weightKg);  // lb→kg
                } else if (((MainActivity)activity).database.weightUnit == 2) {
                    // In stone mode the weight comes from the stone pair instead, replacing the
                    // value read from the kg/lb field.
                    float lbs = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());
                    WeightValue stoneWeight = new WeightValue(stones, lbs);
                    weightKg = stoneWeight.kilograms;  // Stone→kg
                }

                // Convert size to cm if ft
                if (((MainActivity)activity).database.heightUnit == 1) {
                    // In feet mode the height comes from feet and inches; conversion runs only
                    // when some weight and some height were entered.
                    heightCm = ((MainActivity)activity).feetInchesToCm(feet, inches);
                }
            }

            // Compute BMI
            if ((weightKg > 0.0F) && (heightCm > 0.0F)) {
                // Example: 70 kg and 175 cm give 1.75 m, then 70 / 3.0625, about 22.86; bmiLabel
                // supplies the range text.
                bmi = heightCm / 100.0F;
                bmi = weightKg / (bmi * bmi);

                // BMI range label
                bmiRange = ((MainActivity)activity).bmiLabel(bmi);

                // Show
                String bmiText = String.format(activity.getString(R.string.TextIMCVal) + " " + bmiRange, bmi);

                // Show BMI
                bmiTextView.setText(bmiText);
            } else {
                // A missing weight or height empties the label.
                bmiTextView.setText("");
            }
        } catch (Exception e) {
            Toast.makeText(activity, "AfficheIMC : " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** Show starting weight in label - compute depending on current unit */
    public void showStartingWeight() {
        // Picks the stone or kg/lb label variant from the stored unit; an exception from either
        // shows a toast.
        try {

            // Stone units?
            if (((MainActivity)activity).database.weightUnit == 2) {
                showStartingWeightStone();
            } else {

                // kg or lb
                showStartingWeightKg();
            }
        } catch (Exception e) {
            Toast.makeText(activity, "STARTING WEIGHT : " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** Show starting weight in label - kg/lb */
    public void showStartingWeightKg() {
        // Shows the weight recorded on the start date when one is found, otherwise the initial
        // weight typed in the form, labelled with the stored unit.
        TextView startingWeightTextView = (TextView) activity.findViewById(R.id.TextStartingWeight);
        String weightUnit;
        float startingWeight;
        if (((MainActivity)activity).database.weightUnit == 0) {
            weightUnit = activity.getString(R.string.EPoidsKg);
        } else {
            weightUnit = activity.getString(R.string.EPoidsLbs);
        }

        // Do we have a start date?
        if (startDateField.getText().toString().length() > 0) {
            String longDate = "";
            // An unparseable date leaves longDate empty and the weight at zero, which takes the
            // fallback below.
            try {
                longDate = ((MainActivity)activity).toStorageDate(startDateField.getText().toString());
            } catch (Exception e) {
            }
            if (longDate.length() > 0) {
                startingWeight = ((MainActivity)activity).database.getWeight(longDate);
            } else {
                startingWeight = 0.0F;
            }

            // Found starting value?
            if (startingWeight < 1.0F) {

                // No data on start date - use indicated value
                startingWeight = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
                // Values below 1 count as no entry; the fallback weight comes from the form and
                // the unit label gets the param_PoidsDebDef text appended to mark it.
                weightUnit = weightUnit + " " + activity.getString(R.string.param_PoidsDebDef);
            }
        } else {

            // No start date indicated - current weight
            startingWeight = HistoryListAdapter.parseFloatSansTexte(weightKgField.getText().toString());
        }

        // Show
        startingWeightTextView.setText(String.format(activity.getString(R.string.param_PoidsDeb), startingWeight, weightUnit));
    }

    /** Show starting weight in label - stones */
    public void showStartingWeightStone() {
        // Same logic as showStartingWeightKg, but the label shows whole stones and remaining
        // pounds.
        TextView startingWeightTextView = (TextView) activity.findViewById(R.id.TextStartingWeight);
        String stoneUnit = activity.getString(R.string.EPoidsStone);
        String lbUnit = activity.getString(R.string.EPoidsLbs);
        WeightValue startingWeightStone;
        if (startDateField.getText().toString().length() > 0) {
            String longDate = "";
            try {
                longDate = ((MainActivity)activity).toStorageDate(startDateField.getText().toString());
            } catch (Exception e) {
            }
            if (longDate.length() > 0) {
                // The stored weight is wrapped with the one-argument constructor used for pounds
                // elsewhere, and its stones and remainderPounds feed the label.
                float startingWeight = ((MainActivity)activity).database.getWeight(longDate);
                startingWeightStone = new WeightValue(startingWeight);
            } else {
                // An unparseable date uses the no-argument WeightValue, then goes through the same
                // stone check below.
                startingWeightStone = new WeightValue();
            }

            // Found starting value?
            if (startingWeightStone.stones < 1) {

                // No data on start date - use indicated value
                startingWeightStone.stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
                // Fewer than one whole stone counts as no entry; the form's stone pair replaces it
                // and the pound label gets the param_PoidsDebDef text appended.
                startingWeightStone.remainderPounds = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());
                lbUnit = lbUnit + " " + activity.getString(R.string.param_PoidsDebDef);
            }
        } else {
            // Without a start date the label shows the stone pair typed in the form.
            startingWeightStone = new WeightValue();

            // No start date indicated - current weight
            startingWeightStone.stones = ((MainActivity)activity).parseIntOrZero(weightStoneField.getText().toString());
            startingWeightStone.remainderPounds = HistoryListAdapter.parseFloatSansTexte(weightStoneLbsField.getText().toString());
        }

        // Show
        startingWeightTextView.setText(String.format(activity.getString(R.string.param_PoidsDebStone), startingWeightStone.stones, stoneUnit, startingWeightStone.remainderPounds, lbUnit));
    }
}
