/*
 * Joins the device model name and the SDK version with a single space between them.
 */
package com.apptimize;

/**
 * Describes the device the SDK runs on: model and SDK level.
 */
class DeviceInfo {
    String describe() {
        return AppUtils.getDeviceModelName() + " " + AppUtils.getSdkVersion();
    }
}
