package com.lanveria.unity.directions.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Represents the GDirection class. This class keeps track of all the legs for a
 * route between two points.
 * 
 */
public class Route {

	// Direction legs
	List<Leg> legs;

	/**
	 * Both bounds stay null until their setters are called.
	 */
	LatLng northeast;
	LatLng southwest;

	/**
	 * The legs list is stored as given. drawRoute and toString iterate it, so it must not be null.
	 */
	public Route(List<Leg> legs) {
		super();
		this.legs = legs;
	}

	public final List<Leg> getLegs() {
		return legs;
	}

	public final LatLng getNortheast() {
		return northeast;
	}

	public final LatLng getSouthwest() {
		return southwest;
	}

	public final void setNortheast(LatLng ne) {
		this.northeast = ne;
	}

	public final void setSouthwest(LatLng sw) {
		this.southwest = sw;
	}

	public final void setSummary(String summary) {
	}

	@Override
	public String toString() {
		String result = "GDirection\r\n";
		for (Leg leg : legs) {
			result =  result.concat(leg.toString() + "\r\n");
		}

		return result;

	}

}
