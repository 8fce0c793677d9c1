/*
 * Wraps one EventBundle as a SourceUpdate built from the rule objects passed in: it writes that
 * bundle's JSON into the base object and contributes exactly that bundle when sources are
 * gathered.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An update whose content is a single {@link EventBundle}.
 */
public class JsonUpdate
    extends SourceUpdate
{
    private final EventBundle source;

    public JsonUpdate( EventBundle source, AnyRules anyRules, AllRules allRules )
    {
        super( anyRules, allRules );
        this.source = source;
    }

    public EventBundle getSource()
    {
        return source;
    }

    @Override
    protected void applyJson( JSONObject baseJson ) throws JSONException
    {
        source.writeJson( baseJson );
    }

    @Override
    public String getTag()
    {
        return "".intern();
    }

    @Override
    public void addSourceTo( List<EventBundle> bundles )
    {
        // Appends without checking for duplicates.
        bundles.add( source );
    }
}
