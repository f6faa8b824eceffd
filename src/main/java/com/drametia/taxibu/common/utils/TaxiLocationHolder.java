/*
 * A started and bound Android service that runs a taxi meter: in distance mode it samples the last
 * known location every five seconds, and in stand-by mode it counts waiting seconds on the same
 * period. Each tick recomputes the total distance from the stored points and, when the current
 * user has a TaxiPrice, the distance, duration and total prices that callers read through the
 * getters. Points are saved to ApplicationGlobalData as they are added and cleared, and stand-by
 * seconds on every duration tick and on clear. onStartCommand loads both back and resumes distance
 * sampling when saved points exist. The schedulers, the point list and the instance reference are
 * static, so they outlive any one service object.
 */
package com.drametia.taxibu.common.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drametia.pocall.common.model.DrametiaLocation;
import com.drametia.pocall.common.model.TaxiPrice;
import com.drametia.pocall.common.model.TaxiPriceModelInterval;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaxiLocationHolder extends Service {
    /**
     * Returned from onBind, so a bound client can reach this service object directly through
     * getService.
     */
    public class MyBinder extends Binder {
        public TaxiLocationHolder getService() {
            return TaxiLocationHolder.this;
        }
    }

    /**
     * Non-null only while the matching loop is scheduled; the start methods check for null to
     * avoid scheduling twice, and the stop methods set it back to null after shutdownNow.
     */
    private static ScheduledExecutorService locationScheduler;
    private static ScheduledExecutorService durationScheduler;

    /**
     * Samples in the order taken; each consecutive pair is one segment of the trip.
     * getLocationList reads it without an instance.
     */
    private static List<DrametiaLocation> locationList = new ArrayList<DrametiaLocation>(0);
    /**
     * Waiting time in whole seconds, grown by the duration loop and priced per minute.
     */
    private int standByDuration = 0;
    private double totalPrice;
    private double durationPrice;
    private double distancePrice;
    /**
     * The valid segment lengths summed and multiplied by 1000; calculatePrice divides by 1000
     * again to apply per-kilometre rates.
     */
    private double totalDistance;
    /**
     * Time stamp in milliseconds up to which waiting seconds have already been added.
     */
    private long lastDuration = 0;
    /**
     * Set only in onStartCommand, so getInstance returns null if the service was bound but never
     * started.
     */
    private static TaxiLocationHolder me = null;
    private static String TAG = "TaxiLocationHolder";

    private final IBinder mBinder = new MyBinder();

    public static TaxiLocationHolder getInstance(){
        return me;
    }

    /**
     * Each sample rewrites the whole list to storage, so a restart can resume from the latest
     * point.
     */
    private void addLocation(DrametiaLocation location) {
        if ( locationList == null )
            locationList = new ArrayList<DrametiaLocation>(0);
        locationList.add(location);
        saveLocationListToDatabase();
    }

    /**
     * Persists the empty state, but the cached price and distance fields keep their values until
     * the next tick recomputes them.
     */
    public void clearData() {
        clearLocationList();
        clearStandbyDuration();
    }

    private void clearStandbyDuration() {
        standByDuration = 0;
        saveStandByDurationToDatabase();
    }

    /**
     * Like addLocation, this writes the list to storage, so a restart does not bring the cleared
     * trip back.
     */
    private void clearLocationList() {
        if ( locationList != null )
            locationList.clear();
        else
            locationList = new ArrayList<DrametiaLocation>();
        saveLocationListToDatabase();
    }
    /**
     * The first run happens at once, then every 5 s at a fixed rate; a call while the loop is
     * scheduled changes nothing.
     */
    private void startLocationHolding() {
        if ( locationScheduler == null ) {
            locationScheduler = Executors.newSingleThreadScheduledExecutor();
            locationScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Context applicationContext = getApplicationContext();
                        // If the application is not ApplicationGlobalData this cast throws, the
                        // catch below logs it, and the tick is skipped.
                        ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
                        TaxiLocationListener locationListener = TaxiLocationListener.getInstance(applicationContext);
                        Location lastLocation = locationListener.getLastLocation();
                        // Without a known fix no point is added, so the list can hold fewer points
                        // than there were ticks.
                        if ( lastLocation != null ) {
                            DrametiaLocation location = new DrametiaLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                            addLocation(location);
                            totalDistance = calculateTotalDistance();
                            TaxiPrice taxiPrice = globalData.getCurrentUser().getTaxiPrice();
                            // Without a price model the three price fields keep their earlier
                            // values; only the distance is refreshed.
                            if ( taxiPrice != null ) {
                                distancePrice = calculatePrice(totalDistance, taxiPrice);
                                distancePrice = TaxiUtils.formatNumber(distancePrice);
                                // Waiting seconds counted earlier in stand-by mode are priced here
                                // too, so they stay in the total while driving.
                                durationPrice = calculatePriceForDuration(standByDuration, taxiPrice);
                                durationPrice = TaxiUtils.formatNumber(durationPrice);
                                totalPrice = distancePrice + durationPrice;
                                totalPrice = TaxiUtils.formatNumber(totalPrice);
                            }
                            Log.v(TAG, "Price: "+totalPrice+"   distance: "+totalDistance);

                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }, 0, 5, TimeUnit.SECONDS);
        }
    }

    private void stopLocationHolding() {
        if (locationScheduler != null) {
            locationScheduler.shutdownNow();
            locationScheduler = null;
        }

    }

    /**
     * The two modes exclude each other: each one stops the other's loop, so at most one of them
     * runs through these calls.
     */
    public void startStandByMode() {
        stopLocationHolding();
        startDurationCounting();
    }

    public void startDistanceMode() {
        startLocationHolding();
        stopDurationCounting();
    }

    public void stopDataCollection() {
        stopLocationHolding();
        stopDurationCounting();
    }

    private void startDurationCounting() {
        // Reset on every call, even when the loop is already scheduled, so waiting time counts
        // from this call onward.
        lastDuration = System.currentTimeMillis();
        if ( durationScheduler == null ) {
            durationScheduler = Executors.newSingleThreadScheduledExecutor();
            durationScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        long currentTime = System.currentTimeMillis();
                        // Only whole seconds are added, and lastDuration advances by those alone,
                        // so the part of a second left over is counted on a later tick.
                        int seconds = (int) ((currentTime - lastDuration) / 1000);
                        standByDuration = standByDuration + seconds;
                        saveStandByDurationToDatabase();
                        // For example, 5.7 s after lastDuration gives seconds = 5; standByDuration
                        // grows by 5 and lastDuration moves by 5000 ms.
                        lastDuration = lastDuration + seconds * 1000L;
                        // No points are sampled in this mode, but the distance is still recomputed
                        // so the distance price stays part of the total.
                        totalDistance = calculateTotalDistance();
                        final Context applicationContext = getApplicationContext();
                        ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
                        TaxiPrice taxiPrice = globalData.getCurrentUser().getTaxiPrice();
                        if ( taxiPrice != null ) {
                            distancePrice = calculatePrice(totalDistance, taxiPrice);
                            distancePrice = TaxiUtils.formatNumber(distancePrice);
                            durationPrice = calculatePriceForDuration(standByDuration, taxiPrice);
                            durationPrice = TaxiUtils.formatNumber(durationPrice);
                            totalPrice = distancePrice + durationPrice;
                            totalPrice = TaxiUtils.formatNumber(totalPrice);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }, 0, 5, TimeUnit.SECONDS);
        }
    }

    private void stopDurationCounting() {
        if (durationScheduler != null) {
            durationScheduler.shutdownNow();
            durationScheduler = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        me = this;
        loadLocationListFromDatabase();
        loadStandByDurationFromDatabase();
        // A non-empty saved list means a trip was under way, so distance sampling restarts;
        // stand-by counting is not restarted, only its seconds are reloaded.
        if ( locationList != null && locationList.size() > 0 ) {
            startLocationHolding();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Binding neither loads saved data nor starts a loop; only onStartCommand does that.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Only stops the loops; the points and seconds stay in storage for the next start.
        stopMe();
    }

    public void stopMe() {
        Log.d(TAG, "stopMe");
        stopDataCollection();
    }

    /**
     * Adds the distance from each point to the next, skipping any segment that fails
     * isDistanceValid, and returns 0 for fewer than two points. Example: segments of 0.1, 0.5 and
     * 0.2 keep 0.1 and 0.2, since 0.5 is not below MAX_TAXI_METER_DELTA (0.3), and return 0.3 ×
     * 1000 = 300.
     */
    private double calculateTotalDistance() {
        double distance = 0;
        if ( locationList != null && locationList.size() > 1 ) {
            for ( int i = 0; i < locationList.size() - 1; i++ ) {
                DrametiaLocation location1 = locationList.get(i);
                DrametiaLocation location2 = locationList.get(i+1);
                double distanceBetween = TaxiUtils.distance(location2.getLatitude(), location2.getLongitude(), location1.getLatitude(), location1.getLongitude());
                if ( isDistanceValid(distanceBetween) )
                    distance += distanceBetween;
            }
        }
        return distance * 1000;
    }

    /**
     * Rejects NaN, infinite values and jumps of at least MAX_TAXI_METER_DELTA between consecutive
     * samples; a segment of exactly that size is rejected too.
     */
    private static boolean isDistanceValid(double d) {
        return !(Double.isNaN(d) || Double.isInfinite(d)) && d < POCConstants.MAX_TAXI_METER_DELTA;
    }

    private void saveLocationListToDatabase() {
        Context applicationContext = getApplicationContext();
        // Nothing is saved outside an ApplicationGlobalData context. An empty list is stored as
        // null, which load treats as no saved trip.
        if ( applicationContext instanceof ApplicationGlobalData ) {
            ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
            if ( locationList == null || locationList.size() == 0 )
                globalData.setLocationListString(null);
            else {
                Gson gson = new Gson();
                // The TypeToken carries the element type, so Gson reads the JSON back as
                // DrametiaLocation objects.
                Type fooType = new TypeToken<ArrayList<DrametiaLocation>>() {
                }.getType();
                String locationListString = gson.toJson(locationList, fooType);
                globalData.setLocationListString(locationListString);
            }
        }
    }

    public void loadLocationListFromDatabase() {
        Context applicationContext = getApplicationContext();
        if ( applicationContext instanceof ApplicationGlobalData ) {
            ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
            String locationListString = globalData.getLocationListString();
            if ( locationListString != null){
                Gson gson = new Gson();
                Type fooType = new TypeToken<ArrayList<DrametiaLocation>>() {
                }.getType();
                // The in-memory list is replaced and the stored string cleared, so a second load
                // without a save in between leaves the list as it is.
                locationList = gson.fromJson(locationListString, fooType);
                globalData.setLocationListString(null);
            }
        }
    }

    private void saveStandByDurationToDatabase() {
        Context applicationContext = getApplicationContext();
        if ( applicationContext instanceof ApplicationGlobalData ) {
            ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
            globalData.setStandByDuration(standByDuration);
        }
    }

    public void loadStandByDurationFromDatabase() {
        Context applicationContext = getApplicationContext();
        if ( applicationContext instanceof ApplicationGlobalData ) {
            ApplicationGlobalData globalData = (ApplicationGlobalData) applicationContext;
            standByDuration = globalData.getStandByDuration();
        }
    }

    private static double calculatePriceForDuration(double standbyDuration, TaxiPrice taxiPrice) {
        // Seconds become fractional minutes in double arithmetic: 90 s at a minute price of 2
        // gives 1.5 × 2 = 3.
        return (standbyDuration / 60) * taxiPrice.getMinutePrice();

    }

    /**
     * Starts from the minimum price, sorts the intervals by minimum distance, prices the part of
     * the distance inside each matching interval, then charges every interval before the last
     * match over its whole span. Example: minimum 5, intervals [0, 2000) at 2 and [2000, 0) at 1,
     * distance 3500: only the second matches, adding 1.5 × 1; the first adds 2 × 2, giving 5 + 1.5
     * + 4 = 10.5. With no match the result is the minimum price.
     */
    private static double calculatePrice(double distance, TaxiPrice taxiPriceModel) {
        double price = taxiPriceModel.getMinimumPrice();
        List<TaxiPriceModelInterval> intervalList = taxiPriceModel.getIntervalList();
        int i = 0;
        Comparator<TaxiPriceModelInterval> comparator = new Comparator<TaxiPriceModelInterval>() {
            @Override
            public int compare(TaxiPriceModelInterval o1, TaxiPriceModelInterval o2) {
                return o1.getMinimumDistance() < o2.getMinimumDistance() ? -1 : 1;
            }
        };
        Collections.sort(intervalList, comparator);

        // price the part inside the matching interval, then add all earlier intervals in full
        int usedItemCount = 0;
        for (i = 0; i < intervalList.size(); i++) {
            TaxiPriceModelInterval targetInterval = intervalList.get(i);
            // A limit of 0 leaves that side open, so a maximum of 0 matches every distance from
            // the interval's minimum upward.
            if ((distance >= targetInterval.getMinimumDistance() || targetInterval.getMinimumDistance() == 0)
                    && (distance < targetInterval.getMaximumDistance() || targetInterval.getMaximumDistance() == 0)) {
                double priceMultiplier = targetInterval.getPricePerKilometer();
                usedItemCount = i;
                price = price + ((distance - targetInterval.getMinimumDistance()) / 1000) * priceMultiplier;
            }

        }
        // usedItemCount is the index of the last matching interval, so every interval sorted
        // before it counts in full.
        for (i = 0; i < usedItemCount; i++) {
            TaxiPriceModelInterval targetInterval = intervalList.get(i);
            double priceMultiplier = targetInterval.getPricePerKilometer();
            price = price + ((targetInterval.getMaximumDistance() - targetInterval.getMinimumDistance()) / 1000) * priceMultiplier;
        }
        return price;
    }


    /**
     * These fields change only on loop ticks, so a value set through a setter lasts until the next
     * tick with a price model overwrites it.
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getDurationPrice() {
        return durationPrice;
    }

    public void setDurationPrice(double durationPrice) {
        this.durationPrice = durationPrice;
    }

    public double getDistancePrice() {
        return distancePrice;
    }

    public void setDistancePrice(double distancePrice) {
        this.distancePrice = distancePrice;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getStandByDuration() {
        return standByDuration;
    }

    /**
     * Unlike the duration loop, this does not write the value to storage; the next tick or clear
     * does.
     */
    public void setStandByDuration(int standByDuration) {
        this.standByDuration = standByDuration;
    }

    /**
     * Returns the static list itself, so callers see samples as the loop adds them.
     */
    public static List<DrametiaLocation> getLocationList() {
        return locationList;
    }

}
