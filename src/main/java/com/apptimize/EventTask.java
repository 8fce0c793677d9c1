/*
 * Defers one event: when run, it passes the stored recorder, event and priority to
 * EventRecorder.accessProcessEvent, so processing happens on whatever thread executes the task.
 */
package com.apptimize;

final class EventTask implements Runnable {
    final EventRecorder recorder;
    final Event<?, ?> event;
    final SendPriority priority;

    EventTask(EventRecorder recorder, Event<?, ?> event, SendPriority priority) {
        this.recorder = recorder;
        this.event = event;
        this.priority = priority;
    }

    @Override
    public void run() {
        EventRecorder.accessProcessEvent(recorder, event, priority);
    }
}
