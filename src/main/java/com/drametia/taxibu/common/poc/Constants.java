/*
 * Holds shared constants: string markers, upload type and status codes, activity codes, two
 * separate map numberings, login states and timing values. The upload type codes choose both the
 * servlet path and the file extension in the download task. CONNECTION_TIMEOUT is read as
 * milliseconds by the URL connection and by the HTTP parameters.
 */
package com.drametia.taxibu.common.poc;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the lint hint about using a sparse array for the Integer-keyed map in TAG_LIST.
 */
@SuppressLint("UseSparseArrays")
public class Constants {
	public static final String TALK = "TALK";
	public static final String END = "ENDTALK";
	
	/**
	 * In the download task, 0 means text and 1 means image; any other value takes the generic file
	 * path.
	 */
	public static final int UPLOAD_TYPE_TEXT = 0;
	public static final int UPLOAD_TYPE_IMAGE = 1;
	
	public static final int UPLOAD_STATUS_INIT = 0;
	public static final int UPLOAD_STATUS_SEND = 1;
	public static final int UPLOAD_STATUS_ERROR = 2;
	
	public static final int ACTIVITY_LOGIN = 1;
	public static final int ACTIVITY_MAP = 2;
	public static final int ACTIVITY_CALC_COST = 3;
	public static final int ACTIVITY_MENU = 4;
	public static final int ACTIVITY_PAST_TRIPS = 5;
	public static final int ACTIVITY_PAST_TRIP_DETAIL = 6;
	public static final int ACTIVITY_CREDIT_CARDS = 7;
	public static final int ACTIVITY_CREDIT_CARD_DETAIL = 8;
	public static final int ACTIVITY_PROFILE_SETTINGS = 9;
	/**
	 * Code 10 is not assigned, so the numbering jumps from 9 to 11.
	 */
	public static final int ACTIVITY_REGISTER = 11;
	public static final int ACTIVITY_NETWORK = 12;
	public static final int ACTIVITY_LOGOUT_APN = 13;
	public static final int ACTIVITY_MAIN_DRIVER = 14;
	public static final int ACTIVITY_SIGN_UP = 15;
	public static final int ACTIVITY_ENTER_KEY = 16;
	public static final int ACTIVITY_SPLASH_SCREEN = 17;
	public static final int ACTIVITY_CREDIT_CARD_PAYMENT = 18;
	public static final int ACTIVITY_LANGUAGE = 19;
	public static final int ACTIVITY_SETTINGS = 20;
	public static final int ACTIVITY_HELP = 21;
	public static final int ACTIVITY_ABOUT = 22;
	public static final int ACTIVITY_EXIT = 23;
	public static final int ACTIVITY_TERMS_OF_USE = 24;
	public static final int ACTIVITY_LOGIN_RETRY = 25;
	public static final int ACTIVITY_SHARE = 26;
	public static final int ACTIVITY_TARIFF = 27;
	
	/**
	 * MAP_ and MAP_QUERY_ are independent numberings that share values: 2 is MAP_YANDEX_WEB in one
	 * group and MAP_QUERY_YANDEX in the other. Compare a value only against its own group.
	 */
	public static final int MAP_GOOGLE = 0;
	public static final int MAP_GOMAP = 1;
	public static final int MAP_YANDEX_WEB = 2;
	public static final int MAP_YANDEX_KIT = 3;
	
	public static final int MAP_QUERY_GOOGLE = 0;
	public static final int MAP_QUERY_GOMAP = 1;
	public static final int MAP_QUERY_YANDEX = 2;
	public static final int MAP_QUERY_OCTOPUS = 3;
	
	/**
	 * Maps activity codes 1 to 18 back to their constant names, using an anonymous HashMap
	 * subclass whose initializer runs the put calls. Codes 19 to 27 have no entry, so get returns
	 * null for them.
	 */
	public static final Map<Integer, String> TAG_LIST = new HashMap<Integer, String>() {
		{
			put(1, "ACTIVITY_LOGIN");
			put(2, "ACTIVITY_MAP");
			put(3, "ACTIVITY_CALC_COST");
			put(4, "ACTIVITY_MENU");
			put(5, "ACTIVITY_PAST_TRIPS");
			put(6, "ACTIVITY_PAST_TRIP_DETAIL");
			put(7, "ACTIVITY_CREDIT_CARDS");
			put(8, "ACTIVITY_CREDIT_CARD_DETAIL");
			put(9, "ACTIVITY_PROFILE_SETTINGS");
			put(11, "ACTIVITY_REGISTER");
			put(12, "ACTIVITY_NETWORK");
			put(13, "ACTIVITY_LOGOUT_APN");
			put(14, "ACTIVITY_MAIN_DRIVER");
			put(15, "ACTIVITY_SIGN_UP");
			put(16, "ACTIVITY_ENTER_KEY");
			put(17, "ACTIVITY_SPLASH_SCREEN");
			put(18, "ACTIVITY_CREDIT_CARD_PAYMENT");
		}
	};
	
	public static final int INIT = 0;
	public static final int LOGGED_IN = 1;
	public static final int REGISTERED = 2;

	public static final long MAX_REC_TIME = 5000;
	public static final int PKT_SIZE = 104;
	
	/**
	 * In milliseconds, so 3000 allows three seconds.
	 */
	public static final int CONNECTION_TIMEOUT	=	3000;
	public static final int UA_SIP_TX_PORT		=	5060;
	

}
