/*
 * Runs a service that loops on one background thread, sending the current transaction id to the
 * server every five seconds through CommunicationChannelSyncTask. onStartCommand or onStart calls
 * initService, which starts the thread only if none is running; onDestroy calls stopMe, which
 * raises the stop flag and interrupts the thread. Each round reads the app mode, the user and the
 * transaction id from ApplicationGlobalData. It sends only when the mode is none of route found,
 * warning displayed or normal, a user exists, the network is up and an id is set.
 */
package com.drametia.taxibu.common.communication;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;

/**
 * Service that periodically sends the current transaction id to the server
 * on a background thread.
 */
public class TransactionIdSender extends Service {
	public static final String TAG = "TransactionIdSender";
	/**
	 * Pause between rounds in milliseconds, here 5 s.
	 */
	public static final int PING_RESEND_MS = 5*1000;


	private Thread serverThread;  

	/**
	 * Synchronized with stopServer so a start and a stop cannot interleave on serverThread; a
	 * start while a thread exists is ignored.
	 */
	private synchronized void startServer(){  
		if(serverThread == null){
			serverThread = new Thread(thread);
			serverThread.start();
		}  
	}

	private synchronized void stopServer(){  
		if(serverThread != null){  
			Thread moribund = serverThread;
			serverThread = null;  
			// The interrupt wakes the thread from its sleep so it checks the stop flag sooner.
			moribund.interrupt();  
		}
	} 

	private Runnable thread = new Runnable(){
		@Override
		public synchronized void run() {
			sendTransactionIdUntilStopped();
		}
	};
	
	/**
	 * Set by stopMe; nothing resets it to false, so a stopped instance's loop does not run again.
	 */
	public boolean stopThread = false;

	public void sendTransactionIdUntilStopped() {
		Log.d(TAG, "run");
		// An exception skips the sleep and the loop retries at once. sendTransactionId catches its
		// own exceptions, so normally each round sleeps 5 s, and stopServer's interrupt lands in
		// the sleep's catch before the flag is checked.
		while (!isStopThread()) {
			try {
				sendTransactionId();
			} catch (Exception ex) {
				Log.e(TAG, "isStopThread error",ex);
				continue;
			}
			try {				
				Thread.sleep(PING_RESEND_MS);
			} catch (Exception e) {
			}
		}

	}
	public void sendTransactionId() {
		User user;
		try {
			// Route found, warning displayed and normal modes all suppress sending; any other mode
			// allows it.
			boolean dontSend = false;
			ApplicationGlobalData mapUIData = (ApplicationGlobalData) getApplicationContext();
			if (mapUIData.getAppMode() == POCConstants.APP_MODE_ROUTE_FOUND) {
				dontSend = true;
			}
			if (mapUIData.getAppMode() == POCConstants.APP_MODE_WARNING_DISPLAYED) {
				dontSend = true;
			}
			if (mapUIData.getAppMode() == POCConstants.APP_MODE_NORMAL) {
				dontSend = true;
			}
			user = mapUIData.getCurrentUser();

			// Without a user or a network nothing is sent or logged, and the loop tries again next
			// round.
			if (user != null
					&& TaxiUtils.isNetworkConnected(getApplicationContext())) {

					if ( !dontSend ) 
					{
				    String lastTransactionId = mapUIData.getTransactionId();
					if (lastTransactionId != null) {
						Log.d(TAG, "user transaction send " + lastTransactionId);
						
						// sending the transactionid to server
						// using the  webosocket server channel
						CommunicationRequest request = new CommunicationRequest();
						request.setT(CommunicationRequest.COMM_TRANSACTIONID_SEND);
						request.setMsisdn(user.getMsisdn());
						request.setId(lastTransactionId);
						request.setActivity(Constants.ACTIVITY_MAP);
						CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
						syncTask.executeCommunicationRequest(request);
					} else {
						Log.d(TAG, "user transaction is null");
					}
				}

			}
		} catch (ConnectionNotFoundException e) {
			// Errors are logged only while the loop is meant to run, so failures that happen
			// during stopping stay out of the log.
			if (!isStopThread()) {
				TaxiLogger.logError(getApplicationContext(), TAG, e);

			}
		} catch (Exception e) {
			if (!isStopThread()) {
				TaxiLogger.logError(getApplicationContext(), TAG, e);

			}
		}

	}

  /** interface for clients that bind */
  private final IBinder mBinder = new MyBinder();


  /* ----------------- METHOD OF SERVICE --------------- */

  @Override
  public IBinder onBind(Intent intent) {
    //called when a client call bindService()
    Bundle extras = intent.getExtras();
    Log.e(TAG, "onBind");
    if (extras != null) {
      Log.d("service", "onBind with extra");
      //messenger is active: so we retrieve it for communicating with the Activity
      Messenger mMessenger = (Messenger) extras.get("MESSENGER");
      mMessenger.toString();
    }
    return mBinder; 
  }

  @Override
  public void onCreate()
  {
	Log.v(TAG, "Create service");
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	Log.e(TAG, "onStartCommand");
    //called when a client call startService() : the service is started independently to any client
    initService();
    // START_STICKY restarts the service after its process is killed, which runs initService again.
    return START_STICKY;
  }


  @Override
  public void onStart(Intent intent, int startId) {
	Log.e(TAG, "onStart");
    initService();
  }
  
  /**
   * Every start command runs this, but startServer starts a thread only once. The partial wake
   * lock is held only while startServer runs, and startServer returns as soon as the thread has
   * started.
   */
  private void initService() {
	    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag"); 
	    wl.acquire();

	    	try {
			startServer();
	    	}
	    	catch (Exception ex){
	    		TaxiLogger.logError(getApplicationContext(), TAG, ex);
	    	}

	   
	    
	    if (wl != null) {
	        wl.release();
	        wl = null;
	    }

  }

  @Override
  public void onDestroy() {
	Log.v(TAG, "onDestroy");
	stopMe();
  }

  /**
   * The flag is raised before the interrupt, so the woken thread leaves its loop instead of
   * sending again.
   */
  public void stopMe()
  {
	Log.d(TAG, "stopMe");
	setStopThread(true);
    stopServer();  
  }


  /* ---------------- METHODS OF INNER CLASS -------------- */
  public class MyBinder extends Binder {
    /**
     * Gives a bound client this service instance, so it can call stopMe or read the stop flag.
     */
    public TransactionIdSender getService() {
      return TransactionIdSender.this;
    }
  }

public boolean isStopThread() {
	return stopThread;
}

public void setStopThread(boolean stopThread) {
	this.stopThread = stopThread;
}
}
