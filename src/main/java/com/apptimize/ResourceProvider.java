package com.apptimize;

interface ResourceProvider {
    void fetchRequired(ContentUpdate update, PollTask callback);

    void fetchAvailable(ContentUpdate update, PollTask callback);
}
