/*
 * Buffers accelerometer readings and classifies each one against the previous reading on a worker
 * thread. onSensorChanged appends copies to pending under lock, and the worker drains the list
 * every 250 ms. It calls onStill when all three axes changed by at most threshold, otherwise
 * onMotion. start creates the pending list and registers for sensor events, and stop unregisters
 * and ends the worker.
 */
package com.lanveria.unity.util.hardware.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class MotionSampler implements SensorEventListener {

	public class SensorSample {
		public long timestamp;

		public float[] values;
	}

	public interface SampleListener {
		/** Motion occurred */
		public void onMotion(SensorSample sample);

		/** No motion occurred */
		public void onStill(SensorSample sample);
	}

	/** Previous sample */
	private SensorSample lastSample;

	/** Thread that dispatches pending samples */
	private Thread worker;

	/** Pending sensor samples */
	private ArrayList<SensorSample> pending;

	/**
	 * Guards pending between the sensor callback and the worker thread.
	 */
	private Object lock = new Object();

	/**
	 * Cleared by stop on another thread and read by the worker loop on each pass.
	 */
	private volatile boolean running;

	/** Sensor manager */
	private SensorManager sensorManager;

	/** Start sampling */
	public synchronized void start(Context context, final double threshold, final SampleListener listener) {
		stop();

		if (listener == null) { return; }

		worker = new Thread("ManDownSensorThread") {

			@Override
			public void run() {
				while (running) {
					// Copying lets listener calls run without holding lock, so sensor events keep
					// queuing meanwhile.
					ArrayList<SensorSample> copy = new ArrayList<SensorSample>();

					synchronized (lock) {
						copy.addAll(pending);
						pending.clear();
					}

					for (SensorSample sample : copy) {

						// The first sample after start has no reference, so it counts as motion.
						if ((lastSample != null)) {

							if (Math.abs(sample.values[0] - lastSample.values[0]) <= threshold
							        & Math.abs(sample.values[1] - lastSample.values[1]) <= threshold
							        & Math.abs(sample.values[2] - lastSample.values[2]) <= threshold) {

								listener.onStill(sample);
							}
							else {
								listener.onMotion(sample);
							}
						}
						else {
							listener.onMotion(sample);
						}
						// Each sample is compared only with the one before, so with threshold 0.5
						// a steady drift of 0.3 per sample always counts as still.
						lastSample = sample;
					}
					try {
						Thread.sleep(250);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		};

		lastSample = null;
		pending = new ArrayList<SensorSample>();

		// A threshold of Double.MAX_VALUE leaves the worker unstarted and the sensor unregistered,
		// so no callbacks occur.
		if (threshold == Double.MAX_VALUE) { return; }

		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}

		running = true;
		worker.start();

		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	/** Stop sampling */
	public synchronized void stop() {

		// Stop buffering sensor events.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		sensorManager = null;

		running = false;

		if (worker != null) {

			try {
				// Waits up to 1.5 s for the loop to see running false; the loop sleeps 250 ms
				// between passes.
				worker.join(1500);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (worker.isAlive()) {
				worker.interrupt();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (lock) {
			SensorSample sample = new SensorSample();
			sample.values = event.values.clone();
			sample.timestamp = event.timestamp;
			// Uses System.nanoTime so MotionDetector can compare timestamps with its own nanoTime
			// values.
			sample.timestamp = System.nanoTime();
			pending.add(sample);
		}
	}

}
