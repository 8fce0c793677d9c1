/*
 * Gives only the top-level keys of the answer; nested objects are not walked.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** Fetches a JSON object and gives the set of its keys. */
final class GetKeysRequest extends Request<Set<String>> {
    GetKeysRequest(ApiConnector connector, String apiQuery) {
        super(connector, "", "" + apiQuery, null, null);
    }

    @Override
    Set<String> parse(InputStream stream) throws IOException {
        final JSONObject json = connector.parseJson(stream);
        // A null JSON result gives null rather than an empty set, so callers must check for it.
        if (json == null) {
            return null;
        }
        final Set<String> keys = new HashSet<>();
        final Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
}
