package com.galdelia.android;

/**
 * Common parent type of the callbacks that a request to the tracking server answers.
 */
public interface ConnectCallback {
}
