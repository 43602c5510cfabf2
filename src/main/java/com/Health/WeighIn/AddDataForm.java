/*
 * Drives the data-entry screen for one day's weigh-in. It binds the activity's fields and buttons,
 * shows the record stored for the selected date, and copies typed values into the shared database
 * object before asking it to save. The chosen day is held in the static selectedDate and in the
 * year, month and day fields. Each date change ends in updateDateDisplay, which also writes
 * database.DateSet and relabels the save button; refreshDisplay then loads that day and fills the
 * form through fillForm or empties it through resetForm. Which input rows show follows database
 * settings such as weightUnit, muscleDisplay and the Use flags, applied by the update...Rows
 * methods at construction and by applySettings.
 */
package com.Health.WeighIn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//Code related to the add data view layout and form rules
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AddDataForm
{
	/**
	 * Static, so the chosen day outlives this form, and the constructor reuses it when set instead
	 * of going back to today. Only updateDateDisplay assigns it here, by parsing the string it
	 * builds from year, month and day.
	 */
	public static Date selectedDate;

	// Extra rows of the layout-mode-0 form, which the current layout does not hold. Never assigned
	// here, so the layoutMode 0 branches skip them while they are null.
	private TableRow extraMuscleRow;
	private TableRow extraCompositionRow;
	private TableRow extraWaistRow;
	private TableRow extraForearmRow;

	/**
	 * Offset read by the runnables that resetForm and fillForm post. They read it when they run,
	 * so a second call made before then changes the offset the first one restores.
	 */
	private int scrollY;

	/**
	 * Called by the date picker dialog, whose month is zero-based, the same rule the month field
	 * keeps.
	 */
	public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			AddDataForm.this.year = year;
			AddDataForm.this.month = month;
			AddDataForm.this.day = day;
			// updateDateDisplay must run first, because it rebuilds selectedDate from the new
			// fields and refreshData formats selectedDate to pick the record.
			AddDataForm.this.updateDateDisplay();
			AddDataForm.this.refreshData();
		}
	};

	/**
	 * Makes the note field focusable by touch and puts the cursor in it when tapped.
	 */
	private View.OnClickListener noteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			noteEdit.setFocusable(true);
			noteEdit.setFocusableInTouchMode(true);
			noteEdit.requestFocus();
		}
	};

	private View.OnTouchListener noopTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch unconsumed, so the view still handles it as usual.
			return false;
		}
	};

	/**
	 * A clear from the button always scrolls back to the top, unlike the clear done when a day has
	 * no record.
	 */
	View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetForm(true);
		}
	};

	View.OnClickListener lastDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps one day back. The new date is formatted in the regional format and parsed
			// again by setDate inside refreshDisplay, so the fields, selectedDate, DateSet and the
			// form all follow it.
			refreshDisplay(DateUtils.formatRegionalDate(DateUtils.addDays(AddDataForm.selectedDate, -1), ((MainActivity) activity).database.dateFormat));
		}
	};

	View.OnClickListener nextDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same path as the previous-day button, one day forward. updateDateDisplay disables
			// this button while the selected day is today.
			refreshDisplay(DateUtils.formatRegionalDate(DateUtils.addDays(AddDataForm.selectedDate, 1), ((MainActivity) activity).database.dateFormat));
		}
	};

	/**
	 * Copies every form field into the shared database object, then hands the save to saveWeighIn.
	 * Body weight and muscle weight are each stored in both kilograms and pounds, whatever unit
	 * was typed.
	 */
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		@TargetApi(Build.VERSION_CODES.FROYO)
		public void onClick(View v) {

		// Looked up again by id; these ids are the same views held in weightEdit, noteEdit,
		// bodyFatEdit, weightStoneEdit and weightLbsEdit.
		EditText poids = (EditText)activity.findViewById(R.id.poidsAdd);
		EditText notetxt = (EditText)activity.findViewById(R.id.NoteAdd);
		EditText bodyfat = (EditText)activity.findViewById(R.id.BodyFatAdd);
		EditText poids_stones = (EditText)activity.findViewById(R.id.poidsAddStone);
		EditText poids_lbs = (EditText)activity.findViewById(R.id.poidsAddLbs);

		// weightUnit 0 reads the single weight field as kilograms and derives pounds with kgToLbs.
		if (((MainActivity) activity).database.weightUnit == 0)
		{
		  // If reading or converting throws, both figures are set to zero instead of keeping the
		  // values of an earlier record.
		  try{
			((MainActivity) activity).database.weightKg = HistoryListAdapter.parseFloatSansTexte(
						    ((MainActivity) activity).firstWord( poids.getText().toString()) );

			((MainActivity) activity).database.weightLb = ((MainActivity) activity).kgToLbs(((MainActivity) activity).database.weightKg);
		  }
		  catch( Exception mAddData) {
			 ((MainActivity) activity).database.weightKg = 0;
			 ((MainActivity) activity).database.weightLb = 0;
		  }

		  // Muscle weight has its own try, so a bad muscle entry does not undo the body weight
		  // read above.
		  try{
			((MainActivity) activity).database.muscleKg = HistoryListAdapter.parseFloatSansTexte(
					 	 ((MainActivity) activity).firstWord( muscleWeightEdit.getText().toString()) );
			((MainActivity) activity).database.muscleLb = ((MainActivity) activity).kgToLbs(((MainActivity) activity).database.muscleKg);
		  }
		  catch( Exception mAddData) {
			 ((MainActivity) activity).database.muscleKg = 0;
			 ((MainActivity) activity).database.muscleLb = 0;
		  }
		}
		else if (((MainActivity) activity).database.weightUnit == 1)
		{

		  // weightUnit 1 reads the field as pounds and derives kilograms with lbsToKg, with the
		  // same zero fallback as the kilogram branch.
		  try{
			((MainActivity) activity).database.weightLb = HistoryListAdapter.parseFloatSansTexte(
					 	((MainActivity) activity).firstWord( poids.getText().toString()) );

			((MainActivity) activity).database.weightKg = ((MainActivity) activity).lbsToKg(((MainActivity) activity).database.weightLb);
		  }
		  catch( Exception mAddData){
			 ((MainActivity) activity).database.weightKg = 0;
			 ((MainActivity) activity).database.weightLb = 0;
		  }

		  try{
			((MainActivity) activity).database.muscleLb = HistoryListAdapter.parseFloatSansTexte(
		 			((MainActivity) activity).firstWord( muscleWeightEdit.getText().toString()));
			((MainActivity) activity).database.muscleKg = ((MainActivity) activity).lbsToKg(((MainActivity) activity).database.muscleLb);
		  }
		  catch( Exception mAddData){
			 ((MainActivity) activity).database.muscleKg = 0;
			 ((MainActivity) activity).database.muscleLb = 0;
		  }
		}
		else
		{
		  try{
			// Any other unit reads a stones field and a pounds field: the stones part goes through
			// parseIntOrZero, the pounds part through parseFloatSansTexte, and WeightValue
			// supplies both the kilogram and pound totals.
			WeightValue weightTot = new WeightValue(
							  ((MainActivity) activity).parseIntOrZero(
							  ((MainActivity) activity).firstWord( poids_stones.getText().toString())),
							  HistoryListAdapter.parseFloatSansTexte(
							  ((MainActivity) activity).firstWord( poids_lbs.getText().toString())));

			((MainActivity) activity).database.weightKg = weightTot.kilograms;
			((MainActivity) activity).database.weightLb = weightTot.pounds;

		  }
		  catch( Exception mAddData){
			 ((MainActivity) activity).database.weightKg = 0;
			 ((MainActivity) activity).database.weightLb = 0;
		  }

		  try{
			// Muscle weight uses the same stone and pound pair from its own two fields.
			WeightValue muscleMeasure = new WeightValue(
							  ((MainActivity) activity).parseIntOrZero(
							  ((MainActivity) activity).firstWord( muscleStoneEdit.getText().toString())),
							  HistoryListAdapter.parseFloatSansTexte(
							  ((MainActivity) activity).firstWord( muscleLbsEdit.getText().toString())));

			((MainActivity) activity).database.muscleKg = muscleMeasure.kilograms;
			((MainActivity) activity).database.muscleLb = muscleMeasure.pounds;

		  }
		  catch( Exception mAddData){
			 ((MainActivity) activity).database.muscleKg = 0;
			 ((MainActivity) activity).database.muscleLb = 0;
		  }

		}

		// DateActuelle holds the date chosen in the form; the record itself is saved for DateSet.
		try
		{
		  // Recent date in the date picker
		  ((MainActivity) activity).database.DateActuelle = AddDataForm.selectedDate;
		  ((MainActivity) activity).database.note = notetxt.getText().toString();

		}
	    catch( Exception mAddData){
			// A failure here only shows a toast; the save below still goes ahead.
			Toast.makeText(activity, "mAddData  : " + mAddData.toString() , Toast.LENGTH_LONG).show();
		}

		// All body measures share one try block: if one read throws, the toast appears and the
		// measures after it are not assigned in this pass.
		try
		{
		  // bodie measurements
		  ((MainActivity) activity).database.bodyFat = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( bodyfat.getText().toString()) );

		  ((MainActivity) activity).database.musclePercent = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( musclePercentEdit.getText().toString()) );

		  ((MainActivity) activity).database.bodyWater = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( bodyWaterEdit.getText().toString()) );

		  ((MainActivity) activity).database.visceralFat = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( visceralFatEdit.getText().toString()) );

		  ((MainActivity) activity).database.calf = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( calfEdit.getText().toString()) );

		  ((MainActivity) activity).database.thigh = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( thighEdit.getText().toString()) );

		  ((MainActivity) activity).database.hip = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( hipEdit.getText().toString()) );

		  ((MainActivity) activity).database.me_waist = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( waistEdit.getText().toString()) );

		  ((MainActivity) activity).database.chest = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( chestEdit.getText().toString()) );

		  ((MainActivity) activity).database.upperarm = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( bicepsEdit.getText().toString()) );

		  ((MainActivity) activity).database.forearm = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( forearmEdit.getText().toString()) );

		  ((MainActivity) activity).database.mens_libre = HistoryListAdapter.parseFloatSansTexte(
				  ((MainActivity) activity).firstWord( freeMeasureEdit.getText().toString()) );

		}
	    catch( Exception mAddData){
			Toast.makeText(activity, "mAddData PART2 : " + mAddData.toString() , Toast.LENGTH_LONG).show();
		}

		((MainActivity) activity).database.saveWeighIn(activity.getString(R.string.RecordExistQuestion), activity);

		// Every value is copied into database above; saveWeighIn gets only the question text and
		// the activity. The backup manager is notified only above SDK 8 and only when it exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && AppState.backupManager != null) {
		    AppState.backupManager.dataChanged();
		}
		}
	};

	/**
	 * Leaving or entering a field rewrites a nonzero number with one decimal, so 72.46 shows as
	 * 72.5. remplacerVirgule lets comma decimals parse. Zero or text that does not parse is left as
	 * typed.
	 */
	View.OnFocusChangeListener weightFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View mView, boolean hasFocus) {
			// The cast means this listener may only be set on EditText fields.
			EditText EditField = (EditText) mView;

			// Stays 0 when parsing fails, which the check below treats like a typed zero and
			// leaves the text alone.
			float fValue = 0;
			try{
				fValue = Float.parseFloat(HistoryListAdapter.remplacerVirgule(EditField.getText().toString()));
			}
			catch(Exception e) {

			}

			//Lo que esta entre parentesis controla el nbre de decimales...
			if (fValue != 0) EditField.setText(String.format("%.01f", fValue));
		}
	};

	/**
	 * Must be a MainActivity, since the methods cast it to reach database and its shared listeners
	 * and helpers.
	 */
	private Activity activity;

	private TextView dateText;
	private Button saveButton;
	private ImageView lastDateButton, nextDateButton;
	private ScrollView scrollView;

	private EditText weightEdit;
	private EditText weightStoneEdit;
	private EditText weightLbsEdit;
	private EditText muscleWeightEdit;
	private EditText muscleStoneEdit;
	private EditText muscleLbsEdit;
	private EditText musclePercentEdit;
	private EditText bodyFatEdit;
	private EditText bodyWaterEdit;
	private EditText visceralFatEdit;
	private EditText calfEdit;
	private EditText thighEdit;
	private EditText hipEdit;
	private EditText waistEdit;
	private EditText chestEdit;
	private EditText bicepsEdit;
	private EditText forearmEdit;
	private EditText freeMeasureEdit;

	private TableRow AddPoidsWeightPoidsType1;
	private TableRow AddPoidsWeightStone;
	private TableRow AddPoidsWeightMuscleType1;
	private TableRow AddPoidsWeightMuscleStone;
	private TableRow AddPoidsMusclePercentVal;
	private TableRow AddPoidsBodyWaterVal;
	private TableRow AddVisceralFatVal;

	private EditText noteEdit;

	/**
	 * Parts of the selected day. month is zero-based, 0 to 11, matching Calendar and the date
	 * picker; day is the day of the month.
	 */
	public int year;
	public int month;
	public int day;

	/**
	 * Binds views and listeners, applies the row settings, then picks a date. The rows are updated
	 * before the date is chosen and its record loaded.
	 */
	public AddDataForm(Activity activity)
	{
		this.activity = activity;

		// Views used again later are cached in fields; views used once are looked up where they
		// are needed.
		dateText = (TextView) this.activity.findViewById(R.id.EditDatePickerAdd);

 		saveButton = (Button) this.activity.findViewById(R.id.buttonAddData);

 		lastDateButton = (ImageView) this.activity.findViewById(R.id.BtLastDate);
 		nextDateButton = (ImageView) this.activity.findViewById(R.id.BtNextDate);

 		lastDateButton.setOnClickListener(lastDateClickListener);
 		nextDateButton.setOnClickListener(nextDateClickListener);

 		scrollView = (ScrollView) this.activity.findViewById(R.id.scrllvwNo2);
		Button clearButton = (Button) this.activity.findViewById(R.id.buttonCLearData);

		weightEdit = (EditText) this.activity.findViewById(R.id.poidsAdd);
		weightStoneEdit = (EditText) this.activity.findViewById(R.id.poidsAddStone);
		weightLbsEdit = (EditText) this.activity.findViewById(R.id.poidsAddLbs);
		muscleWeightEdit = (EditText) this.activity.findViewById(R.id.poidsMuscleAdd);
		muscleStoneEdit = (EditText) this.activity.findViewById(R.id.poidsMuscleAddStone);
		muscleLbsEdit = (EditText) this.activity.findViewById(R.id.poidsMuscleAddLbs);
		musclePercentEdit = (EditText) this.activity.findViewById(R.id.poidsMusclePercentAdd);
		bodyFatEdit = (EditText) this.activity.findViewById(R.id.BodyFatAdd);
		bodyWaterEdit = (EditText) this.activity.findViewById(R.id.BodyBodyWaterAdd);
		visceralFatEdit = (EditText) this.activity.findViewById(R.id.VisceralFatAdd);

		calfEdit = (EditText) this.activity.findViewById(R.id.MolletAdd);
		thighEdit = (EditText) this.activity.findViewById(R.id.CuisseAdd);
		hipEdit = (EditText) this.activity.findViewById(R.id.HancheAdd);
		waistEdit = (EditText) this.activity.findViewById(R.id.TailleAdd);
		chestEdit = (EditText) this.activity.findViewById(R.id.PoitrineAdd);
		bicepsEdit = (EditText) this.activity.findViewById(R.id.BicepsAdd);
		forearmEdit = (EditText) this.activity.findViewById(R.id.AvantBrasAdd);
		freeMeasureEdit = (EditText) this.activity.findViewById(R.id.MensLibreAdd);

		// Rows toggled by updateWeightRows and updateCompositionRows; the body measure rows are
		// instead looked up on each call.
		AddPoidsWeightPoidsType1 = (TableRow) this.activity.findViewById(R.id.TR_AddPoidsType1);
		AddPoidsWeightStone = (TableRow) this.activity.findViewById(R.id.TR_AddPoidsTypeStones);
		AddPoidsWeightMuscleType1 = (TableRow) this.activity.findViewById(R.id.TR_AddPoidsMuscleType1);
		AddPoidsWeightMuscleStone = (TableRow) this.activity.findViewById(R.id.TR_AddPoidsMuscleTypeStones);
		AddPoidsMusclePercentVal = (TableRow) this.activity.findViewById(R.id.TR_AddPoidsPercentVal);
		AddPoidsBodyWaterVal = (TableRow) this.activity.findViewById(R.id.TR_BodyWaterVal);
		AddVisceralFatVal = (TableRow) this.activity.findViewById(R.id.TR_VisceralFatVal);


		saveButton.setOnClickListener(saveClickListener);
		clearButton.setOnClickListener(clearClickListener);

 		// The click, touch and key listeners are shared objects held by MainActivity. The stone
 		// fields and the body fat field get their own click and touch variants, all other fields
 		// the generic number ones.
 		weightEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		weightStoneEdit.setOnClickListener(((MainActivity) this.activity).stoneClickListener);
 		weightLbsEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		muscleWeightEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		muscleStoneEdit.setOnClickListener(((MainActivity) this.activity).stoneClickListener);
 		muscleLbsEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		bodyFatEdit.setOnClickListener(((MainActivity) this.activity).bodyFatClickListener);
 		musclePercentEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		bodyWaterEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		visceralFatEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		calfEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		thighEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		hipEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		waistEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		chestEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		bicepsEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		forearmEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);
 		freeMeasureEdit.setOnClickListener(((MainActivity) this.activity).numberClickListener);

 		// Every numeric field, stone fields included, gets the same key listener, while touch
 		// handling differs as the click handling does above.
 		weightEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		weightEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		weightStoneEdit.setOnTouchListener(((MainActivity) this.activity).stoneTouchListener);
 		weightStoneEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		weightLbsEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		weightLbsEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		muscleWeightEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		muscleWeightEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		muscleStoneEdit.setOnTouchListener(((MainActivity) this.activity).stoneTouchListener);
 		muscleStoneEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		muscleLbsEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		muscleLbsEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		bodyFatEdit.setOnTouchListener(((MainActivity) this.activity).bodyFatTouchListener);
 		bodyFatEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		musclePercentEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		musclePercentEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		bodyWaterEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		bodyWaterEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		visceralFatEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		visceralFatEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		calfEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		calfEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		thighEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		thighEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		hipEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		hipEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		waistEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		waistEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		chestEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		chestEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		bicepsEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		bicepsEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		forearmEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		forearmEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);
 		freeMeasureEdit.setOnTouchListener(((MainActivity) this.activity).numberTouchListener);
 		freeMeasureEdit.setKeyListener(((MainActivity) this.activity).numberKeyListener);

 		// The note field gets only the focus click listener, none of the numeric key or touch
 		// listeners.
 		noteEdit = (EditText) this.activity.findViewById(R.id.NoteAdd);
 		noteEdit.setOnClickListener(noteClickListener);

 		((ImageView) this.activity.findViewById(R.id.imageViewAideAdd)).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				DialogHelper.showRateDialog(R.string.menu_aide, R.string.Aide_Add, R.drawable.aide, activity);
 			}
 		});

 		((ImageView) this.activity.findViewById(R.id.imageViewMenuAdd)).setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Switch the screen layout size bits from xlarge to large before opening the menu
 				if (((MainActivity) activity).isLargeScreen) {
 					Configuration configuration = ((MainActivity) activity).appContext.getResources().getConfiguration();
 					// Size values share the low bits of screenLayout, so clearing xlarge and then
 					// setting large turns xlarge into large. The change goes to the live
 					// Configuration and is not undone here.
 					configuration.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
 					configuration.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
 				}
 				activity.openOptionsMenu();
 			}
 		});

 		dateText.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Opens the activity's managed dialog 0. fillForm removes it again, so the next
 				// request builds it anew.
 				activity.showDialog(0);
 			}
 		});

 		updateBodyMeasureRows();
 		updateWeightRows();
 		updateCompositionRows();
 		dateText.setKeyListener(((MainActivity) this.activity).numberKeyListener);

 		// When no day was chosen yet, start on today. Calendar gives a zero-based month;
 		// updateDateDisplay turns the three fields into selectedDate, which refreshDisplay then
 		// formats back into a string to load.
 		if (selectedDate == null) {
 			Calendar calendar = Calendar.getInstance();
 			year = calendar.get(Calendar.YEAR);
 			month = calendar.get(Calendar.MONTH);
 			day = calendar.get(Calendar.DAY_OF_MONTH);
 			updateDateDisplay();
 			refreshDisplay(DateUtils.formatRegionalDate(selectedDate, ((MainActivity) this.activity).database.dateFormat));
 			// Records in the shared AppState that a date has been set up.
 			AppState.dateInitialized = true;
 		} else {
 			// With a kept date only the fields, label and button state are rebuilt; the record is
 			// not reloaded here.
 			setDate(DateUtils.formatRegionalDate(selectedDate, ((MainActivity) this.activity).database.dateFormat));
 		}

 		// The font is loaded from the app assets each time a form is built and set on the
 		// primaryNiveauAdd text view.
 		Typeface typeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Roboto_medium.ttf");
 		((TextView) this.activity.findViewById(R.id.primaryNiveauAdd)).setTypeface(typeface);
	}

	/**
	 * Set year, month and day from a date string in the regional format
	 */
	private void setDate(String date) {
		// A failure is swallowed and stops at the failing part: fields assigned before it keep
		// their new value, the rest and the display stay as they were.
		try {
			year = DateUtils.parseYearPart(date);
			// The -1 undoes the +1 that updateDateDisplay adds when it writes the month, so a
			// month written as 3 becomes index 2.
			month = DateUtils.parseMonthPart(date, false, ((MainActivity) activity).database.dateFormat) - 1;
			day = DateUtils.parseDayPart(date, false, ((MainActivity) activity).database.dateFormat);
			updateDateDisplay();
		}
		catch (Exception e) {
		}
	}

	//Clean up the display
	private void resetForm(boolean scrollToTop) {
		// true scrolls to the top; false keeps the current offset.
		if (scrollToTop) {
			scrollY = 0;
		} else {
			scrollY = scrollView.getScrollY();
		}
		// Posting defers the scroll to a later turn of the UI thread, after this method and the
		// text changes below.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollY);
			}
		});

		EditText poids = (EditText)activity.findViewById(R.id.poidsAdd);
		EditText notetxt = (EditText)activity.findViewById(R.id.NoteAdd);
		EditText bodyfat = (EditText)activity.findViewById(R.id.BodyFatAdd);
		EditText poids_stones = (EditText)activity.findViewById(R.id.poidsAddStone);
		EditText poids_lbs = (EditText)activity.findViewById(R.id.poidsAddLbs);

		// Two separate try blocks: a failure while clearing these fields still lets the weight,
		// note and body fat fields below be cleared. Focus then goes to the stone field when
		// weightUnit is 2, otherwise to the single weight field.
		try {
			calfEdit.setText("");
			thighEdit.setText("");
			hipEdit.setText("");
			waistEdit.setText("");
			chestEdit.setText("");
			bicepsEdit.setText("");
			forearmEdit.setText("");
			freeMeasureEdit.setText("");
			muscleWeightEdit.setText("");
			musclePercentEdit.setText("");
			muscleStoneEdit.setText("");
			muscleLbsEdit.setText("");
			bodyWaterEdit.setText("");
			visceralFatEdit.setText("");
		}
		catch (Exception e) {
		}

		try {
			poids.setText("");
			notetxt.setText("");
			bodyfat.setText("");
			poids_stones.setText("");
			poids_lbs.setText("");
		}
		catch (Exception e) {
		}

		(((MainActivity) activity).database.weightUnit != 2 ? weightEdit : weightStoneEdit).requestFocus();
		// This scroll runs at once; the runnable posted above runs later with scrollY and sets the
		// final position.
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Show the record stored for the given date, or an empty form
	 */
	private void refreshDisplay(String date) {
		// setDate runs first, so the date fields, DateSet and the save button label match the day
		// before the record is read.
		setDate(date);
		// loadWeighIn returns -1 when there is no record for the date. The form is then cleared but
		// the scroll position kept.
		if (((MainActivity) activity).database.loadWeighIn() != -1L) {
			// Weight is shown in kilograms for unit 0 and in pounds for every other unit, stone
			// mode included, where fillForm splits the pound figure. %.01f rounds to one decimal,
			// so 80.04 shows as 80.0.
			String weight;
			if (((MainActivity) activity).database.weightUnit == 0) {
				weight = ((MainActivity) activity).identity(String.format("%.01f", ((MainActivity) activity).database.weightKg));
			} else {
				weight = ((MainActivity) activity).identity(String.format("%.01f", ((MainActivity) activity).database.weightLb));
			}
			// A body fat of zero or less gives an empty string, so fillForm leaves the field
			// blank; otherwise two decimals, so 21.456 shows as 21.46.
			String bodyFat = ((MainActivity) activity).database.bodyFat > 0
					? ((MainActivity) activity).identity(String.format("%.02f", ((MainActivity) activity).database.bodyFat))
					: "";
			// false keeps the current scroll offset while moving between days.
			fillForm(date, weight, bodyFat, ((MainActivity) activity).database.note, false);
			return;
		}
		resetForm(false);
	}

	/**
	 * Show the rows that the settings enable
	 */
	public void applySettings() {
		// Reapplies row visibility after settings change. Each method touches its own rows, so
		// their order does not change the result.
		updateBodyMeasureRows();
		updateCompositionRows();
		updateWeightRows();
	}

	/**
	 * Show again the record of the selected date
	 */
	public void refreshData() {
		// Goes through a formatted string so the same setDate path as the day buttons is used.
		refreshDisplay(DateUtils.formatRegionalDate(selectedDate, ((MainActivity) this.activity).database.dateFormat));
	}

	/**
	 * Stone mode (weightUnit 2) shows the stone-and-pound row and hides the single-value row;
	 * every other unit does the reverse.
	 */
	public void updateWeightRows() {
		if (((MainActivity) activity).database.weightUnit == 2)
		{
			AddPoidsWeightPoidsType1.setVisibility(View.GONE);
			AddPoidsWeightStone.setVisibility(View.VISIBLE);
			return;
		}
		AddPoidsWeightPoidsType1.setVisibility(View.VISIBLE);
		AddPoidsWeightStone.setVisibility(View.GONE);
	}

	/**
	 * Fill the form with the given values and the measures of the loaded record
	 */
	public void fillForm(String date, String weight, String bodyFat, String note, boolean scrollToTop) {
		try {
			// Any dialog 0 is discarded so a later showDialog(0) builds it again; if removing
			// fails the fill goes on.
			activity.removeDialog(0);
		}
		catch (Exception e) {
		}
		setDate(date);

		// false keeps the current offset, which the posted runnable restores after the text
		// changes.
		if (!scrollToTop) {
			scrollY = scrollView.getScrollY();
		} else {
			scrollY = 0;
		}
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollY);
			}
		});

		((MainActivity) activity).database.loadMeasurements();

		// Each measure is read from database after loadMeasurements. An empty string from
		// formatValue leaves the field blank; otherwise the unit suffix of that field is appended.
		String calf = ((MainActivity) activity).formatValue(((MainActivity) activity).database.calf);
		if (calf.length() > 0) {
			calfEdit.setText(calf + ((MainActivity) activity).unitSuffix(calfEdit));
		} else {
			calfEdit.setText("");
		}
		String thigh = ((MainActivity) activity).formatValue(((MainActivity) activity).database.thigh);
		if (thigh.length() > 0) {
			thighEdit.setText(thigh + ((MainActivity) activity).unitSuffix(thighEdit));
		} else {
			thighEdit.setText("");
		}
		String hip = ((MainActivity) activity).formatValue(((MainActivity) activity).database.hip);
		if (hip.length() > 0) {
			hipEdit.setText(hip + ((MainActivity) activity).unitSuffix(hipEdit));
		} else {
			hipEdit.setText("");
		}
		String waist = ((MainActivity) activity).formatValue(((MainActivity) activity).database.me_waist);
		if (waist.length() > 0) {
			waistEdit.setText(waist + ((MainActivity) activity).unitSuffix(waistEdit));
		} else {
			waistEdit.setText("");
		}
		String chest = ((MainActivity) activity).formatValue(((MainActivity) activity).database.chest);
		if (chest.length() > 0) {
			chestEdit.setText(chest + ((MainActivity) activity).unitSuffix(chestEdit));
		} else {
			chestEdit.setText("");
		}
		String biceps = ((MainActivity) activity).formatValue(((MainActivity) activity).database.upperarm);
		if (biceps.length() > 0) {
			bicepsEdit.setText(biceps + ((MainActivity) activity).unitSuffix(bicepsEdit));
		} else {
			bicepsEdit.setText("");
		}
		String forearm = ((MainActivity) activity).formatValue(((MainActivity) activity).database.forearm);
		if (forearm.length() > 0) {
			forearmEdit.setText(forearm + ((MainActivity) activity).unitSuffix(forearmEdit));
		} else {
			forearmEdit.setText("");
		}
		String freeMeasure = ((MainActivity) activity).formatValue(((MainActivity) activity).database.mens_libre);
		if (freeMeasure.length() > 0) {
			freeMeasureEdit.setText(freeMeasure + ((MainActivity) activity).unitSuffix(freeMeasureEdit));
		} else {
			freeMeasureEdit.setText("");
		}

		// In stone mode the weight string is read as pounds, as refreshDisplay builds it, parsed
		// back and split by WeightValue into whole stones and remaining pounds.
		if (((MainActivity) activity).database.weightUnit == 2) {
			float weightValue = HistoryListAdapter.parseFloatSansTexte(weight);
			WeightValue weightTot = new WeightValue(weightValue);
			// The negated test also catches NaN, so zero, negative or unreadable weights leave
			// both fields blank.
			if (!(weightValue > 0)) {
				weightStoneEdit.setText("");
				weightLbsEdit.setText("");
			} else {
				weightStoneEdit.setText(((MainActivity) activity).formatInt(weightTot.stones) + ((MainActivity) activity).unitSuffix(weightStoneEdit));
				weightLbsEdit.setText(((MainActivity) activity).formatFloat(weightTot.remainderPounds) + ((MainActivity) activity).unitSuffix(weightLbsEdit));
			}
		} else if (weight.length() <= 0) {
			// Kilogram and pound modes show the string as given, with the suffix, unless it is
			// empty.
			weightEdit.setText("");
		} else {
			weightEdit.setText(weight + ((MainActivity) activity).unitSuffix(weightEdit));
		}

		// bodyFat arrives already formatted; an empty string means no value.
		if (bodyFat.length() > 0) {
			bodyFatEdit.setText(bodyFat + ((MainActivity) activity).unitSuffix(bodyFatEdit));
		} else {
			bodyFatEdit.setText("");
		}

		// Muscle weight: unit 0 shows kilograms, unit 1 pounds, and stone mode splits the pound
		// value into stones and pounds as the body weight does above.
		if (((MainActivity) activity).database.weightUnit == 0) {
			String muscle = ((MainActivity) activity).formatValue(((MainActivity) activity).database.muscleKg);
			if (muscle.length() <= 0) {
				muscleWeightEdit.setText("");
			} else {
				muscleWeightEdit.setText(muscle + ((MainActivity) activity).unitSuffix(muscleWeightEdit));
			}
		} else if (((MainActivity) activity).database.weightUnit != 1) {
			// The pound value is formatted and parsed back before splitting; only a positive
			// result fills the stone and pound fields.
			float muscleValue = HistoryListAdapter.parseFloatSansTexte(((MainActivity) activity).formatValue(((MainActivity) activity).database.muscleLb));
			if (muscleValue > 0) {
				WeightValue muscleMeasure = new WeightValue(muscleValue);
				muscleStoneEdit.setText(((MainActivity) activity).formatInt(muscleMeasure.stones) + ((MainActivity) activity).unitSuffix(weightStoneEdit));
				muscleLbsEdit.setText(((MainActivity) activity).formatFloat(muscleMeasure.remainderPounds) + ((MainActivity) activity).unitSuffix(weightLbsEdit));
			} else {
				muscleStoneEdit.setText("");
				muscleLbsEdit.setText("");
			}
		} else {
			String muscle = ((MainActivity) activity).formatValue(((MainActivity) activity).database.muscleLb);
			if (muscle.length() <= 0) {
				muscleWeightEdit.setText("");
			} else {
				muscleWeightEdit.setText(muscle + ((MainActivity) activity).unitSuffix(muscleWeightEdit));
			}
		}

		// Composition values follow the same empty-or-suffixed rule as the body measures.
		String musclePercent = ((MainActivity) activity).formatValue(((MainActivity) activity).database.musclePercent);
		if (musclePercent.length() > 0) {
			musclePercentEdit.setText(musclePercent + ((MainActivity) activity).unitSuffix(musclePercentEdit));
		} else {
			musclePercentEdit.setText("");
		}
		String bodyWater = ((MainActivity) activity).formatValue(((MainActivity) activity).database.bodyWater);
		if (bodyWater.length() > 0) {
			bodyWaterEdit.setText(bodyWater + ((MainActivity) activity).unitSuffix(bodyWaterEdit));
		} else {
			bodyWaterEdit.setText("");
		}
		String visceralFat = ((MainActivity) activity).formatValue(((MainActivity) activity).database.visceralFat);
		if (visceralFat.length() > 0) {
			visceralFatEdit.setText(visceralFat + ((MainActivity) activity).unitSuffix(visceralFatEdit));
		} else {
			visceralFatEdit.setText("");
		}

		// The note is set as given. The focus and scroll that follow match resetForm, with the
		// posted runnable deciding the final offset.
		noteEdit.setText(note);
		(((MainActivity) activity).database.weightUnit != 2 ? weightEdit : weightStoneEdit).requestFocus();
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Show the body composition rows matching the composition mode and weight unit
	 */
	public void updateCompositionRows() {
		// muscleDisplay 3 or 4 shows a muscle weight row, 1 or 2 shows the muscle percent row, and
		// any other value hides all muscle rows.
		if (((MainActivity) activity).database.muscleDisplay != 3 && ((MainActivity) activity).database.muscleDisplay != 4) {
			AddPoidsWeightMuscleType1.setVisibility(View.GONE);
			AddPoidsWeightMuscleStone.setVisibility(View.GONE);
			if (AppState.layoutMode == 0 && extraCompositionRow != null) {
				extraCompositionRow.setVisibility(View.GONE);
			}
			if (((MainActivity) activity).database.muscleDisplay != 1 && ((MainActivity) activity).database.muscleDisplay != 2) {
				AddPoidsMusclePercentVal.setVisibility(View.GONE);
			} else {
				AddPoidsMusclePercentVal.setVisibility(View.VISIBLE);
			}
		} else {
			AddPoidsMusclePercentVal.setVisibility(View.GONE);
			if (AppState.layoutMode == 0 && extraMuscleRow != null) {
				extraMuscleRow.setVisibility(View.VISIBLE);
			}
			// The weight row is chosen by unit: stone mode gets the stone-and-pound pair, other
			// units the single field that saveClickListener reads as kilograms or pounds.
			if (((MainActivity) activity).database.weightUnit != 2) {
				AddPoidsWeightMuscleType1.setVisibility(View.VISIBLE);
				AddPoidsWeightMuscleStone.setVisibility(View.GONE);
			} else {
				AddPoidsWeightMuscleType1.setVisibility(View.GONE);
				AddPoidsWeightMuscleStone.setVisibility(View.VISIBLE);
			}
		}
		// Body water and visceral fat rows show for any nonzero option value, apart from
		// muscleDisplay.
		if (((MainActivity) activity).database.OptionBodyWater != 0) {
			AddPoidsBodyWaterVal.setVisibility(View.VISIBLE);
		} else {
			AddPoidsBodyWaterVal.setVisibility(View.GONE);
		}
		if (((MainActivity) activity).database.OptionVisceralFat != 0) {
			AddVisceralFatVal.setVisibility(View.VISIBLE);
			return;
		}
		AddVisceralFatVal.setVisibility(View.GONE);
	}

    /**
     * Set new date to dateText
     */
    public void updateDateDisplay() {
    	// DateSet is always day/month/year with two-digit day and month, so day 5 and month index
    	// 2 give 05/03 then the year. Only the shown text swaps to month/day when dateFormat is
    	// nonzero.
    	String date = String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.valueOf(year);
    	String displayDate = ((MainActivity) activity).database.dateFormat == 0 ? date
    			: String.format("%02d", month + 1) + "/" + String.format("%02d", day) + "/" + String.valueOf(year);
    	((MainActivity) activity).database.DateSet = date;

    	// selectedDate is parsed from that same day/month/year string, giving midnight of the day
    	// in the default time zone. On failure the label shows zeros and selectedDate keeps its
    	// old value.
    	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
    	try {
    		selectedDate = format.parse(date);
    		dateText.setText(displayDate);
    	}
    	catch (ParseException e) {
    		dateText.setText("00/00/0000");
    	}

    	// The label follows existsForDate(), checked after DateSet has been updated above.
    	if (((MainActivity) activity).database.existsForDate()) {
    		saveButton.setText(activity.getString(R.string.TextModifiedRecord));
    	} else {
    		saveButton.setText(activity.getString(R.string.TextAddRecord));
    	}

    	// No next day after today
    	try {
    		// Formatting the current time and parsing it back drops the time of day, so today is a
    		// midnight like selectedDate and equals compares just the day. The pattern differs
    		// from the one above, but both yield the same midnight.
    		SimpleDateFormat todayFormat = new SimpleDateFormat("MM/dd/yyyy");
    		Date today = todayFormat.parse(todayFormat.format(new Date()));
    		nextDateButton.setEnabled(!today.equals(selectedDate));
    	}
    	catch (Exception e) {
    		// If the check throws, the button stays usable.
    		nextDateButton.setEnabled(true);
    	}
    }

	/**
	 * Show only the body measure rows enabled in the settings
	 */
	public void updateBodyMeasureRows() {
		// Each row is looked up by id on every call and shown or hidden by its Use flag in
		// database.
		TableRow calfRow = (TableRow) activity.findViewById(R.id.RowAddMollet2);
		if (((MainActivity) activity).database.UseCalf) {
			calfRow.setVisibility(View.VISIBLE);
		} else {
			calfRow.setVisibility(View.GONE);
		}
		TableRow thighRow = (TableRow) activity.findViewById(R.id.RowAddCuisse2);
		if (((MainActivity) activity).database.UseThigh) {
			thighRow.setVisibility(View.VISIBLE);
		} else {
			thighRow.setVisibility(View.GONE);
		}
		TableRow hipRow = (TableRow) activity.findViewById(R.id.RowAddHanche2);
		if (((MainActivity) activity).database.UseHip) {
			hipRow.setVisibility(View.VISIBLE);
		} else {
			hipRow.setVisibility(View.GONE);
		}
		// Waist also toggles the extra layout-mode-0 row, when present, in both directions.
		TableRow waistRow = (TableRow) activity.findViewById(R.id.RowAddTaille2);
		if (((MainActivity) activity).database.UseWaist) {
			if (AppState.layoutMode == 0 && extraWaistRow != null) {
				extraWaistRow.setVisibility(View.VISIBLE);
			}
			waistRow.setVisibility(View.VISIBLE);
		} else {
			if (AppState.layoutMode == 0 && extraWaistRow != null) {
				extraWaistRow.setVisibility(View.GONE);
			}
			waistRow.setVisibility(View.GONE);
		}
		TableRow chestRow = (TableRow) activity.findViewById(R.id.RowAddPoitrine2);
		if (((MainActivity) activity).database.UseChest) {
			chestRow.setVisibility(View.VISIBLE);
		} else {
			chestRow.setVisibility(View.GONE);
		}
		TableRow bicepsRow = (TableRow) activity.findViewById(R.id.RowAddBiceps2);
		if (((MainActivity) activity).database.UseUpperarm) {
			bicepsRow.setVisibility(View.VISIBLE);
		} else {
			bicepsRow.setVisibility(View.GONE);
		}
		TableRow forearmRow = (TableRow) activity.findViewById(R.id.RowAddAvantBras2);
		if (((MainActivity) activity).database.UseForearm) {
			forearmRow.setVisibility(View.VISIBLE);
		} else {
			if (AppState.layoutMode == 0 && extraForearmRow != null) {
				extraForearmRow.setVisibility(View.GONE);
			}
			forearmRow.setVisibility(View.GONE);
		}
		TableRow freeMeasureRow = (TableRow) activity.findViewById(R.id.RowAddMensLibre2);
		if (((MainActivity) activity).database.UseMensLibre) {
			freeMeasureRow.setVisibility(View.VISIBLE);
			return;
		}
		freeMeasureRow.setVisibility(View.GONE);
	}

}
