/*
 * Creates one ApptimizeDatabase from the stored context, type and executor on the first database()
 * call, and returns that same instance on later calls.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class LazyDatabaseProvider implements DatabaseProvider {

    private ApptimizeDatabase cachedDatabase;

    final DatabaseType dbType;
    final ThreadPoolExecutor threadPoolExecutor;
    final Context context;

    LazyDatabaseProvider(Context context, DatabaseType dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    public synchronized ApptimizeDatabase database() {
        // The method is synchronized, so concurrent first calls still create only one database.
        if (cachedDatabase == null) {
            cachedDatabase = new ApptimizeDatabase(context, dbType, threadPoolExecutor);
        }
        return cachedDatabase;
    }
}
