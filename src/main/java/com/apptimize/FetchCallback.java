package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCallback implements FetchListener
{
    final AtomicInteger fetchesRemaining;
    final PollTask completionCallback;
    final FailurePolicy failurePolicy;
    final ResourceFetchDispatcher dispatcher;

    private static final String LOG_MESSAGE;
    static
    {
        LOG_MESSAGE = "".intern();
    }

    FetchCallback( ResourceFetchDispatcher dispatcher,
                          AtomicInteger fetchesRemaining,
                          PollTask completionCallback,
                          FailurePolicy failurePolicy )
    {
        this.dispatcher = dispatcher;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    /**
     * Callback for successful content retrieval.
     * @param experimentName name of the fetched experiment
     * @param keys names read from the fetched experiment
     */
    @Override
    public void onSuccess( String experimentName, Set<String> keys )
    {
        dispatcher.settingsManager.putExperiment( experimentName, keys );
        if ( fetchesRemaining.decrementAndGet() == 0 )
        {
            dispatcher.settingsManager.activityMonitor.postTask( completionCallback );
        }
    }

    /**
     * Callback for unsuccessful content retrieval; only the lenient policy
     * counts a failure toward completion.
     * @param experimentName name of the experiment that failed to load
     */
    @Override
    public void onFailure( String experimentName )
    {
        if ( failurePolicy == FailurePolicy.LENIENT )
        {
            Logger.warning( SettingsManager.logTag, LOG_MESSAGE );
            if ( fetchesRemaining.decrementAndGet() == 0 )
            {
                dispatcher.settingsManager.activityMonitor.postTask( completionCallback );
            }
        }
    }
}
