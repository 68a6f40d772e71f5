package com.lanveria.unity.location;

import android.location.Location;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a location sample is usable. A new filter starts with no counted readings.
 */
public class LocationFilter {

	private int minReadings;
	private int maxAccuracy;
	private int readingCount;
	private int maxSpeed;
	private int maxAgeMillis;
	private Logger logger;

	public LocationFilter(int minReadings, int maxAccuracy, int maxSpeed, int maxAgeMillis) {
		this.minReadings = minReadings;
		this.maxAccuracy = maxAccuracy;
		this.maxSpeed = maxSpeed;
		this.maxAgeMillis = maxAgeMillis;

		logger = LoggerFactory.getLogger(LocationFilter.class);
	}

	/**
	 * The order matters: readingCount only grows once accuracy, speed, coordinates and age have
	 * all passed.
	 */
	private boolean check(Location newSample, boolean ignoreReadings) {
		if (newSample.getAccuracy() > maxAccuracy) {
			logger.debug("Accuracy Failed: {} was > {}", newSample.getAccuracy(), maxAccuracy);
			return false;
		}

		if (newSample.getSpeed() > maxSpeed) {
			logger.debug("Speed Failed: {} was > {}", newSample.getSpeed(), maxSpeed);
			return false;
		}

		// Any sample with a latitude or a longitude of exactly 0 is rejected.
		if (newSample.getLatitude() == 0 || newSample.getLongitude() == 0) {
			logger.debug("Invalid Coordinate Failed");

			return false;
		}

		// The absolute difference means timestamps in the future are also limited by maxAgeMillis.
		long diff = Math.abs(System.currentTimeMillis() - newSample.getTime());

		if (diff > maxAgeMillis) {
			logger.debug("Age Failed: Time was {} and Difference {} was > {}", newSample.getTime(), diff, maxAgeMillis);
			return false;
		}

		// The count is never reset, so after minReadings passing samples every later passing
		// sample is accepted. With a minimum of 3, the third passing sample is the first one
		// accepted.
		++readingCount;

		if (!ignoreReadings && readingCount < minReadings) {
			logger.debug("Minimum Readings Failed: {} was < {}", readingCount, minReadings);
			return false;
		}

		return true;
	}

	/**
	 * Returns true if the sample passes all checks and the minimum number of
	 * readings has been reached. Every sample that passes the age check is counted.
	 */
	public boolean accept(Location newSample) {
		return check(newSample, false);
	}

	/**
	 * Returns true if the sample passes all checks, without requiring the minimum
	 * number of readings. A sample that passes the age check is still counted.
	 */
	public boolean acceptImmediately(Location newSample) {
		return check(newSample, true);
	}

}
