package com.apptimize;

/**
 * Which of the SDK's two databases a provider opens.
 */
enum DatabaseType {
    PRIMARY,
    SECONDARY
}
