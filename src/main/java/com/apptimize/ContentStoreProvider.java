/*
 * Hands out the content store; ConfigFetchTask implements it by returning itself.
 */
package com.apptimize;

/**
 * Gives the settings manager the content it resolves updates against.
 */
interface ContentStoreProvider {
    ContentStore getContentStore();
}
