package com.galdelia.android.prefs;

/**
 * Simple key-value store interface.
 */
public interface KeyValueStore {

    /**
     * Adds a name - value pair to the shared prefs
     */
    void put(String name, String value);

    /**
     * Checks whether a name exists in the shared prefs
     */
    boolean contains(String name);

    /**
     * Retrieves a named boolean value from the shared prefs
     */
    boolean getBoolean(String name, boolean dflt);

    /**
     * Retrieves a named string value from the shared prefs
     */
    String getString(String name, String dflt);

    /**
     * Removes a named value from the shared prefs
     */
    void remove(String name);

}
