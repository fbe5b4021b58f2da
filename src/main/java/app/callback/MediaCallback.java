/*
 * Media callbacks for start and stop intents, status changes and result codes, each a default
 * no-op.
 */
package app.callback;

import android.content.Intent;

public interface MediaCallback {

    default void onStartIntent(Intent intent) {
    }

    default void onStopIntent(Intent intent) {
    }

    default void onStatusChanged(int type) {
    }

    default void onResult(int code) {
    }
}
