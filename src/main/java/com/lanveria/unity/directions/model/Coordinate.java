/*
 * Holds one latitude/longitude pair and builds its map LatLng lazily.
 */
package com.lanveria.unity.directions.model;

import com.google.android.gms.maps.model.LatLng;

public class Coordinate {

	private LatLng latLng = null;
	
	double latitude;
	double longitude;

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LatLng getLatLng() {
		// Created on first call and cached, so later changes to the fields are not reflected.
		if (latLng == null) {
			latLng = new LatLng(latitude, longitude);
		}
		
		return latLng;
	}

	@Override
	public String toString() {
		return "[" + latitude + "," + longitude + "]";
	}

}
