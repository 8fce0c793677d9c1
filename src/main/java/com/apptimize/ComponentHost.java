/*
 * Contract for a host that can be opened and that hands out read sessions and write transactions.
 */
package com.apptimize;

public interface ComponentHost {
    SessionHandle beginRead();

    WriteTransaction beginWrite();

    void open();
}
