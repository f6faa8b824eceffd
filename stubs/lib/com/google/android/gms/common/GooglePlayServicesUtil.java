// Stand-in for Google Play services' GooglePlayServicesUtil: the services are always present, so there is no error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS here, whatever the device, whereas Play services reports a missing or
		// outdated install.
		return ConnectionResult.SUCCESS;
	}

	/** No code this stand-in gives is an error the user could mend. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** Null: there is nothing to ask the user. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
