/*
 * Builds CommunicationRequest objects, one static method per request type. Each method hands its
 * request to a new CommunicationChannelSyncTask, which sends it synchronously over the web socket.
 * Each method sets the type code and the msisdn, plus whatever its request needs: id, price,
 * distance, credit card transaction id or trip list. Most methods also tag the request with the
 * map activity. Nothing is returned, and a missing connection surfaces as
 * ConnectionNotFoundException from the send.
 */
package com.drametia.taxibu.common.communication;

import android.util.Log;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;

import java.util.ArrayList;

/**
 * This class provides  sending request utilities
 * 
 */

public class CommunicationChannelSyncTaskSender {

	
	private static final String TAG = "CommunicationSender";

	/**
	 * Sends a ping with no activity. The -1 is the sentinel the two-argument form uses to leave
	 * the activity field unset.
	 */
	public static void ping(String msisdn) throws ConnectionNotFoundException,Exception {
		ping(msisdn, -1);
	}
	
	public static void ping(String msisdn, int activityId) throws ConnectionNotFoundException,Exception {
		
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_PING);
		request.setMsisdn(msisdn);
		// Only non-negative ids are set. For example, 0 is sent, but -1 is skipped and whatever
		// default CommunicationRequest holds stays in place.
		if(activityId > -1){
			request.setActivity(activityId);
		}
		
		// A new task per call. The task keeps no instance state, so a fresh one behaves the same
		// as a reused one.
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	
	/**
	 * Sends an active-order request carrying uuid as its id.
	 */
	public static void activeOrder(String uuid, String msisdn) throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"activeOrder");
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_ACTIVE_ORDER);
		request.setActivity(Constants.ACTIVITY_MAP);
		request.setId(uuid);
		request.setMsisdn(msisdn);
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	

	/**
	 * This is one of the frequent request types, so the sync task logs it at verbose level rather
	 * than error level.
	 */
	public static void sendTransactionId(String uuid, String msisdn) throws ConnectionNotFoundException, Exception{
		Log.e(TAG,"sendTransactionId");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_TRANSACTIONID_SEND);
		request.setMsisdn(msisdn);
		request.setId(uuid);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	
	/**
	 * The distance is sent as given, with no unit conversion or range check here.
	 */
	public static void calculatePrice(double driverDistance, String msisdn ) throws ConnectionNotFoundException, Exception{
		Log.e(TAG,"calculatePrice");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CALCULATE_PRICE);
		request.setMsisdn(msisdn);
		request.setDistance(driverDistance);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	
	/**
	 * Carries the recurring payment UUID in the request's id field, as the other payment methods
	 * here do.
	 */
	public static void sendRecurringPaymentQuery(String msisdn, String recurringUUID)
			throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"sendRecurringPaymentQuery");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CC_QUERY_RECURRING_PAYMENT_ID);
		request.setMsisdn(msisdn);
		request.setId(recurringUUID);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	

	/**
	 * Sets the same fields as sendCreateRecurringPaymentTransactionId. Only the type code differs
	 * between the two.
	 */
	public static void sendCreateRecurringFirstPaymentTransactionId(String msisdn, String recurringUUID, double price)
			throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"sendCreateRecurringFirstPaymentTransactionId");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CC_CREATE_RECURRING_FIRST_PAYMENT_TRANSACTION_ID);
		request.setMsisdn(msisdn);
		request.setPrice(price);
		request.setId(recurringUUID);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	
	public static void sendCreateRecurringPaymentTransactionId(String msisdn, String recurringUUID, double price)
			throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"sendCreateRecurringPaymentTransactionId");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CC_CREATE_RECURRING_PAYMENT_TRANSACTION_ID);
		request.setMsisdn(msisdn);
		request.setPrice(price);
		request.setId(recurringUUID);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}

	/**
	 * Single payments also use the id field for their UUID, with the price sent alongside.
	 */
	public static void sendCreateSinglePaymentTransactionId(String msisdn, String singlePaymentUUID, double price)
			throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"sendCreateSinglePaymentTransactionId");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CC_CREATE_SINGLE_PAYMENT_TRANSACTION_ID);
		request.setMsisdn(msisdn);
		request.setPrice(price);
		request.setId(singlePaymentUUID);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	

	/**
	 * Wraps the one past trip in a one-element list, since the request takes a list. A null
	 * pastTrip becomes a null element.
	 */
	public static void sendCheckCreditCardTransaction(String msisdn, String uuid, String ccTransactionId, PastTrip pastTrip) throws ConnectionNotFoundException, Exception {
		Log.e(TAG,"sendCheckCreditCardTransaction");	
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_CC_CHECK_TRANSACTION);
		request.setMsisdn(msisdn);
		request.setCcid(ccTransactionId);
		request.setId(uuid);
		ArrayList<PastTrip> pastTrips = new ArrayList<PastTrip>();
		pastTrips.add(pastTrip);
		request.setPastTrips(pastTrips);
		request.setActivity(Constants.ACTIVITY_MAP);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	}
	

	/**
	 * Unlike most methods here, this one sets no activity. It passes the app name in the group
	 * name field.
	 */
	public static void shareWithFriends(String msisdn, String appName)
			throws ConnectionNotFoundException, Exception {
		CommunicationRequest request = new CommunicationRequest();
		request.setT(CommunicationRequest.COMM_SHARE_WITH_WITH_FRIENDS);
		request.setMsisdn(msisdn);
		request.setGroupName(appName);
		
		//Send request
		CommunicationChannelSyncTask requestSyncTask = new CommunicationChannelSyncTask();
		requestSyncTask.executeCommunicationRequest(request);
	
	}
}
