/*
 * Holds one leg of a route: its ordered steps plus distance and duration, each as a number and as
 * display text, filled in through setters after construction.
 */
package com.lanveria.unity.directions.model;

import java.util.List;

public class Leg {

	int distanceValue;

	int durationValue;

	String distanceText;

	String durationText;

	/**
	 * Kept as passed in, not copied; getSteps returns this same list.
	 */
	List<Path> steps;

	public Leg(List<Path> steps) {
		super();
		this.steps = steps;
	}

	public final List<Path> getSteps() {
		return steps;
	}

	public final int getDurationValue() {
		return durationValue;
	}

	public final int getDistanceValue() {
		return distanceValue;
	}

	public final String getDistanceText() {
		return distanceText;
	}

	public final String getDurationText() {
		return durationText;
	}

	public final void setDurationValue(int durationValue) {
		this.durationValue = durationValue;
	}

	public final void setDistanceValue(int distanceValue) {
		this.distanceValue = distanceValue;
	}

	public final void setDistanceText(String distanceText) {
		this.distanceText = distanceText;
	}

	public final void setDurationText(String durationText) {
		this.durationText = durationText;
	}

	@Override
	public String toString() {
		String result = "GLegs\r\n";
		// Puts each step's text on its own line after a header; a null steps list throws here.
		for (Path path : steps) {
			result = result.concat(path.toString() + "\r\n");
		}

		return result;
	}

}
