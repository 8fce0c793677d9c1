package com.apptimize;

/**
 * Owner of the SDK-parameter visitors ({@link SdkParametersCallback}).
 */
class SdkParametersLoader {
}
