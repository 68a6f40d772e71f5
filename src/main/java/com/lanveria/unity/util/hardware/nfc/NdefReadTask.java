package com.lanveria.unity.util.hardware.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;

import com.lanveria.unity.util.hardware.nfc.NfcDispatcher.NfcReadCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Background task for reading the data. Do not block the UI thread while
 * reading.
 * 
 */
public class NdefReadTask extends AsyncTask<Tag, Void, String> {
	private NfcReadCallback callback;

	public NdefReadTask(NfcReadCallback callback) {
		this.callback = callback;
	}

	/**
	 * Decodes an NFC Forum Text record: bit 7 of the status byte selects the encoding, the low
	 * bits give the language code length.
	 */
	private String decodeText(NdefRecord ndefRecord) throws UnsupportedEncodingException {

		byte[] payload = ndefRecord.getPayload();
		// Text encoding
		String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
		// Length of the language code
		int languageCodeLength = payload[0] & 0x3F;

		// Text starts after the status byte and the language code, e.g. a 10-byte payload with
		// status 0x02 decodes bytes 3..9 (7 bytes).
		return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
	}

	@Override
	protected String doInBackground(Tag... params) {
		Tag tag = params[0];

		Ndef ndef = Ndef.get(tag);
		if (ndef == null) {
			// NDEF is not supported by this Tag.
			return null;
		}

		// Uses the message cached at discovery, so no tag I/O happens here.
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();
		if (ndefMessage == null) {
			// Tag holds no NDEF message.
			return null;
		}

		NdefRecord[] records = ndefMessage.getRecords();

		// The first decodable Text record wins; one with an unsupported encoding falls through to
		// the next record.
		for (NdefRecord ndefRecord : records) {
			if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
				try {

					return decodeText(ndefRecord);
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread; the callback receives null when no Text record could be read.
		callback.onTextRead(result);

	}
}
