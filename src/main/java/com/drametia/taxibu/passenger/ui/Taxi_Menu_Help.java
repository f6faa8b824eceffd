/*
 * Shows the help pages as five images in a ViewPager and records in the global app data that help
 * has been shown.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drametia.taxibu.common.ui.ViewPagerAdapter;
import com.drametia.taxibu.passenger.R;

public class Taxi_Menu_Help extends Taxi_Main_ActivityUI {

	int[] images;
	ViewPager viewPager;
	PagerAdapter adapter;

	private final String TAG = "Taxi_Menu_Help";
	ImageButton helpButton;
	TextView helpText;
	ImageView leftImage;
	ImageView rightImage;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Setup errors are only logged, which can leave an empty screen.
		try {

			setContentView(R.layout.taxi_help_new);
			// The help flag is set before the pager is built, so it stays set even if a later step
			// fails.
			getApplicationGlobalData().setHelpStatus(true);
			images = new int[] { R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4, R.drawable.help5 };

			viewPager = (ViewPager) findViewById(R.id.pager);
			adapter = new ViewPagerAdapter(this, images);
			viewPager.setAdapter(adapter);

		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
}
