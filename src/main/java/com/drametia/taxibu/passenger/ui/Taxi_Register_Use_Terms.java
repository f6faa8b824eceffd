/*
 * Shows the terms-of-use text and closes when the action bar's up arrow is pressed, which is
 * enabled on API 14 and later.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.drametia.taxibu.passenger.R;

public class Taxi_Register_Use_Terms extends Taxi_Main_ActivityUI {


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_member_registeration_use_terms);
		
		TextView textView = (TextView)findViewById(R.id.UseTermsText1);
		textView.setText(getString(R.string.use_terms_content));
		
		if(Build.VERSION.SDK_INT>=14){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.app_name);
		}
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The up arrow only finishes this screen; other items go to the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
}
