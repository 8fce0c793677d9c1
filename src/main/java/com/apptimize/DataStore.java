package com.apptimize;

/** The store that the web API client is given; the client keeps it for the requests. */
interface DataStore {
}
