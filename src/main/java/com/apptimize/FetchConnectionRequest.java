package com.apptimize;

import java.io.InputStream;
import java.net.HttpURLConnection;

/** Asks the web API and hands over the answering connection itself (see HttpCallback). */
final class FetchConnectionRequest extends Request<HttpURLConnection> {
    FetchConnectionRequest(ApiConnector connector, String apiQuery, String authHeader) {
        super(connector, "", "" + apiQuery, authHeader, null);
    }

    @Override
    HttpURLConnection parse(InputStream stream) {
        // the body is not read: the callback is given the connection
        return null;
    }
}
