/*
 * Sends a progress-changed broadcast on the application's broadcast manager with a maximum, a
 * current value and a message resolved from a string resource id.
 */
package com.lanveria.unity.inventory;

import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.app.UnityApplication;

public class InventoryProgressBroadcaster {
	public static void broadcastProgress(Context context, int message, int max, int progress) {
		UnityApplication.getBroadcastManager().sendBroadcast(
				new Intent("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_PROGRESS_CHANGED")
					.putExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_MAX", max)
					.putExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_CURRENT", progress)
					.putExtra(Intent.EXTRA_TEXT, context.getString(message))
			);
	}
}
