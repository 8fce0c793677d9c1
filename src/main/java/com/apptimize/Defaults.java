/*
 * Holds a static default limit of 4 that, not being final, can be reassigned.
 */
package com.apptimize;

class Defaults {

    public static int DEFAULT_LIMIT = 4;

}
