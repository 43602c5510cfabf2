/*
 * Builds and shows simple Android alert dialogs from string and drawable resource ids, each with
 * an OK button whose listener adds nothing to the dialog's default dismissal. showRateDialog adds
 * a second button that reads the linkMarket string and passes it to openMarketLink. openMarketLink
 * launches a view intent and shows an error alert when no activity can handle the link. Every show
 * method returns 0 straight after show(), without waiting for the user.
 */
package com.Health.WeighIn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DialogHelper {
	
	/**
	 * aImage is a drawable resource id. context serves both as the dialog's host and as the
	 * context that later reads the link and starts the store activity.
	 */
	public static long showRateDialog(int aTitle, int aMessage, int aImage, final Context context) {
		  
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);        
	   
	    builder.setIcon(aImage);
	    builder.setTitle(aTitle);
	    builder.setMessage(aMessage);

	    builder.setPositiveButton(R.string.ButtonOK, new AlertDialog.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) {
	    		}              
	    });
	    
	    // The link is read only when the button is pressed, so it is resolved against the
	    // resources as they are at that moment.
	    builder.setNegativeButton(R.string.RateButton, new AlertDialog.OnClickListener(){

	    	 public void onClick(DialogInterface dialog, int which) {
	    	     String link =context.getString(R.string.linkMarket);  
	    	     openMarketLink(link,context);
	    	  }
	    });
	 
	    builder.show();
	    return 0;
	}
	
	public static long showInfoDialog(int aTitle, int aMessage, final Context context) {
		  
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);        
	   
	    builder.setIcon(R.drawable.infos);
	    builder.setTitle(aTitle);
	    builder.setMessage(aMessage);

	    builder.setPositiveButton(R.string.ButtonOK, new AlertDialog.OnClickListener(){

	    	public void onClick(DialogInterface dialog, int which) {

	    		}              
	    });
	 
	    builder.show();
	    return 0;
	}

	/**
	 * Unlike showInfoDialog, the message here is a runtime string rather than a resource id.
	 */
	public static long showMessageDialog(int aTitle, String aMessage, final Context context) {
		  
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);        
	   
	    builder.setIcon(R.drawable.infos);
	    builder.setTitle(aTitle);
	    builder.setMessage(aMessage);

	    builder.setPositiveButton(R.string.ButtonOK, new AlertDialog.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int which) {

	    		}              
	    });
	 
	    builder.show();
	    return 0;
	}
	
	private static void openMarketLink(String link, final Context context) {

	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	        AlertDialog.Builder alert = new AlertDialog.Builder(context);
	        alert.setTitle(context.getString(R.string.app_name));
	        alert.setMessage(context.getString(R.string.linkMarketError));
	        alert.setPositiveButton(R.string.ButtonOK, new AlertDialog.OnClickListener(){
	    	     public void onClick(DialogInterface dialog, int which) {   
	              dialog.dismiss();
	    	     }              
	        });
	        alert.show();
	    }
	}
}
