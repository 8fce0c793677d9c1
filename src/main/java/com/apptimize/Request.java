/*
 * Holds one call's fixed inputs. Subclasses supply parse, which turns the response stream into T
 * and may throw IOException when reading fails.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One call of the web API: where it goes, how it is labelled in the log, its optional authorization and body, and
 * how its answer is read.
 */
abstract class Request<T> {
    final ApiConnector connector;
    final String label;
    final String url;
    final String authHeader;
    final String body;

    Request(ApiConnector connector, String label, String url, String authHeader, String body) {
        this.connector = connector;
        this.label = label;
        this.url = url;
        this.authHeader = authHeader;
        this.body = body;
    }

    /**
     * Receives the raw response stream; whether it gets closed is left to the subclass.
     */
    abstract T parse(InputStream stream) throws IOException;
}
