/*
 * Turns the drawable-valued triggers found in event bundles into URIs, obtains a bitmap for each
 * one not already held, and runs a caller's task once the whole set is in memory. collectUris
 * feeds each matching trigger value through converters bound to a shared UriCollector, and
 * fetchUris routes each missing URI by scheme to the activity registry or to the ImageFetcher
 * while tracking it in pendingUris. Bitmaps come back through deliverBitmap or through
 * loadFromJson for registry replies, and each arrival calls onRequestFinished, which posts the
 * request's runner once nothing is pending. Every new request bumps requestCounter and discards
 * the previous request's pending set and callbacks, so only the latest request can complete.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader
    implements ResourceProvider,
               SyncedStore
{

    final SessionState state;

    /**
     * Every bitmap obtained so far, wrapped as a drawable; fetchUris skips URIs already present
     * here and hasAll tests membership here.
     */
    Map<URI, Drawable> bitmapsByUri = new HashMap<URI, Drawable>();
    /**
     * Reverse lookup from drawable to its URI; being a WeakHashMap, it does not keep a drawable
     * alive once nothing else refers to it.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
    /**
     * URIs of the current request that have not yet arrived; the request completes only when this
     * set is empty.
     */
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Remembers which request asked for a URI through the activity registry, so loadFromJson can
     * hand the right request id to deliverBitmap when the reply arrives.
     */
    private Map<URI, Integer> requestIdByUri = new HashMap<URI, Integer>();
    /**
     * Completion tasks keyed by request id; fetchUris clears the map before adding the new
     * request's list, so at most one request's tasks are held at a time.
     */
    Map<Integer, List<PollTask>> callbacksByRequest = new ConcurrentHashMap<Integer, List<PollTask>>();

    final ImageFetcher fetcher;
    private final Context context;
    private final ActivityMonitor activityMonitor;
    ActivityRegistry activityRegistry;

    private Map<String, Converter<?, ?>> typeHandlers;
    private UriCollector uriCollector;

    MethodProxy proxy;
    TaggedLogger tracker;

    static final String logTag;
    private final static Set<String> drawableKeys;
    static
    {
        logTag = ImageLoader.class.getSimpleName();
        // The unmodifiable view keeps the shared key set fixed; these keys decide which triggers
        // collectUris treats as image references.
        drawableKeys = Collections.unmodifiableSet( new DrawableBindingKeys() );
    }

    public static boolean isDrawableKey( String key )
    {
        return drawableKeys.contains( key );
    }

    /**
     * Marks the parsed URI as used in the cache without fetching anything; a malformed string is
     * logged and ignored.
     */
    private void requestUri( String stringUri )
    {
        URI uri = null;
        try
        {
            uri = new URI( stringUri );
        }
        catch ( URISyntaxException e )
        {
            Logger.warningAlways( logTag,
                                  "".intern(),
                                  e
            );
        }
        if ( uri != null )
        {
            cache.markUsed( uri );
        }
    }

    /**
     * Checks the settings first, then starts a one-URI request whose completion runs a
     * UriLoadedCallback; a malformed string is logged and nothing is fetched.
     */
    private void loadUri( String stringUri )
    {
        state.getSettings().checkCurrent();
        URI uri = null;
        try
        {
            uri = new URI( stringUri );
        }
        catch ( URISyntaxException e )
        {
            Logger.warningAlways( logTag,
                                  "".intern(),
                                  e
            );
        }
        if ( uri != null )
        {
            List<URI> uris = new LinkedList<URI>();
            uris.add( uri );
            fetchUris( uris,
                       new UriLoadedCallback( this )
            );
        }
    }

    @Override
    public void start()
    {
        // no-op
    }

    @Override
    public void stop()
    {
        // no-op
    }

    @Override
    public void reset()
    {
        // no-op
    }

    @Override
    public long getChecksum()
    {
        return 0;
    }

    public ImageLoader( Context context,
                        ActivityMonitor activityMonitor,
                        ExecutorService executor,
                        FetcherSettings fetcherSettings,
                        SessionState state )
    {
        // Keeps the application context, so the loader holds no reference to a shorter-lived
        // context that was passed in.
        this.context = context.getApplicationContext();
        this.activityMonitor = activityMonitor;
        this.state = state;

        // Both wrappers are built around methods looked up by reflection with one String
        // parameter; if a lookup fails the error is logged and proxy, tracker or both stay null.
        try
        {
            proxy = new ProxyBuilder( this ).addMethod(
                "".intern(),
                ImageLoader.class.getDeclaredMethod( "".intern(), String.class )
            ).createProxy( state.getSettings() );

            tracker = new ProxyBuilder( this ).addMethod(
                "".intern(),
                ImageLoader.class.getDeclaredMethod( "".intern(), String.class )
            ).createTracker( state.getSettings() );
        }
        catch ( NoSuchMethodException e )
        {
            Logger.errorAlways(
                logTag,
                "".intern(),
                e );
        }

        fetcher = new ImageFetcher(
            new BitmapLoadCallback( this ),
            context,
            executor,
            fetcherSettings,
            cache );

        uriCollector = new UriCollector( this );

        // Each drawable key gets a converter writing into the shared uriCollector, which is how
        // collectUris gathers URIs from trigger values.
        this.typeHandlers = new HashMap<String, Converter<?, ?>>();
        for ( String key : drawableKeys )
        {
            this.typeHandlers.put( key, Converters.forCollector( uriCollector ) );
        }
    }

    public Resources getResources()
    {
        return context.getResources();
    }

    public DrawableRegistry newResolver()
    {
        return new DrawableUriResolver( this, null );
    }

    public void setActivityRegistry( ActivityRegistry activityRegistry )
    {
        this.activityRegistry = activityRegistry;
    }

    /**
     * Passes the value to fromJson only if it is an instance of the converter's source class; any
     * other type raises a JSONException that includes the value.
     */
    private static < S, T > void applyValue( Converter<S, T> conversion,
                                             Object value )
        throws JSONException
    {
        if ( conversion.getSourceClass().isInstance( value ) )
        {
            conversion.fromJson( conversion.getSourceClass().cast (
                value ) );
        }
        else
        {
            throw new JSONException( "".intern()
                                     + value );
        }
    }

    /**
     * Synchronized because every call shares one UriCollector, cleared here and read back at the
     * end. Triggers whose key has no converter are skipped; a JSONException or ReflectionException
     * stops the loop, and the URIs gathered before it are still returned.
     */
    private synchronized List<URI> collectUris( List<EventBundle> sources )
    {
        List<Element> updates = EventBundle.flattenEntries( sources );
        uriCollector.clear();
        try
        {
            for ( Element update : updates )
            {
                if ( update instanceof Trigger )
                {
                    Trigger trigger = (Trigger) update;
                    if ( typeHandlers.containsKey( trigger.getKey() ) )
                    {
                        applyValue( typeHandlers.get( trigger.getKey() ),
                                    trigger.getValue()
                        );
                    }
                }
            }
        }
        catch ( JSONException e )
        {
            Logger.warningAlways(
                logTag,
                "".intern(),
                e
            );
        }
        catch ( ReflectionException e )
        {
            Logger.warningAlways(
                logTag,
                "".intern(),
                e
            );
        }

        return uriCollector.getUris();
    }

    public void fetchAll( List<EventBundle> sources, PollTask callback )
    {
        List<URI> needed = collectUris( sources );
        // With nothing to fetch the callback runs at once on the calling thread and no new request
        // starts, so a request already in flight is not superseded.
        if ( needed.isEmpty() )
        {
            callback.run();
            return;
        }
        fetchUris( needed, callback );
    }

    /**
     * Id of the latest request; it starts at 0 and each fetchUris call increments it, so ids begin
     * at 1.
     */
    private int requestCounter = 0;

    private synchronized void fetchUris( List<URI> needed,
                                         final PollTask callback )
    {
        ++requestCounter;

        // Starting a request supersedes the previous one: its pending URIs and callbacks are
        // dropped, and arrivals tagged with the older id are ignored by onRequestFinished.
        pendingUris.clear();
        callbacksByRequest.clear();

        for ( URI uri : needed )
        {
            // Bitmaps already held are not fetched again and never enter pendingUris.
            if ( ( bitmapsByUri.containsKey( uri ) ) )
            {
                continue;
            }
            Logger.debugAlways( logTag,
                                "".intern()
                                    + uri
            );
            pendingUris.add( uri );

            String scheme = uri.getScheme();
            // This scheme is served by the activity registry, whose reply comes back through
            // loadFromJson; without a registry nothing is requested and the URI stays pending.
            if ( scheme.equals( "".intern() ) )
            {
                if ( activityRegistry == null )
                {
                    continue;
                }
                requestIdByUri.put(
                    uri,
                    requestCounter
                );
                activityRegistry.request( uri );
                continue;
            }

            // These two schemes go to the ImageFetcher, tagged with the request id so that a
            // bitmap arriving for a superseded request completes nothing.
            if ( scheme.equals( "".intern() ) || scheme.equals( "".intern() ) )
            {
                fetcher.fetch( uri,
                               requestCounter
                );
                continue;
            }

            // This scheme needs no fetch, so the URI leaves the pending set.
            if ( scheme.equals( "".intern() ) )
            {
                pendingUris.remove( uri );
                continue;
            }

            // Any other scheme is only logged, and the URI stays pending.
            Logger.warning(
                logTag,
                "".intern()
                    + uri );

        }

        // The callback is registered before the completion check; calling onRequestFinished here
        // lets a request with nothing pending, for example one whose URIs are all held, complete
        // at once.
        callbacksByRequest.put(
            requestCounter,
            new ArrayList<PollTask>() );
        callbacksByRequest.get( requestCounter ).add( callback );

        onRequestFinished( requestCounter );
    }

    private synchronized void onRequestFinished( int requestId )
    {
        // Only the most recent request may complete.
        if ( requestId != this.requestCounter )
        {
            return;
        }

        // Example: after three URIs are sent, the third arrival empties pendingUris, so the runner
        // for that id is posted and the cache is committed.
        if ( pendingUris.isEmpty() )
        {
            activityMonitor.postTask( new CallbackRunner( this,
                                                 requestId
            ) );
            cache.commit();
        }
    }

    /**
     * Besides storing the drawable in both maps, marks the URI used in the cache and removes it
     * from pendingUris, which is what lets a request complete.
     */
    private synchronized void cacheBitmap( URI uri, Bitmap bitmap )
    {
        Resources r = context.getResources();
        BitmapDrawable drawable = new BitmapDrawable(
            r,
            bitmap );

        cache.markUsed( uri );
        bitmapsByUri.put(
            uri,
            drawable );
        uriByDrawable.put(
            drawable,
            uri );

        pendingUris.remove( uri );
    }

    /**
     * Stores the bitmap, then checks whether request requestId is now complete; an id older than
     * requestCounter stores the bitmap but completes nothing.
     */
    final synchronized void deliverBitmap( URI uri,
                                           Bitmap bitmap,
                                           int requestId )
    {
        Logger.infoAlways( logTag,
                           "".intern()
                               + uri );
        cacheBitmap( uri,
                     bitmap
        );
        onRequestFinished( requestId );
    }

    private byte[] decodeDataUri( String stringUri )
        throws IOException,
            IllegalArgumentException
    {
        // Only strings with the expected prefix are accepted; exactly the prefix's length is
        // stripped and the rest is base64-decoded, so bad base64 surfaces as
        // IllegalArgumentException.
        if ( !( stringUri.startsWith( "".intern() ) ) )
        {
            throw new IOException( "".intern()
                                   + stringUri );
        }
        String base64 = stringUri.substring( "".intern().length() );
        return Base64Codec.decode( base64 );
    }

    /**
     * Reads the image data and its URI from two fields of the reply; the raw bytes go to the
     * cache, and the decoded bitmap is delivered only if an earlier registry request recorded an
     * id for that URI, otherwise it is just logged. Every failure is logged and the reply dropped.
     */
    public void loadFromJson( JSONObject value )
    {
        try
        {
            byte[] imageBytes = decodeDataUri( value.getString( "".intern() ) );
            Bitmap decoded = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.length
            );
            URI uri = new URI( value.getString( "".intern() ) );

            cache.store( uri,
                         imageBytes
            );
            if ( requestIdByUri.containsKey( uri ) )
            {
                deliverBitmap(
                    uri,
                    decoded,
                    requestIdByUri.get( uri )
                );
            }
            else
            {
                Logger.infoAlways( logTag,
                                   "".intern()
                                       + uri
                );
            }
        }
        catch ( JSONException e )
        {
            Logger.error( logTag,
                                  "".intern(),
                                  e
            );
        }
        catch ( IOException e )
        {
            Logger.error( logTag,
                                  "".intern(),
                                  e
            );
        }
        catch ( URISyntaxException e )
        {
            Logger.error( logTag,
                                  "".intern(),
                                  e
            );
        }
        catch ( IllegalArgumentException e )
        {
            // the data is not base64 (decodeDataUri)
            Logger.error( logTag,
                                  "".intern(),
                                  e
            );
        }
    }

    @Override
    public void fetchRequired( ContentUpdate instance,
                               PollTask callback )
    {
        // Goes through the full request path, so the callback runs once every collected URI has a
        // bitmap, or at once when none is needed.
        fetchAll( instance.getSources(),
                  callback
        );
    }

    /**
     * Uses only bitmaps the fetcher already holds; stops at the first one that is missing.
     */
    @Override
    public void fetchAvailable( final ContentUpdate instance, final PollTask callback )
    {
        // Unlike fetchRequired, nothing is requested and no request id is used; the callback runs
        // on this thread even when some bitmaps were missing.
        List<URI> uris = collectUris( instance.getSources() );
        for ( URI uri : uris )
        {
            Bitmap retrieved = fetcher.getCached( uri );
            if ( retrieved == null )
            {
                Logger.warning(
                    logTag,
                    String.format( "".intern(), uri )
                );
                break;
            }
            cacheBitmap( uri, retrieved );
        }

        callback.run();
    }

    /**
     * True when every collected URI already has a bitmap, and also when no URIs are collected at
     * all.
     */
    public synchronized boolean hasAll( List<EventBundle> sources )
    {
        List<URI> needed = collectUris( sources );
        for ( URI uri : needed )
        {
            if ( bitmapsByUri.containsKey( uri ) )
            {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Initialized along with the other fields before the constructor body runs, so the
     * ImageFetcher receives this instance.
     */
    final ResourceCache cache = new ResourceCache( this );

    public static boolean disabled;

}
