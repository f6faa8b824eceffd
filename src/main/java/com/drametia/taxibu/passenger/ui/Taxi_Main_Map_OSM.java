/*
 * Runs the passenger's main map screen, from picking a start and end point through calling a taxi,
 * following it and paying for the trip. The passenger picks points by panning the map under a
 * fixed icon. Placed markers replace the icon when a mode is left. Requests go out through
 * CommunicationChannelSyncTask; replies come back through setAsycReturn and pushed events through
 * showProcessWorker, and both move the screen through the APP_MODE_ states. Every change to app
 * mode, transaction id, route, coming taxi and location-select mode is written through small
 * setters into ApplicationGlobalData, so loadState can rebuild the screen after the activity is
 * recreated. The hosted MainMapFragment must call initButtons and then initMap before the map is
 * used. Three single-thread schedulers poll nearby taxis, poll the accepted taxi and time out a
 * pending call.
 */
package com.drametia.taxibu.passenger.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.CommunicationRequest;
import com.drametia.pocall.common.model.Company;
import com.drametia.pocall.common.model.PastTrip;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.Route;
import com.drametia.pocall.common.model.TaxiOrder;
import com.drametia.pocall.common.model.User;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTask;
import com.drametia.taxibu.common.communication.CommunicationChannelSyncTaskSender;
import com.drametia.taxibu.common.communication.DrametiaNetworkListenerService;
import com.drametia.taxibu.common.communication.TransactionIdSender;
import com.drametia.taxibu.common.map.MapAreaChangeListener;
import com.drametia.taxibu.common.map.MapBounds;
import com.drametia.taxibu.common.map.MapLoadedListener;
import com.drametia.taxibu.common.map.MapPolyline;
import com.drametia.taxibu.common.map.MapShape;
import com.drametia.taxibu.common.map.RouteCalculatedListener;
import com.drametia.taxibu.common.map.ShapeDraggedListener;
import com.drametia.taxibu.common.map.ShapeSelectedListener;
import com.drametia.taxibu.common.map.TaxiMapInterface;
import com.drametia.taxibu.common.map.google.CustomMapFragment;
import com.drametia.taxibu.common.map.google.GoogleMapView;
import com.drametia.taxibu.common.map.osmdroid.TaxiOSMDroidMapView;
import com.drametia.taxibu.common.map.osmdroid.TaxiOSMMapView;
import com.drametia.taxibu.common.map.yandex.TaxiYandexMapComponent;
import com.drametia.taxibu.common.map.yandexjsapi.TaxiWebView;
import com.drametia.taxibu.common.map.yandexjsapi.YandexMapView;
import com.drametia.taxibu.common.poc.Constants;
import com.drametia.taxibu.common.poc.PersistanceInterface;
import com.drametia.taxibu.common.poc.PocEngine;
import com.drametia.taxibu.common.ui.NavDrawerItem;
import com.drametia.taxibu.common.ui.NavDrawerListAdapter;
import com.drametia.taxibu.common.ui.PlacesAutoCompleteAdapter;
import com.drametia.taxibu.common.ui.TaxiConfirmationDialog;
import com.drametia.taxibu.common.ui.TaxiDialog;
import com.drametia.taxibu.common.utils.ApplicationGlobalData;
import com.drametia.taxibu.common.utils.ConnectionNotFoundException;
import com.drametia.taxibu.common.utils.POCConstants;
import com.drametia.taxibu.common.utils.SIPStringUtils;
import com.drametia.taxibu.common.utils.TaxiLocationListener;
import com.drametia.taxibu.common.utils.TaxiLogger;
import com.drametia.taxibu.common.utils.TaxiUtils;
import com.drametia.taxibu.passenger.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Listens to clicks and long clicks on the start and end point buttons, to location fixes from
 * TaxiLocationListener, and to marker selection, marker dragging and map-loaded events from
 * whichever map backend initMap chose.
 */
@SuppressLint("RtlHardcoded")
public class Taxi_Main_Map_OSM extends Taxi_Main_ActivityUI implements OnClickListener,
		OnLongClickListener, LocationListener, ShapeSelectedListener, ShapeDraggedListener, MapLoadedListener {

	public static final String TAG = "Taxi_Main_Map";
	/**
	 * Minimum gap in milliseconds between two nearby-taxi queries; queryTaxies drops any call that
	 * comes sooner than 3000 ms after the last one sent.
	 */
	private static final int TAXI_QUERY_DELTA = 3000;
	/* App modes */
	public static final int APP_MODE_NORMAL = 0;
	/**
	 * The modes below follow a trip: 1 is set once a price arrives for a drawn route, 2 once the
	 * accepted taxi's details arrive, 3 and 4 on arrival and pickup events, 5 when the payment
	 * dialog opens, and 6 while the passenger confirms a call without an end point. Nearby-taxi
	 * polling runs only in modes 0, 1 and 6.
	 */
	public static final int APP_MODE_ROUTE_FOUND = 1;
	public static final int APP_MODE_TAXI_COMING = 2;
	public static final int APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER = 3;
	public static final int APP_MODE_TAXI_TOOK_THE_PASSENGER = 4;
	public static final int APP_MODE_MAKE_PAYMENT = 5;
	public static final int APP_MODE_WARNING_DISPLAYED = 6;
	/**
	 * Decides what a COMM_GET_USER_DETAILS reply does: mode 0 opens the taxi select dialog, mode 1
	 * switches the screen to the taxi-coming state.
	 */
	public static final int DETAIL_MODE_SELECT_TAXI = 0;
	public static final int DETAIL_MODE_ACCEPT_PASSENGER = 1;
	public static final int DETAIL_MODE_SHOW_PASSENGER = 2;
	/**
	 * Both limits are compared with TaxiUtils.distance between the start point and the device's
	 * last fix. Above 50 a call is refused outright. Above 1 a call from the find button also
	 * needs an end point. For example, 0.5 passes, 3 needs an end point and 60 is refused.
	 */
	private static final double MAX_TAXI_CALL_DISTANCE = 50;
	private static final double MAX_TAXI_SELECT_DISTANCE = 1;
	/**
	 * Set in onCreate; MainMapFragment reaches initButtons and initMap through it, and getInstance
	 * returns null until the first onCreate has run.
	 */
	private static Taxi_Main_Map_OSM me;
	TaxiDialog cancelTripDialog;
	TaxiDialog taxiSelectDialog;
	private TaxiDialog paymentDialog;
	private ImageButton taxiCallButton;
	private Button taxiCancelButton;
	private Button startPointButton;
	private Button endPointButton;
	private TextView currentLocationText;
	private ImageButton findButton;
	private TaxiOrder lastOrder;
	private Toast toast;
	private LinearLayout routeLayout;
	private TextView routeDistanceText;
	private TextView routeDurationText;
	private TextView routePriceText;
	private RelativeLayout taxiArrivalLayout;
	private TextView taxiArrivalNameText;
	private TextView taxiArrivalDistanceText;
	private TextView taxiArrivalDurationText;
	private TextView incomingTaxiText;
	private TextView comingTaxiPlateText;
	private TaxiDialog arrivedToPassengerDialog;
	private TaxiDialog progressDialog;
	private ImageButton currentPositionButton;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private MapPolyline routePolyline;
	private String transactionId;
	private LinearLayout bottomLayout;
	private LinearLayout bottomImageLayout;
	/**
	 * Turned off by the "enpointNotNeeded" push. While false, panning no longer rewrites the
	 * address text, start-point mode shows no floating icon, and onResume centres on the start
	 * point.
	 */
	private boolean endpointNeeded = true;
	/**
	 * Set by mapLoaded and cleared again in every onResume; zoomToShowAllShapes waits on it before
	 * fitting the shapes.
	 */
	private boolean isMapLoaded = false;
	/**
	 * Makes only the first location fix recentre the map, so later fixes do not pull the camera
	 * away from where the passenger panned.
	 */
	private boolean isSetLocation = false;
	private int appMode = APP_MODE_NORMAL;
	private int detailMode = DETAIL_MODE_SELECT_TAXI;
	private AnimationDrawable animation;
	private RelativeLayout leftMenuSlide;
	private ImageView taxiImageView;
	/**
	 * Polls nearby taxis. progressDialogScheduler holds the one-shot timeout of a pending call,
	 * and comingTaxiQueryScheduler polls the accepted taxi's position.
	 */
	private ScheduledExecutorService taxiQueryScheduler;
	private ScheduledExecutorService progressDialogScheduler;
	private ScheduledExecutorService comingTaxiQueryScheduler;
	private View rootView;
	/**
	 * Tells which point the fixed centre icon stands for. getStartLocation and getEndLocation read
	 * the map centre while their mode is active, and read the placed markers otherwise.
	 */
	private int locationSelectMode = POCConstants.LOCATION_SELECT_START_POINT;
	private Bitmap passengerIcon;
	private Bitmap endPointIcon;
	private TaxiDialog taxiNotFoundDialog;
	/**
	 * Markers from the latest nearby-taxi reply. Each reply clears and refills the list. Each
	 * marker's title holds the taxi's msisdn, which shapeSelected and setAppModeTaxiComing match
	 * on.
	 */
	private List<MapShape> taxiMarkers = new ArrayList<MapShape>(0);
	private long lastTaxiQueryTime = 0;
	private User comingTaxi;
	private Route route;
	private MapShape passengerMarker;
	private MapShape endPointMarker;
	private MapShape comingTaxiMarker;
	

	// action bar ->
	private ActionBarDrawerToggle navDrawerToggle;
	// slide menu items
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;
	private DrawerLayout navDrawerLayout;
	private ListView navDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	/**
	 * Backend created once in initMap according to POCConstants.MAP_TYPE; most methods dereference
	 * it, so they must not run before the fragment has called initMap.
	 */
	private TaxiMapInterface map;
	private MainMapFragment mainMapFragment;

	/**
	 * Passes ACTIVITY_MAP to the base screen; the same code is stamped as the activity on every
	 * request this class sends.
	 */
	public Taxi_Main_Map_OSM() {
		super(Constants.ACTIVITY_MAP);
	}
	
	public static Taxi_Main_Map_OSM getInstance() {
		return me;
	}

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup runs inside one try, so a failure part way is only logged and leaves the
		// screen partly built.
		try {
			super.onCreate(savedInstanceState);
			Log.e(TAG, "onCreate");
			setContentView(R.layout.navigation);
			// Published before the fragment transaction below, because the fragment's
			// onActivityCreated calls back through this reference.
			me = this;
			// Actionbar settings
			navMenuTitles = getResources().getStringArray(R.array.menu_array);
			// The icon array is read by index alongside the title array and recycled once all ids
			// have been taken; calling getResourceId after recycle would throw.
			navMenuIcons = getResources().obtainTypedArray(R.array.icon_array);
			navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			navDrawerList = (ListView) findViewById(R.id.left_drawer);
			navDrawerItems = new ArrayList<NavDrawerItem>();
			// The third argument is the code selectMenuItem switches on, the Constants.ACTIVITY_ code of
			// the screen the item opens.
			// Keep both in step when items change.
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1), Constants.ACTIVITY_PROFILE_SETTINGS));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1), Constants.ACTIVITY_PAST_TRIPS));
			// The credit card and tariff entries appear only when their flags are on, which shifts
			// list positions; routing clicks by the activity code keeps each entry opening the
			// right screen.
			if (POCConstants.USE_CREDIT_CART) {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1), Constants.ACTIVITY_CREDIT_CARDS));
			}
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1), Constants.ACTIVITY_LANGUAGE));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1), Constants.ACTIVITY_SETTINGS));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1), Constants.ACTIVITY_HELP));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1), Constants.ACTIVITY_ABOUT));
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[10], navMenuIcons.getResourceId(10, -1), Constants.ACTIVITY_SHARE));
			if (POCConstants.SHOW_TARIFF_IN_MENU) {
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[11], navMenuIcons.getResourceId(11, -1), Constants.ACTIVITY_TARIFF));
			}
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[8], navMenuIcons.getResourceId(8, -1), Constants.ACTIVITY_EXIT));
			// Recycle the typed array
			navMenuIcons.recycle();
			navDrawerList.setOnItemClickListener(new DrawerItemClickListener());
			// setting the nav drawer list adapter
			adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
			navDrawerList.setAdapter(adapter);
			// configure the action bar with the menu icon and the logo on the right
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ActionBar actionBar = getActionBar();
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setTitle("");
				actionBar.setIcon(R.drawable.btn_menu);
				actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

				ImageView imageView = new ImageView(actionBar.getThemedContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setAdjustViewBounds(true);
				imageView.setImageResource(R.drawable.tab_logo);
				ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				// ActionBar.LayoutParams take raw pixels, so the margin of 10 and height of 50 do
				// not scale with screen density.
				lp.rightMargin = 10;
				lp.height = 50;
				imageView.setLayoutParams(lp);

				actionBar.setCustomView(imageView);
			}
			// enabling action bar app icon and behaving it as toggle button
			navDrawerToggle = new ActionBarDrawerToggle(this, navDrawerLayout, R.drawable.btn_menu,
					R.string.drawer_open, R.string.drawer_close) {
				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					supportInvalidateOptionsMenu();
				}
			};

			navDrawerLayout.setDrawerListener(navDrawerToggle);
			// The fragment inflates the map layout and, once attached, calls initButtons and
			// initMap; commit is asynchronous, so none of those views or the map exist while the
			// rest of onCreate runs.
			mainMapFragment = new MainMapFragment();
			// Action bar settings ends
			navDrawerLayout.closeDrawer(navDrawerList);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, mainMapFragment).commit();
			navDrawerLayout.closeDrawer(navDrawerList);
			// Starts location tracking, the network services and taxi polling; the polled query
			// itself needs the map, which the fragment builds later.
			init();
			// Only the GPS provider is checked; when it is off the base class's no-GPS dialog is
			// shown, and the screen carries on without it.
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGPSEnabled) {
				showNoGPSDialog();
			}

		} catch (Exception e) {
			Log.e(TAG, "Map UI cannot be loaded", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The home icon toggles the left drawer. The method always returns false, so the selection
	 * still passes on to any other handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Action bar item clicks...
		if (item != null && item.getItemId() == android.R.id.home) {
			// check if the drawer is open
			if (navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				navDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				navDrawerLayout.openDrawer(Gravity.LEFT);
			}
		}
		return false;
	}

	// ////////////////action bar/////////////////////////
	/**
	 * Slide menu item click listener
	 * */
	public class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's item id is a long carrying the activity code given to each
			// NavDrawerItem; it is narrowed to int through its string form before the switch.
			selectMenuItem(Integer.valueOf(String.valueOf(id)));
		}
	}

	/**
	 * Opens the screen for the selected nav drawer list item
	 * */
	private void selectMenuItem(int id) {
		Intent intent;
		switch (id) {
		case Constants.ACTIVITY_PROFILE_SETTINGS:
			intent = new Intent(getApplicationContext(), Taxi_Profile_Settings.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_PAST_TRIPS:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Past_Travel.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_CREDIT_CARDS:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Credit_Card_List.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_LANGUAGE:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Language.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_SETTINGS:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Settings.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_HELP:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Help.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_ABOUT:
			intent = new Intent(getApplicationContext(), Taxi_Menu_About.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_EXIT:
			final TaxiDialog exitDialog = new TaxiDialog(this);
			exitDialog.setContentView(R.layout.taxi_exit);

			// Yes Button
			Button exitYesButton = (Button) exitDialog.findViewById(R.id.ExitYesButton);
			exitYesButton.setOnClickListener(new OnClickListener() {
				@Override
				@SuppressLint("InlinedApi")
				public void onClick(View v) {
					exitDialog.dismiss();
					// The logged-out flag is set before logoutUser so that onDestroy sees it and
					// skips sending a second logout and stopping services again.
					getApplicationGlobalData().setLoggedOut(true);
					logoutUser();
					Intent intent = new Intent(getApplicationContext(), Taxi_Login_Retry.class);
					// CLEAR_TASK together with NEW_TASK drops this screen's task, so back from the
					// login screen cannot return to the map.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivityForResult(intent, 4);
				}
			});
			// No Button
			Button exitNoButton = (Button) exitDialog.findViewById(R.id.ExitNoButton);
			exitNoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.dismiss();
				}
			});
			exitDialog.show();
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_SHARE:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Share.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		case Constants.ACTIVITY_TARIFF:
			intent = new Intent(getApplicationContext(), Taxi_Menu_Tariff.class);
			startActivity(intent);
			navDrawerLayout.closeDrawer(navDrawerList);
			break;
		default:
			break;
		}
	}

	// ///////////nav drawer////////////////////////
	
	private void init() {
		// The Play services status is only logged; the map backend does not depend on it here.
		int isGooglePlayEnabled = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		Log.d("Map", "Google play enabled " + isGooglePlayEnabled);
		TaxiLocationListener.getInstance(getApplicationContext()).getLocation();
		TaxiLocationListener.getInstance(getApplicationContext()).addLocationListener(this);
		initServices();
		startTaxiQueryScheduler();
	}

	/**
	 * Creates the poller only when none is running, so onResume can call this freely. The first
	 * run is 5 seconds after start, then one every 5 seconds. The task reads appMode on the
	 * executor thread and posts the query to the UI thread. The catch of Throwable matters because
	 * a scheduleAtFixedRate task that throws is never run again.
	 */
	private void startTaxiQueryScheduler() {
		if (taxiQueryScheduler == null || taxiQueryScheduler.isShutdown()) {
			taxiQueryScheduler = Executors.newSingleThreadScheduledExecutor();
			taxiQueryScheduler.scheduleAtFixedRate(new Runnable() {
				public void run() {
					try {
						if (appMode == APP_MODE_NORMAL || appMode == APP_MODE_ROUTE_FOUND
								|| appMode == APP_MODE_WARNING_DISPLAYED) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									queryTaxies();
								}
							});
						}
					} catch (Throwable e) {
						Log.e(TAG, "Taxi Query Error ", e);
					}
				}
			}, 5, 5, TimeUnit.SECONDS);
		}
	}

	/**
	 * shutdownNow interrupts a run in progress, and nulling the field lets startTaxiQueryScheduler
	 * build a fresh executor on the next resume.
	 */
	private void stopTaxiQueryScheduler() {
		if (taxiQueryScheduler != null) {
			taxiQueryScheduler.shutdownNow();
			taxiQueryScheduler = null;
		}
	}

	/**
	 * Re-enables the network listener service component in case it had been disabled, then starts
	 * it. The three notification icons are passed as one comma-separated string of resource ids.
	 * TransactionIdSender is started as well.
	 */
	private void initServices() {
		Log.v(TAG, "initServices");
		PackageManager pm = getApplication().getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), DrametiaNetworkListenerService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		startService(new Intent(this, DrametiaNetworkListenerService.class).putExtra("ignoreStatusOfUser", true)
				.putExtra("showStatusIcon", POCConstants.SHOW_APP_STATUS_ICON)
				.putExtra("appName", getString(R.string.app_name))
				.putExtra("notificationStatusIcons", R.drawable.taxi_mini_icon + "," + R.drawable.taxi_mini_icon_coming
						+ "," + R.drawable.taxi_mini_icon_busy));
		startService(new Intent(this, TransactionIdSender.class));
	}

	/**
	 * Stops both services started in initServices plus ResponseProcessor, unregisters this screen
	 * from location updates and stops PocEngine; used on logout and on destroy.
	 */
	private void closeServices() {
		Log.v(TAG, "closeServices");
		stopService(new Intent(this, TransactionIdSender.class));
		stopService(new Intent(this, DrametiaNetworkListenerService.class));
		stopService(new Intent(getApplicationContext(), ResponseProcessor.class));
		TaxiLocationListener.getInstance(getApplicationContext()).removeLocationListener(this);
		PocEngine.getInstance().stopMe();
	}

	/**
	 * Sends a find-taxi request for an already priced route. A fresh 32-character id, a UUID with
	 * its dashes removed, becomes the current transaction through setTransactionId, so later
	 * pushes and replies can be matched against it. The desired price is copied from the server
	 * price. setLastOrder stamps any company on the request before it is sent. The progress dialog
	 * then starts its timeout.
	 */
	private void findTaxiWithRoute() {
		try {
			CommunicationRequest communicationRequest = new CommunicationRequest();
			transactionId = UUID.randomUUID().toString().replaceAll("-", "");
			setTransactionId(transactionId);
			communicationRequest.setId(transactionId);
			communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
			communicationRequest.setMinimumLatitude(route.getStart().getLatitude());
			communicationRequest.setMinimumLongitude(route.getStart().getLongitude());
			route.setDesiredPrice(route.getPrice());
			communicationRequest.setRoute(route);
			communicationRequest.setT(CommunicationRequest.COMM_FIND_TAXY);
			communicationRequest.setActivity(Constants.ACTIVITY_MAP);
			setLastOrder(communicationRequest, getCurrentUser().getCompany());

			CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
			syncTask.executeCommunicationRequest(communicationRequest);

			showWheelingProcess();
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
		}
	}

	private void setAppModeWarningDisplayed() {
		setAppMode(APP_MODE_WARNING_DISPLAYED);
		// The find button drawable must be an AnimationDrawable for the cast below; the animation
		// marks that the passenger is being asked to confirm.
		findButton.setImageResource(R.drawable.taxi_nav_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable) findButton.getDrawable();
		animationDrawable.start();
	}

	/**
	 * With no start point nothing happens. With a start but no end point, the passenger must
	 * confirm a call without a route: yes sends findTaxi, no returns to point picking. With both
	 * points, a route is computed off the UI thread and then priced; the price reply in
	 * setAsycReturn moves the screen to ROUTE_FOUND.
	 */
	private void drawRouteOrFindTaxi() {
		// Both points are read before selectLocationMode below, because the getters depend on the
		// current select mode and would return the marker instead of the map centre afterwards.
		final DrametiaLocation startLocation = getStartLocation();
		final DrametiaLocation destLocation = getEndLocation();
		if (startLocation != null) {
			if (destLocation == null) {
				setAppModeWarningDisplayed();
				final TaxiConfirmationDialog confirmationDialog = showConfirmation(getString(R.string.main_map_page_taxi_find_sure_to_call));
				final Button yesButton = confirmationDialog.getYesButton();
				Button noButton = confirmationDialog.getNoButton();
				yesButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setEnabledButtons(true);
						confirmationDialog.dismiss();
						findTaxi();
					}

				});
				noButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setEnabledButtons(true);
						confirmationDialog.dismiss();
						setAppModeNormal();
						if (endPointMarker != null) {
							selectLocationMode(POCConstants.LOCATION_SELECT_END_POINT);
						} else {
							selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
						}
					}
				});
			} else if (destLocation != null) {
				// Leaving end-point mode for NONE drops an end marker at the map centre, so the
				// end pin stays where the route was computed from.
				selectLocationMode(POCConstants.LOCATION_SELECT_NONE);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						RouteCalculatedListener routeCalculatedListener = new RouteCalculatedListener() {

							@Override
							public void routeCalculated(Route route) {
								// The listener is one-shot: it removes route listeners before
								// acting, so a later createRoute call does not run this callback
								// again.
								map.removeAllRouteCalculatedListeners();
								if (route != null) {
									final Route finalRoute = route;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											drawRouteOnMap(finalRoute);

											try {
												CommunicationChannelSyncTaskSender.calculatePrice(finalRoute.getDistance(), getCurrentUser().getMsisdn());
											} catch (ConnectionNotFoundException e) {
												setEnabledButtons(true);
												showNotification(getString(R.string.app_connection_error));
												TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG,
														"Price query request cannot be sent ", e);
											} catch (Exception e) {
												setEnabledButtons(true);
												showNotification(getString(R.string.error));
												TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG,
														"Price query request cannot be sent ", e);
											}
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setEnabledButtons(true);
											showNotification(getString(R.string.error));
										}
									});
								}
							}
						};
						map.addRouteCalculatedListener(routeCalculatedListener);
						map.createRoute(startLocation.getLatitude(), startLocation.getLongitude(),
								destLocation.getLatitude(), destLocation.getLongitude());
					}
				});
				t.start();
			}
		}
	}

	/**
	 * Same request flow as findTaxiWithRoute, but the request carries only the start coordinates
	 * and no route; nothing is sent when there is no start point.
	 */
	private void findTaxi() {
		try {
			DrametiaLocation startLocation = getStartLocation();
			if (startLocation != null) {
				CommunicationRequest communicationRequest = new CommunicationRequest();
				transactionId = UUID.randomUUID().toString().replaceAll("-", "");
				setTransactionId(transactionId);
				communicationRequest.setId(transactionId);
				communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
				communicationRequest.setMinimumLatitude(startLocation.getLatitude());
				communicationRequest.setMinimumLongitude(startLocation.getLongitude());
				communicationRequest.setT(CommunicationRequest.COMM_FIND_TAXY);
				communicationRequest.setActivity(Constants.ACTIVITY_MAP);
				setLastOrder(communicationRequest, getCurrentUser().getCompany());
				CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
				syncTask.executeCommunicationRequest(communicationRequest);
				showWheelingProcess();
			}
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi find request cannot be sent ", e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi find request cannot be sent ", e);
		}
	}

	/**
	 * The route is stored through setRoute even when null, which clears the persisted route. An
	 * old polyline is removed before the new one is drawn, so at most one route line is on the
	 * map.
	 */
	private void drawRouteOnMap(final Route routeParam) {
		setRoute(routeParam);
		if (routeParam != null) {
			if (routePolyline != null) {
				map.removeRoute(routePolyline);
				routePolyline = null;
			}
			routePolyline = map.drawRoute(routeParam);
			zoomToShowAllShapes();
			map.getMapView().invalidate();
		}
	}

	/**
	 * Polls isMapLoaded once a second on a worker thread and gives up after about 10 seconds: the
	 * counter passes 10 on the eleventh check. The zoom then runs on the UI thread whether or not
	 * the map reported loaded.
	 */
	private void zoomToShowAllShapes() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int counter = 0;
				while (!isMapLoaded) {
					counter++;
					if (counter > 10) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
					}
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							map.zoomToShowAllShapes();
						} catch (Exception e) {
							Log.e(TAG, "Map error ", e);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the UI thread from the poller. It sends nothing without a network connection. The
	 * visible map bounds become the search box: north and east as the maximum, south and west as
	 * the minimum. Errors are only logged, since this runs every few seconds.
	 */
	private void queryTaxies() {
		try {
			if (TaxiUtils.isNetworkConnected(getApplicationContext())) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastTaxiQueryTime >= TAXI_QUERY_DELTA) {
					lastTaxiQueryTime = currentTime;
					MapBounds bounds = map.getBounds();
					CommunicationRequest request = new CommunicationRequest();
					request.setT(CommunicationRequest.COMM_QUERY_TAXI);
					request.setMsisdn(getCurrentUser().getMsisdn());
					request.setMaximumLatitude(bounds.getLatNorth());
					request.setMaximumLongitude(bounds.getLonEast());
					request.setMinimumLatitude(bounds.getLatSouth());
					request.setMinimumLongitude(bounds.getLonWest());
					request.setActivity(Constants.ACTIVITY_MAP);
					CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
					syncTask.executeCommunicationRequest(request);
				}
			}
		} catch (ConnectionNotFoundException e) {
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi query request cannot be sent ", e);
		} catch (Exception e) {
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi query request cannot be sent ", e);
		}
	}

	/**
	 * Keeps the address text in step with a marker the passenger drags.
	 */
	@Override
	public void shapeDragged(MapShape mapShape) {
		DrametiaLocation location = mapShape.getPosition();
		if (location != null) {
			updateLocationNameField(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * Only reacts while no trip is active, and ignores the passenger's own markers. Any other
	 * marker is a taxi whose title is its msisdn. Detail mode is set to SELECT first so the
	 * details reply opens the select dialog rather than starting a trip.
	 */
	@Override
	public void shapeSelected(MapShape mapShape) {
		if (appMode == APP_MODE_NORMAL || appMode == APP_MODE_ROUTE_FOUND || appMode == APP_MODE_WARNING_DISPLAYED) {
			if (!mapShape.equals(passengerMarker) && !mapShape.equals(endPointMarker)) {
				setDetailMode(DETAIL_MODE_SELECT_TAXI);
				String detailedMsisdn = mapShape.getTitle();

				this.showToast(getString(R.string.main_map_page_loading_details));
				try {
					CommunicationRequest communicationRequest = new CommunicationRequest();
					communicationRequest.setMsisdn(detailedMsisdn);
					communicationRequest.setT(CommunicationRequest.COMM_GET_USER_DETAILS);
					communicationRequest.setActivity(Constants.ACTIVITY_MAP);

					CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
					syncTask.executeCommunicationRequest(communicationRequest);

				} catch (ConnectionNotFoundException e) {
					showNotification(getString(R.string.app_connection_error));
					TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
				} catch (Exception e) {
					showNotification(getString(R.string.error));
					TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
				}
			}
		}
	}

	/**
	 * Runs only once, while map is null.
	 */
	@SuppressLint("NewApi")
	private void initMap() {
		if (map == null) {
			// MAP_TYPE 2 uses the web-view map, 3 uses the native map kit together with the web
			// view, 1 uses osmdroid and 0 uses Google Maps. Any other value leaves map null.
			TaxiYandexMapComponent yandexMapView = (TaxiYandexMapComponent) findViewById(R.id.yandexMapKit);
			if (POCConstants.MAP_TYPE == Constants.MAP_YANDEX_WEB) {
				yandexMapView.setVisibility(View.GONE);
				TaxiWebView mapView = (TaxiWebView) findViewById(R.id.yandexMap);
				mapView.setVisibility(View.VISIBLE);
				map = new YandexMapView(getApplicationContext(), mapView);
			} else if (POCConstants.MAP_TYPE == Constants.MAP_YANDEX_KIT) {
				TaxiWebView webView = (TaxiWebView) findViewById(R.id.yandexMap);
				yandexMapView.setVisibility(View.VISIBLE);
				map = new com.drametia.taxibu.common.map.yandex.YandexMapView(getApplicationContext(), yandexMapView,
						webView);
			} else if (POCConstants.MAP_TYPE == Constants.MAP_GOMAP) {
				// The osmdroid view has no id of its own: it takes the map kit view's place.
				yandexMapView.setVisibility(View.GONE);
				// The osmdroid view is inserted at the kit view's index with the kit view's layout
				// params, so it fills the same slot in the layout.
				TaxiOSMMapView mapView = new TaxiOSMMapView(this, null);
				ViewGroup mapParent = (ViewGroup) yandexMapView.getParent();
				mapParent.addView(mapView, mapParent.indexOfChild(yandexMapView), yandexMapView.getLayoutParams());
				map = new TaxiOSMDroidMapView(getApplicationContext(), mapView);
			} else if (POCConstants.MAP_TYPE == Constants.MAP_GOOGLE) {
				yandexMapView.setVisibility(View.GONE);
				LinearLayout googleMapLayout = (LinearLayout) findViewById(R.id.googleMapLayout);
				googleMapLayout.setVisibility(View.VISIBLE);
				CustomMapFragment mapView = (CustomMapFragment) mainMapFragment.getChildFragmentManager().findFragmentById(
						R.id.googleMap);
				map = new GoogleMapView(getApplicationContext(), mapView);
			}

			// Last fix if there is one, otherwise the configured default coordinates.
			passengerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.user_red);
			endPointIcon = BitmapFactory.decodeResource(getResources(), R.drawable.endpoint_green);
			DrametiaLocation currentPointLocation;
			Location ownLocation = TaxiLocationListener.getInstance(getApplicationContext()).getLastLocation();
			if (ownLocation == null) {
				currentPointLocation = new DrametiaLocation(POCConstants.DEFAULT_LAT, POCConstants.DEFAULT_LON);
			} else {
				currentPointLocation = new DrametiaLocation(ownLocation.getLatitude(), ownLocation.getLongitude());
			}
			// With this option the passenger starts pinned at the current position, in NONE mode
			// and without an end marker. Otherwise the select mode saved in ApplicationGlobalData
			// is restored.
			if (POCConstants.START_WITH_NON_FLOATING_POINT) {
				selectLocationMode(POCConstants.LOCATION_SELECT_NONE);
				createPassengerShape(currentPointLocation);
				if (endPointMarker != null) {
					map.removeShape(endPointMarker);
					endPointMarker = null;
				}
			} else {
				selectLocationMode(getApplicationGlobalData().getLocationSelectMode());
			}

			Log.e(TAG, "Start DrametiaLocation " + currentPointLocation.getLatitude() + " "
					+ currentPointLocation.getLongitude());

			map.addShapeSelectedListener(this);
			map.addShapeDraggedListener(this);
			map.addMapLoadedListener(this);
			map.addMapAreaChangeListener(new MapAreaChangeListener() {
				// Saves the camera position and zoom on each move so loadState can restore them;
				// the address lookup runs only while a point is being picked and an end point is
				// wanted.
				public void mapAreaChanged(final DrametiaLocation center) {
					final double lat = center.getLatitude();
					final double lon = center.getLongitude();
					getApplicationGlobalData().setCameraLocation(center);
					getApplicationGlobalData().setCameraZoom(map.getZoom());
					if ((locationSelectMode == POCConstants.LOCATION_SELECT_START_POINT || locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT) && endpointNeeded) {
						updateLocationNameField(lat, lon);
					}
				}
			});

		}
	}

	/**
	 * Reverse geocoding runs on a new thread, and the result is posted to the UI thread. An empty
	 * name leaves the previous text, and lookup errors are only logged.
	 */
	private void updateLocationNameField(final double lat, final double lon) {
		Log.d(TAG, "updateLocationNameField");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String name = PersistanceInterface.getInstance().getLocationService()
							.findNameOfTheLocation(lat, lon, getApplicationContext());
					if (!TaxiUtils.isStringEmpty(name)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentLocationText.setText(name);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "Map error ", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Removes only the nearby-taxi markers; the coming-taxi marker is not in this list and stays.
	 */
	private void clearTaxis() {
		for (MapShape item : taxiMarkers) {
			map.removeShape(item);
		}
		taxiMarkers.clear();
	}

	/**
	 * Invoked when a response message is received from the server.
	 * 
	 * @param requestType
	 *            type of the sent request
	 * @param responseMessage
	 *            actual response from the server
	 */
	@Override
	public void setAsycReturn(final int requestType, final String responseMessage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					String responseText;
					switch (requestType) {
					case CommunicationRequest.COMM_QUERY_TAXI:
						// Nearby-taxi replies are ignored while a taxi is coming, has arrived or
						// carries the passenger, because clearTaxis would wipe the map those
						// states rely on.
						if (appMode != APP_MODE_TAXI_COMING && appMode != APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER
								&& appMode != APP_MODE_TAXI_TOOK_THE_PASSENGER
								&& CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							Gson gson = new Gson();
							Type fooType = new TypeToken<ArrayList<User>>() {
							}.getType();
							List<User> taxiList = gson.fromJson(responseText, fooType);
							clearTaxis();
							for (User taxi : taxiList) {
								// The accepted taxi gets the coming-taxi icon and is kept out of
								// taxiMarkers. The passenger's own msisdn is skipped. Any other
								// taxi's type picks its icon, and unknown types keep the normal
								// icon.
								if (comingTaxi != null && taxi.getMsisdn().equals(comingTaxi.getMsisdn())) {
									comingTaxiMarker = map.createComingTaxiShape(taxi.getLatitude(),
											taxi.getLongitude(), R.drawable.taxi_coming);
									comingTaxiMarker.setTitle(taxi.getMsisdn());
								} else {
									if (!(getCurrentUser().getMsisdn().equals(taxi.getMsisdn()))) {
										int taxiResId = R.drawable.taxi;
										switch (taxi.getTaxiType()) {
										case User.TAXI_TYPE_NORMAL:
											taxiResId = R.drawable.taxi;
											break;
										case User.TAXI_TYPE_PLATINIUM:
											taxiResId = R.drawable.taxi_platinum;
											break;
										case User.TAXI_TYPE_LUX:
											taxiResId = R.drawable.taxi_lux;
										default:
											break;
										}
										MapShape taxiMarker = map.createTaxiShape(taxi.getLatitude(),
												taxi.getLongitude(), taxiResId, taxi.getMsisdn());
										taxiMarkers.add(taxiMarker);
									}
								}
							}
							map.getMapView().invalidate();
						}
						break;
					case CommunicationRequest.COMM_GET_USER_DETAILS:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);

							Gson gson = new Gson();
							Type fooType = new TypeToken<User>() {
							}.getType();
							User user = gson.fromJson(responseText, fooType);
							if (user != null) {
								// The same details reply feeds two flows, and detailMode, set by
								// whoever sent the request, decides which one runs.
								if (detailMode == Taxi_Main_Map_OSM.DETAIL_MODE_SELECT_TAXI) {
									showTaxiSelectWindow(user);
								} else if (detailMode == Taxi_Main_Map_OSM.DETAIL_MODE_ACCEPT_PASSENGER) {
									setAppModeTaxiComing(user, true);
								}
							}
						}
						break;
					case CommunicationRequest.COMM_CANCEL_TRIP_FROM_PASSENGER:
						wheelingProcessStop();
						// The progress dialog is closed first either way; only a valid reply
						// resets the screen and closes the cancel dialog.
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							setAppModeNormal();
							closeCancelTripDialog();
						} else {
							showNotification(getString(R.string.error));
						}
						break;
					case CommunicationRequest.COMM_QUERY_SINGLE_TAXI: // coming taxi location
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							// Position updates are dropped once the screen is back in normal mode.
							// The camera follows the taxi on each update, and the arrival distance
							// is recomputed only while the taxi is still coming.
							if (appMode != Taxi_Main_Map_OSM.APP_MODE_NORMAL) {
								responseText = CommunicationRequest.getResponseMessage(responseMessage);
								Gson gson = new Gson();
								Type fooType = new TypeToken<User>() {
								}.getType();
								final User taxiLocation = gson.fromJson(responseText, fooType);

								// A reply at 0,0 counts as no position and leaves the marker
								// unchanged.
								if (taxiLocation.getLatitude() == 0 && taxiLocation.getLongitude() == 0) {
									Log.e(TAG, "coming taxi location is null");
									break;
								}

								comingTaxiMarker = map.createComingTaxiShape(taxiLocation.getLatitude(),
										taxiLocation.getLongitude(), R.drawable.taxi_coming);
								comingTaxiMarker.setTitle(taxiLocation.getMsisdn());
								zoomToLocation(taxiLocation.getLatitude(), taxiLocation.getLongitude());
								map.getMapView().invalidate();
								if (appMode == Taxi_Main_Map_OSM.APP_MODE_TAXI_COMING) {
									updateTaxiDistanceWhenTaxiComing();
								}
							}
						}
						break;
					case CommunicationRequest.COMM_CALCULATE_PRICE:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							String price = responseText;
							// Parsing with English symbols makes a reply such as "12.50" read as
							// 12.5 whatever the device locale is; both the price and the desired
							// price take this value.
							DecimalFormat df = new DecimalFormat(".##",
									DecimalFormatSymbols.getInstance(SIPStringUtils.LOCALE_EN));
							route.setPrice(df.parse(price).doubleValue());
							route.setDesiredPrice(df.parse(price).doubleValue());
							setRoute(route);
							setAppModeRouteFound();
						}
						break;
					case CommunicationRequest.COMM_FIND_PAST_TRIPS:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							Gson gson = new Gson();
							Type fooType = new TypeToken<ArrayList<PastTrip>>() {
							}.getType();
							List<PastTrip> pastTrips = gson.fromJson(responseText, fooType);
							// Only the first past trip returned is offered for payment; an empty
							// list leaves the screen as it is.
							if (pastTrips.size() >= 1) {
								showMakePayment(pastTrips.get(0));
							}
						} else {
							setAppModeNormal();
						}
						break;
					case CommunicationRequest.COMM_ACTIVE_ORDER: // a taxi accepted the order, response is "taxi@transactionId"
						Log.e(TAG, responseMessage);
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							// An acceptance counts only while the passenger is waiting after a
							// confirmed call, in mode 6 or 1. The reply reads as taxi and
							// transaction joined by "@": for example "T1@abc" gives taxi "T1" and
							// id "abc". Without the "@" part the current id is kept.
							if (appMode == APP_MODE_WARNING_DISPLAYED || appMode == APP_MODE_ROUTE_FOUND) {
								String[] taxiWithTransactionId = CommunicationRequest.getResponseMessage(
										responseMessage).split("@");
								String acceptingTaxi = taxiWithTransactionId[0];
								String acceptedTransactionId;
								if (taxiWithTransactionId.length >= 2) {
									acceptedTransactionId = taxiWithTransactionId[1];
								} else {
									acceptedTransactionId = transactionId;
								}
								setTransactionId(acceptedTransactionId);
								stopWheelingProcess(false);
								showAcceptedTaxiDetailForCustomer(acceptingTaxi, acceptedTransactionId);
							}
						} else if (getApplicationGlobalData().isOrderCanceledFromScheduler()) {
							stopWheelingProcess(true);
						}
						break;
					case CommunicationRequest.COMM_CC_CREATE_SINGLE_PAYMENT_TRANSACTION_ID:
						// Each card reply first closes the progress dialog. The reply text here is
						// the payment transaction id handed to the card page.
						wheelingProcessStop();
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							if (!TaxiUtils.isStringEmpty(responseText)) {
								openCreditCardPage(responseText);
							}
						}
						break;
					case CommunicationRequest.COMM_CC_CREATE_RECURRING_FIRST_PAYMENT_TRANSACTION_ID:
						wheelingProcessStop();
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							String responseText2 = CommunicationRequest.getResponseMessage(responseMessage);
							if (!TaxiUtils.isStringEmpty(responseText2)) {
								// The reply joins two ids with "@@@": for example "p1@@@r9" stores
								// r9 as the user's recurring payment id and opens the card page
								// with p1.
								String[] idArray = responseText2.split("@@@");
								getApplicationGlobalData().getCurrentUser().setRecurringPaymentId(idArray[1]);
								openCreditCardPage(idArray[0]);
							}
						}
						break;
					case CommunicationRequest.COMM_CC_CREATE_RECURRING_PAYMENT_TRANSACTION_ID:
						wheelingProcessStop();
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							if (!TaxiUtils.isStringEmpty(responseText)) {
								// A reply carrying "@@@" is treated like a first recurring
								// payment. Any other non-empty reply means the stored card was
								// charged, so the trip is closed as paid.
								if(responseText.contains("@@@")){
									String[] idArray = responseText.split("@@@");
									getApplicationGlobalData().getCurrentUser().setRecurringPaymentId(idArray[1]);
									openCreditCardPage(idArray[0]);
								}else{
									cleanAfterPayment();
									showNotification(getString(R.string.main_map_credit_payment_successful));
								}
							}
						} else {
							showNotification(getString(R.string.main_map_credit_payment_failed));

						}
						break;
					case CommunicationRequest.COMM_CC_QUERY_RECURRING_PAYMENT_ID:
						Log.e(TAG, responseMessage);
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							String responseText2 = CommunicationRequest.getResponseMessage(responseMessage);
							stopWheelingProcess(false);
							// An empty recurring id means no card is stored. The confirmation then
							// sends a first recurring payment on yes and a single payment on no. A
							// stored id leads straight to a recurring payment. All three use the
							// transaction id and trip price held in ApplicationGlobalData.
							if (TaxiUtils.isStringEmpty(responseText2)) {
								
								final TaxiConfirmationDialog confirmationDialog = showConfirmation("Kredi kartı bilgileri saklansın mı?");
								confirmationDialog.getYesButton().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											confirmationDialog.dismiss();
											CommunicationChannelSyncTaskSender.sendCreateRecurringFirstPaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(),getApplicationGlobalData().getPastTrip().getPrice());

										} catch (ConnectionNotFoundException e) {
											showNotification(getString(R.string.app_connection_error));
											TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
										} catch (Exception e) {
											showNotification(getString(R.string.error));
											TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
										}
									}
								});
								confirmationDialog.getNoButton().setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											confirmationDialog.dismiss();
											CommunicationChannelSyncTaskSender.sendCreateSinglePaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(), getApplicationGlobalData().getPastTrip().getPrice());

										} catch (ConnectionNotFoundException e) {
											showNotification(getString(R.string.app_connection_error));
											TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
										} catch (Exception e) {
											showNotification(getString(R.string.error));
											TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
										}
									}
								});
							} else {
								try {
									CommunicationChannelSyncTaskSender.sendCreateRecurringPaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(), getApplicationGlobalData().getPastTrip().getPrice());
									
								} catch (ConnectionNotFoundException e) {
									showNotification(getString(R.string.app_connection_error));
									TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
								} catch (Exception e) {
									showNotification(getString(R.string.error));
									TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
								}
							}
							
						} else {
							if(getApplicationGlobalData().isOrderCanceledFromScheduler()){
								stopWheelingProcess(true);
							}
						}
						break;
					case CommunicationRequest.COMM_CC_CHECK_TRANSACTION:
						if (CommunicationRequest.isResponseValid(responseMessage)) {
							responseText = CommunicationRequest.getResponseMessage(responseMessage);
							if (!TaxiUtils.isStringEmpty(responseText)) {
								// Only the exact text "OK" closes the trip as paid; any other
								// non-empty text shows the failure notice, and an empty reply is
								// ignored.
								if(responseText.equals("OK")){
									cleanAfterPayment();
								}else{
									showNotification(getString(R.string.main_map_credit_payment_failed));

								}
							}
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "Response error for response " + responseMessage, e);
				}
			}
		});
	}
	
	/**
	 * Started through the application context, which requires FLAG_ACTIVITY_NEW_TASK; the card
	 * page receives the payment transaction id as the "transactionId" extra.
	 */
	private void openCreditCardPage(final String transactionId){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), Taxi_CreditCard_MilliKart.class);
				intent.putExtra("transactionId", transactionId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			}
		});
	}

	/**
	 * Asks the server whether a card transaction went through, sending the trip's transaction id,
	 * the card transaction id and the past trip from ApplicationGlobalData; the reply is handled
	 * at COMM_CC_CHECK_TRANSACTION.
	 */
	public void checkCreditCardTransactionResult(String ccTransactionId) {
		try {
			String msisdn = getApplicationGlobalData().getCurrentUser().getMsisdn();
			CommunicationChannelSyncTaskSender.sendCheckCreditCardTransaction(msisdn,  transactionId, ccTransactionId, getApplicationGlobalData().getPastTrip());
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG,  e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG,  e);
		}
	}

	private void showRouteDetails(Route route) {
		routeLayout.setVisibility(View.VISIBLE);
		routeDistanceText.setText(route.getDistanceText());
		routeDurationText.setText(route.getDurationText());
		Locale locale = getResources().getConfiguration().locale;
		NumberFormat formatter = NumberFormat.getInstance(locale);
		formatter.setMaximumFractionDigits(2);
		// The price follows the device locale with at most two decimals, so 12.5 reads as 12,5
		// under a comma-decimal locale.
		routePriceText.setText(formatter.format(route.getPrice()));
	}

	private void hideRouteDetails() {
		routeLayout.setVisibility(View.GONE);
	}

	private void hideTaxiArrivalDetails() {
		taxiArrivalLayout.setVisibility(View.GONE);
	}

	private void showTaxiArrivalDetails() {
		taxiArrivalLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the taxi details window.
	 * 
	 * @param taxi
	 *            taxi to show details
	 */
	private void showTaxiSelectWindow(final User taxi) {
		try {
			if (taxiSelectDialog == null || !taxiSelectDialog.isShowing()) {
				taxiSelectDialog = new TaxiDialog(this);
				taxiSelectDialog.setContentView(R.layout.taxi_main_map_select_taxi);

				TextView plateTextView = (TextView) taxiSelectDialog.findViewById(R.id.MainMapDriverDetailPlate);
				plateTextView.setText(taxi.getPlate());

				TextView nameTextView = (TextView) taxiSelectDialog.findViewById(R.id.MainMapDriverDetailName);
				nameTextView.setText(taxi.getNameSurname());

				RatingBar taxiRatingBar = (RatingBar) taxiSelectDialog.findViewById(R.id.MainMapDriverTaxiRate);
				if (taxi.getRateCount() > 0) {
					taxiRatingBar.setRating((float) taxi.getTotalRate() / taxi.getRateCount());
				}
				taxiRatingBar.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.performClick();
						}
						return true;
					}
				});
				taxiRatingBar.setFocusable(false);
				taxiRatingBar.setStepSize(1.0f);

				ImageButton calcCostCloseButton = (ImageButton) taxiSelectDialog
						.findViewById(R.id.MainMapDriverDetailCloseButton);
				calcCostCloseButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						taxiSelectDialog.dismiss();
					}
				});

				Button calcCostFindTaxiButton = (Button) taxiSelectDialog.findViewById(R.id.MainMapDriverDetailAcceptButton);
				calcCostFindTaxiButton.setOnClickListener(new OnClickListener() {
					public void onClick(final View v) {
						try {
							final TaxiConfirmationDialog confirmationDialog = showConfirmation(getString(R.string.main_map_page_taxi_find_sure_to_call));
							final Button yesButton = confirmationDialog.getYesButton();
							Button noButton = confirmationDialog.getNoButton();
							yesButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmationDialog.dismiss();
									v.setEnabled(false);
									try {
										// Unlike the find button, this check refuses any distance
										// above MAX_TAXI_SELECT_DISTANCE even with an end point
										// set, because a directly selected taxi is sent only the
										// start coordinates.
										if (passengerMarker != null) {
											DrametiaLocation position = getStartLocation();
											Location myLocation = TaxiLocationListener.getInstance(getApplicationContext())
													.getLastLocation();
											if (myLocation != null) {
												double distance = TaxiUtils.distance(position.getLatitude(), position.getLongitude(),
														myLocation.getLatitude(), myLocation.getLongitude());
												if (distance > MAX_TAXI_CALL_DISTANCE) {
													showNotification(getString(R.string.main_map_page_too_far_from_location));
													return;
												} else if (distance > MAX_TAXI_SELECT_DISTANCE) {
													showNotification(getString(R.string.main_map_page_taxi_cannot_call_without_end_point));
													return;
												}
											}
										}
										CommunicationRequest communicationRequest = new CommunicationRequest();
										transactionId = UUID.randomUUID().toString().replaceAll("-", "");
										setTransactionId(transactionId);
										communicationRequest.setId(transactionId);
										communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
										// The chosen taxi's msisdn goes in the username field, so
										// the server targets that taxi rather than searching for
										// one.
										communicationRequest.setUsername(taxi.getMsisdn());
										communicationRequest.setT(CommunicationRequest.COMM_SELECT_TAXI);
										communicationRequest.setActivity(Constants.ACTIVITY_MAP);
										DrametiaLocation startLocation = getStartLocation();
										if (startLocation != null) {
											double lat = startLocation.getLatitude();
											double lon = startLocation.getLongitude();
											communicationRequest.setMinimumLatitude(lat);
											communicationRequest.setMinimumLongitude(lon);
										}
										setLastOrder(communicationRequest, getCurrentUser().getCompany());
										CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
										syncTask.executeCommunicationRequest(communicationRequest);
										showWheelingProcess();
										taxiSelectDialog.dismiss();
									} catch (ConnectionNotFoundException e) {
										showNotification(getString(R.string.app_connection_error));
										TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
									} catch (Exception e) {
										showNotification(getString(R.string.error));
										TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
									} finally {
										// The finally block re-enables the yes button on every
										// path, including the early returns from the distance
										// check.
										v.setEnabled(true);
									}
								}
							});
							noButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									confirmationDialog.dismiss();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, "Taxi select request cannot be sent ", e);
						}
					}
				});

				ImageView driverPhoto = (ImageView) taxiSelectDialog.findViewById(R.id.MainMapDriverDetailPhoto);
				showImageOnImageView(taxi.getImageId(), driverPhoto);
				taxiSelectDialog.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Taxi select window cannot be opened ", e);
		}
	}

	/**
	 * Runs when a taxi accepts. An acceptance that arrives during a trip or payment, with no
	 * current transaction, or for another transaction id, is answered with a cancel request
	 * carrying the ALREADY_STARTED reason for that taxi and id. Otherwise the taxi's details are
	 * fetched in ACCEPT mode, and their reply switches the screen to taxi-coming.
	 */
	public void showAcceptedTaxiDetailForCustomer(String taxi, String transactionIdParam) {
		try {
			if (appMode == APP_MODE_MAKE_PAYMENT || appMode == APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER
					|| appMode == APP_MODE_TAXI_COMING || appMode == APP_MODE_TAXI_TOOK_THE_PASSENGER
					|| transactionId == null || !transactionIdParam.equals(transactionId)) {
				// CANCEL TRIP
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
				communicationRequest.setId(transactionIdParam);
				communicationRequest.setUsername(taxi);
				communicationRequest.setComment("Passenger already started trip.");
				communicationRequest.setCancelReason(CommunicationRequest.CANCELED_ALREADY_STARTED_TRIP);
				communicationRequest.setT(CommunicationRequest.COMM_CANCEL_TRIP_FROM_PASSENGER);
				communicationRequest.setActivity(Constants.ACTIVITY_MAP);
				CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
				syncTask.executeCommunicationRequest(communicationRequest);
			} else {
				stopWheelingProcess(false);
				setDetailMode(DETAIL_MODE_ACCEPT_PASSENGER);
				selectLocationMode(POCConstants.LOCATION_SELECT_NONE);
				CommunicationRequest communicationRequest = new CommunicationRequest();
				communicationRequest.setMsisdn(taxi);
				communicationRequest.setActivity(Constants.ACTIVITY_MAP);
				communicationRequest.setT(CommunicationRequest.COMM_GET_USER_DETAILS);
				CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
				syncTask.executeCommunicationRequest(communicationRequest);
			}
		} catch (ConnectionNotFoundException cnfe) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Accepted taxi cannot be shown ", cnfe);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Accepted taxi cannot be shown ", e);
		}
	}

	private void dismissArrivedToPassengerDialog() {
		if (arrivedToPassengerDialog != null && arrivedToPassengerDialog.isShowing()) {
			arrivedToPassengerDialog.dismiss();
			arrivedToPassengerDialog = null;
		}
	}

	/**
	 * Sets appmode as taxi arrived to the passenger.
	 * @param showDailog true if a dialog is shown to the user, false otherwise.
	 */
	private void showTaxiArrivedToThePassenger(String taxi, boolean showDailog) {
		try {
			// With showDailog false, as when loadState restores, only the mode is set. With true,
			// the notice is shown unless one is already showing, so a repeated push does not stack
			// dialogs.
			if (!showDailog || arrivedToPassengerDialog == null || !arrivedToPassengerDialog.isShowing()) {
				setAppMode(APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER);
				if (showDailog) {
					arrivedToPassengerDialog = showNotification(getString(R.string.arrived_passenger_text));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Arrived to the passenger cannot be shown ", e);
		}
	}

	private void showTaxiTookPassenger() {
		setAppModeTaxiTookPassenger();
	}

	/**
	 * The arrival notice is closed before the mode changes, and the banner text switches to the
	 * current-trip wording.
	 */
	private void setAppModeTaxiTookPassenger() {
		dismissArrivedToPassengerDialog();
		setAppMode(APP_MODE_TAXI_TOOK_THE_PASSENGER);
		incomingTaxiText.setText(getString(R.string.main_map_page_your_taxi));
	}

	/**
	 * Set texts to the buttons and adds listeners.
	 */
	public void initButtons(View view) {
		rootView = view;
		try {
			leftMenuSlide = (RelativeLayout) view.findViewById(R.id.LeftMenuSlideLayout);
			bottomLayout = (LinearLayout) view.findViewById(R.id.BottomLayout);
			bottomImageLayout = (LinearLayout) view.findViewById(R.id.BottomImageLayout);
			startPointButton = (Button) view.findViewById(R.id.MapStartPointButton);
			startPointButton.setOnClickListener(this);
			startPointButton.setOnLongClickListener(this);

			endPointButton = (Button) view.findViewById(R.id.MapEndPointButton);
			endPointButton.setOnClickListener(this);
			endPointButton.setOnLongClickListener(this);

			findButton = (ImageButton) view.findViewById(R.id.MapFindButton);
			currentLocationText = (TextView) view.findViewById(R.id.CurrentLocationText);

			routeLayout = (LinearLayout) view.findViewById(R.id.RouteLayout);
			routePriceText = (TextView) view.findViewById(R.id.RoutePriceText);
			routeDistanceText = (TextView) view.findViewById(R.id.RouteDistanceText);
			routeDurationText = (TextView) view.findViewById(R.id.RouteDurationText);

			taxiArrivalLayout = (RelativeLayout) view.findViewById(R.id.IncomingTaxiLayout);
			taxiArrivalNameText = (TextView) view.findViewById(R.id.TaxiArrivalNameText);
			taxiArrivalDistanceText = (TextView) view.findViewById(R.id.TaxiArrivalDistanceText);
			taxiArrivalDurationText = (TextView) view.findViewById(R.id.TaxiArrivalDurationText);
			comingTaxiPlateText = (TextView) view.findViewById(R.id.IncomingTaxiPlate);
			taxiCallButton = (ImageButton) view.findViewById(R.id.DriverCallButton);
			taxiCancelButton = (Button) view.findViewById(R.id.CancelTripButton);

			taxiImageView = (ImageView) view.findViewById(R.id.IncomingTaxiImage);

			currentPositionButton = (ImageButton) view.findViewById(R.id.CurrentPositionButton);
			incomingTaxiText = (TextView) view.findViewById(R.id.IncomingTaxiText);

			zoomInButton = (ImageButton) view.findViewById(R.id.ZoomInButton);
			zoomOutButton = (ImageButton) view.findViewById(R.id.ZoomOutButton);
			currentLocationText.setText("");
			currentLocationText.setSelected(true);
			// Below API 14 the action bar has no menu icon, so this layout opens the drawer
			// instead.
			if (Build.VERSION.SDK_INT < 14) {
				leftMenuSlide.setVisibility(View.VISIBLE);
				leftMenuSlide.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						navDrawerLayout.openDrawer(Gravity.LEFT);
					}
				});
			}
			currentPositionButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomToUserLocation();
				}
			});
			findButton.setImageResource(R.drawable.find_taxi_active_btn);
			findButton.setOnClickListener(findButtonClick);
			zoomInButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					map.zoomIn();
				}
			});
			zoomOutButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					map.zoomOut();
				}
			});
			setButtonsVisibility(true);
			ArrayList<View> enableViews = new ArrayList<View>();
			enableViews.add(findButton);
			enableViews.add(taxiCancelButton);
			enableViews.add(taxiCallButton);
			setEnabledButtons(enableViews);
		} catch (Throwable e) {
			Log.e(TAG, "Buttons cannot be initiated ", e);
		}
	}

	DialogInterface.OnClickListener taxiDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Buttons are disabled before any check. From NORMAL the tap draws a route or asks to call
	 * without one. From ROUTE_FOUND it asks to confirm and then calls with the route. In other
	 * modes it does nothing further. The coming-taxi poller is stopped before either flow begins.
	 */
	private OnClickListener findButtonClick = new OnClickListener() {
		public void onClick(View v) {
			setEnabledButtons(false);
			try {
				if (!TaxiUtils.isNetworkConnected(getApplicationContext())) {
					showNotification(getString(R.string.app_connection_error), true);
				} else {
					if (passengerMarker != null) {
						DrametiaLocation position = getStartLocation();
						Location myLocation = TaxiLocationListener.getInstance(getApplicationContext())
								.getLastLocation();
						if (myLocation != null) {
							double distance = TaxiUtils.distance(position.getLatitude(), position.getLongitude(),
									myLocation.getLatitude(), myLocation.getLongitude());
							// With the limits 50 and 1, a distance of 60 is refused, while 3 is
							// refused only when no end point is set.
							if (distance > Taxi_Main_Map_OSM.MAX_TAXI_CALL_DISTANCE) {
								showNotification(getString(R.string.main_map_page_too_far_from_location), true);
								return;
							} else if (distance > Taxi_Main_Map_OSM.MAX_TAXI_SELECT_DISTANCE
									&& getEndLocation() == null) {
								showNotification(getString(R.string.main_map_page_taxi_cannot_call_without_end_point),
										true);
								return;
							}
						}
					}

					if (appMode == APP_MODE_NORMAL) {
						stopComingTaxiQueryScheduler();
						drawRouteOrFindTaxi();
					} else if (appMode == APP_MODE_ROUTE_FOUND) {
						stopComingTaxiQueryScheduler();
						final TaxiConfirmationDialog confirmationDialog = showConfirmation(getString(R.string.main_map_page_taxi_find_sure_to_call));
						Button yesButton = confirmationDialog.getYesButton();
						Button noButton = confirmationDialog.getNoButton();
						yesButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								setEnabledButtons(true);
								confirmationDialog.dismiss();
								findTaxiWithRoute();
							}

						});
						noButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								setEnabledButtons(true);
								confirmationDialog.dismiss();
								setAppModeNormal();
								if (endPointMarker != null) {
									selectLocationMode(POCConstants.LOCATION_SELECT_END_POINT);
								} else {
									selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
								}
							}
						});
					}
				}
			} catch (Throwable e) {
				setEnabledButtons(true);
				Log.e(TAG, "Error in findButton action ", e);
			}
		}
	};

	/**
	 * A start point with either coordinate below 1 counts as unset, the same rule
	 * createPassengerShape uses. Both branches pass the start coordinates to the point selection
	 * screen.
	 */
	private void showSearchLocations() {
		DrametiaLocation startLocation = getStartLocation();
		if (startLocation == null || startLocation.getLatitude() < 1 || startLocation.getLongitude() < 1) {
			showNotification(getString(R.string.select_points_select_start_point));
		} else {
			Intent intent = new Intent(getApplicationContext(), Taxi_Select_Points.class);
			if (locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT) {
				if (startLocation != null) {
					intent.putExtra("startLat", startLocation.getLatitude());
					intent.putExtra("startLon", startLocation.getLongitude());
				}
			} else {
				if (startLocation != null) {
					intent.putExtra("startLat", startLocation.getLatitude());
					intent.putExtra("startLon", startLocation.getLongitude());
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(intent);

		}
	}

	/**
	 * Centers the map to user location.
	 */
	private void zoomToUserLocation() {
		Location location = TaxiLocationListener.getInstance(getApplicationContext()).getLastLocation();
		if (location == null) {
			TaxiLocationListener.getInstance(getApplicationContext()).init();
		} else if (location.getLatitude() < 1 || location.getLongitude() < 1) {
			// invalid location, nothing to do
		} else {
			zoomToLocation(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * The payment type is 3 for a company order, otherwise 2 for card and 1 for cash. A rating of
	 * 0 means unrated and is not sent. The approve request, with status 2, goes out before any
	 * card step. Cash closes the trip at once, while card waits for the card page and the later
	 * check.
	 */
	private void paymentSendOnClick(final PastTrip pastTripFinal, final boolean isCreditCard) {
		try {
			// payment types: 1 cash, 2 credit card, 3 company customer
			if(lastOrder.getCompanyId() != 0){
				pastTripFinal.setPaymentType(3);
			}else{
				if(isCreditCard){
					pastTripFinal.setPaymentType(2);
				}else{
					pastTripFinal.setPaymentType(1);
				}
			}
			RatingBar ratingBar = (RatingBar) paymentDialog.findViewById(R.id.MainMapPassengerCheckOutDriverRateBar);
			float rating = ratingBar.getRating();
			if (rating > 0) {
				pastTripFinal.setRate((int) rating);
			}
			pastTripFinal.setStatus(2);
			approveTrip(pastTripFinal);
			if(isCreditCard){
				String recurringPaymentId =  getApplicationGlobalData().getCurrentUser().getRecurringPaymentId();
				stopWheelingProcess(false);
				if(TaxiUtils.isStringEmpty(recurringPaymentId)){
					final TaxiConfirmationDialog confirmationDialog = showConfirmation("Kredi kartı bilgileri saklansın mı?");
					confirmationDialog.getYesButton().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								confirmationDialog.dismiss();
								CommunicationChannelSyncTaskSender.sendCreateRecurringFirstPaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(),getApplicationGlobalData().getPastTrip().getPrice());

							} catch (ConnectionNotFoundException e) {
								showNotification(getString(R.string.app_connection_error));
								TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
							} catch (Exception e) {
								showNotification(getString(R.string.error));
								TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
							}
						}
					});
					confirmationDialog.getNoButton().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								confirmationDialog.dismiss();
								CommunicationChannelSyncTaskSender.sendCreateSinglePaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(), getApplicationGlobalData().getPastTrip().getPrice());

							} catch (ConnectionNotFoundException e) {
								showNotification(getString(R.string.app_connection_error));
								TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
							} catch (Exception e) {
								showNotification(getString(R.string.error));
								TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
							}
						}
					});
				}else{
					try {
						CommunicationChannelSyncTaskSender.sendCreateRecurringPaymentTransactionId(getCurrentUser().getMsisdn(), getApplicationGlobalData().getTransactionId(), getApplicationGlobalData().getPastTrip().getPrice());
					} catch (ConnectionNotFoundException e) {
						showNotification(getString(R.string.app_connection_error));
						TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
					} catch (Exception e) {
						showNotification(getString(R.string.error));
						TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
					}
				}
				
				
			}else{
				cleanAfterPayment();
			}
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG,
					"Credit card cannot be used for payment", e);
		}
	}

	/**
	 * Returns the screen to a fresh start: payment dialog closed, end pin removed, normal mode,
	 * start-point picking, and the camera on the passenger's fix.
	 */
	private void cleanAfterPayment() {
		dismissPaymentDiaolog();
		removeEndPointMarker();
		setAppModeNormal();
		selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
		zoomToUserLocation();
	}

	/**
	 * Shows the payment window.
	 * 
	 * @param pastTrip
	 *            past trip to show
	 */
	public void showMakePayment(final PastTrip pastTrip) {
		try {
			Log.e(TAG, "showMakePayment");
			if (paymentDialog != null && paymentDialog.isShowing()) {
				Log.e(TAG, "already showing payment dialog");
			} else {
				setAppModeMakePayment();
				getApplicationGlobalData().setPastTrip(pastTrip);
				final PastTrip pastTripFinal = pastTrip;
				if (arrivedToPassengerDialog != null) {
					try {
						arrivedToPassengerDialog.dismiss();
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
				paymentDialog = new TaxiDialog(this);
				paymentDialog.setContentView(R.layout.taxi_main_map_passenger_check_out);
				// Plate
				TextView taxiPlateText = (TextView) paymentDialog
						.findViewById(R.id.MainMapPassengerCheckOutPlateNumber);
				taxiPlateText.setText(comingTaxi.getPlate());
				// Driver name
				TextView taxiNameText = (TextView) paymentDialog.findViewById(R.id.MainMapPassengerCheckOutDriverName);
				taxiNameText.setText(comingTaxi.getNameSurname());
				// Price
				TextView taxiPriceText = (TextView) paymentDialog
						.findViewById(R.id.MainMapPassengerCheckOutPaymentPriceText);
				taxiPriceText.setText(String.valueOf(TaxiUtils.formatNumber(pastTrip.getPrice())));
				// Driver photo
				ImageView driverPhoto = (ImageView) paymentDialog.findViewById(R.id.MainMapPassengerCheckOutDriverPhoto);
				showImageOnImageView(comingTaxi.getImageId(), driverPhoto);
				// Credit card button
				Button btnCreditCardPay = (Button) paymentDialog
						.findViewById(R.id.MainMapPassengerCheckOutCreditCardSendButton);
				// Cash button
				Button btnCashPay = (Button) paymentDialog.findViewById(R.id.MainMapPassengerCheckOutCashSendButton);
				if (!POCConstants.USE_CREDIT_CART) {
					btnCashPay.setText(getString(R.string.payment_button_text));
					btnCreditCardPay.setVisibility(View.GONE);
				}
				if (lastOrder.getCompanyId() != 0) {
					TextView customerInfoName = (TextView) paymentDialog
							.findViewById(R.id.CustomerPassengerCheckOutInfoName);
					customerInfoName.setText(lastOrder.getCompanyName());
					customerInfoName.setVisibility(View.VISIBLE);
					((TextView) paymentDialog.findViewById(R.id.CustomerMainPassengerCheckOutInfoDescription))
							.setVisibility(View.VISIBLE);
					btnCashPay.setText(getString(R.string.ok_button_text));
					btnCreditCardPay.setVisibility(View.GONE);
				}
				btnCreditCardPay.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (appMode != APP_MODE_NORMAL) {
							paymentSendOnClick(pastTripFinal, true);
						}
					}
				});
				btnCashPay.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (appMode != APP_MODE_NORMAL) {
							paymentSendOnClick(pastTripFinal, false);
						}
					}
				});
				showPaymentDialog();
			}
		} catch (Throwable e) {
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Make payment cannot be shown ", e);
		}
	}

	/**
	 * Shows payment dialog.
	 */
	private void showPaymentDialog() {
		if (paymentDialog != null) {
			paymentDialog.show();
		}
	}

	/**
	 * Dismisses payment dialog.
	 */
	private void dismissPaymentDiaolog() {
		if (paymentDialog != null) {
			paymentDialog.dismiss();
			paymentDialog = null;
		}
	}

	/**
	 * Sends approve trip request to the server.
	 * 
	 * @param pastTrip
	 *            past trip to be approved
	 */
	private void approveTrip(final PastTrip pastTrip) {
		try {
			// Approve the trip.
			CommunicationRequest request = new CommunicationRequest();
			request.setT(CommunicationRequest.COMM_PASSENGER_APPROVE_TRIP);
			request.setId(transactionId);
			request.setMsisdn(getCurrentUser().getMsisdn());
			request.setUsername(comingTaxi.getMsisdn());
			List<PastTrip> pastTrips = new ArrayList<PastTrip>(0);
			pastTrips.add(pastTrip);
			request.setPastTrips(pastTrips);
			request.setActivity(Constants.ACTIVITY_MAP);
			CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
			syncTask.executeCommunicationRequest(request);
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Approve trip request cannot be sent ",
					e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Approve trip request cannot be sent ",
					e);
		}
	}

	/**
	 * Shows or hides the whole bottom control set, which is hidden while a taxi is coming.
	 */
	public void setButtonsVisibility(boolean isVisible) {
		if (isVisible) {
			bottomImageLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			findButton.setVisibility(View.VISIBLE);
			startPointButton.setVisibility(View.VISIBLE);
			endPointButton.setVisibility(View.VISIBLE);
		} else {
			bottomImageLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			findButton.setVisibility(View.GONE);
			startPointButton.setVisibility(View.GONE);
			endPointButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Geocodes on a new thread and moves the camera on the UI thread; an unknown name shows a
	 * toast, and lookup errors are only logged.
	 */
	private void searchLocation(final String locationName) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final DrametiaLocation locationOfTheName = PersistanceInterface.getInstance()
							.getLocationService()
							.findLocationOfTheName(locationName, getApplicationContext());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (locationOfTheName == null) {
								showToast(getString(R.string.search_location_not_found));
							} else {
								zoomToLocation(locationOfTheName.getLatitude(), locationOfTheName.getLongitude());
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "DrametiaLocation query error ", e);
				}
			}
		});
		t.start();
	}

	/**
	 * The pressed button's mode is selected first, so the searched place moves the right pin under
	 * the floating icon. Suggestions start after 3 typed characters. The keyboard's done action
	 * and the search button run the same search. Returning true consumes the long press, so
	 * onClick does not also fire.
	 */
	@Override
	public boolean onLongClick(View v) {
		try {
			if (v.getId() == R.id.MapStartPointButton) {
				selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
			} else if (v.getId() == R.id.MapEndPointButton) {
				selectLocationMode(POCConstants.LOCATION_SELECT_END_POINT);
			}
			final TaxiDialog searchDialog = new TaxiDialog(this);
			searchDialog.setContentView(R.layout.taxi_main_map_search_start_point);
			final AutoCompleteTextView txtLocation = (AutoCompleteTextView) searchDialog.findViewById(R.id.SearchLocationText);

			txtLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String locationName = txtLocation.getText().toString();
						searchLocation(locationName);
						searchDialog.dismiss();
					}
					return false;
				}
			});
			txtLocation.setThreshold(3);
			txtLocation.setAdapter(new PlacesAutoCompleteAdapter(getApplicationContext(), R.layout.list_item));
			Button searchLocationSearchButton = (Button) searchDialog.findViewById(R.id.SearchLocationSearchButton);
			searchLocationSearchButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String locationName = txtLocation.getText().toString();
					searchLocation(locationName);
					searchDialog.dismiss();
				}
			});
			Button searchLocationCancelButton = (Button) searchDialog.findViewById(R.id.SearchLocationCancelButton);
			searchLocationCancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					searchDialog.dismiss();
				}
			});
			searchDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "OnLongClick error ", e);
		}
		return true;
	}

	/**
	 * The start button opens the point selection screen. The end button resets the selection: the
	 * passenger marker is removed, an end point is wanted again and picking restarts at the start
	 * point. The non-floating option pins the passenger at the current fix at once, and the end
	 * marker is removed last.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.MapStartPointButton) {
				showSearchLocations();
			} else if (v.getId() == R.id.MapEndPointButton) {
				cleanScreen();
				map.removeShape(passengerMarker);
				passengerMarker = null;
				endpointNeeded = true;
				setAppModeNormal();
				zoomToUserLocation();
				selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
				if (POCConstants.START_WITH_NON_FLOATING_POINT) {
					Location location = TaxiLocationListener.getInstance(getApplicationContext()).getLastLocation();
					if (location == null) {
						TaxiLocationListener.getInstance(getApplicationContext()).init();
					} else if (location.getLatitude() < 1 || location.getLongitude() < 1) {
						// invalid location, nothing to do
					} else {
						createPassengerShape(new DrametiaLocation(location.getLatitude(), location.getLongitude()));
						selectLocationMode(POCConstants.LOCATION_SELECT_NONE);
					}
				}
				map.removeShape(endPointMarker);
				endPointMarker = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "OnClick error ", e);
		}
	}

	private DrametiaLocation getCenterPoint() {
		return map.getCenter();
	}

	/**
	 * For START and END the screen is cleared first. The new mode is persisted before the centre
	 * is read. Leaving END for NONE drops the end marker at the centre; leaving START with no
	 * passenger marker drops the passenger marker there. Entering a picking mode hides that
	 * point's marker and shows its floating icon instead.
	 */
	private void selectLocationMode(int locationSelectMode) {
		try {
			Log.e(TAG, "selectLocationMode " + locationSelectMode);
			if (locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT || locationSelectMode == POCConstants.LOCATION_SELECT_START_POINT) {
				cleanScreen();
			}
			final int oldSelectMode = this.locationSelectMode;
			setLocationSelectMode(locationSelectMode);
			DrametiaLocation location = getCenterPoint();
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			if (locationSelectMode == POCConstants.LOCATION_SELECT_NONE && oldSelectMode == POCConstants.LOCATION_SELECT_END_POINT && endpointNeeded) {
				createEndPointShape(location);
			} else if (oldSelectMode == POCConstants.LOCATION_SELECT_START_POINT && endpointNeeded && passengerMarker == null) {
				createPassengerShape(location);
			}
			if (oldSelectMode == POCConstants.LOCATION_SELECT_START_POINT && locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT && endPointMarker == null) {
				// Nudges the camera 0.001 degrees north and east so the end icon does not sit on
				// the start pin: a centre of 41.000, 29.000 moves to 41.001, 29.001.
				lat += 0.001;
				lon += 0.001;
				zoomToLocation(lat, lon);
			}
			if (locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT && endpointNeeded) {
				if (endPointMarker != null) {
					zoomToLocation(endPointMarker.getPosition().getLatitude(), endPointMarker.getPosition()
							.getLongitude());
				}
				map.setCurrentImage(endPointIcon);
				removeEndPointMarker();
				findButton.setImageResource(R.drawable.find_taxi_btn_calculator);
				findButton.invalidate();
				map.getMapView().invalidate();
			} else if (locationSelectMode == POCConstants.LOCATION_SELECT_START_POINT) {
				findButton.setImageResource(R.drawable.find_taxi_active_btn);
				if (passengerMarker != null) {
					zoomToLocation(passengerMarker.getPosition().getLatitude(), passengerMarker.getPosition()
							.getLongitude());
				}
				if (endpointNeeded) {
					map.setCurrentImage(passengerIcon);
					removePassengerMarker();
					removeEndPointMarker();
				} else {
					map.setCurrentImage(null);
				}
				map.getMapView().invalidate();
			} else {
				map.setCurrentImage(null);
				map.getMapView().invalidate();
			}
		} catch (Exception e) {
			Log.e(TAG, "Select location mode error ", e);
		}
	}

	/**
	 * Callers run this before sending, because it also stamps the company id and name on the
	 * request. lastOrder's company id later decides the payment type, and its type chooses the
	 * taxi-not-found message.
	 */
	private void setLastOrder(CommunicationRequest request, Company company) {
		Log.e(TAG, "setLastOrder company:" + company);
		lastOrder = new TaxiOrder();
		lastOrder.setType(request.getT());
		if (company != null) {
			request.setCompanyId(company.getId());
			request.setCompanyName(company.getName());
			lastOrder.setCompanyId(company.getId());
			lastOrder.setCompanyName(company.getName());
		}
		getApplicationGlobalData().setLastOrder(lastOrder);
	}

	private void setLocationSelectMode(int locationSelectModeParam) {
		locationSelectMode = locationSelectModeParam;
		getApplicationGlobalData().setLocationSelectMode(locationSelectMode);
	}

	/**
	 * Cancelling the previous toast keeps rapid messages from queueing. The toast is centred with
	 * a 40-pixel offset.
	 */
	private void showToast(String message) {
		try {
			if (toast != null && toast.getView() != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 40);
			toast.show();
		} catch (Exception e) {
			Log.e(TAG, "Show toast error ", e);
		}
	}

	/**
	 * In start-point mode the map centre is the start, because the pin is floating. Otherwise the
	 * start is a copy of the passenger marker's position, or null without a marker. getEndLocation
	 * applies the same rule to the end point.
	 */
	private DrametiaLocation getStartLocation() {
		return locationSelectMode == POCConstants.LOCATION_SELECT_START_POINT ? getCenterPoint()
				: passengerMarker != null ? new DrametiaLocation(passengerMarker.getPosition().getLatitude(),
						passengerMarker.getPosition().getLongitude()) : null;
	}

	private DrametiaLocation getEndLocation() {
		return locationSelectMode == POCConstants.LOCATION_SELECT_END_POINT ? getCenterPoint()
				: endPointMarker != null ? new DrametiaLocation(endPointMarker.getPosition().getLatitude(),
						endPointMarker.getPosition().getLongitude()) : null;
	}

	/**
	 * The stored location is cleared even when no marker exists, so loadState will not recreate
	 * one.
	 */
	private void removePassengerMarker() {
		getApplicationGlobalData().setPassengerLocation(null);
		if (passengerMarker != null) {
			map.removeShape(passengerMarker);
			passengerMarker = null;
		}
	}

	private void removeEndPointMarker() {
		getApplicationGlobalData().setEndpointLocation(null);
		if (endPointMarker != null) {
			map.removeShape(endPointMarker);
			endPointMarker = null;
		}
	}

	/**
	 * Finishing only sends the task to the background, so back and finish keep this screen and its
	 * services alive; logoutUser calls super.finish to really close it.
	 */
	@Override
	public void finish() {
		moveTaskToBack(true);
	}

	/**
	 * Polling stops while the screen is hidden, and onResume restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			Log.e(TAG, "On Pause ");
			stopTaxiQueryScheduler();

		} catch (Throwable e) {
			Log.e(TAG, "Error while onPause ", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets showProcess in onResume read the new intent's action.
		setIntent(intent);
	}

	/**
	 * Does nothing after logout. Otherwise it restores state, handles any pending push in the
	 * intent and restarts polling. Listeners are removed before being re-added, so repeated
	 * resumes do not register this screen twice. isMapLoaded is cleared so the next mapLoaded
	 * recentres the map.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		try {
			if (!getApplicationGlobalData().isLoggedOut()) {
				showPlayServicesUpdateWindowIfNecessary();
				loadState();
				showProcess();
				startTaxiQueryScheduler();
				if (map != null) {
					zoomToUserLocation();
					if (!endpointNeeded) {
						DrametiaLocation startLocation = getStartLocation();
						if (startLocation != null) {
							zoomToLocation(startLocation.getLatitude(), startLocation.getLongitude());
						}
					}
					map.getMapView().invalidate();
					map.removeAllShapeSelectedListeners();
					map.addShapeSelectedListener(this);
					map.removeAllShapeDraggedListeners();
					map.addShapeDraggedListener(this);
				}
				isMapLoaded = false;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while onResume ", e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "On Restart ");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "On BackPressed ");
	}

	/**
	 * Arms a one-shot timeout of PASSENGER_TAXI_CALL_WAIT_DURATION seconds. Any earlier timeout is
	 * stopped first, so at most one is pending. When it fires it marks the order cancelled and
	 * ends the wait with the not-found notice.
	 */
	private void startProgressDialogScheduler() {
		if (progressDialogScheduler != null && !progressDialogScheduler.isShutdown()) {
			stopProgressDialogScheduler();
		}
		progressDialogScheduler = Executors.newSingleThreadScheduledExecutor();
		progressDialogScheduler.schedule(new Runnable() {
			public void run() {
				try {
					getApplicationGlobalData().setOrderCanceledFromScheduler(true);
					stopWheelingProcess(true);
				} catch (Throwable e) {
					Log.e(TAG, "Progress dialog scheduler error ", e);
				}
			}
		}, POCConstants.PASSENGER_TAXI_CALL_WAIT_DURATION, TimeUnit.SECONDS);
	}

	private void stopProgressDialogScheduler() {
		try {
			if (progressDialogScheduler != null) {
				progressDialogScheduler.shutdownNow();
				progressDialogScheduler = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Posts to the UI thread because the timeout calls it from its executor. The cancelled flag is
	 * set on every call, but the notice and the reset to normal happen only if the progress dialog
	 * was still open, so a second call shows nothing.
	 */
	public void stopWheelingProcess(final boolean isShowNotify) {
		Log.e(TAG, "showWheelingProcess transactionId: " + transactionId + " isShowNotify: " + isShowNotify);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getApplicationGlobalData().setOrderCanceledFromScheduler(true);
				setEnabledButtons(true);
				if (animation != null && animation.isRunning()) {
					animation.stop();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
					if (isShowNotify) {
						showNotification(getString(R.string.main_map_page_taxi_not_found));
						setAppModeNormal();
					}
				}
				stopProgressDialogScheduler();
			}
		});

	}

	/**
	 * The cancelled flag is cleared while a call is pending. A new dialog and timeout are created
	 * only when none is showing, so a repeated call does not stack dialogs.
	 */
	public void showWheelingProcess() {
		Log.e(TAG, "showWheelingProcess " + transactionId);
		getApplicationGlobalData().setOrderCanceledFromScheduler(false);
		setEnabledButtons(false);
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new TaxiDialog(this);
			progressDialog.setContentView(R.layout.taxi_circular_search);
			startProgressDialogScheduler();

			RelativeLayout layout = (RelativeLayout) progressDialog.findViewById(R.id.imageLayout);
			layout.setBackgroundResource(R.drawable.circular_animation);
			animation = (AnimationDrawable) layout.getBackground();
			animation.start();
			progressDialog.show();
		}
	}

	/**
	 * Clears the transaction and the past trip along with the screen, so later pushes for the old
	 * transaction no longer match.
	 */
	public void setAppModeNormal() {
		Log.e(TAG, "setAppModeNormal");
		setAppMode(APP_MODE_NORMAL);
		setTransactionId(null);
		getApplicationGlobalData().setPastTrip(null);
		cleanScreen();
	}

	/**
	 * Stops following the accepted taxi and removes its marker, restores the bottom controls and
	 * removes the drawn route; the map's content depends on the backend existing.
	 */
	private void cleanScreen() {
		stopComingTaxiQueryScheduler();
		setComingTaxi(null);
		if (comingTaxiMarker != null) {
			map.removeShape(comingTaxiMarker);
			comingTaxiMarker = null;
		}
		setEnabledButtons(true);
		hideRouteDetails();
		hideTaxiArrivalDetails();
		findButton.setImageResource(R.drawable.find_taxi_active_btn);
		setButtonsVisibility(true);
		if (routePolyline != null) {
			map.removeRoute(routePolyline);
		}
		setRoute(null);
		map.getMapView().invalidate();
	}

	/**
	 * route must be set, because showRouteDetails reads it; the price reply sets it just before
	 * calling this.
	 */
	private void setAppModeRouteFound() {
		setAppMode(APP_MODE_ROUTE_FOUND);
		showRouteDetails(route);
		findButton.setImageResource(R.drawable.taxi_nav_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable) findButton.getDrawable();
		animationDrawable.start();
		setEnabledButtons(true);
		if (rootView != null) {
			rootView.invalidate();
		}
	}

	private void setAppModeMakePayment() {
		dismissArrivedToPassengerDialog();
		setAppMode(APP_MODE_MAKE_PAYMENT);
	}

	/**
	 * Needs a taxi with an msisdn. A taxi with no latitude takes its position from the nearby
	 * marker with the same title. The taxi view is built only when both coordinates are above 1;
	 * otherwise the mode is set but nothing is shown. The coming marker is created before
	 * clearTaxis, which removes only the nearby markers.
	 */
	private void setAppModeTaxiComing(User comingTaxiParam, boolean showCancel) {
		try {
			if (comingTaxiParam != null && comingTaxiParam.getMsisdn() != null) {
				setAppMode(APP_MODE_TAXI_COMING);
				setComingTaxi(comingTaxiParam);
				if (comingTaxi.getLatitude() <= 0) {
					for (MapShape item : taxiMarkers) {
						if (comingTaxi.getMsisdn().equals(item.getTitle())) {
							comingTaxi.setLatitude(item.getPosition().getLatitude());
							comingTaxi.setLongitude(item.getPosition().getLongitude());
						}
					}
				}
				if (comingTaxi.getLatitude() > 1 && comingTaxi.getLongitude() > 1) {
					selectLocationMode(POCConstants.LOCATION_SELECT_NONE);
					showTaxiArrivalDetails();
					incomingTaxiText.setText(getString(R.string.main_map_page_taxi_arriving));
					comingTaxiMarker = map.createComingTaxiShape(comingTaxi.getLatitude(), comingTaxi.getLongitude(),
							R.drawable.taxi_coming);
					clearTaxis();
					zoomToLocation(comingTaxiMarker.getPosition().getLatitude(), comingTaxiMarker.getPosition().getLongitude());
					startComingTaxiQuerySchedulerWhenTaxiComing();
					updateTaxiDistanceWhenTaxiComing();

					// The call starts on touch down, and the listener consumes every touch; the
					// button is disabled only around the call.
					taxiCallButton.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setEnabled(false);
								callPhone(comingTaxi.getMsisdn());
								v.setEnabled(true);
								v.performClick();
							}
							return true;
						}
					});

					setButtonsVisibility(false);

					taxiCancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setEnabled(false);
							showCancelTripDialog();
						}
					});

					showImageOnImageView(comingTaxi.getImageId(), taxiImageView);
					taxiArrivalNameText.setText(comingTaxi.getNameSurname());
					comingTaxiPlateText.setText(comingTaxi.getPlate());
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error in setAppModeTaxiComing", e);
		}
	}

	/**
	 * Computes a route from the taxi's marker to the passenger's start on a new thread, only to
	 * fill the distance and duration labels; this route is not drawn on the map.
	 */
	private void updateTaxiDistanceWhenTaxiComing() {
		final DrametiaLocation destLocation = getStartLocation();
		if (comingTaxiMarker != null && destLocation != null) {
			final DrametiaLocation startLocation = comingTaxiMarker.getPosition();
			new Thread(new Runnable() {
				@Override
				public void run() {
					RouteCalculatedListener routeCalculatedListener = new RouteCalculatedListener() {

						@Override
						public void routeCalculated(Route route) {
							map.removeAllRouteCalculatedListeners();
							if (route != null) {
								final Route finalRoute = route;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										taxiArrivalDistanceText.setText(finalRoute.getDistanceText());
										taxiArrivalDurationText.setText(finalRoute.getDurationText());
									}
								});
							}
						}
					};
					map.addRouteCalculatedListener(routeCalculatedListener);
					map.createRoute(startLocation.getLatitude(), startLocation.getLongitude(),
							destLocation.getLatitude(), destLocation.getLongitude());
				}
			}).start();
		}
	}

	/**
	 * Runs on the poller thread and asks for the position of the accepted taxi alone; its reply is
	 * handled at COMM_QUERY_SINGLE_TAXI.
	 */
	private void queryComingTaxi() {
		try {
			if (comingTaxi != null) {
				CommunicationRequest request = new CommunicationRequest();
				request.setT(CommunicationRequest.COMM_QUERY_SINGLE_TAXI);
				request.setMsisdn(getCurrentUser().getMsisdn());
				request.setUsername(comingTaxi.getMsisdn());
				request.setActivity(Constants.ACTIVITY_MAP);
				CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
				syncTask.executeCommunicationRequest(request);
			}
		} catch (ConnectionNotFoundException e) {
			showNotification(getString(R.string.app_connection_error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi query request cannot be sent ", e);
		} catch (Exception e) {
			showNotification(getString(R.string.error));
			TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Taxi query request cannot be sent ", e);
		}
	}

	/**
	 * Replaces any running poller. The first query runs after 5 seconds and then every 5 seconds;
	 * queryComingTaxi catches its own errors, so the schedule keeps running.
	 */
	public void startComingTaxiQuerySchedulerWhenTaxiComing() {
		stopComingTaxiQueryScheduler();
		comingTaxiQueryScheduler = Executors.newSingleThreadScheduledExecutor();
		comingTaxiQueryScheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				queryComingTaxi();
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	public void stopComingTaxiQueryScheduler() {
		if (comingTaxiQueryScheduler != null) {
			comingTaxiQueryScheduler.shutdownNow();
			comingTaxiQueryScheduler = null;
		}
	}

	/**
	 * Logs the user out in the global data, stops services and polling, then really finishes,
	 * bypassing the overridden finish.
	 */
	public void logoutUser() {
		try {
			getApplicationGlobalData().logoutUser(Constants.ACTIVITY_MAP);
			closeServices();
			stopTaxiQueryScheduler();
			super.finish();
		} catch (Throwable e) {
			Log.e(TAG, "Error stopping schedules ", e);
		}
	}

	/**
	 * Screen-bound schedulers always stop. If the user never logged out, the server is told and
	 * the services are stopped here; otherwise the logout path already did both.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The coming-taxi poller and the call timeout end with the screen.
		stopComingTaxiQueryScheduler();
		stopProgressDialogScheduler();
		if (!getApplicationGlobalData().isLoggedOut()) {
			Log.e(TAG, "user is not logged out but closing services...");
			getApplicationGlobalData().sendLogout(Constants.ACTIVITY_MAP);
			closeServices();
		} else {
			Log.e(TAG, "user is already logged out");
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// re-create the map fragment view for the new configuration
		FragmentTransaction fragTransaction = (getSupportFragmentManager()).beginTransaction();
		fragTransaction.detach(mainMapFragment);
		fragTransaction.attach(mainMapFragment);
		fragTransaction.commitAllowingStateLoss();
	}

	

	/**
	 * Opens at most one cancel dialog at a time. A reason must be chosen, and when several are
	 * checked, driver wins over passenger and passenger over both. The request names the current
	 * transaction and the coming taxi. Its reply resets the screen and closes this dialog.
	 */
	private void showCancelTripDialog() {
		if (cancelTripDialog == null || !cancelTripDialog.isShowing()) {
			cancelTripDialog = new TaxiDialog(this);
			cancelTripDialog.setContentView(R.layout.taxi_main_map_taxi_cancel);
			cancelTripDialog.setCancelable(true);
			// Cancel trip button
			Button cancelTripButton = (Button) cancelTripDialog.findViewById(R.id.CancelTripButton);
			// Sends the cancel request with the selected reason.
			cancelTripButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						v.setEnabled(false);
						EditText commentText = (EditText) cancelTripDialog.findViewById(R.id.CancelCommentInput);
						RadioButton canceledByPassengerRadio = (RadioButton) cancelTripDialog
								.findViewById(R.id.CanceledByMyselfRadioButton);
						RadioButton canceledByTaxiRadio = (RadioButton) cancelTripDialog
								.findViewById(R.id.CanceledByDriverRadioButton);
						RadioButton canceledByBothRadio = (RadioButton) cancelTripDialog
								.findViewById(R.id.CanceledByBothRadioButton);
						String comment = "";
						if (commentText.getText() != null) {
							comment = commentText.getText().toString();
						}
						boolean isCanceledByPassenger = canceledByPassengerRadio.isChecked();
						boolean isCanceledByTaxi = canceledByTaxiRadio.isChecked();
						boolean isCanceledByBoth = canceledByBothRadio.isChecked();
						if (!isCanceledByPassenger && !isCanceledByTaxi && !isCanceledByBoth) {
							showNotification(getString(R.string.main_map_page_select_a_cancel_reason));
							v.setEnabled(true);
							return;
						}
						int cancelReason = CommunicationRequest.CANCELED_BY_BOTH;
						if (isCanceledByTaxi) {
							cancelReason = CommunicationRequest.CANCELED_BY_DRIVER;
						} else if (isCanceledByPassenger) {
							cancelReason = CommunicationRequest.CANCELED_BY_PASSENGER;
						}
						CommunicationRequest communicationRequest = new CommunicationRequest();
						communicationRequest.setMsisdn(getCurrentUser().getMsisdn());
						communicationRequest.setId(transactionId);
						communicationRequest.setUsername(comingTaxi.getMsisdn());
						communicationRequest.setComment(comment);
						communicationRequest.setCancelReason(cancelReason);
						communicationRequest.setT(CommunicationRequest.COMM_CANCEL_TRIP_FROM_PASSENGER);
						communicationRequest.setActivity(Constants.ACTIVITY_MAP);
						CommunicationChannelSyncTask syncTask = new CommunicationChannelSyncTask();
						syncTask.executeCommunicationRequest(communicationRequest);
						wheelingProcessShow(getString(R.string.sending));
					} catch (ConnectionNotFoundException e) {
						showNotification(getString(R.string.app_connection_error));
						TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
					} catch (Exception e) {
						showNotification(getString(R.string.error));
						TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, e);
					} finally {
						v.setEnabled(true);
					}
				}
			});
			cancelTripDialog.show();
			// Re-enables the main cancel button, which was disabled when tapped.
			taxiCancelButton.setEnabled(true);
		}
	}

	/**
	 * Closes the cancel trip dialog.
	 */
	private void closeCancelTripDialog() {
		if (cancelTripDialog != null) {
			cancelTripDialog.dismiss();
			cancelTripDialog = null;
		}
	}

	/**
	 * Statuses 2 and 3 mean the driver cancelled, so the screen resets with that notice. Otherwise
	 * a known past trip goes to payment, and without one the screen simply resets.
	 */
	private void processTransactionIdNotFound(int orderStatus, PastTrip pastTrip) {
		// order status 2 and 3: the order was removed
		if (orderStatus == 2 || orderStatus == 3) {
			setAppModeNormal();
			showNotification(getString(R.string.main_map_page_driver_canceled_trip));
		} else {
			if (pastTrip == null) {
				setAppModeNormal();
			} else {
				showMakePayment(pastTrip);
			}
		}
	}

	/**
	 * Dispatches pushed events by the intent's "action" extra; a missing action does nothing. Most
	 * actions act only when their transaction id matches the current one, so stale events from
	 * earlier orders are logged or dropped.
	 */
	@SuppressWarnings("deprecation")
	private void showProcessWorker(Intent intent) {
		String action = intent.getStringExtra("action");
		Log.e("Taxi_Main_Map", "action : " + action);
		if (action == null) {
		} else {
			String transactionIdParam = intent.getStringExtra("transactionId");
			if ("showAcceptedTaxiDetailForCustomer".equals(action)) {
				String taxi = intent.getStringExtra("taxi");
				showAcceptedTaxiDetailForCustomer(taxi, transactionIdParam);
			} else if ("showTaxiArrivedToThePassengerDialog".equals(action)) {
				String taxi = intent.getStringExtra("taxi");
				showTaxiArrivedToThePassenger(taxi, true);
			} else if ("setAppModeTaxiTookPassenger".equals(action)) {
				showTaxiTookPassenger();
			} else if ("showMakePayment".equals(action)) {
				PastTrip pastTrip = (PastTrip) intent.getSerializableExtra("pastTrip");
				showMakePayment(pastTrip);
			} else if ("cancelTrip".equals(action)) {
				if (transactionId == null || !transactionIdParam.equals(transactionId)) {
					TaxiLogger.logError(getApplicationContext(), Taxi_Main_Map_OSM.TAG, "Cancel trip not processed: "
							+ transactionIdParam + " " + transactionId, new RuntimeException("Cancel trip not processed: "
							+ transactionIdParam + " " + transactionId));
				} else {
					String taxi = intent.getStringExtra("taxi");
					int cancelReason = intent.getIntExtra("cancelReason", -1);
					processCancelTrip(taxi, cancelReason);
				}
			} else if ("taxiNotFound".equals(action)) {
				// Only one not-found dialog is shown at a time. The wording says the driver
				// cancelled when the failed request, or else the last order, was a direct taxi
				// selection. Otherwise it says no taxi was found.
				if ((taxiNotFoundDialog == null || !taxiNotFoundDialog.isShowing())) {
					if (transactionId != null && transactionId.equals(transactionIdParam)) {
						int commType = intent.getIntExtra("commType", 0);
						stopWheelingProcess(false);
						setAppModeNormal();
						if (commType == CommunicationRequest.COMM_SELECT_TAXI) {
							taxiNotFoundDialog = showNotification(getString(R.string.main_map_page_driver_canceled_already_started_trip));
						} else {
							if (lastOrder.getType() == CommunicationRequest.COMM_SELECT_TAXI) {
								taxiNotFoundDialog = showNotification(getString(R.string.main_map_page_driver_canceled_already_started_trip));
							} else {
								taxiNotFoundDialog = showNotification(getString(R.string.main_map_page_taxi_not_found));
							}
						}
						setTransactionId(null);
					}
				}
			} else if ("transactionIdNotFound".equals(action)) {
				if (transactionId != null && transactionId.equals(transactionIdParam)) {
					int orderStatus = intent.getIntExtra("orderStatus", 0);
					PastTrip pastTrip = null;
					if (intent.getSerializableExtra("pastTrip") != null) {
						pastTrip = (PastTrip) intent.getSerializableExtra("pastTrip");
						getApplicationGlobalData().setPastTrip(pastTrip);
					}
					Log.e(TAG, "orderStatus : " + orderStatus);
					// In the trip and payment modes the order's fate is worked out from its status
					// and trip. In normal mode only the stale id is dropped. Any other mode resets
					// and mentions a driver cancel for statuses 2 and 3.
					switch (appMode) {
					case APP_MODE_MAKE_PAYMENT:
						processTransactionIdNotFound(orderStatus, pastTrip);
						break;
					case APP_MODE_NORMAL:
						setTransactionId(null);
						break;
					case APP_MODE_TAXI_COMING:
						processTransactionIdNotFound(orderStatus, pastTrip);
						break;
					case APP_MODE_TAXI_TOOK_THE_PASSENGER:
						processTransactionIdNotFound(orderStatus, pastTrip);
						break;
					case APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER:
						processTransactionIdNotFound(orderStatus, pastTrip);
						break;
					default:
						setAppModeNormal();
						if (orderStatus == 2 || orderStatus == 3) {
							showNotification(getString(R.string.main_map_page_driver_canceled_trip));
						}
						break;
					}
				}
			} else if ("enpointNotNeeded".equals(action)) {
				setEndPointNeeded(false);
			}
		}
	}

	/**
	 * Removing the action after handling keeps a later onResume with the same intent from
	 * replaying it.
	 */
	private void showProcess() {
		Log.e(TAG, "showprocess");
		final Intent intent = getIntent();
		showProcessWorker(intent);
		intent.removeExtra("action");
	}

	/**
	 * Entry point for events delivered while the screen is running; the work is posted to the UI
	 * thread.
	 */
	public void showProcess(final Intent intent) {
		Log.e(TAG, "showprocess with intent parameter.");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProcessWorker(intent);
			}
		});
	}

	/**
	 * Wanting an end point pins the passenger at the current start and moves picking to the end
	 * point. The floating end icon is then set and the camera moves to the named place.
	 */
	public void showEndPoint(final String endPointString) {
		setEnabledButtons(true);
		setEndPointNeeded(true);
		setAppMode(APP_MODE_NORMAL);
		map.setCurrentImage(endPointIcon);
		if (!TaxiUtils.isStringEmpty(endPointString)) {
			zoomToLocationByName(endPointString);
		}
	}

	/**
	 * Both branches select start-point picking. A given name also moves the camera to that place.
	 */
	public void showStartPoint(String startPointString) {
		setEnabledButtons(true);
		setAppMode(APP_MODE_NORMAL);
		if (TaxiUtils.isStringEmpty(startPointString)) {
			selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
		} else {
			selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
			map.setCurrentImage(passengerIcon);
			zoomToLocationByName(startPointString);
		}
	}

	/**
	 * Geocodes the start name on a new thread. On success it pins the passenger there and
	 * continues with showEndPoint; an unknown start name does nothing more.
	 */
	public void showStartEndPoint(final String startPointString, final String endPointString) {
		Log.e(TAG, "showPoints");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				setEnabledButtons(true);
				final DrametiaLocation location = PersistanceInterface.getInstance().getLocationService()
						.findLocationOfTheName(startPointString, getApplicationContext());
				if (location != null) {
					final double lat = location.getLatitude();
					final double lon = location.getLongitude();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DrametiaLocation tempLoc = new DrametiaLocation();
							tempLoc.setLatitude(lat);
							tempLoc.setLongitude(lon);
							createPassengerShape(tempLoc);
							showEndPoint(endPointString);
						}
					});

				}
			}
		});
		t.start();
	}

	/**
	 * Moves the map directly, without zoomToLocation's minimum zoom rule. An unknown name does
	 * nothing.
	 */
	public void zoomToLocationByName(final String name) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final DrametiaLocation location = PersistanceInterface.getInstance().getLocationService()
						.findLocationOfTheName(name, getApplicationContext());
				if (location != null) {
					final double lat = location.getLatitude();
					final double lon = location.getLongitude();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							map.zoomToLocation(lat, lon);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * When true, the passenger is pinned at the current start, which is the centre in start mode,
	 * and picking moves to the end point. When false, picking returns to the start point.
	 */
	public void setEndPointNeeded(boolean endpointNeededParam) {
		setEnabledButtons(true);
		endpointNeeded = endpointNeededParam;
		setAppMode(APP_MODE_NORMAL);
		if (endpointNeededParam) {
			DrametiaLocation location = getStartLocation();
			if (location != null) {
				createPassengerShape(location);
			}
			selectLocationMode(POCConstants.LOCATION_SELECT_END_POINT);
		} else {
			selectLocationMode(POCConstants.LOCATION_SELECT_START_POINT);
		}
	}

	public void setSelectCancel() {
		setEnabledButtons(true);
	}

	/**
	 * Resets the screen before telling the passenger why the trip ended; the already-started
	 * reason has its own message.
	 */
	public void processCancelTrip(String taxi, int cancelReason) {
		setAppModeNormal();
		String message;
		if (cancelReason == CommunicationRequest.CANCELED_ALREADY_STARTED_TRIP) {
			message = getString(R.string.main_map_page_driver_canceled_already_started_trip);
		} else {
			message = getString(R.string.main_map_page_driver_canceled_trip);
		}
		showNotification(message);

	}

	/**
	 * Runs once per load of the global data, guarded by its status flag. The camera is restored
	 * only when both coordinates are above 1. Markers come back next. The select mode is restored
	 * except in modes 0 and 6, and trip data except in mode 0. The final switch replays the trip
	 * steps in order, so arrival and pickup rebuild the taxi-coming view first.
	 */
	private void loadState() {
		Log.e(TAG, "LogState");
		if (getGlobalDataStatus() != ApplicationGlobalData.STATE_LOADED) {
			getApplicationGlobalData().loadState();
			appMode = getApplicationGlobalData().getAppMode();
			DrametiaLocation cameraLocation = getApplicationGlobalData().getCameraLocation();
			if (cameraLocation != null) {
				final double cameraLat = cameraLocation.getLatitude();
				final double cameraLon = cameraLocation.getLongitude();
				final double zoom = getApplicationGlobalData().getCameraZoom();
				if (cameraLat > 1 && cameraLon > 1) {
					map.moveCamera(cameraLat, cameraLon, zoom);
				}
			}
			DrametiaLocation passengerLocation = null;
			passengerLocation = getApplicationGlobalData().getPassengerLocation();
			createPassengerShape(passengerLocation);
			DrametiaLocation endpointLocation = null;
			endpointLocation = getApplicationGlobalData().getEndpointLocation();
			createEndPointShape(endpointLocation);
			if (appMode != APP_MODE_NORMAL && appMode != APP_MODE_WARNING_DISPLAYED) {
				locationSelectMode = getApplicationGlobalData().getLocationSelectMode();
				selectLocationMode(locationSelectMode);
			}
			if (appMode != APP_MODE_NORMAL) {
				route = getApplicationGlobalData().getRoute();
				comingTaxi = getApplicationGlobalData().getComingTaxi();
				transactionId = getApplicationGlobalData().getTransactionId();
				lastOrder = getApplicationGlobalData().getLastOrder();
				if (route != null) {
					showRouteDetails(route);
					drawRouteOnMap(route);
				}
			}
			setGlobalDataStatus(ApplicationGlobalData.STATE_LOADED);
			switch (appMode) {
			case APP_MODE_NORMAL:
				break;
			case APP_MODE_TAXI_COMING:
				setAppModeTaxiComing(comingTaxi, false);
				break;
			case APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER:
				setAppModeTaxiComing(comingTaxi, false);
				showTaxiArrivedToThePassenger(comingTaxi.getMsisdn(), false);
				break;
			case APP_MODE_MAKE_PAYMENT:
				PastTrip pastTrip = getApplicationGlobalData().getPastTrip();
				if (pastTrip == null) {
					setAppModeNormal();
				} else {
					showMakePayment(pastTrip);
				}
				break;
			case APP_MODE_TAXI_TOOK_THE_PASSENGER:
				setAppModeTaxiComing(comingTaxi, false);
				showTaxiArrivedToThePassenger(comingTaxi.getMsisdn(), false);
				showTaxiTookPassenger();
				break;
			}
		}
	}

	/**
	 * This and the setters below write each value both to the field and to ApplicationGlobalData;
	 * changing the field directly would leave loadState restoring a stale value.
	 */
	private void setTransactionId(String transactionId) {
		Log.d(TAG, "setTransactionId : " + transactionId);
		this.transactionId = transactionId;
		getApplicationGlobalData().setTransactionId(transactionId);
	}

	private void setComingTaxi(User comingTaxiParam) {
		this.comingTaxi = comingTaxiParam;
		getApplicationGlobalData().setComingTaxi(comingTaxi);
	}

	private void setAppMode(int appModeParam) {
		this.appMode = appModeParam;
		getApplicationGlobalData().setAppMode(appMode);
	}

	private void setDetailMode(int detailModeParam) {
		this.detailMode = detailModeParam;
		getApplicationGlobalData().setDetailMode(detailMode);
	}

	private void setRoute(Route routeParam) {
		this.route = routeParam;
		getApplicationGlobalData().setRoute(route);
	}

	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		try {
			if (location != null && !isSetLocation) {
				zoomToLocation(location.getLatitude(), location.getLongitude());
				isSetLocation = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Map OnMyLocationChange error ", e);
		}
	}

	private void zoomToLocation(double lat, double lon) {
		try {
			double zoom = map.getZoom();
			// never zoom out further than level 13
			if (zoom < 13.0) {
				zoom = 13.0;
			}
			map.moveCamera(lat, lon, zoom);
		} catch (Exception e) {
			Log.e(TAG, "Zoom cannot be performed ", e);
		}
	}

	/**
	 * A null location, or a coordinate below 1 such as 0,0, is ignored. A valid one creates the
	 * marker and is saved for loadState. createEndPointShape below follows the same rule.
	 */
	private void createPassengerShape(DrametiaLocation location) {
		if (location == null || location.getLatitude() < 1 || location.getLongitude() < 1) {
		} else {
			passengerMarker = map.createPassengerShape(location.getLatitude(), location.getLongitude());
			getApplicationGlobalData().setPassengerLocation(location);
		}
	}

	private void createEndPointShape(DrametiaLocation location) {
		if (location == null || location.getLatitude() < 1 || location.getLongitude() < 1) {
		} else {
			endPointMarker = map.createEndPointShape(location.getLatitude(), location.getLongitude());
			getApplicationGlobalData().setEndpointLocation(location);
		}
	}

	/**
	 * Only the first load after each onResume recentres on the last fix; the flag then stays set
	 * for zoomToShowAllShapes.
	 */
	@Override
	public void mapLoaded() {
		if (!this.isMapLoaded) {
			Location lastLocation = TaxiLocationListener.getInstance(getApplicationContext()).getLastLocation();
			if (lastLocation != null) {
				zoomToLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
		isMapLoaded = true;
		Log.e(TAG, "Map Is Loaded");
	}

	/**
	 * Holds the inflated map layout in a static field. Before inflating again it detaches the old
	 * view from its parent. If inflation fails, the previous view is returned. onActivityCreated
	 * wires the buttons before building the map, because initMap uses them.
	 */
	public static class MainMapFragment extends Fragment {
		private static View view;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null) {
					parent.removeView(view);
				}
			}
			try {
				view = inflater.inflate(R.layout.taxi_main_map_activity_osm, container, false);
			} catch (InflateException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			try {
				Log.e(TAG, "MainMapFragment : onActivityCreated");
				super.onActivityCreated(savedInstanceState);
				me.initButtons(getView());
				me.initMap();
			} catch (Throwable e) {
				Log.e(TAG, "Error while init ", e);
			}
		}
	}
}
