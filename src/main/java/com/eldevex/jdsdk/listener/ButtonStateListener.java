/*
 * Receives whether all fields watched by InputWatcher are currently filled.
 */
package com.eldevex.jdsdk.listener;

public interface ButtonStateListener {
    void onStateChanged(boolean status);
}
