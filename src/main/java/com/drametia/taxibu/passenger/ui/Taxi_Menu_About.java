/*
 * Builds the About screen: it shows the layout, turns on the action bar's up arrow on API 14 and
 * above, and makes each contact row clickable. A tap hands that row's text to another activity, or
 * to callPhone for the phone rows. The mail row sends a mailto: intent and the web row a view
 * intent on the shown address. The three phone rows share one helper, and the up arrow only
 * finishes the activity.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drametia.taxibu.passenger.R;

/**
 * About page, opened from the drawer (item 22). The mail, web and phone rows act on the text they
 * show.
 */
@SuppressLint("NewApi")
public class Taxi_Menu_About extends Taxi_Main_ActivityUI {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_menu_about);

		// Below API 14 the action bar is left untouched; the NewApi suppression on the class
		// covers these calls.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.menu_about_title);
		}

		// The text views are read inside onClick and not here, so a row always acts on the text it
		// shows at the moment of the tap.
		final TextView mailText = (TextView) findViewById(R.id.MenuAboutMailText);
		final TextView webText = (TextView) findViewById(R.id.MenuAboutWebText);

		((RelativeLayout) findViewById(R.id.MenuMailLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailText.getText())));
			}
		});

		((RelativeLayout) findViewById(R.id.MenuWebLayout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webText.getText().toString())));
			}
		});

		setPhoneRow(R.id.MenuPhoneLayout, R.id.MenuAboutPhoneText);
		setPhoneRow(R.id.MenuPhoneLayout2, R.id.MenuAboutPhoneText2);
		setPhoneRow(R.id.MenuPhoneLayout3, R.id.MenuAboutPhoneText3);
	}

	/**
	 * The row dials the number its text shows, as digits only (callPhone adds the +).
	 */
	private void setPhoneRow(int layoutId, int textId) {
		final TextView phoneText = (TextView) findViewById(textId);
		((RelativeLayout) findViewById(layoutId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Everything but ASCII digits is dropped, so a shown "+1 (23) 45-67" is passed on
				// as "1234567"; a text with no digits passes an empty string.
				callPhone(phoneText.getText().toString().replaceAll("[^0-9]", ""));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate; every other item goes to the
		// parent class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
