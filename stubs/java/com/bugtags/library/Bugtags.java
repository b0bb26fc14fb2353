package com.bugtags.library;

/**
 * Stand-in for the Bugtags bug-report SDK (not served), with the calls the app makes. The SDK
 * sends page visits and exceptions to its own service, which can't be reached here, so these
 * send nothing.
 */
public final class Bugtags {
    private Bugtags() {
    }

    public static void onResume(Object page) {
    }

    public static void onPause(Object page) {
    }

    public static void sendException(Throwable throwable) {
    }
}
