/*
 * Listener used by both test classes that turns each callback into one line, such as progress with
 * its percent and text, complete, failed with its text, or retry, so a test can compare the whole
 * call order.
 */
package com.fenterio.chcp.main.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the calls of either listener, one line each. */
class Events implements FileDownloader.DownloadProgressListener, DownloadProgressDialog.DownloadProgressListener {

    /**
     * Copy-on-write because callbacks can arrive on the download thread while the test thread
     * reads the list.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    public void onProgressChanged(int percent, String message) {
        lines.add("progress " + percent + " " + message);
    }

    @Override
    public void onDownloadComplete() {
        lines.add("complete");
    }

    @Override
    public void onDownloadFailed(String error) {
        lines.add("failed " + error);
    }

    @Override
    public void onRetry() {
        lines.add("retry");
    }
}
