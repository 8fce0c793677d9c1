package com.apptimize;

/**
 * Runs when an image that ImageLoader was asked for has loaded: visual changes are applied again so
 * that it shows.
 */
class UriLoadedCallback extends PollTask {
    private final ImageLoader imageLoader;

    UriLoadedCallback(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void run() {
        final ActivityRegistry activityRegistry = imageLoader.activityRegistry;
        if (activityRegistry != null) {
            activityRegistry.refresh();
        }
    }
}
