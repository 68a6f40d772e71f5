/*
 * Wraps the default NFC adapter to read plain-text NDEF tags while an activity is in the
 * foreground. enableForeground routes matching tag intents back to the same activity. The activity
 * passes them to onIntent, which starts an NdefReadTask that hands the decoded text, or null, to
 * the callback. Android requires disableForeground before the activity leaves the foreground.
 */
package com.lanveria.unity.util.hardware.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;

public class NfcDispatcher {

	private NfcAdapter				adapter;

	private NfcReadCallback	callback;

	@TargetApi ( Build.VERSION_CODES.GINGERBREAD_MR1 )
	public NfcDispatcher(NfcReadCallback callback, Context context) {
		// Throws UnsupportedOperationException on old platforms or devices without an adapter, so
		// callers must handle it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) { throw new UnsupportedOperationException("NFC not available in API < 10"); }

		this.callback = callback;
		adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null) { throw new UnsupportedOperationException("NFC not available"); }
	}

	@TargetApi ( Build.VERSION_CODES.GINGERBREAD_MR1 )
	public void disableForeground(Activity activity) {
		adapter.disableForegroundDispatch(activity);
	}

	@TargetApi ( Build.VERSION_CODES.GINGERBREAD_MR1 )
	public void enableForeground(Activity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		// SINGLE_TOP delivers the tag to the running activity instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_MUTABLE lets the system add the tag extras to this intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

		IntentFilter[] intentFiltersArray = { new IntentFilter() };
		// The empty tech list means only the text/plain NDEF filter selects tags.
		String[][] techListsArray = new String[][] {};

		intentFiltersArray[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFiltersArray[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			intentFiltersArray[0].addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("Check your mime type.");
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techListsArray);
	}

	@TargetApi ( Build.VERSION_CODES.GINGERBREAD_MR1 )
	public void onIntent(Intent intent) {
		String action = intent.getAction();

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String type = intent.getType();
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			new NdefReadTask(callback).execute(tag);
		}
		else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();
			String searchedTech = Ndef.class.getName();
			for (String tech : techList) {
				if (searchedTech.equals(tech)) {
					new NdefReadTask(callback).execute(tag);
					break;
				}
			}
		}
	}

	/**
	 * Receives the text on the main thread after the background read, or null when no text record
	 * was read.
	 */
	public interface NfcReadCallback {
		public void onTextRead(String text);
	}
}
