/*
 * Replacement for the code-scanner library: SINGLE stops after the first code, CONTINUOUS goes on.
 */
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE,
    CONTINUOUS,
    PREVIEW
}
