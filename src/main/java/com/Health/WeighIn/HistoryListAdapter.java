/*
 * Binds one weigh-in history row per list position, choosing one of three row layouts by the type
 * passed to the constructor. getView reads the row's HashMap of preformatted strings and fills the
 * date, weight, BMI, body-fat, difference and note fields; for types 2 and 3 it adds four or eight
 * measurement title/value pairs. Text colours come from the private threshold helpers, which turn
 * text into numbers through parseFloatSansTexte. Which optional fields appear depends on settings
 * read at bind time from AppState and the MainActivity database object, so rows rebound after a
 * settings change follow the new values.
 */
package com.Health.WeighIn;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//================================================= 
// custom adapter for the history list
//================================================= 
public class HistoryListAdapter extends SimpleAdapter {
	private LayoutInflater inflater;
	/**
	 * Rows read by getView, indexed by list position; each is a map from field key to preformatted
	 * text.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Layout choice for getView: 1, 2 or 3.
	 */
	private int type;

	@SuppressWarnings("unchecked")
	public HistoryListAdapter(Context context, int typeItem, List<? extends Map<String, ?>> liste, int resource,
			String[] from, int[] to) {
		super(context, liste, resource, from, to);
		inflater = LayoutInflater.from(context);
		// The list must actually be an ArrayList, or this cast throws ClassCastException; the
		// element types are not checked here.
		data = (ArrayList<HashMap<String, String>>) liste;
		type = typeItem;
	}

	/**
	 * Colour for a weight-difference status taken from a row's color1 or color2 entry, with black
	 * as the fallback for anything else.
	 */
	private int getColorFromStatus(String value) {
		if (value == "0")
			return 0xFFEE8538; // orange
		else if (value == "1")
			return 0xFF008A02; // vert
		else if (value == "2")
			return 0xFFEC0000; // rouge
		else
			return Color.BLACK; // noir
	}

	/**
	 * Parses an integer resource id; a value that fails to parse, including null, gives 0.
	 */
	private int intVal(String s) {
		try {
			if (s == "")
				s = "0";
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * BMI bands: up to 16.5 is red, up to 18.5 orange, up to 25 green, up to 30 orange, and above
	 * that red. Example: "22,4" parses to 22.4 and is green; text that fails to parse becomes 0
	 * and so shows red.
	 */
	private int getColorFromIMC(String value) {
		float val = parseFloatSansTexte(value);

		if (val <= 16.5)
			return 0xFFEC0000; // rouge
		else if (val <= 18.5)
			return 0xFFEE8538; // orange
		else if (val <= 25)
			return 0xFF008A02; // vert
		else if (val <= 30)
			return 0xFFEE8538; // orange
		else
			return 0xFFEC0000; // rouge
	}

	// ***********************************

	private int getColorFromFatPercent(String value) {
		int gender = AppState.sexe;
		String value2 = value;

		// When a ')' appears past index 0, the first and last characters are stripped before
		// parsing, so "(18.2)" becomes "18.2".
		if (value2.indexOf(")") > 0)
			value2 = value2.substring(1, value2.length() - 1);

		float val = parseFloatSansTexte(value2);

		// Sex 0 uses a green band of 10 to 22 and any other value uses 22 to 33; a reading below
		// the band is orange and one above it is red. Example: 25 is red for sex 0 and green
		// otherwise.
		if (gender == 0) {
			if (val < 10)
				return 0xFFEE8538; // orange
			else if ((val >= 10) && (val <= 22))
				return 0xFF008A02; // vert
			else
				return 0xFFEC0000; // rouge
		} else {
			if (val < 22)
				return 0xFFEE8538; // orange
			else if ((val >= 22) && (val <= 33))
				return 0xFF008A02; // vert
			else
				return 0xFFEC0000; // rouge
		}
	}

	// ***********************************

	private int getColorFromWaterPercent(String value) {
		int gender = AppState.sexe;
		float water = parseFloatSansTexte(value);

		// A value inside the range is green and one outside it is red, but 0, which is also what
		// empty or unparsable text yields, falls through to black.
		if (gender == 0) {
			if ((water >= 50) && (water <= 65))
				return 0xFF008A02; // vert
			else if (water != 0)
				return 0xFFEC0000; // rouge
		} else {
			if ((water >= 45) && (water <= 60))
				return 0xFF008A02; // vert
			else if (water != 0)
				return 0xFFEC0000; // rouge
		}
		return Color.BLACK; // noir

	}

	public static String remplacerVirgule(String s) {
		return s.replace(",", ".");
	}

	/**
	 * Accepts decimal commas, e.g. "72,5" becomes 72.5; any parse failure, including null input,
	 * returns 0 instead of throwing.
	 */
	public static float parseFloatSansTexte(String s) {
		try {
			if (s == "")
				s = "0";
			return Float.parseFloat(remplacerVirgule(s));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Mensuration1-4 are assigned only for types 2 and 3, and Mensuration5-8 only for type 3.
	 */
	public static class ViewHolder {
		public TextView TextJour, TextMois, TextAnnee, TextPoids, TextIMC, TextTBF, TextDif1, TextDif2, TextDif3,
				TextNotes, TextPoidsMuscle;
		public RelativeLayout relativeStat;
		public ImageView image;

		// champs mini-mensurations
		public TextView Mensuration1Title, Mensuration2Title, Mensuration3Title, Mensuration4Title;
		public TextView Mensuration1Value, Mensuration2Value, Mensuration3Value, Mensuration4Value;

		public TextView Mensuration5Title, Mensuration6Title, Mensuration7Title, Mensuration8Title;
		public TextView Mensuration5Value, Mensuration6Value, Mensuration7Value, Mensuration8Value;

		public TextView ChampTBWtitre, ChampTBWvaleur;
		public TextView ChampVFTitre, ChampVFValeur;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row view is inflated by type and tagged with a fresh holder; a recycled view
		// brings its holder back through the tag.
		if (convertView == null) {
			switch (type) {
			case 1:
				convertView = inflater.inflate(R.layout.historylistitem, null);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.historylistitem2, null);
				break;
			case 3:
				convertView = inflater.inflate(R.layout.historylistitem3, null);
				break;
			}

			holder = new ViewHolder();

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// These lookups run on every bind, recycled or not, so the holder always refers to views
		// of the current convertView.
		holder.TextJour = (TextView) convertView.findViewById(R.id.ItemJour);
		holder.TextMois = (TextView) convertView.findViewById(R.id.ItemMois);
		holder.TextAnnee = (TextView) convertView.findViewById(R.id.ItemAnnee);
		holder.TextPoids = (TextView) convertView.findViewById(R.id.ItemPoids);
		holder.TextIMC = (TextView) convertView.findViewById(R.id.ItemIMC);
		holder.TextTBF = (TextView) convertView.findViewById(R.id.ItemBodyFat);
		holder.TextDif1 = (TextView) convertView.findViewById(R.id.ItemPoidsDif);
		holder.TextDif2 = (TextView) convertView.findViewById(R.id.ItemPoidsDif2);
		holder.TextDif3 = (TextView) convertView.findViewById(R.id.ItemPoidsDif3);
		holder.TextNotes = (TextView) convertView.findViewById(R.id.ItemInfosNotes);
		holder.relativeStat = (RelativeLayout) convertView.findViewById(R.id.RelativeStat1);
		holder.image = (ImageView) convertView.findViewById(R.id.ItemImg);
		holder.TextPoidsMuscle = (TextView) convertView.findViewById(R.id.ItemPoidsMuscle);
		holder.ChampTBWtitre = (TextView) convertView.findViewById(R.id.ItemTextBodyOption1);
		holder.ChampTBWvaleur = (TextView) convertView.findViewById(R.id.ItemBodyOption1);
		holder.ChampVFTitre = (TextView) convertView.findViewById(R.id.ItemTextBodyOption2);
		holder.ChampVFValeur = (TextView) convertView.findViewById(R.id.ItemBodyOption2);

		HashMap<String, String> item = data.get(position);

		// Types 2 and 3 show measurements 1-4 from keys titreM1-4 and valeurM1-4; type 3 also
		// shows 5-8 in the next block.
		if ((type == 2) || (type == 3)) {
			holder.Mensuration1Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration1);
			holder.Mensuration2Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration2);
			holder.Mensuration3Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration3);
			holder.Mensuration4Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration4);

			holder.Mensuration1Value = (TextView) convertView.findViewById(R.id.ItemValMensuration1);
			holder.Mensuration2Value = (TextView) convertView.findViewById(R.id.ItemValMensuration2);
			holder.Mensuration3Value = (TextView) convertView.findViewById(R.id.ItemValMensuration3);
			holder.Mensuration4Value = (TextView) convertView.findViewById(R.id.ItemValMensuration4);

			holder.Mensuration1Title.setText(item.get("titreM1"));
			holder.Mensuration2Title.setText(item.get("titreM2"));
			holder.Mensuration3Title.setText(item.get("titreM3"));
			holder.Mensuration4Title.setText(item.get("titreM4"));

			holder.Mensuration1Value.setText(item.get("valeurM1"));
			holder.Mensuration2Value.setText(item.get("valeurM2"));
			holder.Mensuration3Value.setText(item.get("valeurM3"));
			holder.Mensuration4Value.setText(item.get("valeurM4"));
		}

		if (type == 3) {
			holder.Mensuration5Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration5);
			holder.Mensuration6Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration6);
			holder.Mensuration7Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration7);
			holder.Mensuration8Title = (TextView) convertView.findViewById(R.id.ItemTextMensuration8);

			holder.Mensuration5Value = (TextView) convertView.findViewById(R.id.ItemValMensuration5);
			holder.Mensuration6Value = (TextView) convertView.findViewById(R.id.ItemValMensuration6);
			holder.Mensuration7Value = (TextView) convertView.findViewById(R.id.ItemValMensuration7);
			holder.Mensuration8Value = (TextView) convertView.findViewById(R.id.ItemValMensuration8);

			holder.Mensuration5Title.setText(item.get("titreM5"));
			holder.Mensuration6Title.setText(item.get("titreM6"));
			holder.Mensuration7Title.setText(item.get("titreM7"));
			holder.Mensuration8Title.setText(item.get("titreM8"));

			holder.Mensuration5Value.setText(item.get("valeurM5"));
			holder.Mensuration6Value.setText(item.get("valeurM6"));
			holder.Mensuration7Value.setText(item.get("valeurM7"));
			holder.Mensuration8Value.setText(item.get("valeurM8"));
		}

		// ///////////
		// Jour et mois
		// ///////////
		String couleur1 = item.get("color1");
		String couleur2 = item.get("color2");
		String signe = "";

		// When the body-fat text contains ')', a trailing space is appended to the BMI, first
		// difference, water and visceral-fat texts.
		if (item.get("BodyFat").contains(")"))
			signe = " ";

		// An empty JourAff marks a month-level entry: the month moves into the day field at 20sp,
		// the year into the month field at 16sp, and the year field is cleared.
		if (item.get("JourAff").length() > 0) {
			holder.TextJour.setText(item.get("JourAff"));
			holder.TextMois.setText(item.get("MoisAff"));
			holder.TextAnnee.setText(item.get("AnneeAff"));
		} else {
			// periode d'entree = Mois
			holder.TextJour.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			holder.TextJour.setText(item.get("MoisAff"));
			holder.TextMois.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.TextMois.setText(item.get("AnneeAff"));
			holder.TextAnnee.setText("");
		}

		holder.TextPoids.setText(item.get("PoidsAff"));
		// ///////////
		// IMC
		// ///////////

		holder.TextIMC.setText(item.get("IMC") + signe);
		// ///////////
		// Body Fat
		// ///////////

		holder.TextTBF.setText(item.get("BodyFat"));

		holder.TextDif1.setText(item.get("PoidsDif") + signe);
		holder.TextDif2.setText(item.get("PoidsDif2"));
		holder.TextDif3.setText(item.get("PoidsDif3"));
		holder.TextNotes.setText(item.get("InfosNotes"));

		// muscleDisplay 4 shows the mass, 2 shows the percentage. Otherwise INVISIBLE hides the
		// text but keeps its layout space.
		if (((MainActivity) AppState.activity).database.muscleDisplay == 4) {
			holder.TextPoidsMuscle.setVisibility(View.VISIBLE);
			holder.TextPoidsMuscle.setText(item.get("PoidsMuscleAff"));
		} else if (((MainActivity) AppState.activity).database.muscleDisplay == 2) {
			holder.TextPoidsMuscle.setVisibility(View.VISIBLE);
			holder.TextPoidsMuscle.setText(item.get("PoidsMusclePercent"));
		} else {
			holder.TextPoidsMuscle.setVisibility(View.INVISIBLE);
		}

		// There are four cases. With water and visceral fat both on, both slots are used with
		// bottom padding 4 and 2. With water only, the second slot is hidden. With visceral fat
		// only, it is shown in the first slot under its own title. With neither, both slots are
		// hidden. Any setting value other than 2 counts as off.
		if (((MainActivity) AppState.activity).database.OptionBodyWater == 2) {
			// ************
			// Voir champ TBW
			// ************
			holder.ChampTBWtitre.setVisibility(View.VISIBLE);
			holder.ChampTBWvaleur.setVisibility(View.VISIBLE);
			holder.ChampTBWtitre.setText(AppState.activity.getString(R.string.TextTitreBodyWater));
			holder.ChampTBWvaleur.setText(item.get("TBW") + signe);
			holder.ChampTBWvaleur.setTextColor(getColorFromWaterPercent(item.get("TBW")));

			if (((MainActivity) AppState.activity).database.OptionVisceralFat == 2) {
				// Si graisse viscérale activée
				// ************
				// Voir champ VF
				// ************
				holder.ChampVFTitre.setVisibility(View.VISIBLE);
				holder.ChampVFValeur.setVisibility(View.VISIBLE);
				holder.ChampVFTitre.setText(AppState.activity.getString(R.string.TextTitreVisceralFat));
				holder.ChampVFValeur.setText(item.get("VisceralFat") + signe);

				holder.ChampTBWtitre.setPadding(0, 0, 0, 4);
				holder.ChampVFTitre.setPadding(0, 0, 0, 2);
			} else {
				holder.ChampTBWtitre.setPadding(0, 0, 0, 2);
				holder.ChampVFTitre.setVisibility(View.GONE);
				holder.ChampVFValeur.setVisibility(View.GONE);
			}
		} else {
			// Affiche graisse viscérale dans champ TBW
			if (((MainActivity) AppState.activity).database.OptionVisceralFat == 2) {
				// ************
				// Voir champ TBW
				// ************
				holder.ChampTBWtitre.setVisibility(View.VISIBLE);
				holder.ChampTBWvaleur.setVisibility(View.VISIBLE);
				holder.ChampTBWtitre.setText(AppState.activity.getString(R.string.TextTitreVisceralFat));
				holder.ChampTBWvaleur.setText(item.get("VisceralFat") + signe);

				holder.ChampTBWtitre.setPadding(0, 0, 0, 2);
			}

			else {
				holder.ChampTBWtitre.setVisibility(View.GONE);
				holder.ChampTBWvaleur.setVisibility(View.GONE);
			}

			// ************
			// Voir champ VF
			// ************
			holder.ChampVFTitre.setVisibility(View.GONE);
			holder.ChampVFValeur.setVisibility(View.GONE);
		}

		// Colours are applied after all text is set; BMI and body fat go through the threshold
		// helpers, and the two differences use their status keys.
		holder.TextIMC.setTextColor(getColorFromIMC(item.get("IMC")));
		holder.TextTBF.setTextColor(getColorFromFatPercent(item.get("BodyFat")));
		holder.TextDif1.setTextColor(getColorFromStatus(couleur1));
		holder.TextDif2.setTextColor(getColorFromStatus(couleur2));
		holder.TextDif3.setText(item.get("PoidsDif3"));
		// AppState.historyRowColor is used directly as the row's ARGB background colour.
		holder.relativeStat.setBackgroundColor(AppState.historyRowColor);

		try {
			// Img holds a drawable resource id as text, and a bad value becomes 0; any exception
			// from setBackgroundResource is dropped so the row is still returned.
			holder.image.setBackgroundResource(intVal(item.get("Img")));
		} catch (Exception e) {
		}

		return convertView;
	}
}
