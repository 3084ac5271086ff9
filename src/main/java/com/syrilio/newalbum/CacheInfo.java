package com.syrilio.newalbum;

/**
 * Cache details the screen keeps while the cache service is connected.
 */
public class CacheInfo {
}
