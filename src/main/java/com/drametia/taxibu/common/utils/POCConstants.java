package com.drametia.taxibu.common.utils;

/**
 * All values are mutable statics shared by the whole process. A change at runtime affects every
 * reader.
 */
public class POCConstants {
	public static String SERVER_POC_IP_PROD = "";
	
	public static String SERVER_POC_IP_TEST = "";	
	
	public static String COUNTRY_CODE_MCC = "90";	
	public static String COUNTRY_CODE = "TR";
	public static int NOTIFICATION_MANAGER_APPID = 200920;	
		
	public static String SERVER_CONTROLLER_URL_TEST = "";
	
	public static String SERVER_CONTROLLER_URL_PROD = "";

	
	
	public static boolean TEST_APK= true;	
	/**
	 * SERVER_POC_IP and SERVER_CONTROLLER_URL are chosen once when the class initializes. Changing
	 * TEST_APK or the _TEST/_PROD strings later does not update them, so set them directly.
	 */
	public static String SERVER_POC_IP = TEST_APK?SERVER_POC_IP_TEST:SERVER_POC_IP_PROD;
	
	public static String SERVER_CONTROLLER_URL = TEST_APK?SERVER_CONTROLLER_URL_TEST:SERVER_CONTROLLER_URL_PROD;

	/**
	 * Scheme and host of the server whose /upload/ servlets FileDownloadAsyncTask reads by UUID.
	 */
	public static String SERVER_UPLOAD_URL = "";

	/**
	 * Scheme and host of the maps web API that every LocationServicesGoogle URL starts with.
	 */
	public static String MAPS_API_URL = "https://maps.googleapis.com";

	/**
	 * Scheme and host of the geocoder and of the suggestions service that LocationServicesYandex
	 * calls (its routes come from MAPS_API_URL).
	 */
	public static String YANDEX_GEOCODER_URL = "https://geocode-maps.yandex.ru";
	public static String YANDEX_SUGGEST_URL = "https://suggest-maps.yandex.ua";

	/**
	 * Scheme and host of the services that every LocationServicesOctopus URL starts with.
	 */
	public static String OCTOPUS_URL = "https://gisoctopus.com";

	/**
	 * Scheme and host of the server whose test.html page the web view map (MAP_TYPE 2) loads.
	 */
	public static String SERVER_MAP_PAGE_URL = "";
	
	public static String PREFERENCES_NAME = "com.drametia.taxibu.common";

		
	public static int MAP_QUERY_TYPE = 0;
	
	public static boolean START_WITH_NON_FLOATING_POINT = true;
	
	public static boolean USE_CREDIT_CART = true;
	
	public static boolean SHOW_TARIFF_IN_MENU = false;
	
	public static boolean ALLOW_TAXIDRIVER_REGISTRATION = false;
	
	public static int MAP_TYPE = 0;

	/**
	 * Fallback map position used when no location is known.
	 */
	public static double DEFAULT_LAT = 41.013278;
	public static double DEFAULT_LON = 28.984;
	
	public static boolean SEND_ERROR_TO_SERVER = true;
	
	public static int SERVER_WEB_SOCKET_PORT = 2002;
	public static int SERVER_POC_TWO_WAY_PORT = 2001;
	
	public static boolean USE_TAXI_METER = false;
	
	/**
	 * Compared against each segment from TaxiUtils.distance, in kilometres. A segment of 0.3 or
	 * more (300 m) between two 5 s samples is treated as a jump and not counted.
	 */
	public static double MAX_TAXI_METER_DELTA = .3; //300m 
	
	/**
	 * Mode values must stay distinct. They are compared as plain ints.
	 */
	public static final int APP_MODE_NORMAL = 0;
	public static final int APP_MODE_ROUTE_FOUND = 1;
	public static final int APP_MODE_TAXI_COMING = 2;
	public static final int APP_MODE_TAXI_ARRIVED_TO_THE_PASSENGER = 3;
	public static final int APP_MODE_TAXI_TOOK_THE_PASSENGER = 4;
	public static final int APP_MODE_MAKE_PAYMENT = 5;
	public static final int APP_MODE_WARNING_DISPLAYED = 6;
	
	
	public static final int DETAIL_MODE_SELECT_TAXI = 0;
	public static final int DETAIL_MODE_ACCEPT_PASSENGER = 1;
	public static final int DETAIL_MODE_SHOW_PASSENGER = 2;
	
	public static final int LOCATION_SELECT_NONE = 0;
	public static final int LOCATION_SELECT_START_POINT = 1;
	public static final int LOCATION_SELECT_END_POINT = 2;
	public static final double MAX_TAXI_CALL_DISTANCE = 50.0d;
	public static final double MAX_TAXI_SELECT_DISTANCE = 1.d;
	
	public static String GOOGLE_MAP_API_KEY = "YOUR_GOOGLE_MAP_API_KEY";
	
	/**
	 * 2 * 60 = 120.
	 */
	public static int PASSENGER_TAXI_CALL_WAIT_DURATION = 2 * 60;
	
	public static int ARRIVED_BUTTON_DELAY_TIME = 1;
	
	public static int GOT_PAYMENT_BUTTON_DELAY_TIME = 1;
	
	public static boolean SHOW_APP_STATUS_ICON = true;

	boolean showLoginScreen() {
		return true;
	}

}
