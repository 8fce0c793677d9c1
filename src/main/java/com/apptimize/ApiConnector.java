/*
 * Sends HTTP requests to a web API and reports each outcome through a callback. Every public entry
 * point wraps its arguments in a request object and passes it, with a callback, to the private
 * request method. That method checks connectivity, opens a connection, sets the common headers,
 * writes a gzip-compressed body if there is one, and then branches on the status code. Header
 * names, header values and log texts all come from a table of strings decoded once in the static
 * initializer. The entry points and request are all synchronized on the instance, so one connector
 * runs only one request at a time.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Responsible for communication with the web API.
 * </p>
 */
public class ApiConnector {
    public static boolean debugMode = false;
    final static String TAG;
    /**
     * Table of 24 decoded strings, looked up by position; each index used below must stay within 0
     * to 23 and keep the meaning the initializer gives it.
     */
    private static final String[] messages;
    final DataStore store;
    final Random random;
    final String appKey;
    private final NamePair deviceInfo;
    private final SessionState sessionState;
    private final ConnectivityMonitor connectivity;


    public ApiConnector(DataStore store, Random random, NamePair deviceInfo, String appKey, SessionState sessionState, ConnectivityMonitor connectivity) {
        this.store = store;
        this.random = random;
        this.deviceInfo = deviceInfo;
        this.appKey = appKey;
        this.sessionState = sessionState;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream and decodes it with the charset named by messages[23]; text that is
     * not valid JSON is logged and yields null instead of an exception, while read errors still
     * propagate as IOException.
     */
    JSONObject parseJson(InputStream stream) throws IOException {

        JSONObject result = null;
        String str = new String(CryptoUtils.readAllBytes(stream), messages[23]);
        try {

            result = new JSONObject(str);
        } catch (JSONException ex) {
            Logger.debug(TAG, messages[22], ex);
        }

        return result;
    }

    private void applyHeaders(HttpURLConnection connection, String authHeader) {

        // The user agent is built from the device info value and a suffix, joined with fixed
        // pieces from the table.
        String userAgent = messages[3] + deviceInfo.value + messages[8] + MapUtil.userAgentSuffix();

        connection.setRequestProperty(messages[7], userAgent);
        connection.setRequestProperty(messages[1], appKey);
        connection.setRequestProperty(messages[5], messages[2]);
        connection.setRequestProperty(messages[0], messages[4]);

        // The authorization-style header is added only when the request carries one; a null value
        // leaves it out.
        if (authHeader != null) {
            connection.setRequestProperty(messages[6], authHeader);
        }
    }

    /**
     * Shared path for all requests: offline gives onOffline without opening a connection, 304
     * gives onNotModified, 200 gives onResponse, and any other status, a bad URL or an IOException
     * gives onFailed.
     */
    private synchronized <T> void request(Request<T> request, Callback<T> callback) {
        if (connectivity.isOffline()) {
            callback.onOffline();
            return;
        }

        Logger.debug(TAG, messages[14] + request.label + messages[21] + request.url);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(request.url));
            applyHeaders(connection, request.authHeader);
            // A default method is set first and replaced with messages[19] only when there is a
            // body; setDoOutput must come before getOutputStream or the stream cannot be opened.
            connection.setRequestMethod(messages[17]);
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(messages[19]);
                connection.setRequestProperty(messages[13], messages[18]);
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());

                // An empty compressed body is reported to the error reporter, but the bytes are
                // still written and the request goes ahead.
                byte[] data = CryptoUtils.gzipCompress(request.body);
                if (data.length == 0) {
                    sessionState.getErrorReporter().report(ErrorCode.EMPTY_REQUEST_BODY);
                }
                os.write(data);
                os.flush();
                os.close();
            }

            // getResponseCode sends the request, finishing any body written above, and blocks
            // until the status line is read.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.debugAlways(TAG, messages[20] + request.label);
                callback.onNotModified();
            } else if (code == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is parsed, by the request object's own parse into the callback's
                // type; the connection is also passed on, but it is disconnected in finally as
                // soon as onResponse returns.
                BufferedInputStream bufferedStream = new BufferedInputStream(connection.getInputStream());
                callback.onResponse(request.parse(bufferedStream), connection);
            } else {
                Logger.warning(TAG, messages[15] + request.label + messages[16] + code);
                callback.onFailed();
            }
        } catch (MalformedURLException ex) {
            Logger.warning(TAG, messages[9] + request.label + messages[10], ex);
            callback.onFailed();
        } catch (IOException ex) {
            Logger.warning(TAG, messages[11] + request.label + messages[12], ex);
            callback.onFailed();
        } finally {
            // Runs after every attempt that opened a connection, whether it succeeded, failed or
            // threw.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The URL must use http or https, because the result is cast to HttpURLConnection; any other
     * scheme throws ClassCastException, which request does not catch.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Works synchronously: the callback runs on this thread before request returns, and the
     * AtomicReference lets the separate callback object hand back a value. The result stays null
     * unless the callback stores one, and any stored connection has already been disconnected by
     * request.
     */
    public synchronized HttpURLConnection fetchConnection(String apiQuery, String authHeader) {
        AtomicReference<HttpURLConnection> result = new AtomicReference<>();
        Request<HttpURLConnection> request = new FetchConnectionRequest(this, apiQuery, authHeader);
        Callback<HttpURLConnection> callback = new HttpCallback(this, result);
        request(request, callback);
        return result.get();
    }

    /**
     * The callback is called on the calling thread before this returns; the lock is reentrant, so
     * calling the synchronized request from here does not deadlock.
     */
    public synchronized void getKeys(String apiQuery, Callback<Set<String>> callback) {
        Request<Set<String>> request = new GetKeysRequest(this, apiQuery);
        request(request, callback);
    }

    public synchronized void sendRecord(String apiQuery, String authHeader, Callback<JSONObject> callback) {
        // Unlike getKeys, this passes an auth header through to applyHeaders.
        Request<JSONObject> request = new SendRecordRequest(this, apiQuery, authHeader);
        request(request, callback);
    }

    public synchronized void fetchConfig(String apiQuery, String authHeader, Callback<JSONObject> callback) {
        // Same flow as sendRecord; only the request type, and so its URL, body and parsing,
        // differ.
        Request<JSONObject> request = new FetchConfigRequest(this, apiQuery, authHeader);
        request(request, callback);
    }


    static {
        // Each slot is decoded into a local array, and messages is assigned only after all 24 are
        // filled; TAG is set here as well.
        String[] parts = new String[24];
        parts[0] = decode("");
        parts[1] = decode("");
        parts[2] = decode("");
        parts[3] = decode("");
        parts[4] = decode("");
        parts[5] = decode("");
        parts[6] = decode("");
        parts[7] = decode("");
        parts[8] = decode("");
        parts[9] = decode("");
        parts[10] = decode("");
        parts[11] = decode("");
        parts[12] = decode("");
        parts[13] = decode("");
        parts[14] = decode("");
        parts[15] = decode("");
        parts[16] = decode("");
        parts[17] = decode("");
        parts[18] = decode("");
        parts[19] = decode("");
        parts[20] = decode("");
        parts[21] = decode("");
        parts[22] = decode("");
        parts[23] = decode("");
        messages = parts;
        TAG = ApiConnector.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each char is XORed with a mask picked by its index mod 5, cycling 106, 68, 53, 33, 14;
        // for example, index 7 gives 7 % 5 = 2 and mask 53. Applying XOR with the same mask twice
        // returns the original char, and the result is interned.
        char[] enc = encoded.toCharArray();
        int off = 0;
        while (off < enc.length) {
            int mask;
            switch (off % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 14;
            }
            enc[off] = (char) (enc[off] ^ mask);
            ++off;
        }
        return new String(enc).intern();
    }

}
