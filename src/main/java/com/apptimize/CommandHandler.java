/*
 * Callback set for the server channel. A message for which takeImage returns false is a command,
 * and each other method handles one kind of editor command given as its JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/** Carries out the preview editor's commands that the server channel receives. */
interface CommandHandler {
    /** Takes a message that answers one of the SDK's own requests (an image); false for a command. */
    boolean takeImage(JSONObject message);

    void refresh();

    void select(JSONObject command);

    void capture(JSONObject command);

    void highlight(JSONObject command);

    void apply(JSONObject command);

    void update(JSONObject command);

    void preview(JSONObject command);
}
