/*
 * Callback that DirectionsTask invokes with its parsed routes, possibly null.
 */
package com.lanveria.unity.directions;

import com.lanveria.unity.directions.model.Route;

import java.util.List;

public interface DirectionsCallback {
	void onDirectionsLoaded(List<Route> directionsRoutes);
}
