/*
 * Opens a connection for a URL string and sets each given request header on it before returning,
 * leaving the actual connect and the reading to the caller.
 */
package com.fenterio.chcp.main.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Opens connections to URLs.
 */
public class URLConnectionHelper {

    /**
     * Open the connection to the URL with every given request header set.
     * For HTTP, an error status makes getInputStream() throw.
     *
     * @param url            URL to connect to
     * @param requestHeaders request headers to send; may be null
     * @return the connection
     * @throws IOException when the connection can't be opened
     */
    public static URLConnection createConnectionToURL(final String url, final Map<String, String> requestHeaders) throws IOException {
        // openConnection does not connect yet, so headers can still be set; the URL's scheme
        // decides which connection class is returned.
        URLConnection connection = new URL(url).openConnection();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                // setRequestProperty replaces an earlier value of the same header name.
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return connection;
    }
}
