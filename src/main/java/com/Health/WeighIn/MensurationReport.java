/*
 * Builds, for the body measurements enabled in the MainActivity database settings, parallel lists
 * of display titles and HTML snippets plus a comma-separated list of column names. setMode must
 * run before the public fields are read; it clears the previous result and rebuilds it. Modes 6
 * and 7 wrap each column name in avg(), and other modes use the bare name.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

// Helper class that holds mensuration report text configuration.
public class MensurationReport {
	private Activity activity;
	private Context context;
	private int mode;

	/**
	 * titres and htmlDatas hold one single-entry map per enabled measurement, in the same order
	 * and both under the key "titre"; nbItems counts them.
	 */
	public ArrayList<HashMap<String, String>> titres = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> htmlDatas = new ArrayList<HashMap<String, String>>();
	public String nomsMensurations;
	public String description;
	public String selectedKey;
	public int nbItems = 0;

	public MensurationReport(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Called first in setMode so repeated calls don't append to the previous lists and names.
	 */
	private void reset() {
		nbItems = 0;
		titres.clear();
		htmlDatas.clear();
		nomsMensurations = "";
	}

	private void addTitre(String textTitre) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("titre", textTitre);
		titres.add(item);
	}

	private void addHTMLdatas(String textHTMLdatas) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("titre", textHTMLdatas);
		htmlDatas.add(item);
	}

	/**
	 * Measurements are checked in a fixed order: calf, thigh, hip, waist, chest, upper arm,
	 * forearm, other. Example: with calf and waist enabled and mode 6, nbItems is 2 and
	 * nomsMensurations is ", avg(calf), avg(waist)".
	 */
	public void setMode(int reportMode) {
		mode = reportMode;
		reset();

		if (((MainActivity) activity).database.UseCalf) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textMolletItem));
			addHTMLdatas(activity.getString(R.string.textHTMLMollet));
			nomsMensurations = (mode == 6) || (mode == 7) ? "avg(calf)" : "calf";
		}

		if (((MainActivity) activity).database.UseThigh) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textCuisseItem));
			addHTMLdatas(activity.getString(R.string.textHTMLCuisse));

			// A separator is added only once a name is already present, so the list neither starts
			// nor ends with one at this stage.
			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";

			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(thigh)";
			else
				nomsMensurations += "thigh";
		}

		if (((MainActivity) activity).database.UseHip) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textHancheItem));
			addHTMLdatas(activity.getString(R.string.textHTMLHanche));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";

			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(hip)";
			else
				nomsMensurations += "hip";
		}

		if (((MainActivity) activity).database.UseWaist) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textTailleItem));
			addHTMLdatas(activity.getString(R.string.textHTMLTaille));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";
			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(waist)";
			else
				nomsMensurations += "waist";
		}

		if (((MainActivity) activity).database.UseChest) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textPoitrineItem));
			addHTMLdatas(activity.getString(R.string.textHTMLPoitrine));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";
			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(chest)";
			else
				nomsMensurations += "chest";
		}

		if (((MainActivity) activity).database.UseUpperarm) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textBicepsItem));
			addHTMLdatas(activity.getString(R.string.textHTMLBiceps));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";
			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(upperarm)";
			else
				nomsMensurations += "upperarm";
		}

		if (((MainActivity) activity).database.UseForearm) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textAvantBrasItem));
			addHTMLdatas(activity.getString(R.string.textHTMLAvantBras));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";
			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(forearm)";
			else
				nomsMensurations += "forearm";
		}

		if (((MainActivity) activity).database.UseMensLibre) {
			nbItems += 1;
			addTitre(activity.getString(R.string.textLibreItem));
			addHTMLdatas(activity.getString(R.string.textHTMLMensLibre));

			if (nomsMensurations.length() > 0)
				nomsMensurations += ", ";
			if ((mode == 6) || (mode == 7))
				nomsMensurations += "avg(mens_other)";
			else
				nomsMensurations += "mens_other";
		}

		// The leading ", " lets the result be appended straight after other column names; with
		// nothing enabled the string stays empty.
		if (nomsMensurations.length() > 0)
			nomsMensurations = ", " + nomsMensurations;
	}
}
