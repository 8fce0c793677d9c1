package com.apptimize;

final class ListenerNotifyTask extends ApptimizeTask {
    final Apptimize.OnExperimentsProcessedListener listener;

    ListenerNotifyTask(Apptimize.OnExperimentsProcessedListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        Dispatcher.runSynchronously(new NotifyListenersRunnable(this));
    }
}
