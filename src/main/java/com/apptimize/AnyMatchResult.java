package com.apptimize;

enum AnyMatchResult {
    MATCHED,
    NOT_MATCHED
}
