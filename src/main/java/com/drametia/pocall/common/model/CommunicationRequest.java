/*
 * One instance describes one client exchange: t selects the request type and only the fields that
 * type uses are filled, such as credentials, user, bounding box, trip, price, payment or paging.
 * toString renders the whole object as JSON through Gson. Replies travel as pipe-delimited text
 * instead. The instance builders frame code, activity, request type and message as
 * "((code|ac|t|msg))", and the static createResponse builders give a bare "code|message". The
 * static parsers split such strings on "|" to recover code, activity, type and message, with "00"
 * as the success code throughout.
 */
package com.drametia.pocall.common.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class CommunicationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lower-case language codes, unlike the upper-case COUNTRY_CODE_* set, which matches the case
     * of the cc default.
     */
    public final static String LANGUAGE_CODE_AZ = "az";

    public final static String LANGUAGE_CODE_RU = "ru";
    public final static String LANGUAGE_CODE_EN = "en";
    public final static String LANGUAGE_CODE_TR = "tr";
    public final static String LANGUAGE_CODE_KZ = "kz";
    public final static String LANGUAGE_CODE_KG = "kg";

    /**
     * Values for pf, whose initial value is PAYMENT_FROM_NOTSET.
     */
    public static final int PAYMENT_FROM_NOTSET = 0;
    public static final int PAYMENT_FROM_PASSENGER = 1;
    public static final int PAYMENT_FROM_COMPANY = 2;

    /**
     * Request-type codes held in t. The numbering has gaps (46-49, 57-59) and 65 is declared after
     * 66, so match values by name rather than by position.
     */
    public static final int COMM_PING = 0;
    public static final int COMM_REGISTER = 1;
    public static final int COMM_SUBSCRIBE = 2;
    public static final int COMM_INVITE = 3;
    public static final int COMM_BYE = 4;
    public static final int COMM_INFO = 5;
    public static final int COMM_MESSAGE = 6;
    public static final int COMM_LOCATION_UPDATE = 7;
    public static final int COMM_LOGIN = 8;
    public static final int COMM_SIGNUP = 9;
    public static final int COMM_QUERY_TAXI = 10;
    public static final int COMM_ASSIGN_SOCKET = 11;
    public static final int COMM_STATUS = 12;
    public static final int COMM_SELECT_TAXI = 13;
    public static final int COMM_RATE_TAXI = 14;
    public static final int COMM_CALCULATE_PRICE = 15;
    public static final int COMM_GET_USER_DETAILS = 16;
    public static final int COMM_FIND_TAXY = 17;
    public static final int COMM_ACCEPT_PASSENGER = 18;
    public static final int COMM_SET_GCM_REGISTER_ID = 19;
    public static final int COMM_LOGOUT = 20;
    public static final int COMM_FIND_PAST_TRIPS = 21;
    public static final int COMM_PAST_TRIP_UPDATE = 22;
    public static final int COMM_FIND_CREDIT_CARDS = 23;
    public static final int COMM_CREDIT_CARD_UPDATE = 24;
    public static final int COMM_TAXI_ARRIVED_TO_THE_PASSENGER = 25;
    public static final int COMM_PASSENGER_GOT_IN = 26;
    public static final int COMM_PASSENGER_GOT_IN_RESPONSE = 27;
    public static final int COMM_TAXI_ARRIVED_TO_THE_TARGET = 28;
    public static final int COMM_TAXI_GOT_PAYMENT = 29;
    public static final int COMM_CHECK_KEY_ENTERED = 30;
    public static final int COMM_CHECK_KEY_CORRECT = 31;
    public static final int COMM_REJECT_PASSENGER = 32;
    public static final int COMM_UPDATE_TAXI_RANGE = 33;
    public static final int COMM_CANCEL_TRIP_FROM_PASSENGER = 34;
    public static final int COMM_CANCEL_TRIP_FROM_TAXI = 35;
    public static final int COMM_RESEND_PASSWORD = 36;
    public static final int COMM_QUERY_SINGLE_TAXI = 37;
    public static final int COMM_FORGOT_PASSWORD = 38;
    public static final int COMM_UPDATE_USER = 39;
    public static final int COMM_PASSENGER_APPROVE_TRIP = 40;
    public static final int COMM_PASSENGER_PAY_BY_CREDIT_CARD = 41;
    public static final int COMM_TAXI_NOT_FOUND = 42;
    public static final int COMM_TAXI_CHECK = 43;
    public static final int COMM_COMMENT_PAST_TRIP = 44;
    public static final int COMM_SEND_TAXIMETER_LOCATIONS = 45;
    public static final int COMM_SEND_SYSTEM_ERROR = 50;
    public static final int COMM_MEMBER_DETAILS = 51;
    public static final int COMM_TRANSACTIONID_SEND = 52;
    public static final int COMM_ACTIVE_ORDER = 53;
    public static final int COMM_GET_ALL_ACTIVE_TAXIS = 54;
    public static final int COMM_GET_ALL_BUSY_TAXIS = 55;
    public static final int COMM_GET_ALL_TAXIS = 56;
    public static final int COMM_CC_CREATE_SINGLE_PAYMENT_TRANSACTION_ID = 60;
    public static final int COMM_CC_CREATE_RECURRING_FIRST_PAYMENT_TRANSACTION_ID = 61;
    public static final int COMM_CC_CREATE_RECURRING_PAYMENT_TRANSACTION_ID = 62;
    public static final int COMM_CC_QUERY_RECURRING_PAYMENT_ID = 63;
    public static final int COMM_CC_SEND_TRANSACTION_RESULT = 64;
    public static final int COMM_CC_CHECK_TRANSACTION = 66;
    public static final int COMM_SHARE_WITH_WITH_FRIENDS = 65;
    public static final int COMM_TARIFF_DETAIL = 67;

    public final static String COUNTRY_CODE_TR = "TR";
    public final static String COUNTRY_CODE_KZ = "KZ";
    public final static String COUNTRY_CODE_KG = "KG";
    public final static String COUNTRY_CODE_AZ = "AZ";
    public final static String COUNTRY_CODE_US = "US";

    /**
     * Values for cr; NOT_CANCELED uses -1, outside the 0-4 range of actual reasons.
     */
    public static final int CANCELED_BY_PASSENGER = 0;
    public static final int CANCELED_BY_DRIVER = 1;
    public static final int CANCELED_BY_BOTH = 2;
    public static final int CANCELED_ALREADY_STARTED_TRIP = 3;
    public static final int CANCELED_EXPIRED_TRIP = 4;
    public static final int NOT_CANCELED = -1;

    public final static int GOT_IN_RESPONSE_YES = 1;
    public final static int GOT_IN_RESPONSE_NO = 0;

    public final static int CC_TRANSACTION_RESULT_SUCCESS = 1;
    public final static int CC_TRANSACTION_RESULT_FAILED = 0;

    // REQUEST VARIABLES
    // Short field names form the serialized (JSON) protocol keys.
    private String id;
    private String u;           // msisdn
    private String g;           // group name
    private String d;           // domain
    private String n;           // nick name
    private String i;           // client ip
    private String m;           // username
    private String s;           // password
    /**
     * An instance made with the implicit no-argument constructor starts with these values: Android
     * agent, COMM_PING as type, not expired, and both location flags at 1.
     */
    private int a = User.USER_TYPE_ANDROID; // user agent
    private int ut;             // user type
    private int t = COMM_PING;  // request type
    private boolean e = false;  // expired
    private String agent;
    private int l = 1;          // LBS service active
    private int ls = 1;         // location share authorized
    private int st = 0;         // status
    private int os;             // order status
    private int pf = 0;         // payment from
    private int cr;             // cancel reason: PASSENGER = 0,TAXI = 1,BOTH = 2,

    /**
     * Two accessor sets share these four fields. getLon/getLan and getMinLongitude/getMinLatitude
     * read lon and lan, while getLox/getLax and the Max getters read lox and lax. Writing through
     * either set changes what the other returns.
     */
    private double lon = 0;
    private double lan = 0;
    private double lox = 0;
    private double lax = 0;
    private String im;          // image id

    private long ci;            // company id
    private String cn;          // company name

    private int p;              // port
    private double rg;          // range
    private double pr;          // price
    private int r;              // rate
    private double di;          // distance
    private String pl;          // plate
    private String cm;          // comment
    private String ipInClientRequest;
    private String an;          // action
    /**
     * Starts as "AZ", the same text as COUNTRY_CODE_AZ.
     */
    private String cc = "AZ";   // country code
    private User us;            // user
    private String ccid;
    private String ln;          // language

    // WRAPPER VARIABLES
    private List<PastTrip> pastTrips;
    private List<CreditCard> creditCards;
    private Route route;
    private int ac;             // activity

    private long od;            // data offset
    private long rd;            // data raw count

    // reply
    private int ccres;          // credit card result

    /**
     * The request type that the framed reply builders write as field 2 and
     * getRequestTypeFromResponse reads back.
     */
    public int getT() {
        return this.t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLan() {
        return lan;
    }

    public void setLan(double lan) {
        this.lan = lan;
    }

    public double getLox() {
        return lox;
    }

    public void setLox(double lox) {
        this.lox = lox;
    }

    public double getLax() {
        return lax;
    }

    public void setLax(double lax) {
        this.lax = lax;
    }

    /**
     * Reads p, which only setPort writes.
     */
    public int getClientPort() {
        return this.p;
    }

    public boolean isExpired() {
        return e;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMsisdn(String msisdn) {
        this.u = msisdn;
    }

    public void setGroupName(String groupName) {
        this.g = groupName;
    }

    public void setNick(String nickname) {
        this.n = nickname;
    }

    public String getMsisdn() {
        return u;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getGroupName() {
        return g;
    }

    public String getNickName() {
        return n;
    }

    public String getDomain() {
        return d;
    }

    public void setDomain(String domain) {
        this.d = domain;
    }

    /**
     * i is written by both setClientIP and setIp, so the last call of either wins.
     */
    public String getClientIP() {
        return i;
    }

    public void setClientIP(String ip) {
        this.i = ip;
    }

    public int getUserAgent() {
        return this.a;
    }

    public void setUserAgent(int userAgent) {
        this.a = userAgent;
    }

    /**
     * Alias of getLon over the same field, one of four min/max aliases below.
     */
    public double getMinLongitude() {
        return lon;
    }

    public double getMinLatitude() {
        return lan;
    }

    public double getMaxLongitude() {
        return lox;
    }

    public double getMaxLatitude() {
        return lax;
    }

    public void setUserType(int userType) {
        this.ut = userType;
    }

    public int getUserType() {
        return this.ut;
    }

    public void setPassword(String password) {
        this.s = password;
    }

    public String getPassword() {
        return this.s;
    }

    public void setUsername(String username) {
        this.m = username;
    }

    public String getUsername() {
        return this.m;
    }

    public void setIsLBSServiceActive(int lbsServiceActive) {
        this.l = lbsServiceActive;
    }

    public int getIsLBSServiceActive() {
        return this.l;
    }

    public void setIsLocationShareAuthorized(int locationShareAuthorized) {
        this.ls = locationShareAuthorized;
    }

    public int getIsLocationShareAuthorized() {
        return this.ls;
    }

    public void setStatus(int status) {
        this.st = status;
    }

    public int getStatus() {
        return this.st;
    }

    /**
     * Same field as setClientIP; the two setters are interchangeable.
     */
    public void setIp(String ip) {
        this.i = ip;
    }

    public void setPort(int port) {
        this.p = port;
    }

    public void setMinimumLongitude(double lon) {
        this.lon = lon;
    }

    public void setMinimumLatitude(double lan) {
        this.lan = lan;
    }

    public void setMaximumLongitude(double lox) {
        this.lox = lox;
    }

    public void setMaximumLatitude(double lax) {
        this.lax = lax;
    }

    public void setExpired(boolean expired) {
        this.e = expired;
    }


    public int getRate() {
        return r;
    }

    public double getPrice() {
        return this.pr;
    }

    public void setPrice(double price) {
        this.pr = price;
    }

    public double getRange() {
        return this.rg;
    }

    public void setRange(double range) {
        this.rg = range;
    }

    public int getActivity() {
        return this.ac;
    }

    public void setActivity(int activity) {
        this.ac = activity;
    }

    public void setRate(int rate) {
        this.r = rate;
    }

    public double getDistance() {
        return this.di;
    }

    public void setDistance(double distance) {
        this.di = distance;
    }

    public Route getRoute() {
        return this.route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getImageId() {
        return im;
    }

    public void setImageId(String imageId) {
        this.im = imageId;
    }

    public String getPlate() {
        return this.pl;
    }

    public void setPlate(String plate) {
        this.pl = plate;
    }

    public List<PastTrip> getPastTrips() {
        return pastTrips;
    }

    public void setPastTrips(List<PastTrip> pastTrips) {
        this.pastTrips = pastTrips;
    }

    public List<CreditCard> getCreditCards() {
        return creditCards;
    }

    public int getCancelReason() {
        return cr;
    }

    public void setCancelReason(int cancelReason) {
        this.cr = cancelReason;
    }

    public String getComment() {
        return cm;
    }

    public void setComment(String comment) {
        this.cm = comment;
    }

    public void setCreditCards(List<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    public String getIpInClientRequest() {
        return ipInClientRequest;
    }

    public void setIpInClientRequest(String ipInClientRequest) {
        this.ipInClientRequest = ipInClientRequest;
    }

    public long getCompanyId() {
        return ci;
    }

    public void setCompanyId(long companyId) {
        this.ci = companyId;
    }

    public String getCompanyName() {
        return cn;
    }

    public void setCompanyName(String companyName) {
        this.cn = companyName;
    }

    public long getDataOffset() {
        return od;
    }

    public void setDataOffset(long dataOffset) {
        this.od = dataOffset;
    }

    public long getDataRawCount() {
        return rd;
    }

    public void setDataRawCount(long dataRawCount) {
        this.rd = dataRawCount;
    }

    public String getCountryCode() {
        return cc;
    }

    public void setCountryCode(String countryCode) {
        this.cc = countryCode;
    }

    public String getAction() {
        return an;
    }

    public void setAction(String action) {
        this.an = action;
    }

    public User getUser() {
        return us;
    }

    public void setUser(User user) {
        this.us = user;
    }

    public int getCreditCardResult() {
        return ccres;
    }

    public void setCreditCardResult(int status) {
        this.ccres = status;
    }

    public int getPaymentFrom() {
        return pf;
    }

    public void setPaymentFrom(int paymentFrom) {
        this.pf = paymentFrom;
    }

    public int getOrderStatus() {
        return os;
    }

    public void setOrderStatus(int orderStatus) {
        this.os = orderStatus;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public String getLanguage() {
        return ln;
    }

    public void setLanguage(String language) {
        this.ln = language;
    }

    /**
     * Bare reply with no activity, type or parentheses, e.g. ("01", "Fail") gives "01|Fail".
     * StringBuilder appends a null argument as the text "null".
     */
    public static String createResponse(String code, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(code).append("|").append(message);
        return sb.toString();
    }

    /**
     * Fixed success reply in the code|message shape, which isResponseValid accepts.
     */
    public static String createResponse() {
        return "00|OK";
    }

    /**
     * Creates response string from request parameters.
     *
     * @return String
     */
    public String createResponseFromRequest() {
        // Uses the current ac and t, e.g. ac=2 and t=COMM_LOGIN (8) give "((00|2|8|OK))". The
        // static parsers split on "|" only, so callers remove the outer "((" and "))" before
        // handing such a string to them.
        StringBuilder sb = new StringBuilder();
        sb.append("((").append("00|").append(ac).append("|").append(t).append("|OK))");
        return sb.toString();
    }

    /**
     * Creates response string from request parameters.
     *
     * @return String
     */
    public String createResponseFromRequest(String code, String msg) {
        StringBuilder sb = new StringBuilder();
        // Same frame with a caller-chosen code and message, e.g. ("05", "busy") with ac=0 and t=12
        // gives "((05|0|12|busy))". A "|" inside msg adds fields, so getResponseMessage returns
        // only the part before it.
        sb.append("((").append(code).append("|").append(ac).append("|").append(t).append("|").append(msg).append("))");
        return sb.toString();
    }

    /**
     * Checks whether the response carries the success code "00".
     * 
     * @param response
     */
    public static boolean isResponseValid(String response) {
        // Only the text before the first "|" is compared, e.g. "00|OK" passes and "01|OK" fails. A
        // string with no "|" at all, such as "00", is rejected even though its code would match.
        boolean result = false;
        if (response != null && response.contains("|")) {
            String input[] = response.split("\\|");
            if (input[0] != null && input[0].equals("00")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Gets response message
     * 
     * @return String Response Message
     */
    public static String getResponseMessage(String response) {
        // Four or more fields means the layout code|activity|type|message, so the message is field
        // 3; otherwise the layout is taken as code|message and field 1 is used. Both "00|2|8|OK"
        // and "00|OK" give "OK". String.split drops trailing empty fields, so "00|2|8|" has three
        // fields and gives "2". With no "|" there is no field 1, and the exception reaches the
        // caller.
        String input[] = response.split("\\|");
        String result;
        try {
            if (input.length > 3) {
                result = input[3];
            } else {
                result = input[1];
            }
        } catch (Exception e) {
            result = input[1];
        }
        return result;
    }

    /**
     * Gets next activity from response message
     * 
     * @return int Activity number for next request
     */
    public static int getActivityFromResponse(String response) {
        // Field 1 as an int, e.g. "00|3|8|OK" gives 3, and -1 when there is only one field. A
        // non-numeric field 1, as in the bare "00|OK" form, throws NumberFormatException.
        String input[] = response.split("\\|");
        return input.length > 1 ? Integer.parseInt(input[1]) : -1;
    }

    /**
     * Gets response request type
     * 
     * @return int Request type
     */
    public static int getRequestTypeFromResponse(String response) {
        // Field 2 as an int, e.g. "00|3|8|OK" gives 8, and -1 when there are fewer than three
        // fields. A non-numeric field 2 throws NumberFormatException.
        String input[] = response.split("\\|");
        return input.length > 2 ? Integer.parseInt(input[2]) : -1;
    }

    /**
     * Gets response message code
     * 
     * @return String Response code
     */
    public static String getResponseCode(String response) {
        // Text before the first "|", or the whole string when there is none. A null response makes
        // split throw, the catch swallows it, and null is returned.
        String result = null;
        try {
            String input[] = response.split("\\|");
            result = input[0];
        } catch (Throwable tr) {
            // do nothing
        }
        return result;
    }

    public String toString() {
        // A new Gson per call. The JSON holds every instance field under its declared name,
        // including the nested User, Route and lists, while Gson skips the static constants.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
