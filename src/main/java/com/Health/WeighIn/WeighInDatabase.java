/*
 * Stores and reads a weight journal in an on-device SQLite database, with one table of weigh-ins
 * keyed by date and a settings table used as a single row. A caller sets public fields such as
 * DateSet, weightKg or the Use* flags and then calls a save method, or calls a loader that fills
 * those same fields back from the database. Dates live in the fields as dd/MM/yyyy text and are
 * converted to yyyy-MM-dd at the database edge. The range filters, min/max lookups and ORDER BY
 * clauses depend on that stored form. open() must run before any other database call. Saves and
 * deletes then call the activity's sendWidgetUpdate and sendMediumWidgetUpdate.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One instance holds both the open connection and the working copy of every setting and of the
 * weigh-in being edited. Loaders and savers share these public fields, so a load overwrites
 * whatever a caller had set, and a save writes whatever the fields hold at that moment.
 */
public class WeighInDatabase {

	// unit conversion factors
	public final double kgToLb = 2.20462262185;
	/**
	 * The reciprocal of ftToCm, since 1 / 30.48 ≈ 0.0328084. For example, 160 cm × 0.032808399 ≈
	 * 5.249 ft.
	 */
	public final double cmToFt = 0.032808399;
	public final double ftToCm = 30.48;
	public final double inchToCm = 2.54;
	/**
	 * Approximately 1 / 2.54. For example, 7.62 cm × 0.393701 ≈ 3.0 inches.
	 */
	public final double cmToInch = 0.393701;
	public final double inchesPerFoot = 12.0;
	/**
	 * One stone is 14 lb, and 14 × 0.45359 ≈ 6.35 kg.
	 */
	public final double stoneToKg = 6.35026;
	/**
	 * Roughly the reciprocal of kgToLb. For example, 121.2 lb × 0.45359 ≈ 54.98 kg.
	 */
	public final double lbToKg = 0.45359;

	/**
	 * Used for toasts and to build the database helper in open().
	 */
	private final Context context;
	/**
	 * Created anew by each call to open() and released by close().
	 */
	private WeighInDbHelper dbHelper;
	/**
	 * Null until open() succeeds. Every query and write below goes through it.
	 */
	private SQLiteDatabase database;
	/**
	 * The save and delete methods cast this to MainActivity to reach its widget update methods.
	 * Only the two-argument constructor supplies it; the one-argument constructor leaves it null.
	 */
	private Activity activity;
	
    /**
     * Primary key that updateWeighIn targets. saveWeighIn sets it from the row that already
     * carries DateSet's date.
     */
    public int CurrentId;
	public String note;	
	/**
	 * Date of the weigh-in being saved, loaded or checked, as dd/MM/yyyy text. Each method
	 * converts it with toDbDate before querying.
	 */
	public String DateSet;
	/**
	 * 0 selects the kg columns in the weight queries and the query* cursors. Any other value
	 * selects the lb columns.
	 */
	public int weightUnit;
	public int heightUnit;
	public int graphDetail;
	public int sex;
	public int age;
	public int GraphDay;
	public int muscleDisplay;
	public int OptionBodyWater;
	public int OptionVisceralFat;
	public float bodyFat;
	public float bodyWater;
	public float muscleKg;
	public float muscleLb;
	public float musclePercent;
	public float visceralFat;
	public float weightKg;
    public float weightLb;
    public float startWeightKg;
    public float initialWeightLb;
    public float initialHeightCm;
    public float initialHeightFt;
    public float initialHeightInch;
    public float targetWeightKg;
    public float targetWeightLb;
    public int Background;
    public int theme;
    public int GraphType;
    public int SortDate;
    public int StartPoids;
    public int dateFormat; 
    public int showObjGraph;
    public int showBmiGraph;
    public int ShowTrendGraph;
    public int ShowZoomGraph;
    public int ShowValueGraph;
    public int ShowLegendGraph;
    public int ShowPrevisionGraph;
    public int pinCode;
    public int InitialMaxMoisPrev;
    public int InitialProgressionBarColor;
    public int InitialSuccessBarColor;
    public Date DateActuelle;
    /**
     * Every query* cursor method appends its nomsMensurations text to the select list, so those
     * methods need the instance the two-argument constructor creates.
     */
    public MensurationReport maColonne;   
    /**
     * Working search range in dd/MM/yyyy, read by buildRangeFilter. loadSettings fills it from the
     * saved range columns.
     */
    public String periodStart;
    public String periodEnd;
    /**
     * These copies, not periodStart and periodEnd, are what saveSettings writes. loadSettings sets
     * them equal to the loaded range.
     */
    public String DateRechercheMinSave;
    public String DateRechercheMaxSave;
    public String goalDate;
    /**
     * Objective start date in dd/MM/yyyy. When non-empty it is the lower bound used by
     * buildDateClause, queryFromStartDate and getFirstDate.
     */
    public String DateObjectifStart; 
    /**
     * Date whose weigh-ins deleteWeighIn removes, in dd/MM/yyyy.
     */
    public String DateDelete;
    public int AffNote;
    public boolean UseCalf;
    public boolean UseThigh;
    public boolean UseHip;
    public boolean UseWaist;
    public boolean UseChest;
    public boolean UseUpperarm;
    public boolean UseForearm;
    public boolean UseMensLibre;
    public int AffMeasurementsDetails;
    public float calf;
    public float thigh;
    public float hip;
    public float me_waist;
    public float chest;
    public float upperarm;
    public float forearm;
    public float mens_libre;
    public int Info_New;
    public int InitialLangue;
    public boolean sortAscending;
    
    /**
     * Set by loadSettings: true only when the settings table already had a row.
     */
    public boolean Load = false;
     
	/**
	 * Leaves activity and maColonne null. It suits callers that read settings or single values,
	 * not the query* cursors or the savers that cast activity.
	 */
	public WeighInDatabase(Context context) {		
		this.context = context;
		activity = null;
		maColonne = null;
		 
	}
	
	/**
	 * Supplies the activity that the save and delete paths cast, and creates maColonne, whose
	 * column text every query* cursor appends.
	 */
	public WeighInDatabase(Context context, Activity activity) {		
		this.context = context;
		this.activity = activity;
		maColonne = new MensurationReport(this.context, this.activity);

	}

	/**
	 * Creating the helper does not open the file. getWritableDatabase does, and through
	 * SQLiteOpenHelper it runs onCreate on first use or onUpgrade when the stored version is lower
	 * than DATABASE_VERSION.
	 */
	public void open() {		
		dbHelper = new WeighInDbHelper(context);
		try {
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			// On failure only a toast appears. database is not assigned here, so later calls see
			// its previous value, null on a fresh instance.
			Toast.makeText(context, "Error open : " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds "(date_poids >= 'start' and date_poids <= 'end')" from periodStart and
	 * periodEnd (dd/MM/yyyy). A bound that is null, empty or unparseable is left out, and
	 * with no bound left the result is "". includeWhere=true prefixes " and " so the text can
	 * follow another condition. Example: 01/02/YYYY and 28/02/YYYY give "(date_poids >=
	 * 'YYYY-02-01' and date_poids <= 'YYYY-02-28')".
	 */
	private String buildRangeFilter(boolean includeWhere) {
		String filter = "";
		String start = "";
		String end = "";
		try {
			try {
				// A null periodStart throws at length() and is caught, so a null bound counts as
				// absent, like an empty or unparseable one.
				if (periodStart.length() != 0) start = toDbDate(periodStart);
			} catch (Exception e) {}
			try {
				if (periodEnd.length() != 0) end = toDbDate(periodEnd);
			} catch (Exception e) {}
			// Each bound is added only if it converted to a non-empty date. With just periodEnd
			// set, the result is the one-sided "(date_poids <= 'end')".
			if (start.length() != 0) {
				filter = "date_poids >= '" + start + "'";
				if (end.length() != 0) filter += " and ";
			}
			if (end.length() != 0) {
				filter += "date_poids <= '" + end + "'";
			}
			if (filter.length() != 0) {
				filter = "(" + filter + ")";
				// queryByWeekday and queryWeeklyAverages pass true because they append this to
				// their own condition. queryAll passes false and uses the text as the whole
				// selection, where "" means no filter.
				if (includeWhere) filter = " and " + filter;
			}
		} catch (Exception e) {
			e.printStackTrace();
			filter = "";
		}
		return filter;
	}
	
	// returns null if no date applies; otherwise "(date_poids = 'day')" / "(date_poids >= 'start')"
	// an empty startDate falls back to the objective start date unless ignoreObjectiveStart is set
	private String buildDateClause(boolean ignoreObjectiveStart, String startDate, boolean onlyThisDay) {
		try {
			// startDate is dd/MM/yyyy and goes through toDbDate so the text comparison matches the
			// stored form. onlyThisDay builds the exact match that getWeight needs; otherwise a
			// lower bound is built, as the averages, counts and extremes need.
			if (startDate.length() > 0) {
				if (onlyThisDay) {
					return "(date_poids = '" + toDbDate(startDate) + "')";
				} else {
					return "(date_poids >= '" + toDbDate(startDate) + "')";
				}
			} else if (!ignoreObjectiveStart && DateObjectifStart != null && DateObjectifStart.length() != 0) {
				if (onlyThisDay) {
					return "(date_poids = '" + toDbDate(DateObjectifStart) + "')";
				} else {
					return "(date_poids >= '" + toDbDate(DateObjectifStart) + "')";
				}
			} else {
				// A null result passed as a selection leaves the query unfiltered. An unparseable
				// date also lands here through the catch, so the caller reads every row rather
				// than failing.
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	// filter "(date_poids >= 'start')" from the given date
	private String buildFromFilter(String fromDate) {
		String filter = "";
		String start = "";
		try {
			try {
				if (fromDate.length() != 0) start = toDbDate(fromDate);
			} catch (Exception e) {}
			// Same steps as buildRangeFilter, but with only a lower bound and no leading " and ".
			// An empty, null or unparseable date gives "".
			if (start.length() != 0) {
				filter = "date_poids >= '" + start + "'";
			}
			if (filter.length() != 0) {
				filter = "(" + filter + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
			filter = "";
		}
		return filter;
	}

	/**
	 * Turns dd/MM/yyyy into the yyyy-MM-dd text stored in date_poids. ISO text sorts in date
	 * order, which min(), max(), ORDER BY and the >= comparisons rely on. For example, day 07 and
	 * month 11 become yyyy-11-07. SimpleDateFormat parses leniently by default, so an out-of-range
	 * day rolls into the following month instead of failing. A null argument throws at length().
	 */
	private String toDbDate(String frDate) throws ParseException {
		if (frDate.length() == 0) return "";
		DateFormat dfFr = new SimpleDateFormat("dd/MM/yyyy");
		Date d = dfFr.parse(frDate);
		DateFormat dfIso = new SimpleDateFormat("yyyy-MM-dd");
		return dfIso.format(d);
	}

	/**
	 * The reverse of toDbDate, used when loading stored dates into the fields. A NULL column read
	 * as null, or an empty string, gives "" instead of throwing.
	 */
	private String toDisplayDate(String isoDate) throws ParseException {
		if (isoDate == null || isoDate.length() == 0) return "";
		DateFormat dfIso = new SimpleDateFormat("yyyy-MM-dd");
		Date d = dfIso.parse(isoDate);
		DateFormat dfFr = new SimpleDateFormat("dd/MM/yyyy");
		return dfFr.format(d);
	}

	// Language code of the chosen app language ("" = system language)
	private void applyLanguage() {
		String language;
		// Values 1, 2 and 3 give the English, French and Spanish codes. The default 0, and any
		// other number, fall through to "".
		switch (InitialLangue) {
		case 1: language = "en"; break;
		case 2: language = "fr"; break;
		case 3: language = "es"; break;
		default: language = "";
		}
		AppState.appLanguage = language;
	}

	/**
	 * Writes only the seven graph display flags. The settings table is kept as one row: with no
	 * row yet the values are inserted, otherwise the update with no where clause rewrites every
	 * row. Returns the new row id or the count of updated rows.
	 */
	public long saveChartOptions() {
		ContentValues values = new ContentValues();
		values.put("aff_obj_graph", showObjGraph);
		values.put("aff_bmi_graph", showBmiGraph);
		values.put("aff_trend_graph", ShowTrendGraph);
		values.put("aff_zoom_graph", ShowZoomGraph);
		values.put("aff_value_graph", ShowValueGraph);
		values.put("aff_legend_graph", ShowLegendGraph);
		values.put("aff_prevision_graph", ShowPrevisionGraph);
		// Only the row count matters here; the selected column is never read.
		Cursor c = database.query("weighin_settings", new String[] { "mesure_poids" }, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		if (count == 0) return database.insert("weighin_settings", null, values);
		else return database.update("weighin_settings", values, null, null);
	}
	
	/**
	 * Closing through the helper closes the database it opened. An exception, including a null
	 * helper when open() never ran, is swallowed. The database field keeps its reference after
	 * this.
	 */
	public void close() {
		try {
			dbHelper.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Owns the schema: table and column names, the version number, and the create and upgrade
	 * steps that SQLiteOpenHelper calls from getWritableDatabase.
	 */
	private static class WeighInDbHelper extends SQLiteOpenHelper {
		
		/**
		 * Raising this makes the next open call onUpgrade with the stored version. A new schema
		 * step belongs under a new "oldVersion < N" block in onUpgrade, with N no higher than this
		 * value.
		 */
		private static final int DATABASE_VERSION = 121;
		// information relative to the db
		private static final String DATABASE_NAME = "weigh_in_android";
		// information relative to table PARAMETRES
		private static final String TABLE_PARAMETRES = "weighin_settings";
		/**
		 * Settings column names. saveSettings writes them and loadSettings reads them back by
		 * position, so a change here affects both.
		 */
		private static final String COLUMN_SET_UNITMEASUREWEIGHT = "mesure_poids";
		private static final String COLUMN_SET_UNITMEASUREHEIGHT = "mesure_taille";
		private static final String COLUMN_SET_DETAILGRAPH = "detail_graph";
		private static final String COLUMN_SET_SEX = "sexe";
		private static final String COLUMN_SET_INITIALWEIGHT_Kg = "poids_kg_init";
		private static final String COLUMN_SET_INITIALWEIGHT_Lb = "poids_lb_init";
		private static final String COLUMN_SET_INITIALHEIGHT_Cm = "taille_init";
		private static final String COLUMN_SET_INITIALHEIGHT_Ft = "taille_ft_init";
		private static final String COLUMN_SET_INITIALHEIGHT_Pouce = "taille_pouce_init";
		private static final String COLUMN_SET_TARGET_Kg = "poid_kg_objectif";
		private static final String COLUMN_SET_TARGET_Lb = "poid_lb_objectif";
		private static final String COLUMN_SET_BACKGROUND = "background";
		private static final String COLUMN_SET_SORTDATE = "sortdate";
		private static final String COLUMN_SET_DATERECHERCHEMIN = "date_search_first";
		private static final String COLUMN_SET_DATERECHERCHEMAX = "date_search_end";
		private static final String COLUMN_SET_GRAPHDAY = "jour_graph";
		private static final String COLUMN_SET_STARTPOIDS = "type_poids_start";
		private static final String COLUMN_SET_DATEOBJECTIVESTART = "date_deb_obj";
		private static final String COLUMN_SET_DATEOBJECTIVE = "date_obj";
		private static final String COLUMN_SET_AFFNOTE = "aff_note";
		private static final String COLUMN_SET_INITIALDATEFORMAT = "date_format";
		private static final String COLUMN_SET_SHOWOBJGRAPH = "aff_obj_graph";
		private static final String COLUMN_SET_SHOWBMIGRAPH = "aff_bmi_graph";
		private static final String COLUMN_SET_SHOWTRENDGRAPH = "aff_trend_graph";
		private static final String COLUMN_SET_SHOWZOOMGRAPH = "aff_zoom_graph";
		private static final String COLUMN_SET_SHOWVALUEGRAPH = "aff_value_graph";
		private static final String COLUMN_SET_SHOWLEGENDGRAPH = "aff_legend_graph";
		private static final String COLUMN_SET_SHOWPREVISIONGRAPH = "aff_prevision_graph";
		private static final String COLUMN_SET_INITMAXMOISPREV = "aff_max_mois_prev";
		private static final String COLUMN_SET_AGE = "age";
		private static final String COLUMN_SET_USECALF = "option_calf";
		private static final String COLUMN_SET_USETHIGH = "option_thigh";
		private static final String COLUMN_SET_USEHIP = "option_hip";
		private static final String COLUMN_SET_USEWAIST = "option_waist";
		private static final String COLUMN_SET_USECHEST = "option_chest";
		private static final String COLUMN_SET_USEUPPERARM = "option_upperarm";
		private static final String COLUMN_SET_USEFOREARM = "option_forearm";
		private static final String COLUMN_SET_USEMENSLIBRE = "option_mens_libre";
		private static final String COLUMN_SET_AFFMEASUREMENTSDETAILS = "aff_measurement_table";
		private static final String COLUMN_SET_INFONEW = "aff_info_new";
		/**
		 * Holds the pinCode field, not log data: saveSettings writes pinCode here and loadSettings
		 * reads it back.
		 */
		private static final String COLUMN_SET_INFOLOG = "info_log";
		private static final String COLUMN_SET_GRAPHTYPE = "type_graph";
		private static final String COLUMN_SET_PROGRESSIONBARCOLOR = "color_bar_progression";
		private static final String COLUMN_SET_SUCCESSBARCOLOR = "color_bar_success";
		private static final String COLUMN_SET_LANGUE = "language_app";
		private static final String COLUMN_SET_USEMUSCLE = "option_poids_muscle";
		private static final String COLUMN_SET_USEBODYWATER = "option_body_water";
		private static final String COLUMN_SET_USEVISCERALFAT = "option_visceral_fat";
		/**
		 * Holds the theme field: saveSettings writes theme here and loadSettings reads it back as
		 * the last column.
		 */
		private static final String COLUMN_SET_BACKCOLORGRAPH = "backgroundgraph";
		// information relative to table POIDS
		private static final String TABLE_POIDS = "weighin_infos_poids";
		private static final String COLUMN_POIDS_ID = "id_weighin_infos_poids";
		/**
		 * Stored as yyyy-MM-dd text from toDbDate. The schema does not make it unique; saveWeighIn
		 * keeps one row per date by updating an existing row instead of inserting.
		 */
		private static final String COLUMN_POIDS_DATE = "date_poids";
		private static final String COLUMN_POIDS_KG = "poids_kg";
		private static final String COLUMN_POIDS_LB = "poids_lb";
		private static final String COLUMN_POIDS_BODYFAT = "body_fat";
		private static final String COLUMN_POIDS_MUSCLEKG = "poids_muscle_kg";
		private static final String COLUMN_POIDS_MUSCLELB = "poids_muscle_lb";
		private static final String COLUMN_POIDS_MUSCLESPERCENT = "poids_muscle_percent";
		private static final String COLUMN_POIDS_BODYWATER = "body_water";
		private static final String COLUMN_POIDS_VISCERALFAT = "visceral_fat";
		private static final String COLUMN_POIDS_NOTE = "note";
		private static final String COLUMN_POIDS_CALF = "calf";
		private static final String COLUMN_POIDS_THIGH = "thigh";
		private static final String COLUMN_POIDS_HIP = "hip";
		private static final String COLUMN_POIDS_WAIST = "waist";
		private static final String COLUMN_POIDS_CHEST = "chest";
		private static final String COLUMN_POIDS_UPPERARM = "upperarm";
		private static final String COLUMN_POIDS_FOREARM = "forearm";
		private static final String COLUMN_POIDS_MENS_LIBRE = "mens_other";
	   
		/**
		 * Passes a null cursor factory, so queries return the default cursor type.
		 */
		WeighInDbHelper(Context context) {
	    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    // Method to create the database
	    @Override
	    public void onCreate(SQLiteDatabase db) {
		    // Creation of the table (PARAMETRES)
	    	db.execSQL("CREATE TABLE " + TABLE_PARAMETRES + " ( " + COLUMN_SET_UNITMEASUREWEIGHT + " INT NOT NULL, "
	    				+ COLUMN_SET_UNITMEASUREHEIGHT + " INT NOT NULL, " + COLUMN_SET_DETAILGRAPH + " INT NOT NULL, "
	    				+ COLUMN_SET_SEX + " INT NOT NULL, " + COLUMN_SET_INITIALWEIGHT_Kg + " NUMERIC NOT NULL, " 
	    				+ COLUMN_SET_INITIALWEIGHT_Lb + " NUMERIC NOT NULL, " + COLUMN_SET_INITIALHEIGHT_Cm + " NUMERIC NOT NULL, " 
	    				+ COLUMN_SET_INITIALHEIGHT_Ft + " NUMERIC NOT NULL, " + COLUMN_SET_INITIALHEIGHT_Pouce + " NUMERIC NOT NULL, "  
	    				+ COLUMN_SET_TARGET_Kg + " NUMERIC NOT NULL, " + COLUMN_SET_TARGET_Lb + " NUMERIC NOT NULL, "
	    				+ COLUMN_SET_BACKGROUND + " INT NOT NULL, " + COLUMN_SET_SORTDATE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_DATERECHERCHEMIN + " DATE NULL, " + COLUMN_SET_DATERECHERCHEMAX + " DATE NULL, "
	    				+ COLUMN_SET_GRAPHDAY + " INT NOT NULL DEFAULT 1, " 
	    				+ COLUMN_SET_STARTPOIDS + " INT NOT NULL default 0, " + COLUMN_SET_GRAPHTYPE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_DATEOBJECTIVESTART + " DATE NULL, " 
	    				+ COLUMN_SET_DATEOBJECTIVE + " DATE NULL, " + COLUMN_SET_INITIALDATEFORMAT + " INT NOT NULL DEFAULT 0, "
	    				+ COLUMN_SET_AFFNOTE + " INT NOT NULL default 0, " 
	    				+ COLUMN_SET_SHOWOBJGRAPH + " INT NOT NULL default 1, " + COLUMN_SET_SHOWBMIGRAPH + " INT NOT NULL default 1, "
	    				+ COLUMN_SET_SHOWTRENDGRAPH + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_SHOWZOOMGRAPH + " INT NOT NULL default 0, " + COLUMN_SET_SHOWVALUEGRAPH + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_SHOWLEGENDGRAPH + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_SHOWPREVISIONGRAPH + " INT NOT NULL default 0, " + COLUMN_SET_INITMAXMOISPREV + " default 0, "
	    				+ COLUMN_SET_AGE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USECALF + " INT NOT NULL default 0, " + COLUMN_SET_USETHIGH + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USEHIP + " INT NOT NULL default 0, " + COLUMN_SET_USEWAIST + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USECHEST + " INT NOT NULL default 0, " + COLUMN_SET_USEUPPERARM + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USEFOREARM + " INT NOT NULL default 0, " + COLUMN_SET_USEMENSLIBRE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_AFFMEASUREMENTSDETAILS + " INT NOT NULL default 1, "
	    				+ COLUMN_SET_INFONEW + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_INFOLOG + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_PROGRESSIONBARCOLOR + " INT NOT NULL default 0, " 
	    				+ COLUMN_SET_SUCCESSBARCOLOR + " INT NOT NULL default 1, "	    				
	    				+ COLUMN_SET_LANGUE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USEMUSCLE + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USEBODYWATER + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_USEVISCERALFAT + " INT NOT NULL default 0, "
	    				+ COLUMN_SET_BACKCOLORGRAPH + " INT default -1)");
			
	    	 // Creation of the table (WEIGHT)
	    	db.execSQL("CREATE TABLE " + TABLE_POIDS + " ( " + COLUMN_POIDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+  COLUMN_POIDS_DATE + " DATE NOT NULL, " 
					+  COLUMN_POIDS_KG + " NUMERIC NOT NULL, " 
					+  COLUMN_POIDS_LB + " NUMERIC NOT NULL, " 
					+  COLUMN_POIDS_BODYFAT + " NUMERIC NULL, " 
					+  COLUMN_POIDS_MUSCLEKG + " NUMERIC NULL, "
					+  COLUMN_POIDS_MUSCLELB + " NUMERIC NULL, "
					+  COLUMN_POIDS_MUSCLESPERCENT + " NUMERIC NULL, "
					+  COLUMN_POIDS_BODYWATER + " NUMERIC NULL, "
					+  COLUMN_POIDS_VISCERALFAT + " NUMERIC NULL, "
					+  COLUMN_POIDS_NOTE + " LONGTEXT NOT NULL, " 
					+  COLUMN_POIDS_CALF + " NUMERIC NULL, " 
					+  COLUMN_POIDS_THIGH + " NUMERIC NULL, " 
					+  COLUMN_POIDS_HIP + " NUMERIC NULL, " 
					+  COLUMN_POIDS_WAIST + " NUMERIC NULL, " 
					+  COLUMN_POIDS_CHEST + " NUMERIC NULL, " 
					+  COLUMN_POIDS_UPPERARM + " NUMERIC NULL, " 
					+  COLUMN_POIDS_FOREARM + " NUMERIC NULL, " 
					+  COLUMN_POIDS_MENS_LIBRE + " NUMERIC NULL)");    	
				
	    }
	
	    // Method to manage database version update: adds the columns of each later version
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      
		      Log.w("BDAcces", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		      
		      // Each block runs when the stored version is below its threshold, and they run top
		      // to bottom, so an old database receives every later step in order. For example,
		      // from version 47 the blocks for 48, 49, 50, 51, 53, 82, 86, 91 and 92 run, and none
		      // of the earlier ones.
		      if (oldVersion < 2) {
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN BackGround INT");
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN SortDate INT NOT NULL default 0");
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_DATERECHERCHEMIN + " DATE NULL");
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_DATERECHERCHEMAX + " DATE NULL");
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_GRAPHDAY + " INT NOT NULL default 1");
		      }
		      
		      if (oldVersion < 3) {
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_STARTPOIDS + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 4) {
		    	  // Remaps stored graph detail values. Followed by the version-9 and version-53
		    	  // blocks, a value of 5 from a database older than version 4 becomes 6, then 7,
		    	  // then 8. That is still within the 0 to 8 range loadSettings accepts.
		    	  db.execSQL("UPDATE " + TABLE_PARAMETRES + " SET " + COLUMN_SET_DETAILGRAPH + " = 6 WHERE " 
		    						+ COLUMN_SET_DETAILGRAPH + " = 5");
		      }
		      
		      if (oldVersion < 5) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_DATEOBJECTIVE + " DATE NULL");
		          db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_AFFNOTE + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 6) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_INITIALDATEFORMAT + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 7) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWOBJGRAPH + " INT NOT NULL default 1");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWBMIGRAPH + " INT NOT NULL default 1");
		      }
		      
		      if (oldVersion < 8) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_AGE + " INT NOT NULL default 0");
				  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_BODYFAT + " NUMERIC NULL");
		      }
		      
		      if (oldVersion < 9) {
		    	  // Shifts every value above 2 up by one and leaves 0, 1 and 2 alone; for example,
		    	  // 3 becomes 4.
		    	  db.execSQL("UPDATE " + TABLE_PARAMETRES + " SET " + COLUMN_SET_DETAILGRAPH + " = " + COLUMN_SET_DETAILGRAPH + " + 1 WHERE " 
		    				+ COLUMN_SET_DETAILGRAPH + " > 2");
		      }
		      
		      if (oldVersion < 12) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_DATEOBJECTIVESTART + " DATE NULL");
		      }
		      
		      if (oldVersion < 14) {
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_CALF + " NUMERIC NULL");  
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_THIGH + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_HIP + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_WAIST + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_CHEST + " INUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_UPPERARM + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_FOREARM + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USECALF + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USETHIGH + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEHIP + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEWAIST + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USECHEST + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEUPPERARM + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEFOREARM + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 15) {
		    	  // The default gives existing rows a value, which SQLite requires when a NOT NULL
		    	  // column is added to a table that may already hold rows.
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_INITIALHEIGHT_Pouce + " NUMERIC NOT NULL default 0");
		      }
		      
		      if (oldVersion < 17) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_AFFMEASUREMENTSDETAILS + " INT NOT NULL default 1");
		      }
		      
		      if (oldVersion < 24) {
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_MENS_LIBRE + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEMENSLIBRE + " INT NOT NULL default 0");
		      }
		
		      if (oldVersion < 33) {
		    	  // Added without a default, so existing rows hold NULL here. The update at the
		    	  // end of onUpgrade then sets it to 1 for every settings row.
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_INFONEW + " INT");
		      }
		      
		      if (oldVersion < 46) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_GRAPHTYPE + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 48) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWTRENDGRAPH + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWZOOMGRAPH + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWVALUEGRAPH + " INT NOT NULL default 0");
		      }
		      	      
		      if (oldVersion < 49) {		
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWLEGENDGRAPH + " INT NOT NULL default 0");
		      }

		      if (oldVersion < 50) {		
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SHOWPREVISIONGRAPH + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 51) {		
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_INFOLOG + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_INITMAXMOISPREV + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 53) {
		    	  // ">= 3" selects the same values as "> 2" in the version-9 block. A database
		    	  // older than version 9 therefore goes through both shifts, so a stored 3 ends as
		    	  // 5.
		    	  db.execSQL("UPDATE " + TABLE_PARAMETRES + " SET " + COLUMN_SET_DETAILGRAPH + " = " + COLUMN_SET_DETAILGRAPH + " + 1 WHERE (" 
		    						+ COLUMN_SET_DETAILGRAPH + " >= 3)");
		      }
		      
		      if (oldVersion < 82) {
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_PROGRESSIONBARCOLOR + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_SUCCESSBARCOLOR + " INT NOT NULL default 1");
		      }
		      
		      if (oldVersion < 86) {		
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_LANGUE + " INT NOT NULL default 0");
		      }
		      
		      if (oldVersion < 91) {		
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEMUSCLE + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEBODYWATER + " INT NOT NULL default 0");
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_USEVISCERALFAT + " INT NOT NULL default 0");
		    	  // These weigh-in columns are nullable with no default, so rows saved before the
		    	  // upgrade read as NULL. Those rows drop out of avg() and the is-not-null tests,
		    	  // the same as values the savers store as NULL.
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_MUSCLEKG + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_MUSCLELB + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_MUSCLESPERCENT + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_BODYWATER + " NUMERIC NULL");
		    	  db.execSQL("ALTER TABLE " + TABLE_POIDS + " ADD COLUMN " + COLUMN_POIDS_VISCERALFAT + " NUMERIC NULL");
		      }
		      
		      if (oldVersion < 92) {		
		    	  // Default -1 matches the theme default in loadSettings.
		    	  db.execSQL("ALTER TABLE " + TABLE_PARAMETRES + " ADD COLUMN " + COLUMN_SET_BACKCOLORGRAPH + " INT default -1");
		      }

		      // Show the new-information notice after each upgrade
		      db.execSQL("UPDATE " + TABLE_PARAMETRES + " SET " + COLUMN_SET_INFONEW + " = 1");

		}
	}

	/**
	 * Returns 0 on both paths. With a message it shows a yes/no dialog and returns at once; the
	 * update, with its toast, runs later on yes, and no does nothing. With an empty message it
	 * updates immediately without a toast. The context passed in builds the dialog, so it has to
	 * be one that can show a window.
	 */
	public long confirmUpdate(Context context, String mesage) 
	{
		
		if (mesage.length() != 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.icon);
				builder.setMessage(mesage);
	
				// The update runs only when the button is tapped and reads the fields at that
				// moment. CurrentId, weightKg and the rest must still hold the values to save.
				builder.setPositiveButton(context.getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {
				      @Override
				      public void onClick(DialogInterface dialog, int which) {
				    	  updateWeighIn(true);
				      }
				});
			
				builder.setNegativeButton(context.getString(R.string.ButtonNo), new DialogInterface.OnClickListener() { 
				      @Override
				      public void onClick(DialogInterface dialog, int which) { 
				      } 
				});
			
			builder.show();
			return 0;
		}
		
		updateWeighIn(false);
		return 0;
		
	}
	
	/**
	 * Removes every weigh-in but leaves the settings row. Returns false and shows a toast if the
	 * statement throws.
	 */
	public boolean deleteAll(){
		try {
			database.execSQL("DELETE FROM " + WeighInDbHelper.TABLE_POIDS);
			return true;
		} catch (Exception e) {
			Toast.makeText(this.context, "Error DeleteAll : " + e.toString(), Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	/**
	 * Insertion of new weight row in database
	 * @param AffMessage true to show a toast with the result
	 * @return row id of the insert
	 */
	private long insertWeighIn(boolean AffMessage) {
			
			long id = 0;
			String exp = "";
			try {						
				// If DateSet does not parse, exp stays "" and the row is inserted with an empty
				// date.
				exp = toDbDate(DateSet);
			} catch (Exception e) {}
			
			ContentValues values = new ContentValues();		
			values.put(WeighInDbHelper.COLUMN_POIDS_DATE, exp);
			values.put(WeighInDbHelper.COLUMN_POIDS_KG, weightKg);
			values.put(WeighInDbHelper.COLUMN_POIDS_LB, weightLb);
			// Optional values of zero or below are stored as NULL, not 0. The avg() in the
			// averaging queries and the "is not null" tests in getMeasurementDelta and
			// queryWaistHip then skip them.
			if (bodyFat > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_BODYFAT, bodyFat);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_BODYFAT);	
			if (muscleKg > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLEKG, muscleKg);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLEKG);
			if (muscleLb > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLELB, muscleLb);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLELB);
			if (musclePercent > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT, musclePercent);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT);				
			if (bodyWater > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_BODYWATER, bodyWater);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_BODYWATER);				
			if (visceralFat > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_VISCERALFAT, visceralFat);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_VISCERALFAT);				
			if (calf > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_CALF, calf);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_CALF);
			if (thigh > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_THIGH, thigh);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_THIGH);
			if (hip > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_HIP, hip);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_HIP);
			if (me_waist > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_WAIST, me_waist);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_WAIST);
			if (chest > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_CHEST, chest);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_CHEST);
			if (upperarm > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_UPPERARM, upperarm);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_UPPERARM);
			if (forearm > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_FOREARM, forearm);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_FOREARM);
			if (mens_libre > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE, mens_libre);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE);								
			// note sits in a NOT NULL column. SQLiteDatabase.insert reports a failed insert as -1,
			// which the toast below counts as failure, and that -1 is returned.
			values.put(WeighInDbHelper.COLUMN_POIDS_NOTE, note);				
			id = database.insert(WeighInDbHelper.TABLE_POIDS, null, values);
			
			if (AffMessage == true) {
				if (id > 0)
					Toast.makeText(this.context, R.string.SaveOK, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this.context, R.string.SaveKO, Toast.LENGTH_LONG).show();
			}
			
			//Appel aux widgets a partir de l'app ouverte
			
			((MainActivity)activity).sendWidgetUpdate();
			((MainActivity)activity).sendMediumWidgetUpdate();
			
			// Raised after every insert attempt, whether or not the insert succeeded.
			AppState.historyChanged = true;

			return id;

		}
	    
	/**
	 * Update of the weight row CurrentId
	 * @param AffMessage true to show a toast with the result
	 * @return number of updated rows
	 */		
	private long updateWeighIn(boolean AffMessage) {
			
			long id = 0;
			String exp = "";
			try {						
				exp = toDbDate(DateSet);
			} catch (Exception e) {}
			
			ContentValues values = new ContentValues();	
			values.put(WeighInDbHelper.COLUMN_POIDS_DATE, exp);
			values.put(WeighInDbHelper.COLUMN_POIDS_KG, weightKg);
			values.put(WeighInDbHelper.COLUMN_POIDS_LB, weightLb);
			if (bodyFat > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_BODYFAT, bodyFat);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_BODYFAT);	
			if (muscleKg > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLEKG, muscleKg);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLEKG);
			if (muscleLb > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLELB, muscleLb);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLELB);
			if (musclePercent > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT, musclePercent);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT);				
			if (bodyWater > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_BODYWATER, bodyWater);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_BODYWATER);				
			if (visceralFat > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_VISCERALFAT, visceralFat);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_VISCERALFAT);				
			if (calf > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_CALF, calf);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_CALF);
			if (thigh > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_THIGH, thigh);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_THIGH);
			if (hip > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_HIP, hip);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_HIP);
			if (me_waist > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_WAIST, me_waist);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_WAIST);
			if (chest > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_CHEST, chest);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_CHEST);
			if (upperarm > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_UPPERARM, upperarm);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_UPPERARM);
			if (forearm > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_FOREARM, forearm);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_FOREARM);
			if (mens_libre > 0)
				values.put(WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE, mens_libre);
			else
				values.putNull(WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE);				
			values.put(WeighInDbHelper.COLUMN_POIDS_NOTE, note);				
			// Targets the row whose id equals CurrentId, so CurrentId must already point at the
			// row being edited, as saveWeighIn arranges. The date column is rewritten too, so the
			// row takes DateSet's date. Returns the count of changed rows, 0 when no id matches.
			id = database.update(WeighInDbHelper.TABLE_POIDS, values, WeighInDbHelper.COLUMN_POIDS_ID + " = " + String.valueOf(CurrentId), null);
				
			if (AffMessage == true) {
				if (id > 0)
					Toast.makeText(this.context, R.string.SaveOK, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this.context, R.string.SaveKO, Toast.LENGTH_LONG).show();
			}
			
			//Appel aux widgets a partir de l'app ouverte
			((MainActivity)activity).sendWidgetUpdate();
			((MainActivity)activity).sendMediumWidgetUpdate();
			
			// Raised after every update attempt, including one that changed no row.
			AppState.historyChanged = true;

			return id;

		}
	    
	 /**
	  * Saving the weight value (insert, or update of the row of the same date)
	  * @param MessageConfirm confirmation message before an update ("" = no confirmation and no toast)
	  * @param context context of the confirmation dialog
	  * @return
	  */		
	public long saveWeighIn(String MessageConfirm, Context context) {
	    		    	
		String exp = "";
		
		try {
			
			try {						
				// For this lookup an unparseable DateSet is used as given. The insert and update
				// paths store "" in that case.
				exp = toDbDate(DateSet);
			} catch (Exception e) {
				exp = DateSet;
			}
									
			int Compteinfos = 0;
								
			// Looks for a row already on this date. If found, its id goes to CurrentId so a
			// confirmed update rewrites that row instead of adding a second one for the day.
			Cursor c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_ID }, WeighInDbHelper.COLUMN_POIDS_DATE + " = ?", new String[] { String.valueOf(exp) }, null, null, null, null);
			Compteinfos = c.getCount();
			if (Compteinfos > 0) {
				c.moveToFirst();
				CurrentId = c.getInt(0);
			} 
			c.close();

			// An empty MessageConfirm both skips the dialog and silences the toast, so new dates
			// insert quietly and existing dates update quietly. The return is the new row id for
			// an insert and 0 on the update path, since confirmUpdate returns 0.
			if (Compteinfos == 0) {
				if (MessageConfirm.length() != 0)
					return insertWeighIn(true);
				else
					return insertWeighIn(false);
			}
			else {
				return confirmUpdate(context, MessageConfirm);
			}
				

		} catch (Exception e) {					
			// -1 means the lookup or the write threw. The text of the exception is shown in a
			// toast.
			Toast.makeText(this.context, "Error Maj Data : " + e.toString(), Toast.LENGTH_LONG).show();
			return -1;
		}

	}
	
	/**
	 * Saving the application settings (weight, size ...)
	 * @param Initialisation true to show a toast with the result
	 * @return
	 */	
	public long saveSettings(boolean Initialisation) {
		
		// Each date is converted on its own. A null, empty or unparseable value leaves its expN at
		// "", and that "" is what gets stored.
		String exp1 = "";
		String exp2 = "";
		String exp3 = "";
		String exp4 = "";
				
        try {							
			exp1 = toDbDate(DateRechercheMinSave);
		} catch (Exception e) {}
        
        try {							
			exp2 = toDbDate(DateRechercheMaxSave);
		} catch (Exception e) {}
        
        try {							
			exp3 = toDbDate(goalDate);
		} catch (Exception e) {}
        
        try {							
			exp4 = toDbDate(DateObjectifStart);
		} catch (Exception e) {}
				
		ContentValues values = new ContentValues();		
		values.put(WeighInDbHelper.COLUMN_SET_UNITMEASUREWEIGHT, weightUnit);
		values.put(WeighInDbHelper.COLUMN_SET_UNITMEASUREHEIGHT, heightUnit);
		values.put(WeighInDbHelper.COLUMN_SET_DETAILGRAPH, graphDetail);	
		values.put(WeighInDbHelper.COLUMN_SET_SEX, sex);
		
		// AppState.sexe is set before the write, even if the write fails.
		AppState.sexe = sex;
		
		values.put(WeighInDbHelper.COLUMN_SET_INITIALWEIGHT_Kg, startWeightKg);	
		values.put(WeighInDbHelper.COLUMN_SET_INITIALWEIGHT_Lb, initialWeightLb);
		values.put(WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Cm, initialHeightCm);	
		values.put(WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Ft, initialHeightFt);
		values.put(WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Pouce, initialHeightInch);	
		values.put(WeighInDbHelper.COLUMN_SET_TARGET_Kg, targetWeightKg);
		values.put(WeighInDbHelper.COLUMN_SET_TARGET_Lb, targetWeightLb);
		values.put(WeighInDbHelper.COLUMN_SET_BACKGROUND, Background);			
		// The theme field is stored in the backgroundgraph column; loadSettings reads it back into
		// theme.
		values.put(WeighInDbHelper.COLUMN_SET_BACKCOLORGRAPH, theme);

		values.put(WeighInDbHelper.COLUMN_SET_SORTDATE, SortDate);
		// The *Save copies are what get persisted, not periodStart/periodEnd. A range changed only
		// in the working fields is not saved.
		values.put(WeighInDbHelper.COLUMN_SET_DATERECHERCHEMIN, exp1);
		values.put(WeighInDbHelper.COLUMN_SET_DATERECHERCHEMAX, exp2);
		values.put(WeighInDbHelper.COLUMN_SET_GRAPHDAY, GraphDay);
		values.put(WeighInDbHelper.COLUMN_SET_STARTPOIDS, StartPoids);
		values.put(WeighInDbHelper.COLUMN_SET_GRAPHTYPE,  GraphType);
		values.put(WeighInDbHelper.COLUMN_SET_DATEOBJECTIVE, exp3);
		values.put(WeighInDbHelper.COLUMN_SET_DATEOBJECTIVESTART, exp4);
		values.put(WeighInDbHelper.COLUMN_SET_AFFNOTE, AffNote);
		values.put(WeighInDbHelper.COLUMN_SET_INITIALDATEFORMAT, dateFormat);
		values.put(WeighInDbHelper.COLUMN_SET_SHOWOBJGRAPH, showObjGraph);
		values.put(WeighInDbHelper.COLUMN_SET_SHOWBMIGRAPH, showBmiGraph);	
		values.put(WeighInDbHelper.COLUMN_SET_SHOWTRENDGRAPH, ShowTrendGraph);
		values.put(WeighInDbHelper.COLUMN_SET_SHOWZOOMGRAPH, ShowZoomGraph);
		values.put(WeighInDbHelper.COLUMN_SET_SHOWVALUEGRAPH, ShowValueGraph);	
		values.put(WeighInDbHelper.COLUMN_SET_SHOWLEGENDGRAPH, ShowLegendGraph);
		values.put(WeighInDbHelper.COLUMN_SET_SHOWPREVISIONGRAPH, ShowPrevisionGraph);
		values.put(WeighInDbHelper.COLUMN_SET_AGE, age);
		
		// ContentValues stores a Boolean as 1 or 0. loadSettings treats only 1 as true, so each
		// flag survives the round trip.
		values.put(WeighInDbHelper.COLUMN_SET_USECALF, UseCalf);
		values.put(WeighInDbHelper.COLUMN_SET_USETHIGH, UseThigh);
		values.put(WeighInDbHelper.COLUMN_SET_USEHIP, UseHip);
		values.put(WeighInDbHelper.COLUMN_SET_USEWAIST, UseWaist);
		values.put(WeighInDbHelper.COLUMN_SET_USECHEST, UseChest);
		values.put(WeighInDbHelper.COLUMN_SET_USEUPPERARM, UseUpperarm);
		values.put(WeighInDbHelper.COLUMN_SET_USEFOREARM, UseForearm);
		values.put(WeighInDbHelper.COLUMN_SET_USEMENSLIBRE, UseMensLibre);
		
		values.put(WeighInDbHelper.COLUMN_SET_AFFMEASUREMENTSDETAILS, AffMeasurementsDetails);
		// pinCode is stored in the info_log column and read back from it by loadSettings.
		values.put(WeighInDbHelper.COLUMN_SET_INFOLOG, pinCode);
		values.put(WeighInDbHelper.COLUMN_SET_INITMAXMOISPREV, InitialMaxMoisPrev);
		values.put(WeighInDbHelper.COLUMN_SET_INITMAXMOISPREV, InitialMaxMoisPrev);
		values.put(WeighInDbHelper.COLUMN_SET_PROGRESSIONBARCOLOR, InitialProgressionBarColor);
		values.put(WeighInDbHelper.COLUMN_SET_SUCCESSBARCOLOR, InitialSuccessBarColor);
		values.put(WeighInDbHelper.COLUMN_SET_LANGUE, InitialLangue);
		
		values.put(WeighInDbHelper.COLUMN_SET_USEMUSCLE, muscleDisplay);
		values.put(WeighInDbHelper.COLUMN_SET_USEBODYWATER, OptionBodyWater);
		values.put(WeighInDbHelper.COLUMN_SET_USEVISCERALFAT, OptionVisceralFat);
		
		try {
										
			// Counting rows decides between insert and update. The update has no where clause,
			// which keeps the table as a single settings row.
			Cursor c1 = database.query(WeighInDbHelper.TABLE_PARAMETRES, new String[] { WeighInDbHelper.COLUMN_SET_UNITMEASUREWEIGHT }, null, null, null, null, null);
			int Compte = c1.getCount();
			c1.close();
			
			long id = 0;
			
			if (Compte == 0)
				id = database.insert(WeighInDbHelper.TABLE_PARAMETRES, null, values);		
			else
				id = database.update(WeighInDbHelper.TABLE_PARAMETRES, values, null, null);
			
			// id is a row id after an insert and a row count after an update. Either way, a value
			// above 0 means something was written.
			if (Initialisation == true)
				if ( id > 0)
					Toast.makeText(this.context, R.string.SaveOK, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(this.context, R.string.SaveKO, Toast.LENGTH_LONG).show();
			

			//Appel aux widgets a partir de l'app ouverte
			
			((MainActivity)activity).sendWidgetUpdate();
			((MainActivity)activity).sendMediumWidgetUpdate();
			
			return id;
			
		} catch (Exception e) {
			// Any exception in the block, from the row count to the widget calls, makes the method
			// return 0 without a toast.
			return 0;
		}
			
	}	    

	/**
	 * Loading the settings (defaults when none are saved)
	 */
	public void loadSettings() {
		
		// Defaults are assigned first, so every field listed has a value when the table is empty
		// or the query fails; a stored row then overwrites them. The height defaults agree: 5 ft 3
		// in = 5 × 30.48 + 3 × 2.54 = 160.02 cm. The weight defaults also match, since 55 kg ×
		// 2.2046 ≈ 121.25 lb.
		weightUnit = 0;
		heightUnit = 0;
		graphDetail = 3;
		sex = 1;
		startWeightKg = 55;
		initialWeightLb = (float) 121.2;
		initialHeightCm = 160;
		initialHeightFt = 5;
		initialHeightInch = 3;
		targetWeightKg = 50;
		targetWeightLb = (float) 100.2;
	    Background = 3;
	    theme = -1;
	    SortDate = 0;	    
	    periodStart = "";
	    periodEnd = "";	
	    DateRechercheMinSave = "";
	    DateRechercheMaxSave = "";
	    GraphDay = 1;
	    StartPoids = 0;
	    DateObjectifStart = "";
	    goalDate = "";
	    AffNote = 0;
	    dateFormat = 0;
	    showObjGraph = 1;
	    showBmiGraph = 1;
	    GraphType = 0;
	    age = 0;
	    AffMeasurementsDetails = 1;
	    Info_New = 0;
	    ShowTrendGraph = 0;
	    ShowZoomGraph = 0;
	    ShowValueGraph = 0;
	    pinCode = 0;
	    InitialMaxMoisPrev = 0;
	    InitialProgressionBarColor = 0;
	    InitialSuccessBarColor = 1;
	    InitialLangue = 0;
	    muscleDisplay = 0;
		OptionBodyWater = 0;
		OptionVisceralFat = 0;
		
	    try {
	    	// The cursor is read by position, so this column order must match the getInt, getFloat
	    	// and getString indices below. A column inserted in the middle shifts every later
	    	// index.
	    	Cursor c = database.query(WeighInDbHelper.TABLE_PARAMETRES, new String[] { WeighInDbHelper.COLUMN_SET_UNITMEASUREWEIGHT, 
	    																		WeighInDbHelper.COLUMN_SET_UNITMEASUREHEIGHT,
	    																		WeighInDbHelper.COLUMN_SET_DETAILGRAPH,
																				WeighInDbHelper.COLUMN_SET_SEX, 
																				WeighInDbHelper.COLUMN_SET_INITIALWEIGHT_Kg, 
																				WeighInDbHelper.COLUMN_SET_INITIALWEIGHT_Lb,
																				WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Cm,																														
																				WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Ft, 
																				WeighInDbHelper.COLUMN_SET_INITIALHEIGHT_Pouce, 
																				WeighInDbHelper.COLUMN_SET_TARGET_Kg, 
																				WeighInDbHelper.COLUMN_SET_TARGET_Lb,																
																				WeighInDbHelper.COLUMN_SET_BACKGROUND,
																				WeighInDbHelper.COLUMN_SET_SORTDATE,
																				WeighInDbHelper.COLUMN_SET_DATERECHERCHEMIN,
																				WeighInDbHelper.COLUMN_SET_DATERECHERCHEMAX,
																				WeighInDbHelper.COLUMN_SET_GRAPHDAY,
																				WeighInDbHelper.COLUMN_SET_STARTPOIDS,
																				WeighInDbHelper.COLUMN_SET_DATEOBJECTIVE,
																				WeighInDbHelper.COLUMN_SET_AFFNOTE,
																				WeighInDbHelper.COLUMN_SET_INITIALDATEFORMAT,
																				WeighInDbHelper.COLUMN_SET_SHOWOBJGRAPH,
																				WeighInDbHelper.COLUMN_SET_SHOWBMIGRAPH,
																				WeighInDbHelper.COLUMN_SET_AGE,
																				WeighInDbHelper.COLUMN_SET_DATEOBJECTIVESTART,
																				WeighInDbHelper.COLUMN_SET_USECALF,
																				WeighInDbHelper.COLUMN_SET_USETHIGH,
																				WeighInDbHelper.COLUMN_SET_USEHIP,
																				WeighInDbHelper.COLUMN_SET_USEWAIST,
																				WeighInDbHelper.COLUMN_SET_USECHEST,
																				WeighInDbHelper.COLUMN_SET_USEUPPERARM,
																				WeighInDbHelper.COLUMN_SET_USEFOREARM,
																				WeighInDbHelper.COLUMN_SET_USEMENSLIBRE,
																				WeighInDbHelper.COLUMN_SET_AFFMEASUREMENTSDETAILS,
																				WeighInDbHelper.COLUMN_SET_INFONEW,
																				WeighInDbHelper.COLUMN_SET_GRAPHTYPE,
																				WeighInDbHelper.COLUMN_SET_SHOWTRENDGRAPH,
																				WeighInDbHelper.COLUMN_SET_SHOWZOOMGRAPH,
																				WeighInDbHelper.COLUMN_SET_SHOWVALUEGRAPH,
																				WeighInDbHelper.COLUMN_SET_SHOWLEGENDGRAPH,
																				WeighInDbHelper.COLUMN_SET_SHOWPREVISIONGRAPH,
																				WeighInDbHelper.COLUMN_SET_INFOLOG,
																				WeighInDbHelper.COLUMN_SET_INITMAXMOISPREV,
																				WeighInDbHelper.COLUMN_SET_PROGRESSIONBARCOLOR,
																				WeighInDbHelper.COLUMN_SET_SUCCESSBARCOLOR,
																				WeighInDbHelper.COLUMN_SET_LANGUE,
																				WeighInDbHelper.COLUMN_SET_USEMUSCLE,
																				WeighInDbHelper.COLUMN_SET_USEBODYWATER,
																				WeighInDbHelper.COLUMN_SET_USEVISCERALFAT,
																				WeighInDbHelper.COLUMN_SET_BACKCOLORGRAPH}, 
																				null, null, null, null, null);
			
	    	Load = (c.getCount() > 0);
	    			
			if (Load == true) {				
				c.moveToFirst();
				weightUnit = c.getInt(0);
				heightUnit = c.getInt(1);
				graphDetail = c.getInt(2);
				// Values above 8 are reset to 0. The highest value the onUpgrade remaps produce is
				// 8.
				if (graphDetail > 8) graphDetail = 0;
				sex = c.getInt(3);			
				// Kept in step with the loaded value; saveSettings does the same when it writes.
				AppState.sexe = sex;
				startWeightKg = c.getFloat(4);
				initialWeightLb =  c.getFloat(5);				
				initialHeightCm = c.getFloat(6);
				initialHeightFt = c.getFloat(7);
				initialHeightInch = c.getFloat(8);
				targetWeightKg = c.getFloat(9);
				targetWeightLb = c.getFloat(10);
				Background = c.getInt(11);
				SortDate = c.getInt(12);
				// Turns stored yyyy-MM-dd back into dd/MM/yyyy. A NULL or empty column gives "".
				periodStart = toDisplayDate(c.getString(13));
				periodEnd = toDisplayDate(c.getString(14));
				GraphDay = c.getInt(15);
				StartPoids = c.getInt(16);
				goalDate = toDisplayDate(c.getString(17));
				AffNote = c.getInt(18);
				dateFormat = c.getInt(19);
				
				// The saved copies start equal to the loaded working range, so saving without
				// editing the range writes the same dates back.
				DateRechercheMinSave = periodStart;
				DateRechercheMaxSave = periodEnd;
				
				showObjGraph = c.getInt(20);
				showBmiGraph = c.getInt(21);
				age = c.getInt(22);
			
				DateObjectifStart = toDisplayDate(c.getString(23));
				
				// Only exactly 1 counts as true; 0 or any other number counts as false.
				if (c.getInt(24) != 1)
					UseCalf = false;
				else
					UseCalf = true; 
				
				if (c.getInt(25) != 1)
					UseThigh = false;
				else
					UseThigh = true; 
				
				if (c.getInt(26) != 1)
					UseHip = false;
				else
					UseHip = true; 
				
				if (c.getInt(27) != 1)
					UseWaist = false;
				else
					UseWaist = true; 
				
				if (c.getInt(28) != 1)
					UseChest = false;
				else
					UseChest = true; 
				
				if (c.getInt(29) != 1)
					UseUpperarm = false;
				else
					UseUpperarm = true; 
								
				if (c.getInt(30) != 1)
					UseForearm = false;
				else
					UseForearm = true;
				
				
				if (c.getInt(31) != 1)
					UseMensLibre = false;
				else
					UseMensLibre = true;
				
				AffMeasurementsDetails = c.getInt(32);
				
				// onUpgrade sets this column to 1 after every upgrade, and markInfoShown writes
				// the field back.
				Info_New = c.getInt(33);
				
				GraphType = c.getInt(34);
				
				ShowTrendGraph = c.getInt(35);
				
				ShowZoomGraph = c.getInt(36);
				
				ShowValueGraph = c.getInt(37);
				
				ShowLegendGraph = c.getInt(38);
				
				ShowPrevisionGraph = c.getInt(39);
				
				pinCode = c.getInt(40);
				
				InitialMaxMoisPrev = c.getInt(41);
				
				InitialProgressionBarColor = c.getInt(42);
				
				InitialSuccessBarColor = c.getInt(43);
				
				InitialLangue = c.getInt(44);
				
				muscleDisplay = c.getInt(45);
				OptionBodyWater = c.getInt(46);
				OptionVisceralFat = c.getInt(47);
				
				// Read from the backgroundgraph column, which saveSettings fills from theme and
				// which onUpgrade and onCreate default to -1.
				theme = c.getInt(48);
											
				// Application du changement de langue deja choisi
				applyLanguage();
				
			}
			c.close();
	    } catch (Exception e) {
			 // A toast reports the failure. Fields assigned before the error keep their loaded
			 // values; the rest keep the defaults set above.
			 Toast.makeText(this.context, "Error GetSettings : " + e.toString(), Toast.LENGTH_LONG).show();
		}
																		
	}
	
	/**
	 * Loading weight (kg or lb) according to the date passed in parameter or objective start date
	 * @param date date to look up ("" = objective start date, with the initial weight as fallback)
	 * @return
	 */
	public float getWeight(String date) {
		Cursor c;
		float initialWeight;
		float vPoids1;
				
		try {
			// weightUnit 0 reads the kg column and any other value the lb column; the same
			// rule holds in every query below.
			if (weightUnit == 0) {
				// buildDateClause(false, date, true) asks for an exact day: date itself when
				// given, otherwise the objective start date. When neither is set, no filter is
				// applied at all.
				c = database.query(WeighInDbHelper.TABLE_POIDS,
						new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, WeighInDbHelper.COLUMN_POIDS_KG},
						buildDateClause(false, date, true), null, null, null, null);
				initialWeight = startWeightKg;
				
			} else {
				c = database.query(WeighInDbHelper.TABLE_POIDS,
						new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, WeighInDbHelper.COLUMN_POIDS_LB},
						buildDateClause(false, date, true), null, null, null, null);
				initialWeight = initialWeightLb;
			}
			// moveToFirst comes before the count test. With zero rows the else branch never reads
			// the cursor.
			c.moveToFirst();
			if (c.getCount() > 0) {	
				vPoids1 = c.getFloat(1);
				// With an empty date, a stored weight below 1 falls back to the initial weight
				// from settings. A given date that has no row returns 0 instead. For example, date
				// "" with no row on the objective start day gives startWeightKg, 55 by default in
				// kg mode.
				if ((vPoids1 < 1) && (date.length() == 0))
					vPoids1 = initialWeight;
				c.close();
			} else {
				vPoids1 = 0;
				c.close();
			}
			
			// Repeats the fallback so it also covers the no-row case, which the else branch left
			// at 0.
			if ((vPoids1 < 1) && (date.length() == 0))
				vPoids1 = initialWeight;

			return vPoids1;
		} catch (Exception e) {
			return 0;
		}
		
	}
	
	/**
	 * Loading the average weight from the objective start date
	 * @param ignoreObjectiveStart true to ignore the objective start date
	 * @return
	 */	
	public float getAverageWeight(boolean ignoreObjectiveStart) {
		Cursor c;
		
		float vPoids;
		
		vPoids = 0;
		
		try {
			// avg() runs over rows from the objective start date, or over all rows when ignoreObjectiveStart is
			// true or no start date is set.
			if (weightUnit == 0)
				c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { "avg(" + WeighInDbHelper.COLUMN_POIDS_KG +  ")" }, buildDateClause(ignoreObjectiveStart, "", false), null, null, null, null);
			else
				c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { "avg(" + WeighInDbHelper.COLUMN_POIDS_LB +  ")" }, buildDateClause(ignoreObjectiveStart, "", false), null, null, null, null);
			
			// avg() over zero matching rows still returns one row, holding NULL. A successful
			// query therefore takes the first branch.
			c.moveToFirst();
			int Compte = c.getCount();
			if (Compte > 0)
			{
				vPoids = c.getFloat(0);
				
				c.close();
			} else {
				vPoids = 0;
			}
		} catch (Exception e) {
			vPoids = 0;
		}
		return vPoids;
	}		
	
	
	/**
	 * Saving the new-information display flag
	 */
	public void markInfoShown() {
		// Writes the current Info_New to every settings row. Callers set Info_New first, because
		// this method does not change it.
		ContentValues values = new ContentValues();
		values.put(WeighInDbHelper.COLUMN_SET_INFONEW, Info_New);
		database.update(WeighInDbHelper.TABLE_PARAMETRES, values, null, null);
	}

	public float getLatestWeight() {
		try {
			// max(date_poids) finds the newest day because dates are stored as yyyy-MM-dd text.
			// With no weigh-ins it is NULL and becomes "", which matches no row, so the method
			// returns 0.
			Cursor m = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { "max(" + WeighInDbHelper.COLUMN_POIDS_DATE + ")" }, null, null, null, null, null);
			m.moveToFirst();
			String d = m.getString(0);
			if (d == null) d = "";
			m.close();

			Cursor c;
			if (weightUnit == 0)
				c = database.query(WeighInDbHelper.TABLE_POIDS,
						new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, WeighInDbHelper.COLUMN_POIDS_KG },
						WeighInDbHelper.COLUMN_POIDS_DATE + " = '" + d + "'", null, null, null, null);
			else
				c = database.query(WeighInDbHelper.TABLE_POIDS,
						new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, WeighInDbHelper.COLUMN_POIDS_LB },
						WeighInDbHelper.COLUMN_POIDS_DATE + " = '" + d + "'", null, null, null, null);
			// If several rows share the newest date, the first one returned supplies the value.
			c.moveToFirst();
			if (c.getCount() > 0) {
				float v = c.getFloat(1);
				c.close();
				return v;
			}
			c.close();
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns the stored yyyy-MM-dd form, not dd/MM/yyyy. An empty table or a failed query gives
	 * "".
	 */
	public String getLatestDate() {
		try {
			Cursor m = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { "max(" + WeighInDbHelper.COLUMN_POIDS_DATE + ")" }, null, null, null, null, null);
			m.moveToFirst();
			String d = m.getString(0);
			if (d == null) d = "";
			m.close();
			return d;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The objective start date takes precedence over the data: when set, it is converted and
	 * returned even if no weigh-in exists that early. Otherwise the earliest stored date is
	 * returned. Both paths give yyyy-MM-dd. A start date that does not parse gives "" rather than
	 * the earliest date.
	 */
	public String getFirstDate() {
		if (DateObjectifStart != null && DateObjectifStart.length() > 0) {
			try {
				return toDbDate(DateObjectifStart);
			} catch (ParseException e) {
				return "";
			}
		}
		try {
			Cursor m = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { "min(" + WeighInDbHelper.COLUMN_POIDS_DATE + ")" }, null, null, null, null, null);
			m.moveToFirst();
			if (m.getCount() > 0) {
				String d = m.getString(0);
				m.close();
				return (d == null ? "" : d);
			}
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	public float getLatestBodyFat() {
		try {
			// The subquery picks the newest date, and the body_fat of the first row on that date
			// is returned. An empty table or an error gives 0.
			Cursor c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { WeighInDbHelper.COLUMN_POIDS_BODYFAT },
					WeighInDbHelper.COLUMN_POIDS_DATE + " = (select max(" + WeighInDbHelper.COLUMN_POIDS_DATE + ") from " + WeighInDbHelper.TABLE_POIDS + ")",
					null, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				float v = c.getFloat(0);
				c.close();
				return v;
			}
			c.close();
		} catch (Exception e) {}
		return 0;
	}

	public Cursor queryWaistHip() {
		try {
			// Picks the newest date whose row has both waist and hip set. The caller gets an open
			// cursor on that row and must close it; null comes back when there is no such row or
			// the query fails.
			Cursor c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { WeighInDbHelper.COLUMN_POIDS_DATE + ", " + WeighInDbHelper.COLUMN_POIDS_WAIST + ", " + WeighInDbHelper.COLUMN_POIDS_HIP },
					WeighInDbHelper.COLUMN_POIDS_DATE + " = (select max(" + WeighInDbHelper.COLUMN_POIDS_DATE + ") from " + WeighInDbHelper.TABLE_POIDS + " where (" + WeighInDbHelper.COLUMN_POIDS_WAIST + " is not null and " + WeighInDbHelper.COLUMN_POIDS_HIP + " is not null) and (" + WeighInDbHelper.COLUMN_POIDS_WAIST + " <> '' and " + WeighInDbHelper.COLUMN_POIDS_HIP + " <> '') )",
					null, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) return c;
			c.close();
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Loading the measurements of the weigh-in at DateSet
	 * @return
	 */
	public long loadMeasurements() {
		Cursor c;
		String exp = "";
				
		try {
			try {						
				// An unparseable DateSet is used as given for the lookup.
				exp = toDbDate(DateSet);
			} catch (Exception e) {
				exp = DateSet;
			}
			
			c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { WeighInDbHelper.COLUMN_POIDS_CALF, WeighInDbHelper.COLUMN_POIDS_THIGH, WeighInDbHelper.COLUMN_POIDS_HIP, WeighInDbHelper.COLUMN_POIDS_WAIST, WeighInDbHelper.COLUMN_POIDS_CHEST, WeighInDbHelper.COLUMN_POIDS_UPPERARM, WeighInDbHelper.COLUMN_POIDS_FOREARM, WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE, WeighInDbHelper.COLUMN_POIDS_MUSCLEKG, WeighInDbHelper.COLUMN_POIDS_MUSCLELB, WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT, WeighInDbHelper.COLUMN_POIDS_BODYWATER, WeighInDbHelper.COLUMN_POIDS_VISCERALFAT},
						WeighInDbHelper.COLUMN_POIDS_DATE + " = ?", new String[] { String.valueOf(exp) }, null, null, null, null);
			// moveToFirst returns false when no row has this date. Each getFloat below then
			// throws, and its own catch sets that field to 0, so a missing weigh-in leaves all
			// thirteen fields at 0 and still returns 0.
			c.moveToFirst();
			
			try {
				calf = c.getFloat(0);
			} catch (Exception e) {
				calf = 0;
			}	
			
			try {
				thigh = c.getFloat(1);
			} catch (Exception e) {
				thigh = 0;
			}
			
			try {
				hip = c.getFloat(2);
			} catch (Exception e) {
				hip = 0;
			}
			
			try {
				me_waist = c.getFloat(3);
			} catch (Exception e) {
				me_waist = 0;
			}
			
			try {
				chest = c.getFloat(4);
			} catch (Exception e) {
				chest = 0;
			}	
			
			try {
				upperarm = c.getFloat(5);
			} catch (Exception e) {
				upperarm = 0;
			}
			
			try {
				forearm = c.getFloat(6);
			} catch (Exception e) {
				forearm = 0;
			}
			
			try {
				mens_libre = c.getFloat(7);
			} catch (Exception e) {
				mens_libre = 0;
			}
			
			try {
				muscleKg = c.getFloat(8);
			} catch (Exception e) {
				muscleKg = 0;
			}
			
			try {
				muscleLb = c.getFloat(9);
			} catch (Exception e) {
				muscleLb = 0;
			}
			
			try {
				musclePercent = c.getFloat(10);
			} catch (Exception e) {
				musclePercent = 0;
			}
			
			try {
				bodyWater = c.getFloat(11);
			} catch (Exception e) {
				bodyWater = 0;
			}
			
			try {
				visceralFat = c.getFloat(12);
			} catch (Exception e) {
				visceralFat = 0;
			}
			c.close();

			return 0;
			
		} catch (Exception e) {	
			// -1 only when the query itself throws; per-column failures are absorbed above.
			return -1;
		}
		
	}
	
	/**
	 * Change of a measurement between its first and its last value
	 * @param ignoreObjectiveStart true to ignore the objective start date
	 * @param measureIndex index of the measurement column (0 = calf ... 7 = free measurement)
	 * @return
	 */
	public float getMeasurementDelta(boolean ignoreObjectiveStart, int measureIndex) {
		String ColName = "";
		float scale_new = 0;
		float scale_old = 0;
						
		try {
			Cursor c1;
			Cursor c2;
									
			// Uses the same lower bound as the averages: the objective start date unless
			// ignoreObjectiveStart is true, otherwise no bound.
			String dateClause = buildDateClause(ignoreObjectiveStart, "", false);
			String clauseAnd = dateClause != null ? " and " + dateClause : "";
			
			// An index outside 0 to 7 falls back to calf.
			switch( measureIndex ) {
				case 0:
					ColName = WeighInDbHelper.COLUMN_POIDS_CALF;
					break;
				case 1:
					ColName = WeighInDbHelper.COLUMN_POIDS_THIGH;
					break;
				case 2:
					ColName = WeighInDbHelper.COLUMN_POIDS_HIP;
					break;
				case 3:
					ColName = WeighInDbHelper.COLUMN_POIDS_WAIST;
					break;
				case 4:
					ColName = WeighInDbHelper.COLUMN_POIDS_CHEST;
					break;
				case 5:
					ColName = WeighInDbHelper.COLUMN_POIDS_UPPERARM;
					break;
				case 6:
					ColName = WeighInDbHelper.COLUMN_POIDS_FOREARM;
					break;
				case 7:
					ColName = WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE;
					break;
				default:
					ColName = WeighInDbHelper.COLUMN_POIDS_CALF;
			}
			
			// scale_old
			c1 = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { ColName }, "(" + WeighInDbHelper.COLUMN_POIDS_DATE + " = (select min(" + WeighInDbHelper.COLUMN_POIDS_DATE + ") from " + WeighInDbHelper.TABLE_POIDS + " where (" + ColName + " is not null)" + clauseAnd + "))", null, null, null, null);
	    	// scale_new
			c2 = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { ColName }, "(" + WeighInDbHelper.COLUMN_POIDS_DATE + " = (select max(" + WeighInDbHelper.COLUMN_POIDS_DATE + ") from " + WeighInDbHelper.TABLE_POIDS + " where (" + ColName + " is not null)" + clauseAnd + "))", null, null, null, null);
	
			// c1 holds the value on the earliest date where this measurement is not NULL, and c2
			// the value on the latest such date, both within the date bound. The savers store zero
			// or negative entries as NULL, so those entries never become an endpoint.
			c1.moveToFirst();
			c2.moveToFirst();
			
			// The two endpoints are also left in the static fields of ScaleValues.
			ScaleValues.startValue = 0;
			
			ScaleValues.endValue = 0;
			
			int Compte = c1.getCount();
			if (Compte > 0)
			{
				ScaleValues.startValue = c1.getFloat(0);
			} 
			
			Compte = c2.getCount();
			if (Compte > 0)
			{					
				ScaleValues.endValue = c2.getFloat(0);
			} 
			
			// When one end is missing or below 1, it takes the other end's value, making the
			// change 0. For example, first 92 and last 88 give -4; a missing first and a last of
			// 88 give 88 - 88 = 0.
			if (ScaleValues.startValue < 1) ScaleValues.startValue = ScaleValues.endValue;
			if (ScaleValues.endValue < 1) ScaleValues.endValue = ScaleValues.startValue;
			
			scale_old = ScaleValues.startValue;
	    	scale_new = ScaleValues.endValue;
			c1.close();
			c2.close();
					
			// A positive result means the measurement grew, and a negative one means it shrank.
			return (scale_new - scale_old);
		    
		} catch (Exception e) {					
			return 0;
		}
	}	
	
	/**
	 * Number of weigh-ins from the objective start date, or of all rows when ignoreObjectiveStart is true
	 * or no start date is set; 0 on error.
	 */
	public Integer countRecords(boolean ignoreObjectiveStart) {
		Cursor c;
		try {
			// count(*) returns one row even when nothing matches, so the result is 0 rather than
			// an empty cursor. Errors also give 0.
			c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { "count(*)" },
					buildDateClause(ignoreObjectiveStart, "", false), null, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Integer n = c.getInt(0);
				c.close();
				return n;
			}
		} catch (Exception e) {}
		return 0;
	}

	/**
	 * Minimum weight (kg or lb) from the objective start date
	 * @param ignoreObjectiveStart true to ignore the objective start date
	 * @return
	 */
	public Cursor queryMinWeight(boolean ignoreObjectiveStart) {
		Cursor c;
	 	// A null clause becomes "", which sends the query down the unfiltered branch.
	 	String range = buildDateClause(ignoreObjectiveStart, "", false);
	    if (range == null) range = "";
		
		try {
			if (weightUnit == 0) {
				// date_poids is selected beside min(). In SQLite a bare column next to a single
				// min() or max() takes its value from the row holding that extreme, so column 0 is
				// the date of the lowest weight and column 1 the weight. The cursor is returned
				// open on that row, and the caller closes it.
				if (range.length() <= 0)
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "min(" + WeighInDbHelper.COLUMN_POIDS_KG + ")" }, null, null, null, null, null);
				else {
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "min(" + WeighInDbHelper.COLUMN_POIDS_KG + ")" }, range, null, null, null, null);
				}
			} else {
				if (range.length() <= 0) {
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "min(" + WeighInDbHelper.COLUMN_POIDS_LB + ")" }, null, null, null, null, null);
				}
				else {
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "min(" + WeighInDbHelper.COLUMN_POIDS_LB + ")" }, range, null, null, null, null);
				}
			}
			
			c.moveToFirst();				
			return c;
			
		} catch (Exception e) {					
			return null;
		}
	}
	
	/**
	 * Maximum weight (kg or lb) from the objective start date
	 * @param ignoreObjectiveStart true to ignore the objective start date
	 * @return
	 */
	public Cursor queryMaxWeight(boolean ignoreObjectiveStart) {
		Cursor c;
		String range = buildDateClause(ignoreObjectiveStart, "", false);
	    if (range == null) range = "";
    		
		try {
		        	
			// Mirrors queryMinWeight with max(), so column 0 is the date of the highest weight in
			// the chosen unit.
			if (weightUnit == 0) {
				if (range.length() <= 0)
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "max(" + WeighInDbHelper.COLUMN_POIDS_KG + ")" }, null, null, null, null, null);
				else {
					// As in queryMinWeight, date_poids comes from the row that holds the maximum.
					c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, "max(" + WeighInDbHelper.COLUMN_POIDS_KG + ")" }, range, null, null, null, null);
				}
			} else {
		        if (range.length() <= 0)
		        	c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE,  "max(" + WeighInDbHelper.COLUMN_POIDS_LB + ")" }, null, null, null, null, null);
		        else {		            
		        	c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE, "max(" + WeighInDbHelper.COLUMN_POIDS_LB + ")" }, range, null, null, null, null);
				}
			}
			
			c.moveToFirst();			
			
			return c;			
			
		} catch (Exception e) {					
			return null;
		}
	}	
	

	/**
	 * Loading the weigh-in at DateSet
	 */
    public long loadWeighIn() {
		// Fills weightKg, weightLb, note and bodyFat from the row at DateSet and returns 0.
		// Returns -1 when no row matches or on error, leaving those fields as they were.
		String exp = "";
		
		try {
			try {						
				exp = toDbDate(DateSet);
			} catch (Exception e) {
				exp = DateSet;
			}

			// The four names are joined into one projection element. The SELECT text still lists
			// them as separate columns, read back by index 0 to 3.
			Cursor c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { WeighInDbHelper.COLUMN_POIDS_KG + ", " + WeighInDbHelper.COLUMN_POIDS_LB + ", " + WeighInDbHelper.COLUMN_POIDS_NOTE + ", " + WeighInDbHelper.COLUMN_POIDS_BODYFAT },
					WeighInDbHelper.COLUMN_POIDS_DATE + " = ?", new String[] { String.valueOf(exp) }, null, null, null, null);
			c.moveToFirst();
			int Compte = c.getCount();

			if (Compte > 0) {
				c.moveToFirst();
				weightKg = c.getFloat(0);
				weightLb = c.getFloat(1);
				note = c.getString(2);
				bodyFat = c.getFloat(3);
				c.close();
				return 0;
			} else {
				c.close();
				return -1;
			}

		} catch (Exception e) {	
			return -1;
		}    
	}   
    
    /**
     * Delete the weigh-in at DateDelete
     *
     */
    public long deleteWeighIn() {
	    
     	long j = 0;

     	String exp = "";

     	try {						
     		// DateDelete is dd/MM/yyyy. If it does not parse, exp stays "" and the delete matches
     		// only rows stored with an empty date.
     		exp = toDbDate(DateDelete);
     	} catch (Exception e) {}
     	
     	// Removes every row on that date. j is the count removed, and it chooses the toast shown.
     	j = database.delete(WeighInDbHelper.TABLE_POIDS, WeighInDbHelper.COLUMN_POIDS_DATE + " = '" + exp + "'", null);
     	

     	if (j > 0)
     			Toast.makeText(this.context, R.string.DeleteOK, Toast.LENGTH_LONG).show();
     	else
     			Toast.makeText(this.context, R.string.DeleteKO, Toast.LENGTH_LONG).show();

     	//Appel aux widgets a partir de l'app ouverte
     	((MainActivity)this.activity).sendWidgetUpdate();
     	((MainActivity)this.activity).sendMediumWidgetUpdate();

     	return j;

    } 
    

    /**
	 * 3 derniers mois
	 */
	public Cursor queryTwoMonths() {
  	Cursor c;

  	String exp = "";
  	try {
  	if (weightUnit == 0) {
			// Column order shared by all the query* cursors: date, weight in the chosen unit,
			// note, weekday as jours ('0' = Sunday to '6' = Saturday), body_fat, and muscle weight
			// under the alias poids_muscle in either unit. Then come muscle %, body water,
			// visceral fat, and the text from maColonne.nomsMensurations. Readers rely on
			// these positions, so keep every variant aligned.
			exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
  		// date('now','start of month','-2 month') is the first day of the month two months back,
  		// computed in UTC because SQLite's 'now' is UTC. With now in month 5, the bound is day 01
  		// of month 3, so months 3, 4 and 5 are included. The '0 day' modifier changes nothing.
  		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of month','-2 month','0 day')", null, null, null, "date_poids ASC");
  	}
  	else {
  		exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;			
  		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of month','-2 month','0 day')", null, null, null, "date_poids ASC");
  	}
				
  	// Each query* method returns its cursor already on the first row and open, for the caller to
  	// close. null means the query threw.
  	c.moveToFirst();
  	return c;
  	} catch (Exception e) {
  		e.printStackTrace();
  		return null;
  	}

	}

	/**
	 * Last month
	 */
	public Cursor queryLastMonth() {
  	Cursor c;

  	String exp = "";
  	try {
  	if (weightUnit == 0) {
			exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
  		// The bound is day 01 of the previous month: with now in month 5, rows from month 4 onward
  		// are returned.
  		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of month','-1 month','0 day')", null, null, null, "date_poids ASC");
  	}
  	else {
  		exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;			
  		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of month','-1 month','0 day')", null, null, null, "date_poids ASC");
  	}
				
  	c.moveToFirst();
  	return c;
  	} catch (Exception e) {
  		e.printStackTrace();
  		return null;
  	}

	}

	
	/**
	 * 30 last days
	 */
	public Cursor queryLast30Days() {
		Cursor c;

		String exp = "";
		try {
		if (weightUnit == 0) {
			exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
			// The bound is midnight 30 days before today, and '0 month' has no effect. Comparing
			// the stored text with date() output works because both use yyyy-MM-dd.
			c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of day','0 month','-30 day')", null, null, null, "date_poids ASC");
		}
		else {
			exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;			
			c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "date_poids >= date('now','start of day','0 month','-30 day')", null, null, null, "date_poids ASC");
		}

		c.moveToFirst();
		return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	// All data within the search range
		public Cursor queryAll() {
    	Cursor c;
    	
    	try {
    	// false: the filter is the whole selection, and "" when no range is set returns every row
    	// in date order.
    	String Range = buildRangeFilter(false);
    	
    	String exp = "";
    	if (weightUnit == 0) {
				exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, Range, null, null, null, "date_poids ASC");
    	}
    	else {
    		exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;			
    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, Range, null, null, null, "date_poids ASC");
    	}
	    					
    	c.moveToFirst();
    	return c;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
            	            	
      }
	
		// Data from the objective start date
		public Cursor queryFromStartDate() {
    	Cursor c;

    	try {
    	// apply range only when an objective start date is set; without it, show all data
    	String Range = (DateObjectifStart != null && DateObjectifStart.length() > 0) ? buildFromFilter(DateObjectifStart) : "";

    	String exp = "";
    	if (weightUnit == 0) {
				exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
    		// With no objective start date, Range is "" and every weigh-in is returned. Otherwise
    		// only rows on or after that date are returned.
    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, Range, null, null, null, "date_poids ASC");
    	}
    	else {
    		exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;		
    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, Range, null, null, null, "date_poids ASC");
    	}
				
    	c.moveToFirst();
    	return c;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}

      }
		
		// Weigh-ins on the chosen day of the week, within the search range
		public Cursor queryByWeekday() {
	    	Cursor c;

	    	try {
	    	String Range = buildRangeFilter(true);
			

	    	String exp = "";
	    	if (weightUnit == 0) {
					exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
	    		// strftime('%w') gives '0' for Sunday through '6' for Saturday, so GraphDay must
	    		// be 0 to 6; the default 1 keeps Mondays. Range arrives with its own leading " and
	    		// ", or as "".
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '" + Integer.toString(GraphDay) + "')" + Range, null, null, null, "date_poids ASC");
	    	}
	    	else {
	    		exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;	    		
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '" + Integer.toString(GraphDay) + "')" + Range, null, null, null, "date_poids ASC");
	    	}
		    					
	    	c.moveToFirst();
	    	return c;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return null;
	    	}

	      }
		
		public Cursor queryFirstOfMonth() {
			Cursor c;

			String exp = "";
			try {
			if (weightUnit == 0) {
				exp = "date_poids, poids_kg, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
				// strftime('%d') yields a two-digit day, so the '01' test selects weigh-ins on the
				// first of a month. No range filter applies to this cursor.
				c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%d'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '01') or (strftime('%d'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '1')", null, null, null, "date_poids ASC");
			}
			else {
				exp = "date_poids, poids_lb, note, strftime('%w',date_poids) jours, body_fat, " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " poids_muscle, " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + maColonne.nomsMensurations;
				c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%d'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '01') or (strftime('%d'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") = '1')", null, null, null, "date_poids ASC");
			}

			c.moveToFirst();
			return c;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		// Monthly averages
		public Cursor queryMonthlyAverages() {
	    	Cursor c;

			String exp = "";
			try {
			if (weightUnit == 0) {
					// Uses a different column layout from the detail cursors: month, year, average
					// weight, jours, then averages of body fat, muscle, muscle %, body water and
					// visceral fat, then the nomsMensurations text. Rows are grouped by month and
					// year over all data, with no range.
					exp = "strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), avg(" + WeighInDbHelper.COLUMN_POIDS_KG + "), strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") jours, avg(body_fat), avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + ") poids_muscle, avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ") poids_muscle_percent, avg(" + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ") body_water, avg(" + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + ") visceral_fat" + maColonne.nomsMensurations;
	    		// avg() ignores NULL, and the savers store zero entries as NULL, so they do not
	    		// pull an average down. For example, body fat 20, NULL and 22 average to 21, not
	    		// 14.
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, null, null, "strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + ")", null, "date_poids ASC");
	    	}
	    	else {
	    		exp = "strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), avg(" + WeighInDbHelper.COLUMN_POIDS_LB + "), strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") jours, avg(body_fat), avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + ") poids_muscle, avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ") poids_muscle_percent, avg(" + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ") body_water, avg(" + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + ") visceral_fat" + maColonne.nomsMensurations;	    		
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, null, null, "strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + ")", null, "date_poids ASC");
	    	}
		    					
	    	c.moveToFirst();
	    	return c;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

	      }
		
		// Weekly averages within the search range (week 00 excluded)
		public Cursor queryWeeklyAverages() {
	    	Cursor c;
	    	
	    	try {
	    	String Range = buildRangeFilter(true);
	    	
	    	String exp = "";
	    	if (weightUnit == 0) {
					// %W numbers weeks with Monday as the first day, and days before a year's
					// first Monday fall in week 00, which the where clause drops. The extra mois
					// column shifts every later column by one compared with the monthly cursor.
					exp = "strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), avg(" + WeighInDbHelper.COLUMN_POIDS_KG + "), strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") jours, strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") mois, avg(body_fat), avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + ") poids_muscle, avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ") poids_muscle_percent, avg(" + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ") body_water, avg(" + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + ") visceral_fat" + maColonne.nomsMensurations;
	    		// Grouping by both week and year keeps the same week number from two different
	    		// years apart.
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") > '00')" + Range, null, "strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + ")", null, "date_poids ASC");
	    	}
	    	else {
	    		exp = "strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), avg(" + WeighInDbHelper.COLUMN_POIDS_LB + "), strftime('%w'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") jours, strftime('%m'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") mois, avg(body_fat), avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + ") poids_muscle, avg(" + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ") poids_muscle_percent, avg(" + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ") body_water, avg(" + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + ") visceral_fat" + maColonne.nomsMensurations;	    		
	    		c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { exp}, "(strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + ") > '00')" + Range, null, "strftime('%W'," + WeighInDbHelper.COLUMN_POIDS_DATE + "), strftime('%Y'," + WeighInDbHelper.COLUMN_POIDS_DATE + ")", null, "date_poids ASC");
	    	}
		    					
	    	c.moveToFirst();
	    	return c;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return null;
	    	}
	            	            	
	      }

		
		
		// All weigh-ins with every column, empty strings for missing values
		public Cursor queryAllDetails() {
    	Cursor c;
    	
    	try {
    	// The CASE expressions turn NULL into '' under the original column names, so readers get
    	// empty strings rather than nulls. Columns come in this order: date, kg, lb, body fat,
    	// muscle kg, muscle lb, muscle %, water, visceral fat, note, then the eight measurements.
    	c = database.query(WeighInDbHelper.TABLE_POIDS, new String[] { WeighInDbHelper.COLUMN_POIDS_DATE + ", " + WeighInDbHelper.COLUMN_POIDS_KG + ", " + WeighInDbHelper.COLUMN_POIDS_LB + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_BODYFAT + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_BODYFAT + " end " + WeighInDbHelper.COLUMN_POIDS_BODYFAT + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + " end " + WeighInDbHelper.COLUMN_POIDS_MUSCLEKG + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + " end " + WeighInDbHelper.COLUMN_POIDS_MUSCLELB + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + " end " + WeighInDbHelper.COLUMN_POIDS_MUSCLESPERCENT + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + " end " + WeighInDbHelper.COLUMN_POIDS_BODYWATER + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + " end " + WeighInDbHelper.COLUMN_POIDS_VISCERALFAT + ", " +
    																	   WeighInDbHelper.COLUMN_POIDS_NOTE + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_CALF + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_CALF + " end " + WeighInDbHelper.COLUMN_POIDS_CALF + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_THIGH + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_THIGH + " end " + WeighInDbHelper.COLUMN_POIDS_THIGH + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_HIP + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_HIP + " end " + WeighInDbHelper.COLUMN_POIDS_HIP + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_WAIST + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_WAIST + " end " + WeighInDbHelper.COLUMN_POIDS_WAIST + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_CHEST + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_CHEST + " end " + WeighInDbHelper.COLUMN_POIDS_CHEST + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_UPPERARM + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_UPPERARM + " end " + WeighInDbHelper.COLUMN_POIDS_UPPERARM + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_FOREARM + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_FOREARM + " end " + WeighInDbHelper.COLUMN_POIDS_FOREARM + ", " +
    																	   "case when " + WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE + " is null then '' else " + WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE + " end " + WeighInDbHelper.COLUMN_POIDS_MENS_LIBRE}, 
    																	   null, null, null, null, WeighInDbHelper.COLUMN_POIDS_DATE + " ASC");
	    					
    	c.moveToFirst();
    	
    	return c;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    				
       }

		/**
		 * Performs the same date conversion and lookup as saveWeighIn but leaves CurrentId
		 * untouched. A failing query is not caught here.
		 */
		public boolean existsForDate() {
			String exp;
			try {
				exp = toDbDate(DateSet);
			} catch (Exception e) {
				exp = DateSet;
			}
			Cursor c = database.query(WeighInDbHelper.TABLE_POIDS,
					new String[] { WeighInDbHelper.COLUMN_POIDS_ID },
					WeighInDbHelper.COLUMN_POIDS_DATE + " = ?", new String[] { String.valueOf(exp) }, null, null, null, null);
			int count = c.getCount();
			c.close();
			// More than one row on the date still counts as a single true.
			return count > 0;
		}
		
		
} // End of the class WeighInDatabase
