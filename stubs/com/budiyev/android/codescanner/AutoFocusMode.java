/*
 * Replacement for the code-scanner library, which no registry serves: its focus modes.
 */
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE,
    CONTINUOUS
}
