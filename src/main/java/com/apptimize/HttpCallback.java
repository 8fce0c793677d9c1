/*
 * Callback for an HTTP request that puts the connection of a successful response into a shared
 * AtomicReference, where the caller can read it afterwards. Failure and not-modified results leave
 * the reference as it was, and an offline result only logs a message.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class HttpCallback implements Callback<HttpURLConnection> {
	private static final String LOG_MESSAGE;
	final ApiConnector apiConnector;
	final AtomicReference<HttpURLConnection> successConnection;

	static {
		LOG_MESSAGE = decode("");
	}

	// Decodes an obfuscated string literal.
	private static String decode(String encoded) {
		// Each character is XORed with one of five constants picked by index mod 5, and the
		// interned result is kept as the log text.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 51;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	HttpCallback(final ApiConnector apiConnector, final AtomicReference<HttpURLConnection> successConnection) {
		super();
		this.apiConnector = apiConnector;
		this.successConnection = successConnection;
	}

	@Override
	public void onFailed() {
	}

	@Override
	public void onResponse(final HttpURLConnection data, final HttpURLConnection connection) {
		// Only the second argument is stored; the data argument is not used.
		this.successConnection.set(connection);
	}

	@Override
	public void onNotModified() {
	}

	@Override
	public void onOffline() {
		Logger.infoAlways(ApiConnector.TAG, LOG_MESSAGE);
	}
}
