/*
 * Supplies the IBinder of the given ApptimizeService's messenger, read anew from the service on
 * every getValue call.
 */
package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider extends ValueSupplier<IBinder> {
    final ApptimizeService apptimizeService;
    MessengerBinderProvider(final ApptimizeService apptimizeService) {
        this.apptimizeService = apptimizeService;
    }

    @Override
    public IBinder getValue() {
        return apptimizeService.messenger.getBinder();
    }
}
