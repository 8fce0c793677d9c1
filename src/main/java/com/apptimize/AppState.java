/*
 * PENDING_BACKGROUND marks the step between losing the last started Activity and being counted as
 * background.
 */
package com.apptimize;

/**
 * Whether the app has a started Activity, has just lost its last one, or has none.
 */
enum AppState {
    FOREGROUND,
    PENDING_BACKGROUND,
    BACKGROUND
}
