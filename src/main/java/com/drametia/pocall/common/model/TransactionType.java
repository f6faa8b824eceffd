/*
 * Defines integer codes for account, taxi-call, cancellation, trip, payment, kiosk, status and
 * profile events. The codes are grouped in separate numeric ranges with gaps between them (1–10,
 * 20–35, 40–43, 60–64, 79–84, 90–91), and every value in the class is distinct. The class has no
 * instance state, only public constants, so any change to a value alters the meaning of codes
 * already stored or exchanged elsewhere.
 */
package com.drametia.pocall.common.model;

public class TransactionType {

    public static final int SIGNUP_SUCCESSFUL = 1;
    public static final int SIGNUP_FAILED = 2;

    public static final int LOGIN_SUCCESSFUL = 3;
    public static final int LOGIN_FAILED = 4;
    public static final int LOGOUT = 5;

    public static final int ENTER_KEY_SUCCESSFUL = 6;
    public static final int ENTER_KEY_FAILED = 7;

    public static final int FORGOT_PASSWORD = 8;
    public static final int RESENT_KEY = 9;
    public static final int GET_USER_DETAIL = 10;

    /**
     * Codes 20–35 cover calling a taxi, the taxi's answer, timeouts, cancellations and expiries;
     * the two call kinds differ only in code, 20 versus 21.
     */
    public static final int TAXI_CALL_NEAREST = 20;
    public static final int TAXI_CALL_DIRECT = 21;

    public static final int TAXI_ACCEPT_PASSENGER = 22;
    public static final int TAXI_REJECT_PASSENGER = 23;
    public static final int TAXI_CALL_TAXI_TIMEOUT = 24;
    public static final int TAXI_CALL_PASSENGER_TIMEOUT = 25;

    /**
     * The cancellation codes come in two sets of three, 26–28 and 29–31, which match one-for-one
     * on who cancelled (passenger, taxi or both).
     */
    public static final int CANCEL_BY_PASSENGER_FROM_PASSENGER = 26;
    public static final int CANCEL_BY_TAXI_FROM_PASSENGER = 27;
    public static final int CANCEL_BY_BOTH_FROM_PASSENGER = 28;

    public static final int CANCEL_BY_PASSENGER_FROM_TAXI = 29;
    public static final int CANCEL_BY_TAXI_FROM_TAXI = 30;
    public static final int CANCEL_BY_BOTH_FROM_TAXI = 31;

    public static final int TAXI_ORDER_ACCEPT_EXPIRED = 32;
    public static final int TAXI_ACCEPTED_TRANSACTION_ALREADY_ACCEPTED_BY_ANOTHER_TAXI = 33;
    public static final int CANCEL_BY_PASSENGER_EXPIRED = 34;
    public static final int CANCEL_BY_TAXI_EXPIRED = 35;

    //taxi geldi, seyahati başalttı, bitti, ödendi
    public static final int TAXI_ARRIVED = 40;
    /**
     * Together with 40 these form the consecutive range 40–43 for the stages of a trip.
     */
    public static final int TAXI_TOOK_PASSENGER = 41;
    public static final int TAXI_FINISHED_TRIP = 42;
    public static final int TAXI_SENT_PAYMENT_INFO = 43;

    /**
     * Payment methods use 60–63; 64 follows them but is not a payment method.
     */
    public static final int PASSENGER_PAID_BY_CASH = 60;
    public static final int PASSENGER_PAID_BY_CREDIT_CARD = 61;
    public static final int PASSENGER_PAID_BY_CUSTOMER = 62;
    public static final int PASSENGER_SHARED_WITH_FRIENDS = 63;

    public static final int TARIFF_DETAIL = 64;

    /**
     * Kiosk codes sit apart at 90–91, above the status and profile codes.
     */
    public static final int TAXI_PAID_BY_KIOSK = 90;
    public static final int TAXI_CHECK_BY_KIOSK = 91;

    /**
     * Status changes use 79–81, directly below the profile codes 82–84, so the two groups form one
     * unbroken run.
     */
    public static final int TAXI_CHANGED_STATUS_TO_OFFLINE = 79;
    public static final int TAXI_CHANGED_STATUS_TO_BUSY = 80;
    public static final int TAXI_CHANGED_STATUS_TO_AVAILABLE = 81;

    public static final int UPDATED_PROFILE_SETTINGS = 82;
    public static final int UPDATED_CREDIT_CARDS = 83;
    public static final int SEARCHED_CREDIT_CARDS = 84;

}
