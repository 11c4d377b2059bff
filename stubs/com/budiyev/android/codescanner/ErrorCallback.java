/*
 * Replacement for the code-scanner library: told when the camera cannot be used.
 */
package com.budiyev.android.codescanner;

import android.support.annotation.NonNull;

public interface ErrorCallback {
    void onError(@NonNull Throwable throwable);
}
