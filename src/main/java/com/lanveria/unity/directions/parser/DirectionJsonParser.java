package com.lanveria.unity.directions.parser;

import com.google.android.gms.maps.model.LatLng;
import com.lanveria.unity.directions.model.Coordinate;
import com.lanveria.unity.directions.model.Leg;
import com.lanveria.unity.directions.model.Path;
import com.lanveria.unity.directions.model.Route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a Google Directions API JSON response into routes, their legs and the steps of each
 * leg. Each step's points come from its encoded polyline.
 */
public class DirectionJsonParser {

	/**
	 * Returns one Route per entry of "routes", in the order given; an empty list when there are
	 * none (for example a status other than OK).
	 */
	public List<Route> parse(JSONObject json) throws JSONException {
		List<Route> routes = new ArrayList<Route>();
		JSONArray jsonRoutes = json.optJSONArray("routes");
		if (jsonRoutes == null) {
			return routes;
		}

		for (int r = 0; r < jsonRoutes.length(); r++) {
			JSONObject jsonRoute = jsonRoutes.getJSONObject(r);
			List<Leg> legs = new ArrayList<Leg>();
			JSONArray jsonLegs = jsonRoute.getJSONArray("legs");

			for (int l = 0; l < jsonLegs.length(); l++) {
				JSONObject jsonLeg = jsonLegs.getJSONObject(l);
				List<Path> steps = new ArrayList<Path>();
				JSONArray jsonSteps = jsonLeg.getJSONArray("steps");

				for (int s = 0; s < jsonSteps.length(); s++) {
					JSONObject jsonStep = jsonSteps.getJSONObject(s);
					Path path = new Path(decodePolyline(jsonStep.getJSONObject("polyline").getString("points")));
					path.setIndex(s);
					path.setHtmlText(jsonStep.optString("html_instructions", null));
					path.setManeuver(jsonStep.optString("maneuver", null));
					steps.add(path);
				}

				Leg leg = new Leg(steps);
				JSONObject distance = jsonLeg.optJSONObject("distance");
				if (distance != null) {
					leg.setDistanceValue(distance.optInt("value"));
					leg.setDistanceText(distance.optString("text", null));
				}
				JSONObject duration = jsonLeg.optJSONObject("duration");
				if (duration != null) {
					leg.setDurationValue(duration.optInt("value"));
					leg.setDurationText(duration.optString("text", null));
				}
				legs.add(leg);
			}

			Route route = new Route(legs);
			JSONObject bounds = jsonRoute.optJSONObject("bounds");
			if (bounds != null) {
				route.setNortheast(toLatLng(bounds.getJSONObject("northeast")));
				route.setSouthwest(toLatLng(bounds.getJSONObject("southwest")));
			}
			route.setSummary(jsonRoute.optString("summary", null));
			routes.add(route);
		}

		return routes;
	}

	private LatLng toLatLng(JSONObject location) throws JSONException {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	/**
	 * Decodes an encoded polyline: each value is a zigzag-encoded delta in 1e-5 degrees, written
	 * as 5-bit chunks offset by 63, latitude before longitude.
	 */
	private List<Coordinate> decodePolyline(String encoded) {
		List<Coordinate> points = new ArrayList<Coordinate>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < encoded.length()) {
			int shift = 0;
			int result = 0;
			int b;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

			points.add(new Coordinate(lat / 1e5, lng / 1e5));
		}

		return points;
	}
}
