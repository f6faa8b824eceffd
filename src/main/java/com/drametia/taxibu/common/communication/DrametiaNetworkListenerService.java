/*
 * Runs as a sticky Android service that watches connectivity broadcasts and keeps an ongoing
 * status notification in step with them. process reads options from the start intent, fills the
 * shared icon map and registers ConnectStatusReceiver once. Each broadcast then calls
 * onConnectionFound or onConnectionLost, which update the notification through the static
 * setNotificationStatus and flip the static connectionStatus, so only a change of state reopens or
 * closes the PocEngine web socket. When a connection is found, a background thread waits for the
 * socket to open and then sends a ping, an active order when one applies, and the transaction id.
 */
package com.drametia.taxibu.common.communication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.R;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.POCConstants;

import java.util.HashMap;
import java.util.Map;

public class DrametiaNetworkListenerService extends Service {
	public static final int NOTIFICATION_CONNECTION_FOUND = 1;
	public static final int NOTIFICATION_CONNECTION_LOST = 2;
	public static final int NOTIFICATION_BUSY = 3;
	public static final int NOTIFICATION_AVAILABLE = 4;
	public static final int NOTIFICATION_OFFLINE = 5;
	/**
	 * Connection states reuse the notification codes, so a status value can be passed straight to
	 * setNotificationStatus as its notificationStatus.
	 */
	public static final int CONNECTION_STATUS_FOUND = NOTIFICATION_CONNECTION_FOUND;
	public static final int CONNECTION_STATUS_LOST = NOTIFICATION_CONNECTION_LOST;
	
	private static String TAG = "NetworkListenerService";
	//default value is still connected. Only if we loose connection, change that.
	private static int connectionStatus = CONNECTION_STATUS_FOUND;
	/**
	 * Static map from NOTIFICATION_AVAILABLE, NOTIFICATION_BUSY and NOTIFICATION_OFFLINE to
	 * drawable ids. process fills it and setNotificationStatus unboxes its entries into an int, so
	 * process must have run before any notification is shown.
	 */
	private static Map<Integer, Integer> notificationStatusArray = new HashMap<Integer, Integer>();
	
	/**
	 * Created and registered only once, by the first process call; stopMe unregisters it.
	 */
	private BroadcastReceiver networkStateReceiver = null;
	/**
	 * Indicates whether to ignore the status of the user. 
	 * If true, it always displays online mode.
	 * If false, the status will be reflected from the user.
	 */
	private boolean ignoreStatusOfUser = true;
	/**
	 * When false, onConnectionFound and onConnectionLost leave the notification alone but still
	 * track the connection and the socket.
	 */
	private boolean showStatusIcon = true;
	private String appName = "Taxibu";
	/**
	 * Cleared by onConnectionLost and set again only after the socket has opened in the thread
	 * started by onConnectionFound.
	 */
	private boolean isConnectionEstablished = true;


  /** interface for clients that bind */
  private final IBinder mBinder = new MyBinder();
  /**
   * Wall-clock millis of the last socket opened from onConnectionFound; stays 0 until that first
   * succeeds.
   */
  private long lastConnectionEstablishedTime=0;
 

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
	Log.d(TAG, "onCreate");
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	Log.d(TAG, "onStartCommand");
    //called when a client call startService() : the service is started independently to any client
    process(intent);
    // START_STICKY lets the system restart the service with a null intent, which process turns
    // into the default options.
    return START_STICKY;
  }


  @Override
  public void onStart(Intent intent, int startId) {
	Log.d(TAG, "onStart");
    process(intent);
  }

  @Override
  public void onDestroy() {
	Log.d(TAG, "onDestroy");
	stopMe();
  }
  
  private ApplicationGlobalData getApplicationGlobalData() {
		return (ApplicationGlobalData) this.getApplicationContext();
	}
  /**
   * Each call re-reads every option, so a later start replaces earlier values; missing extras give
   * true, true and the current appName. Any exception ends the call early and is dropped, which
   * also skips the receiver registration that comes last.
   */
  public void process(Intent intent) {
	  try {	  
		  Log.e(TAG, " process called");
		  // A sticky restart brings a null intent and a plain start no extras; the defaults hold then
		  Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
		  this.ignoreStatusOfUser =  extras.getBoolean("ignoreStatusOfUser", true);
		  this.showStatusIcon = extras.getBoolean("showStatusIcon", true);
		  String appNameTmp = extras.getString("appName");
		  if (appNameTmp != null) {
			  this.appName = appNameTmp;
		  }
		  
		  String notificationStatusStr = extras.getString("notificationStatusIcons");

		  if (notificationStatusStr != null)
		  {
			  // The order is available, busy, offline: "7,8,9" puts 7 under
			  // NOTIFICATION_AVAILABLE, 8 under NOTIFICATION_BUSY and 9 under
			  // NOTIFICATION_OFFLINE. Fewer than three parts or a non-number throws, and extra
			  // parts are ignored.
			  String[] notStatusArray = notificationStatusStr.split(",");
			  notificationStatusArray.put(NOTIFICATION_AVAILABLE, Integer.parseInt(notStatusArray[0]));
			  notificationStatusArray.put(NOTIFICATION_BUSY, Integer.parseInt(notStatusArray[1]));
			  notificationStatusArray.put(NOTIFICATION_OFFLINE, Integer.parseInt(notStatusArray[2]));
		  }
		  else
		  {
			  notificationStatusArray.put(NOTIFICATION_AVAILABLE, R.drawable.notification_icon_available);
			  notificationStatusArray.put(NOTIFICATION_BUSY, R.drawable.notification_icon_busy);
			  notificationStatusArray.put(NOTIFICATION_OFFLINE, R.drawable.notification_icon_offline);
		  }
		  
		  // The null check keeps repeated start commands from registering a second receiver for
		  // the same broadcasts.
		  if (networkStateReceiver == null) {
			  networkStateReceiver = new ConnectStatusReceiver();
			  IntentFilter netFilter = new IntentFilter();
			  netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
			  registerReceiver(networkStateReceiver, netFilter);
		  }
		  
		}
		catch (Exception ex) {
		}
	}
  

/**
 * Lets a bound client reach this service instance directly, and through it the connection getters.
 */
public class MyBinder extends Binder {
    public DrametiaNetworkListenerService getService() {
      return DrametiaNetworkListenerService.this;
    }
  }
	
/**
 * A network that is still connecting already counts as found; having no active network at all
 * counts as lost.
 */
public class ConnectStatusReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        boolean isConnected = activeNetwork != null &&
	                              activeNetwork.isConnectedOrConnecting();
	       if (isConnected) {
	       	   onConnectionFound();
	       }else {
	    	   onConnectionLost();
	       }
		}
	}
	
	
	/**
	 * 
	 * Sets the notification status
	 * 
	 */
	public static void setNotificationStatus(Context context, String AppName, boolean ignoreStatusOfUser, int notificationStatus)
	{
		int icon = 0;
		CharSequence contentText = "";
		long when = System.currentTimeMillis();
		CharSequence tickerText = AppName;
		CharSequence contentTitle = AppName;
		// The context must be the application object, since it is cast to ApplicationGlobalData to
		// read the current user.
		ApplicationGlobalData applicationGlobalData = (ApplicationGlobalData) context;
		User user = applicationGlobalData.getCurrentUser();
		switch (notificationStatus) {
		case NOTIFICATION_CONNECTION_LOST:
			contentText = context.getString(R.string.app_offline_status);
			icon = notificationStatusArray.get(NOTIFICATION_OFFLINE);;
			break;
		case NOTIFICATION_CONNECTION_FOUND:
				// With ignoreStatusOfUser set or no user, a found connection always shows as
				// available. Otherwise TAXI_STATUS_AVAILABLE shows available and every other taxi
				// status shows busy.
				if (ignoreStatusOfUser || user == null)
				{
					contentText = context.getResources().getString(R.string.app_online_status); 
					icon = notificationStatusArray.get(NOTIFICATION_AVAILABLE);;
				}
				else
				{
					int status = user.getTaxiStatus();
					if (status == User.TAXI_STATUS_AVAILABLE )
					{
						contentText = context.getResources().getString(R.string.app_available_status); 
						icon = notificationStatusArray.get(NOTIFICATION_AVAILABLE);;
					}
					else
					{
						contentText = context.getResources().getString(R.string.app_busy_status); 
						icon = notificationStatusArray.get(NOTIFICATION_BUSY);;
					}
				}
			break;

		case NOTIFICATION_BUSY:
			contentText = context.getResources().getString(R.string.app_busy_status); 
			icon = notificationStatusArray.get(NOTIFICATION_BUSY);;
			break;

		case NOTIFICATION_AVAILABLE:
			contentText = context.getResources().getString(R.string.app_available_status); 
			icon = notificationStatusArray.get(NOTIFICATION_AVAILABLE);;
			break;

		// Any other code leaves icon 0 and empty text, and the notification is still posted.
		default:
			break;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		
		Class<?> notificationUIClass = PersistanceInterface.getInstance().getNotificationUIClass();
		// a service restarted in a new process has no screen set: the notification opens the app's start then
		Intent notificationIntent = notificationUIClass != null ? new Intent(context, notificationUIClass)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.putExtra("notification", true);
		// Request code 0 with FLAG_IMMUTABLE; the intent carries the "notification" extra so the
		// opened screen can tell it came from here.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification ;
		// Setting condition if build api is lessthen or greter then 11
		if (Build.VERSION.SDK_INT < 11) {
			
			notification = new Notification(icon, tickerText, when);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(icon)
			.setTicker(tickerText)
			.setWhen(when)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(contentIntent)
			.setOngoing(true);
			notification = builder.build();
		}
		// Cancelling and then notifying under the same fixed id keeps a single status
		// notification, replaced on every call.
		notificationManager.cancel(POCConstants.NOTIFICATION_MANAGER_APPID);
		notificationManager.notify(POCConstants.NOTIFICATION_MANAGER_APPID, notification);
	}

	/**
	 * Checks for connection and does a ping when connection is established
	 */
	public synchronized void onConnectionFound()
	{
		Log.e(TAG,"Connection found");
		
		// Setting the status of the taxibubackground service
		if (this.showStatusIcon)
		{
			setNotificationStatus(getApplicationGlobalData(), this.appName, this.ignoreStatusOfUser, NOTIFICATION_CONNECTION_FOUND);
		}
		
		// The notification refreshes on every found broadcast, but only a change from lost to
		// found rebuilds the socket. The status is set before the thread starts, so broadcasts
		// that arrive meanwhile skip this block.
		if (connectionStatus != CONNECTION_STATUS_FOUND)
		{
			Log.d(TAG, "init called");
			setConnectionStatus(CONNECTION_STATUS_FOUND);
			//init webSocketclient server, waiting for it on a thread of its own: the receiver runs on the main thread
			new Thread(new Runnable() {
				@Override
				public void run() {
			try {
			// The current client is closed before getWebSocketClient is asked for the one to wait
			// on.
			PocEngine.getInstance().closeWebSocketClient();
			TaxiWebSocketClient taxiWebSocketClient = PocEngine.getInstance().getWebSocketClient();
			boolean timedOut=false;
			int count=0;
		    while(!taxiWebSocketClient.isConnected() && timedOut==false)
		    {
		       Log.e(TAG,"Still connecting");
		       // Waits grow by one second per round: 2 s, 3 s, 4 s and so on. After 101 waits,
		       // 5,252,000 ms or about 87.5 minutes in total, the loop gives up.
		       Thread.sleep(2000+(count*1000));
		       count++;
		       if (count>100)
		       {
		    	 timedOut=true;  
		       }
		    }
		    if (!timedOut)
		    {
		    	// Only an opened socket records the time and marks the connection established; the
		    	// ping, the optional active order and the transaction id then go out in that
		    	// order.
		    	setLastConnectionEstablishedTime(System.currentTimeMillis()); 
		    	setConnectionEstablished(true);
		    	Log.e(TAG,"sending transactionid from onConnectionFound");
		    	CommunicationChannelSyncTaskSender.ping(getApplicationGlobalData().getCurrentUser().getMsisdn());
		    	
		    	//in case of Mybooking we have to set ACTIVE ORDER.
		    	if ((getApplicationGlobalData().getAppMode() == POCConstants.APP_MODE_ROUTE_FOUND || getApplicationGlobalData().getAppMode() == POCConstants.APP_MODE_WARNING_DISPLAYED) && getApplicationGlobalData().getTransactionId() != null) {
		    		CommunicationChannelSyncTaskSender.activeOrder(getApplicationGlobalData().getTransactionId(),getApplicationGlobalData().getCurrentUser().getMsisdn());
		    	}
		    	
		    	CommunicationChannelSyncTaskSender.sendTransactionId(getApplicationGlobalData().getTransactionId(),getApplicationGlobalData().getCurrentUser().getMsisdn());
		    	
		    }
		    else
		    {
		    	// the next connectivity broadcast tries again
		    	setConnectionStatus(CONNECTION_STATUS_LOST);
		    }
			}
			catch (Exception ex)
			{
				// Any failure ends the attempt with connectionStatus still found, so a later found
				// broadcast does not retry until a lost one has come first.
				Log.e(TAG, "Transactionidsender connection found problem",ex);
			}
				}
			}).start();
		}
	}
	/**
	 * 
	 * Event when connecction is lost
	 */
	public synchronized void onConnectionLost()
	{
		Log.e(TAG,"Connection lost");
		setConnectionEstablished(false);
		if (this.showStatusIcon)
		{
			setNotificationStatus(getApplicationContext(), this.appName, this.ignoreStatusOfUser,   NOTIFICATION_CONNECTION_LOST);
		}
		// Only the first lost broadcast after a found one closes the socket; later ones only
		// refresh the notification.
		if (connectionStatus != CONNECTION_STATUS_LOST)
		{
			Log.d(TAG, "close called");
			setConnectionStatus(CONNECTION_STATUS_LOST);
			PocEngine.getInstance().closeWebSocketClient();
		}
	}
	
	
	/**
	 * connectionStatus is static, so every instance in the process shares it and it outlives a
	 * recreated service.
	 */
	public int getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(int connStatus) {
		connectionStatus = connStatus;
	}
	
	/**
	 * Removes the status notification posted by setNotificationStatus, which uses the same fixed
	 * id.
	 */
	public void cancelNotificationManager() {

		NotificationManager notificationManager = null;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancel(POCConstants.NOTIFICATION_MANAGER_APPID);
		}
	}

	/**
	 * Called from onDestroy. It unregisters the receiver added by process and removes the
	 * notification, but leaves the web socket as it is.
	 */
	public void stopMe()
	{
		Log.d(TAG, "stopMe");
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
	    cancelNotificationManager();
	}

	/**
	 * Returns 0 until onConnectionFound has seen a socket open.
	 */
	public long getLastConnectionEstablishedTime() {
		Log.e(TAG, "getLastConnectionFoundTime:" + lastConnectionEstablishedTime);
		return lastConnectionEstablishedTime;
	}

	private void setLastConnectionEstablishedTime(long lastConnectionEstablishedTime) {
		Log.e(TAG, "setLastConnectionFoundTime:" + lastConnectionEstablishedTime);
		this.lastConnectionEstablishedTime = lastConnectionEstablishedTime;
	}

	public boolean isConnectionEstablished() {
		return isConnectionEstablished;
	}

	private void setConnectionEstablished(boolean isConnectionEstablished) {
		this.isConnectionEstablished = isConnectionEstablished;
	}
}
