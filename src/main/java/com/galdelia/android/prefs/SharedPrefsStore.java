package com.galdelia.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Implementation of KeyValueStore that is backed by shared preferences.
 */
public class SharedPrefsStore implements KeyValueStore {

    /**
     * Every SharedPrefsStore instance reads and writes this one private preferences file, so keys
     * are shared across instances.
     */
    private static final String GALDELIA_PREFS_KEY = "galdeliaInstallPreferences";

    private final SharedPreferences prefs;

    /**
     * Constructs a shared pref based store.
     *
     * @param c Context
     */
    public SharedPrefsStore(Context c) {
        this.prefs = c.getSharedPreferences(GALDELIA_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Adds a name - value pair to the shared prefs
     */
    @Override
    public void put(String name, String value) {
        // apply() commits to memory at once and writes to disk asynchronously, so a following get
        // sees the value but a process kill may lose it.
        prefs.edit().putString(name, value).apply();
    }

    /**
     * Checks whether a name exists in the shared prefs
     */
    @Override
    public boolean contains(String name) {
        return prefs.contains(name);
    }

    /**
     * Retrieves a named boolean value from the shared prefs
     */
    @Override
    public boolean getBoolean(String name, boolean dflt) {
        try {
            // A key stored with a different type throws ClassCastException instead of returning
            // the default.
            return prefs.getBoolean(name, dflt);
        } catch (ClassCastException e) {
            Log.e("Galdelia", "Tried to retrieve value from shared prefs but got " + e.getLocalizedMessage());
            return dflt;
        }
    }

    /**
     * Retrieves a named string value from the shared prefs
     */
    @Override
    public String getString(String name, String dflt) {
        try {
            // Values written through put() are strings, so this succeeds for them; a non-string
            // entry under the name falls back to dflt.
            return prefs.getString(name, dflt);
        } catch (ClassCastException e) {
            Log.e("Galdelia", "Tried to retrieve value from shared prefs but got " + e.getLocalizedMessage());
            return dflt;
        }
    }

    /**
     * Removes a named value from the shared prefs
     */
    @Override
    public void remove(String name) {
        prefs.edit().remove(name).apply();
    }

}
