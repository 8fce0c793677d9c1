/*
 * Keeps bytes by URI alongside a used set. store and markUsed add to that set, and commit trims
 * the data to it. Every method is synchronized on the cache.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The image bytes that ImageLoader fetched, by URI. Each commit drops what was not used since the last.
 */
class ResourceCache {
    private final Map<URI, byte[]> data = new HashMap<URI, byte[]>();
    private final Set<URI> used = new HashSet<URI>();

    ResourceCache(ImageLoader owner) {
    }

    synchronized void markUsed(URI uri) {
        used.add(uri);
    }

    synchronized void store(URI uri, byte[] bytes) {
        data.put(uri, bytes);
        used.add(uri);
    }

    synchronized byte[] get(URI uri) {
        return data.get(uri);
    }

    synchronized void commit() {
        // retainAll on the key set removes the matching map entries. With A, B and C cached and
        // only B used, commit keeps B, and the next round starts with nothing marked.
        data.keySet().retainAll(used);
        used.clear();
        Logger.debug(ImageLoader.logTag, String.valueOf(data.size()));
    }
}
