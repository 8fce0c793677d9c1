/*
 * Adapts a PollTask to Runnable, running it through ThreadRunner under AppUtils.TAG.
 */
package com.apptimize;

final class RunnableTask implements Runnable {
    final PollTask runnable;

    RunnableTask(PollTask runnable) {
        this.runnable = runnable;
    }
    
    @Override
    public void run() {
        ThreadRunner.run(AppUtils.TAG, runnable);
    }
}
