/*
 * Just two constants, ON and OFF, with no fields or behaviour of their own.
 */
package com.apptimize;

enum PreviewMode {
    ON,
    OFF
}
