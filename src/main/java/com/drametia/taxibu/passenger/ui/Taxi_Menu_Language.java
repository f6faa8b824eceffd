package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drametia.taxibu.passenger.R;

import java.util.Locale;

/**
 * This page shows the languages supported by the application.
 * 
 */
public class Taxi_Menu_Language extends Taxi_Main_ActivityUI {

	/**
	 * Passed as the "from" extra when restarting the map page, so that page can tell the language
	 * screen started it.
	 */
	public static final String TAG = "Taxi_Menu_Language";

	/** Title of the page. */
	private RelativeLayout menuTitle;
	/** Border line above title */
	private ImageView menuTitleLine;
	/** Button to select the app language as turkish. */
	private RelativeLayout btnTR;
	/** label of the button. */
	private TextView textTR;
	/** Button to select the app language as English. */
	private RelativeLayout btnEN;
	/** label of the button. */
	private TextView textEN;
	/** Button to select the app language as azerbaijan. */
	private RelativeLayout btnAZ;
	/** label of the button. */
	private TextView textAZ;
	/** Button to select the app language as russian. */
	private RelativeLayout btnRU;
	/** label of the button. */
	private TextView textRU;

	/** This method initiates the language menu. */
	@SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_menu_language);

		// The action bar is only used from this API level on; older devices keep the in-layout
		// title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.app_language);
		}

		menuTitle = (RelativeLayout) findViewById(R.id.MenuPastTravelTitleLayout);
		menuTitleLine = (ImageView) findViewById(R.id.MenuPastTravelTitleLayoutLineAbove);
		btnTR = (RelativeLayout) findViewById(R.id.LanguageLayoutTR);
		textTR = (TextView) findViewById(R.id.LanguageTextTR);
		btnEN = (RelativeLayout) findViewById(R.id.LanguageLayoutEN);
		textEN = (TextView) findViewById(R.id.LanguageTextEN);
		btnAZ = (RelativeLayout) findViewById(R.id.LanguageLayoutAZ);
		textAZ = (TextView) findViewById(R.id.LanguageTextAZ);
		btnRU = (RelativeLayout) findViewById(R.id.LanguageLayoutRUS);
		textRU = (TextView) findViewById(R.id.LanguageTextRUS);

		// The action bar already shows the title here, so the layout title is removed (GONE frees
		// its space) and its line is hidden but keeps its space (INVISIBLE).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			menuTitle.setVisibility(View.GONE);
			menuTitleLine.setVisibility(View.INVISIBLE);
		}

		btnTR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every button blinks its label first, then switches to a bare language code with
				// no country part.
				blinkTextView(textTR);
				changeLanguage("tr");
			}
		});

		btnEN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				blinkTextView(textEN);
				changeLanguage("en");
			}
		});

		btnAZ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				blinkTextView(textAZ);
				changeLanguage("az");
			}
		});

		btnRU.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				blinkTextView(textRU);
				changeLanguage("ru");
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Changes the language on the java level.
	 */
	public void changeLanguage(String lang) {
		// Only a language is set, e.g. "tr" gives a Locale with no country.
		Locale myLocale = new Locale(lang);

		final Resources res = this.getBaseContext().getResources();

		final DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		// The configuration is changed and then pushed back with updateConfiguration, so later
		// resource lookups resolve strings in the new language.
		conf.locale = myLocale;

		res.updateConfiguration(conf, dm);

		// Also changes the JVM default, which Locale.getDefault() callers (such as the trip detail
		// date format) pick up.
		Locale.setDefault(myLocale);

		getApplicationGlobalData().setLanguage(myLocale.getLanguage());

		// The map page is started again so its screen is rebuilt with the new strings.
		Intent refresh = new Intent(this, Taxi_Main_Map_OSM.class).putExtra(
				"from", TAG);
		startActivity(refresh);

		setLanguageCountryInMemory();

		// Null when no map page has been created yet; otherwise it is told about the new
		// configuration directly.
		if (Taxi_Main_Map_OSM.getInstance() != null) {
			Taxi_Main_Map_OSM.getInstance().onConfigurationChanged(conf);
		}

	}

}
