/*
 * Callback that receives a Route once it has been calculated.
 */
package com.drametia.taxibu.common.map;

import com.drametia.pocall.common.model.Route;

public interface RouteCalculatedListener {
	public void routeCalculated(Route route);
}
