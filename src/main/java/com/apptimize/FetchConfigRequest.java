/*
 * Parses the answer's body into a JSON object through the connector; the query and the auth header
 * are passed on, with a null last argument.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class FetchConfigRequest extends Request<JSONObject> {
    FetchConfigRequest(ApiConnector connector, String apiQuery, String authHeader) {
        super(connector, "", "" + apiQuery, authHeader, null);
    }

    @Override
    JSONObject parse(InputStream stream) throws IOException {
        return connector.parseJson(stream);
    }
}
