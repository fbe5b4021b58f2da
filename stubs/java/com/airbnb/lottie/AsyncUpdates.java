// Stand-in for Lottie's AsyncUpdates (Lottie AAR not served as a jar here): whether animation frames are prepared off the main thread.
package com.airbnb.lottie;

public enum AsyncUpdates {
    AUTOMATIC,
    ENABLED,
    DISABLED
}
