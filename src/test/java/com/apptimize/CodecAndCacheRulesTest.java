/*
 * Exercises CryptoUtils' checksums, gzip helpers and digest, RSA and hex paths, Base64OutputStream
 * in both directions, and ConfigCache's per-device guard. Local helpers compute a reference
 * Adler-32, gzip a byte array, and push bytes through a Base64OutputStream with given option bits.
 * The java.util.Base64 encoders serve as the reference output. The ConfigCache tests set up the
 * SDK with a key, take the current session and the device id, and check how an applied device list
 * and a marker file in the cache directory decide whether calls are skipped.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** CryptoUtils, Base64OutputStream, and ConfigCache's allow/block decisions. */
@RunWith(RobolectricTestRunner.class)
public class CodecAndCacheRulesTest {
    /**
     * Option bits for Base64OutputStream, ORed together. Leaving ENCODE out (options 0, or
     * URL_SAFE alone) makes the stream decode.
     */
    private static final int ENCODE = 1;
    private static final int BREAK_LINES = 8;
    private static final int URL_SAFE = 16;

    /**
     * Reference Adler-32 of the text's bytes in the platform charset, to compare with
     * CryptoUtils.checksumOf.
     */
    private static long adler(final String text) {
        final Adler32 adler = new Adler32();
        adler.update(text.getBytes());
        return adler.getValue();
    }

    private static byte[] gzip(final byte[] data) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Writes all of data through a Base64OutputStream and returns what reached the buffer. close
     * finishes the stream, and the tests depend both on its final output and on errors raised
     * there.
     */
    private static byte[] stream(final byte[] data, final int options) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final Base64OutputStream out = new Base64OutputStream(bytes, options);
        out.write(data, 0, data.length);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * All 256 byte values in order. 256 is one more than a multiple of 3, so the encoded text ends
     * in two padding characters.
     */
    private static byte[] allBytes() {
        final byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void checksumsAreAdler32OfTheTextWithWholeNumbersAsLongsAndIgnoreTheOrderOfCollectionsAndMaps() {
        // 0x024d0127 is the Adler-32 of "abc". Whole-number doubles and floats sum like the same
        // long (2.0 like 2L), while 2.5 sums as its text "2.5".
        assertEquals(0x024d0127L, CryptoUtils.checksumOf("abc"));
        assertEquals(CryptoUtils.checksumOf(2L), CryptoUtils.checksumOf(2.0));
        assertEquals(CryptoUtils.checksumOf(3L), CryptoUtils.checksumOf(3.0f));
        assertEquals(adler("2.5"), CryptoUtils.checksumOf(2.5));
        // the text for null is a blank literal (strings[8]): null sums like the empty string
        assertEquals(CryptoUtils.checksumOf(""), CryptoUtils.checksumOf(null));

        // Collections sum without regard to order or container type: the list ["x", 1.0] and the
        // set {1L, "x"} agree, with 1.0 counting as 1 as above. Changing one element changes the
        // sum.
        assertEquals(CryptoUtils.checksumOf(Arrays.asList("x", 1.0)),
                CryptoUtils.checksumOf(new LinkedHashSet<Object>(Arrays.asList(1L, "x"))));
        assertNotEquals(CryptoUtils.checksumOf(Arrays.asList("x", "y")), CryptoUtils.checksumOf(Arrays.asList("x", "z")));

        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", 1);
        map.put("b", Arrays.asList("c"));
        final Map<String, Object> reordered = new LinkedHashMap<String, Object>();
        reordered.put("b", Collections.singleton("c"));
        reordered.put("a", 1.0);
        final Map<String, Object> swapped = new HashMap<String, Object>();
        swapped.put("a", Arrays.asList("c"));
        swapped.put("b", 1);
        // Maps sum by key-value pairs, regardless of order and map type, and values nest: a list
        // and a singleton set of "c" agree. Moving the values to other keys changes the sum, so
        // keys and values are not summed apart.
        assertEquals(CryptoUtils.checksumOf(map), CryptoUtils.checksumOf(reordered));
        assertNotEquals(CryptoUtils.checksumOf(map), CryptoUtils.checksumOf(swapped));
    }

    @Test
    public void readAllBytesReturnsEveryChunkOfAGzipStream() throws IOException {
        final byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        // The input is large enough that one read from a GZIPInputStream need not return it all,
        // so this checks that readAllBytes keeps reading to the end.
        assertArrayEquals(data, CryptoUtils.readAllBytes(new GZIPInputStream(new ByteArrayInputStream(gzip(data)))));
    }

    @Test
    public void blankAlgorithmFormatAndCharsetNamesSendDigestRsaHexAndGzipIntoTheirErrorBranches() throws Exception {
        // strings[12], the digest's algorithm, is blank: NoSuchAlgorithmException, caught, gives ""
        assertEquals("", CryptoUtils.digestOf(Arrays.asList("e1", "e2"), null, Arrays.asList("d1"), null));
        // strings[3], the key algorithm, is blank: the GeneralSecurityException branch gives ""
        assertEquals("", CryptoUtils.rsaEncrypt("secret"));
        // strings[0], the format of each byte, is blank
        assertEquals("", CryptoUtils.toHexString(new byte[] {1, 2, 3}));
        // strings[7], the body's charset, is blank: the exception reaches the caller unwrapped
        try {
            CryptoUtils.gzipCompress("body");
            fail();
        } catch (final Exception e) {
            assertTrue(e instanceof UnsupportedEncodingException);
        }
        // a good stream is inflated and then fails on the blank charset strings[13]; a bad one fails before
        try {
            CryptoUtils.gzipDecompressToString(gzip("body".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (final UnsupportedEncodingException expected) {
            // the charset's error branch
        }
        try {
            CryptoUtils.gzipDecompressToString("not gzip".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (final ZipException expected) {
            // not a gzip stream
        }
    }

    @Test
    public void theEncodingStreamWritesBase64WithPaddingLineBreaksAndTheUrlSafeAlphabet() throws IOException {
        final byte[] data = allBytes();
        // Plain ENCODE matches the standard encoder: standard alphabet, padding, and no line
        // breaks.
        assertEquals(Base64.getEncoder().encodeToString(data), new String(stream(data, ENCODE), "US-ASCII"));
        // BREAK_LINES matches the MIME encoder with 76-character lines ended by a single \n and no
        // break after the last line.
        assertEquals(Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data),
                new String(stream(data, ENCODE | BREAK_LINES), "US-ASCII"));
        // URL_SAFE uses '-' and '_' and still pads, as getUrlEncoder does.
        assertEquals(Base64.getUrlEncoder().encodeToString(data),
                new String(stream(data, ENCODE | URL_SAFE), "US-ASCII"));
    }

    @Test
    public void theDecodingStreamRoundTripsSkipsWhiteSpaceAndRejectsABadCharOrAPartialBlock() throws IOException {
        final byte[] data = allBytes();
        // Decoding uses the same stream with ENCODE left out. The line breaks written by
        // BREAK_LINES are skipped, and the URL-safe text is decoded with URL_SAFE set.
        assertArrayEquals(data, stream(stream(data, ENCODE | BREAK_LINES), 0));
        assertArrayEquals(data, stream(stream(data, ENCODE | URL_SAFE), URL_SAFE));
        // Spaces, tabs, CR and LF are ignored wherever they occur: " aG\tkh\r\n" decodes to "hi!",
        // just as "aGkh" would.
        assertArrayEquals("hi!".getBytes(StandardCharsets.US_ASCII),
                stream(" aG\tkh\r\n".getBytes(StandardCharsets.US_ASCII), 0));
        // "aG*kh" has a character outside the alphabet. "aGk" is three characters, one short of a
        // four-character block, with no padding.
        for (final String bad : new String[] {"aG*kh", "aGk"}) {
            try {
                stream(bad.getBytes(StandardCharsets.US_ASCII), 0);
                fail(bad);
            } catch (final IOException expected) {
                // an invalid char while writing; a partial block at close
            }
        }
    }

    /**
     * True if any captured log message contains the code. ShadowLog returns every entry logged so
     * far in the test.
     */
    private static boolean reported(final String code) {
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The keys of the stored device lists and of the server's app info are blank literals (strings[13], [14],
     * [15], [16], [18], [26], [32]): one list under "" both blocks a device and turns its guard on.
     */
    @Test
    public void theGuardAllowsTheSdkUntilThisDeviceIsListedAndThenBlocksItNowAndAtTheNextStart() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Sets up the SDK and fetches the config so that a session and a device id exist for the
        // ConfigCache instances below.
        Apptimize.setup(context, "cache-rules-key");
        Apptimize.getConfig();
        final SessionState session = Apptimize.core.getExperimentStore().currentSession();
        final String device = Telemetry.getDeviceId();
        assertNotNull(device);

        // a guard for neither the primary process nor a named one is on: calls are skipped
        final ConfigCache other = new ConfigCache(context, session, false, false);
        assertFalse(other.isAllowed());
        assertTrue(other.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, "tag", "call"));
        // it has no marker file to write or delete
        assertFalse(other.saveToFile("{}"));
        // With no marker, deleteCache must complete without throwing.
        other.deleteCache();

        // With the last flag true, the guard starts allowed, since no device list has been applied
        // yet.
        final ConfigCache guard = new ConfigCache(context, session, false, true);
        assertTrue(guard.isAllowed());
        assertFalse(guard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, "tag", "call"));

        // A list that names only another device keeps this one allowed, both in this guard and in
        // a freshly built one.
        guard.applyConfig(new JSONObject().put("", new JSONArray().put("another-device")));
        assertTrue(guard.isAllowed());
        assertTrue(new ConfigCache(context, session, false, true).isAllowed());

        // Once the list includes this device, the guard blocks at once and skips calls. Nothing is
        // logged yet, because reporting is a separate step.
        guard.applyConfig(new JSONObject().put("", new JSONArray().put("another-device").put(device)));
        assertFalse(guard.isAllowed());
        assertTrue(guard.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, "tag", "call"));
        assertFalse(reported("DEVICE_DISABLED"));

        // A guard built after the block starts blocked too, so the decision outlives the instance.
        // reportState is what logs DEVICE_DISABLED.
        final ConfigCache next = new ConfigCache(context, session, false, true);
        assertFalse(next.isAllowed());
        assertTrue(next.shouldSkip(ApptimizeOptions.LogLevel.VERBOSE, "tag", "call"));
        next.reportState(session);
        assertTrue(reported("DEVICE_DISABLED"));
    }

    /** The marker file's charsets are blank literals: strings[35] for writing it, strings[1] for reading it. */
    @Test
    public void aLeftoverMarkerFileCannotBeReadWithTheBlankCharsetSoItNeitherBlocksNorIsRemoved() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Apptimize.setup(context, "cache-rules-key");
        Apptimize.getConfig();
        final SessionState session = Apptimize.core.getExperimentStore().currentSession();
        final File marker = new File(context.getCacheDir(), Telemetry.getDeviceId());

        final ConfigCache guard = new ConfigCache(context, session, false, true);
        // saveToFile returns false, yet it leaves an empty marker named after the device id in the
        // cache directory. deleteCache removes it.
        assertFalse(guard.saveToFile("{}"));
        assertTrue(marker.exists());
        assertEquals(0, marker.length());
        guard.deleteCache();
        assertFalse(marker.exists());

        // Content is written into the marker directly. Two guards built in a row still start
        // allowed, and both leave the file in place.
        final FileOutputStream out = new FileOutputStream(marker);
        out.write("crashed".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertTrue(new ConfigCache(context, session, false, true).isAllowed());
        assertTrue(marker.exists());
        assertTrue(new ConfigCache(context, session, false, true).isAllowed());
    }
}
