/*
 * Shows and toggles two app-wide preferences, sound and vibration, each as a tappable row with a
 * label and an icon. onCreate reads both flags from the application global data to set the
 * starting label and icon, and each row's click handler then flips its own flag and updates its
 * own views. The screen keeps no copy of either flag, so every click reads the current stored
 * value before inverting it. The action bar's up item closes the screen.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drametia.taxibu.passenger.R;

@SuppressLint("NewApi")
public class Taxi_Menu_Settings extends Taxi_Main_ActivityUI {

	RelativeLayout soundLayout;
	RelativeLayout vibrationLayout;
	TextView soundText;
	TextView vibrationText;
	ImageView soundImage;
	ImageView vibrationImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_menu_settings);

		// The up arrow and title are set only on API level 14 and above; on older devices these
		// calls are skipped.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.menu_setting_page_name2);
		}

		soundLayout = (RelativeLayout) findViewById(R.id.MenuSettingsSound);
		vibrationLayout = (RelativeLayout) findViewById(R.id.MenuSettingsVibration);
		soundText = (TextView) findViewById(R.id.MenuSettingsSoundText);
		vibrationText = (TextView) findViewById(R.id.MenuSettingsVibrationText);
		soundImage = (ImageView) findViewById(R.id.MenuSettingsSoundImage);
		vibrationImage = (ImageView) findViewById(R.id.MenuSettingsVibrationImage);

		// The starting state mirrors the stored flag: false shows the off text and icon, true
		// shows the on ones, so reopening the screen reflects earlier toggles.
		if (!getApplicationGlobalData().isSoundStatus()) {
			soundText.setText(R.string.menu_setting_sound_off);
			soundImage.setBackgroundResource(R.drawable.sound_off);
		} else {
			soundText.setText(R.string.menu_setting_sound_on);
			soundImage.setBackgroundResource(R.drawable.sound_on);
		}

		if (!getApplicationGlobalData().isVibrationStatus()) {
			vibrationText.setText(R.string.menu_setting_vibration_off);
			vibrationImage.setBackgroundResource(R.drawable.vibration_off);
		} else {
			vibrationText.setText(R.string.menu_setting_vibration_on);
			vibrationImage.setBackgroundResource(R.drawable.vibration_on);
		}

		soundLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The inherited blink helper runs on the label before its text changes.
				blinkTextView(soundText);

				// The flag is read fresh on every click, so a stored false becomes true with the
				// on text and icon, and a stored true becomes false with the off ones.
				if (!getApplicationGlobalData().isSoundStatus()) {
					soundText.setText(R.string.menu_setting_sound_on);
					soundImage.setBackgroundResource(R.drawable.sound_on);
					getApplicationGlobalData().setSoundStatus(true);
				} else {
					soundText.setText(R.string.menu_setting_sound_off);
					soundImage.setBackgroundResource(R.drawable.sound_off);
					getApplicationGlobalData().setSoundStatus(false);
				}
			}
		});

		vibrationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				blinkTextView(vibrationText);

				// Same toggle as the sound row, applied to the vibration flag and views.
				if (!getApplicationGlobalData().isVibrationStatus()) {
					vibrationText.setText(R.string.menu_setting_vibration_on);
					vibrationImage.setBackgroundResource(R.drawable.vibration_on);
					getApplicationGlobalData().setVibrationStatus(true);
				} else {
					vibrationText.setText(R.string.menu_setting_vibration_off);
					vibrationImage.setBackgroundResource(R.drawable.vibration_off);
					getApplicationGlobalData().setVibrationStatus(false);
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		// The up arrow arrives as android.R.id.home; finishing closes this screen and returning
		// true marks the event as handled, while every other item is passed to the parent class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

}
