/*
 * Logs an error locally and, when POCConstants.SEND_ERROR_TO_SERVER is set, also sends it to the
 * server as a system-error request. The request carries the message, the stack trace and, when
 * known, the current user's msisdn. The short overload replaces a null message with an empty
 * string and delegates to the full one.
 */
package com.drametia.taxibu.common.utils;

import android.content.Context;
import android.util.Log;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.poc.Constants;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TaxiLogger {

	public static void logError(Context context, final String TAG, Throwable e) {
		String eMessage = "";
		if(e.getMessage() != null) {
			eMessage = e.getMessage();
		}
		logError(context, TAG, eMessage, e);
	}
	public static void logError(Context context, final String TAG, String message, Throwable e) {
		
		try {
			// A ConnectionNotFoundException is logged by name only, without its stack trace.
			boolean isConnectionNotFound = ( e!= null && e instanceof ConnectionNotFoundException);
			if(isConnectionNotFound) {
				Log.e(TAG, "ConnectionNotFoundException");
			} else {
				Log.e(TAG, message, e);
			}
			if(POCConstants.SEND_ERROR_TO_SERVER) {
				CommunicationRequest communicationRequest = new CommunicationRequest();
				// The msisdn is set only when the context is ApplicationGlobalData and has a
				// current user; otherwise the report is sent without one.
				if (context!=null && context instanceof ApplicationGlobalData ) {
					ApplicationGlobalData globalData = (ApplicationGlobalData)context;
					User user = globalData.getCurrentUser();
					if(user!=null) {
						communicationRequest.setMsisdn(user.getMsisdn());
					}
				}
				communicationRequest.setT(CommunicationRequest.COMM_SEND_SYSTEM_ERROR);
				
				StringWriter errors = new StringWriter();
				PrintWriter ps = new PrintWriter(errors);
				// A null e throws here and ends up in the last catch, so nothing is sent.
				e.printStackTrace(ps);
				String stackTrace = errors.toString();
				
				communicationRequest.setComment(message + " " + stackTrace);
				communicationRequest.setActivity(Constants.ACTIVITY_MAP);
				
				CommunicationChannelSyncTask communicationChannelSyncTask = new CommunicationChannelSyncTask();
				communicationChannelSyncTask.executeCommunicationRequest(communicationRequest);
			}
			
		} catch (ConnectionNotFoundException connectionNotFoundException) {
			// A failed send is only logged and never rethrown, so logging an error cannot break
			// the caller.
			Log.d(TAG, "ConnectionNotFoundException");
		}			
		catch (Throwable e1) {
			Log.e(TAG, message, e);
			Log.e(TAG, "logerror send error:", e1);
		}
	}

}
