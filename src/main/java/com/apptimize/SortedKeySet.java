/*
 * A raw TreeSet, so elements are kept in natural order and must be mutually Comparable.
 */
package com.apptimize;

import java.util.TreeSet;

final class SortedKeySet extends TreeSet {}
