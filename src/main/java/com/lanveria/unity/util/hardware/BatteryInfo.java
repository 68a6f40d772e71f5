package com.lanveria.unity.util.hardware;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryInfo {

	private static Intent getBatteryStatus(Context context) {
		// A null receiver returns the last sticky battery broadcast without registering anything.
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/** The battery level as reported, from 0 to the battery scale; -1 when unknown */
	public static int getBatteryLevel(Context context) {
		Intent status = getBatteryStatus(context);
		if (status == null) return -1;
		return status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	/** The battery level in percent of the battery scale; -1 when unknown */
	public static int getBatteryPercentage(Context context) {
		Intent status = getBatteryStatus(context);
		if (status == null) return -1;
		int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) return -1;
		return level * 100 / scale;
	}
}
