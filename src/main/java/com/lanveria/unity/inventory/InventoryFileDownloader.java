/*
 * Downloads one inventory chunk URL into the inventory directory and reports success as a boolean,
 * keeping the last error message for the caller. Stream and finish callbacks do nothing, so the
 * only effect is the saved file and the failed flag set by onError.
 */
package com.lanveria.unity.inventory;

import android.content.Context;

import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.date.ElementSplitDownloader;

import java.io.File;
import java.io.InputStream;

public class InventoryFileDownloader extends ElementSplitDownloader {

    private boolean failed;
    private String errorMessage;

    @Override
    public void handleStream(InputStream is) {
        // do nothing
    }

    @Override
    public void onError(Exception e) {
        failed = true;
        errorMessage = e.getLocalizedMessage();
    }

    @Override
    public void onFinished() {
        // do nothing
    }

    public boolean downloadFile(Context context, String url, InventoryDownloader manager) {
        String[] parts = url.split("\\/");
        // The URL needs at least two slash-separated segments; ".../0003/download" is saved as
        // "0003.xml".
        String filename = parts[parts.length - 2] + ".xml";

        File downloaded = new File(AppStorage.getInventoryDir(), filename);

        failed = false;
        errorMessage = null;

        start(context, downloaded, url, null, -1, false);
        // failed is read right after start returns, so it reflects onError only if that was called
        // during start.
        return !failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
