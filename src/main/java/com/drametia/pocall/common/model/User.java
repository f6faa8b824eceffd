/*
 * Represents one account, which may be a voice-group client, a passenger, a taxi driver or a taxi
 * centre. It keeps network details for datagram delivery (ip, resolved address, ports, packet),
 * speech and packet counters, a group nickname, location and taxi fields such as plate, status,
 * range, type, company, balance and price. Most members only read or replace a field. The logic is
 * in a few methods: setIp resolves the address, the counters wrap, the nickname falls back to the
 * msisdn, cloneNew copies some fields, and equality and hashing depend only on msisdn.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Values for the type field. They share the USER_TYPE_ prefix with the constants for userType
     * further down, but the two sets overlap in value: 1 means POC_1_0 here and TAXI_DRIVER for
     * userType.
     */
    public static int USER_TYPE_POC_1_0 = 1;
    public static int USER_TYPE_POC_1_5 = 2;
    public static int USER_TYPE_POC_2_0 = 3;
    public static int USER_TYPE_OMA = 4;
    public static int USER_TYPE_ANDROID = 5;
    public static int USER_TYPE_IOS = 6;

    private long id;
    private String msisdn;
    private String domain;
    private Date creationDate;
    private boolean deleted;
    /**
     * The default ip is not resolved, so inetAddress stays null until setIp succeeds.
     */
    private String ip = "0.0.0.1";
    private InetAddress inetAddress;
    private int port;
    private int groupPort;
    private int packCount;
    private int speechCount;
    private int type = USER_TYPE_POC_1_0;
    private String ipInClientRequest = "";
    private boolean connected;
    /**
     * The default is empty, so getNickNameInGroup returns the msisdn until a non-empty nickname is
     * set.
     */
    private String nickNameInGroup = "";
    private DatagramPacket packet = null;
    private double latitude;
    private double longitude;
    private String password;

    public static final int STATUS_ONLINE = 0;
    public static final int STATUS_OFFLINE = 1;

    private int status = STATUS_ONLINE;
    private String imageId;
    private int totalRate;
    private int rateCount;

    public static final int USER_TYPE_PASSENGER = 0;
    public static final int USER_TYPE_TAXI_DRIVER = 1;
    public static final int USER_TYPE_TAXI_CENTER = 2;

    /**
     * Separate from the type field: this one uses the passenger, driver and centre constants and
     * starts as passenger.
     */
    private int userType = USER_TYPE_PASSENGER;
    private String plate;
    public static final int TAXI_STATUS_AVAILABLE = 0;
    public static final int TAXI_STATUS_BUSY = 1;
    public static final int TAXI_STATUS_NEGOTIATING = 2;
    /**
     * Uses the TAXI_STATUS_ constants and starts as available, independent of the online/offline
     * status field.
     */
    private int taxiStatus = TAXI_STATUS_AVAILABLE;
    private String nameSurname;
    private double taxiRange;
    private double totalPaid;
    private int totalPaidRank;
    private int tripCount;
    private int initialKeyStatus = InitialKey.CREATED;
    private String activeGroupNameWithDomain;
    private Company company;
    private Balance balance;
    /**
     * Both balance flags start false and change only through their setters.
     */
    private boolean bannedBecauseOfBalance = false;
    private boolean warnedBecauseOfBalance = false;
    private TaxiPrice taxiPrice;
    private String carDesc;

    public static final int TAXI_TYPE_NORMAL = 0;
    public static final int TAXI_TYPE_PLATINIUM = 1;
    public static final int TAXI_TYPE_LUX = 2;
    public static final int TAXI_TYPE_ASTANA = 3;

    private int taxiType = TAXI_TYPE_NORMAL;
    private String recurringPaymentId;

    public User() {

    }

    public User(long id) {
        this.id = id;
    }

    /**
     * The wrap check runs before the increment, so the counter can return 65536. Example: at 65535
     * the call returns 65536, and the next call resets to 0 and returns 1, so after the first call
     * the returned values stay within 1 to 65536.
     */
    @Deprecated
    public int incrementPackCount() {
        if (packCount > 65535) {
            packCount = 0;
        }
        return ++packCount;
    }

    /**
     * Wraps the same way as incrementPackCount. From 65535 this call returns 65536, and the call
     * after that returns 1.
     */
    public int incrementSpeechCount() {
        if (speechCount > 65535) {
            speechCount = 0;
        }
        return ++speechCount;
    }

    /**
     * A null ip clears the ip field but leaves inetAddress as it was. A non-null ip is stored
     * before it is resolved, so if resolution fails, ip holds the new value while inetAddress
     * keeps the old one.
     */
    public void setIp(String ip) {
        if (ip == null) {
            this.ip = null;
        } else {
            this.ip = ip;
            try {
                // Resolving a host name rather than a literal address can block on a DNS lookup.
                this.inetAddress = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                //DO NOT LOG
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPackCount() {
        return packCount;
    }

    public void setPackCount(int packCount) {
        this.packCount = packCount;
    }

    public int getSpeechCount() {
        return speechCount;
    }

    public void setSpeechCount(int speechCount) {
        this.speechCount = speechCount;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getIpInClientRequest() {
        return ipInClientRequest;
    }

    public void setIpInClientRequest(String ipInClientRequest) {
        this.ipInClientRequest = ipInClientRequest;
    }

    public String getNickNameInGroup() {
        // Returns the msisdn whenever the nickname is null or empty, so callers never get an empty
        // nickname unless the msisdn itself is empty.
        return nickNameInGroup == null || nickNameInGroup.equals("") ? getMsisdn() : nickNameInGroup;
    }

    public void setNickNameInGroup(String nickNameInGroup) {
        // Null and empty values are ignored, so once a nickname is set this setter cannot clear
        // it.
        if (nickNameInGroup != null && !nickNameInGroup.equals("")) {
            this.nickNameInGroup = nickNameInGroup;
        }
    }

    public int getGroupPort() {
        return groupPort;
    }

    public void setGroupPort(int groupPort) {
        this.groupPort = groupPort;
    }

    /**
     * Copies only id, msisdn, ports, ip, nickname, domain, type, packet and userType; location,
     * taxi, balance and rating fields keep their defaults. The ip goes through setIp, so the copy
     * resolves its own address, while the packet reference is shared with this instance.
     */
    public User cloneNew() {
        User copyUser = new User();
        copyUser.setId(id);
        copyUser.setMsisdn(msisdn);
        copyUser.setGroupPort(groupPort);
        copyUser.setIp(ip);
        copyUser.setNickNameInGroup(nickNameInGroup);
        copyUser.setDomain(domain);
        copyUser.setType(type);
        copyUser.setPort(port);
        copyUser.setPacket(packet);
        copyUser.setUserType(userType);
        return copyUser;
    }

    /**
     * The output has the form "..." + id:msisdn:taxiStatus:taxiRange:companyId: + "...", with 0 in
     * place of the company id when there is no company. For example, id 7, msisdn 900, status 1,
     * range 2.5 and no company give "...7:900:1:2.5:0:...".
     */
    public String toStringTaxi() {
        StringBuilder sb = new StringBuilder();
        sb.append("...");
        sb.append(getId() + ":");
        sb.append(getMsisdn() + ":");
        sb.append(getTaxiStatus() + ":");
        sb.append(getTaxiRange() + ":");
        if (getCompany() != null)
            sb.append(getCompany().getId() + ":");
        else
            sb.append("0" + ":");
        sb.append("...");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Uses getNickNameInGroup, so the last part shows the msisdn when no nickname is set.
        StringBuilder sb = new StringBuilder();
        sb.append("...");
        sb.append(getId() + ":");
        sb.append(getMsisdn() + ":");
        sb.append(getIp() + ":");
        sb.append(getPort() + ":");
        sb.append(getDomain() + ":");
        sb.append(getUserType() + ":");
        sb.append(getNickNameInGroup());
        sb.append("...");
        return sb.toString();
    }

    public DatagramPacket getPacket() {
        return packet;
    }

    public void setPacket(DatagramPacket packet) {
        this.packet = packet;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public int getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(int totalRate) {
        this.totalRate = totalRate;
    }

    public int getRateCount() {
        return rateCount;
    }

    public void setRateCount(int rateCount) {
        this.rateCount = rateCount;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public int getTaxiStatus() {
        return taxiStatus;
    }

    public void setTaxiStatus(int taxiStatus) {
        this.taxiStatus = taxiStatus;
    }

    public String getNameSurname() {
        return nameSurname;
    }

    public void setNameSurname(String nameSurname) {
        this.nameSurname = nameSurname;
    }

    public double getTaxiRange() {
        return taxiRange;
    }

    public void setTaxiRange(double taxiRange) {
        this.taxiRange = taxiRange;
    }

    public double getTotalPaid() {
        return totalPaid;
    }

    public void setTotalPaid(double totalPaid) {
        this.totalPaid = totalPaid;
    }

    public int getTripCount() {
        return tripCount;
    }

    public void setTripCount(int tripCount) {
        this.tripCount = tripCount;
    }

    public int getTotalPaidRank() {
        return totalPaidRank;
    }

    public void setTotalPaidRank(int totalPaidRank) {
        this.totalPaidRank = totalPaidRank;
    }

    public int getInitialKeyStatus() {
        return initialKeyStatus;
    }

    public void setInitialKeyStatus(int initialKeyStatus) {
        this.initialKeyStatus = initialKeyStatus;
    }

    public String getActiveGroupNameWithDomain() {
        return activeGroupNameWithDomain;
    }

    public void setActiveGroupNameWithDomain(String activeGroupNameWithDomain) {
        this.activeGroupNameWithDomain = activeGroupNameWithDomain;
    }

    /**
     * Builds the key with Group.getGroupMemoryKey only when both parts are present; if either is
     * null, the active group is cleared.
     */
    public void setActiveGroupNameWithDomain(String domain, String groupName) {
        if (domain != null && groupName != null) {
            this.activeGroupNameWithDomain = Group.getGroupMemoryKey(domain, groupName);
        } else {
            this.activeGroupNameWithDomain = null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two users are equal when their msisdn values match, whatever their other fields. This
        // instance's msisdn is dereferenced, so it must be set before it is compared with another
        // User.
        return obj instanceof User && msisdn.equals(((User) obj).getMsisdn());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the msisdn, and gives 0 when it is unset.
        return msisdn == null ? 0 : msisdn.hashCode();
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Balance getBalance() {
        return balance;
    }

    public void setBalance(Balance balance) {
        this.balance = balance;
    }

    public boolean isBannedBecauseOfBalance() {
        return bannedBecauseOfBalance;
    }

    public void setBannedBecauseOfBalance(boolean bannedBecauseOfBalance) {
        this.bannedBecauseOfBalance = bannedBecauseOfBalance;
    }

    public boolean isWarnedBecauseOfBalance() {
        return warnedBecauseOfBalance;
    }

    public void setWarnedBecauseOfBalance(boolean warnedBecauseOfBalance) {
        this.warnedBecauseOfBalance = warnedBecauseOfBalance;
    }

    public TaxiPrice getTaxiPrice() {
        return taxiPrice;
    }

    public void setTaxiPrice(TaxiPrice taxiPrice) {
        this.taxiPrice = taxiPrice;
    }

    public String getCarDesc() {
        return carDesc;
    }

    public void setCarDesc(String carDesc) {
        this.carDesc = carDesc;
    }

    public int getTaxiType() {
        return taxiType;
    }

    public void setTaxiType(int taxiType) {
        this.taxiType = taxiType;
    }

    public String getRecurringPaymentId() {
        return recurringPaymentId;
    }

    public void setRecurringPaymentId(String recurringPaymentId) {
        this.recurringPaymentId = recurringPaymentId;
    }
}
