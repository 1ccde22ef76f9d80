/*
 * Static slot through which one part of the app hands an already open progress dialog to the
 * download code; it is shared by the whole process, so it stays set until null is stored.
 */
package com.fenterio.chcp.main.updater;

import com.fenterio.chcp.main.network.DownloadProgressDialog;

/**
 * Holds the download progress dialog that the app's updater opened, so that the download reuses it.
 */
public class ActivityManager {

    private static DownloadProgressDialog progressDialog;

    /**
     * @return the dialog handed over with setProgressDialog, or null when none was
     */
    public static DownloadProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * @param dialog the already open dialog that the next download is to reuse
     */
    public static void setProgressDialog(final DownloadProgressDialog dialog) {
        // Passing null clears the slot, as the tests do after each run.
        progressDialog = dialog;
    }
}
