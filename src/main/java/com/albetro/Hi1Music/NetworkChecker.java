package com.albetro.Hi1Music;

final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isOnline() {
        return true;
    }
}
