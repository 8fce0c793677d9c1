package com.apptimize;

interface ValueProvider<E> {
    E getValue();
}
