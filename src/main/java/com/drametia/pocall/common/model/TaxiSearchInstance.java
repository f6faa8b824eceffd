/*
 * Keeps the working state of one taxi search for a passenger. It stores a scheduler, a queue of
 * nearby taxi identifiers, the taxi currently being tried, a try counter, the transaction id, the
 * passenger's number, the start time and the communication request. The class has no logic of its
 * own: every member is a plain getter or setter, so callers decide how these fields change between
 * attempts.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;
import java.util.PriorityQueue;
import java.util.concurrent.ScheduledExecutorService;

public class TaxiSearchInstance implements Serializable {

    private static final long serialVersionUID = -9112484736927627467L;
    /**
     * Supplied from outside and stored by reference; this class never starts or stops it.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Holds String entries; the poll order comes from the comparator the supplied queue was built
     * with, or from natural String order if it has none.
     */
    private PriorityQueue<String> nearTaxis;
    private String currentTaxi;
    /**
     * Starts at 0 and changes only through setTryCount.
     */
    private int tryCount;
    private String transactionId;
    private String passengerMsisdn;
    /**
     * Starts at 0 until set; the unit is whatever the caller stores.
     */
    private long initialTimestamp;
    private CommunicationRequest communicationRequest;

    public CommunicationRequest getCommunicationRequest() {
        return communicationRequest;
    }

    public void setCommunicationRequest(CommunicationRequest communicationRequest) {
        this.communicationRequest = communicationRequest;
    }

    public long getInitialTimestamp() {
        return initialTimestamp;
    }

    public void setInitialTimestamp(long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getPassengerMsisdn() {
        return passengerMsisdn;
    }

    public void setPassengerMsisdn(String passengerMsisdn) {
        this.passengerMsisdn = passengerMsisdn;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public void setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public PriorityQueue<String> getNearTaxis() {
        return nearTaxis;
    }

    public void setNearTaxis(PriorityQueue<String> nearTaxis) {
        this.nearTaxis = nearTaxis;
    }

    public String getCurrentTaxi() {
        return currentTaxi;
    }

    public void setCurrentTaxi(String currentTaxi) {
        this.currentTaxi = currentTaxi;
    }

}
