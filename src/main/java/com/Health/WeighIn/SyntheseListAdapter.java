/*
 * Binds summary rows, each a map with titre, texte and valeur strings, into one row layout. The
 * constructor loads three Roboto fonts from assets once. getView applies those fonts on every
 * bind, together with a text colour chosen from AppState.darkBackground. Recycled views carry a
 * ViewHolder in their tag.
 */
package com.Health.WeighIn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//================================================= 
// custom adapter for the summary list
//=================================================  
public class SyntheseListAdapter extends SimpleAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;
	private Context context;
	/**
	 * Loaded once per adapter in the constructor and reused for every row.
	 */
	private Typeface tfLight_italic, tfBlack, tfMedium;

	@SuppressWarnings("unchecked")
	public SyntheseListAdapter(Context context, List<? extends Map<String, ?>> liste, int resource, String[] from,
			int[] to) {
		super(context, liste, resource, from, to);
		inflater = LayoutInflater.from(context);
		// The list must actually be an ArrayList, or this cast throws ClassCastException.
		data = (ArrayList<HashMap<String, String>>) liste;
		this.context = context;

		tfLight_italic = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto_Light_Italic.ttf");
		tfBlack = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto_black.ttf");
		tfMedium = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto_medium.ttf");
	}

	/**
	 * Read on every bind, so a change to AppState.darkBackground shows on the next redraw: white when
	 * true, black when false.
	 */
	private int getColorTitles() {
		if (AppState.darkBackground == false)
			return Color.BLACK; // black
		else
			return Color.WHITE; // white
	}

	public static class ViewHolder {
		public TextView Title, Text, Value;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.syntheselistitem, null);

			holder = new ViewHolder();

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Views are looked up on every bind; the title, text and value take the black,
		// light-italic and medium fonts respectively.
		holder.Title = (TextView) convertView.findViewById(R.id.ItemSyntheseTitre);
		holder.Text = (TextView) convertView.findViewById(R.id.ItemSyntheseTexte);
		holder.Value = (TextView) convertView.findViewById(R.id.ItemSyntheseValeur);

		HashMap<String, String> item = data.get(position);

		holder.Title.setText(item.get("titre"));
		holder.Text.setText(item.get("texte"));
		holder.Value.setText(item.get("valeur"));

		holder.Title.setTypeface(tfBlack);
		holder.Text.setTypeface(tfLight_italic);
		holder.Value.setTypeface(tfMedium);

		holder.Title.setTextColor(getColorTitles());
		holder.Text.setTextColor(getColorTitles());
		holder.Value.setTextColor(getColorTitles());

		return convertView;
	}
}
