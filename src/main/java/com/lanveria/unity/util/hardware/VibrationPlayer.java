package com.lanveria.unity.util.hardware;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays vibration patterns on the device vibrator. A pattern alternates off and on durations in
 * milliseconds, starting with an off period, as Vibrator takes them.
 */
public class VibrationPlayer {

	private Logger logger;

	private Vibrator vibrator;

	public VibrationPlayer(Context context) {
		this.logger = LoggerFactory.getLogger(VibrationPlayer.class);
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Starts the pattern, replacing any pattern that is playing. The pattern repeats from index
	 * repeatIndex until stop is called; -1 plays it once.
	 */
	public void playPattern(long[] pattern, int repeatIndex) {
		if (vibrator == null || !vibrator.hasVibrator()) {
			logger.debug("No vibrator, pattern not played");
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeatIndex));
		}
		else {
			vibrator.vibrate(pattern, repeatIndex);
		}
	}

	/** Stops the pattern that is playing, if any */
	public void stop() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
}
