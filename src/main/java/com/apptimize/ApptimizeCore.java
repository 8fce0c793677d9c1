/*
 * Coordinates an experiment store, an event sink and session state behind one object. Test runs
 * resolve to a public no-argument method on a test object by reflection, and the baseline method
 * runs whenever lookup or invocation cannot go ahead. Variable reads check the stored value
 * against the variable's declared type and string parameter, then return either that value or the
 * default. Attribute, tracking, user and listener calls pass to the store, and attribute changes
 * also prompt the sink to resend variable keys. Static helpers read, validate and trim a
 * Properties configuration, map some values through fixed tables and raise interval values to at
 * least 3000 ms. The constructor only stores its arguments; opening databases and clearing caches
 * waits for initializeServices.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * All collaborators are final fields assigned once in the constructor, so an instance keeps the
 * same store, sink and session for its whole life.
 */
public class ApptimizeCore implements StateCheck {
    private final EventSink eventSink;
    private final SessionState sessionState;
    private final ExperimentStore experimentStore;

    /**
     * Takes its arguments as given, with no null checks and no I/O; a null store or context fails
     * only later, when a method that uses it runs.
     */
    public ApptimizeCore(
        final ExperimentStore experimentStore,
        final EventSink eventSink,
        final SessionState sessionState,
        final Context context,
        final String appKey,
        final DatabaseProvider primaryDatabase,
        final DatabaseProvider secondaryDatabase,
        final ApptimizeOptions options,
        final Properties properties,
        final boolean enabled) {
        // The flag is read once into a local, so the toggle below depends on its value at the
        // start of construction.
        final int controlFlag = SessionState.controlFlag;
        this.context = context;
        this.sessionState = sessionState;
        this.appKey = appKey;
        this.eventSink = eventSink;
        this.experimentStore = experimentStore;
        this.primaryDatabase = primaryDatabase;
        this.secondaryDatabase = secondaryDatabase;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
        // ControlSwitch.flipped is static, so this toggle affects every instance; two
        // constructions while the flag is nonzero leave it at its earlier value.
        if (controlFlag != 0) {
            ControlSwitch.flipped = !ControlSwitch.flipped;
        }
    }

    /**
     * Returns the RuntimeException raised while finding, checking or invoking the variant method,
     * or raised by baseline(). In every other case it returns null, including when baseline() ran
     * in place of the variant. The store is used only to record that the test ran.
     */
    public static RuntimeException runTestMethod(
        final ApptimizeTest test,
        final ScopedNode testNode,
        final String testName,
        final ExperimentStore store) {

        final int controlFlag = SessionState.controlFlag;
        // Default method name used when no node came from the store; the node's name replaces it
        // otherwise.
        String methodName = stringTable[48];
        try {
            if(testNode != null) {
                methodName = testNode.getName();
            }

            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // parameters, so a variant with arguments or without public access falls into the
                // retry below.
                method = test.getClass().getMethod(methodName);
            } catch(final NoSuchMethodException ex) {
                // Retry with an alternate form of the method name before falling back to baseline()
                String alternateName = null;
                String reportedName = methodName;
                // Only one of the two renames is tried. In the first branch the log keeps
                // reporting the original name, while in the second it reports the renamed one.
                if(methodName.contains(stringTable[44])) {
                    alternateName = methodName.replace(stringTable[67], stringTable[46]);
                } else if(methodName.contains(stringTable[41])) {
                    alternateName = methodName.replace(stringTable[36], stringTable[51]);
                    reportedName = alternateName;
                }

                if(alternateName != null) {
                    try {
                        method = test.getClass().getMethod(alternateName);
                        methodName = alternateName;
                    } catch(final NoSuchMethodException e) {
                        // Keep going; we'll do error handling below.
                    }
                }

                // Both lookups failed. methodName is replaced before baseline() runs so that, if
                // baseline() throws, the outer catch logs this replacement rather than the
                // unresolved name.
                if(method == null) {
                    Logger.errorAlways(logTag, stringTable[57] + reportedName + stringTable[37] + testName + stringTable[66]);
                    methodName = stringTable[50];
                    test.baseline();
                    return null;
                }
            }

            if(testNode != null) {
                Logger.infoAlways(logTag, stringTable[55] + testName + stringTable[59] + methodName + stringTable[49]);
            }

            // Check for misbehaving tests
            for(Class<?> exceptionType : method.getExceptionTypes()) {
                if(!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.errorAlways(logTag, stringTable[60] + methodName + stringTable[53] + testName + stringTable[42]);
                    methodName = stringTable[54];
                    test.baseline();
                    return null;
                }
                // With a nonzero control flag the loop stops after the first declared type, so
                // later declared types are not examined.
                if(controlFlag != 0) {
                    break;
                }
            }
            // The run is recorded before the variant is invoked, so a variant that then throws
            // still counts as run. runTestByName always passes a node, so it records whenever the
            // store is non-null.
            if(testNode != null && store != null) {
                final String nodeKey = Node.buildKey(stringTable[38], null, testName);
                store.runTest(nodeKey);
            }

            try {
                method.invoke(test);
            } catch (final IllegalAccessException ex) {
                Logger.errorAlways(logTag, stringTable[61] + methodName + stringTable[64] + testName + stringTable[52], ex);
                methodName = stringTable[39];
                test.baseline();
                return null;
            } catch (final InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException) {
                    Logger.errorAlways(logTag, stringTable[43] + methodName + stringTable[58] + testName + stringTable[40], ex);
                    return (RuntimeException) ex.getCause();
                } else {
                    Logger.errorAlways(logTag, stringTable[65] + methodName + stringTable[56] + testName + stringTable[63], ex);
                }
            }
        } catch(final RuntimeException e) {
            Logger.errorAlways(logTag, stringTable[47] + methodName + stringTable[62] + testName + stringTable[45], e);
            return e;
        }
        return null;
    }

    /**
     * Looks up the test's stored value under a key built from the test name. Only a ScopedNode
     * value selects a variant, so an absent or differently typed value leaves the node null and
     * runTestMethod falls back to its default method name.
     */
    public RuntimeException runTest(final String testName, final ApptimizeTest test)
    {
        ScopedNode testNode = null;

        try
        {
            final String testKey = Node.buildKey(stringTable[31], null, testName);

            final ExperimentValue experimentValue = experimentStore.getValue(testKey);
            if (experimentValue == null)
            {
                Logger.debugAlways(logTag, stringTable[35] + testName + stringTable[32]);
                // For an absent value the extra info line is written only when the control flag is
                // nonzero; a value of another type always gets it.
                if (SessionState.controlFlag != 0)
                {
                    Logger.infoAlways(logTag, stringTable[33] + testName + stringTable[30]);
                }
            }
            else if (experimentValue instanceof ScopedNode)
            {
                testNode = (ScopedNode) experimentValue;
            }
            else
            {
                Logger.infoAlways(logTag, stringTable[33] + testName + stringTable[30]);
            }
        }
        catch(final Exception e)
        {
            // Any failure during lookup skips reflection entirely: baseline() runs directly, and
            // its RuntimeException, if any, is returned just as runTestMethod would return it.
            Logger.warning(logTag, stringTable[34], e);
            //just keep going.
            try
            {
                test.baseline();
            }
            catch(final RuntimeException ex)
            {
                return ex;
            }
            return null;
        }
        return runTestMethod(test, testNode, testName, experimentStore);
    }

    public ExperimentStore getExperimentStore() {
        return experimentStore;
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    /**
     * Read from session state on every call, so a settings object replaced there is seen at once.
     */
    public Settings getSettings() {
        return this.sessionState.getSettings();
    }

    /**
     * Public and not final, so other code can reassign it after class load.
     */
    public static String lookupKey = decode(prepareChars(""));

    static final Map<String, String> environmentValues;
    static final Map<String, String> serverValues;
    static final Map<String, String> platformValues;

    static final Set<String> validPropertyKeys;
    static{
        // Holds the property names validateProperties accepts; wrapped unmodifiable after filling
        // so later code cannot widen the allowed set.
        final Set<String> validPropertyKeysMutable = new HashSet<String>();
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));
        validPropertyKeysMutable.add(decode(prepareChars("")));

        validPropertyKeys = Collections.unmodifiableSet(validPropertyKeysMutable);
    }

    static{
        // Maps a configured environment value to the value getEnvironmentName returns; a
        // configured value that is not a key makes lookupMappedProperty throw.
        final Map<String, String> environmentValuesMutable = new HashMap<String, String>();
        environmentValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        environmentValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        environmentValues = Collections.unmodifiableMap(environmentValuesMutable);
    }

    static {
        // Same lookup role for getServerUrl: the configured value must be one of these keys.
        final Map<String, String> serverValuesMutable = new HashMap<String, String>();
        serverValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        serverValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        serverValues = Collections.unmodifiableMap(serverValuesMutable);
    }

    static {
        // Same lookup role for getPlatformName.
        final Map<String, String> platformValuesMutable = new HashMap<String, String>();
        platformValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        platformValuesMutable.put(decode(prepareChars("")), decode(prepareChars("")));
        platformValues = Collections.unmodifiableMap(platformValuesMutable);
    }

    /**
     * An override property, when present, is returned as is and skips the mapping; presence is
     * tested with the entry at index 5, while the value is read with index 3. Otherwise the mapped
     * lookup may return null or throw.
     */
    public static String getEnvironmentName(final Properties p) throws InvalidPropertyException
    {
        if(p.containsKey(stringTable[5]))
        {
            return p.getProperty(stringTable[3]);
        }
        return lookupMappedProperty(p, stringTable[4], environmentValues);
    }

    /**
     * Same two-step resolution as getEnvironmentName; a non-null result here is what lets the poll
     * and sync interval properties be read at all.
     */
    public static String getServerUrl(final Properties p) throws InvalidPropertyException
    {
        if(p.containsKey(stringTable[1]))
        {
            return p.getProperty(stringTable[0]);
        }
        return lookupMappedProperty(p, stringTable[2], serverValues);
    }

    public static String getPlatformName(final Properties p) throws InvalidPropertyException
    {
        if(p.containsKey(stringTable[73]))
        {
            return p.getProperty(stringTable[72]);
        }
        return lookupMappedProperty(p, stringTable[71], platformValues);
    }

    /**
     * Returns null when the key is absent and the mapped value when the configured value is a map
     * key; any other configured value throws with the key and value in the message. containsKey
     * ignores a Properties defaults table, so a key present only in defaults counts as absent.
     */
    private static String lookupMappedProperty(final Properties p, final String key, final Map<String, String> map) throws InvalidPropertyException
    {
        if(p.containsKey(key))
        {
            final String value = p.getProperty(key);
            if(!map.containsKey(value))
            {
                throw new InvalidPropertyException(stringTable[8] + key + stringTable[7] + value);
            }
            return map.get(value);
        }
        return null;
    }

    /**
     * The interval is read only when a server URL resolves, and getServerUrl can itself throw.
     * Values below 3000 are raised to 3000 with a warning: "500" or "-1" gives 3000, "5000" stays
     * 5000, and "abc" throws. parseLong does not trim, so " 5000" throws unless validateProperties
     * trimmed it first.
     */
    public static Long getPollIntervalMs(final Properties p) throws InvalidPropertyException
    {
        if(getServerUrl(p) != null){
            final String pollIntervalMsString = p.getProperty(stringTable[13]);
            if(pollIntervalMsString != null){
                try{
                    Long pollIntervalMs = Long.parseLong(pollIntervalMsString);
                    if(pollIntervalMs != null){
                        if(pollIntervalMs < 3000){
                            pollIntervalMs = 3000L;
                            Logger.warningAlways(logTag, stringTable[12]);
                        }
                    }
                    return pollIntervalMs;
                } catch (final NumberFormatException numberFormatException){
                    throw new InvalidPropertyException(stringTable[14]);
                }
            }
        }
        return null;
    }

    /**
     * Same rules as getPollIntervalMs under its own key: no server URL or no value gives null,
     * values under 3000 become 3000, and unparseable text throws.
     */
    public static Long getSyncIntervalMs(final Properties p) throws InvalidPropertyException
    {
        if(getServerUrl(p) != null){
            final String syncIntervalMsString = p.getProperty(stringTable[11]);
            if(syncIntervalMsString != null){
                try{
                    Long syncIntervalMs = Long.parseLong(syncIntervalMsString);
                    if(syncIntervalMs != null){
                        if(syncIntervalMs < 3000){
                            syncIntervalMs = 3000L;
                            Logger.warningAlways(logTag, stringTable[10]);
                        }
                    }
                    return syncIntervalMs;
                } catch (final NumberFormatException numberFormatException){
                    throw new InvalidPropertyException(stringTable[9]);
                }
            }
        }
        return null;
    }

    /**
     * Has three states: null when the property is absent, otherwise Boolean.valueOf, which gives
     * true only for "true" in any letter case, so "yes" or "1" give false.
     */
    public static Boolean getEnabledFlag(Properties p) {
        final String flagValue = p.getProperty(stringTable[29]);
        if(flagValue != null) {
            return Boolean.valueOf(flagValue);
        } else {
            return null;
        }
    }

    public static String getStringProperty(Properties p){
        return  p.getProperty(stringTable[70]);
    }

    /**
     * Absent means false; a present value follows Boolean.valueOf, so only "true" in any letter
     * case turns debug mode on.
     */
    public static boolean isDebugMode(final Properties p)
    {
        final String debugVal = p.getProperty(stringTable[6]);
        if(debugVal != null)
        {
            return Boolean.valueOf(debugVal);
        }
        return false;
    }

    public static boolean isOfflineMode(final Properties p)
    {
        // Same rule as isDebugMode under its own key.
        final String offlineVal = p.getProperty(stringTable[69]);
        if (offlineVal != null)
        {
            return Boolean.valueOf(offlineVal);
        }
        return false;
    }

    private static final String logTag;

    static
    {
        // Static initializers run in textual order, so this is set during class load, before
        // callers outside initialization can reach any logging method.
        logTag = ApptimizeCore.class.getSimpleName();
    }

    public void trackEvent(final String eventName)
    {
        experimentStore.trackEvent(eventName);
    }

    /**
     * The valued overload records through the store's addMetric, not trackEvent, so it takes a
     * metric path, though through a different store method than trackMetric.
     */
    public void trackEvent(final String eventName, final double value) {experimentStore.addMetric(eventName, value);}

    public void trackMetric(final String metricName, final double value)
    {
        experimentStore.trackMetric(metricName, value);
    }

    public void trackEvent(final String eventName, final EventType kind, final Map<String, Object> argMap)
    {
        // Copies the map first, so later changes by the caller do not alter what the store sends.
        // The copy is shallow, and a null map fails in the HashMap constructor.
        final Map<String, Object> argMapCopy = new HashMap<String, Object>(argMap);
        experimentStore.sendEvent(eventName, kind, argMapCopy);
    }

    /**
     * Checks run in a fixed order, and each failure returns the variable's default. The order is:
     * no stored value, then a type mismatch, then a string parameter that differs from the stored
     * string or a stored value that is not a string. Type and string failures are also reported as
     * VARIABLE_MISMATCH.
     */
    public <T> T getVariableValue(final ApptimizeVar<T> var)
    {
        final T defaultValue = VarAccessor.getDefaultValue(var);
        final String name = VarAccessor.getName(var);
        final ExperimentValue experimentValue = experimentStore.getValue(name);
        // An absent value is logged at debug level only, with no error report and no recorded run.
        if(experimentValue == null)
        {
            Logger.debugAlways(logTag, stringTable[17] + Node.quote(name) + stringTable[24]);
            return defaultValue;
        }
        if(!experimentValue.getType().equals(VarAccessor.getType(var)))
        {
            Logger.errorAlways(logTag, stringTable[19] + Node.quote(name) + stringTable[22] + experimentValue.getType() + stringTable[21]);
            sessionState.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }
        // A variable built with a string parameter must match the stored string exactly; equals is
        // case-sensitive, so "Blue" against "blue" returns the default.
        final String paramStringValue = VarAccessor.getStringParameter(var);
        if(paramStringValue != null){
            if(experimentValue instanceof ExperimentStringValue){
                final String serverStringValue = ((ExperimentStringValue) experimentValue).getStringValue();
                if(!paramStringValue.equals(serverStringValue)){
                    Logger.errorAlways(logTag, stringTable[20] + Node.quote(name) + stringTable[25] + serverStringValue + stringTable[23]);
                    sessionState.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                    return defaultValue;
                }
            } else {
                Logger.errorAlways(logTag, stringTable[18] + Node.quote(name) + stringTable[15]);
                sessionState.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }
        // Recorded only after every check passed, so a mismatched variable never counts as run.
        experimentStore.runTest(name);
        // A stored value marked as using the default yields the variable's own default while the
        // control flag is zero, and the stored value otherwise; an unmarked value is always
        // returned as stored.
        final Object ret = experimentValue.usesDefault() ? (SessionState.controlFlag != 0 ? experimentValue.getValue() : defaultValue) : experimentValue.getValue();
        Logger.infoAlways(logTag, stringTable[26] + Node.quote(name) + stringTable[16] + ret + "");
        // Unchecked cast that relies on the type comparison above to match the stored value to T.
        return (T) ret;
    }

    /**
     * Each attribute change updates the store first and only then asks the sink to resend variable
     * keys, so the sink sees the new values; a null sink just skips the resend.
     */
    public void setCustomAttributes(final Map<String, Object> attributes)
    {
        experimentStore.setCustomAttributes(attributes);
        final EventSink sink = getEventSink();
        if(sink != null){ sink.sendVariableKeys();}
    }

    public void setAttribute(final Attribute kind, final String name, final Object value)
    {
        experimentStore.setCustomAttribute(kind, name, value);
        final EventSink sink = getEventSink();
        if(sink != null){ sink.sendVariableKeys();}
    }

    public void setAttributes(final Attribute kind, final Map<String, Object> attributes)
    {
        experimentStore.setCustomAttributesFor(kind, attributes);
        final EventSink sink = getEventSink();
        if(sink != null){ sink.sendVariableKeys(); }
    }

    public void clearAttributes(final Attribute kind)
    {
        experimentStore.clearAttribute(kind);
        final EventSink sink = getEventSink();
        if(sink != null){sink.sendVariableKeys();}
    }

    public Map<String, Object> getAttributes(final Attribute kind)
    {
        return experimentStore.getAttributeValues(kind);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo()
    {
        return experimentStore.getTestInfoMap();
    }

    public Map<Long, Map<String, Object>> getExperiments()
    {
        return experimentStore.getExperimentData();
    }

    /**
     * The trace line shows a placeholder instead of null. The id is persisted through AppUtils
     * with the context before the store is updated, so the persisted id has already changed if the
     * store call then fails.
     */
    public void setUserIdentifier(final String userId)
    {
        MethodTracer.log(stringTable[27] + (userId == null ? stringTable[28] : userId));
        AppUtils.storeUserId(context, userId);
        experimentStore.setUserId(userId);
    }

    public String getUserIdentifier()
    {
        return experimentStore.getUserId();
    }

    /**
     * Returns the store's customer user id; no separate device id is read here.
     */
    public String getDeviceId()
    {
        return experimentStore.getCustomerUserId();
    }

    /**
     * The run, test and enrollment listeners go to store setters, while the processed listeners
     * use add and remove, so how repeated registrations combine depends on the store.
     */
    public void addExperimentRunListener(final Apptimize.OnExperimentRunListener listener)
    {
        experimentStore.setExperimentRunListener(listener);
    }

    public void addTestRunListener(final Apptimize.OnTestRunListener listener)
    {
        experimentStore.setTestRunListener(listener);
    }

    public void addEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener listener)
    {
        experimentStore.setEnrollmentChangedListener(listener);
    }

    public void removeExperimentsListener(final Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentStore.removeProcessedListener(listener);
    }

    public void addExperimentsListener(final Apptimize.OnExperimentsProcessedListener listener)
    {
        experimentStore.addProcessedListener(listener);
    }

    /**
     * Every property name must be in validPropertyKeys and map to a String value, or
     * InvalidPropertyException names it; propertyNames also walks the defaults table. Accepted
     * values are trimmed and written back into the caller's object, so " 5000 " becomes "5000",
     * which the interval getters can then parse. An empty Properties passes without error.
     */
    public static void validateProperties(final Properties props) throws InvalidPropertyException
    {
        final int controlFlag = SessionState.controlFlag;
        final Enumeration propertyNamesEnumeration = props.propertyNames();
        while(propertyNamesEnumeration.hasMoreElements())
        {
            final String stringPropertyName = (String) propertyNamesEnumeration.nextElement();
            // getProperty returns null when the stored value is not a String, and such an entry is
            // rejected just like an unknown name.
            String value = props.getProperty(stringPropertyName);
            if(value != null && validPropertyKeys.contains(stringPropertyName))
            {
                value = value.trim();
                // A value that came only from the defaults table is copied into the main table by
                // this write.
                props.setProperty(stringPropertyName, value);
            }
            else
            {
                throw new InvalidPropertyException(stringTable[68] + stringPropertyName);
            }
            // With a nonzero control flag, only the first enumerated name is checked and trimmed.
            if(controlFlag != 0)
            {
                break;
            }
        }
    }

    /**
     * Stored by the constructor. The two providers and the context are used by initializeServices;
     * the rest are read only through getters.
     */
    private final Context context;
    private final String appKey;
    private final DatabaseProvider primaryDatabase;
    private final DatabaseProvider secondaryDatabase;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    public void initializeServices()
    {
        initializeDependencies(primaryDatabase, secondaryDatabase, context, this.sessionState);
    }


    /**
     * Order matters: both databases are opened before preferences are cleared, stale cached files
     * are removed and the map utility starts. The map utility receives the application-wide
     * context rather than the one passed in.
     */
    public static void initializeDependencies(
        final DatabaseProvider primary,
        final DatabaseProvider secondary,
        final Context context,
        final SessionState sessionState)
    {

        // If opening either database throws, none of the later steps run.
        runInitTasks(primary, secondary);

        PreferencesStore.getInstance().clear(context);

        ConfigCache.cleanStaleFiles(context, sessionState);

        MapUtil.initialize(context.getApplicationContext());
    }

    public static void runInitTasks(
        final DatabaseProvider primary,
        final DatabaseProvider secondary)
    {
        // Opening the databases may write to disk, so disk writes are allowed on the calling
        // thread meanwhile. The finally block puts back the policy returned by
        // allowThreadDiskWrites even when an open throws, and a failure on the primary leaves the
        // secondary unopened.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            primary.database().open();
            secondary.database().open();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Ready for the rollout to follow the SDK's state once the server's metadata has come.
     */
    public boolean isReady() {
        // The latch is static, so every instance shares this readiness. It turns true once the
        // count reaches zero, and a count-down latch never counts back up, so it then stays true.
        return Apptimize.metaDataLatch.getCount() == 0;
    }

    /**
     * Builds a node from the given names instead of asking the store, so the store's current value
     * for the test is not consulted. runTestMethod then records the run whenever the store is
     * non-null.
     */
    public RuntimeException runTestByName(final ApptimizeTest test, final String testName, final String methodName){
        return runTestMethod(test, new ScopedNode(testName, methodName, false, null, null), testName, experimentStore);
    }
    /**
     * Filled once by the static block below. Java runs static initializers in textual order, so an
     * initializer placed above this one would see null entries; the static blocks above call
     * decode directly and do not read it.
     */
    private static final String[] stringTable = new String[74];
    static {
        String[] st = stringTable;
        String sv = "";
        // b holds the case to run next. The initial -1 falls to default, which fills slot 0, and
        // case k fills slot k+1, so 74 passes fill slots 0 to 73 in order.
        byte b = -1;
        fill:
        while (true) {
            // Each pass decodes the current sv before the switch stores the result; sv is reset
            // after every store.
            String v = decode(prepareChars(sv));
            switch (b) {
                case 0:
                    st[1] = v;
                    st = stringTable;
                    b = 1;
                    sv = "";
                    break;
                case 1:
                    st[2] = v;
                    st = stringTable;
                    b = 2;
                    sv = "";
                    break;
                case 2:
                    st[3] = v;
                    st = stringTable;
                    b = 3;
                    sv = "";
                    break;
                case 3:
                    st[4] = v;
                    st = stringTable;
                    b = 4;
                    sv = "";
                    break;
                case 4:
                    st[5] = v;
                    st = stringTable;
                    b = 5;
                    sv = "";
                    break;
                case 5:
                    st[6] = v;
                    st = stringTable;
                    b = 6;
                    sv = "";
                    break;
                case 6:
                    st[7] = v;
                    st = stringTable;
                    b = 7;
                    sv = "";
                    break;
                case 7:
                    st[8] = v;
                    st = stringTable;
                    b = 8;
                    sv = "";
                    break;
                case 8:
                    st[9] = v;
                    st = stringTable;
                    b = 9;
                    sv = "";
                    break;
                case 9:
                    st[10] = v;
                    st = stringTable;
                    b = 10;
                    sv = "";
                    break;
                case 10:
                    st[11] = v;
                    st = stringTable;
                    b = 11;
                    sv = "";
                    break;
                case 11:
                    st[12] = v;
                    st = stringTable;
                    b = 12;
                    sv = "";
                    break;
                case 12:
                    st[13] = v;
                    st = stringTable;
                    b = 13;
                    sv = "";
                    break;
                case 13:
                    st[14] = v;
                    st = stringTable;
                    b = 14;
                    sv = "";
                    break;
                case 14:
                    st[15] = v;
                    st = stringTable;
                    b = 15;
                    sv = "";
                    break;
                case 15:
                    st[16] = v;
                    st = stringTable;
                    b = 16;
                    sv = "";
                    break;
                case 16:
                    st[17] = v;
                    st = stringTable;
                    b = 17;
                    sv = "";
                    break;
                case 17:
                    st[18] = v;
                    st = stringTable;
                    b = 18;
                    sv = "";
                    break;
                case 18:
                    st[19] = v;
                    st = stringTable;
                    b = 19;
                    sv = "";
                    break;
                case 19:
                    st[20] = v;
                    st = stringTable;
                    b = 20;
                    sv = "";
                    break;
                case 20:
                    st[21] = v;
                    st = stringTable;
                    b = 21;
                    sv = "";
                    break;
                case 21:
                    st[22] = v;
                    st = stringTable;
                    b = 22;
                    sv = "";
                    break;
                case 22:
                    st[23] = v;
                    st = stringTable;
                    b = 23;
                    sv = "";
                    break;
                case 23:
                    st[24] = v;
                    st = stringTable;
                    b = 24;
                    sv = "";
                    break;
                case 24:
                    st[25] = v;
                    st = stringTable;
                    b = 25;
                    sv = "";
                    break;
                case 25:
                    st[26] = v;
                    st = stringTable;
                    b = 26;
                    sv = "";
                    break;
                case 26:
                    st[27] = v;
                    st = stringTable;
                    b = 27;
                    sv = "";
                    break;
                case 27:
                    st[28] = v;
                    st = stringTable;
                    b = 28;
                    sv = "";
                    break;
                case 28:
                    st[29] = v;
                    st = stringTable;
                    b = 29;
                    sv = "";
                    break;
                case 29:
                    st[30] = v;
                    st = stringTable;
                    b = 30;
                    sv = "";
                    break;
                case 30:
                    st[31] = v;
                    st = stringTable;
                    b = 31;
                    sv = "";
                    break;
                case 31:
                    st[32] = v;
                    st = stringTable;
                    b = 32;
                    sv = "";
                    break;
                case 32:
                    st[33] = v;
                    st = stringTable;
                    b = 33;
                    sv = "";
                    break;
                case 33:
                    st[34] = v;
                    st = stringTable;
                    b = 34;
                    sv = "";
                    break;
                case 34:
                    st[35] = v;
                    st = stringTable;
                    b = 35;
                    sv = "";
                    break;
                case 35:
                    st[36] = v;
                    st = stringTable;
                    b = 36;
                    sv = "";
                    break;
                case 36:
                    st[37] = v;
                    st = stringTable;
                    b = 37;
                    sv = "";
                    break;
                case 37:
                    st[38] = v;
                    st = stringTable;
                    b = 38;
                    sv = "";
                    break;
                case 38:
                    st[39] = v;
                    st = stringTable;
                    b = 39;
                    sv = "";
                    break;
                case 39:
                    st[40] = v;
                    st = stringTable;
                    b = 40;
                    sv = "";
                    break;
                case 40:
                    st[41] = v;
                    st = stringTable;
                    b = 41;
                    sv = "";
                    break;
                case 41:
                    st[42] = v;
                    st = stringTable;
                    b = 42;
                    sv = "";
                    break;
                case 42:
                    st[43] = v;
                    st = stringTable;
                    b = 43;
                    sv = "";
                    break;
                case 43:
                    st[44] = v;
                    st = stringTable;
                    b = 44;
                    sv = "";
                    break;
                case 44:
                    st[45] = v;
                    st = stringTable;
                    b = 45;
                    sv = "";
                    break;
                case 45:
                    st[46] = v;
                    st = stringTable;
                    b = 46;
                    sv = "";
                    break;
                case 46:
                    st[47] = v;
                    st = stringTable;
                    b = 47;
                    sv = "";
                    break;
                case 47:
                    st[48] = v;
                    st = stringTable;
                    b = 48;
                    sv = "";
                    break;
                case 48:
                    st[49] = v;
                    st = stringTable;
                    b = 49;
                    sv = "";
                    break;
                case 49:
                    st[50] = v;
                    st = stringTable;
                    b = 50;
                    sv = "";
                    break;
                case 50:
                    st[51] = v;
                    st = stringTable;
                    b = 51;
                    sv = "";
                    break;
                case 51:
                    st[52] = v;
                    st = stringTable;
                    b = 52;
                    sv = "";
                    break;
                case 52:
                    st[53] = v;
                    st = stringTable;
                    b = 53;
                    sv = "";
                    break;
                case 53:
                    st[54] = v;
                    st = stringTable;
                    b = 54;
                    sv = "";
                    break;
                case 54:
                    st[55] = v;
                    st = stringTable;
                    b = 55;
                    sv = "";
                    break;
                case 55:
                    st[56] = v;
                    st = stringTable;
                    b = 56;
                    sv = "";
                    break;
                case 56:
                    st[57] = v;
                    st = stringTable;
                    b = 57;
                    sv = "";
                    break;
                case 57:
                    st[58] = v;
                    st = stringTable;
                    b = 58;
                    sv = "";
                    break;
                case 58:
                    st[59] = v;
                    st = stringTable;
                    b = 59;
                    sv = "";
                    break;
                case 59:
                    st[60] = v;
                    st = stringTable;
                    b = 60;
                    sv = "";
                    break;
                case 60:
                    st[61] = v;
                    st = stringTable;
                    b = 61;
                    sv = "";
                    break;
                case 61:
                    st[62] = v;
                    st = stringTable;
                    b = 62;
                    sv = "";
                    break;
                case 62:
                    st[63] = v;
                    st = stringTable;
                    b = 63;
                    sv = "";
                    break;
                case 63:
                    st[64] = v;
                    st = stringTable;
                    b = 64;
                    sv = "";
                    break;
                case 64:
                    st[65] = v;
                    st = stringTable;
                    b = 65;
                    sv = "";
                    break;
                case 65:
                    st[66] = v;
                    st = stringTable;
                    b = 66;
                    sv = "";
                    break;
                case 66:
                    st[67] = v;
                    st = stringTable;
                    b = 67;
                    sv = "";
                    break;
                case 67:
                    st[68] = v;
                    st = stringTable;
                    b = 68;
                    sv = "";
                    break;
                case 68:
                    st[69] = v;
                    st = stringTable;
                    b = 69;
                    sv = "";
                    break;
                case 69:
                    st[70] = v;
                    st = stringTable;
                    b = 70;
                    sv = "";
                    break;
                case 70:
                    st[71] = v;
                    st = stringTable;
                    b = 71;
                    sv = "";
                    break;
                case 71:
                    st[72] = v;
                    st = stringTable;
                    b = 72;
                    sv = "";
                    break;
                case 72:
                    st[73] = v;
                    // This labeled break is the loop's only exit; case 72 fills the last slot,
                    // index 73, and leaves both the switch and the while.
                    break fill;
                default:
                    st[0] = v;
                    st = stringTable;
                    b = 0;
                    sv = "";
                    break;
            }
        }
    }
    /**
     * Returns arrays of length 0, or of 2 and more, unchanged; a one-character array has its first
     * character XORed with 0x5d. The do-while body runs once, since every path either returns or
     * leaves with length 1. toCharArray gives a new array, so the caller's string is untouched.
     */
    private static char[] prepareChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        // strings shorter than two characters carry an extra mask on their first character
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5d;
        return chars;
    }
    /**
     * Works in place on the array it is given. key starts at 0 for length 0 or 1 and at 1
     * otherwise; multiChar keeps that choice as the mode flag, while key is reused for each XOR
     * value.
     */
    private static String decode(char [] chars) {
        int key = chars.length;
        if (key <= 1)
            key = 0;
        else
            key = 1;
        int multiChar = key;
        int length = chars.length;
            for (int i = 0; ; i++) {
                // a single character is unmasked once, longer arrays up to their length
                if (multiChar > 0 ? length <= i : (key != 0 || length == 0)) {
                    break;
                }
                // xor the current char in array
                switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 93;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
        // intern returns the canonical String, so equal results share one object.
        return new String(chars).intern();
    }
}
