/*
 * Makes sure every experiment named by an experiment update is loaded before a caller's task runs.
 * The names are parsed from the update's stored content record, marked used and compared with the
 * experiments already held, and each missing one gets its own task on the settings manager's
 * executor. Those tasks share one AtomicInteger through FetchCallback, and whichever brings it to
 * zero posts the caller's task on the activity monitor. Updates of other kinds, and updates whose
 * experiments are all present, run the task at once on the calling thread.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class ResourceFetchDispatcher
    implements ResourceProvider
{
    final SettingsManager settingsManager;

    private static final String logTag;
    static
    {
        logTag = "".intern();
    }

    ResourceFetchDispatcher( SettingsManager settingsManager )
    {
        this.settingsManager = settingsManager;
    }

    private ContentRecord resolveSource( ContentUpdate instance )
    {
        return settingsManager.contentStoreProvider.getContentStore().find( instance.getSourceKey() );
    }

    private void submitFetch( String experimentName,
                              FetchListener callback )
    {
        settingsManager.executor.submit( new ExperimentFetchTask( this, experimentName, callback ) );
    }

    /**
     * Fetch experiments that are not yet present in our cache; a failed fetch keeps the callback from running.
     */
    @Override
    public void fetchRequired( ContentUpdate instance,
                               PollTask callback )
    {
        fetchWithPolicy( instance, callback, FailurePolicy.STRICT );
    }

    /**
     * Fetch experiments that are not yet present in our cache; failed fetches still count toward completion.
     */
    @Override
    public void fetchAvailable( ContentUpdate instance,
                                PollTask callback )
    {
        fetchWithPolicy( instance, callback, FailurePolicy.LENIENT );
    }

    private void fetchWithPolicy( ContentUpdate instance, PollTask callback, FailurePolicy policy )
    {
        if ( !( instance instanceof ExperimentUpdate ) )
        {
            callback.run();
            return;
        }

        Set<String> experimentNames;
        try
        {
            experimentNames = SettingsManager.parseExperiments( (ExperimentUpdate) instance, resolveSource( instance ) );
        }
        catch ( ConditionException e )
        {
            // Under STRICT a parse failure ends here and the callback is never run for this
            // update.
            Logger.warningAlways( SettingsManager.logTag, logTag, e );

            // Under the lenient policy, content that can't be read still
            // completes the callback.
            if ( policy == FailurePolicy.LENIENT )
            {
                callback.run();
            }

            return;
        }

        settingsManager.markExperimentsUsed( experimentNames );

        // The copy leaves experimentNames intact; only names absent from the settings manager's
        // experiments are fetched.
        Set<String> missingNames = new HashSet<String>( experimentNames );
        missingNames.removeAll( settingsManager.experiments.keySet() );

        if ( missingNames.isEmpty() )
        {
            callback.run();
            return;
        }

        // Example: three missing names start the counter at 3 and it reaches 0 on the third
        // completion FetchCallback counts; under STRICT a single failure leaves it above 0.
        AtomicInteger fetchesRemaining = new AtomicInteger( missingNames.size() );

        for ( String experiment : missingNames )
        {
            submitFetch( experiment, new FetchCallback( this, fetchesRemaining, callback, policy ) );
        }
    }
}
