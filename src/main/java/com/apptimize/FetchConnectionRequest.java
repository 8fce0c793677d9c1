/*
 * Its parse always returns null, so a sender must take the answer from the HttpURLConnection given
 * to the callback, never from the parsed value; the query rides as the last constructor argument.
 */
package com.apptimize;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Posts the query as its body to the web API's address (a hidden string, blank here) and hands over the answering
 * connection itself (see HttpCallback).
 */
final class FetchConnectionRequest extends Request<HttpURLConnection> {
    FetchConnectionRequest(ApiConnector connector, String apiQuery, String authHeader) {
        super(connector, "", "", authHeader, apiQuery);
    }

    @Override
    HttpURLConnection parse(InputStream stream) {
        // the body is not read: the callback is given the connection
        return null;
    }
}
