/*
 * Two fetch requests for a ContentUpdate, each with a PollTask to call back.
 */
package com.apptimize;

interface ResourceProvider {
    void fetchRequired(ContentUpdate instance, PollTask callback);

    void fetchAvailable(ContentUpdate instance, PollTask callback);
}
