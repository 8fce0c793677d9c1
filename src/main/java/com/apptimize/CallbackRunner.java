/*
 * Task that takes one request's callback list out of the ImageLoader's callbacksByRequest map and
 * runs each callback in list order on the current thread.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks waiting for one ImageLoader request once all its images are there.
 */
class CallbackRunner extends PollTask {
    private final ImageLoader imageLoader;
    private final int requestId;

    CallbackRunner(ImageLoader imageLoader, int requestId) {
        this.imageLoader = imageLoader;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Removing the list makes the callbacks run at most once per request, since a second run
        // finds null and returns.
        final List<PollTask> callbacks = imageLoader.callbacksByRequest.remove(requestId);
        if (callbacks == null) {
            return;
        }
        // If a callback throws, the callbacks after it in the list do not run, and the list is
        // already gone from the map.
        for (PollTask callback : callbacks) {
            callback.run();
        }
    }
}
