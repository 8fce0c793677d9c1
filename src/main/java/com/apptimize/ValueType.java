package com.apptimize;

enum ValueType {
    SCALAR,
    MAP,
    LIST,
    SET,
    CONDITIONS,
    SOURCE,
    UNKNOWN
}
