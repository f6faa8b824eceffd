/*
 * Lets the passenger share an editable message through one of three messaging apps. onCreate fills
 * a text box with a default message. Each button first reports the share and its channel name to
 * the server through shareWithFriends, then reads the current box text and sends it with an
 * ACTION_SEND intent limited to one app package. Because the report comes first in the same try
 * block, a failed report means no intent is started. A ConnectionNotFoundException shows a
 * connection error, any other exception shows a generic error, and both are logged.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drametia.taxibu.common.communication.CommunicationChannelSyncTaskSender;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.passenger.R;

@SuppressLint("NewApi")
public class Taxi_Menu_Share extends Taxi_Main_ActivityUI {

	private static final String TAG = "Taxi_Menu_Share";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_menu_share);

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(R.string.menu_share_title);
		}

		// The box is editable, so each handler reads it again on click instead of reusing this
		// default string.
		EditText shareText = (EditText) findViewById(R.id.MenuShareText);

		String text = "Taxibu App Store: http://goo.gl/QmME8l Google Play: http://goo.gl/owu1fp";
		shareText.setText(text);
		
		ImageButton WhatsappShareButton = (ImageButton) findViewById(R.id.WhatsappShareButton);
		ImageButton ViberShareButton = (ImageButton) findViewById(R.id.ViberShareButton);
		ImageButton FacebookShareButton = (ImageButton) findViewById(R.id.FacebookShareButton);

		WhatsappShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// The report carries the current user's MSISDN and a channel name that differs
					// for each button.
					CommunicationChannelSyncTaskSender.shareWithFriends(getApplicationGlobalData().getCurrentUser().getMsisdn(), "whatsapp");

					EditText editShare = (EditText) findViewById(R.id.MenuShareText);
					String text = editShare.getText().toString();

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// setPackage restricts the send to that one app; if it is not installed,
					// startActivity throws ActivityNotFoundException, which the generic catch
					// turns into the error notification.
					sendIntent.setPackage("com.whatsapp");
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);

				} catch (ConnectionNotFoundException e) {
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} finally {
					v.setEnabled(true);
				}
			}
		});

		FacebookShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					CommunicationChannelSyncTaskSender.shareWithFriends(getApplicationGlobalData().getCurrentUser().getMsisdn(), "facebook");

					EditText editShare = (EditText) findViewById(R.id.MenuShareText);
					String text = editShare.getText().toString();

					// Same flow as the first button, but only this handler also puts the app name
					// in EXTRA_TITLE alongside the text.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setPackage("com.facebook.katana");
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);

				} catch (ConnectionNotFoundException e) {
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} finally {
					v.setEnabled(true);
				}
			}
		});

		ViberShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Same flow again, with its own channel name and target package.
					CommunicationChannelSyncTaskSender.shareWithFriends(getApplicationGlobalData().getCurrentUser().getMsisdn(), "viber");

					EditText editShare = (EditText) findViewById(R.id.MenuShareText);
					String text = editShare.getText().toString();

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setPackage("com.viber.voip");
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);

				} catch (ConnectionNotFoundException e) {
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(), TAG, e);
				} finally {
					v.setEnabled(true);
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		// The up arrow closes the screen and is reported as handled; other items go to the parent
		// class.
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
