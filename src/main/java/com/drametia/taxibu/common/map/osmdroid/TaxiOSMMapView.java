/*
 * A MapView subclass whose only addition is the context-and-attributes constructor used when
 * inflating it from layout XML.
 */
package com.drametia.taxibu.common.map.osmdroid;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

public class TaxiOSMMapView extends MapView {

    public TaxiOSMMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
