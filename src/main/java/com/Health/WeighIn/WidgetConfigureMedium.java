package com.Health.WeighIn;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Cette activité se ferme immédiatement après la création du widget.
 */
public class WidgetConfigureMedium extends Activity {
	/**
	 * Stays INVALID when the intent has no extras, which makes onCreate bail out.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * Mise à jour du widget
	 * 
	 * @param context
	 */
	public void updateWidget(Context context) {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    widget_weigh_in_medium.updateWidget(context, appWidgetManager, this.appWidgetId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
	    // out of the widget placement if they press the back button.
	    setResult(RESULT_CANCELED);
	    
	    Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if (extras != null) {
	        // A missing key also yields INVALID_APPWIDGET_ID.
	        this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }

	    // If they gave us an intent without the widget id, just bail.
	    if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	    	Log.e("Napply", "Configuration Activity: no appwidget id provided");
	        finish();
	        return;
	    }

	    // The system sends no first update when a configuration activity is declared, so the
	    // widget is drawn here.
	    this.updateWidget(this.getApplicationContext());

	    Intent resultValue = new Intent();
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
	    // The host keeps the widget only on RESULT_OK carrying the same widget id; any other exit
	    // leaves RESULT_CANCELED.
	    setResult(RESULT_OK, resultValue);
	    finish();
	}


}
