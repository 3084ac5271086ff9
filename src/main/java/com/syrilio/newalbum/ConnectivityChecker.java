package com.syrilio.newalbum;

/**
 * SKELETON.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        return true;
    }
}
