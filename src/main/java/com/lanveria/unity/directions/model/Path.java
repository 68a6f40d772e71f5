/*
 * Holds the ordered coordinates of one route step, which route drawing and text dumps walk in
 * order.
 */
package com.lanveria.unity.directions.model;

import java.util.List;

public class Path {

	List<Coordinate> points;

	public Path(List<Coordinate> points) {
		this.points = points;
	}

	public final List<Coordinate> getPoints() {
		return points;
	}

	public final void setIndex(int index) {
	}

	public final void setLevel(int level) {
	}

	public final void setHtmlText(String htmlText) {
	}

	public final void setManeuver(String maneuver) {
	}

	@Override
	public String toString() {
		String result = "GPath\r\n";
		// Appends each point followed by a comma, so the text ends with a trailing comma.
		for (Coordinate c: this.getPoints()) {
			result = result.concat(c.toString());
			result += ",";
		}
		return result;
	}

}
