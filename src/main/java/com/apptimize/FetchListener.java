package com.apptimize;

import java.util.Set;

interface FetchListener {
    void onSuccess(String experimentName, Set<String> streams);

    void onFailure(String experimentName);
}
