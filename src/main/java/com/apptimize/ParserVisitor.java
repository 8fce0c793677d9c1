/*
 * Turns a bundle into JSON and hands it to the ExperimentParser. A JSONException is logged as a
 * warning and reported as false instead of being thrown.
 */
package com.apptimize;

import org.json.JSONException;

final class ParserVisitor {
    private final ExperimentParser parser;

    ParserVisitor(ExperimentParser parser) {
        this.parser = parser;
    }

    /**
     * @return false if the bundle could not be read
     */
    boolean visit(EventBundle bundle) {
        try {
            parser.parse(bundle.toJson());
            return true;
        } catch (JSONException e) {
            Logger.warning(SettingsManager.logTag, e.getMessage(), e);
            return false;
        }
    }
}
