package com.apptimize;

final class RunnableTask implements Runnable {
    final PollTask runnable;

    RunnableTask(PollTask runnable_) {
        runnable = runnable_;
    }
    
    @Override
    public void run() {
        ThreadRunner.run(AppUtils.TAG, runnable);
    }
}
