/*
 * Callback for a change in the status of a keyed cache item.
 */
package com.talveno.lulu;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
