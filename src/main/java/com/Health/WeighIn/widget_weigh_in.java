/*
 * Home-screen widget provider that shows the latest weight, the change since the start, the
 * distance to the target and two progress bars. onReceive treats its custom update action and
 * date, locale and package broadcasts as refresh requests, calling onUpdate for every placed
 * instance, and onUpdate rebuilds each one through updateWidget. fillWidgetViews does the work: it
 * opens WeighInDatabase, loads settings, applies the language setting, fills every text field in
 * the chosen unit, sets the bar of the configured colour and closes the database in finally. Any
 * exception there is logged and ends the filling, leaving later fields unset for that update.
 */
package com.Health.WeighIn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class widget_weigh_in extends AppWidgetProvider {
	/**
	 * Broadcasting an intent with this action refreshes every instance through onReceive.
	 */
	public static String updateAction="com.Health.WeighIn.UPDATE_MY_WIDGET";
	
	/**
	 * A fresh RemoteViews replaces the widget's whole content, so every field is set each time;
	 * tapping the layout root opens MainActivity.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) 
	{
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_weigh_in_layout);
		widget_weigh_in.fillWidgetViews(views, context);
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.LayoutWeighIn_widget, pendingIntent);				
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}	
	
	/**
	 * Days left to goalDate (dd/MM/yyyy), counting today. E.g. with the target tomorrow at
	 * midnight and the time now noon, 12 h truncates to 0 days, plus 1 gives 1. Any failure,
	 * including a null or unparsable date, returns 0.
	 */
	private static int daysUntil(WeighInDatabase weightDB) 
	{
		int day = 0;
		try {
			Date d = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			Date d2 = dateFormat.parse(weightDB.goalDate);
			// Integer division truncates toward zero: a goal date 36 h in the past gives -1, plus
			// 1 is 0, the same result as a failed parse.
			long daysBetween = ((d2.getTime() - d.getTime()) / 1000) / 86400;
			day = (int) daysBetween + 1;
		} catch (Exception e) {
		};

		return (day);
	}

	/**
	 * Whole days since date. A 10-character date is read as yyyy-MM-dd, anything else as
	 * yy-MM-dd. Any failure returns 0.
	 */
	private static int daysSince(String date) 
	{
		int day = 0;
		
		try {
			Date d = new Date();
			SimpleDateFormat dateFormat;
			if ( date.length()!=10 ) 
				dateFormat = new SimpleDateFormat("yy-MM-dd");
			else
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date d2 = dateFormat.parse(date);
			// Only whole days count: 36 h after the parsed midnight gives 1.
			long daysBetween = ((d.getTime() - d2.getTime()) / 1000) / 86400;
			day = (int) daysBetween;
		} catch (Exception e) {
		};

		return (day);
	}


	private static String formatDateLabel(String lastDate,WeighInDatabase weightDB) throws ParseException
	{
		// Null or empty input returns "" before parsing; an unparsable date throws ParseException
		// up to fillWidgetViews, which ends that update.
		if (lastDate==null)
			return("");
		if (lastDate.length()==0)
			return("");
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		Date d = dateFmt.parse(lastDate);
		// dateFormat 0 puts the day before the month, and any other value puts the month first;
		// both forms start with the weekday and end with " :".
		if (weightDB.dateFormat==0)
		{
			dateFmt = new SimpleDateFormat("E, d MMM yyyy");
		}
		else
			dateFmt = new SimpleDateFormat("E, MMM d yyyy");
		return(dateFmt.format(d)+" :");
	}
	
	/**
	 * A non-empty AppState.appLanguage is used as the language code; otherwise AppState.systemLanguage is
	 * used, and it is first set to the device language when empty. This changes the default locale
	 * and the context resources, and any failure is ignored.
	 */
	private static void applyLocale(Context c)
	{
		try
	    {
			if (AppState.systemLanguage.length() == 0) 
				{
					AppState.systemLanguage = Locale.getDefault().getLanguage();
				}
		    	Locale locale;
		    	if (AppState.appLanguage.length() > 0) 
					locale = new Locale(AppState.appLanguage);
				else
					locale = new Locale(AppState.systemLanguage);	   
		    	Locale.setDefault(locale);
				Configuration cfg = c.getResources().getConfiguration();  
			    cfg.locale = locale;		   
			    c.getResources().updateConfiguration(cfg,c.getResources().getDisplayMetrics());  
	    }
	     catch (Exception exc) {};		
	}
	
	protected static void fillWidgetViews(RemoteViews views, Context c) 
	{
		
		WeighInDatabase weightDB = new WeighInDatabase(c);
	    try
	    {
		weightDB.open();
		weightDB.loadSettings();
		// The locale is applied before any getString call so the texts below come out in the
		// chosen language.
		applyLocale(c);
		String currentSuffix, currentEditSuffix;
		// Unit codes are 0 for kg, 1 for lbs and anything else for stones. With stones, the main
		// suffix is the stone abbreviation without a leading space, while amounts under one stone
		// use the lbs suffix.
		if (weightDB.weightUnit == 0) {
			currentSuffix = " "+c.getString(R.string.EPoidsKg);
			currentEditSuffix =" "+c.getString(R.string.EPoidsKg);
		} else if (weightDB.weightUnit == 1){
			currentSuffix = " "+c.getString(R.string.EPoidsLbs);
			currentEditSuffix =" "+c.getString(R.string.EPoidsLbs);
		}
		else
		{
			currentSuffix = c.getString(R.string.EPoidsStoneAbr);
			currentEditSuffix =" "+c.getString(R.string.EPoidsLbs);
		}
		// The direction is decided from the kg start and target, whatever the display unit.
		boolean losing = weightDB.startWeightKg - weightDB.targetWeightKg > 0.0f;
		int daysUntil = daysUntil(weightDB);
		int days = daysSince(weightDB.getFirstDate());  
		float weight = weightDB.getLatestWeight();
		
		String w;
		if (weightDB.weightUnit == 2) {
			WeightValue stoneWeight = new WeightValue(weight);
			// For example, 11 stones and 4.3 remaining pounds give 11, a space, the stone
			// abbreviation, a space, then 4.3.
			w = String.format("%d %s %.01f",stoneWeight.stones,currentSuffix,stoneWeight.remainderPounds);
		} else {
			w = String.format("%.01f", weight);
			w += currentSuffix;
		}			
		views.setTextViewText(R.id.wid_text_poids,w);

		w=formatDateLabel(weightDB.getLatestDate(),weightDB);
		views.setTextViewText(R.id.wid_text_titre_poids,w);

		boolean hasGoalDate = weightDB.goalDate.length() > 0;
		float startWeight;
		// With a goal start date set, the start weight comes from getWeight(""). Otherwise it is
		// the stored initial weight, in kg for unit 0 and lb for units 1 and 2; the target below
		// follows the same kg/lb split.
		if (weightDB.DateObjectifStart != null && weightDB.DateObjectifStart.length() > 0) 
		{
			startWeight=weightDB.getWeight("");
		} 
		else if (weightDB.weightUnit==0)
			startWeight = weightDB.startWeightKg;
		else
			startWeight = weightDB.initialWeightLb;

		float target;	
		if (weightDB.weightUnit==0)	
			target = weightDB.targetWeightKg;				
		else
			target = weightDB.targetWeightLb;			

		// weight change since beginning
		float change = weight - startWeight;
		// change is current minus start, so a loss is negative. Under one stone, the stone display
		// falls back to pounds with the lbs suffix.
		if (weightDB.weightUnit == 2) {
			WeightValue delta = new WeightValue(change);
			if (delta.stones<1)
				w=String.format("%.01f",delta.pounds)+currentEditSuffix;
			else
				w = String.format("%d %s %.01f", delta.stones, currentSuffix, delta.remainderPounds);
		} else {
			w = String.format("%.01f", change) + currentSuffix;
		}

		String title;
		// When losing, a gain gets an explicit "+" while a loss already carries its minus sign;
		// both titles take the days since the first entry.
		if (losing) {
			if (change > 0)
				w="+"+w;
			title = String.format(c.getString(R.string.Widget_PoidsPerduPerdu),days);
		}
		else
			title = String.format(c.getString(R.string.Widget_PoidsPerduGain),days);
		views.setTextViewText(R.id.wid_text_titre_poids_perdu,title);		
		views.setTextViewText(R.id.wid_text_poids_perdu,w);

		float diff;

		// diff is what is left to lose or gain, in kg for unit 0 and lb otherwise, clamped to 0
		// once the target is passed.
		if (weightDB.weightUnit==0) {
			if (losing == false)
			{
				diff=weightDB.targetWeightKg-weight;
			}
			else
			{
				diff=weight-weightDB.targetWeightKg;
			}			
		}
		else
		{
			if (losing == false)
			{
				diff=weightDB.targetWeightLb-weight;
			}
			else
			{
				diff=weight-weightDB.targetWeightLb;
			}			
		}
		if (diff < 0)
			diff = 0;
		if (weightDB.weightUnit == 2) {
			WeightValue toReach;
			// A targetWeightKg of 0 or less counts as no target, so 0 is shown in either display
			// branch.
			if (weightDB.targetWeightKg > 0)
				toReach = new WeightValue(diff);
			else
				toReach = new WeightValue(0f);
			if (toReach.stones < 1)
				w = String.format("%.01f", toReach.pounds)+currentEditSuffix;
			else
				w = String.format("%d %s %.01f", toReach.stones, currentSuffix, toReach.remainderPounds);
		} else {
			if (weightDB.targetWeightKg > 0)
				w = String.format("%.01f", diff) + currentSuffix;
			else
				w = String.format("%.01f", 0f) + currentSuffix;
		}
		
		// Titles with a goal date include daysUntil; without one, a fixed text is used.
		if (losing)
		{
			if (hasGoalDate)
				title = String.format(c.getString(R.string.Widget_PoidsPerdre),daysUntil);
			else
				title =c.getString(R.string.Widget_PoidsPerdreSansDate);
		}
		else
		{
			if (hasGoalDate)
				title = String.format(c.getString(R.string.Widget_PoidsPrendre),daysUntil);
			else
				title =c.getString(R.string.Widget_PoidsPrendreSansDate);
		}
		views.setTextViewText(R.id.wid_text_titre_objectif,title);		
		views.setTextViewText(R.id.wid_text_poids_obj,w);
		
		// Worked example, losing: start 90, target 80, now 85, 50 days since the first entry, and
		// a goal date. That gives maxdiff 10, change 5, perDay 0.1, remaining 5 and progress 50 %;
		// with daysUntil 30, trend = 30 × 0.1 / 5 × 100 = 60 %.
		float remaining = 0.0f;
		float maxdiff = 0.0f;
		float perDay = 0.0f;
		if (losing)
		{
			maxdiff = startWeight - target;
			if (hasGoalDate)
				remaining = weight - target;
			// change is flipped so that progress toward the target is positive in both directions;
			// in the gaining branch, weight minus start already is.
			change = startWeight - weight;
			if (days > 0)
				perDay = change / days;
			}
		else
			{
			maxdiff = target - startWeight;
			if (hasGoalDate)
				remaining = target - weight;
			if (days > 0)
				perDay = change / days;
		}			
				
		if (remaining < 0)
			remaining = 0;
		// enleve le negatif. ici on veut le restant a parcourir ou perdu
		// positif

		float progress;
		// Without a goal date, remaining stays 0, so progress always comes from change/maxdiff;
		// with a goal date and nothing left, it is 100.
		if (remaining > 0 || !hasGoalDate)
			progress = change / maxdiff * 100;
		else
			progress = 100;
		// The text shows the unclamped percentage; the bar gets it clamped to 0–100, or 0 when no
		// target is set.
		if (weightDB.targetWeightKg > 0)
			w=String.format(c.getString(R.string.Widget_BarProgress),progress);
		else
			w=c.getString(R.string.Widget_NoPoidsObj); 
		views.setTextViewText(R.id.wid_text_progressProgression,w);
				
        		    	
		if (progress < 0 || weightDB.targetWeightKg <= 0)
			progress = 0;
		if (progress > 100)
			progress = 100;
		widget_weigh_in.showWeightProgress(views, weightDB.InitialProgressionBarColor, progress);  
		float trend;
		// trend is the share of the remaining distance that the current daily rate covers by the
		// goal date. It is 100 when nothing remains, and 0 when daysUntil is 0 or less, as for a
		// past or unparsable goal date.
		if (daysUntil > 0) {
			if (remaining > 0)
				trend = daysUntil * perDay / remaining * 100.0f;
			else
				trend = 100;
		} else
			trend = 0;

		// As with progress, the text keeps the raw value and only the bar is clamped.
		if (hasGoalDate)
			w=String.format(c.getString(R.string.Widget_BarTendance),trend);
		else
			w=c.getString(R.string.Widget_NoDate); 
		views.setTextViewText(R.id.wid_text_progressTendance,w);		
		
		if (trend < 0) trend = 0;
			
	
		if (trend>100) trend=100;
		widget_weigh_in.showTrendProgress(views, weightDB.InitialSuccessBarColor, trend);  
		 					
		Log.d("WeighInLuxe","widget update");
	    }
	    catch (Exception exc)
	    {
	    	Log.d("WeighInLuxe","exception widget : "+exc.toString());	
	    }
	    finally
	    {
		// Closing in finally releases the database even when filling fails.
		weightDB.close();		
	    }
	}

	/**
	 * The layout holds one bar per colour, and only the bar matching barcolor is shown and set: 0
	 * blue, 1 green, 2 pink, 3 purple, 4 mengata, 5 turquoise, 6 orange. Any other code hides all
	 * bars. The value is truncated to int.
	 */
	protected static void showTrendProgress(RemoteViews views, int barcolor,
			float progress) {
		views.setInt(R.id.progressBarTendance_blue, "setVisibility",barcolor==0? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_green, "setVisibility",barcolor==1? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_mengata, "setVisibility",barcolor==4? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_orange, "setVisibility",barcolor==6? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_pink, "setVisibility",barcolor==2? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_purple, "setVisibility",barcolor==3? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarTendance_turquoise, "setVisibility",barcolor==5? View.VISIBLE:View.INVISIBLE);
		
		switch(barcolor)
		{
		case 0:
			views.setProgressBar(R.id.progressBarTendance_blue, 100, (int) progress, false);
			break;
		case 1:
			views.setProgressBar(R.id.progressBarTendance_green, 100, (int) progress, false);
			break;
		case 2:
			views.setProgressBar(R.id.progressBarTendance_pink, 100, (int) progress, false);
			break;
		case 3:
			views.setProgressBar(R.id.progressBarTendance_purple, 100, (int) progress, false);
			break;
		case 4:
			views.setProgressBar(R.id.progressBarTendance_mengata, 100, (int) progress, false);
			break;
		case 5:
			views.setProgressBar(R.id.progressBarTendance_turquoise, 100, (int) progress, false);
			break;
		case 6:
			views.setProgressBar(R.id.progressBarTendance_orange, 100, (int) progress, false);
			break;				
		}
		
	}

	/**
	 * Same colour codes as showTrendProgress, applied to the progression bars; a code outside 0–6
	 * hides all of them and sets none.
	 */
	protected static void showWeightProgress(RemoteViews views, int barcolor, float progress) {
		views.setInt(R.id.progressBarProgression_blue, "setVisibility",barcolor==0? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_green, "setVisibility",barcolor==1? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_mengata, "setVisibility",barcolor==4? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_orange, "setVisibility",barcolor==6? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_pink, "setVisibility",barcolor==2? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_purple, "setVisibility",barcolor==3? View.VISIBLE:View.INVISIBLE);
		views.setInt(R.id.progressBarProgression_turquoise, "setVisibility",barcolor==5? View.VISIBLE:View.INVISIBLE);
		
		switch(barcolor)
		{
		case 0:
			views.setProgressBar(R.id.progressBarProgression_blue, 100, (int) progress, false);
			break;
		case 1:
			views.setProgressBar(R.id.progressBarProgression_green, 100, (int) progress, false);
			break;
		case 2:	
			views.setProgressBar(R.id.progressBarProgression_pink, 100, (int) progress, false);
			break;
		case 3:
			views.setProgressBar(R.id.progressBarProgression_purple, 100, (int) progress, false);
			break;
		case 4:
			views.setProgressBar(R.id.progressBarProgression_mengata, 100, (int) progress, false);
			break;
		case 5:
			views.setProgressBar(R.id.progressBarProgression_turquoise, 100, (int) progress, false);
			break;
		case 6:
			views.setProgressBar(R.id.progressBarProgression_orange, 100, (int) progress, false);
			break;
		default:
		break;
		}
	}


	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// A null action, like any unlisted action, goes to the standard AppWidgetProvider
		// dispatch.
		if (action!=null)
		{
			// These broadcasts change what the widget shows (day counts, language, app code), so
			// each one triggers a full refresh of every instance.
			if ( (action.equals(updateAction)) || (action.equals(Intent.ACTION_DATE_CHANGED)) ||(action.equals(Intent.ACTION_PACKAGE_REPLACED)) ||(action.equals(Intent.ACTION_LOCALE_CHANGED)) ||(action.equals(Intent.ACTION_PACKAGE_CHANGED)))
			{
				final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				final ComponentName cn = new ComponentName(context, widget_weigh_in.class);
				onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
			}
			else super.onReceive(context, intent);
		}
		else super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Each id is rebuilt separately, and each rebuild opens and closes its own database
		// connection; an empty array does nothing.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}
}
