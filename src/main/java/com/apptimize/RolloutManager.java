/*
 * Works out, in initialize, which rollout state applies to the device and keeps it in static
 * fields that isActive, isPaused and getStateValue read. initialize resets the state to DEFAULT,
 * loads a stored state from a file into cachedState, and then combines that cached value, the
 * StateCheck flags and a bucket taken from the device id. A device id that is not a valid UUID
 * ends initialize with the state left at DEFAULT. The fields have no synchronization, so the
 * getters see whatever the latest initialize call left.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {

    private static final String tag;
    /**
     * Current rollout state; UNKNOWN until initialize runs.
     */
    private static RolloutState state;
    /**
     * State read from storage by loadCachedState; UNKNOWN when nothing valid was stored.
     */
    private static RolloutState cachedState;
    private static final String[] lookupKeys;

    // Decodes the stored strings with a repeating five-value XOR key
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decrypted = new String[5];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 82;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 119;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            decrypted[n] = new String(chars).intern();
        }

        lookupKeys = decrypted;

        tag = RolloutManager.class.getSimpleName();
        state = RolloutState.UNKNOWN;
        cachedState = RolloutState.UNKNOWN;
    }

    public static void initialize(Context context, String deviceId, StateCheck stateCheck) {
        try {
            int level = Apptimize.level;
            RolloutState newState;
            // Reset first, so the early return for a bad device id leaves DEFAULT rather than an
            // earlier value.
            state = RolloutState.DEFAULT;

            loadCachedState(context);

            UUID uuid;
            try {
                // A malformed id throws IllegalArgumentException and a null id throws
                // NullPointerException; both are caught, and initialize returns without logging.
                uuid = UUID.fromString(deviceId);
            } catch (Exception e) {
                return;
            }

            // With level 0, each assignment ends the block, so the first case that applies wins.
            // When ready: a known cached state, else ACTIVE if enabled, else DEFAULT. When not
            // ready but enabled, the bucket picks ACTIVE or INACTIVE. Otherwise the state is
            // PAUSED only if nothing was cached and the device falls within the paused fraction.
            decide:
            {
                if (stateCheck.isReady()) {
                    if (cachedState != RolloutState.UNKNOWN) {
                        state = cachedState;
                        if (level == 0) break decide;
                    }

                    if (stateCheck.isEnabled()) {
                        state = RolloutState.ACTIVE;
                        if (level == 0) break decide;
                    }

                    state = RolloutState.DEFAULT;
                    if (level == 0) break decide;
                }

                if (stateCheck.isEnabled()) {
                    // A cached ACTIVE passes isInRollout directly, while a cached INACTIVE blocks
                    // activation even when the bucket would qualify.
                    if (isInRollout(uuid, RolloutState.ACTIVE) && cachedState != RolloutState.INACTIVE) {
                        newState = RolloutState.ACTIVE;
                    } else {
                        newState = RolloutState.INACTIVE;
                    }

                    state = newState;
                    if (level == 0) break decide;
                }

                // PAUSED is considered only for devices with no stored state; in every other case
                // the state stays DEFAULT here.
                if (cachedState == RolloutState.UNKNOWN && isInRollout(uuid, RolloutState.PAUSED)) {
                    state = RolloutState.PAUSED;
                }
            }
            Logger.debugConsole(tag, lookupKeys[4] + state.getValue());
        } catch (Throwable thrown) {
            // Failures are passed on to the caller unchanged, not swallowed.
            throw rethrow(thrown);
        }
    }

    public static int getStateValue() {
        return state.getValue();
    }

    public static boolean isActive() {
        return state == RolloutState.ACTIVE;
    }

    public static boolean isPaused() {
        return state == RolloutState.PAUSED;
    }

    // Places the device in a bucket from the low 28 bits of its id and compares it to the state's fraction
    private static boolean isInRollout(UUID deviceId, RolloutState state) {
        // A matching cached state skips bucketing, so a stored decision holds whatever the id is.
        if (cachedState == state) {
            return true;
        }
        // The mask keeps 28 bits, giving 0 to 268435455, and dividing by 2.68435455E08 maps that
        // onto 0.0 to 1.0. For example, low bits 0x8000000 = 134217728 give about 0.5, so the
        // device is included when the state's fraction exceeds 0.5.
        return (deviceId.getLeastSignificantBits() & 0xFFFFFFFL) / 2.68435455E08 < state.getFraction();
    }

    private static void loadCachedState(Context context) {
        try {
            int level = Apptimize.level;
            cachedState = RolloutState.UNKNOWN;
            // Starts at UNKNOWN's value, so a missing file or an unparsable number leaves
            // cachedState UNKNOWN.
            long storedValue = cachedState.getValue();
            String value = MapUtil
                .readFile(new File(lookupKeys[3], lookupKeys[0]));
            // A null read result is treated as no stored state.
            if (value != null) {
                try {
                    // A parse failure is logged together with the raw text, and the UNKNOWN value
                    // is kept.
                    storedValue = Long.parseLong(value);
                } catch (Exception e) {
                    Logger.error(tag, lookupKeys[2] + value, e);
                }
            }

            RolloutState[] states = RolloutState.values();
            int length = states.length;

            // With level 0, the loop scans the enum values and stops at the first one whose value
            // equals the stored number; if none matches, UNKNOWN stays.
            for (int i = 0; i < length; ++i) {
                RolloutState state = states[i];
                if (state.getValue() == storedValue) {
                    cachedState = state;
                    if (level == 0) break;
                }
                if (level != 0) break;
            }

            // Logged only when the file gave a value.
            if (value != null) {
                Logger
                    .debugConsole(tag, lookupKeys[1] + cachedState.getValue());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
