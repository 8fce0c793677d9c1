/*
 * Told, per experiment name, of a fetch's keys or of its failure.
 */
package com.apptimize;

import java.util.Set;

interface FetchListener {
    void onSuccess(String experimentName, Set<String> keys);

    void onFailure(String experimentName);
}
