package com.Health.WeighIn;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Demande à l'utilisateur de noter l'application.
 */
public class AppRater {
	/**
	 * Montre une boîte de dialogue à l'utilisateur, s'il faut le faire.
	 * 
	 * @param context
	 */
	public static void maybeShowRater(Context context) {
		// N'afficher qu'à partir de -> au moins 5 jours et 8 lancements de l'application
		int daysUntilPrompt = 5; // jours
		int launchesUntilPrompt = 8; // lancements
		
		// Once dontshowagain is true, launches are no longer counted.
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { 
			return; // pas l'affichage
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Incrémente la variable des lancements
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		// Counted on every call and never capped, so once both limits are met the dialog shows on
		// each call until dontshowagain is set.
		editor.putLong("launch_count", launchCount);

		// Sauvegarde la date du premier lancement si on ne l'a pas encore fait
		Long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 marks a date not yet stored; the first call stores the current time.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", dateFirstLaunch);
		}
		
		// Vérifie suffisamment de temps et de lancements
		if (launchCount >= launchesUntilPrompt) {
			// int arithmetic: 5 * 86,400,000 = 432,000,000 ms fits, but more than 24 days would
			// overflow int before widening to long.
			if (System.currentTimeMillis() >= dateFirstLaunch + 
					(daysUntilPrompt * 24 * 60 * 60 * 1000)) {
				showRaterDialog(context, editor);
			}
		}
		
		// Commits the launch count even when the dialog is shown; the buttons commit again through
		// the same editor.
		editor.commit();
	}
	
	/**
	 * Affiche la boîte de dialogue
	 * 
	 * @param context
	 * @param editor
	 */
	public static void showRaterDialog(final Context context, final SharedPreferences.Editor editor) {
	    // Rate and No set dontshowagain; Remind only closes the dialog, so the next call shows it
	    // again.
	    final Dialog dialog = new Dialog(context);
	    dialog.setTitle(R.string.AppRater_Titre);

	    LinearLayout ll = new LinearLayout(context);
	    ll.setOrientation(LinearLayout.VERTICAL);

	    TextView tv = new TextView(context);
	    tv.setText(context.getString(R.string.AppRater_Contenu));
	    tv.setWidth(240);
	    tv.setTextSize(18);
	    tv.setPadding(25, 25, 25, 25);
	    tv.setGravity(Gravity.CENTER);
	    ll.addView(tv);

	    Button b1 = new Button(context);
	    b1.setText(context.getString(R.string.AppRater_Titre));
	    b1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.commit();
	            }
	            
	            // With no app to open the link, the click still closes the dialog and the flag
	            // stays set.
	            try {
	            	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.linkMarket))));
	            } catch (ActivityNotFoundException e) {
	            	// Do nothing
	            }
	            
	            dialog.dismiss();
	        }
	    });        
	    ll.addView(b1);

	    Button b2 = new Button(context);
	    b2.setText(R.string.AppRater_Remind);            
	    b2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b2);

	    Button b3 = new Button(context);
	    b3.setText(R.string.AppRater_No);
	    b3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.commit();
	            }
	            dialog.dismiss();
	        }
	    });        
	    ll.addView(b3);

	    dialog.setContentView(ll);        
	    dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    dialog.show();        
	}
	
	/**
	 * Réinitialise l'app rater
	 * 
	 * @param context
	 */
	public static void resetRater(Context context) {
		// Only clears the flag; counters and first-launch date remain, so the dialog can show on
		// the next call.
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor != null) {
			editor.putBoolean("dontshowagain", false);
			editor.commit();
		}
	}
}
