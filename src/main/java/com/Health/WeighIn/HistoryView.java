/*
 * Drives the weigh-in history screen of MainActivity. The chart spinner picks one of nine database
 * queries, a worker thread turns the cursor rows into maps of display strings, and a
 * HistoryListAdapter built from those maps is attached to the ListView back on the UI thread. The
 * same object backs up all records to a semicolon-separated file on external storage, restores
 * records from that file, writes the rows now shown as an HTML table, and builds the labelled
 * progress figures of the summary list. Work runs on plain threads that post back through handler:
 * the loading flag guards list rebuilds, and the busy flag guards the three file operations, which
 * share exportBuffer, resultCount and progressDialog and replace them when they start. Spinner
 * positions 0 to 8, fixed by the entry order in setupGraphSpinner, choose the query, the cursor
 * column layout, the report title and whether notes appear.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * La classe HistoryView est utilisée pour afficher la vue History.
 *
 */

public class HistoryView {

	/**
	 * Host screen. Every database, formatting and conversion call in this class goes through it
	 * cast to MainActivity, so the constructor and every method expect a MainActivity here; any
	 * other Activity fails at the first cast.
	 */
	private Activity activity;
	/**
	 * True from reload until refreshList attaches the new adapter. reload and the spinner
	 * listener do nothing meanwhile.
	 */
	private boolean loading = false;

	// historique des saisies
	public ListView historyList; 
	/**
	 * Static, so the adapter built last by buildHistoryRows is shared by every HistoryView.
	 * refreshList attaches it to the list, and buildHtmlTable reads its rows to write the HTML
	 * report, so the report always mirrors the rows of the last completed build.
	 */
	static HistoryListAdapter historyAdapter;   // Adapter qui gère la liste 'historyList'
	/**
	 * Created without a looper argument, so it posts to the thread that constructs this object.
	 * The worker threads in reload, startBackup, startRestore and startHtmlExport post their UI
	 * tasks through it, which relies on construction happening on the UI thread.
	 */
	final Handler handler = new Handler();
	/**
	 * One dialog field for all four background jobs. Each start method replaces it before starting
	 * its thread, and that thread dismisses whatever the field holds when it ends, so the loading
	 * flag and busy flag are what keep two jobs from sharing it.
	 */
	private ProgressDialog progressDialog; 

	/**
	 * Starts at -1 in the constructor and is then set by both the click listener and the selection
	 * listener of historyList, so it holds the row last touched or focused.
	 */
	public Integer selectedIndex;     // Index de l'élément sélectionné de la liste

	/**
	 * The application context taken from MainActivity.appContext. It builds the spinner adapter
	 * and the HistoryListAdapter, and is the context handed to FileProvider.getUriForFile when a
	 * backup or report is shared.
	 */
	private Context context;
	
	// Sélection du graphique sur la page historique
	public Spinner chartSpinner;
	/**
	 * Shown by spinnerSelectionListener only for positions 4, 7 and 8, the views whose query
	 * depends on chosen dates; hidden (GONE) for every other position.
	 */
	private Button dateButton;

	// Objet Cursor de balayage
	private Cursor cursor;

	// condition d'exclusion de plusieurs clicks pendant l'exécution d'une opération de backup, import 
	// ou export html
	private boolean busy = false; 

	// Objet StringBuffer permettant d'exporter la base ou composer du texte html
	private StringBuffer exportBuffer; 

	// Résultat de l'opération de save du backup (nombre de lignes traités) ou du import (nombre de lignes lues)
	private int resultCount; 

	// variables pour le backup et le export html 
	private String backupPath;
	/**
	 * Path relative to the external storage root, starting with "/WeighIn/". exportHtml sets it
	 * before writing and reads it again when the share button is pressed, to find the file it just
	 * wrote.
	 */
	private String htmlPath;

	// dernière position de l'historique
	public int lastPosition = -1;

	// ouvre le choix des dates
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		// The date range is chosen by MainActivity.chooseDates; this view only routes the tap
		// there.
		@Override
		public void onClick(View v) {
			((MainActivity) activity).chooseDates();
		}
	};

	/*********************************************** 
	 * Click handler de l'icône refresh
	 **********************************************/   
	View.OnClickListener refreshClickListener = new View.OnClickListener() {
		// Unlike a spinner selection, a tap here rebuilds even when the selected position has not
		// changed; reload still ignores it while a build is running.
		@Override
		public void onClick(View v) {	
			reload();
		}
	};

	/*********************************************** 
	 * Click handler de l'icône de tri
	 **********************************************/   
	View.OnClickListener sortClickListener = new View.OnClickListener() {
		// sortAscending selects the list order in buildHistoryRows. True appends rows in cursor order,
		// and false prepends them, reversing it.
		@Override
		public void onClick(View v) {	

			// Inversion du tri de la liste
			((MainActivity) activity).database.sortAscending = !((MainActivity) activity).database.sortAscending ;

			// relance le refresh de la liste 
			reload();
		}
	};

	// construction de l'historique
	public HistoryView(Activity act){

		// The activity reference is stored first because every later step in the constructor casts
		// or reads through it.
		this.activity = act ;

		// passage de la référence pour accéder à l'activité principale  
		AppState.activity = activity; 

		// initialisation de la position sélectionnée 
		selectedIndex = -1;

		// Crée un objet ListView pour afficher les saisies dans l'historique
		historyList = (ListView) activity.findViewById(R.id.ListViewHisto);

		// Set context
		context = ((MainActivity) activity).appContext;

		// liste déroulante pour la sélection du type de graphique
		chartSpinner = (Spinner) activity.findViewById(R.id.ChoixGraphHisto);
		// The stored chart choice is applied to the spinner here, before spinnerSelectionListener
		// is attached at the end of the constructor.
		setupGraphSpinner(true);

		ImageView imageViewRefresh = (ImageView) activity.findViewById(R.id.imageViewRefreshHistory);

		dateButton = (Button) activity.findViewById(R.id.buttonChoixDateHisto);
		dateButton.setOnClickListener(dateClickListener);

		// The typeface is read from the app's assets and applied only to the title text view
		// below.
		Typeface face = Typeface.createFromAsset(activity.getAssets(),
		        "fonts/Roboto_medium.ttf");

		TextView textViewNiveau = (TextView) activity.findViewById(R.id.primaryNiveauHistory);
		textViewNiveau.setTypeface(face);

		// Each tap on the refresh icon calls reload, which does nothing while the loading flag is
		// set.
		imageViewRefresh.setOnClickListener(refreshClickListener);

		ImageView imageViewInfo = (ImageView) activity.findViewById(R.id.imageViewInfoHistory);
		imageViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// afficher un dialogue info de l'activité principale 
				DialogHelper.showInfoDialog(R.string.menu_information, R.string.InfoHisto, activity);
			}
		});

		/**********************************************
		 * Page aide
		 **********************************************/   
		ImageView imageViewAide = (ImageView) activity.findViewById(R.id.imageViewAideHisto);
        imageViewAide.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	        	// afficher une fenêtre d'aide de l'activité principale 
	        	DialogHelper.showRateDialog(R.string.menu_aide, R.string.TextAide, R.drawable.aide, activity);
        	}
        });
   	
		/********************************************
		 * Menu déroulant des opérations
		********************************************/   
        ImageView imageViewMenu = (ImageView) activity.findViewById(R.id.imageViewMenuHisto);

        imageViewMenu.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

        		// In debug mode the shared Configuration of the app context is changed so the
        		// options menu opens in large-screen style. Clearing the XLARGE bit and then
        		// setting the LARGE bits leaves the size field at LARGE for any of the four
        		// defined sizes: NORMAL (2) becomes 2 | 3 = 3, and XLARGE (4) becomes 0 | 3 = 3.
        		if (AppState.debugMode) {
        			// force la taille d'écran 'large' pour l'affichage du menu
        			Configuration config = ((MainActivity) activity).appContext.getResources ().getConfiguration ();
        			config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
        			config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
        		}
        		
        		// The options menu itself belongs to the activity; this icon only opens it.
        		activity.openOptionsMenu();  
        			
        	}
        });

		((ImageView) activity.findViewById(R.id.imageViewSortHistory)).setOnClickListener(sortClickListener);

		/*** Affiche la note de l'élément cliqué ***/			
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Every row map from buildHistoryRows carries a non-null Notes value: it is empty
				// for positions 4 to 7, and a null note from the cursor ends in the catch block
				// that puts "". So rows of those views, and rows without a note, return here
				// without a dialog.
				selectedIndex = position;    // index element selectionné
				String textNote= (String)((HashMap) historyList.getItemAtPosition(selectedIndex)).get("Notes");

				// longueur du texte note
				if (textNote.length()==0) 
					return;
				else {
					// Display the note with dialog message
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					// The note text is shown as is in a plain dialog whose only button closes it.
					adb.setTitle("Note");
					adb.setMessage(textNote);
					adb.setPositiveButton("Ok", null);
					adb.show();
				}
			}
		});               

		// gestion des item sélectionnés de la liste
		historyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener( ){

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View v,
					int position,
					long id) {

				// Selection events come from keyboard or trackball focus, so selectedIndex also
				// follows focus, not only taps.
				selectedIndex=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// gestion des évènements listener de la liste déroulante 'chartSpinner'
		chartSpinner.setOnItemSelectedListener(spinnerSelectionListener);

	}  

	/*******************************************************************************
	 * Compute the BMI
	 *******************************************************************************/
	private float computeBmi(float p)
	{
		// Returns 0 for a weight of 0 or less, or when initialHeightCm is not positive. In lbs and stone
		// modes the value goes through lbsToKg, so it must be in pounds there. The result is kg
		// over height in metres squared.
		float b = 0;
		float w,h;
		if (p>0){
			// The conversion to kilograms is done only when a height is known and the unit is not
			// kilograms; with no height the weight is left as given, and the BMI stays 0 anyway.
			if( ((MainActivity) activity).database.initialHeightCm > 0 && ((MainActivity) activity).database.weightUnit!=0)             
				w = ((MainActivity) activity).lbsToKg(p);
			else 
				w = p;
		}
		else
			return 0;
		// The BMI is computed only with a positive height. For example w = 70 and h = 1.75 give 70
		// / 3.0625 = 22.86; with no height b keeps its initial 0.
		if( ((MainActivity) activity).database.initialHeightCm > 0 )   {  
			try   { 
				h = ((MainActivity) activity).database.initialHeightCm/100 ;
				b = w/(h*h) ;
			}   catch (Exception e)   {   }
		}
		
		return b;
	}
	
	// Body fat mesuré, sinon estimé (entre parenthèses) à partir de l'IMC et de l'âge
	private String formatBodyFat(float bodyfat, float bmi)
	{
		// A measured value above 0 is shown as is. Otherwise, when age is known, an estimate is
		// shown in parentheses: 1.39 × BMI + 0.16 × age − 9, minus another 10.34 when sex is 0.
		// For example, BMI 22.86, age 40 and sex 0 give 18.84, shown as "(18.84)". With no
		// measured value and age 0 the result is "0.00" without parentheses. Callers look for the
		// ")" to place the percent sign inside it.
		boolean warn=false;
		double bfi=0.0;
		if (bodyfat>0)
			bfi = bodyfat;
		else {
			int age = ((MainActivity) activity).database.age;
			if (age!=0)   { 
				try {
					if (((MainActivity) activity).database.sex==0)
						bfi = 1.39*bmi + 0.16*age - 10.34 - 9.0;
					else
						bfi = 1.39*bmi + 0.16*age - 0.0 - 9.0;
				}
				catch (Exception e) {}
				// warn is set whenever age is known, so the result is parenthesised even if the
				// estimate could not be computed and bfi kept 0.
				warn=true;
			}
		}
		String result;
		// Both branches pass the two-decimal text through identity, as the class does for every
		// figure it displays.
		if (warn)
			result = ((MainActivity) activity).identity(String.format("(%.02f)", bfi));
		else 
			result = ((MainActivity) activity).identity(String.format("%.02f", bfi));
		return result;
	}

	/*******************************************************************************
	 * 
	 * Lecture du backup de la base .csv   
	 * 
	 *******************************************************************************/
	private String readBackupFile(Context _context, String fileName) { 

		// Stays null except on the success path, so every dialog case and a failed read give
		// startRestore a null buffer, and startRestore then does nothing.
		String s = null;

		try { 

			// External storage must be mounted; otherwise the no-SD-card dialog is shown and null
			// is returned.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File dir = Environment.getExternalStorageDirectory();
				File file = new File(dir, fileName);

				// When the backup is missing, a dialog names the expected path under "/sdcard/"
				// and adds the restore help text, and null is returned.
				if (file.exists() ) {

					String inpath = "/sdcard/" + fileName;  
					FileInputStream fis = new FileInputStream(inpath);

					InputStreamReader inputStreamReader = new InputStreamReader(fis);          

					// Allocation d'un tableau de caractères de la taille du fichier
					char[] inputBuffer = new char[fis.available()];

					// rempli le buffer en utilisant le reader
					inputStreamReader.read(inputBuffer);

					// The whole file comes back as one string; startRestore copies it into
					// exportBuffer for importCsv.
					s = new String(inputBuffer); 
					inputStreamReader.close();                                
					return s;
				}

				else {

					// Boîte de dialogue si pas de fichier de backup  

					AlertDialog.Builder adb = new AlertDialog.Builder(activity);

					adb.setIcon(R.drawable.infos);
					adb.setTitle(R.string.menu_information);
					adb.setMessage(String.format(activity.getString(R.string.TextNoBackupFile), "/sdcard/" + fileName)
								   + activity.getString(R.string.Restaure_help));
					adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					adb.show();

					// A null result makes startRestore skip the import, so the dialog shown here
					// is the only feedback.
					return null;
				}

			} else {

				// Boîte de dialogue si la carte SD est indisponible   

				AlertDialog.Builder adb = new AlertDialog.Builder(activity);

				adb.setIcon(R.drawable.infos);
				adb.setTitle(R.string.menu_information);
				adb.setMessage(activity.getString(R.string.TextNosdcard));
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						}
					});

				adb.show();

				return null;
			}

		} catch (IOException e){
			// On an IOException the toast shows the exception text, and s is returned as it
			// stands: null unless the string had already been built before the failure.
			Toast.makeText(_context,e.toString(),5000).show();
		}

		// Retourne le contenu lu du backup *.csv
		return s;
	} 

	/*******************************************************************************
	 * 
	 * Couleur HTML selon le code couleur
	 * 
	 *******************************************************************************/

	private String colorForCode(String code)
	{  
		// Maps the color1 and color2 codes that buildHistoryRows writes into each row to CSS color
		// names for the HTML cells, with black as the fallback.
		if (code == "0") 
			return "orange" ;

		if (code == "1") 
			return "green";

		if (code == "2") 
			return "red"; 

		return "black";
	}

	/*******************************************************************************
	 * 
	 * Nombre de jours entre une date et la date d'objectif
	 * 
	 *******************************************************************************/

	private int daysUntil(String date)
	{
		// Days from the given date to goalDate (dd/MM/yyyy). A 10-character date is read as
		// yyyy-MM-dd and anything else as yy-MM-dd. The millisecond difference is rounded to whole
		// days, as a day across a daylight saving change is 23 or 25 hours long, and a date after
		// the objective gives a negative count.
		// Any parse failure, including an empty goalDate, gives 0.
		int diff = 0;
		Date n,o;
		try {
			SimpleDateFormat sdf;
			// The format is picked by length alone: exactly 10 characters means a four-digit year,
			// anything shorter is read with a two-digit year.
			if (date.length()==10)
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			else
				sdf = new SimpleDateFormat("yy-MM-dd");
			n = sdf.parse(date);
			// goalDate is stored in day/month/year order, unlike the cursor dates parsed above; an
			// empty or malformed goalDate throws and the method returns 0.
			o	= new SimpleDateFormat("dd/MM/yyyy").parse(
					((MainActivity) activity).database.goalDate);

			// A 70-day gap is 6,048,000,000 ms, which divided by 1000 and then by 86400 gives
			// exactly 70; a gap one hour short gives 69.96, rounded back to 70.
			diff = (int) Math.round((o.getTime() - n.getTime()) / 1000.0 / 86400);
		}
		catch (Exception e) {return 0;}
		return diff;
	}

	/*******************************************************************************
	 * 
	 * Ecriture du backup de la base .csv  
	 * 
	 *******************************************************************************/
	private boolean writeBackupFile (final int _resultCount) { 

		// Writes exportBuffer to WeighIn/BackUp under external storage, replacing the previous
		// backup of the same name, then offers to share it. Returns true only when the file was
		// written; a write error is told in a toast.
		try { 

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File dir = Environment.getExternalStorageDirectory();
				File fileDir = new File(dir, "WeighIn"); 
				File fileDirDosier = new File(dir, "WeighIn/BackUp");
		           
				// mkdir returns false when the folder already exists, so each test also checks
				// exists. If either folder cannot be made, nothing is written and the method falls
				// through to return false without a dialog.
				boolean doSave =    
					(fileDir.mkdir()||fileDir.exists())             	
					&& (fileDirDosier.mkdir()||fileDirDosier.exists());

				if (doSave){   

					// The backup has a fixed name from nom_fichierBackUp, so each backup
					// overwrites the previous one, which is the same file startRestore reads back.
					backupPath = "/sdcard/WeighIn/BackUp/" + activity.getString(R.string.nom_fichierBackUp) + ".csv";
					FileOutputStream writer = new FileOutputStream(backupPath);
		            
					// The buffer is encoded with the platform default charset.
					byte[] encodedString = exportBuffer.toString().getBytes();

					// The stream is closed in finally, so a failed write still releases it before
					// the IOException reaches the outer catch and its toast.
					try {
						writer.write(encodedString); 
					} finally {
						writer.close();
					}

					// Boîte de dialogue de confirmation avec proposition d'envoi du fichier  
					AlertDialog.Builder adbConfirm = new AlertDialog.Builder(activity);

					adbConfirm.setIcon(R.drawable.infos);
					adbConfirm.setTitle(R.string.menu_information);

					// The confirmation shows the number of rows written and the full path, and
					// asks whether to send the file.
					adbConfirm.setMessage(String.format(activity.getString(R.string.TextSaveFileBackUp), _resultCount, backupPath));
					adbConfirm.setPositiveButton(activity.getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// The share intent carries only a subject; the file itself is attached
							// below as a stream when it can be found.
							Intent i = new Intent(Intent.ACTION_SEND);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra(Intent.EXTRA_EMAIL  , "");
							i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.subject_send));
							i.putExtra(Intent.EXTRA_TEXT, "");
							// The MIME type lets the chooser offer apps that accept CSV files.
							i.setType("text/csv");

							final File storageRoot = 
								new File(Environment.getExternalStorageDirectory(), "");
							
							File file = new File( storageRoot, 
									"/WeighIn/BackUp/" + activity.getString(R.string.nom_fichierBackUp) + ".csv");
								
							if (file.exists())
								try {
									i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									// FileProvider turns the file into a content URI under the
									// app's provider authority, and the read-grant flag lets the
									// receiving app open it; a failure here only prints the stack
									// trace and the intent is sent without the attachment.
									i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
										context, "com.Health.WeighIn.fileprovider", file));
								} catch (Exception e) {
									e.printStackTrace();
								}

							try {
								// A device with no app able to handle the chooser only prints the
								// exception, and the dialog is still dismissed.
								activity.startActivity(Intent.createChooser(i, activity.getString(R.string.csv_send)));

							} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
							}
							dialog.dismiss();

						}

					});

					adbConfirm.setNegativeButton(activity.getString(R.string.ButtonNo), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}

					});

					adbConfirm.show();

					// True is returned once the file is written and the dialog shown, before the
					// user answers the dialog.
					return true;
				}
			}

			else {
	    
				// Boîte de dialogue si la carte SD est indisponible    
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);

				adb.setIcon(R.drawable.infos);
				adb.setTitle(R.string.menu_information);
				adb.setMessage(activity.getString(R.string.TextNosdcard));
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});

				adb.show();
			}

		} catch (IOException e){
			e.printStackTrace(); 
			Toast.makeText(activity, R.string.SaveKO, Toast.LENGTH_LONG).show();
		}

		// Reached when storage is not mounted, when a folder cannot be made, or after an
		// IOException.
		return false;

	}

	/*******************************************************************************
	 * 
	 * Conversion d'une date vers le nom du mois
	 * 
	 *******************************************************************************/

	private String monthName (String date) throws ParseException
	{
		// The key is read as a number; a key that parses to 0, such as a non-numeric one, is
		// returned unchanged as the label.
		String key = DateUtils.getMonthAbbreviation(date);
		int k = ((MainActivity) activity).parseIntOrZero(key);

		if (k == 0)
			return key;

		int value;

		// 1 to 12 pick the localized month names, so "03" gives Chartmois03. Any other non-zero
		// number, such as 13, gives an empty label.
		switch (k) {
		case 1 :
			value = R.string.Chartmois01;  
			break;
		case 2 :
			value = R.string.Chartmois02; 
			break;
		case 3 :
			value = R.string.Chartmois03;    
			break;
		case 4 :
			value = R.string.Chartmois04; 
			break;
		case 5 :
			value = R.string.Chartmois05;  
			break;
		case 6 :
			value = R.string.Chartmois06; 
			break;
		case 7 :
			value = R.string.Chartmois07; 
			break;
		case 8 :
			value = R.string.Chartmois08; 
			break;
		case 9 :
			value = R.string.Chartmois09;   
			break;
		case 10 :
			value = R.string.Chartmois10;   
			break;
		case 11 :
			value = R.string.Chartmois11;    
			break;
		case 12 : 
			value = R.string.Chartmois12;    
			break;
		default:
			return "";
		} 

		return activity.getString(value);
	}

	/*******************************************************************************
	 * 
	 * Titre de l'option graphique par jour de la semaine
	 * 
	 ******************************************************************************/
	private String graphTitle() {

		// Fills the single placeholder of TextGraphBySemHisto with the weekday chosen by GraphDay,
		// 0 to 6. Any other value uses the first weekday string.
		String graphTitle = activity.getString(R.string.TextGraphBySemHisto);  
		// String.format receives this one-element array as its varargs, so the template must hold
		// exactly one placeholder.
		Object[] Tab = new Object[1];

		switch(((MainActivity) activity).database.GraphDay) {
		case 0:
			Tab[0] = activity.getString(R.string.Selectjrs01);
			break;
		case 1:
			Tab[0] = activity.getString(R.string.Selectjrs02);
			break;
		case 2:
			Tab[0] = activity.getString(R.string.Selectjrs03);
			break;
		case 3:
			Tab[0] = activity.getString(R.string.Selectjrs04);
			break;
		case 4:
			Tab[0] = activity.getString(R.string.Selectjrs05);
			break;
		case 5:
			Tab[0] = activity.getString(R.string.Selectjrs06);
			break;
		case 6:
			Tab[0] = activity.getString(R.string.Selectjrs07);
			break;
			default:
				Tab[0] = activity.getString(R.string.Selectjrs01);
				break;
		}

		graphTitle = String.format(graphTitle, Tab);

		return graphTitle;
	}

	/*******************************************************************************
	 *  
	 * Spinner sur page historique 
	 * définit les listeners pour le chartSpinner
	 * 
	 *******************************************************************************/

	private AdapterView.OnItemSelectedListener spinnerSelectionListener = new AdapterView.OnItemSelectedListener() {

		// Positions 4, 7 and 8 show the date button. The list is rebuilt only when no build is
		// running and the position differs from lastPosition, the position of the last completed
		// build, so reselecting the view on screen does nothing; the refresh icon forces a
		// rebuild.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// affiche ou cache le bouton date selon la position
			if (position==8 || position==7 || position==4)
				dateButton.setVisibility(View.VISIBLE);
			else 
				dateButton.setVisibility(View.GONE);

			// recharger la liste 'historyList' à partir de la base de données
			if (!loading && lastPosition != position)
				reload();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};



	/*********************************************************************
	* Sauve le choix du chartSpinner
	**********************************************************************/

	private void saveGraphType()
	{
		((MainActivity) activity).database.maColonne.setMode(chartSpinner.getSelectedItemPosition());
	}

	/*********************************************************************
	* Construit la liste de l'historique des saisies de poids à partir de la base de données
	**********************************************************************/

	private void buildHistoryRows()
	{
		// Runs on the worker thread started by reload, which has set the loading flag. It stays
		// true until refreshList clears it on the UI thread.
		saveGraphType();      

		// requête en fonction de l'option graphique (chartSpinner)
		switch (chartSpinner.getSelectedItemPosition()) {

		// Position 0 and any position outside 1 to 8 fall to the default, the last-month query.
		// Positions 6 and 7 return aggregated rows with their own column layout: weight in column
		// 2, and month or year or week parts in columns 0, 1 and 4, instead of date, weight and
		// note in columns 0, 1 and 2.
		case 1:
			cursor = ((MainActivity) activity).database.queryTwoMonths();
			break;

		case 2:
			cursor = ((MainActivity) activity).database.queryLast30Days();
			break;

		case 3:
			cursor = ((MainActivity) activity).database.queryFromStartDate();
			break; 

		case 4:
			cursor = ((MainActivity) activity).database.queryByWeekday();
			break;

		case 5:
			cursor = ((MainActivity) activity).database.queryFirstOfMonth();
			break;

		// Graphique par période mensuelle : type moyenne
		case 6:
			cursor = ((MainActivity) activity).database.queryMonthlyAverages();
			break;
			
		// Graphique par période hebdomadaire : type moyenne
		case 7:				
			cursor = ((MainActivity) activity).database.queryWeeklyAverages();
			break;

		case 8:	
			cursor = ((MainActivity) activity).database.queryAll();
			break;

		default:                   
			cursor = ((MainActivity) activity).database.queryLastMonth();
			break;
		}

		// A null cursor gives an empty list, a loss goal, a reference weight of 0 and no loop
		// pass, but the adapter is still built below, so the list is cleared.
		boolean hasRow = (cursor != null);		
		ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();

		boolean lossActivity;

		if (hasRow) {  
			
			// The goal counts as a loss when the start weight exceeds the target, in kilograms.
			// This flag alone decides which arrows and colors the rows get: with 80 start and 70
			// target, any drop is green.
			lossActivity = (((MainActivity) activity).database.startWeightKg - ((MainActivity) activity).database.targetWeightKg) > 0 ;
			
			// The row count sets the progress maximum; hasRow then comes from the second
			// moveToFirst, so an empty cursor skips the loop.
			cursor.moveToFirst();
			progressDialog.setMax(cursor.getCount());

			hasRow = cursor.moveToFirst();
		}
		else
			lossActivity = true;

		// poids de référence pour la variation depuis le départ
		float referencePoids;

		if (hasRow) {  
			
			// With StartPoids at 0 the reference is the stored start weight in the display unit,
			// pounds for stones; otherwise it is the first row's weight, read from column 2 for
			// the two average views and column 1 for the others.
			if (((MainActivity) activity).database.StartPoids == 0)
				referencePoids = (((MainActivity) activity).database.weightUnit==0)? 
						((MainActivity) activity).database.startWeightKg : ((MainActivity) activity).database.initialWeightLb ; 
			
			else {
				// premier poids de la requête : colonne 2 pour les moyennes, colonne 1 sinon
				if (chartSpinner.getSelectedItemPosition()!=6 && chartSpinner.getSelectedItemPosition()!=7)
					referencePoids = cursor.getFloat(1);
				else
					referencePoids = cursor.getFloat(2);
								
				// Leaves the cursor on the first row so the loop begins there.
				cursor.moveToFirst();
			}
		}
		
		else 
			referencePoids = 0;

		// 0 means no earlier row, so the first row shows a zero change and the steady arrow.
		// previousPoids follows cursor order, not the displayed order set by sortAscending.
		float previousPoids = 0;
		float previousDif;
		float activePoids;

		// One map per cursor row. Each pass advances the cursor at its end and sets previousPoids
		// from the row just read.
		while (hasRow) {
			progressDialog.incrementProgressBy(1);

			HashMap<String, String> map = new HashMap<String, String>();

			String description;
			String date;
			String jour;
			String MOISannees;
			String annee;

			// Monthly averages: the date column becomes month/year, and month name lookup uses a
			// year-month-01 string built from columns 1 and 0; if that fails, the raw month number
			// is shown.
			if (chartSpinner.getSelectedItemPosition()==6) {

				date = cursor.getString(0) + "/" + cursor.getString(1);
				jour = "";  
				String monthDate = cursor.getString(1) + "-" + cursor.getString(0) + "-01";  

				try {
					MOISannees = monthName(monthDate);
				}
				catch (Exception e)    
				{
					MOISannees = cursor.getString(0);
				}

				annee = cursor.getString(1);
			}

			else if (chartSpinner.getSelectedItemPosition()!=7) {
				// Daily views: each date part falls back to its own placeholder when conversion
				// fails: an empty date, "00" for day and year, and "??" for the month.
				String date1 = cursor.getString(0);

				date = "";
				try {
					date = ((MainActivity) activity).toShortDate(date1);
				} catch (ParseException e) {}

				jour = "00";
				try {
					jour = DateUtils.getDayOfMonth(date1);
				}
				catch (Exception e) {}
						
				MOISannees = "??";
				try {
					MOISannees = monthName(date1);
				}
				catch (Exception e) {}
						
				annee = "00";
				try {
					annee = DateUtils.getYear(date1);
				}
				catch (Exception e) {}
			}

			else {
				// Weekly averages: a year longer than two characters keeps its last two digits
				// (characters 2 and 3), and the date reads week, month and short year.
				String year = cursor.getString(1);

				if (year.length() > 2)
					year = year.substring(2, 4);  

				date = cursor.getString(0) + " " + cursor.getString(4) + "/" + year;
				// The day slot carries the week number formatted through AffSemaine, in place of a
				// day of the month.
				jour = String.format(activity.getString (R.string.AffSemaine), cursor.getString(0));

				String monthDate = cursor.getString(1) + "-" + cursor.getString(4) + "-01";   
				try {
					MOISannees = monthName(monthDate);
				}
				catch (Exception e)    
				{
					MOISannees = cursor.getString(4);
				}

				annee = cursor.getString(1);
			}

			/*****************************************************************
			 * Ligne d'affichage de la saisie du poids dans la liste  
			 ****************************************************************/ 
			map.put("Date",date);      
			map.put("JourAff", jour);
			// Month labels are shown uppercased in the list.
			map.put("MoisAff", MOISannees.toUpperCase());        
			map.put("AnneeAff", annee);                

			// The same column choice as for the reference weight: column 2 for averages, column 1
			// for everything else.
			if ((chartSpinner.getSelectedItemPosition()!=6) && (chartSpinner.getSelectedItemPosition()!=7) )
				activePoids = cursor.getFloat(1);
			else
				activePoids = cursor.getFloat(2);

			// variation depuis la saisie précédente
			if (previousPoids != 0)  
				previousDif = activePoids - previousPoids;           
			else   
				previousDif = 0.0f; 

			// Muscle mass is read by column name, so it is found whatever the query's column
			// order.
			float mensMuscle = cursor.getFloat(cursor.getColumnIndex("poids_muscle")); 

			// Stone mode shows whole stones plus remaining pounds from WeightValue, while the raw
			// pound value is kept under Poids. A muscle value of 0 or less shows "-" and an empty
			// raw value, as in the other two units.
			if (((MainActivity) activity).database.weightUnit==2) {
				WeightValue WVpoids = new WeightValue(activePoids); 
				map.put("PoidsAff", ((MainActivity) activity).identity(String.format("%ds%.01f", WVpoids.stones, WVpoids.remainderPounds)));
				map.put("Poids", ((MainActivity) activity).identity(String.format("%.01f", activePoids)));
			
				if (mensMuscle > 0) { 
					WeightValue WVmuscle = new WeightValue(mensMuscle); 
					map.put("PoidsMuscleAff", ((MainActivity) activity).identity(String.format("%ds%.01f", WVmuscle.stones, WVmuscle.remainderPounds)));           
					map.put("PoidsMuscle", ((MainActivity) activity).identity(String.format("%.01f", mensMuscle)));
				}

				else {  
					map.put("PoidsMuscleAff", "-");
					map.put("PoidsMuscle", "");
				}
			} 
					
			else if (((MainActivity) activity).database.weightUnit==0) { 
				map.put("PoidsAff", ((MainActivity) activity).identity(String.format("%.01f", activePoids)) + 
														activity.getString(R.string.EPoidsKg));
				
				if (mensMuscle > 0) { 
					map.put("PoidsMuscleAff", ((MainActivity) activity).identity(String.format("%.01f", mensMuscle)) + 
														activity.getString(R.string.EPoidsKg));           
					map.put("PoidsMuscle", ((MainActivity) activity).identity(String.format("%.01f", mensMuscle)));
				}
				
				else {
					map.put("PoidsMuscleAff", "-");
					map.put("PoidsMuscle", "");
				}
				map.put("Poids", ((MainActivity) activity).identity(String.format("%.01f", activePoids)));
			}
			
			else {  
				map.put("PoidsAff", ((MainActivity) activity).identity(String.format("%.01f", activePoids)) + 
														activity.getString(R.string.EPoidsLbs));
 
				if (mensMuscle > 0) { 
					map.put("PoidsMuscleAff", ((MainActivity) activity).identity(String.format("%.01f", mensMuscle)) + 
														activity.getString(R.string.EPoidsLbs));           
					map.put("PoidsMuscle", ((MainActivity) activity).identity(String.format("%.01f", mensMuscle)));
				}
				
				else {
					map.put("PoidsMuscleAff", "-");
					map.put("PoidsMuscle", "");
				} 
				map.put("Poids", ((MainActivity) activity).identity(String.format("%.01f", activePoids)));
			}
			
			// PoidsDif is the change from the previous cursor row. Zero gets a leading space for
			// alignment, and gains get an explicit "+". In kilograms or pounds, 0.4 gives "+0.4"
			// and -0.4 gives "-0.4". In stone mode, a change under one stone is shown in pounds
			// with an explicit sign.
			if (((MainActivity) activity).database.weightUnit==2)
			{
				WeightValue temp = new WeightValue(previousDif);  

				// Under one stone the sign is written by hand because the magnitude comes from
				// temp.pounds, which the code prints unsigned.
				if (temp.stones < 1){
					if (previousDif == 0)
						description = String.format(" %.01f", temp.pounds);
					else if (previousDif > 0)
						description = String.format( "+%.01f", temp.pounds);
					else
						description = String.format( "-%.01f", temp.pounds);
				}

				else {
					if (previousDif == 0)
						description = String.format( " %.01f", temp.pounds);
					else if (previousDif > 0)
						description = String.format("+%ds%.01f", temp.stones, temp.remainderPounds);
					else
						description = String.format("-%ds%.01f", temp.stones, temp.remainderPounds);
				}
			}
			
			else {
				// Negative values carry their own minus from String.format, so only positive
				// values need the "+".
				if (previousDif == 0)
					description = String.format(" %.01f", previousDif);
				else if (previousDif > 0)
					description = String.format("+%.01f", previousDif);
				else
					description =  String.format("%.01f", previousDif);
			}
            
			// The text goes through identity before it is stored, like the other displayed
			// figures.
			map.put("PoidsDif", ((MainActivity) activity).identity(description));

			// flèche et couleur selon la variation et l'objectif (perte ou prise de poids)
			String color1;
			// An arrow other than flat needs both a previous row and a real change. With a loss
			// goal, 80.2 followed by 79.8 gives the down arrow and code "1" (green), and a rise
			// gives "2" (red). A gain goal swaps the colors and uses the gain arrow images. The
			// first row and unchanged rows get the flat arrow and "0" (orange).
			if ((activePoids != previousPoids) && (previousPoids!=0)) {  
				if (activePoids < previousPoids) {           
					if (lossActivity) {  
						map.put("Img", String.valueOf(R.drawable.flechebas));
						color1 = "1"; // green
					}

					else {
						map.put("Img", String.valueOf(R.drawable.flechebasgain));
						color1 = "2"; // red
					} 

				} 

				else {    
					if (!lossActivity)   {
						map.put("Img", String.valueOf(R.drawable.flechehautgain));
						color1 = "1"; // green
					}
					else  {
						map.put("Img", String.valueOf(R.drawable.flechehaut));
						color1 = "2"; // red
					}  
				}             
			}

			else {
				// Code "0" is also what the first row of every list gets, since previousPoids
				// starts at 0.
				map.put("Img", String.valueOf(R.drawable.flecheconstant));
				color1 = "0"; // orange
			}

			map.put("color1", color1);   

			// Variation de poids depuis le poids de référence
			float referenceDif = activePoids - referencePoids;

			// PoidsDif2 is the change since the reference weight. Zero counts as positive here, so
			// it shows "+0.0" rather than the space-padded form used for PoidsDif.
			if (((MainActivity) activity).database.weightUnit==2) {   

				WeightValue temp = new WeightValue(referenceDif);

				if (temp.stones < 1) {
					if (referenceDif >= 0)
						description = ((MainActivity) activity).identity(String.format( "+%.01f", temp.pounds));      
					else
						description = ((MainActivity) activity).identity(String.format("-%.01f", temp.pounds));  
				}

				else { 
					if (referenceDif >= 0)
						description = String.format( "+%ds%.01f", temp.stones, temp.remainderPounds);
					else
						description = String.format("-%ds%.01f", temp.stones, temp.remainderPounds);
					description = ((MainActivity) activity).identity(description);
				}
			}
					
			else {
				if (referenceDif >= 0)
					description =  String.format("+%.01f", referenceDif);
				else
					description =  String.format("%.01f", referenceDif);
				description = ((MainActivity) activity).identity(description);
			}

			map.put("PoidsDif2", description);

			// No change from the reference gives the flat arrow and orange. Otherwise the same
			// rule as for the previous-row change applies: moving toward the goal direction is
			// "1", away from it is "2".
			if (referenceDif == 0) {
				map.put("Img2", String.valueOf(R.drawable.flecheconstant));
				map.put("color2", "0");  
			}

			else {
				String color2;
				if (referenceDif < 0) {
					if (lossActivity){
						map.put("Img2", String.valueOf(R.drawable.flechebas)); 
						color2 = "1";
					}

					else {
						map.put("Img2", String.valueOf(R.drawable.flechebasgain));
						color2 = "2"; // red
					}
				} 

				else {   
					if (!lossActivity){
						map.put("Img2", String.valueOf(R.drawable.flechehautgain)); 
						color2 = "1";
					}

					else {
						map.put("Img2", String.valueOf(R.drawable.flechehaut));
						color2 = "2"; // red
					}
				}

				map.put("color2", color2);
			}
                                
			// Variation par rapport au poids objectif
			float targetDif = activePoids - ((((MainActivity) activity).database.weightUnit == 0)?
					((MainActivity) activity).database.targetWeightKg : ((MainActivity) activity).database.targetWeightLb);

			// targetDif is the distance to the target in the display unit, lbs for stones. 78.6 against
			// a 75.0 target gives "+3.6".
			if (((MainActivity) activity).database.weightUnit==2) {
				WeightValue temp = new WeightValue(targetDif);

				if (temp.stones < 1) {
					if (targetDif >= 0)
						description =  String.format( "+%.01f", temp.pounds);
					else
						description =  String.format("-%.01f", temp.pounds);
				}

				else {
					if (targetDif >= 0)
						description =  String.format( "+%ds%.01f", temp.stones, temp.remainderPounds);
					else
						description =  String.format( "-%ds%.01f", temp.stones, temp.remainderPounds);
				}
			}
		
			else {
				if (targetDif >= 0)
					description =  String.format( "+%.01f", targetDif);
				else
					description =  String.format("%.01f", targetDif);
			 } 

			map.put("PoidsDif3", ((MainActivity) activity).identity(description));

			// Notes de la saisie (seulement pour les vues par jour)
			try {
				// Notes exist only for positions 0 to 3 and 8, the views that list single
				// weigh-ins; the aggregate views put empty strings.
				if (chartSpinner.getSelectedItemPosition()>3 && chartSpinner.getSelectedItemPosition()!=8) {
					map.put("Notes","");
					map.put("InfosNotes", "");
				}
				else {
					map.put("Notes",cursor.getString(2));
					if (cursor.getString(2).length() > 0)
						map.put("InfosNotes", "*");
					else 
						map.put("InfosNotes", "");
				}
			} catch (Exception e) {
				map.put("Notes","");
				map.put("InfosNotes", "");
			}

			// Calcul IMC
			float bmi = computeBmi(activePoids);						

			// Only positions 5 and 7 pass this test. Position 7 reads days from column 0 and body
			// fat from column 5, and position 5 reads them from columns 3 and 4. Every other
			// position also reads columns 3 and 4.
			if (chartSpinner.getSelectedItemPosition()>4 
				&& chartSpinner.getSelectedItemPosition()!=8 && chartSpinner.getSelectedItemPosition()!=6 ) 
			{
				if (chartSpinner.getSelectedItemPosition()==7) {
					map.put("jours",cursor.getString(0));
					map.put("BodyFat", formatBodyFat(cursor.getFloat(5),bmi));
				}

				else if (chartSpinner.getSelectedItemPosition()<=5) { 	 
					map.put("jours",cursor.getString(3));
					map.put("BodyFat", formatBodyFat(cursor.getFloat(4),bmi));
				}

				else {
					map.put("jours",cursor.getString(4));
					map.put("BodyFat", formatBodyFat(cursor.getFloat(5),bmi));
				}
			}
			
			else {  
				map.put("jours",cursor.getString(3));
				map.put("BodyFat", formatBodyFat(cursor.getFloat(4),bmi));  
			}
				
			// Month and year keys are filled only for the two average views; other rows lack these
			// keys.
			if (chartSpinner.getSelectedItemPosition()==6)   { 
				map.put("mois",cursor.getString(0));
				map.put("annee",cursor.getString(1));
			}
			
			else if (chartSpinner.getSelectedItemPosition()==7)   { 
				map.put("mois",cursor.getString(4));
				map.put("annee",cursor.getString(1));
			}
				
			// BMI comes from computeBmi, so it is "0.00" when no height is stored.
			map.put("IMC", ((MainActivity) activity).identity(String.format("%.02f", bmi)));
	
			// Composition corporelle
			float mensMusclePerCent = cursor.getFloat(cursor.getColumnIndex("poids_muscle_percent"));
			float mensTbw = cursor.getFloat(cursor.getColumnIndex("body_water"));
			float mensVisceralFat = cursor.getFloat(cursor.getColumnIndex("visceral_fat"));

			String mensurations = mensMusclePerCent > 0 ? 
					((MainActivity) activity).formatValue(mensMusclePerCent) +"%" : ((MainActivity) activity).formatValue(mensMusclePerCent) ;
			map.put("PoidsMusclePercent", mensurations );

			mensurations = ((MainActivity) activity).formatValue(mensTbw);
			map.put("TBW", mensurations);

			mensurations = ((MainActivity) activity).formatValue(mensVisceralFat);
			map.put("VisceralFat", mensurations );

			// Lecture des mensurations : à partir de la colonne 10 pour la moyenne par semaine, 9 sinon
			int i = 0;
			// Only position 7 passes this test, so weekly averages read measurements from column
			// 10 and every other view from column 9. With nbItems 3, the keys titreM1 to titreM3
			// and valeurM1 to valeurM3 are filled from three consecutive columns.
			if (chartSpinner.getSelectedItemPosition()>5 && chartSpinner.getSelectedItemPosition()!=8 
					&& chartSpinner.getSelectedItemPosition()!=6 ) {
				for (; i < ((MainActivity) activity).database.maColonne.nbItems; i++) {

					// Titles come from maColonne.titres in the same order as the columns, so entry
					// i and column i + 10 (or i + 9) must describe the same measurement.
					mensurations = ((MainActivity) activity).formatValue(cursor.getFloat(i + 10)); 
					map.put(String.format("titreM%d", (i+1)), ((MainActivity) activity).database.maColonne.titres.get(i).get("titre"));
					map.put(String.format("valeurM%d", (i+1)), mensurations);
				}
			}
				
			else  {     
				for (; i < ((MainActivity) activity).database.maColonne.nbItems ; i++) {
					mensurations = ((MainActivity) activity).formatValue(cursor.getFloat(i+9));
					map.put(String.format("titreM%d", (i+1)), ((MainActivity) activity).database.maColonne.titres.get(i).get("titre"));
					map.put(String.format("valeurM%d", (i+1)), mensurations);
				}
			}

			// complète les mensurations non utilisées
			for(; i < 8 ; i++) {
				map.put(String.format("titreM%d", (i + 1)), "");
				map.put(String.format("valeurM%d", (i + 1)), "");
			}

			// tri de la liste selon l'option d'inversion
			if (((MainActivity) activity).database.sortAscending)
       			mylist.add(map);
			else
				mylist.add(0, map);

			// The cursor advances before previousPoids takes the weight of the row just read, so
			// the next row is compared with this one.
			hasRow = cursor.moveToNext();
		
			previousPoids = activePoids;
        }
		// The cursor is closed here, on the worker thread, once every row has been copied into
		// maps.
		if (cursor != null)
			cursor.close();

		// Ajuste la ligne selon le nombre de mensurations affichées
		int itemCount = ((MainActivity) activity).database.maColonne.nbItems;

		// With measurement details switched off, the rows use the layout without measurements,
		// whatever nbItems is.
		if (((MainActivity) activity).database.AffMeasurementsDetails == 0) { 
			itemCount = 0;
		}

		int mode;
		int layout;
		// No measurements select mode 1 and historylistitem; one to four select mode 2; five or
		// more select mode 3 and historylistitem3. For example, nbItems 6 with details on gives
		// historylistitem3.
		if (itemCount == 0) { 
			mode = 1;    
			layout = R.layout.historylistitem;
		}
		else if (itemCount <= 4) {
			mode = 2;
			layout = R.layout.historylistitem2;
		}

		else {
			mode = 3;
			layout = R.layout.historylistitem3;
		}
			 
		// Records the position this build used, which spinnerSelectionListener compares against to
		// skip a rebuild for the same view.
		lastPosition = chartSpinner.getSelectedItemPosition(); 
		String [] fromKeys ;

		// Crée l'adapter  
		if (lastPosition != 7 && lastPosition != 6 ) {
			// Day-based views lead with the day, month and year parts, matching the first three
			// view ids. The full key list and id list go to HistoryListAdapter together with the
			// mode.
			fromKeys = new String[] {
					"JourAff", 
					"MoisAff", 
					"AnneeAff",
					"titreM1", 
					"valeurM1",
					"titreM2", 
					"valeurM2",
					"titreM3", 
					"valeurM3",
					"titreM4", 
					"valeurM4",
					"titreM5", 
					"valeurM5",
					"titreM6", 
					"valeurM6",
					"titreM7", 
					"valeurM7",
					"titreM8", 
					"valeurM8",
					"InfosNotes",  
					"Notes",
					"jours", 
					"mois",
					"annee",
					"color1",
					"color2",
					"Poids",
					"Img2",
					"PoidsMusclePercent",
					"TBW",
					"VisceralFat",
					"PoidsMuscle"
				};
			
			// The adapter is built here on the worker thread but only attached to the ListView in
			// refreshList on the UI thread.
			historyAdapter = new HistoryListAdapter(context, 
					mode, 
					mylist, 
					layout, 
					fromKeys, 
											
					new int[] { 
						R.id.ItemJour,
						R.id.ItemMois,
						R.id.ItemAnnee,
						R.id.ItemPoids,  
						R.id.ItemPoidsDif,
						R.id.ItemImg,
						R.id.ItemPoidsDif2,
						R.id.ItemPoidsDif3,
						R.id.ItemIMC, 
						R.id.ItemBodyFat,
						R.id.ItemTextMensuration1,
						R.id.ItemValMensuration1,
						R.id.ItemTextMensuration2,
						R.id.ItemValMensuration2,
						R.id.ItemTextMensuration3,
						R.id.ItemValMensuration3,
						R.id.ItemTextMensuration4,
						R.id.ItemValMensuration4,
						R.id.ItemTextMensuration5,
						R.id.ItemValMensuration5,
						R.id.ItemTextMensuration6,
						R.id.ItemValMensuration6,
						R.id.ItemTextMensuration7,
						R.id.ItemValMensuration7,
						R.id.ItemTextMensuration8,
						R.id.ItemValMensuration8,
						R.id.ItemInfosNotes
						}) ;
		}
		
		// moyennes par mois ou par semaine
		else { 
			
			// Average views lead with the formatted weight and its variations instead of the date
			// parts, and also pass the Date key.
			fromKeys = new String[] {
					"PoidsAff", 
					"PoidsDif", 
					"Img",
					"PoidsDif2", 
					"PoidsDif3",
					"IMC", 
					"BodyFat", 
					"titreM1", 
					"valeurM1",
					"titreM2", 
					"valeurM2",
					"titreM3", 
					"valeurM3",
					"titreM4", 
					"valeurM4",
					"titreM5", 
					"valeurM5",
					"titreM6", 
					"valeurM6",
					"titreM7", 
					"valeurM7",
					"titreM8", 
					"valeurM8",
					"InfosNotes", 
					"Notes",
					"jours",
					"mois",
					"annee", 
					"color1",
					"color2",
					"Poids",
					"Date",
					"Img2",
					"PoidsMusclePercent", 
					"TBW",
					"VisceralFat",
					"PoidsMuscle"
				};

			// Same construction as above, with the id list starting at ItemPoids, since these rows
			// have no day, month and year fields.
			historyAdapter = new HistoryListAdapter(context,
					mode,
					mylist,
					layout,
					fromKeys ,
							 
					new int[] {
						R.id.ItemPoids,
						R.id.ItemPoidsDif,
						R.id.ItemImg,
						R.id.ItemPoidsDif2,
						R.id.ItemPoidsDif3,
						R.id.ItemIMC,
						R.id.ItemBodyFat, 
						R.id.ItemTextMensuration1,
						R.id.ItemValMensuration1,
						R.id.ItemTextMensuration2,
						R.id.ItemValMensuration2,
						R.id.ItemTextMensuration3,
						R.id.ItemValMensuration3,
						R.id.ItemTextMensuration4,
						R.id.ItemValMensuration4,
						R.id.ItemTextMensuration5,
						R.id.ItemValMensuration5,
						R.id.ItemTextMensuration6,
						R.id.ItemValMensuration6,
						R.id.ItemTextMensuration7,
						R.id.ItemValMensuration7,
						R.id.ItemTextMensuration8,
						R.id.ItemValMensuration8,
						R.id.ItemInfosNotes
					}) ;
		}

		((MainActivity) activity).chartDrawn = false;
		((MainActivity) activity).allowRefresh=true;

	}

	/*******************************************************************************
	 * 
	 * Refresh et affiche la liste de l'historique
	 * 
	 ******************************************************************************/

	private void refreshList()
	{
		// Runs on the UI thread through the runnable posted by reload, once buildHistoryRows has
		// finished.
		historyList.setAdapter(historyAdapter);

		// Registering again after each new adapter keeps the long-press context menu on the list.
		activity.registerForContextMenu(historyList);   

		// reinit loading flag
		loading = false;

		// Clearing this shared flag marks the history as up to date.
		AppState.historyChanged=false;
	}

	/*******************************************************************************
	 * 
	 *  Import CSV file dans SQLite
	 * 
	 ******************************************************************************/	

	private int importCsv()
	{

		// Copie le buffer
		String fileContents = exportBuffer.substring(0);		

		// Working copy that the loop below cuts down from the front, one newline at a time, to
		// count lines.
		String fileContentsTmp = fileContents;
		String lineTmp;
		boolean condition= true;
		int offset=0;
		int nlines=0;
		int count=0;

		// determine nombre de lignes
		while (condition==true) {

			// Each newline counts as one line, so "h\na\nb\n" gives 3. Text after the last newline
			// is not counted and, in the loading loop below, not read.
			offset = fileContentsTmp.indexOf('\n',0); 
			condition= (offset != -1);
			if (condition){
				fileContentsTmp = fileContentsTmp.substring(++offset); 
				nlines++;
			}
		}

		condition = true;

		// determine le nombre de colonnes .csv (au plus 18)
		offset = fileContents.indexOf('\n',0); 
		// The header is the text before the first newline, so the file must contain one. Columns
		// are the semicolons plus one, capped at 18: seventeen semicolons or more give 18.
		fileContentsTmp = fileContents.substring(0, offset);
		count=1;

		// count starts at 1 and stops growing at 18, which bounds the width of the matrix built
		// below.
		while (condition==true && count <= 17){
			offset = fileContentsTmp.indexOf(';',0); 
			condition= (offset != -1);

			if (condition){
				fileContentsTmp = fileContentsTmp.substring(++offset);
				count++;
			}
		}
		
		// Prend -1 éléments pour skipper les titres des colonnes
		if (nlines>0) nlines = nlines - 1;

		// One row per data line and one slot per header column; the header line itself has been
		// subtracted from nlines.
		String[][] inputContents = new String[nlines][count]; 
		// Two passes each advance the progress bar per row, one to split the lines and one to save
		// them.
		progressDialog.setMax(nlines*2);	
		offset = fileContents.indexOf('\n',0); 
		// Skips the header line so the first stored row is the first data line.
		fileContentsTmp = fileContents.substring(offset + 1);
		condition= true;
		// row counts from 1 and indexes with row - 1. It is also incremented on the last pass,
		// which finds no newline and stores nothing.
		int row = 1;

		// Charger la matrice contents
		while (condition==true){

			progressDialog.incrementProgressBy(1);
			offset = fileContentsTmp.indexOf('\n',0); 
			condition= (offset != -1);
			if (condition){
				lineTmp = fileContentsTmp.substring(0, offset);
				fileContentsTmp = fileContentsTmp.substring(++offset);

				int last = 0;        			
				int index;
				for (int i = 1; i <= count; i++) 
				{
					// Each field runs up to the next ';' after the previous one, and the last
					// field takes the rest of the line. With count 4, "d;80.0;176.4;n" splits into
					// "d", "80.0", "176.4" and "n".
					index = (i != count)?lineTmp.indexOf(';',last):lineTmp.length();
					inputContents[row-1][i-1]= lineTmp.substring(last, index); 
					last=index+1;
				}
			}

			row++;
		}

		// Second pass: each row's fields are copied into the database staging fields, then
		// saveWeighIn stores the entry.
		for (int i=0; i<nlines; i++)    {

			progressDialog.incrementProgressBy(1);
			try   {
				((MainActivity) activity).database.DateSet = ((MainActivity) activity).toDisplayDate(inputContents[i][0]);
			} catch (ParseException e1)   {

				((MainActivity) activity).database.DateSet = ""; 
			}

			((MainActivity) activity).database.weightKg = HistoryListAdapter.parseFloatSansTexte(inputContents[i][1]);
			((MainActivity) activity).database.weightLb = HistoryListAdapter.parseFloatSansTexte(inputContents[i][2]);

			// The layout follows the column count of the header. 4 means date, kg, lb and note. 5
			// adds body fat before the note. 12 and 13 mean body fat, note and seven measurements,
			// with a free measurement in 13. Any other count is read as the full 18-column layout:
			// composition values in columns 3 to 8, note in 9, and eight measurements in 10 to 17.
			if (count==4) {

				((MainActivity) activity).database.note = ((MainActivity) activity).unescapeNewlines(inputContents[i][3]);
				((MainActivity) activity).database.bodyFat = 0;
			}

			else if (count==5) {
				((MainActivity) activity).database.bodyFat = HistoryListAdapter.parseFloatSansTexte(inputContents[i][3]);
				((MainActivity) activity).database.note = ((MainActivity) activity).unescapeNewlines(inputContents[i][4]);
			}

			else if (count!=12 && count!=13) {

				((MainActivity) activity).database.bodyFat = HistoryListAdapter.parseFloatSansTexte(inputContents[i][3]);
				((MainActivity) activity).database.muscleKg = HistoryListAdapter.parseFloatSansTexte(inputContents[i][4]);
				((MainActivity) activity).database.muscleLb = HistoryListAdapter.parseFloatSansTexte(inputContents[i][5]);
				((MainActivity) activity).database.musclePercent = HistoryListAdapter.parseFloatSansTexte(inputContents[i][6]);
				((MainActivity) activity).database.bodyWater = HistoryListAdapter.parseFloatSansTexte(inputContents[i][7]) ;
				((MainActivity) activity).database.visceralFat = HistoryListAdapter.parseFloatSansTexte(inputContents[i][8]);
				((MainActivity) activity).database.note = ((MainActivity) activity).unescapeNewlines(inputContents[i][9]);
				((MainActivity) activity).database.calf= HistoryListAdapter.parseFloatSansTexte(inputContents[i][10]);
				((MainActivity) activity).database.thigh = HistoryListAdapter.parseFloatSansTexte(inputContents[i][11]) ;
				((MainActivity) activity).database.hip = HistoryListAdapter.parseFloatSansTexte(inputContents[i][12]) ;
				((MainActivity) activity).database.me_waist = HistoryListAdapter.parseFloatSansTexte(inputContents[i][13]) ;
				((MainActivity) activity).database.chest = HistoryListAdapter.parseFloatSansTexte(inputContents[i][14]) ;
				((MainActivity) activity).database.upperarm = HistoryListAdapter.parseFloatSansTexte(inputContents[i][15]) ;
				((MainActivity) activity).database.forearm = HistoryListAdapter.parseFloatSansTexte(inputContents[i][16]) ;
				((MainActivity) activity).database.mens_libre = HistoryListAdapter.parseFloatSansTexte(inputContents[i][17]) ;
			}

			else {
				((MainActivity) activity).database.bodyFat = HistoryListAdapter.parseFloatSansTexte(inputContents[i][3]);
				((MainActivity) activity).database.note = ((MainActivity) activity).unescapeNewlines(inputContents[i][4]);
				((MainActivity) activity).database.calf= HistoryListAdapter.parseFloatSansTexte(inputContents[i][5]);
				((MainActivity) activity).database.thigh = HistoryListAdapter.parseFloatSansTexte(inputContents[i][6]) ;
				((MainActivity) activity).database.hip = HistoryListAdapter.parseFloatSansTexte(inputContents[i][7]) ;
				((MainActivity) activity).database.me_waist = HistoryListAdapter.parseFloatSansTexte(inputContents[i][8]) ;
				((MainActivity) activity).database.chest = HistoryListAdapter.parseFloatSansTexte(inputContents[i][9]) ;
				((MainActivity) activity).database.upperarm = HistoryListAdapter.parseFloatSansTexte(inputContents[i][10]) ;
				((MainActivity) activity).database.forearm = HistoryListAdapter.parseFloatSansTexte(inputContents[i][11]) ;

				// 13 colonnes : mensuration supplémentaire
				if (count == 13)
					((MainActivity) activity).database.mens_libre = HistoryListAdapter.parseFloatSansTexte(inputContents[i][12]) ;

				else
					((MainActivity) activity).database.mens_libre = 0;
			}

			// ignore la ligne si selectedDate est vide
			if (((MainActivity) activity).database.DateSet.length()!=0)
				((MainActivity) activity).database.saveWeighIn("", activity);

		}

		// Returns every data line read, including lines skipped for an empty date; startRestore
		// shows this count.
		return nlines;
	}

	/*******************************************************************************
	 * 
	 *  Export la database SQL vers CSV
	 * 
	 ******************************************************************************/	

	private int exportRows()
	{
		String columnName, dbField;
		
		// The cursor's own column names become the CSV header, so the backup's column count is set
		// by this query.
		Cursor current = ((MainActivity) activity).database.queryAllDetails();
		
		int nlignes = current.getCount();
		current.moveToFirst();	

		// With no rows, nothing is written to the buffer, not even the header, and 0 is returned,
		// so startBackup skips writing the file.
		Boolean hasRow = nlignes > 0;				
		progressDialog.setMax(nlignes);

		// ligne des titres de colonnes
		if (hasRow) {

			// Header fields are joined by ';' with no quoting, the separator that importCsv splits
			// on.
			for (int i = 0; i < current.getColumnCount(); i++) {

				columnName = current.getColumnName(i);
				
				if (i != 0) exportBuffer.append(";");
				exportBuffer.append(columnName);
				
			}
			exportBuffer.append('\n');
		}

		int count = 0;
        
		while (hasRow) {

			progressDialog.incrementProgressBy(1);
			
			// Column index 9 goes through escapeSemicolons because fields are joined by ';'; it is
			// the field importCsv's full layout reads back as the note through unescapeNewlines.
			for (int i = 0; i < current.getColumnCount(); i++) {	
				
				// colonne note
				if (i==9)
					dbField = ((MainActivity) activity).escapeSemicolons(current.getString(i));
				else {
					dbField = current.getString(i);
				}
				
				if (i != 0) exportBuffer.append(";");
				exportBuffer.append(dbField);
			}

			exportBuffer.append('\n');
			hasRow = current.moveToNext();
			// The count of data rows written, used by startBackup to decide whether to write the
			// file and shown in the confirmation.
			count++;
		} 
		current.close();

		return count;
	}


	/*******************************************************************************
	 *	Export sous format HTML
	 *******************************************************************************/   

	private int buildHtmlTable()
	{

		// orientation et taille écran
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Refreshes the stored screen size from the default display, then replaces the rotation
		// value with 0 when the screen is taller than wide and 1 otherwise.
		MainActivity.orientation = display.getOrientation();
		((MainActivity) activity).screenWidth = display.getWidth(); 
		((MainActivity) activity).screenHeight = display.getHeight(); 

		if (((MainActivity) activity).screenHeight > ((MainActivity) activity).screenWidth) 
			MainActivity.orientation = 0;
		else
			MainActivity.orientation = 1;

		// The report is built from the adapter of the last list build, so its rows, order and
		// period are those on screen, not a new query.
		HistoryListAdapter adapter = historyAdapter;
		int nlignes = adapter.getCount();
		Boolean hasRow = nlignes > 0;				
		progressDialog.setMax(nlignes);
                   
		writeHtmlHeader();   
                    
		boolean displayNotes = true;
		// The same test as in writeHtmlHeader, so the notes cell appears in the rows exactly when
		// the header has a notes column.
		if (chartSpinner.getSelectedItemPosition() > 3 && chartSpinner.getSelectedItemPosition() != 8)
			displayNotes = false;
  
		HashMap<String,String> myItem;
		String TextDate, TextPoids, TextPdif, TextBilan, TextPdif3, TextMusclePdif1,TextBodyWaterDif, TextVisceralFatDif, 
				TextIMCdif, TextBodydif, colortemp1, colortemp2, TextNotes, TextBodyFat;
                      
		int i = 0;
		while (hasRow) {
                               
			progressDialog.incrementProgressBy(1);
			myItem = (HashMap<String, String>)adapter.getItem(i);
			TextDate = myItem.get("Date");
			TextPoids = myItem.get("PoidsAff") +"&nbsp;";      
			TextPdif = myItem.get("PoidsDif") +"&nbsp;";
			TextBilan = myItem.get("PoidsDif2") +"&nbsp;";
			TextBodyWaterDif = "&nbsp;";
			TextVisceralFatDif = "&nbsp;";
                       
			TextBodyFat = myItem.get("BodyFat");
			// An estimated body fat such as "(18.84)" becomes "(18.84%)" by dropping the last
			// character and appending "%)"; a measured "22.50" becomes "22.50%".
			if (TextBodyFat.indexOf (")") > 0)
				TextBodyFat = TextBodyFat.substring(0, TextBodyFat.length() - 1) + "%)";
			else 
				TextBodyFat = TextBodyFat + "%";
                                          
			TextBodydif = TextBodyFat + "&nbsp;";
			TextIMCdif = myItem.get("IMC") + "&nbsp;";
            
			// muscleDisplay 4 shows muscle mass and 2 shows muscle percent; any other value gives
			// no muscle column in either the header or the rows.
			if (((MainActivity) AppState.activity).database.muscleDisplay==4)
				TextMusclePdif1 = myItem.get("PoidsMuscleAff") +"&nbsp;"; 

			else if (((MainActivity) AppState.activity).database.muscleDisplay!=2)
				TextMusclePdif1 = "&nbsp;";

			else
				TextMusclePdif1 = myItem.get("PoidsMusclePercent") +"&nbsp;"; 
            
			// Body water gets "%" unless its text contains a dash.
			if (((MainActivity) AppState.activity).database.OptionBodyWater==2)   {
				TextBodyWaterDif  = myItem.get("TBW");

				// ajoute le % si nécessaire 
				if (TextBodyWaterDif.indexOf ("-") == -1)
					TextBodyWaterDif = TextBodyWaterDif + "%";

				TextBodyWaterDif +=  "&nbsp;";
			}
             
			if (((MainActivity) AppState.activity).database.OptionVisceralFat==2)  
				TextVisceralFatDif  = myItem.get("VisceralFat") +"&nbsp;";
                         
			TextPdif3 = myItem.get("PoidsDif3") +"&nbsp;";
			TextNotes = "";
                        
			if (displayNotes)
				TextNotes = ((MainActivity) activity).toHtmlBreaks(myItem.get("Notes"));
                         
			// &nbsp; keeps an empty cell from collapsing in the bordered table.
			if (TextNotes.length() == 0)
				TextNotes = "&nbsp;";    
                       
			// The color codes stored per row by buildHistoryRows choose the span colors of the two
			// variation cells.
			colortemp1 = myItem.get("color1");
			colortemp2 = myItem.get("color2");
                                               
			// Ligne de valeurs dans le html
			exportBuffer.append("<TR>\n");
                        
			exportBuffer.append(String.format(
					"<TD align=center>%s</TD>\n", TextDate));
                        
			exportBuffer.append(String.format(
					"<TD align=right>%s</TD>\n", TextPoids));
                        
			// The two variation cells are the only colored ones: color1 for the change from the
			// previous row and color2 for the change since the reference weight.
			exportBuffer.append(String.format( "<TD align=right>" +
					"<span style=\"color:%s\">%s</span></TD>\n",
				colorForCode(colortemp1), TextPdif));
                        
			exportBuffer.append(String.format("<TD align=right>" +
					"<span style=\"color:%s\">%s</span></TD>\n",
							colorForCode(colortemp2),TextBilan));
                        
			// The conditions for the optional cells match those for the header columns in
			// writeHtmlHeader, so header and row cells stay in step.
			if (((MainActivity) AppState.activity).database.muscleDisplay==4 ||
										((MainActivity) AppState.activity).database.muscleDisplay==2) {
				exportBuffer.append(String.format(
						"<TD align=right>%s</TD>\n", TextMusclePdif1));
			}
                        
			exportBuffer.append(String.format(
					"<TD align=right>%s</TD>\n", TextIMCdif));
                        
			exportBuffer.append(String.format(
					"<TD align=right>%s</TD>\n", TextBodydif));
                        
			if (((MainActivity) AppState.activity).database.OptionBodyWater==2) {
				exportBuffer.append(String.format(
						"<TD align=right>%s</TD>\n", TextBodyWaterDif));
			}
                        
			if (((MainActivity) AppState.activity).database.OptionVisceralFat==2) {
				exportBuffer.append(String.format(
						"<TD align=right>%s</TD>\n", TextVisceralFatDif));
			}
                        
			exportBuffer.append(String.format(
				"<TD align=right>%s</TD>\n", TextPdif3));

			// Ajout des mensurations
			for (int p = 0; p < ((MainActivity) activity).database.maColonne.nbItems; p++) {
				// Writes one cell per visible measurement, in the order of the header titles from
				// maColonne.htmlDatas.
				exportBuffer.append(String.format("<TD align=right>%s</TD>\n",
                    													myItem.get(String.format("valeurM%d",p+1)) +"&nbsp;"));
			}
                        
			if (displayNotes)   {
				exportBuffer.append(String.format("<TD align=left>%s</TD>\n", TextNotes));
			}
               
			exportBuffer.append("</TR>\n");
			i++;
			hasRow = i < nlignes;
		} 

		// Ferme la table .html
		exportBuffer.append("</TABLE>");
		exportBuffer.append("</body>");

		// Returns the number of rows written; 0 makes startHtmlExport skip writing the file.
		return nlignes;
	}

	/*******************************************************************************
	 * 
	 * Retourne la période affichée  
	 * 
	 ******************************************************************************/
	private String periodLabel() {
		// With both bounds set the label reads "from start to end", with only a start it reads
		// "from start until today", and with only an end it reads "until end". With neither it
		// stays empty.
		String period = "";

		if (((MainActivity) activity).database.periodStart.length() != 0 
			|| ((MainActivity) activity).database.periodEnd.length() != 0) {
			if (((MainActivity) activity).database.periodStart.length() != 0) {
				period = activity.getString(R.string.TextCourbeDu) 
					+ " " + ((MainActivity) activity).database.periodStart;
				if (((MainActivity) activity).database.periodEnd.length() != 0) 
					period += " " + activity.getString(R.string.TextCourbeAu) 
						+ " " + ((MainActivity) activity).database.periodEnd;

				else 
					period += " " + activity.getString(R.string.TextCourbeAToday);
			}

			else if (((MainActivity) activity).database.periodEnd.length() != 0)  

				period = activity.getString(R.string.TextCourbeAu) 
								+ " " + ((MainActivity) activity).database.periodEnd;

			else  
				period += " " + activity.getString(R.string.TextCourbeAToday);
		}

		// A non-empty label is wrapped in parentheses, so reportTitle can drop it straight into
		// its template, and an empty one adds nothing.
		if (period.length() != 0)  
			period = "(" + period + ")";
		return period;
	}

	/**
	 * 
	 * Retourne le report title  
	 */
	private String reportTitle() {

		String titlePrefix = activity.getString(R.string.Titre_Report) + " ";  
		Object[] Tab = new Object[1];

		// Positions 3, 4, 7 and 8 depend on a date range, so their titles fill the period label
		// into a one-placeholder template; the others use a fixed text, and any other position
		// gives the prefix alone.
		switch (chartSpinner.getSelectedItemPosition()) {
		case 0: 
			return titlePrefix + activity.getString(R.string.TextCourbeByJrsM);
		case 1:
			return titlePrefix + activity.getString(R.string.TextCourbeByJrs);
		case 2:
			return titlePrefix + activity.getString(R.string.TextCourbeBy30Jrs);
		case 3:
			Tab[0] = periodLabel();
			return titlePrefix + String.format(activity.getString(R.string.TextCourbeByObj), Tab);
		case 4:
			Tab[0] = periodLabel();
			return titlePrefix + String.format(activity.getString(R.string.TextCourbeBySem), Tab);
		case 5:
			return titlePrefix + activity.getString(R.string.TextCourbeByMois);
		case 6:
			return titlePrefix + activity.getString(R.string.TextCourbeByMoisAvg);
		case 7:
			Tab[0] = periodLabel();
			return titlePrefix + String.format(activity.getString(R.string.TextCourbeBySemaineAvg), Tab);
		case 8:
			Tab[0] = periodLabel();
			return titlePrefix + String.format(activity.getString(R.string.TextCourbeByJrMCustom), Tab);
		default:
			return titlePrefix;
		}
	}

	/**
	 * 
	 * Formatage du header html  
	 */
	private void writeHtmlHeader() {

		// The header declares UTF-8, and the table caption holds the title from reportTitle.
		exportBuffer.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
		exportBuffer.append("<head>\n");
		exportBuffer.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
		exportBuffer.append("</head>\n");
		exportBuffer.append("<body>\n");

		exportBuffer.append("<TABLE BORDER=1 cellspacing=\"0\" cellpadding=\"0\">\n");
		exportBuffer.append("<CAPTION>" + reportTitle() + "</CAPTION>\n");
		exportBuffer.append("<TR BGCOLOR=\"#FFFF99\">\n");

		// Column order: date, weight, the two variations, optional muscle, BMI, body fat, optional
		// water and visceral fat, variation to target, the measurements, then optional notes.
		// buildHtmlTable writes its cells in this same order.
		exportBuffer.append("\t<TH align=center WIDTH=100>" + activity.getString(R.string.TextTitreDate) + "</TH>\n");
		exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitrePoids) + "</TH>\n");
		exportBuffer.append("\t<TH align=center WIDTH=50>" + activity.getString(R.string.TextTitreVariationPoidsL) + "</TH>\n");
		exportBuffer.append("\t<TH align=center WIDTH=50>" + activity.getString(R.string.TextTitreVariationPoidsP) + "</TH>\n"); 

		// Ajout titre colonne muscle
		if (((MainActivity) AppState.activity).database.muscleDisplay == 4) 
			exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitrePoidsMuscle)
				+ "</TH>" + '\n');

		else if (((MainActivity) AppState.activity).database.muscleDisplay == 2)
			exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitrePoidsMuscle)
				+ "</TH>" + '\n');

		exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitreIMC) + "</TH>\n"); 
		exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitreBodyFat) + "</TH>\n");

		// Ajout titre colonne eau dans le corps 
		if (((MainActivity) AppState.activity).database.OptionBodyWater==2)  
			exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitreBodyWater)
								+ "</TH>\n");

		// Ajout titre colonne Visceral Fat
		if (((MainActivity) AppState.activity).database.OptionVisceralFat==2)   
			exportBuffer.append("\t<TH align=center WIDTH=70>" + activity.getString(R.string.TextTitreVisceralFat)
							+ "</TH>\n");
				
		exportBuffer.append("\t<TH align=center WIDTH=50>" + activity.getString(R.string.TextTitreVariationPoidsT) + "</TH>\n"); 
                        
		// titres des mensurations
		for (int i = 0; i < ((MainActivity) activity).database.maColonne.nbItems; i++) {
			// Measurement titles come from maColonne.htmlDatas, one per item of nbItems, matching
			// the valeurM cells in each row.
			exportBuffer.append("\t<TH align=center WIDTH=60>" + ((MainActivity) activity).database.maColonne.htmlDatas.get(i).get("titre") + "</TH>\n");
		}
	
		// exclure les notes pour certains graphiques de l'historique
		if (chartSpinner.getSelectedItemPosition() > 3  
				&& chartSpinner.getSelectedItemPosition() != 8)
				;	
		else 
			exportBuffer.append("\t<TH align=center>" + activity.getString(R.string.TextAddNote)
								+ "</TH>\n");      
		exportBuffer.append("</TR>\n");
	}

	/**
	 * 
	 * Nombre de jours restants jusqu'à la date d'objectif 
	 */
	private int daysRemaining()
	{
		// Days from now until goalDate, counting the current day: the truncated difference
		// plus 1. On the objective day itself the difference is a fraction of a negative day,
		// truncated to 0, so 1 is returned, and the day after gives 0. Empty or unparsable dates
		// give 0.
		try {

			Date today = new Date();
			Date objectif = new SimpleDateFormat("dd/MM/yyyy").parse(
					((MainActivity) activity).database.goalDate);

			// Integer division truncates toward zero, so a goal 240 hours away gives 10 + 1 = 11.
			long days = ((objectif.getTime() - today.getTime()) / 1000 / 86400) + 1;

			return ((int) days);
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Rebuilds the list by running buildHistoryRows on a worker thread, then refreshList on the UI
	 * thread through handler. It returns at once while a build is in progress: the loading flag is
	 * set here, on the UI thread, so a second tap cannot start another build.
	 */
	public void reload() {

		// Mise à jour de l'historique déjà en cours
		if (loading)
			return ;
		loading = true;

		// Extrait la rotation de l'orientation
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation read above is overwritten from the stored screenHeight and screenWidth;
		// unlike buildHtmlTable, reload does not refresh those sizes first.
		MainActivity.orientation = display.getOrientation();

		if (((MainActivity) activity).screenHeight > ((MainActivity) activity).screenWidth)
			MainActivity.orientation = 0;
		else
			MainActivity.orientation = 1;

		// Lance la barre de progression
		progressDialog = new ProgressDialog(activity);    
		// A cancelable dialog can be closed by the user, but the worker thread keeps building and
		// refreshList still runs afterwards.
		progressDialog.setCancelable(true);

		progressDialog.setMessage(activity.getString(R.string.DlgBoxChargement));
		// Horizontal style, so the setMax and incrementProgressBy calls in buildHistoryRows show
		// as a filling bar.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.show();    

		// Refresh UI 
		final Runnable uiTask = new Runnable()  {
			public void run() 
			{
				// loading is cleared inside refreshList, so another reload can start once the new
				// adapter is attached.
				refreshList();
				
				// buildHistoryRows clears chartDrawn at the end of a build, so a completed build
				// is followed by refreshChart.
				if (!((MainActivity) activity).chartDrawn)
					((MainActivity) activity).refreshChart();
			} 
		};

		Thread workThread  = new Thread() {

			public void run() {

				// Construit la liste de l'historique
				buildHistoryRows();	

				// Dismiss dialogbox 
				progressDialog.dismiss();

				// refreshList sur le thread UI
				handler.post(uiTask);
			}

		}; 

		// reload returns right away; the list and the chart change later, when the posted runnable
		// runs.
		workThread.start();

	}

	/*******************************************************************************
	 * 
	 * Spinner pour déterminer le graphique => mise à jour de l'historique  
	 * 
	 ******************************************************************************/  
	public void setupGraphSpinner(boolean first)
	{
		// With first true the entries are rebuilt, and idx is read before the rebuild. The stored
		// graphDetail is selected after a rebuild, or else when it differs from idx.
		int idx = -1;
		if (!first)
			idx = chartSpinner.getSelectedItemPosition();

		if (first) {
			if (chartSpinner.getCount() != 0) 
				idx = chartSpinner.getSelectedItemPosition();

			// Rebuilding the adapter resets the selection to 0, which is why the stored
			// graphDetail is applied again below.
			ArrayAdapter<String> graphSpinnerAdapter = 
				new ArrayAdapter<String>(context, R.layout.spinner_item_white);
			graphSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                           
			// The add order fixes positions 0 to 8: last month, two months, 30 days, from start
			// date, weekday, first of month, monthly averages, weekly averages, custom.
			// buildHistoryRows maps them to queries in this order, and reportTitle maps them to
			// titles, so inserting an entry shifts every mapping.
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByJrsMHisto));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByJrsHisto));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByJrs30Histo));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByJrsObjHisto));
			// The weekday entry's text depends on GraphDay, so a changed weekday needs a rebuild
			// with first set to true.
			graphSpinnerAdapter.add(graphTitle());
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByMoisHisto));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByMoisAvgHisto));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphBySemaineAvgHisto));
			graphSpinnerAdapter.add(activity.getString(R.string.TextGraphByJrsMCustomHisto));
			chartSpinner.setAdapter(graphSpinnerAdapter);
		}
				
		// A spinner with no entries leaves idx at -1, so the stored choice is always applied on
		// the first build. A rebuild resets the selection to 0, so it always applies it too.
		if (first || idx != ((MainActivity) activity).database.graphDetail) 
			chartSpinner.setSelection(((MainActivity) activity).database.graphDetail);
	}


	public boolean exportHtml(final int resultCountScoped)
	{
		// Ecriture I/O
		try { 

			// Returns true only when the file was written. A WeighIn folder that cannot be made
			// gives false without a dialog; a write error is told in a toast.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				File dir = Environment.getExternalStorageDirectory();

				File fileDir = new File(dir, "WeighIn"); 
				boolean doSave = 
					(fileDir.mkdir()||fileDir.exists());
                 
				// A WeighIn folder that cannot be made skips the write and returns false without a
				// dialog.
				if (doSave){       

					// écrit le buffer au fichier
					htmlPath = "/WeighIn/" 
							+ activity.getString(R.string.nom_fichierHTML) 
							+ ((MainActivity) activity).timestampFor(1) + ".html";
					// Each report name includes a part from timestampFor, and the file is written
					// under "/sdcard" followed by htmlPath.
					FileOutputStream writer = new FileOutputStream("/sdcard" + htmlPath );
		                 
					byte[] encodedString = exportBuffer.toString().getBytes();
                
					try {
						writer.write(encodedString);    
					} finally {
						writer.close(); 
					}

					AlertDialog.Builder adbConfirm = new AlertDialog.Builder(activity);

					adbConfirm.setIcon(R.drawable.infos);
					adbConfirm.setTitle(R.string.menu_information);
					// Affiche le filepath  
					adbConfirm.setMessage(String.format(activity.getString(R.string.TextSaveFilehtml),
						resultCountScoped, "/sdcard" + htmlPath));
                        
					adbConfirm.setPositiveButton(activity.getString(R.string.ButtonYes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							Intent i = new Intent(Intent.ACTION_SEND);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra(Intent.EXTRA_EMAIL  , "");
							i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.subject_send_report));
							i.putExtra(Intent.EXTRA_TEXT, "");
							i.setType("text/plain");
								
							File storageRoot = new File( Environment.getExternalStorageDirectory(), "");
							// htmlPath holds the path written just above, so the share attaches
							// that same report.
							File file = new File(storageRoot, htmlPath);
							if (file.exists())
								try {
									i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
										context, "com.Health.WeighIn.fileprovider", file));
								} catch (Exception e) {
									e.printStackTrace();
								}

							try {
								activity.startActivity(Intent.createChooser(i, activity.getString(R.string.html_send)));

							} catch (ActivityNotFoundException ex) {
								ex.printStackTrace();
							}
							
							dialog.dismiss();
						}
					});

					adbConfirm.setNegativeButton(activity.getString (R.string.ButtonNo) , new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					});

					adbConfirm.show();

					return true;
				}

			}

			else {

				// Boîte de dialogue si la carte SD est indisponible 

				AlertDialog.Builder adb = new AlertDialog.Builder(activity);

				adb.setIcon(R.drawable.infos);
				adb.setTitle(R.string.menu_information);
				adb.setMessage(activity.getString(R.string.TextNosdcard));
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
					}
				});

				adb.show();
			}            

		} catch (IOException e){
			e.printStackTrace(); 
			Toast.makeText(activity, R.string.SaveKO, Toast.LENGTH_LONG).show();
		}

		return false;

	}

	/*******************************************************************************
	 * 
	 * Démarre le processus de sauvegarde (backup)
	 * 
	 ******************************************************************************/ 
	public void startBackup()
	{
		// Runs exportRows on a worker thread. Writing the file and showing its dialogs is posted
		// back through handler, and the file is written only when at least one row was exported.
		// busy is set here and cleared by the worker, so a tap while a backup, restore or HTML
		// export runs does nothing.
		if (!busy) {
			busy = true;
			// A fresh buffer for each backup, so rows of an earlier backup or report never leak
			// in.
			exportBuffer = new StringBuffer();
			progressDialog = new ProgressDialog(activity);

			progressDialog.setCancelable(true);
			progressDialog.setMessage(activity.getString(R.string.DlgBoxBackup));
			// Spinner style: the bar maximum that exportRows sets is not shown as progress.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		else
			return;

		final Runnable uiTask = new Runnable()  {
		public void run() 
		{

			// Runs on the UI thread after exportRows. With 0 rows nothing is written, and no
			// dialog is shown.
			if (resultCount > 0) 
				writeBackupFile(resultCount);
			} 
		};

		Thread workThread  = new Thread() {
		public void run() {

			// resultCount is shared by backup, restore and HTML export. It is set before the post,
			// so uiTask sees this run's count.
			resultCount = exportRows();

			progressDialog.dismiss();

			// écriture du fichier .csv sur le thread UI
			handler.post(uiTask);

			// busy is cleared right after the post, so a new operation can start before the file
			// dialog appears.
			busy = false;
			}

		}; 

		workThread.start();
	}

	/*******************************************************************************
	 * 
	 * Démarre le processus de restauration (Restore .csv)
	 * 
	 ******************************************************************************/ 

	public void startRestore()
	{ 
		// lire le fichier .csv  
		String _buffer = readBackupFile(activity, "WeighIn/BackUp/" + activity.getString(R.string.nom_fichierBackUp) + ".csv"); 

		// readBackupFile runs before the busy check, so its dialogs appear even while another
		// operation is running, but the import itself starts only when nothing is busy.
		if (_buffer != null && !busy) { 

			// An empty file returns before busy is set, so no dialog and no import follow.
			if (_buffer.length() == 0) return;

			busy = true;
			// importCsv reads its input from exportBuffer, so the file contents are placed there
			// first.
			exportBuffer = new StringBuffer(_buffer);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(activity.getString(R.string.DlgBoxRestore));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();

			// Refresh UI 
			final Runnable uiTask = new Runnable()  {
			public void run() 
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);

				adb.setIcon(R.drawable.infos);
				adb.setTitle(R.string.menu_information);
				// The message shows the data-line count returned by importCsv.
				adb.setMessage(String.format(activity.getString(R.string.TextSaveFileImport), resultCount ));
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					} 
				});

				adb.show();
			}  
		}; 

			Thread workThread  = new Thread() 
			{
				public void run()   
				{
					// importCsv saves each entry through the database from this worker thread.
					resultCount = importCsv();

					progressDialog.dismiss();  

					handler.post(uiTask);   
					busy = false;         
				}
			}; 

			workThread.start();
		}

	} 

	/*******************************************************************************
	 * 
	 * Démarre le processus de conversion en fichier .html  
	 * 
	 ******************************************************************************/   

	public void startHtmlExport()
	{
		if (!busy) {
			busy = true;
			// A fresh buffer, which writeHtmlHeader and buildHtmlTable fill from scratch.
			exportBuffer = new StringBuffer();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(activity.getString(R.string.DlgBoxConvertHTML));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		else
			return;

		// Refresh UI 
		final Runnable uiTask = new Runnable()  {
			public void run()  
			{
				// With no rows in the current list, no file is written and no dialog appears.
				if (resultCount > 0) 
					exportHtml(resultCount);
			} 
		};

		Thread workThread  = new Thread() {
			public void run() {

				resultCount = buildHtmlTable();
				progressDialog.dismiss();
                handler.post(uiTask);
				// Cleared right after the post, so another file operation may start before
				// exportHtml runs.
				busy = false;
			}
		};

		workThread.start();

	}

	/*******************************************************************************
	 * 
	 * Résumé (synthèse)
	 * 
	 ******************************************************************************/
	public ArrayList<HashMap<String, String>> buildSummaryList()
	{
		// Each map is one summary line. Section headers fill only titre, while figure lines fill
		// texte with the label and valeur with the value.
		ArrayList<HashMap<String, String>> sum = new ArrayList<HashMap<String, String>>();
		// The goal counts as a loss when the start weight in kilograms exceeds the target, as in
		// buildHistoryRows.
		boolean loss = ((MainActivity) activity).database.startWeightKg - ((MainActivity) activity).database.targetWeightKg > 0 ; 
		// Without a goal date, the planned and needed rates show Synthese_obj_NC instead of
		// figures.
		boolean hasObj = ((MainActivity) activity).database.goalDate.length() > 0 ;  
		// The latest stored weight; every since-start and remaining figure is computed from it.
		float cpoids = ((MainActivity) activity).database.getLatestWeight();
		String startPoidsStartDate = ((MainActivity) activity).database.getFirstDate();

		// Planned duration is the days from the start date to goalDate, and 0 when either is
		// missing. Weeks are days / 7, so 70 days give 10.0 weeks.
		int daysToObjective = daysUntil(startPoidsStartDate);
		float weeksToObjective = (daysToObjective > 0)? daysToObjective/7.0f : 0.0f;
		int daysSinceStart = DateUtils.daysSinceDate(startPoidsStartDate);
		float weeksSinceStart = (daysSinceStart > 0)? daysSinceStart/7.0f : 0.0f;
		// Days left counting today, 0 once the goal date has passed or when it is missing.
		int daysLeft = daysRemaining(); 
		// Weeks are days / 7, so 14 days give 2.0 weeks; zero or negative days give 0.
		float weeksLeft = (daysLeft > 0)? daysLeft/7.0f : 0.0f;

		String unitGram = "";
		String unit;
		String unitDiffere;
		// Unit 0 is kilograms, whose small values are shown in grams; 1 is pounds; 2 is stones,
		// where unit is the stone abbreviation placed between two numbers and unitDiffere is
		// pounds for values under one stone.
		int unitType = ((MainActivity) activity).database.weightUnit;

		if (unitType == 0) {
			unit = " " + activity.getString(R.string.EPoidsKg);
			unitDiffere = " " +activity.getString(R.string.EPoidsKg);
			unitGram = " g";
			} else if (unitType == 1) {
				unit = " " + activity.getString(R.string.EPoidsLbs);
				unitDiffere = " " +activity.getString(R.string.EPoidsLbs);
			} else {
				unit = activity.getString(R.string.EPoidsStoneAbr);
				unitDiffere = " " +activity.getString(R.string.EPoidsLbs);
			}

		// Measurement deltas in the later sections are suffixed with centimetres or inches from
		// heightUnit.
		String unitTaille = (((MainActivity) activity).database.heightUnit == 0)? 
			" " + activity.getString(R.string.ETailleCm) : 
			" " + activity.getString(R.string.ETailleIn);

		// titre objectif
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("titre", String.format(
			activity.getString(R.string.Synthese_titre_obj), daysToObjective, weeksToObjective));
		item.put("texte", "");
		item.put("valeur", "");
		sum.add(item);

		// poids de départ
		item = new HashMap<String, String>();
		item.put("titre", "");
		item.put("texte", activity.getString(R.string.Synthese_PoidsDep));
		float coomingFrom;

		// With an objective start date set, the start weight comes from getWeight. Otherwise
		// it is the stored start weight in the display unit, lbs for stones.
		if (((MainActivity) activity).database.DateObjectifStart != null 
			&& ((MainActivity) activity).database.DateObjectifStart.length() > 0)
			coomingFrom = ((MainActivity) activity).database.getWeight(""); 

		else 
			coomingFrom = (unitType == 0)?
							((MainActivity) activity).database.startWeightKg : ((MainActivity) activity).database.initialWeightLb ;

		// The target weight in the display unit, pounds for stones, so it matches coomingFrom.
		float targetFrom = (unitType == 0)?
							((MainActivity) activity).database.targetWeightKg : ((MainActivity) activity).database.targetWeightLb;

		// Stone mode shows whole stones, the unit, then remaining pounds with one decimal.
		if (unitType==2) {
			WeightValue poidsDep = new WeightValue(coomingFrom);
			item.put("valeur", String.format(
				"%d %s %.01f", poidsDep.stones, unit, poidsDep.remainderPounds));
		}
		
		else 
			item.put("valeur", String.format("%.01f", coomingFrom) + unit);
	
		sum.add(item);  
		item = new HashMap<String, String>();
	
		// Poids à perdre ou à prendre
		item.put("titre", "");

		float toReach;

		// The amount still to go at the start, positive when the target lies in the goal's
		// direction: start 80 and target 70 give 10.0.
		if (loss) { 
			item.put("texte", activity.getString(R.string.Synthese_PoidsPerdre));
			toReach = coomingFrom - targetFrom;
		}
		
		else {
			item.put("texte", activity.getString(R.string.Synthese_PoidsPrendre));
			toReach = targetFrom - coomingFrom;
		}

		if (unitType==2) {  
			WeightValue values = new WeightValue(toReach);

			// In stone mode an amount under one stone is shown in pounds with unitDiffere.
			if (values.stones>=1)  
				item.put("valeur",String.format( 
					"%d %s %.1f" , values.stones, unit, values.remainderPounds));
										
			else       
				item.put("valeur",  String.format(
					"%.01f", toReach)+ unitDiffere); 
		}
	
		else
			item.put("valeur",  String.format("%.01f", toReach) + unit);

		sum.add(item);  
		item = new HashMap<String, String>();

		// Moyenne par jour prévue jusqu'à la date d'objectif 
		item.put("titre", "");

		float perDayPlanned;

		if (loss) {
			item.put("texte", activity.getString(R.string.Synthese_PerteMoyJrs));
			// The planned rate is the whole amount over the planned days: 10 kg over 70 days is
			// 0.142857 kg a day. Being under 1 in kilogram mode, it is shown as
			// Math.round(142.857) = 143 g.
			perDayPlanned = (!hasObj) ? 0.0f : (coomingFrom - targetFrom)/daysToObjective; 
		}
		else {
			item.put("texte", activity.getString(R.string.Synthese_PrendreMoyJrs));
			perDayPlanned = (!hasObj) ? 0.0f : (targetFrom - coomingFrom)/daysToObjective; 
		}

		// A value of 1 or more in kilograms, and any value in pounds, is shown with three
		// decimals.
		if (hasObj) { 

			if (unitType==2) {  
				WeightValue values = new WeightValue(perDayPlanned);

				if (values.stones<1)  
					item.put("valeur",  String.format(
						"%.03f", perDayPlanned) + unitDiffere);
												
				else
					item.put("valeur",  String.format("%d %s %.1f" , values.stones, unit, values.remainderPounds));
			} 
			
			else if (unitType == 0 && perDayPlanned < 1 )
				item.put("valeur",  String.format("%d", Math.round(perDayPlanned*1000)) + unitGram);
				
			else 
				item.put("valeur",  String.format("%.03f", perDayPlanned)+ unit);  
		}
		
		else 
			item.put("valeur", activity.getString(R.string.Synthese_obj_NC));

		sum.add(item);
		item = new HashMap<String, String>();

		// Moyenne par semaine prévue jusqu'à la date d'objectif 
		item.put("titre", "");

		float perWeekPlanned;
					
		if (loss) {
			item.put("texte", activity.getString(R.string.Synthese_PerteMoySem));
			// The planned weekly rate: 10 kg over 10.0 weeks gives 1.0, which is not under 1 and
			// so is shown as "1.000" in kilograms.
			perWeekPlanned = (!hasObj) ? 0.0f : (coomingFrom - targetFrom)/weeksToObjective; 
		} 
		
		else  { 
			item.put("texte", activity.getString(R.string.Synthese_PrendreMoySem));
			perWeekPlanned = (!hasObj) ? 0.0f : (targetFrom - coomingFrom)/weeksToObjective;
		}

		if (hasObj) { 

			if (unitType==2) {  
				WeightValue values = new WeightValue(perWeekPlanned);

				if (values.stones<1) 
					item.put("valeur",  String.format( "%.03f", perWeekPlanned) + unitDiffere);
											
				else
					item.put("valeur",   String.format("%d %s %.1f" , values.stones, unit, values.remainderPounds));
			}

			else if (unitType == 0 && perWeekPlanned < 1)
				item.put("valeur",  String.format("%d", Math.round(perWeekPlanned*1000)) + unitGram);              
								
			else item.put("valeur",  String.format("%.03f", perWeekPlanned)+ unit);  
		}
									
		else 
			item.put("valeur", activity.getString(R.string.Synthese_obj_NC));

		sum.add(item);
		item = new HashMap<String, String>();

		// date courante   
		item.put("titre", String.format(
			activity.getString(R.string.Synthese_titre_now), daysSinceStart, weeksSinceStart));
		item.put("texte", "");
		item.put("valeur", "");
		sum.add(item);
		item = new HashMap<String, String>();

		// Poids actuel
		item.put("titre", "");
		item.put("texte", activity.getString(R.string.Synthese_poids));
		
		// The current weight in the same display form as the start weight.
		if (unitType==2) {
			WeightValue cp = new WeightValue(cpoids);
			item.put("valeur",   String.format(
				"%d %s %.01f", cp.stones, unit, cp.remainderPounds));
		}
		
		else
			item.put("valeur",  String.format("%.01f", cpoids) + unit);

		sum.add(item);
		item = new HashMap<String, String>();

		// Poids perdu ou pris depuis le départ
		item.put("titre", "");

		float achieved;

		// With a loss goal, achieved is start minus current. 80 to 79.4 gives 0.6, shown as 600 g.
		// A negative value means weight was gained and is shown with "+" under the gained label.
		if (loss) {
			achieved = coomingFrom-cpoids;
			if (achieved >= 0) {
				item.put("texte", activity.getString(R.string.Synthese_perduPoids));
				
				if (unitType==2) {
					WeightValue values = new WeightValue(achieved);
					if (values.stones<1) 
						item.put("valeur",  String.format(
							"%.03f", achieved) + unitDiffere);
												
					else
						item.put("valeur",  String.format("%d %s %.1f" , values.stones, unit, values.remainderPounds));
				}

				else if (unitType == 0 && achieved < 1)
					item.put("valeur",  String.format("%d", Math.round(achieved*1000)) + unitGram);
									
				else
					item.put("valeur",  String.format("%.03f", achieved)+ unit);
			}

			else  {   
				item.put("texte", activity.getString(R.string.Synthese_prisPoids));
				if (unitType==2) { 
					WeightValue values = new WeightValue(Math.abs(achieved));
					if (values.stones>=1)
						item.put("valeur",  String.format(
							"+%d %s %.1f" , values.stones, unit, values.remainderPounds));
					
					else  
						item.put("valeur",  String.format( 
							"+%.03f", Math.abs(achieved)) + unitDiffere);		
				}
					
				else if (unitType == 0 && Math.abs(achieved) < 1)
					item.put("valeur",  String.format("+%d", Math.round(Math.abs(achieved*1000)))+ unitGram);
									
				else  
					item.put("valeur",  String.format("+%.03f", Math.abs(achieved))+ unit);
			}
		}

		else  {

			// With a gain goal the subtraction is reversed, so a positive achieved is weight
			// gained and a negative one is shown with "-" under the lost label.
			achieved = cpoids-coomingFrom;
										
			if (achieved >= 0) {

				item.put("texte", activity.getString(R.string.Synthese_GainPoids));

				if (unitType==2) {
					WeightValue values = new WeightValue(achieved);

					if (values.stones>=1)
						item.put("valeur",  String.format(
							"%d %s %.1f" , values.stones, unit, values.remainderPounds));
					
					else  
						item.put("valeur",  String.format(
							"%.03f", achieved) + unitDiffere);
				}

				else if (unitType == 0 && achieved < 1)
					item.put("valeur",  String.format("%d", (int) (achieved*1000)) + unitGram);
									
				else  
					item.put("valeur",  String.format("%.03f", achieved)+ unit);
			}
		
			else {
				item.put("texte", activity.getString(R.string.Synthese_perduPoids));
				if (unitType==2) { 
					WeightValue values = new WeightValue(Math.abs(achieved));
					if (values.stones>=1)
						item.put("valeur",   String.format(
							"-%d %s %.1f" , values.stones, unit, values.remainderPounds));
					
					else  
						item.put("valeur",String.format( 
							"-%.03f", Math.abs(achieved))+ unitDiffere);
				}
		 
				else if (unitType == 0 && Math.abs(achieved) < 1)
					item.put("valeur", String.format("-%d", Math.round(Math.abs(achieved*1000))) + unitGram);
									
				else  
					item.put("valeur", String.format("-%.03f", Math.abs(achieved))+ unit);
			}
		} 
									
		sum.add(item);
		item = new HashMap<String, String>();

		// Moyenne par jour depuis le départ
		item.put("titre", "");

		float perDaySinceStart;
		// onTrack is true when the daily change since start is zero or in the goal's direction,
		// and false when it goes the other way. It selects the message branch at the end.
		boolean onTrack;

		// Zero elapsed days give a rate of 0, which counts as on track.
		if (loss) {
			if (daysSinceStart > 0)
				perDaySinceStart=(coomingFrom - cpoids)/daysSinceStart;

			else
				perDaySinceStart=0;
					
			// The negated test sends negative rates, weight moving away from a loss goal, to the
			// gained label with a "+".
			if (!(perDaySinceStart >= 0))  {

				item.put("texte", activity.getString(R.string.Synthese_MoyJrPris));

				if (unitType==2) {	
					WeightValue values = new WeightValue(Math.abs(perDaySinceStart));
					if (values.stones<1)
						item.put("valeur", String.format( "+%.03f", Math.abs(perDaySinceStart)) + unitDiffere);
			
					else  
						item.put("valeur", String.format("+%d %s %.1f", values.stones, unit, values.remainderPounds));
				}

				else if (unitType == 0 && Math.abs(perDaySinceStart) < 1)
					item.put("valeur", String.format("+%d", Math.round(Math.abs(perDaySinceStart*1000))) + unitGram);
								
				else 
					item.put("valeur", String.format("+%.03f", Math.abs(perDaySinceStart)) + unit);	

				onTrack = false;
			}

			else {
				item.put("texte", activity.getString(R.string.Synthese_MoyJrPerdu));

				if (unitType==2) {					
					WeightValue values = new WeightValue(perDaySinceStart);
					if (values.stones<1)
						item.put("valeur", String.format( "%.03f",  perDaySinceStart) + unitDiffere);
					
					else  
						item.put("valeur", String.format("%d %s %.1f" , values.stones, unit, values.remainderPounds));
				}
					
				else if (unitType != 0 || !(perDaySinceStart < 1))
					item.put("valeur", String.format("%.03f", perDaySinceStart) + unit);	
								
				else  
					item.put("valeur",  String.format("%d", Math.round(perDaySinceStart*1000)) + unitGram);

				onTrack = true;
			}
		}
			
		else {
			// For a gain goal the rate is current minus start per day, so a drop gives a negative
			// rate and the lost label with a "-".
			if (daysSinceStart > 0)  
				perDaySinceStart = (cpoids - coomingFrom)/daysSinceStart;
			
			else 
				perDaySinceStart=0;

			if (!(perDaySinceStart >= 0)) {
				
				item.put("texte", activity.getString(R.string.Synthese_MoyJrPerdu));

				if (unitType==2) {
					WeightValue values = new WeightValue(Math.abs(perDaySinceStart));
					if (values.stones<1)
						item.put("valeur", String.format("-%.03f", Math.abs(perDaySinceStart)) + unitDiffere);
						
					else  
						item.put("valeur", String.format("-%d %s %.1f" , values.stones, unit, values.remainderPounds));
				}

				else if (unitType == 0 && Math.abs(perDaySinceStart) < 1)
					item.put("valeur", String.format("-%d", Math.round(Math.abs(perDaySinceStart*1000))) + unitGram);
									
				else  
					item.put("valeur", String.format("-%.03f", Math.abs(perDaySinceStart)) + unit);

				onTrack = false;
			}
                            
			else  {
				item.put("texte", activity.getString(R.string.Synthese_MoyJrPris));

				if (unitType!=2) {
					if (unitType == 0 && perDaySinceStart < 1)
						item.put("valeur", String.format("%d", Math.round(perDaySinceStart*1000)) + unitGram);
					
					else  
						item.put("valeur", String.format("%.03f", perDaySinceStart) + unit);
				} 
								 	
				else {
					WeightValue values = new WeightValue(perDaySinceStart);
					if (values.stones<1)
						item.put("valeur", String.format("%.03f", perDaySinceStart) + unitDiffere);
						
					else  
						item.put("valeur",String.format("%d %s %.1f", values.stones, unit, values.remainderPounds));
				}

				onTrack = true;
			}
		} 

		sum.add(item);
		item = new HashMap<String, String>();

		// Moyenne par semaine depuis le départ
		item.put("titre", "");	
		// The weekly rate since start follows the same sign rules as the daily one, divided by
		// weeksSinceStart instead.
		if (!loss) {

			float perWeekSinceStart;
			if  (weeksSinceStart > 0)  
				perWeekSinceStart = (cpoids - coomingFrom)/weeksSinceStart;
			
			else 
				perWeekSinceStart = 0.0f;
			
			if (perWeekSinceStart >= 0)  {

				item.put("texte", activity.getString(R.string.Synthese_MoySemPris));

				if (unitType!=2) {
					if (unitType == 0 && perWeekSinceStart < 1)
						item.put("valeur", String.format("%d", Math.round(perWeekSinceStart*1000)) + unitGram);
											
					else   
						item.put("valeur", String.format("%.03f", perWeekSinceStart) + unit);
				}

				else {
					WeightValue values = new WeightValue(perWeekSinceStart);
					if (values.stones>=1)
						item.put("valeur", String.format( "%d %s %.1f" , values.stones, unit, values.remainderPounds));
            			     
					else  
						item.put("valeur", String.format("%.03f", perWeekSinceStart) + unitDiffere);
				}
			}
			
			else {  
				item.put("texte", activity.getString(R.string.Synthese_MoySemPerdu));

				if (unitType!=2) {
					if (unitType == 0 && Math.abs(perWeekSinceStart) < 1)
						item.put("valeur", String.format("-%d", Math.round(Math.abs(perWeekSinceStart*1000))) + unitGram);
					
					else  
						item.put("valeur", String.format("-%.03f", Math.abs(perWeekSinceStart)) + unit);
				} 
								  	
				else {
					WeightValue values = new WeightValue(Math.abs(perWeekSinceStart));
					if (values.stones>=1)
						item.put("valeur", String.format( "-%d %s %.1f" , values.stones, unit, values.remainderPounds));
            			
					else  
						item.put("valeur", String.format("-%.03f", Math.abs(perWeekSinceStart)) + unitDiffere);
				}
			}
		}

		else {
			float perWeekSinceStart;
			if (weeksSinceStart > 0)   
				perWeekSinceStart = (coomingFrom - cpoids)/weeksSinceStart;
			
			else 
				perWeekSinceStart = 0.0f;
			
			if (perWeekSinceStart >= 0)  {
				
			 	item.put("texte", activity.getString(R.string.Synthese_MoySemPerdu));

				if (unitType==2) {
					WeightValue values = new WeightValue(perWeekSinceStart);
					if (values.stones<1)
						item.put("valeur", String.format("%.03f", perWeekSinceStart) + unitDiffere);
						
					else  
						item.put("valeur", String.format("%d %s %.1f" , values.stones, unit, values.remainderPounds));
				}

				else if (unitType != 0 || !(perWeekSinceStart < 1))
					item.put("valeur", String.format("%.03f", perWeekSinceStart) + unit);
									
				else   
					item.put("valeur", String.format("%d", Math.round(perWeekSinceStart*1000)) + unitGram);
			}
              
			else {

				item.put("texte", activity.getString(R.string.Synthese_MoySemPris));

				if (unitType==2) {
					WeightValue values = new WeightValue(Math.abs(perWeekSinceStart));
					if (values.stones>=1)
						item.put("valeur", String.format("+%d %s %.1f" , values.stones, unit, values.remainderPounds));
          			else  
						item.put("valeur", String.format("+%.03f", Math.abs(perWeekSinceStart)) + unitDiffere);
				}

				else if (unitType != 0 || !(Math.abs(perWeekSinceStart) < 1))    
					item.put("valeur", String.format("+%.03f", Math.abs(perWeekSinceStart)) + unit);
				else   
					item.put("valeur", String.format("+%d", Math.round(Math.abs(perWeekSinceStart*1000))) + unitGram);
			}
		} 

		sum.add(item);  
		item = new HashMap<String, String>();

		// Sous titre objectif
		item.put("titre", String.format(
			activity.getString(R.string.Synthese_titre_Obj), daysLeft, weeksLeft));
			item.put("texte", "");
			item.put("valeur", "");
			sum.add(item);
			item = new HashMap<String, String>();

			// remaining is what is left to reach the target from the current weight. It is clamped
			// to 0 once the target is passed, and is 0 without a goal date.
			float remaining;
			// reste à perdre/prendre jusqu'à la date d'objectif
			item.put("titre", "");           
	
			if (loss) {
				item.put("texte", activity.getString(R.string.Synthese_ResteP));
				remaining = (hasObj)? (cpoids-targetFrom) : (0);  
			} 

			else  {
				item.put("texte", activity.getString(R.string.Synthese_ResteG));
				remaining = (hasObj)? (targetFrom-cpoids) : (0);
			}

			if (remaining < 0)
				remaining=0.0f;

			if (hasObj) {
				if (unitType==2) {
					WeightValue remainingPoids = new WeightValue(remaining);

					if (remainingPoids.stones<1)
						item.put("valeur",  String.format( "%.03f" , remaining) + unitDiffere);
		
					else
						item.put("valeur", String.format("%d %s %.1f" , remainingPoids.stones, unit, remainingPoids.remainderPounds));
				}

				else if (unitType == 0 && remaining < 1)
					item.put("valeur",  String.format( "%d", Math.round(remaining*1000)) + unitGram);
									
				else  
					item.put("valeur", String.format("%.03f", remaining) + unit); 
			}
				
			else 
			 item.put("valeur",  activity.getString(R.string.Synthese_obj_NC));

			sum.add(item);
			item = new HashMap<String, String>();

			// Moyenne par jour nécessaire jusqu'à la date d'objectif
			item.put("titre", "");

			float neededRate;

			if (loss) {

				item.put("texte", activity.getString(R.string.Synthese_PerteMoyJrs));
				// The daily rate needed from now: 2 kg over 20 days gives 0.1, shown as 100 g. A
				// passed or missing date gives 0.
				neededRate = hasObj && daysLeft>0 ?
							(cpoids - targetFrom)/daysLeft : 0.0f; 
			}

			else {
				item.put("texte", activity.getString(R.string.Synthese_PrendreMoyJrs));
				neededRate = hasObj && daysLeft>0 ? 
							(targetFrom - cpoids)/daysLeft : 0.0f; 
			}

			// A negative rate, target already passed, is clamped to 0 like remaining.
			if (neededRate < 0)
				neededRate = 0.0f;

			if (hasObj) {
				if (unitType==2) {
					WeightValue neededPoids = new WeightValue(neededRate);

					if (neededPoids.stones>=1)      
						item.put("valeur",  String.format("%d %s %.1f" , neededPoids.stones, unit, neededPoids.remainderPounds));
					
					else  
					 	item.put("valeur", String.format("%.03f" , neededRate)  + unitDiffere);
				}

				else if (unitType == 0  && neededRate < 1)
					item.put("valeur", String.format( "%d",Math.round( neededRate*1000)) + unitGram);
								
				else  
				 	item.put("valeur",  String.format(  "%.03f", neededRate) + unit);
			}
									 
			else 
			 	item.put("valeur",  activity.getString(R.string.Synthese_obj_NC));

			sum.add(item);
			item = new HashMap<String, String>();

			// Moyenne par semaine nécessaire jusqu'à la date d'objectif
			item.put("titre", "");

			if (loss) {

				item.put("texte",   activity.getString(R.string.Synthese_PerteMoySem));
				// The weekly needed rate divides by weeksLeft instead, so 2 kg over 2.0 weeks
				// gives 1.0, shown as "1.000".
				neededRate = hasObj && weeksLeft > 0 ? 
						(cpoids - targetFrom)/weeksLeft: 0.0f;  
			} 

			else  {
				item.put("texte", activity.getString(R.string.Synthese_PrendreMoySem));
				neededRate = hasObj && weeksLeft > 0 ?
						(targetFrom - cpoids)/weeksLeft: 0.0f;
			}

			if (neededRate < 0)
				neededRate = 0.0f;

			if (hasObj) {
				if (unitType==2) {
					WeightValue neededPoids = new WeightValue(neededRate);
					if (neededPoids.stones>=1)
						item.put("valeur",  String.format(
							"%d %s %.1f" , neededPoids.stones, unit, neededPoids.remainderPounds));
            			
      				else   
	      				item.put("valeur", String.format(
							"%.03f" , neededRate)  + unitDiffere);
				} 

				else if (unitType == 0  &&  neededRate < 1)
					item.put("valeur",   String.format( "%d",Math.round( neededRate*1000)) + unitGram);
								
				else  
					item.put("valeur",   String.format(  "%.03f", neededRate) + unit);
			}
		
			else 
			 	item.put("valeur",  activity.getString(R.string.Synthese_obj_NC));
			 
				sum.add(item);

				// pourcentage de l'objectif atteint
				if (remaining > 0 && daysLeft > 0) {
					// Shown only while something remains and days are left: achieved 4 of toReach
					// 10 gives 40.0 in the title.
					item = new HashMap<String, String>();
					item.put("titre",   String.format(
							activity.getString(R.string.Synthese_PourcentObjAtteint),
														achieved / toReach * 100));
					item.put("texte", "");
					item.put("valeur", "");
					sum.add(item);
				}

				item = new HashMap<String, String>();

				// With a goal date, the closing message compares the pace with the goal. Without
				// one, it is the no-date text plus achieved / toReach as a percentage.
				if (hasObj) {

					String message;
					float deficitGain;
					boolean warningNoteSection1; 

					if (onTrack) {   
						if (!(remaining <= 0)) {
							if (daysLeft>0) {
								// On track with days left, the projected share of the rest reached
								// at the current pace: 20 days left at 0.1 a day against 2
								// remaining gives 100 * (2 / 2) = 100.
								deficitGain = 100*(daysLeft*perDaySinceStart/remaining);
								message = String.format(
													activity.getString(R.string.Synthese_PourcentBut),
													deficitGain);
								warningNoteSection1 = false;
							}
									 		
							else { 
								// On track but out of days, the message gives the share reached,
								// such as 6 of 10 = 60. warningNoteSection1 set to true keeps the
								// advice text off.
								deficitGain = 100*(achieved/toReach);
								message = String.format(
									activity.getString(R.string.Synthese_PourcentFin), deficitGain);
								warningNoteSection1 = true;
							}
						}
										
						else {
							// Nothing remains, so the congratulation is shown. deficitGain -1
							// marks this case and skips the advice.
							message = activity.getString(R.string.Synthese_Felicitation);
							deficitGain = -1;
							warningNoteSection1 = false;
						}
					}
             
					else if (daysLeft <= 0) {  
						// Off track with the date passed, the share reached is reported the same
						// way, without advice.
						deficitGain = achieved/toReach*100;
						message = String.format(
							activity.getString(R.string.Synthese_PourcentFin), deficitGain);
						warningNoteSection1 = true;
					}

					else {
						// Off track with days left, the share uses the planned daily rate: 20 days
						// at 0.05 against 2 remaining gives 50.
						deficitGain = 100*(daysLeft*perDayPlanned/remaining);

						String perDayText, perWeekText;

						// The planned daily and weekly rates are formatted for the message: stones
						// in stone units or pounds, kilograms under 1 in grams, and other values
						// with three decimals and a trimmed unit.
						if (unitType==2) {
							WeightValue dayPoids = new WeightValue(perDayPlanned);
							if (dayPoids.stones<1)
								perDayText = String.format("%.03f %s", perDayPlanned, unitDiffere.trim());
							else
								perDayText = String.format("%d %s %.1f", dayPoids.stones, unit, dayPoids.remainderPounds);

							WeightValue weekPoids = new WeightValue(perWeekPlanned);
							if (weekPoids.stones>=1)
								perWeekText = String.format("%d %s %.1f", weekPoids.stones, unit, weekPoids.remainderPounds);
							else
								perWeekText = String.format("%.03f %s", perWeekPlanned, unitDiffere.trim());
						}

						else {
							if (unitType == 0 && perDayPlanned < 1)
								perDayText = String.format("%d %s", Math.round(perDayPlanned*1000), unitGram.trim());
							else
								perDayText = String.format("%.03f %s", perDayPlanned, unitDiffere.trim());

							if (unitType == 0 && perWeekPlanned < 1)
								perWeekText = String.format("%d %s", Math.round(1000*perWeekPlanned), unitGram.trim());
							else
								perWeekText = String.format("%.03f %s", perWeekPlanned, unitDiffere.trim());
						}

						// Once time has passed and some change exists, the warning texts are used;
						// otherwise the detail texts show the plan. Each template takes the
						// percentage and the two rate texts.
						if (daysSinceStart > 0 && achieved != 0) {
							if (!loss)
								message = String.format(activity.getString(R.string.Synthese_WarningPerteP),
										deficitGain, perDayText, perWeekText);
							else
								message = String.format(activity.getString(R.string.Synthese_WarningPriseP),
										deficitGain, perDayText, perWeekText);
						}

						else {
							if (loss)
								message = String.format(activity.getString(R.string.Synthese_PourcentButPertDetail),
										deficitGain, perDayText, perWeekText);
							else
								message = String.format(activity.getString(R.string.Synthese_PourcentButGainDetail),
										deficitGain, perDayText, perWeekText);
						}

						warningNoteSection1 = false;
					}

					// conseil selon le pourcentage
					if (deficitGain != -1 && !warningNoteSection1) {
								// Advice bands by percentage: under 35, 35 to under 80, 80 to
								// under 105, and 105 or more. The 100 of the on-track example
								// falls in the third band.
								if (deficitGain < 35 ) 
									message = message + activity.getString(R.string.Synthese_ConseilChange);
            
								else if (deficitGain >= 35 && deficitGain < 80)    
									message = message + activity.getString(R.string.Synthese_ConseilDeCouragePas);

								else if (deficitGain >= 80 && deficitGain < 105)   
									message = message + activity.getString(R.string.Synthese_ConseilCourage);
               	
								else if (deficitGain >= 105)  
									message = message + activity.getString(R.string.Synthese_ConseilTresBien);
                            }

					item.put("titre", message);
				}

				else   
					item.put("titre",  activity.getString(R.string.Synthese_NoDate) + 
						String.format(activity.getString(R.string.Synthese_MessForNoDate),
										achieved / toReach * 100)); 
		
				item.put("texte", "");
				item.put("valeur", "");
				sum.add(item);   

			// ligne vide
			item = new HashMap<String, String>();      
			item.put("titre", "");
			item.put("texte", "");
			item.put("valeur", "");
				sum.add(item);

			String objectiveStartDate;	

			try {
				// Falls back to the stored text when toRegionalDate cannot convert it. This date also
				// heads the since-start sections below.
				objectiveStartDate = ((MainActivity) activity).toRegionalDate(((MainActivity) activity).database.DateObjectifStart);
			} 
			catch (Exception e)   
			{
				// The raw stored start date is used as the title text when conversion fails.
				objectiveStartDate = ((MainActivity) activity).database.DateObjectifStart;
			} 

			// Mensurations
			if (((MainActivity) activity).database.maColonne.nbItems > 0) {

				// Measurement sections appear only when maColonne has items.
				// getMeasurementDelta(false, k) gives the change since the objective start date
				// and (true, k) the overall change, with k from 0 to 7 for calf, thigh, hip,
				// waist, chest, upper arm, forearm and free measurement.
				float difDep;
			
				// Affiche les mensurations depuis la date de départ si elle existe
				if (((MainActivity) activity).database.DateObjectifStart != null 
						&& ((MainActivity) activity).database.DateObjectifStart.length() > 0) {

					item = new HashMap<String, String>();
					item.put("titre", String.format(
							activity.getString(R.string.Synthese_titre_mensuration_date), 
							objectiveStartDate));
					item.put("texte", "");
					item.put("valeur", "");
					sum.add(item);   

					// mollet
					if (((MainActivity) activity).database.UseCalf) {
		    				
						// Each row reads ScaleValues.startValue and endValue for its text after
						// its own getMeasurementDelta call.
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 0);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(activity.getString(
							R.string.textMolletSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
						// Positive deltas get "+", while zero and negative keep their own form:
						// 1.5 gives "+1.5", -2.0 gives "-2.0" and 0 gives "0.0", each followed by
						// the height unit.
						item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
						sum.add(item);
					}
		    										 
					// cuisse
					if (((MainActivity) activity).database.UseThigh){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 1);
			    		
						item = new HashMap<String, String>();	
						item.put("texte", String.format(activity.getString(
							R.string.textCuisseSynthese), ScaleValues.startValue, ScaleValues.endValue));		
		    			
						item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
		        		sum.add(item);
				   }
				    
					// hanche
					if (((MainActivity) activity).database.UseHip){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 2);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(activity.getString(
							R.string.textHancheSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
		    			item.put("valeur", (difDep> 0)? 
		    				String.format("+%.01f", difDep) + unitTaille 
		    				: 
		    				String.format("%.01f", difDep) + unitTaille);
			    		sum.add(item);
				    }
				    
					// taille
					if (((MainActivity) activity).database.UseWaist){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 3);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(
								activity.getString(R.string.textTailleSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
						item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
			    		sum.add(item);
				    }
				    
					// poitrine
					if (((MainActivity) activity).database.UseChest){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 4);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(
								activity.getString(R.string.textPoitrineSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
	        			item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
						sum.add(item);
				    }
	
					// biceps
					if (((MainActivity) activity).database.UseUpperarm){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 5);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(
								activity.getString(R.string.textBicepsSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
		    			item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
			    		sum.add(item);
				    }
	
					// avant bras 
					if (((MainActivity) activity).database.UseForearm){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 6);
		    				
						item = new HashMap<String, String>();	
						item.put("texte", String.format(
								activity.getString(R.string.textAvantBrasSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
		    			item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
			    		sum.add(item);
				    }
	
					// mensuration libre
					if (((MainActivity) activity).database.UseMensLibre){
		    				
						difDep = ((MainActivity) activity).database.getMeasurementDelta(false, 7);
		    				
						item = new HashMap<String, String>();	
		    			item.put("texte", String.format(
		    					activity.getString(R.string.textMensLibreSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    			item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
		    			sum.add(item);
				    }
				}

				// Mensurations globales
				item = new HashMap<String, String>();
				// Overall section: the same measurements as above, with deltas taken over all
				// records rather than since the start date.
				item.put("titre", activity.getString(R.string.Synthese_titre_mensuration));
				item.put("texte", "");
				item.put("valeur", "");
				sum.add(item);	

				// mollet
				if (((MainActivity) activity).database.UseCalf) {
		    				
					// The same flags decide which measurements appear in both sections, so the two
					// lists have the same rows.
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 0);
		    				
					item = new HashMap<String, String>();	
		   			item.put("texte",   String.format(
		   					activity.getString(R.string.textMolletSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
	    			item.put("valeur", ((difDep> 0)? String.format("+%.01f", difDep) : String.format("%.01f", difDep)) + unitTaille);
					sum.add(item);
				}
									     
				// cuisse
				if (((MainActivity) activity).database.UseThigh) {
		    				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 1);
		    				
					item = new HashMap<String, String>();	
					item.put("texte",  String.format(
							activity.getString(R.string.textCuisseSynthese), ScaleValues.startValue, ScaleValues.endValue));		
		    			    				
					item.put("valeur",(difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille
							: 
							String.format("%.01f", difDep) + unitTaille);
		    		sum.add(item);
		    	}
				    
				// hanche
				if (((MainActivity) activity).database.UseHip) {     				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 2);
		    				
					item = new HashMap<String, String>();	
					item.put("texte",  String.format(
							activity.getString(R.string.textHancheSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
			    	item.put("valeur", (difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
			    	sum.add(item);
				}
				    
				// taille
				if (((MainActivity) activity).database.UseWaist) {     				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 3);
		    				
					item = new HashMap<String, String>();	
					item.put("texte",  String.format(
							activity.getString(R.string.textTailleSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
					item.put("valeur", (difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
		        	sum.add(item);
				}
				    
				// poitrine
				if (((MainActivity) activity).database.UseChest) {
		    				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 4);
		    				
					item = new HashMap<String, String>();	
					item.put("texte", String.format(
							activity.getString(R.string.textPoitrineSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    				
					item.put("valeur", (difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
		        	sum.add(item);
				}
	
				// biceps
				if (((MainActivity) activity).database.UseUpperarm){
		    				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 5);
		    				
					item = new HashMap<String, String>();	
					item.put("texte",   String.format(
							activity.getString(R.string.textBicepsSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    			
					item.put("valeur", (difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
			    	sum.add(item);
				}
	
				// avant bras 
				if (((MainActivity) activity).database.UseForearm) {
		    				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 6);
		    				
					item = new HashMap<String, String>();	
					item.put("texte", String.format(
							activity.getString(R.string.textAvantBrasSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    			
					item.put("valeur", (difDep> 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
			    	sum.add(item);
				}
	
				// mensuration libre
				if (((MainActivity) activity).database.UseMensLibre) {
		    				
					difDep = ((MainActivity) activity).database.getMeasurementDelta(true, 7);
		    				
					item = new HashMap<String, String>();	
		    		item.put("texte", String.format(
		    				activity.getString(R.string.textMensLibreSynthese), ScaleValues.startValue, ScaleValues.endValue));
		    		
		    		item.put("valeur", (difDep > 0)? 
							String.format("+%.01f", difDep) + unitTaille 
							: 
							String.format("%.01f", difDep) + unitTaille);
		    		sum.add(item);
			    }

				// Ajout ligne d'espacement
				item= new HashMap<String, String>();
				// A blank line separates the measurements from the additional information.
				item.put("titre", "");
				item.put("texte", "");
				item.put("valeur", "");
				sum.add(item);	

			}
				 
			// Informations complémentaires depuis la date de départ 
			if (((MainActivity) activity).database.DateObjectifStart != null 
				&& ((MainActivity) activity).database.DateObjectifStart.length() > 0) {

				// Additional figures since the start date appear only when a start date is set,
				// using the false variants of the count, min, max and average queries.
				item = new HashMap<String, String>();
				item.put("titre", String.format(activity.getString(
						R.string.Synthese_titre_infocomp_date), objectiveStartDate));
				item.put("texte", "");
				item.put("valeur", "");
	        		sum.add(item);
				item = new HashMap<String, String>();

				//  Nombre d'enregistrements 
				item.put("titre", "");
				item.put("texte", activity.getString(R.string.Synthese_infocomp_nbre_record));
				// Number of records since the start date, from countRecords(false).
				item.put("valeur", String.format("%d",
													((MainActivity) activity).database.countRecords(false)));
				sum.add(item);

				// poids mini
				String MatchLabelDate = "";
				float minPoids;
				
				// The min and max queries return the date in column 0 and the weight in column 1.
				// With no row, the weight shows 0 and the date label stays empty.
				Cursor allCursor = ((MainActivity) activity).database.queryMinWeight(false);
				
				if (allCursor!=null && allCursor.getCount()>0) {      
					allCursor.moveToFirst();
					try {  
						MatchLabelDate = ((MainActivity) activity).toDisplayDateRegional(allCursor.getString(0));
					} catch (Exception e)  { 
						MatchLabelDate = allCursor.getString(0);
					}
					
					// The cursor is closed only when it had a row.
					minPoids = allCursor.getFloat(1);
					allCursor.close();			
				}

				else
					minPoids = 0.0f;	

				item = new HashMap<String, String>();
				item.put("texte", String.format(
					activity.getString(R.string.Synthese_infocomp_poids_mini), MatchLabelDate));
				
				if (unitType==2) {
				WeightValue poids = new WeightValue(minPoids);
				item.put("valeur", String.format("%d %s %.01f",  poids.stones, unit, poids.remainderPounds));
				}
					
				else
					item.put("valeur", String.format("%.01f", minPoids) + unit);
				sum.add(item);

				// poids maxi  
				MatchLabelDate = "";
				float maxPoids;

				allCursor = ((MainActivity) activity).database.queryMaxWeight(false);
				if (allCursor!=null && allCursor.getCount()>0) {      
					allCursor.moveToFirst();
					
					try {  
						MatchLabelDate = ((MainActivity) activity).toDisplayDateRegional(allCursor.getString(0));
					} catch (Exception e)  { 
						MatchLabelDate = allCursor.getString(0);
					}
					
					maxPoids = allCursor.getFloat(1);
					allCursor.close();				
				}
    
				else  
					maxPoids = 0.0f;
    			
				item = new HashMap<String, String>();
				item.put("texte", String.format(
						activity.getString(R.string.Synthese_infocomp_poids_maxi), MatchLabelDate));
				
				if (unitType==2) {
				WeightValue poids = new WeightValue(maxPoids);
				item.put("valeur",  String.format("%d %s %.01f",  poids.stones, unit, poids.remainderPounds));
				} 
				
				else 
					item.put("valeur", String.format("%.01f",  maxPoids) + unit);
	    	    sum.add(item);
				
				// poids moyen   
				item = new HashMap<String, String>();
				item.put("titre", "");
				item.put("texte", activity.getString(R.string.Synthese_infocomp_poids_moyen));
				
				// Average weight since the start date, in the display unit.
				float avgPoids = ((MainActivity) activity).database.getAverageWeight(false);
					
				if (unitType==2) {
					WeightValue poids = new WeightValue(avgPoids);
					item.put("valeur", String.format("%d %s %.01f",  poids.stones, unit, poids.remainderPounds));
				}
				
				else 
					item.put("valeur", String.format("%.01f",  avgPoids) + unit);
				sum.add(item);  
			}

			// Informations complémentaires globales   
			item = new HashMap<String, String>();
			// Overall figures follow in the same order, using the true variants over all records.
			item.put("titre",  this.activity.getString(R.string.Synthese_titre_infocomp));
			item.put("texte", "");
			item.put("valeur", "");
			sum.add(item);
			item = new HashMap<String, String>();

			// Nombre d'enregistrements 
			item.put("titre", "");
			item.put("texte",  activity.getString(R.string.Synthese_infocomp_nbre_record));
			// Number of records over the whole history.
			item.put("valeur", String.format("%d", ((MainActivity) activity).database.countRecords(true)));
			sum.add(item);

			// poids mini
			String MatchLabelDate = "";
			float minPoids;

			// The overall minimum uses the same date fallback as the since-start one: the raw date
			// when toDisplayDateRegional fails.
			Cursor allCursor = ((MainActivity) activity).database.queryMinWeight(true);
			if (allCursor!=null && allCursor.getCount()>0) {      
				allCursor.moveToFirst();
				try {  
					MatchLabelDate =  ((MainActivity) activity).toDisplayDateRegional(allCursor.getString(0));
				} catch (Exception e)  {  
					MatchLabelDate = allCursor.getString(0);
				}
				minPoids = allCursor.getFloat(1);
				allCursor.close();			    	
			}
			else
				minPoids = 0.0f;

				item = new HashMap<String, String>();
				item.put("texte", String.format(
					activity.getString(R.string.Synthese_infocomp_poids_mini), MatchLabelDate));
				
				if (unitType==2) {
					WeightValue poids = new WeightValue(minPoids);
					item.put("valeur",  String.format(  
					"%d %s %.01f" , poids.stones, unit, poids.remainderPounds));
				} 
				
				else
					item.put("valeur", String.format("%.01f", minPoids) + unit);
					sum.add(item);

					// poids maxi  
					MatchLabelDate = "";
					float maxPoids;

					allCursor = ((MainActivity) activity).database.queryMaxWeight(true);
					if (allCursor!=null && allCursor.getCount()>0) {      
						allCursor.moveToFirst();
						try {  
							MatchLabelDate = ((MainActivity) activity).toDisplayDateRegional(allCursor.getString(0));
						} catch (Exception e)  {  
							MatchLabelDate = allCursor.getString(0);
						}
						maxPoids = allCursor.getFloat(1);   
						allCursor.close();				
					}
					else  
						maxPoids = 0.0f;

					item = new HashMap<String, String>();
					item.put("texte", String.format(
						activity.getString(R.string.Synthese_infocomp_poids_maxi), MatchLabelDate));
					
					if (unitType==2) {
						WeightValue poids = new WeightValue(maxPoids);
						item.put("valeur",  String.format(  
							"%d %s %.01f" , poids.stones, unit, poids.remainderPounds));
					}
						
					else
						item.put("valeur", String.format("%.01f", maxPoids) + unit);
					sum.add(item);

					// poids moyen   
					item = new HashMap<String, String>();
					item.put("titre",  "");
					item.put("texte",  activity.getString(R.string.Synthese_infocomp_poids_moyen));
					float avgPoids = ((MainActivity) activity).database.getAverageWeight(true);

					if (unitType==2) {
						WeightValue poids = new WeightValue(avgPoids);
						item.put("valeur", String.format( 
						"%d %s %.01f" , poids.stones, unit, poids.remainderPounds));
					}
						
					else
						item.put("valeur",  String.format("%.01f", avgPoids) + unit);
					sum.add(item);

					// Indice BMI
					float bmi = computeBmi(cpoids);		
					// BMI is computed from the latest weight; without a stored height it is 0.00,
					// and bmiLabel receives that 0.
					item= new HashMap<String, String>();    
					item.put("titre", "");
					item.put("texte",  this.activity.getString(R.string.Synthese_infocomp_bmi));
					item.put("valeur", String.format("%.02f" , bmi));
					sum.add(item);

					// libellé de l'indice bmi
					item= new HashMap<String, String>();    
					item.put("titre", "");
					// The BMI category label comes from MainActivity.bmiLabel.
					item.put("texte", ((MainActivity) activity).bmiLabel(bmi));
					item.put("valeur", "");
					sum.add(item);
			
					// Indice Body fat
					String formattedBodyFat = formatBodyFat(((MainActivity) activity).database.getLatestBodyFat(), bmi);  
					// The formatted text is split back into a number and a display text. "(18.84)"
					// gives 18.84 for the label and "(18.84%)" for the value, while "22.50" gives
					// 22.50 and "22.50%".
					float bodyFat;
					String bodyFatText;

					// A closing parenthesis marks the estimated form from formatBodyFat, so the
					// number is taken without the outer parentheses.
					if (formattedBodyFat.indexOf (")") > 0) {
						bodyFat = HistoryListAdapter.parseFloatSansTexte(formattedBodyFat.substring(1, formattedBodyFat.length() - 1));
						bodyFatText = formattedBodyFat.substring(0, formattedBodyFat.length() - 1) + "%)";
					}

					else {
						bodyFat = HistoryListAdapter.parseFloatSansTexte(formattedBodyFat);
						bodyFatText = formattedBodyFat + "%";
					} 

					item= new HashMap<String, String>();    
					item.put("titre", "");
					item.put("texte", activity.getString(R.string.Synthese_infocomp_bfi));
					item.put("valeur", bodyFatText);
					sum.add(item);

					// libellé de l'indice bfi
					item= new HashMap<String, String>();    
					item.put("titre", "");
					item.put("texte", ((MainActivity) activity).bfmiLabel(bodyFat));
					item.put("valeur", "");
					sum.add(item);

					// rapport taille / hanche 
					allCursor = ((MainActivity) activity).database.queryWaistHip();
					// The waist-to-hip query returns the date in column 0, then waist and hip in
					// columns 1 and 2.
					MatchLabelDate = "";
					float ratio;

					if (allCursor!=null && allCursor.getCount()>0) {      
						allCursor.moveToFirst();
				
						try {  
							MatchLabelDate =  ((MainActivity) activity).toDisplayDateRegional(allCursor.getString(0));
						} catch (Exception e)  { 
							MatchLabelDate = allCursor.getString(0);
						}    
				  
						ratio = 0.0f;
						try {
							// Waist over hip: 80 and 100 give 0.80.
							ratio = allCursor.getFloat(1) / allCursor.getFloat(2);
						} catch (Exception e)   {}
						allCursor.close();					
				}	
					else  
						ratio = 0.0f;
			
				// The ratio rows appear only with a date label and a non-zero ratio, so a missing
				// measurement adds nothing.
				if (MatchLabelDate.length() > 0 && ratio != 0)	{
					item= new HashMap<String, String>();    
					item.put("titre", "");
					item.put("texte", String.format(activity.getString(R.string.SyntheseWHR), MatchLabelDate));
					item.put("valeur", String.format("%.2f" , ratio));
					sum.add(item);

					// libellé de l'indice whr
					item= new HashMap<String, String>();    
					item.put("titre", "");
					item.put("texte", ((MainActivity) activity).whrLabel(ratio));
					item.put("valeur", "");
					sum.add(item);
				}
				// The list is returned in display order, ready for the summary adapter.
				return sum;
	}
}
