/*
 * Two-valued outcome of checking an element's all conditions.
 */
package com.apptimize;

enum AllMatchResult {
    MATCHED,
    NOT_MATCHED
}
